/*
 * Stand-in for the app's backend server (feeds, provider sign-in, sessions, entitlements and the
 * publish point), which can't be had here. A small HTTP server on the loopback interface that
 * serves the data of stubs/backend (see BackendData) and does the work of the real one: cookie
 * sessions with one active session per user (a newer sign-in kicks the older one out), the
 * permission feed, the publish point and an Adobe Pass stand-in. Entitlement is a purchase check:
 * free channels play for everyone, no account in the data has paid for anything, and only Java
 * code (tests) can grant a channel or an Adobe Pass resource; no HTTP endpoint grants anything.
 * Run it from the project's root, where stubs/backend is.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {

    public static final int DEFAULT_PORT = 18765;

    private static final String COOKIE = "snsid";
    private static final long TOKEN_LIFETIME = 10 * 60 * 1000L;

    private static final Pattern DETAILS = Pattern.compile("/feeds/(channel|program)/([^/]+)\\.xml");
    private static final Pattern EPG = Pattern.compile("/feeds/epg/(\\d{4})/(\\d{2})/(\\d{2})\\.xml");
    private static final Pattern FILE = Pattern.compile("/(images/ad|images/mvpd|pages)/([\\w-]+\\.(png|html))");
    private static final Pattern STREAM = Pattern.compile("/streams/(video/)?([^/]+)\\.m3u8");

    private static final class Session {
        String mUser;
        String mMvpd;
    }

    private static final class Token {
        String mUser;
        String mResource;
        long mExpiry;
    }

    private final BackendData mData;
    private final HttpServer mServer;
    private final ExecutorService mExecutor;
    private final String mBase;
    private final SecureRandom mRandom = new SecureRandom();

    // Guarded by this.
    private final HashMap<String, Session> mSessions = new HashMap<>();
    private final HashMap<String, HashSet<String>> mChannelGrants = new HashMap<>();
    private final HashMap<String, HashSet<String>> mResourceGrants = new HashMap<>();
    private final HashMap<String, Token> mTokens = new HashMap<>();

    private volatile String mSplashAd;
    private volatile long mClockOffset;
    private volatile String mChannelListCode = "ok";
    // Guarded by itself: element name to text, put over the app config's own.
    private final Map<String, String> mAppConfig = Collections.synchronizedMap(new HashMap<String, String>());

    private BackendServer(int port) throws IOException {
        mData = new BackendData(new File("stubs/backend"));
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mExecutor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        });
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", this::handle);
        mBase = "http://localhost:" + mServer.getAddress().getPort();
    }

    /**
     * Starts a server on localhost:port (0 picks a free port), reading its data from stubs/backend
     * under the working directory.
     */
    public static BackendServer start(int port) throws IOException {
        BackendServer server = new BackendServer(port);
        server.mServer.start();
        return server;
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Backend replacement on " + server.mBase);
    }

    /**
     * Test code only: lets the user play a paid channel (own-backend mode).
     */
    public synchronized void grantChannel(String user, String channelId) {
        grants(mChannelGrants, user).add(channelId);
    }

    /**
     * Test code only: authorises the user for an Adobe Pass resource id (Adobe Pass mode).
     */
    public synchronized void grantResource(String user, String adobeResourceId) {
        grants(mResourceGrants, user).add(adobeResourceId);
    }

    /**
     * Test code only: adds a channel, with no programmes, at the end of the channel list.
     */
    public synchronized void addChannel(String id, String seoName, String name, boolean paid) {
        BackendData.Channel c = new BackendData.Channel();
        c.mId = id;
        c.mSeoName = seoName;
        c.mName = name;
        c.mPaid = paid;
        LinkedHashMap<String, BackendData.Channel> channels = new LinkedHashMap<>(mData.mChannels);
        channels.put(id, c);
        mData.mChannels = channels;
    }

    /**
     * Test code only: blacks the channel out from now on (null lifts it), as a rights holder may
     * while it plays.
     */
    public void setBlackout(String channelId, String description) {
        mData.mChannels.get(channelId).mBlackout = description;
    }

    /**
     * Test code only: serves images/ad/FILE as both splash ads (e.g. "blank.png", the 1x1 no-ad
     * image); null serves the usual ones again.
     */
    public void setSplashAd(String file) {
        mSplashAd = file;
    }

    /**
     * Test code only: sets the server clock the session poll reports millis ahead of the real one.
     */
    public void setClockOffset(long millis) {
        mClockOffset = millis;
    }

    /**
     * Test code only: serves the app config with the text of its element NAME (e.g. "enable" in
     * app, or "sysAlertMsg") set to value, the element added under the root when it has none.
     */
    public void setAppConfig(String name, String value) {
        mAppConfig.put(name, value);
    }

    /**
     * Test code only: the code the channel list answers with (e.g. "failedgeo"); "ok" by default.
     */
    public void setChannelListCode(String code) {
        mChannelListCode = code;
    }

    // ------------------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        try {
            route(ex, ex.getRequestURI().getPath(), params(ex));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", "server error".getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String path, Map<String, String> p) throws IOException {
        String user = user(ex);
        Matcher m;
        switch (path) {
            case "/config/app.xml":
                xml(ex, 200, appConfig(mData.read("app.xml").replace("@BASE@", mBase)));
                return;
            case "/config/lib.xml":
                xml(ex, 200, mData.read(path.substring(8)).replace("@BASE@", mBase));
                return;
            case "/config/mvpds.xml":
                xml(ex, 200, mvpds());
                return;
            case "/feeds/channels.xml":
                xml(ex, 200, channels(user, false));
                return;
            case "/account/permissions.xml":
                xml(ex, 200, channels(user, true));
                return;
            case "/account/subscriptions":
                xml(ex, 200, subscriptions(user));
                return;
            case "/service/mvpdoauth":
                mvpdOauth(ex, p.get("mvpd"));
                return;
            case "/service/sessionpoll":
                xml(ex, 200, "<r><data><currentDate>" + BackendData.localTime(ZonedDateTime.now(BackendData.ZONE).plusNanos(mClockOffset * 1000000))
                        + "</currentDate><isLoggedIn>" + (user != null) + "</isLoggedIn><uid>" + BackendData.esc(user) + "</uid></data></r>");
                return;
            case "/service/logout":
                logout(ex);
                return;
            case "/service/publishpoint":
                xml(ex, 200, publishPoint(user, p));
                return;
            case "/mvpd/login":
                mvpdLogin(ex, p);
                return;
            case "/mvpd/logout":
                xml(ex, 200, "<r><code>logout</code></r>");
                return;
            case "/adobe/login":
                adobeLogin(ex, p);
                return;
            case "/adobe/preauthorize":
                xml(ex, 200, preauthorize(p.get("user"), p.get("resources")));
                return;
            case "/adobe/authorize":
                xml(ex, 200, authorize(p.get("user"), p.get("resource")));
                return;
            case "/adobe/validate":
                xml(ex, 200, validate(p.get("token")));
                return;
            case "/adobe/logout":
                adobeLogout(p.get("user"));
                xml(ex, 200, "<r><code>logout</code></r>");
                return;
            default:
                break;
        }
        if ((m = DETAILS.matcher(path)).matches()) {
            String details = "channel".equals(m.group(1)) ? channelDetails(user, m.group(2)) : programDetails(user, m.group(2));
            xml(ex, details == null ? 404 : 200, details == null ? "<r><code>notfound</code></r>" : details);
        } else if ((m = EPG.matcher(path)).matches()) {
            LocalDate date;
            try {
                date = LocalDate.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
            } catch (DateTimeException e) {
                xml(ex, 404, "<r><code>notfound</code></r>");
                return;
            }
            xml(ex, 200, schedule(date));
        } else if ((m = FILE.matcher(path)).matches()) {
            String name = m.group(2);
            if (mSplashAd != null && "images/ad".equals(m.group(1)) && name.startsWith("splash_")) {
                name = mSplashAd;
            }
            File file = new File(mData.mDir, m.group(1) + "/" + name);
            if (file.isFile()) {
                send(ex, 200, "png".equals(m.group(3)) ? "image/png" : "text/html; charset=utf-8", Files.readAllBytes(file.toPath()));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } else if ((m = STREAM.matcher(path)).matches()
                && (m.group(1) == null ? mData.mChannels.containsKey(m.group(2)) : mData.programme(m.group(2)) != null)) {
            // The player is a stand-in too: a playlist naming what was asked for is enough.
            send(ex, 200, "application/vnd.apple.mpegurl",
                    ("#EXTM3U\n#EXT-X-VERSION:3\n# stand-in stream of " + m.group(2) + "\n#EXT-X-ENDLIST\n").getBytes(StandardCharsets.UTF_8));
        } else {
            xml(ex, 404, "<r><code>notfound</code></r>");
        }
    }

    // ------------------------------------------------------------------------------------------ feeds

    /**
     * Each provider directly under the root (read as MVPDs) and again under mvpds (read as the
     * Adobe Pass whitelist); env/android true means production.
     */
    private String mvpds() {
        StringBuilder list = new StringBuilder();
        for (BackendData.Provider pr : mData.mProviders.values()) {
            list.append("<mvpd><id>").append(BackendData.esc(pr.mId)).append("</id><name>").append(BackendData.esc(pr.mName))
                    .append("</name><displayName>").append(BackendData.esc(pr.mName)).append("</displayName><lightBgLogo>")
                    .append(BackendData.esc(pr.mLogo)).append("</lightBgLogo><hide>").append(pr.mHide).append("</hide><enable>")
                    .append(pr.mEnable).append("</enable><largeDialog>").append(pr.mLargeDialog).append("</largeDialog></mvpd>");
        }
        return "<mvpdList><env><android>true</android></env>" + list + "<mvpds>" + list + "</mvpds></mvpdList>";
    }

    /**
     * The channel list: free channels carry no noAccess. The permission feed: every channel, with
     * noAccess for the session's user.
     */
    private String channels(String user, boolean permissions) {
        StringBuilder sb = new StringBuilder("<channelList><code>").append(permissions ? user == null ? "nologin" : "ok" : mChannelListCode).append("</code><channels>");
        for (BackendData.Channel c : mData.mChannels.values()) {
            sb.append("<channel><id>").append(BackendData.esc(c.mId)).append("</id>");
            if (!permissions) {
                sb.append("<seoName>").append(BackendData.esc(c.mSeoName)).append("</seoName><extId/><name>").append(BackendData.esc(c.mName))
                        .append("</name><description>").append(BackendData.esc(c.mDescription)).append("</description><epg>true</epg>");
            }
            if (permissions || c.mPaid) {
                sb.append("<noAccess>").append(!mayPlay(user, c)).append("</noAccess>");
            }
            sb.append("</channel>");
        }
        return sb.append("</channels></channelList>").toString();
    }

    private String appConfig(String xml) {
        synchronized (mAppConfig) {
            for (Map.Entry<String, String> e : mAppConfig.entrySet()) {
                String name = Pattern.quote(e.getKey());
                String element = "<" + e.getKey() + ">" + BackendData.esc(e.getValue()) + "</" + e.getKey() + ">";
                Matcher m = Pattern.compile("<" + name + "/>|<" + name + ">[^<]*</" + name + ">").matcher(xml);
                xml = m.find() ? xml.substring(0, m.start()) + element + xml.substring(m.end())
                        : xml.replace("</config>", element + "</config>");
            }
        }
        return xml;
    }

    private String subscriptions(String user) {
        if (user == null) {
            return "<r><code>noaccess</code></r>";
        }
        StringBuilder sb = new StringBuilder("<r><code>success</code><mvpdSubs><channels>");
        for (BackendData.Channel c : mData.mChannels.values()) {
            if (mayPlay(user, c)) {
                sb.append("<channel>").append(BackendData.esc(c.mId)).append("</channel>");
            }
        }
        return sb.append("</channels></mvpdSubs></r>").toString();
    }

    private String channelDetails(String user, String id) {
        BackendData.Channel c = mData.mChannels.get(id);
        if (c == null) {
            return null;
        }
        return "<channel><id>" + BackendData.esc(c.mId) + "</id><name>" + BackendData.esc(c.mName) + "</name><noAccess>" + !mayPlay(user, c)
                + "</noAccess>" + blackout(c.mBlackout) + "</channel>";
    }

    private String programDetails(String user, String id) {
        BackendData.Programme p = mData.programme(id);
        if (p == null) {
            return null;
        }
        return "<program><id>" + BackendData.esc(p.mId) + "</id><channelId>" + BackendData.esc(p.mChannel.mId) + "</channelId><title>"
                + BackendData.esc(p.mSlot.mTitle) + "</title><noAccess>" + !mayPlay(user, p.mChannel) + "</noAccess>" + blackout(p.mSlot.mBlackout)
                + "</program>";
    }

    private static String blackout(String description) {
        return description == null ? "" : "<blackout><description>" + BackendData.esc(description) + "</description></blackout>";
    }

    /**
     * The schedule of a local date in the feed format ScheduleService reads: sl local
     * (America/Toronto), su GMT, d in minutes.
     */
    private String schedule(LocalDate date) {
        StringBuilder sb = new StringBuilder("<epgs date=\"").append(date).append("\">");
        for (BackendData.Channel c : mData.mChannels.values()) {
            sb.append("<EPG channelId=\"").append(BackendData.esc(c.mId)).append("\">");
            for (BackendData.Programme p : mData.programmes(c, date)) {
                long minutes = (p.mEnd.toInstant().toEpochMilli() - p.mStart.toInstant().toEpochMilli()) / 60000;
                sb.append("<item sl=\"").append(BackendData.localTime(p.mStart)).append("\" su=\"").append(BackendData.gmtTime(p.mStart))
                        .append("\" d=\"").append(minutes).append("\" t=\"").append(BackendData.esc(p.mSlot.mTitle))
                        .append("\" e=\"").append(BackendData.esc(p.mSlot.mEpisode)).append("\" ed=\"").append(BackendData.esc(p.mSlot.mDetail))
                        .append("\" progId=\"").append(BackendData.esc(p.mId)).append("\"/>");
            }
            sb.append("</EPG>");
        }
        return sb.append("</epgs>").toString();
    }

    // ------------------------------------------------------------------------------------------ sign-in and sessions

    private void mvpdOauth(HttpExchange ex, String mvpd) throws IOException {
        BackendData.Provider pr = mvpd == null ? null : mData.mProviders.get(mvpd);
        if (pr == null || !pr.mEnable) {
            xml(ex, pr == null ? 404 : 403, "<r><code>" + (pr == null ? "notfound" : "disabled") + "</code></r>");
            return;
        }
        // The session starts here, so the login page finds the app's cookie in the WebView.
        synchronized (this) {
            if (session(ex) == null) {
                String id = newId();
                mSessions.put(id, new Session());
                setCookie(ex, id);
            }
        }
        xml(ex, 200, "<r><redirectUrl>" + BackendData.esc(mBase + "/mvpd/login?mvpd=" + enc(mvpd)) + "</redirectUrl></r>");
    }

    /**
     * The provider's login page. A good sign-in binds the cookie session to the user, ends every
     * other session of that user (the kick-out) and calls the app's AndroidFunction callback.
     */
    private void mvpdLogin(HttpExchange ex, Map<String, String> p) throws IOException {
        String mvpd = p.get("mvpd");
        if (!"POST".equals(ex.getRequestMethod())) {
            html(ex, loginPage(mvpd, "/mvpd/login", null, ""));
            return;
        }
        String error = checkLogin(mvpd, p.get("username"), p.get("password"));
        if (error != null) {
            html(ex, loginPage(mvpd, "/mvpd/login", error, callback(mvpd, "failure", "401", error)));
            return;
        }
        BackendData.User u = mData.mUsers.get(p.get("username"));
        synchronized (this) {
            String id = sessionId(ex);
            Session s = id == null ? null : mSessions.get(id);
            if (s == null) {
                id = newId();
                s = new Session();
                mSessions.put(id, s);
            }
            for (Session other : mSessions.values()) {
                if (other != s && u.mLogin.equals(other.mUser)) {
                    other.mUser = null;
                    other.mMvpd = null;
                }
            }
            s.mUser = u.mLogin;
            s.mMvpd = mvpd;
            setCookie(ex, id);
        }
        html(ex, "<!DOCTYPE html><html><body><p>Signed in as " + BackendData.esc(u.mName) + ".</p>"
                + callback(mvpd, "success", "", u.mName) + "</body></html>");
    }

    private void logout(HttpExchange ex) throws IOException {
        String mvpd = null;
        synchronized (this) {
            String id = sessionId(ex);
            Session s = id == null ? null : mSessions.remove(id);
            if (s != null && s.mUser != null) {
                mvpd = s.mMvpd;
            }
        }
        ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=; Path=/; Max-Age=0");
        xml(ex, 200, "<r><code>logout</code>" + (mvpd == null ? ""
                : "<data><mvpdLogoutUrl>" + BackendData.esc(mBase + "/mvpd/logout?mvpd=" + enc(mvpd)) + "</mvpdLogoutUrl></data>") + "</r>");
    }

    /**
     * Null when the user may sign in with that provider, else the message to show.
     */
    private String checkLogin(String mvpd, String login, String password) {
        BackendData.Provider pr = mvpd == null ? null : mData.mProviders.get(mvpd);
        BackendData.User u = login == null ? null : mData.mUsers.get(login);
        if (pr == null) {
            return "Unknown TV provider.";
        } else if (!pr.mEnable) {
            return pr.mName + " sign-in is not available.";
        } else if (u == null || !u.mPassword.equals(password)) {
            return "Wrong user name or password.";
        } else if (!u.mProvider.equals(mvpd)) {
            return "This account is not a " + pr.mName + " account.";
        }
        return null;
    }

    private static String loginPage(String mvpd, String action, String error, String script) {
        return "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"><title>Sign in</title></head><body>"
                + "<h1>Sign in</h1>" + (error == null ? "" : "<p class=\"error\">" + BackendData.esc(error) + "</p>")
                + "<form method=\"post\" action=\"" + action + "\"><input type=\"hidden\" name=\"mvpd\" value=\"" + BackendData.esc(mvpd) + "\">"
                + "<p><input name=\"username\" placeholder=\"User name\"></p><p><input name=\"password\" type=\"password\" placeholder=\"Password\"></p>"
                + "<p><button type=\"submit\">Sign in</button></p></form>" + script + "</body></html>";
    }

    private static String callback(String mvpd, String result, String error, String description) {
        return "<script>if (window.AndroidFunction) { AndroidFunction.WebViewCallback(" + js(mvpd) + ", " + js(result) + ", " + js(error)
                + ", " + js(description) + "); }</script>";
    }

    // ------------------------------------------------------------------------------------------ entitlement

    private synchronized boolean mayPlay(String user, BackendData.Channel c) {
        return !c.mPaid || (user != null && grants(mChannelGrants, user).contains(c.mId));
    }

    /**
     * The stream URL of a channel (or, for a blacked-out programme, of the programme as a video)
     * the caller may play: a free channel, one granted to the session's user, or one an Adobe Pass
     * token of a granted resource maps to. Else a refusal code.
     */
    private String publishPoint(String user, Map<String, String> p) {
        String type = p.get("type");
        String st = p.get("st");
        String dur = p.get("dur");
        BackendData.Programme video = null;
        BackendData.Channel c;
        if ("video".equals(type)) {
            video = mData.programme(p.get("id"));
            c = video == null ? null : video.mChannel;
        } else if ("channel".equals(type)) {
            c = p.get("id") == null ? null : mData.mChannels.get(p.get("id"));
        } else {
            return refusal("badrequest");
        }
        if (c == null) {
            return refusal("notfound");
        }
        long now = System.currentTimeMillis();
        long at = now;
        if (st != null || dur != null) {
            try {
                at = Long.parseLong(st);
                if (Long.parseLong(dur) <= 0 || at > now) {
                    return refusal("badrequest");
                }
            } catch (NumberFormatException e) {
                return refusal("badrequest");
            }
        }
        if (!mayPlay(user, c) && !tokenAllows(p.get("aprid"), p.get("aptoken"), c)) {
            return refusal("noaccess");
        }
        if (c.mBlackout != null) {
            return refusal("failedgeo");
        }
        String url;
        if (video == null) {
            BackendData.Programme on = mData.programmeAt(c, at);
            if (on != null && on.mSlot.mBlackout != null) {
                return refusal("blackout");
            }
            url = mBase + "/streams/" + c.mId + ".m3u8";
        } else {
            url = mBase + "/streams/video/" + video.mId + ".m3u8";
        }
        if (st != null) {
            url += "?st=" + st + "&dur=" + dur;
        }
        return "<result><path><![CDATA[" + url + "]]></path></result>";
    }

    private static String refusal(String code) {
        return "<result><code>" + code + "</code></result>";
    }

    private synchronized boolean tokenAllows(String resource, String token, BackendData.Channel c) {
        Token t = token == null ? null : mTokens.get(token);
        return t != null && t.mExpiry > System.currentTimeMillis() && t.mResource.equals(resource)
                && grants(mResourceGrants, t.mUser).contains(resource) && c.mId.equals(mData.mResourceChannels.get(resource));
    }

    // ------------------------------------------------------------------------------------------ Adobe Pass stand-in

    private void adobeLogin(HttpExchange ex, Map<String, String> p) throws IOException {
        String mvpd = p.get("mvpd");
        String error = "POST".equals(ex.getRequestMethod()) ? checkLogin(mvpd, p.get("username"), p.get("password")) : "";
        if (error == null) {
            ex.getResponseHeaders().add("Location", "adobepass://login?result=success&mvpd=" + enc(mvpd) + "&user=" + enc(p.get("username")));
            send(ex, 302, "text/plain", new byte[0]);
        } else {
            html(ex, loginPage(mvpd, "/adobe/login", error.isEmpty() ? null : error, ""));
        }
    }

    private synchronized String preauthorize(String user, String resources) {
        StringBuilder sb = new StringBuilder("<r>");
        if (user != null && resources != null) {
            for (String r : resources.split(",")) {
                if (grants(mResourceGrants, user).contains(r.trim())) {
                    sb.append("<resource>").append(BackendData.esc(r.trim())).append("</resource>");
                }
            }
        }
        return sb.append("</r>").toString();
    }

    private synchronized String authorize(String user, String resource) {
        if (user == null || !mData.mUsers.containsKey(user)) {
            return "<r><error>User Not Authenticated Error</error></r>";
        }
        if (resource == null || !grants(mResourceGrants, user).contains(resource)) {
            return "<r><error>User not Authorized Error</error></r>";
        }
        Token t = new Token();
        t.mUser = user;
        t.mResource = resource;
        t.mExpiry = System.currentTimeMillis() + TOKEN_LIFETIME;
        String id = newId();
        mTokens.put(id, t);
        return "<r><token>" + id + "</token></r>";
    }

    private synchronized String validate(String token) {
        Token t = token == null ? null : mTokens.get(token);
        if (t == null || t.mExpiry <= System.currentTimeMillis()) {
            return "<r><error>Invalid Token</error></r>";
        }
        return "<r><uid>" + BackendData.esc(t.mUser) + "</uid><resource>" + BackendData.esc(t.mResource) + "</resource></r>";
    }

    private synchronized void adobeLogout(String user) {
        for (Iterator<Token> it = mTokens.values().iterator(); it.hasNext(); ) {
            if (it.next().mUser.equals(user)) {
                it.remove();
            }
        }
    }

    // ------------------------------------------------------------------------------------------ HTTP helpers

    private static HashSet<String> grants(HashMap<String, HashSet<String>> all, String user) {
        HashSet<String> set = all.get(user);
        if (set == null) {
            set = new HashSet<>();
            all.put(user, set);
        }
        return set;
    }

    private String newId() {
        byte[] b = new byte[16];
        mRandom.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private static String sessionId(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", Collections.<String>emptyList())) {
            for (String part : header.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && COOKIE.equals(kv[0])) {
                    return kv[1];
                }
            }
        }
        return null;
    }

    private synchronized Session session(HttpExchange ex) {
        String id = sessionId(ex);
        return id == null ? null : mSessions.get(id);
    }

    private synchronized String user(HttpExchange ex) {
        Session s = session(ex);
        return s == null ? null : s.mUser;
    }

    private static void setCookie(HttpExchange ex, String id) {
        ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + id + "; Path=/");
    }

    /**
     * The query string and, for a POST, the form body (which wins).
     */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        if ("POST".equals(ex.getRequestMethod())) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = ex.getRequestBody();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                body.write(buf, 0, n);
            }
            parseForm(new String(body.toByteArray(), StandardCharsets.UTF_8), p);
        }
        return p;
    }

    private static void parseForm(String form, Map<String, String> p) throws UnsupportedEncodingException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            String value = kv.length == 2 ? URLDecoder.decode(kv[1], "UTF-8") : "";
            // Empty fields count as absent, as the app omits them.
            if (!value.isEmpty()) {
                p.put(URLDecoder.decode(kv[0], "UTF-8"), value);
            }
        }
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String js(String s) {
        return "'" + (s == null ? "" : s.replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\x3c").replace("\n", "\\n")) + "'";
    }

    private static void xml(HttpExchange ex, int status, String body) throws IOException {
        // The data files carry their own declaration.
        String doc = body.startsWith("<?xml") ? body : "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body;
        send(ex, status, "text/xml; charset=utf-8", doc.getBytes(StandardCharsets.UTF_8));
    }

    private static void html(HttpExchange ex, String body) throws IOException {
        send(ex, 200, "text/html; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
        }
    }
}
