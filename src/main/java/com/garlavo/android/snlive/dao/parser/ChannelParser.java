/*
 * Fetches and parses channel or program detail feeds, whose URLs come from config keys filled with
 * the requested id, and calls igoreNoAccess on the result when the pass manager reports that it is
 * in use.
 */
package com.garlavo.android.snlive.dao.parser;

import com.garlavo.android.common.connection.exception.ConnectionException;
import com.garlavo.android.common.connection.exception.NotFoundException;
import com.garlavo.android.common.parser.CommonParser;
import com.garlavo.android.common.parser.exception.ParserException;
import com.garlavo.android.framework.application.config.ConfigManager;
import com.garlavo.android.snlive.application.manager.AdobePassManager;
import com.garlavo.android.snlive.bean.ChannelDetails;
import com.garlavo.android.snlive.bean.ProgramDetails;

public class ChannelParser {

    public static ChannelDetails parseChannelDetails(String channelId) throws ConnectionException, NotFoundException, ParserException {
        // Read before the fetch, so the flag reflects the state at the start of the request.
        boolean usingAP = AdobePassManager.getInstance().usingAdobePass();

        ChannelDetails details = CommonParser.parse(ConfigManager.getValue("channelDetailFeedUrl",
                null, new String[][]{{"channel", channelId}}), new ChannelDetails());

        if (usingAP) {
            details.igoreNoAccess();
        }

        return details;
    }

    public static ProgramDetails parseProgramDetails(String programId) throws ConnectionException, NotFoundException, ParserException {
        boolean usingAP = AdobePassManager.getInstance().usingAdobePass();

        // Same flow as parseChannelDetails, with the program key and id.
        ProgramDetails details = CommonParser.parse(ConfigManager.getValue("programDetailFeedUrl",
                null, new String[][]{{"program", programId}}), new ProgramDetails());

        if (usingAP) {
            details.igoreNoAccess();
        }

        return details;
    }

}
