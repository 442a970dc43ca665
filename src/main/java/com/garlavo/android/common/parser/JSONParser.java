/*
 * Fetches a url's answer through HttpDataService and reads it as one JSON object. Text that is not
 * an object, such as a JSON array, becomes a ParserException carrying the url, while connection
 * errors pass through.
 */
package com.garlavo.android.common.parser;

import com.garlavo.android.common.connection.HttpDataService;
import com.garlavo.android.common.connection.exception.ConnectionException;
import com.garlavo.android.common.connection.exception.NotFoundException;
import com.garlavo.android.common.parser.exception.ParserException;

import org.json.JSONException;
import org.json.JSONObject;

public final class JSONParser {

    private JSONParser() {
    }

    public static JSONObject parseObjectFromUrl(String url) throws ConnectionException, NotFoundException, ParserException {
        try {
            return new JSONObject(HttpDataService.getRemoteData(url));
        } catch (JSONException e) {
            throw new ParserException("not a JSON object: " + url, e);
        }
    }
}
