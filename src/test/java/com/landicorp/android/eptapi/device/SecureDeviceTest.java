/*
 * Checks the SecureDevice singleton against the command the host registers under 0x601. setMode
 * runs the reader, and its outcome comes back through one of the listener's callbacks; reset
 * returns the mode to 0, and transmit sends bytes and returns a status. setUp installs the host,
 * connects ControllerClient and sets a listener that writes each callback into got as a string.
 * tearDown clears the listener before disconnecting, so the singleton holds no listener from a
 * finished test.
 */
package com.landicorp.android.eptapi.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.DeadObjectException;
import android.os.Looper;

import com.landicorp.android.eptapi.ipc.ControllerClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import terminal.DeviceCommands;
import terminal.TerminalHost;
import terminal.TerminalService;

/** SecureDevice against the terminal service. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SecureDeviceTest {
    private final SecureDevice device = SecureDevice.getInstance();
    private final List<String> got = new ArrayList<>();
    private TerminalService service;
    private DeviceCommands.Secure secure;

    /**
     * One object for both listener interfaces, so every callback lands in the same got list in
     * order.
     */
    private class Listener implements SecureDevice.DeviceListener, SecureDevice.ByteListener {
        public void onSignal() {
            got.add("signal");
        }

        public void onCode(int event) {
            got.add("code " + event);
        }

        public void onText(String result) {
            got.add("text " + result);
        }

        public void onBytes(byte[] data) {
            got.add("bytes " + Arrays.toString(data));
        }
    }

    @Before
    public void setUp() throws Exception {
        service = TerminalHost.install();
        secure = (DeviceCommands.Secure) service.command(0x601);
        ControllerClient.getInstance().connect(RuntimeEnvironment.getApplication());
        device.setListener(new Listener());
    }

    @After
    public void tearDown() {
        device.clearListener();
        ControllerClient.getInstance().disconnect();
    }

    /**
     * setMode starts an event on the reader; joining its thread and then idling the main looper
     * runs the callback before the asserts.
     */
    private void setMode(int mode) throws InterruptedException {
        device.setMode(mode);
        secure.event.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setModeGivesTextBytesOrCode() throws Exception {
        // What the reader yields decides the callback: this UTF-8 text comes back through onText,
        // and the raw bytes {1, 2} through onBytes.
        secure.input = "会员码 123".getBytes("UTF-8");
        setMode(2);
        assertEquals(2, secure.mode);
        secure.input = new byte[] {1, 2};
        setMode(2);
        // input is still {1, 2} here, yet the result is "code 3", so a set code is reported in
        // place of the input.
        secure.code = 3;
        setMode(2);
        assertEquals(Arrays.asList("text 会员码 123", "bytes [1, 2]", "code 3"), got);
    }

    @Test
    public void resetAndTransmit() throws Exception {
        setMode(1);
        device.reset();
        // reset after setMode(1) puts the reader's mode back to 0.
        assertEquals(0, secure.mode);
        assertEquals(0, device.transmit(new byte[] {5}));
        // transmit returns 0, and the reader received exactly the bytes sent.
        assertArrayEquals(new byte[] {5}, secure.received.get(0));
    }

    /**
     * Throws any Throwable, checked or not, from code that cannot declare it; the cast to T is
     * unchecked and erased, so the exception passes through unchanged. The return type lets
     * callers write throw sneaky(...).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneaky(Throwable t) throws T {
        throw (T) t;
    }

    @Test
    public void failedTransmitSignals() {
        service.register(0x603, (s, data, reply) -> {
            throw sneaky(new DeadObjectException()); // the service dies during the call
        });
        // A DeadObjectException during transmit comes back as -1 and one onSignal call, not as a
        // thrown exception.
        assertEquals(-1, device.transmit(new byte[] {5}));
        assertEquals(Arrays.asList("signal"), got);
    }
}
