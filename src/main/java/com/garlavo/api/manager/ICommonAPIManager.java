package com.garlavo.api.manager;

import android.os.Bundle;

import com.garlavo.api.bean.APIConfig;
import com.garlavo.api.bean.APIRuntimeConfiguration;
import com.garlavo.api.bean.PPTRequest;
import com.garlavo.api.bean.SessionCheck;
import com.garlavo.api.bean.Subscriptions;
import com.garlavo.api.helper.AZResType;

/**
 * Mandatory APIs show commonness API.
 */
/* package */
interface ICommonAPIManager {

    /**
     * This method is to load config URL and return an APIConfig.
     * @param configUrl URL to get API config
     * @return if any of exception was thrown, the return value will be null.
     */
    public APIConfig loadConfig(String configUrl);

    /**
     * This method is to get the configuration values of NLAPI manager.
     * @return an APIRuntimeConfiguration if you already load configuration. or an NullPointException will be thrown if you neither load config nor restore config.
     */
    public APIRuntimeConfiguration getRuntimeConfiguration();

    /**
     * get value by key from config
     */
    public String getConfigValue(String key);

    /**
     * use this method to save current configuration of NLAPI manager.
     */
    public void backupAPI(Bundle savedInstanceState);

    /**
     * use this method to restore current configuration of NLAPI manager.
     */
    public void restoreAPI(Bundle outState);

    /**
     * Use this method to check if session is alive.
     *
     * @return Return value will be with data if the method invoke successful, or return null if NLAPI can not be with data.
     */
    public SessionCheck checkSession();

    public Subscriptions getSubscriptions();

    public boolean logout();

    /**
     * Check if logged in, you should call this method to check if logged in or not.
     * @return true if logged in, false if not logged in
     */
    public boolean isAuthenticated();

    public String getPublishPoint(PPTRequest publishPointItem);

    public boolean checkPreauthorizedResources(AZResType type, String resId);

    /**
     * this method will check if authorized with subscriptions, it will send a request to server to fetch them
     * @param type type of resource
     * @param resId id of channel
     * @return true if authorized, false if not authorized
     */
    public boolean checkAuthorizedResources(AZResType type, String resId);

    /**
     * this method use for logout call api, release cache data of resource, cookie etc.
     */
    public void clearAuthorizationInfo();

}
