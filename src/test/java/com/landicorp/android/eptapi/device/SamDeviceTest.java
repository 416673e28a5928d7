/*
 * Exercises the SamDevice singleton against the card-reader command the host registers under
 * 0x701: listening for a card event, reading the parsed card info and photo, int queries and raw
 * reads, reset and pairing. Tests put a card on the reader with place, which returns the thread
 * that sends the card event. Listener calls are recorded as strings in got. Events reach the
 * listener through the main looper, so deliver joins the event thread before idling the looper.
 */
package com.landicorp.android.eptapi.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.landicorp.android.eptapi.ipc.ControllerClient;
import com.landicorp.android.eptapi.utils.ByteSequence;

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

/** The ID-card reader through SamDevice against the terminal service. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SamDeviceTest {
    /**
     * Card data as the reader returns it: four id bytes, nine text fields, three photo bytes and
     * two optional bytes. Different SamDevice calls below read each part back.
     */
    private static final DeviceCommands.IdCard CARD = new DeviceCommands.IdCard(new byte[] {1, 2, 3, 4},
            new String[] {"张三", "1", "01", "19900101", "北京市东城区一号", "110101199001011234", "东城分局",
                    "20200101", "20400101"},
            new byte[] {10, 20, 30}, new byte[] {7, 7});
    private final SamDevice sam = SamDevice.getInstance();
    /**
     * Listener calls in order: "error n" for errors, and the byte array's text for data.
     */
    private final List<String> got = new ArrayList<>();
    private TerminalService service;
    private DeviceCommands.Sam reader;

    @Before
    public void setUp() throws Exception {
        service = TerminalHost.install();
        // The host's reader object, cast so tests can place cards, set its level and fill its
        // pairing map.
        reader = (DeviceCommands.Sam) service.command(0x701);
        ControllerClient.getInstance().connect(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        ControllerClient.getInstance().disconnect();
    }

    private SamDevice.SamListener listener() {
        return new SamDevice.SamListener() {
            public void onError(int error) {
                got.add("error " + error);
            }

            public void onData(byte[] data) {
                got.add(Arrays.toString(data));
            }

            public void onEvent() {
            }
        };
    }

    private void deliver(Thread event) throws InterruptedException {
        event.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listenHearsTheCardOnce() throws Exception {
        SamDevice.SamListener listener = listener();
        sam.listen(listener);
        assertEquals(1, sam.getState());
        deliver(service.sendEvent(0x701, p -> { // another device's event is left alone
            p.writeString("OTHER");
            p.writeInt(0);
            p.writeByteArray(new byte[1]);
        }));
        // The event named OTHER reached no listener callback.
        assertTrue(got.isEmpty());
        deliver(reader.place(CARD));
        // Only the card's four id bytes reach onData, once.
        assertEquals(Arrays.asList("[1, 2, 3, 4]"), got);
        sam.listen(listener); // detached after its event: listens again, the card is there
        // reader.event is the thread sending the event for the card already on the reader; it is
        // joined so that event is delivered.
        deliver(reader.event);
        assertEquals(2, got.size());
    }

    @Test
    public void infoFieldsAndPhoto() throws Exception {
        // With no card, the result code is 1 and no id number is present.
        SamDevice.IdCardInfo none = sam.getInfo();
        assertEquals(1, none.getResultCode());
        assertFalse(none.hasIdNumber());
        reader.place(CARD);
        SamDevice.IdCardInfo info = sam.getInfo();
        assertEquals(0, info.getResultCode());
        // The second and third raw fields, "1" and "01", come back as words rather than the codes
        // stored on the card; the other seven pass through as stored.
        assertEquals(Arrays.asList("张三", "男", "汉", "19900101", "北京市东城区一号", "110101199001011234", "东城分局",
                "20200101", "20400101"), Arrays.asList(info.getName(), info.getGender(), info.getNation(),
                info.getBirthDate(), info.getAddress(), info.getIdNumber(), info.getIssuingAuthority(),
                info.getValidStart(), info.getValidEnd()));
        byte[] photo = info.getPhoto();
        // The photo starts with the BMP signature; 54 bytes is the BMP header size, so 12 bytes of
        // pixel data follow.
        assertEquals("BM", new String(photo, 0, 2));
        assertEquals(54 + 12, photo.length); // the converted bitmap, not the card's 3 bytes
    }

    @Test
    public void intQueriesAndReads() throws Exception {
        // 1 while no card is on the reader; after place it is 0.
        assertEquals(1, sam.getStatus());
        reader.level = 3;
        assertEquals(3, sam.getLevel());
        // State is 0 while not listening; listen makes it 1.
        assertEquals(0, sam.getState());
        ByteSequence out = new ByteSequence();
        // readBlock returns 1 while no card is on the reader.
        assertEquals(1, sam.readBlock(out));
        reader.place(CARD);
        assertEquals(0, sam.getStatus());
        assertEquals(0, sam.readData(out));
        // readData fills 256 bytes, while readBlock returns the three raw photo bytes, unlike the
        // converted photo from getInfo.
        assertEquals(256, out.getData().length);
        assertEquals(0, sam.readBlock(out));
        assertArrayEquals(new byte[] {10, 20, 30}, out.getData());
        assertEquals(0, sam.readOptional(out));
        assertArrayEquals(new byte[] {7, 7}, out.getData());
    }

    @Test
    public void resetEndsTheListen() throws Exception {
        sam.listen(listener());
        // reset drops the listen, so state goes from 1 back to 0.
        sam.reset();
        assertEquals(0, sam.getState());
    }

    @Test
    public void pairing() {
        // The reader's pairing map holds 1 to 2, and verifyPair is true only for that pair.
        reader.paired.put(1, 2);
        assertTrue(sam.verifyPair(1, 2));
        assertFalse(sam.verifyPair(1, 3));
    }
}
