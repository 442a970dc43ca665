/*
 * Robolectric test checking that AdobeError.valueOf accepts free text and returns an error whose
 * description is that same text.
 */
package com.garlavo.android.adobepass.interfaces.listener.support;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The plain Application stands in for the manifest's application class during the test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AdobeErrorTest {

    @Test
    public void valueOfTakesAnyDescription() {
        // the start-up's logout path reports a sentence, not an error name
        String sentence = "adobe pass initialize failed,logout success!";
        assertEquals(sentence, AdobeFailedSupporter.AdobeError.valueOf(sentence).getDescription());
    }
}
