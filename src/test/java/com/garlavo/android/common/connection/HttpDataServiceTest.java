/*
 * Tests the HTTP data service against an in-process HttpServer on a free localhost port. Each test
 * puts canned replies, keyed by path, into mAnswers, calls the service, and then checks what the
 * handler recorded about the request it received. The service's cookie store and disc cache are
 * static, so setUp and tearDown reset both to keep one test's cookies or cached bodies from
 * reaching another. The handler runs on the server's threads, which is why the fields it writes
 * are volatile. The last test covers how UnicodeReader detects byte-order marks.
 */
package com.garlavo.android.common.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garlavo.android.common.connection.assist.UnicodeReader;
import com.garlavo.android.common.connection.exception.ConnectionException;
import com.garlavo.android.common.connection.exception.NotFoundException;
import com.garlavo.android.common.parser.CommonParser;
import com.garlavo.android.snlive.bean.ChannelDetails;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HttpDataServiceTest {

    private HttpServer mServer;
    private String mBase;
    /** path -> {status, body, extra header line or null} */
    private final Map<String, String[]> mAnswers = new HashMap<>();
    /**
     * Written by the handler thread and read by the test thread; it is null when the request
     * carried no Cookie header.
     */
    private volatile String mLastCookie;
    /**
     * Holds the method, Content-Type and body of the last request, joined by single spaces, so one
     * string comparison checks all three.
     */
    private volatile String mLastRequest;

    @Before
    public void setUp() throws Exception {
        // The cookie store is static, so earlier tests in the same JVM can leave cookies in it.
        HttpDataService.clearCookies(true);
        HttpDataService.setDiscCache(null);
        // Port 0 lets the system pick a free port, which is read back into mBase below; a backlog
        // of 0 means the system default.
        mServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // A single context on "/" sends every path to answer, which then picks the reply by path.
        mServer.createContext("/", this::answer);
        mServer.start();
        mBase = "http://localhost:" + mServer.getAddress().getPort();
    }

    @After
    public void tearDown() {
        mServer.stop(0);
        HttpDataService.setDiscCache(null);
        HttpDataService.clearCookies(true);
    }

    /**
     * Records the request and then replies with the entry for the request path.
     */
    private void answer(HttpExchange exchange) throws java.io.IOException {
        mLastCookie = exchange.getRequestHeaders().getFirst("Cookie");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[1024];
            // Drains the whole request body so that it can be recorded; a read returning 0 or -1
            // ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
        }
        mLastRequest = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type")
                + " " + body.toString("UTF-8");
        // Only the path is matched, so a query string does not change which answer is used.
        String[] a = mAnswers.get(exchange.getRequestURI().getPath());
        // Unknown paths get 404 with an empty body, which the error test relies on to get a
        // NotFoundException.
        if (a == null) a = new String[] { "404", "", null };
        if (a[2] != null) {
            // A limit of 2 splits at the first ": " only, so "Set-Cookie: sid=abc; Path=/" gives
            // the name Set-Cookie and the value "sid=abc; Path=/".
            String[] header = a[2].split(": ", 2);
            exchange.getResponseHeaders().add(header[0], header[1]);
        }
        byte[] out = a[1].getBytes("UTF-8");
        // The length is counted in bytes, not chars, because bodies may be non-ASCII; for an empty
        // body a length of 0 makes HttpServer use chunked encoding, which closing the stream ends.
        exchange.sendResponseHeaders(Integer.parseInt(a[0]), out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /**
     * A session cookie (no Max-Age) and a persistent one (Max-Age=3600) collected from two GET
     * answers must both be sent with a later request that carries form parameters.
     */
    @Test
    public void cookiesFromOneAnswerGoWithTheNextFormPost() throws Exception {
        mAnswers.put("/login", new String[] { "200", "ok", "Set-Cookie: sid=abc; Path=/" });
        mAnswers.put("/keep", new String[] { "200", "ok", "Set-Cookie: pref=1; Max-Age=3600; Path=/" });
        mAnswers.put("/service/publishpoint", new String[] { "200", "<result/>", null });

        assertEquals("ok", HttpDataService.getRemoteData(mBase + "/login"));
        HttpDataService.getRemoteData(mBase + "/keep");

        ArrayList<NameValuePair> form = new ArrayList<>();
        form.add(new BasicNameValuePair("type", "channel"));
        form.add(new BasicNameValuePair("id", "a b&c=é"));
        HttpDataTask task = HttpDataTask.obtain(mBase + "/service/publishpoint");
        task.parameters = form;
        assertEquals("<result/>", HttpDataService.getRemoteData(task));
        // The form is expected as a UTF-8 url-encoded POST: the space becomes +, & becomes %26, =
        // becomes %3D and é becomes its two UTF-8 bytes %C3%A9.
        assertEquals("POST application/x-www-form-urlencoded; charset=UTF-8 type=channel&id=a+b%26c%3D%C3%A9",
                mLastRequest);
        assertTrue(mLastCookie, mLastCookie.contains("sid=abc") && mLastCookie.contains("pref=1"));

        // false drops the session cookie only, true drops all
        HttpDataService.clearCookies(false);
        HttpDataService.getRemoteData(task);
        // Only the persistent cookie survives clearCookies(false), so it is the whole Cookie
        // header.
        assertEquals("pref=1", mLastCookie);
        HttpDataService.clearCookies(true);
        HttpDataService.getRemoteData(task);
        // Once every cookie is cleared, no Cookie header is sent at all.
        assertNull(mLastCookie);
    }

    /**
     * A 404 must surface as NotFoundException, while a 500 status and a refused connection must
     * both surface as ConnectionException.
     */
    @Test
    public void errorsMapToNotFoundAndConnectionExceptions() throws Exception {
        mAnswers.put("/broken", new String[] { "500", "oops", null });
        try {
            HttpDataService.getRemoteData(mBase + "/feeds/missing.xml");
            fail();
        } catch (NotFoundException expected) {
        }
        try {
            HttpDataService.getRemoteData(mBase + "/broken");
            fail();
        } catch (ConnectionException expected) {
        }
        // With the server stopped the port refuses connections, so the same URL now fails at the
        // transport level instead of by status.
        mServer.stop(0);
        try {
            HttpDataService.getRemoteData(mBase + "/broken");
            fail();
        } catch (ConnectionException expected) {
        }
    }

    /**
     * With a disc cache installed, a task in READ_CACHE_IF_NEEDED mode gets the last stored body
     * only when the network fails; a no-store answer is never stored, and network-only tasks never
     * fall back.
     */
    @Test
    public void discCacheAnswersOnlyWhenTheNetworkFailsAndNeverForNoStore() throws Exception {
        // The cache is set on the static service; tearDown sets it back to null.
        HttpDataService.setDiscCache(HttpDataService.newDiscCache(RuntimeEnvironment.getApplication()));
        String feed = mBase + "/feeds/channel/sn1.xml";
        String poll = mBase + "/service/sessionpoll";
        mAnswers.put("/feeds/channel/sn1.xml", new String[] { "200", "<r><noAccess>true</noAccess></r>", null });
        mAnswers.put("/service/sessionpoll", new String[] { "200", "<r>in</r>", "Cache-Control: no-store" });
        // The noAccess text alone does not set the blackout, because blackout follows only from
        // the presence of a blackout element.
        assertFalse(CommonParser.parse(feed, new ChannelDetails()).isBlackout());
        // This answer carries Cache-Control: no-store, so the final step finds nothing to fall
        // back to.
        HttpDataService.getRemoteData(obtain(poll));

        // the network answers: never the cached copy
        mAnswers.put("/feeds/channel/sn1.xml", new String[] { "200", "<r><blackout/></r>", null });
        // A successful fetch returns the new body, and that body replaces the stored copy, which
        // is what the 503 step below gets back.
        assertTrue(CommonParser.parse(obtain(feed), new ChannelDetails()).isBlackout());

        mAnswers.put("/feeds/channel/sn1.xml", new String[] { "503", "", null });
        mAnswers.put("/service/sessionpoll", new String[] { "503", "", null });
        // Both paths now return 503, so the cache-if-needed task falls back to the last stored
        // feed body.
        assertEquals("<r><blackout/></r>", HttpDataService.getRemoteData(obtain(feed)));
        HttpDataTask networkOnly = obtain(feed);
        // The same URL in network-only mode has no fallback, so the 503 reaches the caller.
        networkOnly.cacheMode = HttpDataTask.CacheMode.READ_NETWORK_ONLY;
        try {
            HttpDataService.getRemoteData(networkOnly);
            fail();
        } catch (ConnectionException expected) {
        }
        try {
            // The poll answer was no-store, so there is no stored copy to fall back to.
            HttpDataService.getRemoteData(obtain(poll));
            fail();
        } catch (ConnectionException expected) {
        }
    }

    /**
     * The UTF-32LE mark FF FE 00 00 starts with the UTF-16LE mark FF FE; read as UTF-16LE, the
     * remaining bytes would give 'A' between two NUL chars, so the test expects only "A".
     */
    @Test
    public void aUtf32LittleEndianMarkIsNotTakenForUtf16() throws Exception {
        byte[] data = { (byte) 0xFF, (byte) 0xFE, 0, 0, 'A', 0, 0, 0 };
        // "UTF-8" is the encoding used when no mark is found.
        UnicodeReader reader = new UnicodeReader(new ByteArrayInputStream(data), "UTF-8");
        char[] buffer = new char[8];
        assertEquals("A", new String(buffer, 0, reader.read(buffer)));
    }

    /**
     * Builds a task that may fall back to the disc cache when the network fails.
     */
    private static HttpDataTask obtain(String url) {
        HttpDataTask task = HttpDataTask.obtain(url);
        task.cacheMode = HttpDataTask.CacheMode.READ_CACHE_IF_NEEDED;
        return task;
    }
}
