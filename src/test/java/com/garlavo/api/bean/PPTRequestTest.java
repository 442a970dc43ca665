/*
 * Checks that PPTRequest's publish point POST holds only the fields that were set, in the order
 * type then id.
 */
package com.garlavo.api.bean;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PPTRequestTest {

    @Test
    public void publishPointPostCarriesOnlyTheFieldsThatAreSet() {
        PPTRequest request = new PPTRequest();
        request.setType("channel");
        request.setId("7");
        request.setSt("");

        ArrayList<NameValuePair> post = request.getPublishPointPost();

        // Two pairs are expected, each read back as name=value.
        assertEquals(2, post.size());
        assertEquals("type=channel", post.get(0).getName() + "=" + post.get(0).getValue());
        assertEquals("id=7", post.get(1).getName() + "=" + post.get(1).getValue());
    }
}
