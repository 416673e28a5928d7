/*
 * Each test installs the terminal service through TerminalHost, connects ControllerClient to the
 * application, drives one client API, and disconnects in tearDown. The device-command tests set
 * the event field on the command object the service keeps under 0x401, then read which
 * DeviceCallback method ran once the main looper is drained. The other tests check the keyboard's
 * held state, a directory listing returned as GBK text, and the output of a shell command.
 */
package com.landicorp.android.eptapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.landicorp.android.eptapi.device.DeviceCommand;
import com.landicorp.android.eptapi.ipc.ControllerClient;
import com.landicorp.android.eptapi.utils.KeyboardHelper;
import com.landicorp.android.eptapi.utils.RemoteCalls;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import terminal.CoreCommands;
import terminal.TerminalHost;
import terminal.TerminalService;

/** DeviceCommand, KeyboardHelper and RemoteCalls against the terminal service. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CoreCallsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private TerminalService service;

    @Before
    public void setUp() throws Exception {
        service = TerminalHost.install();
        ControllerClient.getInstance().connect(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        ControllerClient.getInstance().disconnect();
    }

    /**
     * got[0] holds the code passed to onResult, and got[1] becomes 1 when onCancel runs; -1 means
     * that callback never ran.
     */
    private int[] execute(String device) throws Exception {
        int[] got = {-1, -1};
        DeviceCommand command = new DeviceCommand(device);
        command.setListener(new DeviceCommand.DeviceCallback() {
            @Override
            public void onResult(int result) {
                got[0] = result;
            }

            @Override
            public void onCancel() {
                got[1] = 1;
            }

            @Override
            public void onEvent() {
            }
        });
        command.execute();
        // Callbacks are delivered through the main looper, so it is idled before got is read.
        shadowOf(Looper.getMainLooper()).idle();
        return got;
    }

    @Test
    public void deviceCommandResult() throws Exception {
        ((CoreCommands.Device) service.command(0x401)).event = 3;
        // With event set to 3, the listener gets onResult(3) and no cancel, giving {3, -1}.
        assertArrayEquals(new int[] {3, -1}, execute("PRN"));
    }

    @Test
    public void deviceCommandCancel() throws Exception {
        ((CoreCommands.Device) service.command(0x401)).event = 0;
        // Event 0 ends up as a cancel: onResult never runs, so the result is {-1, 1}.
        assertArrayEquals(new int[] {-1, 1}, execute("PRN"));
    }

    @Test
    public void keyboardAcquireAndRelease() throws Exception {
        CoreCommands.Keyboard keyboard = (CoreCommands.Keyboard) service.command(0xFF0001);
        // acquire and release are checked through the held flag on the command object the service
        // keeps under 0xFF0001.
        KeyboardHelper.acquire();
        assertTrue(keyboard.held);
        KeyboardHelper.release();
        assertFalse(keyboard.held);
    }

    @Test
    public void queryFileListsTheDirectory() throws Exception {
        folder.newFile("a.txt");
        folder.newFile("收据.txt");
        List<byte[]> result = new ArrayList<>();
        // Status 0, and the whole listing arrives as a single entry of GBK bytes with the names
        // joined by a newline. The Chinese file name checks that the encoding is GBK.
        assertEquals(0, RemoteCalls.queryFile(folder.getRoot().getPath(), result));
        assertEquals("a.txt\n收据.txt", new String(result.get(0), "GBK"));
    }

    @Test
    public void runCommandReturnsItsOutput() throws Exception {
        File dir = folder.getRoot();
        StringBuilder result = new StringBuilder();
        // The program name is sent as GBK bytes and the folder is the working directory. The
        // result must be the folder's canonical path from pwd, a newline, then the printf output
        // read back as the assert's text.
        int status = RemoteCalls.runCommand("sh".getBytes("GBK"), dir.getPath(),
                Arrays.asList("-c", "pwd; printf '\\346\\224\\266\\346\\215\\256'"), result);
        assertEquals(0, status);
        assertEquals(dir.getCanonicalPath() + "\n收据", result.toString());
    }
}
