package com.landicorp.android.eptapi.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.landicorp.android.eptapi.exception.ConnectException;
import com.landicorp.android.eptapi.exception.OperationException;
import com.landicorp.android.eptapi.exception.TimeoutException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import terminal.TerminalHost;
import terminal.TerminalService;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ControllerClientTest {
    private final ControllerClient client = ControllerClient.getInstance();
    private TerminalService service;

    @Before
    public void setUp() {
        service = TerminalHost.install();
    }

    @After
    public void tearDown() {
        client.disconnect();
    }

    @Test
    public void connectReachesTheService() throws Exception {
        assertTrue(client.connect(RuntimeEnvironment.getApplication()));
        assertTrue(client.isConnected());
        assertFalse(client.connect(RuntimeEnvironment.getApplication()));
    }
}
