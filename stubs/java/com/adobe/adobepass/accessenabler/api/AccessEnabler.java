/*
 * PLAIN STAND-IN for the Adobe Pass service (its AccessEnabler library and servers), a TV-provider sign-in service
 * that can't be had here. It is not that library's API: it holds only what BaseAdobePassAccount calls, and it talks
 * to the backend replacement's /adobe/* endpoints (see CONTRACT.md), found next to the service URL it is given (the
 * lib config's locMVPDValidationServer, http://localhost:<port>/adobe/validate):
 *   login?mvpd=ID                      the provider's login page, loaded in the app's web view; it ends on
 *                                      adobepass://login?result=success&mvpd=ID&user=USER
 *   preauthorize?user=U&resources=a,b  <r><resource>a</resource>...</r>, only what test code granted
 *   authorize?user=U&resource=R        <r><token>T</token></r> or <r><error>...</error></r>
 *   validate?token=T&resource=R        <r><uid>U</uid></r> or <r><error>...</error></r>
 *   logout?user=U                      forgets the tokens issued to U
 * The sign-in (user and provider) is kept in the app's SharedPreferences, as the service keeps its authentication
 * token. The calls that go to the network block: make them off the main thread.
 */
package com.adobe.adobepass.accessenabler.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class AccessEnabler {
    public static final String USER_NOT_AUTHENTICATED = "User Not Authenticated Error";
    private static final String REDIRECT_URL = "adobepass://login";
    private static final String KEY_USER = "user";
    private static final String KEY_MVPD = "mvpd";

    private final SharedPreferences mPrefs;
    private final String mServiceUrl;
    /** the service URL up to its last '/', where the other endpoints are */
    private final String mServiceRoot;

    public AccessEnabler(Context context, String serviceUrl) throws MalformedURLException {
        mPrefs = context.getSharedPreferences("adobepass_standin", Context.MODE_PRIVATE);
        mServiceUrl = new URL(serviceUrl).toString();
        mServiceRoot = mServiceUrl.substring(0, mServiceUrl.lastIndexOf('/') + 1);
    }

    public boolean checkAuthentication() {
        return mPrefs.getString(KEY_USER, null) != null;
    }

    /**
     * @return the id of the provider signed in with, or null.
     */
    public String getSelectedProvider() {
        return mPrefs.getString(KEY_MVPD, null);
    }

    public String getAuthenticationUrl(String mvpdId) {
        return mServiceRoot + "login?mvpd=" + Uri.encode(mvpdId);
    }

    public boolean isRedirectUrl(String url) {
        return url != null && url.startsWith(REDIRECT_URL);
    }

    /**
     * Keeps the sign-in the login page's redirect reports.
     *
     * @return whether it reports a signed-in user.
     */
    public boolean setAuthentication(String redirectUrl) {
        Uri uri = Uri.parse(redirectUrl);
        String user = uri.getQueryParameter(KEY_USER);
        if (!"success".equals(uri.getQueryParameter("result")) || TextUtils.isEmpty(user)) {
            return false;
        }
        mPrefs.edit().putString(KEY_USER, user).putString(KEY_MVPD, uri.getQueryParameter(KEY_MVPD)).commit();
        return true;
    }

    /**
     * Ends the sign-in; the service drops the tokens it issued to the user.
     */
    public void logout() throws IOException {
        String user = mPrefs.getString(KEY_USER, null);
        if (user != null) {
            get(mServiceRoot + "logout?user=" + Uri.encode(user));
        }
        mPrefs.edit().clear().commit();
    }

    /**
     * @return those of resourceIds the signed-in user may play.
     */
    public ArrayList<String> checkPreauthorizedResources(ArrayList<String> resourceIds) throws IOException, ServiceException {
        StringBuilder resources = new StringBuilder();
        if (resourceIds != null) {
            for (String id : resourceIds) {
                resources.append(resources.length() > 0 ? "," : "").append(Uri.encode(id));
            }
        }
        NodeList nodes = get(mServiceRoot + "preauthorize?user=" + Uri.encode(getUser()) + "&resources=" + resources)
                .getElementsByTagName("resource");
        ArrayList<String> authorized = new ArrayList<String>();
        for (int i = 0; i < nodes.getLength(); i++) {
            authorized.add(nodes.item(i).getTextContent().trim());
        }
        return authorized;
    }

    /**
     * @return the short media token for resourceId.
     */
    public String getAuthorization(String resourceId) throws IOException, ServiceException {
        return answer(get(mServiceRoot + "authorize?user=" + Uri.encode(getUser()) + "&resource=" + Uri.encode(resourceId)), "token");
    }

    /**
     * @return the user the token was issued to.
     */
    public String validateToken(String token, String resourceId) throws IOException, ServiceException {
        return answer(get(mServiceUrl + "?token=" + Uri.encode(token) + "&resource=" + Uri.encode(resourceId)), "uid");
    }

    private String getUser() throws ServiceException {
        String user = mPrefs.getString(KEY_USER, null);
        if (user == null) {
            throw new ServiceException(USER_NOT_AUTHENTICATED);
        }
        return user;
    }

    private static String answer(Element root, String name) throws ServiceException {
        NodeList nodes = root.getElementsByTagName(name);
        if (nodes.getLength() == 0) {
            NodeList error = root.getElementsByTagName("error");
            throw new ServiceException(error.getLength() > 0 ? error.item(0).getTextContent().trim() : "Generic Authorization Error");
        }
        return nodes.item(0).getTextContent().trim();
    }

    private static Element get(String url) throws IOException {
        InputStream in = new URL(url).openStream();
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        } catch (SAXException | ParserConfigurationException e) {
            throw new IOException("bad answer from " + url, e);
        } finally {
            in.close();
        }
    }

    /**
     * The service refused; the message is its error description.
     */
    public static class ServiceException extends Exception {
        public ServiceException(String description) {
            super(description);
        }
    }
}
