package com.garlavo.api.helper;

public interface OauthWebViewCallback {
    /**
     * Both methods take three strings whose meaning is set by whoever calls them.
     */
    void onSuccess(String first, String second, String third);

    void onError(String first, String second, String third);
}
