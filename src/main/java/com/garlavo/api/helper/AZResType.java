/*
 * Resource kinds, with MVPD_CHANNEL as the only constant.
 */
package com.garlavo.api.helper;

public enum AZResType {
    MVPD_CHANNEL
}
