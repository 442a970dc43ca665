package com.garlavo.api.helper;

import com.garlavo.android.common.connection.HttpDataService;
import com.garlavo.android.common.connection.HttpDataTask;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class NLAPIUtil {

    // //////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Public
    // //////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Clears the cookies of the {@link HttpDataService}.
     */
    public static void resetHttpDataService(APIDevices currentAPIDevices) {
        // init cookies
        HttpDataService.clearCookies(false);
    }

    /**
     * return {@link com.garlavo.android.common.connection.HttpDataTask} by given url.
     * <p/>
     * <ul>
     * <li>{@link com.garlavo.android.common.connection.HttpDataTask.RequestMode#AUTO} is default request mode.</li>
     * <li>{@link com.garlavo.android.common.connection.HttpDataTask.CacheMode#READ_CACHE_IF_NEEDED} is default cache mode.</li>
     * </ul>
     * <p/>
     * Use url to get web content, often HTTP(GET).
     */
    public static HttpDataTask obtainHttpDataTask(String url) {
        // Both public factories go through obtain, so the task source is set in one place.
        HttpDataTask task = obtain(url);

        // GET tasks may be answered from cache when the cache mode allows it.
        task.cacheMode = HttpDataTask.CacheMode.READ_CACHE_IF_NEEDED;
        task.requestMode = HttpDataTask.RequestMode.AUTO;

        return task;
    }

    /**
     * return {@link com.garlavo.android.common.connection.HttpDataTask} by given url.
     * <p/>
     * <ul>
     * <li>{@link com.garlavo.android.common.connection.HttpDataTask.RequestMode#AUTO} is default request mode.</li>
     * <li>{@link com.garlavo.android.common.connection.HttpDataTask.CacheMode#READ_NETWORK_ONLY} is default cache mode.</li>
     * </ul>
     * <p/>
     * Use url to get web content, often HTTP(POST).
     */
    public static HttpDataTask obtainHttpDataTask(String url, ArrayList<NameValuePair> parameters) {
        HttpDataTask task = obtain(url);

        // Unlike the GET variant, this one reads network only, so a cached answer is never
        // returned for posted parameters.
        task.cacheMode = HttpDataTask.CacheMode.READ_NETWORK_ONLY;
        task.requestMode = HttpDataTask.RequestMode.AUTO;
        // The caller's list is stored as is, not copied, so later changes to it reach the task.
        task.parameters = parameters;

        return task;
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Private
    // //////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * return {@link com.garlavo.android.common.connection.HttpDataTask} by given url.
     */
    private static HttpDataTask obtain(String url) {
        return HttpDataTask.obtain(url);
    }
}
