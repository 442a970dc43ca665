package com.garlavo.api.helper;

import com.garlavo.android.common.parser.exception.ParserException;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads the publish point answer: &lt;result&gt;&lt;path&gt;URL&lt;/path&gt;&lt;/result&gt;, or a
 * refusal such as &lt;result&gt;&lt;code&gt;noaccess&lt;/code&gt;&lt;/result&gt; with no path.
 */
public class PPTResponseParser {

    /**
     * @return the stream URL, or null when the answer carries none.
     */
    public static String parser(String response) throws ParserException {
        try {
            NodeList paths = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(response))).getElementsByTagName("path");
            String path = paths.getLength() > 0 ? paths.item(0).getTextContent().trim() : "";
            return path.length() > 0 ? path : null;
        } catch (ParserConfigurationException e) {
            throw new ParserException("publish point answer", e);
        } catch (SAXException e) {
            throw new ParserException("publish point answer", e);
        } catch (IOException e) {
            throw new ParserException("publish point answer", e);
        }
    }
}
