/*
 * Loads an XML config into an AdvanceConfig subclass. parse first looks for an olist entry that
 * matches the device id and, if one matches, loads that URL instead. Otherwise XMLAutoFill sets
 * the config's fields, parseParams gathers plain-text children into the config's params map and
 * the children named by getSpecialElements into separate maps, and merge lets the subclass combine
 * them. In the base class getSpecialElements returns null and merge does nothing, so a subclass
 * must override both for special elements to reach params.
 */
package com.garlavo.android.snlive.dao.parser;

import com.garlavo.android.common.connection.exception.ConnectionException;
import com.garlavo.android.common.connection.exception.NotFoundException;
import com.garlavo.android.common.parser.CommonParser;
import com.garlavo.android.common.parser.DOMParser;
import com.garlavo.android.common.parser.exception.ParserException;
import com.garlavo.android.common.parser.reflect.AutoFill;
import com.garlavo.android.common.parser.reflect.XMLAutoFill;
import com.garlavo.android.common.util.StringUtil;

import java.util.HashMap;
import java.util.HashSet;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AdvanceConfigParser {

    private AdvanceConfigParser() {
    }

    /**
     * The same config object is passed into the redirect and returned, so its fields are filled
     * from the redirected document only; the redirect call passes a null did.
     */
    public static <T extends AdvanceConfig> T parse(String url, String did, T config) throws ConnectionException, NotFoundException, ParserException {
        Element root = DOMParser.parseFromUrl(url).getDocumentElement();

        String olistUrl = parseOlistUrl(root, did);
        if (olistUrl != null) {
            config = parse(olistUrl, null, config);
        }
        else {
            XMLAutoFill.fill(config, root);

            HashMap<String, HashMap<String, String>> spMaps = parseParams(root, config.getParams(), getSpecialElements(config));

            // Passes the config's own params map, which parseParams has already filled in place,
            // together with the special maps.
            config.merge(config.getParams(), spMaps);
        }

        return config;
    }

    /**
     * Returns null rather than an empty set when there are no names, and parseParams treats both
     * alike.
     */
    private static HashSet<String> getSpecialElements(AdvanceConfig config) {
        String[] ses = config.getSpecialElements();
        HashSet<String> se = null;

        if (ses != null && ses.length != 0) {
            se = new HashSet<>(ses.length);
            for (String s : ses) {
                se.add(s);
            }
        }

        return se;
    }

    /**
     * Walks only the direct children of root. For example, <root><a>1</a><sp><b>2</b></sp></root>
     * with "sp" special puts a=1 into params and returns {sp={b=2}}; it returns null when no
     * special element occurs.
     */
    private static HashMap<String, HashMap<String, String>> parseParams(Element root, HashMap<String, String> params, HashSet<String> specialElements) throws ConnectionException, ParserException, NotFoundException {
        HashMap<String, HashMap<String, String>> spParams = null;

        if (params != null || (specialElements != null && !specialElements.isEmpty())) {
            NodeList nodeList = root.getChildNodes();
            int length = nodeList.getLength();
            if (length != 0) {
                for (int i = 0; i < length; i++) {
                    Node node = nodeList.item(i);
                    if (node instanceof Element) {
                        Element element = (Element) node;
                        String nodeName = node.getNodeName();
                        // Special elements are collected even when params is null; a repeated
                        // special name reuses its map, so later children overwrite keys of the
                        // same name.
                        if (specialElements != null && specialElements.contains(nodeName)) {
                            HashMap<String, String> spitem = null;
                            if (spParams == null) {
                                spParams = new HashMap<>();
                            }
                            else {
                                spitem = spParams.get(nodeName);
                            }

                            if (spitem == null) {
                                spitem = new HashMap<>();

                                spParams.put(nodeName, spitem);
                            }

                            // The recursion passes no special set, so every child of a special
                            // element is stored as a plain entry in that element's map; the null
                            // it returns is ignored.
                            parseParams(element, spitem, null);
                        }
                        else if (params != null) {
                            NodeList childes = element.getChildNodes();
                            int len = childes.getLength();
                            String value = null;
                            if (len > 0) {
                                boolean isTextNode = true;
                                for (int j = 0; j < len; j++) {
                                    if (childes.item(j) instanceof Element) {
                                        isTextNode = false;
                                        break;
                                    }
                                }

                                // An element with any child element is skipped entirely, with
                                // nothing stored under its name.
                                if (!isTextNode) {
                                    continue;
                                }

                                // Only the first child's value is used; an element with no
                                // children stores null, blank text becomes null, and a repeated
                                // plain name keeps the last value.
                                value = childes.item(0).getNodeValue();
                                if (value != null && value.trim().length() == 0) {
                                    value = null;
                                }
                            }

                            params.put(nodeName, value);
                        }
                    }
                }

            }
        }

        return spParams;
    }

    /**
     * Only the first olist anywhere in the tree is consulted, and its did descendants are checked
     * in order; the first whose text is "*" or equals did wins. That did's url attribute is used,
     * falling back to the olist's url, so <olist url="U"><did>X</did></olist> with did "X" gives
     * "U"; no match, or two blank urls, gives null.
     */
    public static String parseOlistUrl(Element root, String did) {
        if (StringUtil.isBlankSpace(did)) {
            return null;
        }

        NodeList nodeList = root.getElementsByTagName("olist");
        String url = null;
        Element element;
        Node node;

        // A do/while(false) block that break can leave early; every path ends in a break.
        do {
            if (nodeList == null || nodeList.getLength() == 0) {
                url = null;
                break;
            }

            node = nodeList.item(0);
            if (!(node instanceof Element)) {
                url = null;
                break;
            }

            element = (Element) node;

            nodeList = element.getElementsByTagName("did");

            if (nodeList == null) {
                url = null;
                break;
            }

            String nDid;
            int length = nodeList.getLength();
            boolean found = false;
            for (int i = 0; i < length; i++) {
                node = nodeList.item(i);
                if (node instanceof Element) {
                    node = node.getFirstChild();
                    if (node != null) {
                        nDid = node.getNodeValue();
                        if ("*".equals(nDid) || did.equals(nDid)) {
                            found = true;
                            url = ((Element) nodeList.item(i)).getAttribute("url");
                            if (StringUtil.isBlankSpace(url)) {
                                url = element.getAttribute("url");
                                if (StringUtil.isBlankSpace(url)) {
                                    url = null;
                                    break;
                                }
                            }
                            break;
                        }
                    }
                }
            }

            if (!found) {
                url = null;
            }

            break;
        }
        while (false);

        return url;
    }

    public static class AdvanceConfig implements CommonParser.IXMLObject {

        @AutoFill(ignore = true)
        public HashMap<String, String> params = new HashMap<>();

        public AdvanceConfig() {
        }

        public final HashMap<String, String> getParams() {
            return params;
        }

        protected String[] getSpecialElements() {
            return null;
        }

        protected void merge(HashMap<String, String> params, HashMap<String, HashMap<String, String>> spParams) {
        }

        /**
         * Copies every special map into params; HashMap iteration order is unspecified, so when
         * two maps share a key, which value survives is not fixed.
         */
        protected final static void mergeSpecial(HashMap<String, String> params, HashMap<String, HashMap<String, String>> spParams) {
            if (spParams != null) {
                for (HashMap<String, String> spmap : spParams.values()) {
                    if (spmap != null) {
                        params.putAll(spmap);
                    }
                }
            }
        }

        /**
         * Copies only the named maps, in the order of keys, so a later key's values overwrite
         * earlier ones; names absent from spParams are skipped.
         */
        protected final static void mergeSpecial(HashMap<String, String> params, HashMap<String, HashMap<String, String>> spParams, String[] keys) {
            if (spParams != null && keys != null && keys.length != 0) {
                HashMap<String, String> spmap;
                for (String key : keys) {
                    spmap = spParams.get(key);
                    if (spmap != null) {
                        params.putAll(spmap);
                    }
                }
            }
        }
    }

}
