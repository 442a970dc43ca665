/*
 * Holds a string map of server settings and offers named lookups over it. Instances cross Android
 * component boundaries as a Parcelable: writeToParcel writes the map with writeMap, and the
 * creator rebuilds it with readHashMap, so the two sides must stay in step.
 */
package com.garlavo.api.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.HashMap;

public class APIConfig implements Parcelable, Serializable {
    private static final long serialVersionUID = -4269238174155589867L;

    public static final Parcelable.Creator<APIConfig> CREATOR =
            new Parcelable.Creator<APIConfig>() {
                public APIConfig createFromParcel(Parcel p) {
                    APIConfig result = new APIConfig();
                    // The creator uses the private no-arg constructor, so params comes only from
                    // the parcel.
                    result.params = p.readHashMap(String.class.getClassLoader());
                    return result;
                }

                public APIConfig[] newArray(int size) {
                    return new APIConfig[size];
                }
            };

    private HashMap<String, String> params;

    private APIConfig() {
    }

    public APIConfig(HashMap<String, String> params) {
        this.params = params;
    }

    public HashMap<String, String> getParams() {
        return params;
    }

    /**
     * Each getter returns null when its key is missing from the map.
     */
    public String getLocServer() {
        return params.get("locServer");
    }

    public String getLocServerSecure() {
        return params.get("locServer_Secure");
    }

    public String getLocMVPDList() {
        return params.get("locMVPDList");
    }

    public String getLocMVPDImages() {
        return params.get("locMVPDImages");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        p.writeMap(params);
    }
}
