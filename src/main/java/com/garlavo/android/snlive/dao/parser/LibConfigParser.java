/*
 * Loads a LibConfig from an XML document, following an olist redirect chosen by device id. Without
 * a redirect it builds a fresh LibConfig, fetches and parses the pass configuration named by
 * locMVPDList, and collects the root's plain-text children into a name-to-value map. The did
 * matching has the same shape as AdvanceConfigParser's: the first olist, the first did whose text
 * is "*" or the id, and that did's url, else the olist's url.
 */
package com.garlavo.android.snlive.dao.parser;

import com.garlavo.android.account.common.exception.GarlavoAccountException;
import com.garlavo.android.common.connection.exception.ConnectionException;
import com.garlavo.android.common.connection.exception.NotFoundException;
import com.garlavo.android.common.parser.CommonParser;
import com.garlavo.android.common.parser.DOMParser;
import com.garlavo.android.common.parser.exception.ParserException;
import com.garlavo.android.snlive.bean.AdobePassConfig;
import com.garlavo.android.snlive.bean.LibConfig;

import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LibConfigParser {

    /**
     * Any failure, whether network, parsing or the Adobe Pass fetch, is wrapped in
     * GarlavoAccountException. The olist redirect is followed with a null did, which parseOlistUrl
     * always rejects, so at most one redirect happens.
     */
    public static LibConfig parse(String url, String did) throws GarlavoAccountException {
        LibConfig config;
        try {
            Element root = DOMParser.parseFromUrl(url).getDocumentElement();

            String olistUrl = parseOlistUrl(root, did);
            if (olistUrl != null) {
                config = parse(olistUrl, null);
            }
            else {
                config = new LibConfig();

                // A second network fetch, made before parseParams; any failure in it ends the
                // whole load through the catch below.
                config.setAdobePassConfig(parseMvpd(root));

                parseParams(root, config);
            }

        } catch (Exception e) {
            throw new GarlavoAccountException(e);
        }

        return config;
    }

    /**
     * Takes the first locMVPDList element anywhere in the tree and uses its whole text content,
     * surrounding whitespace included, as the URL given to CommonParser; returns null when there
     * is none.
     */
    private static AdobePassConfig parseMvpd(Element root) throws ConnectionException, NotFoundException, ParserException {
        NodeList nodes = root.getElementsByTagName("locMVPDList");
        if (nodes != null && nodes.getLength() > 0) {
            Node node = nodes.item(0);
            if (node != null) {
                String adobePassUrl = node.getTextContent();

                return CommonParser.parse(adobePassUrl, new AdobePassConfig());
            }
        }

        return null;
    }

    /**
     * Has no special elements: each direct child element whose children are all non-elements maps
     * its name to its first child's value, and blank or absent text gives null. For example,
     * <root><a> 1 </a><b/><c><d/></c></root> gives {a=" 1 ", b=null}. setParams is not called when
     * root has no child nodes.
     */
    private static void parseParams(Element root, LibConfig config) {
        if (config != null) {
            NodeList nodeList = root.getChildNodes();
            int length = nodeList.getLength();
            if (length != 0) {
                // Sized by the child count, which includes text and whitespace nodes, so it is an
                // upper bound on the entries.
                HashMap<String, String> map = new HashMap<>(length);

                for (int i = 0; i < length; i++) {
                    Node node = nodeList.item(i);
                    if (node instanceof Element) {
                        Element element = (Element) node;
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

                            if (!isTextNode) {
                                continue;
                            }

                            value = childes.item(0).getNodeValue();
                            if (value != null && value.trim().length() == 0) {
                                value = null;
                            }
                        }

                        map.put(node.getNodeName(), value);
                    }
                }

                config.setParams(map);
            }

        }
    }

    private static String parseOlistUrl(Element root, String did) {
        if (did == null || did.trim().length() == 0) {
            return null;
        }
        String url = null;

        NodeList nodeList = root.getElementsByTagName("olist");
        if (nodeList != null && nodeList.getLength() != 0) {
            Node node = nodeList.item(0);
            if (node instanceof Element) {
                Element element = (Element) node;

                NodeList nodes = element.getElementsByTagName("did");
                if (nodes != null) {
                    int length = nodes.getLength();
                    boolean found = false;
                    String nodeValue;
                    for (int i = 0; i < length; i++) {
                        node = nodes.item(i);
                        if (node instanceof Element) {
                            node = node.getFirstChild();
                            if (node != null) {
                                // found is recomputed for each did, and the loop breaks on the
                                // first match.
                                found = "*".equals((nodeValue = node.getNodeValue())) || did.equals(nodeValue);
                                if (found) {
                                    url = ((Element) nodes.item(i)).getAttribute("url");
                                    if (url == null || url.trim().length() == 0) {
                                        url = element.getAttribute("url");

                                        // A match with no usable url still ends the search and
                                        // returns null, even if a later did would have given one.
                                        if (url == null || url.trim().length() == 0) {
                                            url = null;
                                        }
                                    }

                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        return url;
    }

}
