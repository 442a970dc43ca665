package com.garlavo.android.adobepass.interfaces.listener.support;

/**
 * Receives the error that ended an Adobe Pass call.
 */
public interface AdobeFailedSupporter {

    void onFailed(AdobeError adobeError);

    /**
     * An Adobe Pass error, known by its description (the service's error names, such as
     * "User Not Authenticated Error"). Not an enum: valueOf takes any text.
     */
    class AdobeError {
        private final String mDescription;

        private AdobeError(String description) {
            mDescription = description;
        }

        public static AdobeError valueOf(String description) {
            return new AdobeError(description);
        }

        public String getDescription() {
            return mDescription;
        }
    }
}
