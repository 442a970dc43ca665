/*
 * Derives the service endpoint URLs from the two server bases in an APIConfig. The static factory
 * copies both bases and then appends the fixed path constants once. The derived URLs are stored,
 * so changing a base through its setter afterwards leaves them as they were unless each URL setter
 * is also called.
 */
package com.garlavo.api.bean;

/**
 * API runtime parameters.
 */
public final class APIRuntimeConfiguration {
    /** path for check session kicked out. */
    public static final String DEFAULT_PATH_SESSIONCHECK = "/service/sessionpoll";
    /** path for retrieve MVPDs using subscribed. */
    public static final String DEFAULT_PATH_SUBSCRIPTIONS = "/account/subscriptions?format=xml";
    /** path for get MVPD publishpoint. */
    public static final String DEFAULT_PATH_PUBLISHPOINT = "/service/publishpoint";
    /** path for log out MVPD. */
    public static final String DEFAULT_PATH_LOGOUT = "/service/logout";

    private String locServer;
    private String locServerSecure;
    private String oauthWebViewJSCallbackMethodName;
    private String subscriptionsUrl;
    private String sessionCheckUrl;
    private String logoutUrl;
    private String publishPointUrl;

    /**
     * Create a default {@link APIRuntimeConfiguration}.
     */
    public static APIRuntimeConfiguration bulider(APIConfig config) {
        // This factory is the only way to get an instance, since the constructor is private. The
        // setters below can still replace any value afterwards.
        APIRuntimeConfiguration bulider = new APIRuntimeConfiguration(config.getLocServer(), config.getLocServerSecure());

        // This is a fixed callback method name, and no APIConfig key overrides it.
        bulider.setOauthWebViewJSCallbackMethodName("AndroidFunction");

        // Subscriptions, session check and logout are all built on the secure base: a secure base
        // S gives S + "/account/subscriptions?format=xml", S + "/service/sessionpoll" and S +
        // "/service/logout".
        String locServer = bulider.getLocServerSecure() + APIRuntimeConfiguration.DEFAULT_PATH_SUBSCRIPTIONS;
        bulider.setSubscriptionsUrl(locServer);

        locServer = bulider.getLocServerSecure() + APIRuntimeConfiguration.DEFAULT_PATH_SESSIONCHECK;
        bulider.setSessionCheckUrl(locServer);

        locServer = bulider.getLocServerSecure() + APIRuntimeConfiguration.DEFAULT_PATH_LOGOUT;
        bulider.setLogoutUrl(locServer);

        // Unlike the three URLs above, the publish point URL is built on the plain base, not the
        // secure one.
        locServer = bulider.getLocServer() + APIRuntimeConfiguration.DEFAULT_PATH_PUBLISHPOINT;
        bulider.setPublishPointUrl(locServer);

        return bulider;
    }

    private APIRuntimeConfiguration(String locServer, String locServerSecure) {
        this.locServer = locServer;
        this.locServerSecure = locServerSecure;
    }

    public String getLocServer() {
        return locServer;
    }

    public void setLocServer(String locServer) {
        this.locServer = locServer;
    }

    public String getLocServerSecure() {
        return locServerSecure;
    }

    public void setLocServerSecure(String locServerSecure) {
        this.locServerSecure = locServerSecure;
    }

    public String getOauthWebViewJSCallbackMethodName() {
        return oauthWebViewJSCallbackMethodName;
    }

    public void setOauthWebViewJSCallbackMethodName(String oauthWebViewJSCallbackMethodName) {
        this.oauthWebViewJSCallbackMethodName = oauthWebViewJSCallbackMethodName;
    }

    public String getSubscriptionsUrl() {
        return subscriptionsUrl;
    }

    public void setSubscriptionsUrl(String subscriptionsUrl) {
        this.subscriptionsUrl = subscriptionsUrl;
    }

    public String getSessionCheckUrl() {
        return sessionCheckUrl;
    }

    public void setSessionCheckUrl(String sessionCheckUrl) {
        this.sessionCheckUrl = sessionCheckUrl;
    }

    public String getLogoutUrl() {
        return logoutUrl;
    }

    public void setLogoutUrl(String logoutUrl) {
        this.logoutUrl = logoutUrl;
    }

    public String getPublishPointUrl() {
        return publishPointUrl;
    }

    public void setPublishPointUrl(String publishPointUrl) {
        this.publishPointUrl = publishPointUrl;
    }
}
