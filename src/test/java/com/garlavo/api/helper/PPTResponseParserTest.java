/*
 * Checks that PPTResponseParser.parser returns the path text from a result's CDATA path element,
 * and null for a result that carries only a code.
 */
package com.garlavo.api.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PPTResponseParserTest {

    @Test
    public void publishPointAnswerGivesTheStreamUrlAndARefusalNone() throws Exception {
        // The spaces around the text inside the CDATA are not in the expected value, so the parser
        // must trim them.
        assertEquals("http://localhost:18765/streams/sn1.m3u8", PPTResponseParser.parser(
                "<result><path><![CDATA[ http://localhost:18765/streams/sn1.m3u8 ]]></path></result>"));
        assertNull(PPTResponseParser.parser("<result><code>noaccess</code></result>"));
    }
}
