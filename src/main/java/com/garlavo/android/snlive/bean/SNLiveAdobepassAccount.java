/*
 * Application-wide AdobePass account that runs a startup chain: init, then, if the user is logged
 * in, an authorization check against the resource IDs passed to initialize. A failed or empty
 * check logs the user out. Results go to the one listener set with setAdobepassInitializeListener.
 * That listener should be in place before initialize, because each callback reads the field when
 * it fires and drops the result if the field is null. The class also exposes the chosen provider
 * and the login state through AdobePassAdapter.
 */
package com.garlavo.android.snlive.bean;

import android.content.Context;

import com.garlavo.android.adobepass.BaseAdobePassAccount;
import com.garlavo.android.adobepass.bean.AdobePassConfigration;
import com.garlavo.android.adobepass.bean.NLMvpd;
import com.garlavo.android.adobepass.interfaces.listener.AdobeListenerCheckAuthorized;
import com.garlavo.android.adobepass.interfaces.listener.AdobeListenerInit;
import com.garlavo.android.adobepass.interfaces.listener.AdobeListenerLogout;
import com.garlavo.android.adobepass.interfaces.listener.support.AdobeFailedSupporter;
import com.garlavo.api.bean.MVPD;
import com.garlavo.api.manager.impl.AdobePassAdapter;

import java.util.ArrayList;

public class SNLiveAdobepassAccount extends BaseAdobePassAccount implements AdobePassAdapter {

    private static SNLiveAdobepassAccount sAccount;

    /**
     * Creates the shared instance on the first call and returns that same object afterwards.
     */
    public static SNLiveAdobepassAccount createInstance() {
        if (sAccount == null) {
            sAccount = new SNLiveAdobepassAccount();
        }
        return sAccount;
    }

    /**
     * Throws if createInstance has not run yet.
     */
    public static SNLiveAdobepassAccount getInstance() {
        if (sAccount == null) {
            throw new NullPointerException("call initAdobepass(...) first!");
        }
        return sAccount;
    }

    private SNLiveAdobepassAccount() {

    }

    private AdobepassInitialize mAdobepassInitializeListener;

    private ArrayList<String> mAdobepassRes;

    /**
     * Both arguments must be non-null. resID is kept for the authorization check made once init
     * succeeds.
     */
    public void initialize(Context appContext, AdobePassConfigration config, ArrayList<String> resID) {
        if (appContext == null) {
            throw new NullPointerException("app context can not be null!");
        }
        if (config == null) {
            throw new NullPointerException("AdobePassConfigration con not be null!");
        }
        mAdobepassRes = resID;
        init(appContext, config, mAdobepassInitListener);
    }

    private AdobeListenerInit mAdobepassInitListener = new AdobeListenerInit() {

        @Override
		public void onSuccess() {
            // For a logged-out user the chain ends here, with success and a null list.
            if (isLogin()) {
                checkAuthorized(mAdobepassRes, mAdobepassAuthorizedCheckListener);
            } else {
                if (mAdobepassInitializeListener != null) {
                    mAdobepassInitializeListener.onSuccess(null);
                }
            }
        }

        @Override
		public void onFailed(AdobeFailedSupporter.AdobeError error) {
            if (mAdobepassInitializeListener != null) {
                mAdobepassInitializeListener.onFailed(error);
            }
        }
    };

    private AdobeListenerCheckAuthorized mAdobepassAuthorizedCheckListener = new AdobeListenerCheckAuthorized() {

        @Override
        public void onFailed(AdobeFailedSupporter.AdobeError error) {
            // A failed check is not reported directly; the outcome of the logout decides what the
            // listener hears.
            logout(mAdobepassLogoutListener);
        }

        @Override
        public void authorizedResourceIds(ArrayList<String> authorizedRes) {
            // A null or empty list is treated like a failed check.
            if (authorizedRes == null || authorizedRes.size() <= 0) {
                logout(mAdobepassLogoutListener);
            } else {
                if (mAdobepassInitializeListener != null) {
                    mAdobepassInitializeListener.onSuccess(authorizedRes);
                }
            }
        }
    };

    private AdobeListenerLogout mAdobepassLogoutListener = new AdobeListenerLogout() {

        @Override
		public void onFailed(AdobeFailedSupporter.AdobeError error) {
            if (mAdobepassInitializeListener != null) {
                mAdobepassInitializeListener.onFailed(error);
            }
        }

        @Override
		public void onSuccess() {
            if (mAdobepassInitializeListener != null) {
                mAdobepassInitializeListener.onFailed(AdobeFailedSupporter.AdobeError.valueOf("adobe pass initialize failed,logout success!"));
            }
        }
    };

    public void setAdobepassInitializeListener(AdobepassInitialize l) {
        this.mAdobepassInitializeListener = l;
    }

    /**
     * onSuccess receives null for a logged-out user, or otherwise a non-empty list of authorized
     * resource IDs.
     */
    public interface AdobepassInitialize {
        public void onFailed(AdobeFailedSupporter.AdobeError error);

        public void onSuccess(ArrayList<String> resIds);
    }

    @Override
    public MVPD getSelectedProvider() {
        NLMvpd mvpd = getCurrentMvpd();
        // Maps the current AdobePass provider to the API's MVPD type, or returns null when none is
        // selected.
        return mvpd != null ? new MVPD(mvpd.getId(), mvpd.getName()) : null;
    }

    @Override
    public boolean isAuthenticated() {
        return isLogin();
    }
}
