/*
 * Turns the text an HTTP request returns into a DOM document. Both entry points fetch the whole
 * answer as one string through HttpDataService and hand it to the single parse step. That step
 * wraps any parser failure in a ParserException naming where the text came from, while connection
 * and not-found errors pass straight through.
 */
package com.garlavo.android.common.parser;

import com.garlavo.android.common.connection.HttpDataService;
import com.garlavo.android.common.connection.HttpDataTask;
import com.garlavo.android.common.connection.exception.ConnectionException;
import com.garlavo.android.common.connection.exception.NotFoundException;
import com.garlavo.android.common.parser.exception.ParserException;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class DOMParser {

    private DOMParser() {
    }

    public static Document parseFromUrl(String url) throws ConnectionException, NotFoundException, ParserException {
        return parse(HttpDataService.getRemoteData(url), url);
    }

    /**
     * Package-private; the task's url only labels the error message.
     */
    static Document parseFromTask(HttpDataTask task) throws ConnectionException, NotFoundException, ParserException {
        return parse(HttpDataService.getRemoteData(task), task.url);
    }

    private static Document parse(String xml, String source) throws ParserException {
        try {
            // A new factory and builder are made on every call, each with its default settings.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new ParserException("not XML: " + source, e);
        }
    }
}
