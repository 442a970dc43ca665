package com.garlavo.android.framework.application.config;

import java.util.HashMap;

/**
 * One tab of a tab group of the config.
 */
public class Tab {

    private final String mText;
    private final String mStyle;
    private final String mOptions;
    private final String mDefaultPage;
    private final HashMap<String, String> mParams;

    Tab(String text, String style, String options, String defaultPage, HashMap<String, String> params) {
        mText = text;
        mStyle = style;
        mOptions = options;
        mDefaultPage = defaultPage;
        mParams = params;
    }

    /**
     * The label, with a {@code @string/NAME} of the config already resolved.
     */
    public String getText() {
        return mText;
    }

    /**
     * A drawable name pattern; {@code *} marks where the state suffix goes.
     */
    public String getStyle() {
        return mStyle;
    }

    /**
     * What the tab does: page, account, share, link or intent.
     */
    public String getOptions() {
        return mOptions;
    }

    /**
     * The id of the page a "page" tab shows.
     */
    public String getDefaultPage() {
        return mDefaultPage;
    }

    /**
     * The tab's own params, e.g. link_url, whose value is a config key.
     */
    public HashMap<String, String> getParams() {
        return mParams;
    }
}
