/*
 * Tests the ControllerClient singleton against the terminal host. It covers connect and
 * connectWithPermissions, how connect reply statuses map to exceptions, disconnect, running code
 * inside a service call, event delivery to an AsyncCallback and service death. setConnectReply
 * fixes the status and the second value of the connect replies that follow. tearDown disconnects,
 * so each test starts unconnected.
 */
package com.landicorp.android.eptapi.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.Parcel;

import com.landicorp.android.eptapi.core.AsyncCallback;
import com.landicorp.android.eptapi.exception.EptException;
import com.landicorp.android.eptapi.exception.ParamFormatException;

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
        // A second connect while already connected returns false.
        assertFalse(client.connect(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void connectWithPermissionsReachesTheService() throws Exception {
        assertTrue(client.connectWithPermissions(RuntimeEnvironment.getApplication(), new String[] {"printer", "card"}));
        assertTrue(client.isConnected());
    }

    @Test
    public void errorStatusesBecomeExceptions() {
        // Indexed by status minus one: status 2 expects expected[1], ConnectException.
        Class<?>[] expected = {OperationException.class, ConnectException.class, TimeoutException.class};
        for (int status = 1; status <= 3; status++) {
            service.setConnectReply(status, 0);
            try {
                client.connect(RuntimeEnvironment.getApplication());
                fail("status " + status);
            } catch (EptException e) {
                assertEquals(expected[status - 1], e.getClass());
            }
            // A failed connect leaves the client unconnected, so the next pass of the loop
            // connects afresh.
            assertFalse(client.isConnected());
        }
    }

    @Test
    public void disconnectAndNotifyTaskId() throws Exception {
        client.connect(RuntimeEnvironment.getApplication());
        client.notifyTaskId(7);
        // disconnect returns true only when there was a connection; a second call returns false.
        assertTrue(client.disconnect());
        assertFalse(client.isConnected());
        assertFalse(client.disconnect());
    }

    @Test
    public void runOnServiceRunsInsideTheServiceCall() throws Exception {
        client.connect(RuntimeEnvironment.getApplication());
        try {
            // The first connect's reply had 0 as its second value, and runOnService then throws
            // ParamFormatException.
            client.runOnService(() -> {});
            fail("unsupported service");
        } catch (ParamFormatException expected) {
        }
        client.disconnect();
        // Reconnect with the reply's second value set to 1; the runnable then runs while
        // isInTransaction is true, which ran records.
        service.setConnectReply(0, 1);
        client.connect(RuntimeEnvironment.getApplication());
        boolean[] ran = {false};
        client.runOnService(() -> ran[0] = client.isInTransaction());
        assertTrue(ran[0]);
    }

    @Test
    public void listenerReceivesEvent() throws Exception {
        client.connect(RuntimeEnvironment.getApplication());
        Listener listener = new Listener();
        client.addListener(listener);
        // Event type 0x99 matches Listener.getType, so the 42 written into the parcel reaches
        // onParcel; the main looper is idled after the sender thread ends.
        service.sendEvent(0x99, p -> p.writeInt(42)).join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(42, listener.value);
    }

    @Test
    public void serviceDeathReachesOnEvent() throws Exception {
        client.connect(RuntimeEnvironment.getApplication());
        client.notifyTaskId(1); // the first call links to the service's death
        Listener listener = new Listener();
        client.addListener(listener);
        // Killing the service reaches onEvent on the main looper and leaves the client
        // unconnected; connect then works against the restarted service.
        service.kill();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(listener.lost);
        assertFalse(client.isConnected());
        service = TerminalHost.restart();
        client.connect(RuntimeEnvironment.getApplication());
        client.notifyTaskId(2); // reaches the new service, not the dead one
    }

    /**
     * Receives events whose type matches getType, reads one int from each parcel, and sets lost
     * when onEvent fires.
     */
    static class Listener extends AsyncCallback {
        int value;
        boolean lost;

        @Override
        public int getType() {
            return 0x99;
        }

        @Override
        protected void onParcel(Parcel p) {
            value = p.readInt();
        }

        @Override
        public void onEvent() {
            lost = true;
        }
    }
}
