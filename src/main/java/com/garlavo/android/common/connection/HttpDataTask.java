package com.garlavo.android.common.connection;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

/**
 * One request for {@link HttpDataService}. A null mode takes the service's default.
 */
public class HttpDataTask {

    public enum CacheMode {
        /**
         * Reads the network; the disc cache answers a GET only when the network fails.
         */
        READ_CACHE_IF_NEEDED,
        READ_NETWORK_ONLY
    }

    public enum RequestMode {
        /**
         * A form POST when parameters is not null, a GET otherwise.
         */
        AUTO
    }

    public final String url;
    public CacheMode cacheMode;
    public RequestMode requestMode;
    public ArrayList<NameValuePair> parameters;

    private HttpDataTask(String url) {
        this.url = url;
    }

    public static HttpDataTask obtain(String url) {
        return new HttpDataTask(url);
    }
}
