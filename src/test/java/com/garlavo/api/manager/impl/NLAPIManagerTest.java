package com.garlavo.api.manager.impl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.garlavo.api.helper.APIDevices;
import com.garlavo.api.manager.IAPIManager;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Without its config each call first reloads it; when that fails too, the call answers as a failed request.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NLAPIManagerTest {

    @Test
    public void callsAnswerAsFailedRequestsWhenTheConfigCannotBeLoaded() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Nothing listens there any more.
        NLAPIManager.createInstance(RuntimeEnvironment.getApplication(), "http://localhost:" + port + "/libconfig.xml",
                APIDevices.PHONE);
        IAPIManager api = NLAPIManager.getInstance();
        assertNull(api.checkSession());
        assertFalse(api.logout());
        assertNull(api.getAvailableMVPDs());
    }
}
