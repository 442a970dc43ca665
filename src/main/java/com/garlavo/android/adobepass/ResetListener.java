/*
 * Declares a package-private callback with one no-argument onReset notification.
 */
package com.garlavo.android.adobepass;

interface ResetListener {
    void onReset();
}
