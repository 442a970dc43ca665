package com.garlavo.android.framework.application.config;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * The app's settings: key/value params, pages and tab groups. The defaults come from a config
 * asset; each server load's params are merged over them. Safe to read from any thread.
 * <pre>
 * &lt;config&gt;
 *   &lt;params&gt;&lt;param name="scheduleFeedUrl"&gt;http://host/epg/${date}.xml&lt;/param&gt;...&lt;/params&gt;
 *   &lt;pages&gt;&lt;page id="ChannelsPage" class="fragment class"/&gt;...&lt;/pages&gt;
 *   &lt;tabs group="main"&gt;
 *     &lt;tab text="@string/NAME or text" style="icon*" options="link" defaultPage="page id"&gt;
 *       &lt;param name="link_url"&gt;tosURL&lt;/param&gt;
 *     &lt;/tab&gt;...
 *   &lt;/tabs&gt;
 * &lt;/config&gt;
 * </pre>
 */
public final class ConfigManager {

    private static final String STRING_REFERENCE = "@string/";

    private static final ConcurrentHashMap<String, String> PARAMS = new ConcurrentHashMap<>();
    private static volatile HashMap<String, String> sDefaults = new HashMap<>();
    private static volatile HashMap<String, ArrayList<Tab>> sTabs = new HashMap<>();
    private static volatile HashMap<String, Page> sPages = new HashMap<>();
    private static volatile boolean sLoaded;

    private ConfigManager() {
    }

    /**
     * Replaces everything with the content of the config asset.
     */
    public static void load(Context context, String assetName) throws IOException {
        try (InputStream in = context.getAssets().open(assetName)) {
            load(context, in);
        }
    }

    static void load(Context context, InputStream in) throws IOException {
        final Element root;
        try {
            final Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            root = document.getDocumentElement();
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("Bad config", e);
        }

        final HashMap<String, String> params = new HashMap<>();
        for (Element group : children(root, "params")) {
            readParams(group, params);
        }

        final HashMap<String, Page> pages = new HashMap<>();
        for (Element group : children(root, "pages")) {
            for (Element page : children(group, "page")) {
                pages.put(page.getAttribute("id"), new Page(page.getAttribute("class")));
            }
        }

        final HashMap<String, ArrayList<Tab>> tabs = new HashMap<>();
        for (Element group : children(root, "tabs")) {
            final ArrayList<Tab> list = new ArrayList<>();
            for (Element tab : children(group, "tab")) {
                final HashMap<String, String> tabParams = new HashMap<>();
                readParams(tab, tabParams);
                list.add(new Tab(resolve(context, tab.getAttribute("text")), tab.getAttribute("style"),
                        tab.getAttribute("options"), tab.getAttribute("defaultPage"), tabParams));
            }
            tabs.put(group.getAttribute("group"), list);
        }

        PARAMS.clear();
        PARAMS.putAll(params);
        sDefaults = params;
        sPages = pages;
        sTabs = tabs;
        sLoaded = true;
    }

    public static boolean isLoaded() {
        return sLoaded;
    }

    /**
     * @return the value of key, or null when key is null or absent
     */
    public static String getValue(String key) {
        return key != null ? PARAMS.get(key) : null;
    }

    /**
     * @param nonNull when true, an absent value is returned as ""
     */
    public static String getValue(String key, boolean nonNull) {
        final String value = getValue(key);
        return value == null && nonNull ? "" : value;
    }

    /**
     * @param def returned (after replacement) when key has no value
     * @param replacements {name, value} pairs; each {@code ${name}} in the value becomes value
     */
    public static String getValue(String key, String def, String[][] replacements) {
        String value = getValue(key);
        if (value == null) value = def;
        if (value != null && replacements != null) {
            for (String[] replacement : replacements) {
                value = value.replace("${" + replacement[0] + "}", replacement[1]);
            }
        }
        return value;
    }

    /**
     * A null value is skipped, so it never erases a default.
     */
    public static void putParam(String key, String value) {
        if (key != null && value != null) PARAMS.put(key, value);
    }

    /**
     * Replaces the previous server load's values: a key that params no longer gives, or gives
     * empty, falls back to the default config's value, or to none.
     */
    public static void putParams(Map<String, String> params) {
        if (params == null) return;
        final HashMap<String, String> next = new HashMap<>(sDefaults);
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null && !entry.getValue().isEmpty()) {
                next.put(entry.getKey(), entry.getValue());
            }
        }
        // New values first, then stale keys out, so a reader never misses a key that stays.
        PARAMS.putAll(next);
        PARAMS.keySet().retainAll(next.keySet());
    }

    /**
     * @return the tabs of group, empty when there are none
     */
    public static ArrayList<Tab> getTabs(String group) {
        final ArrayList<Tab> tabs = sTabs.get(group);
        return tabs != null ? new ArrayList<>(tabs) : new ArrayList<Tab>();
    }

    /**
     * @return the page with that id, or null
     */
    public static Page getPage(String id) {
        return sPages.get(id);
    }

    /**
     * A page of the config: a fragment class.
     */
    public static final class Page {

        private final String mClassName;

        Page(String className) {
            mClassName = className;
        }

        public Fragment createFragment(Bundle args) {
            final Fragment fragment;
            try {
                fragment = (Fragment) Class.forName(mClassName).newInstance();
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
                throw new IllegalStateException("Cannot create page " + mClassName, e);
            }
            if (args != null) fragment.setArguments(args);
            return fragment;
        }
    }

    private static void readParams(Element parent, HashMap<String, String> params) {
        for (Element param : children(parent, "param")) {
            params.put(param.getAttribute("name"), param.getTextContent().trim());
        }
    }

    /**
     * A {@code @string/NAME} text becomes the app's string NAME; other text, or a name the app
     * lacks, stays as it is.
     */
    private static String resolve(Context context, String text) {
        if (text.startsWith(STRING_REFERENCE)) {
            final int id = context.getResources().getIdentifier(text.substring(STRING_REFERENCE.length()),
                    "string", context.getPackageName());
            if (id != 0) return context.getString(id);
        }
        return text;
    }

    private static ArrayList<Element> children(Element parent, String name) {
        final ArrayList<Element> result = new ArrayList<>();
        final NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            final Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getNodeName())) {
                result.add((Element) node);
            }
        }
        return result;
    }
}
