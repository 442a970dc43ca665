package com.garlavo.android.common.parser;

import com.garlavo.android.common.connection.exception.ConnectionException;
import com.garlavo.android.common.connection.exception.NotFoundException;
import com.garlavo.android.common.parser.exception.ParserException;

import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads a flat config feed: every direct child of the root that holds only text is a parameter.
 * An {@code <olist>} entry matching the device sends the reader to another feed.
 */
public final class CommonConfigParser {

    private CommonConfigParser() {
    }

    /**
     * @param did the device id matched against the olist entries; the redirected feed is read with
     *            none, so at most one redirect happens
     */
    public static CommonConfig parse(String url, String did) throws ConnectionException, NotFoundException,
            ParserException {
        Element root = DOMParser.parseFromUrl(url).getDocumentElement();

        String olistUrl = parseOlistUrl(root, did);
        if (olistUrl != null) {
            return parse(olistUrl, null);
        }

        CommonConfig config = new CommonConfig();
        for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && isText(node)) {
                // Blank text is no value; an element seen twice keeps the later value.
                String value = node.getFirstChild() != null ? node.getFirstChild().getNodeValue() : null;
                if (value != null && value.trim().length() == 0) {
                    value = null;
                }
                config.mParams.put(node.getNodeName(), value);
            }
        }
        return config;
    }

    private static boolean isText(Node element) {
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                return false;
            }
        }
        return true;
    }

    /**
     * The first did, below the first olist, whose text is "*" or did gives its url, or the olist's
     * url when it has none.
     */
    private static String parseOlistUrl(Element root, String did) {
        if (did == null || did.trim().length() == 0) {
            return null;
        }
        NodeList olists = root.getElementsByTagName("olist");
        if (olists.getLength() == 0) {
            return null;
        }
        Element olist = (Element) olists.item(0);
        NodeList dids = olist.getElementsByTagName("did");
        for (int i = 0; i < dids.getLength(); i++) {
            Element entry = (Element) dids.item(i);
            Node text = entry.getFirstChild();
            if (text != null && ("*".equals(text.getNodeValue()) || did.equals(text.getNodeValue()))) {
                String url = entry.getAttribute("url");
                if (url.trim().length() == 0) {
                    url = olist.getAttribute("url");
                }
                return url.trim().length() == 0 ? null : url;
            }
        }
        return null;
    }

    public static final class CommonConfig {

        private final HashMap<String, String> mParams = new HashMap<>();

        public HashMap<String, String> getParams() {
            return mParams;
        }
    }
}
