/*
 * Fills beans from parsed XML through XMLAutoFill and checks the mapping it must keep. Elements
 * and attributes map to fields of the same name, including private inherited ones, and boolean
 * text is read without regard to case. An @AutoFill path names a container element whose matching
 * children fill an array. Nested beans and arrays are filled recursively, and unreadable numbers
 * leave a field's value unchanged. The fill helper parses a string with the JDK DOM builder and
 * passes in its root element.
 */
package com.garlavo.android.common.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garlavo.android.common.parser.reflect.AutoFill;
import com.garlavo.android.common.parser.reflect.XMLAutoFill;
import com.garlavo.android.snlive.bean.ChannelDetails;
import com.garlavo.api.bean.SessionCheck;
import com.garlavo.api.bean.Subscriptions;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class XMLAutoFillTest {

    /**
     * Returns the target so that a test can fill and assert in one expression.
     */
    private static <T> T fill(T target, String xml) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml))).getDocumentElement();
        XMLAutoFill.fill(target, root);
        return target;
    }

    @Test
    public void blackoutElementPresenceDecidesTheBlackout() throws Exception {
        // With no blackout element and noAccess false, both flags stay false.
        ChannelDetails open = fill(new ChannelDetails(), "<r><noAccess>false</noAccess></r>");
        assertFalse(open.isBlackout());
        assertFalse(open.isNoAccess());

        // The blackout element is empty, so its presence alone sets the flag, and "TRUE" in
        // capitals still reads as true.
        ChannelDetails blacked = fill(new ChannelDetails(), "<r><noAccess>TRUE</noAccess><blackout/></r>");
        assertTrue(blacked.isBlackout());
        assertTrue(blacked.isNoAccess());
    }

    @Test
    public void pathsNestedBeansAndArraysComeFromTheirElements() throws Exception {
        // The surrounding spaces in currentDate are trimmed, and the fields are read from inside
        // the nested data element.
        SessionCheck check = fill(new SessionCheck(), "<r><data><currentDate> 2015-03-01T20:00:00.000 </currentDate>"
                + "<isLoggedIn>true</isLoggedIn><uid>u1</uid></data><isKickout>true</isKickout></r>");
        assertEquals("2015-03-01T20:00:00.000", check.getCurrentDate());
        assertTrue(check.isLoggedIn());
        assertEquals("u1", check.getUid());
        // ignored field
        assertFalse(check.isKickout());

        // The other element inside channels is skipped, and the channel values keep their document
        // order.
        Subscriptions subs = fill(new Subscriptions(), "<r><code>ok</code><mvpdSubs><channels>"
                + "<channel>sn1</channel><other>x</other><channel>sn360</channel></channels></mvpdSubs></r>");
        assertEquals("ok", subs.getCode());
        assertArrayEquals(new String[] { "sn1", "sn360" }, subs.getMvpdSubs().getChannel());

        // absent path container: the array stays null
        assertNull(fill(new Subscriptions(), "<r><mvpdSubs/></r>").getMvpdSubs().getChannel());
    }

    /**
     * The private field name is filled from the root's name attribute, which shows that superclass
     * fields are reached.
     */
    static class Base {
        private String name;
    }

    /**
     * id comes from either an attribute or a child element, and item nests the same type
     * recursively.
     */
    static class Item {
        long id;
        Item[] item;
    }

    static class Bean extends Base {
        /**
         * A default value that an unparsable count must leave in place.
         */
        int count = 7;
        @AutoFill(path = "items")
        Item[] item;
    }

    @Test
    public void inheritedFieldsAttributesAndBadNumbers() throws Exception {
        Bean bean = fill(new Bean(), "<r name='attr'><count>many</count>"
                + "<items><item id='3'/><item><id>4</id><item><id>5</id></item></item></items></r>");
        assertEquals("attr", ((Base) bean).name);
        // unreadable number keeps the value
        assertEquals(7, bean.count);
        assertEquals(2, bean.item.length);
        assertEquals(3, bean.item[0].id);
        // The first item has no item children, yet it gets an empty array, whereas an absent path
        // container leaves the array null.
        assertEquals(0, bean.item[0].item.length);
        assertEquals(4, bean.item[1].id);
        assertEquals(5, bean.item[1].item[0].id);
    }
}
