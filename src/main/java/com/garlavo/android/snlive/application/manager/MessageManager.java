/*
 * Builds the channel no-access message from string resources. It names the selected provider when
 * NLAPIManager reports a login, and otherwise uses the generic text.
 */
package com.garlavo.android.snlive.application.manager;

import android.content.Context;
import android.content.res.Resources;

import com.garlavo.android.snlive.R;
import com.garlavo.api.bean.MVPD;
import com.garlavo.api.manager.IAPIManager;
import com.garlavo.api.manager.impl.NLAPIManager;

public class MessageManager {
    private static MessageManager sInstance;
    private final Resources mResources;

    private MessageManager(Context context) {
        context = context.getApplicationContext();
        mResources = context.getResources();
    }


    public static void createInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MessageManager(context);
        }
    }

    public static MessageManager getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("Please create an instance first.");
        }
        return sInstance;
    }

    public String getNoAccessMessage() {
        String providerName = null;
        String msg;
        IAPIManager apiMgr = NLAPIManager.getInstance();

        // Without a login or a selected provider, providerName stays null and the generic message
        // is used.
        if (apiMgr != null && apiMgr.isAuthenticated()) {
            MVPD selectedProvider = apiMgr.getSelectedProvider();
            if (selectedProvider != null) {
                providerName = selectedProvider.getName();
            }
        }

        // The name is trimmed before the check, so a blank name such as " " also falls back to the
        // generic message.
        if (providerName != null
                && (providerName = providerName.trim()).length() != 0) {
            msg = getString(R.string.CHANNEL_NO_ACCESS_PROVIDER, providerName);
        } else {
            msg = getString(R.string.CHANNEL_NO_ACCESS);
        }

        return msg;
    }

    private String getString(int id) {
        return mResources.getString(id);
    }

    /**
     * The varargs are passed on as format arguments to the resource string.
     */
    private String getString(int id, Object... arguments) {
        return mResources.getString(id, arguments);
    }

}
