/*
 * Holds a key string equal to the full class name of APIConfig.
 */
package com.garlavo.api.helper;

public class ManagerKey {
    public static final String MANAGER_KEY_APICONFIG = "com.garlavo.api.bean.APIConfig";
}
