package com.garlavo.api.helper;

public interface OauthWebViewCallback {
    /**
     * Both methods take what the login page reported: the provider's id, the error and its description.
     */
    void onSuccess(String mvpdId, String error, String description);

    void onError(String mvpdId, String error, String description);
}
