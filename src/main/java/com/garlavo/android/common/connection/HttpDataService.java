package com.garlavo.android.common.connection;

import android.content.Context;

import com.garlavo.android.common.connection.assist.UnicodeReader;
import com.garlavo.android.common.connection.cache.disc.DiscCache;
import com.garlavo.android.common.connection.exception.ConnectionException;
import com.garlavo.android.common.connection.exception.NotFoundException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;

/**
 * Fetches text over HTTP (or any URL the platform opens). Every request shares one cookie store.
 * A GET answer is kept in the disc cache unless the server says "Cache-Control: no-store", and
 * is read back only when the network fails and the task's cache mode allows it.
 */
public final class HttpDataService {

    private static final String ENCODING = "UTF-8";
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    private static final CookieManager sCookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

    private static volatile HttpDataTask.CacheMode sDefaultCacheMode = HttpDataTask.CacheMode.READ_NETWORK_ONLY;
    private static volatile HttpDataTask.RequestMode sDefaultRequestMode = HttpDataTask.RequestMode.AUTO;
    private static volatile DiscCache sDiscCache;

    private HttpDataService() {
    }

    public static void setDefaultCacheMode(HttpDataTask.CacheMode mode) {
        sDefaultCacheMode = mode;
    }

    public static void setDefaultRequestMode(HttpDataTask.RequestMode mode) {
        sDefaultRequestMode = mode;
    }

    public static void setDiscCache(DiscCache cache) {
        sDiscCache = cache;
    }

    public static DiscCache newDiscCache(Context context) {
        return new DiscCache(new File(context.getCacheDir(), "http"));
    }

    /**
     * The store behind the Cookie headers of every request, for code that shares cookies with
     * another client (a WebView). A cookie added with {@code add(uri, cookie)} is sent to uri's
     * host; give it a path ("/") or it matches every path.
     */
    public static CookieStore getCookieStore() {
        return sCookieManager.getCookieStore();
    }

    /**
     * @param all true removes every cookie; false only the session cookies (those with no expiry),
     *            as a browser does when it starts again
     */
    public static void clearCookies(boolean all) {
        CookieStore store = sCookieManager.getCookieStore();
        if (all) {
            store.removeAll();
        } else {
            // a copy: the store's list is a live view, which removing from would break
            for (HttpCookie cookie : new ArrayList<HttpCookie>(store.getCookies())) {
                if (cookie.getMaxAge() < 0) {
                    store.remove(null, cookie);
                }
            }
        }
    }

    public static String getRemoteData(String url) throws ConnectionException, NotFoundException {
        return getRemoteData(HttpDataTask.obtain(url));
    }

    public static String getRemoteData(HttpDataTask task) throws ConnectionException, NotFoundException {
        HttpDataTask.CacheMode cacheMode = task.cacheMode != null ? task.cacheMode : sDefaultCacheMode;
        HttpDataTask.RequestMode requestMode = task.requestMode != null ? task.requestMode : sDefaultRequestMode;
        List<NameValuePair> form = requestMode == HttpDataTask.RequestMode.AUTO ? task.parameters : null;
        // Only a GET answer stands for its URL, so only a GET touches the cache.
        DiscCache cache = form == null && cacheMode == HttpDataTask.CacheMode.READ_CACHE_IF_NEEDED ? sDiscCache : null;
        try {
            return decode(request(task.url, form, cache));
        } catch (ConnectionException e) {
            byte[] cached = cache != null ? cache.get(task.url) : null;
            if (cached == null) {
                throw e;
            }
            return decode(cached);
        }
    }

    private static byte[] request(String url, List<NameValuePair> form, DiscCache cache) throws ConnectionException,
            NotFoundException {
        URLConnection connection = null;
        try {
            URL target = new URL(url);
            connection = target.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setUseCaches(false);
            if (!(connection instanceof HttpURLConnection)) {
                // file: and jar: URLs, mostly for local feeds
                return readAll(connection.getInputStream());
            }

            HttpURLConnection http = (HttpURLConnection) connection;
            URI uri = target.toURI();
            String cookies = cookieHeader(uri);
            if (cookies != null) {
                http.setRequestProperty("Cookie", cookies);
            }
            if (form != null) {
                byte[] body = formBody(form);
                http.setRequestMethod("POST");
                http.setDoOutput(true);
                http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + ENCODING);
                http.setFixedLengthStreamingMode(body.length);
                OutputStream out = http.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }

            int code = http.getResponseCode();
            sCookieManager.put(uri, http.getHeaderFields());
            if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                throw new NotFoundException(url);
            }
            if (code < 200 || code >= 300) {
                throw new ConnectionException("HTTP " + code + " for " + url);
            }
            byte[] data = readAll(http.getInputStream());
            String cacheControl = http.getHeaderField("Cache-Control");
            if (cache != null && (cacheControl == null || !cacheControl.toLowerCase(Locale.US).contains("no-store"))) {
                cache.put(url, data);
            }
            return data;
        } catch (FileNotFoundException e) {
            throw new NotFoundException(url);
        } catch (IOException | URISyntaxException | IllegalArgumentException e) {
            throw new ConnectionException(url, e);
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    /**
     * The Cookie header for uri, or null when no stored cookie applies.
     */
    private static String cookieHeader(URI uri) {
        String path = uri.getPath() == null || uri.getPath().length() == 0 ? "/" : uri.getPath();
        StringBuilder header = new StringBuilder();
        for (HttpCookie cookie : sCookieManager.getCookieStore().get(uri)) {
            if (cookie.getPath() == null || path.startsWith(cookie.getPath())) {
                if (header.length() > 0) {
                    header.append("; ");
                }
                header.append(cookie.getName()).append('=').append(cookie.getValue());
            }
        }
        return header.length() > 0 ? header.toString() : null;
    }

    private static byte[] formBody(List<NameValuePair> form) throws IOException {
        StringBuilder body = new StringBuilder();
        for (NameValuePair pair : form) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(pair.getName(), ENCODING)).append('=');
            if (pair.getValue() != null) {
                body.append(URLEncoder.encode(pair.getValue(), ENCODING));
            }
        }
        return body.toString().getBytes(ENCODING);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * UTF-8 unless the body starts with another byte order mark.
     */
    private static String decode(byte[] data) throws ConnectionException {
        UnicodeReader reader = new UnicodeReader(new ByteArrayInputStream(data), ENCODING);
        try {
            StringBuilder text = new StringBuilder(data.length);
            char[] buffer = new char[4096];
            int n;
            while ((n = reader.read(buffer)) != -1) {
                text.append(buffer, 0, n);
            }
            return text.toString();
        } catch (IOException e) {
            throw new ConnectionException("cannot decode the answer", e);
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                // a byte array stream does not fail to close
            }
        }
    }
}
