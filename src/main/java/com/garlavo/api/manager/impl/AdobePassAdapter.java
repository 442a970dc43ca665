package com.garlavo.api.manager.impl;

import com.garlavo.api.bean.MVPD;

/**
 * Adapter for AdobePass manager class, it will check login status and Adobe
 * current provider.
 */
public interface AdobePassAdapter
{
    /**
     * get provider which selected at Adobe pass
     *
     * @return the selected MVPD
     */
    public MVPD getSelectedProvider();

    /**
     * check if perform authenticate at Adobe pass
     *
     * @return true if authenticated
     */
    public boolean isAuthenticated();
}
