package com.garlavo.android.framework.application;

import java.io.Serializable;

/**
 * The app's data built at start-up (by the splash), reachable from anywhere as the current
 * instance once the splash has created it.
 */
public abstract class BaseCustomData implements Serializable {

    private static final long serialVersionUID = 2935046728391647210L;

    private static volatile BaseCustomData sCurrentInstance;

    /**
     * @return the instance the splash created, or null before that
     */
    public static BaseCustomData getCurrentInstance() {
        return sCurrentInstance;
    }

    static void setCurrentInstance(BaseCustomData data) {
        sCurrentInstance = data;
    }
}
