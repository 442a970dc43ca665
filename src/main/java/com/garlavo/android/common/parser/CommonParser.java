package com.garlavo.android.common.parser;

import com.garlavo.android.common.connection.HttpDataTask;
import com.garlavo.android.common.connection.exception.ConnectionException;
import com.garlavo.android.common.connection.exception.NotFoundException;
import com.garlavo.android.common.parser.exception.ParserException;
import com.garlavo.android.common.parser.reflect.XMLAutoFill;

/**
 * Fetches an XML document and fills a bean from its root element with {@link XMLAutoFill}.
 */
public final class CommonParser {

    /**
     * Marks a bean filled from XML.
     */
    public interface IXMLObject {
    }

    /**
     * Marks a bean meant to be filled from JSON.
     */
    public interface IJSONObject {
    }

    private CommonParser() {
    }

    public static <T> T parse(String url, T target) throws ConnectionException, NotFoundException, ParserException {
        XMLAutoFill.fill(target, DOMParser.parseFromUrl(url).getDocumentElement());
        return target;
    }

    public static <T> T parse(HttpDataTask task, T target) throws ConnectionException, NotFoundException,
            ParserException {
        XMLAutoFill.fill(target, DOMParser.parseFromTask(task).getDocumentElement());
        return target;
    }
}
