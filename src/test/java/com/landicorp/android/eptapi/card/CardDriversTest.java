/*
 * Tests each card driver through ControllerClient against the CardCommands object that
 * TerminalHost installs under 771. Its cards map holds each inserted card's bytes by slot name,
 * and its fields expose the M1 blocks and keys, the AT1608 counter and the APDU status, which the
 * tests change to set up each case. Asynchronous results reach listeners that append to heard, one
 * or two entries per callback. deliver waits for every event thread and then drains the main
 * looper, so the assertions after it see every callback queued so far. Synchronous calls return a
 * status, 0 for success, and fill IntCallback, ByteSequence or BooleanHolder outputs.
 */
package com.landicorp.android.eptapi.card;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.Parcel;

import com.landicorp.android.eptapi.ipc.ControllerClient;
import com.landicorp.android.eptapi.utils.BooleanHolder;
import com.landicorp.android.eptapi.utils.ByteSequence;
import com.landicorp.android.eptapi.utils.IntCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import terminal.CardCommands;
import terminal.TerminalHost;

/** The card drivers against the terminal service stand-in's card readers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CardDriversTest {
    /**
     * The response the tests expect for this command is the command bytes followed by 0x90 0x00.
     */
    private static final byte[] APDU = {0x00, (byte) 0x84, 0x00, 0x00, 0x08};
    private static final byte[] APDU_RSP = {0x00, (byte) 0x84, 0x00, 0x00, 0x08, (byte) 0x90, 0x00};
    /**
     * Set in setUp. Tests add to or remove from its maps, and set its fields, to insert or take
     * out cards and to choose statuses.
     */
    private CardCommands cards;
    /** What the listeners heard, one entry per callback. */
    private final List<Object> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The service is installed first, so the client connects to this instance.
        cards = (CardCommands) TerminalHost.install().command(771);
        ControllerClient.getInstance().connect(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        ControllerClient.getInstance().disconnect();
    }

    private void deliver() throws InterruptedException {
        // Every event thread is joined first so that all results are posted before the looper is
        // idled; idling first could miss results still being produced.
        for (Thread t : cards.events) {
            t.join();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * onResult adds two entries, the length and then the bytes; onFailure adds one string.
     */
    private UserCardDriver.UserCardDataListener dataListener() {
        return new UserCardDriver.UserCardDataListener() {
            @Override
            public void onResult(int len, byte[] buf) {
                heard.add(len);
                heard.add(buf);
            }

            @Override
            public void onFailure(int statusCode) {
                heard.add("failure " + statusCode);
            }

            @Override
            public void onEvent() {
            }
        };
    }

    /**
     * onData adds the response and onError adds one string, so each APDU answer takes exactly one
     * entry.
     */
    private UserCardDriver.UserCardListener apduListener() {
        return new UserCardDriver.UserCardListener() {
            @Override
            public void onData(byte[] data) {
                heard.add(data);
            }

            @Override
            public void onError(int statusCode) {
                heard.add("error " + statusCode);
            }

            @Override
            public void onEvent() {
            }
        };
    }

    /**
     * Each M1 operation adds either "ok" or "error <status>", one entry per call.
     */
    private M1CardDriver.M1CardOperationListener m1Op() {
        return new M1CardDriver.M1CardOperationListener() {
            @Override
            public void onError(int value) {
                heard.add("error " + value);
            }

            @Override
            public void onSuccess() {
                heard.add("ok");
            }

            @Override
            public void onEvent() {
            }
        };
    }

    @Test
    public void contactSlotAndPsam() throws Exception {
        // The same steps run on the contact user slot and on PSAM slot 1. heard is cleared each
        // time, so the indexes start again at 0 for each driver.
        for (UserCardDriver driver : new UserCardDriver[] {new UserCardDriver(), SamCardDriver.getInstance(1)}) {
            heard.clear();
            // The ATR stored for this driver's slot name, which both listen and transmit must
            // return.
            byte[] atr = cards.cards.get(driver.getName());
            assertTrue(driver.isCardIn());
            assertTrue(driver.isPresent());

            driver.listen(dataListener());
            deliver();
            // The card-data callback fills heard[0] with the ATR length and heard[1] with the ATR.
            assertEquals(atr.length, heard.get(0));
            assertArrayEquals(atr, (byte[]) heard.get(1));

            ByteSequence data = new ByteSequence();
            IntCallback value = new IntCallback();
            // transmit returns the same ATR without a callback, with its length in value.
            assertEquals(0, driver.transmit(data, value));
            assertEquals(atr.length, value.getValue());
            assertArrayEquals(atr, data.getData());

            driver.register(APDU, apduListener());
            deliver();
            // The APDU answer sits at index 2, after the two entries from the card-data callback.
            assertArrayEquals(APDU_RSP, (byte[]) heard.get(2));

            ByteSequence rsp = new ByteSequence();
            // transactRead returns the same response directly, with no listener.
            assertEquals(0, driver.transactRead(APDU, rsp));
            assertArrayEquals(APDU_RSP, rsp.getData());
            driver.stopListening();
        }
        // getInstance hands back the same driver object for the same slot number.
        assertTrue(SamCardDriver.getInstance(1) == SamCardDriver.getInstance(1));
    }

    @Test
    public void contactlessCpu() throws Exception {
        // The contactless CPU card in the RFCARD slot: register's answer is heard[0], and
        // transactRead gives the same response.
        CpuCardDriver driver = new CpuCardDriver("RFCARD");
        assertTrue(driver.isCardIn());
        driver.register(APDU, new CpuCardDriver.CpuCardListener() {
            @Override
            public void onError(int value) {
                heard.add("error " + value);
            }

            @Override
            public void onData(byte[] outData) {
                heard.add(outData);
            }

            @Override
            public void onEvent() {
            }
        });
        deliver();
        assertArrayEquals(APDU_RSP, (byte[]) heard.get(0));
        ByteSequence rsp = new ByteSequence();
        assertEquals(0, driver.transactRead(APDU, rsp));
        assertArrayEquals(APDU_RSP, rsp.getData());
        driver.stopCardListening();
        cards.cards.remove("RFCARD");
        // With RFCARD taken out of cards, isCardIn turns false, so presence is checked again on
        // each call.
        assertFalse(driver.isCardIn());
    }

    @Test
    public void mifare() throws Exception {
        M1CardDriver driver = new M1CardDriver("RFCARD");
        // The read listener fires first, so heard[0] is the card's bytes. Each later operation
        // adds one entry in the order it was called.
        driver.listen(0, new M1CardDriver.M1CardReadListener() {
            @Override
            public void onError(int value) {
                heard.add("error " + value);
            }

            @Override
            public void onData(byte[] outData) {
                heard.add(outData);
            }

            @Override
            public void onEvent() {
            }
        });
        byte[] block = new byte[16];
        block[0] = 0x5A;
        // before authentication the card refuses the block, and the status reaches onError
        driver.writeBlock(4, 1, block, m1Op());
        // Authenticates with key type 1 and the service's key 1; the operations after it that use
        // the same key type succeed.
        driver.sendCommand(1, cards.m1Keys[1], m1Op());
        // startWrite stores the block at block 4, and readBlock then copies the same 16 bytes into
        // read.
        driver.startWrite(4, 1, block, m1Op());
        byte[] read = new byte[16];
        driver.readBlock(4, 1, read, m1Op());
        driver.writeValue(5, 1, m1Op());
        driver.readValue(5, 1, m1Op());
        // setKey(3) shows up on the service as m1KeyIndex 3.
        driver.setKey(3, m1Op());
        driver.getKey(0, m1Op());
        // One deliver collects all of the results, in the order the calls were made.
        deliver();
        assertArrayEquals(cards.cards.get("RFCARD"), (byte[]) heard.get(0));
        // Eight operation entries: the write before authentication fails with NOT_VERIFIED, and
        // the seven after it succeed.
        assertEquals(List.of("error " + CardCommands.NOT_VERIFIED, "ok", "ok", "ok", "ok", "ok", "ok", "ok"),
                heard.subList(1, heard.size()));
        // Block 4 holds the 16 written bytes, starting with 0x5A.
        assertEquals(0x5A, cards.m1Blocks[4][0]);
        assertArrayEquals(block, cards.m1Blocks[4]);
        assertArrayEquals(block, read);
        assertEquals(3, cards.m1KeyIndex);
    }

    @Test
    public void at1604() throws Exception {
        // An AT1604 card on slot 0. Bytes 1, 2, 3 are written at 16 and bytes 4, 5 at 19, so
        // reading 5 bytes from 16 into buf at offset 1 gives 1 to 5 and leaves buf[0] as 0.
        UserCard card = new UserCard(0);
        assertTrue(card.isCardIn());
        assertEquals(0, card.getStatus());
        assertEquals(0, card.writeBytes(16, new byte[] {1, 2, 3}));
        IntCallback written = new IntCallback();
        assertEquals(0, card.writeBlockWithResult(19, new byte[] {4, 5}, written));
        // writeBlockWithResult reports the number of bytes written, 2 here.
        assertEquals(2, written.getValue());
        byte[] buf = new byte[6];
        assertEquals(0, card.readBytesInto(16, buf, 1, 5));
        assertArrayEquals(new byte[] {0, 1, 2, 3, 4, 5}, buf);
        IntCallback value = new IntCallback();
        assertEquals(0, card.queryValue(18, value));
        // The expected 3 is the byte written at address 18 by the first write.
        assertEquals(3, value.getValue());
        card.stopListening();
    }

    @Test
    public void at1608WithAuthentication() throws Exception {
        UserCardProxy card = new UserCardProxy();
        assertTrue(card.isCardIn());
        assertEquals(0, card.getStatus());
        // Writes are refused with NOT_VERIFIED until transformAndSend answers the card's
        // challenge.
        assertEquals(CardCommands.NOT_VERIFIED, card.writeBlock(8, new byte[] {9}));
        IntCallback tries = new IntCallback();
        // the caller's transformer answers the challenge: key XOR challenge
        UserCardProxy.DataTransformer xor = (key, seed) -> {
            byte[] out = new byte[seed.length];
            for (int i = 0; i < out.length; i++) {
                out[i] = (byte) (key[i] ^ seed[i]);
            }
            return out;
        };
        assertEquals(0, card.transformAndSend(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, xor, tries));
        // After the key is accepted, tries reads 3.
        assertEquals(3, tries.getValue());
        assertEquals(0, card.writeBlock(8, new byte[] {9, 10}));
        // Writes 2 bytes from offset 1 of the array, 11 and 12, at addresses 10 and 11, next to 9
        // and 10 at 8 and 9.
        assertEquals(0, card.writeRange(10, new byte[] {0, 11, 12}, 1, 2));
        byte[] buf = new byte[4];
        assertEquals(0, card.readInto(8, buf, 0, 4));
        assertArrayEquals(new byte[] {9, 10, 11, 12}, buf);
        // readWord is big-endian: bytes 9 and 10 give 9·256 + 10 = 2314.
        assertEquals(9 << 8 | 10, card.readWord(8));
        card.stopListening();
        // After stopListening the card must be authenticated again.
        assertEquals(CardCommands.NOT_VERIFIED, card.writeBlock(8, new byte[] {1}));
    }

    @Test
    public void at24cxx() throws Exception {
        EepromCardProxy card = new EepromCardProxy(2);
        assertTrue(card.isCardIn());
        assertEquals(0, card.writeRange(0, new byte[] {7, 8, 9}, 0, 3));
        ByteSequence data = new ByteSequence();
        // 7, 8, 9 were written at 0, so reading 2 bytes from address 1 gives 8 and 9.
        assertEquals(0, card.readData(1, 2, data));
        assertArrayEquals(new byte[] {8, 9}, data.getData());
        assertEquals(7, card.getStatus());
        assertEquals(256, card.readSize());
        card.stopListening();
    }

    @Test
    public void sim4442() throws Exception {
        Sim4442Card card = new Sim4442Card();
        assertTrue(card.isCardIn());
        assertEquals(0, card.getStatus());
        IntCallback counter = new IntCallback();
        assertEquals(CardCommands.WRONG_CODE, card.authenticate(new byte[] {1, 2, 3}, counter));
        // After the wrong code, readCounter reports 2; the right code then returns the counter as
        // 3.
        assertEquals(0, card.readCounter(counter));
        assertEquals(2, counter.getValue());
        assertEquals(CardCommands.NOT_VERIFIED, card.writeBlock(32, new byte[] {1}));
        assertEquals(0, card.authenticate(new byte[] {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF}, counter));
        assertEquals(3, counter.getValue());
        // Writes 2 bytes from offset 1 (2 and 3) at 32 and 33, then writeByte puts 0xA5 at 34, so
        // reading 3 bytes from 32 gives 2, 3, 0xA5.
        assertEquals(0, card.writeRegion(32, new byte[] {1, 2, 3}, 1, 2));
        assertEquals(0, card.writeByte(34, (byte) 0xA5));
        byte[] buf = new byte[3];
        assertEquals(0, card.readInto(32, buf, 0, 3));
        assertArrayEquals(new byte[] {2, 3, (byte) 0xA5}, buf);
        assertEquals(3, card.getCount());
        card.stopListening();
        // After stopListening, writing needs authentication again.
        assertEquals(CardCommands.NOT_VERIFIED, card.writeBlock(32, new byte[] {1}));
    }

    @Test
    public void sim4428() throws Exception {
        Sim4428Card card = new Sim4428Card();
        assertTrue(card.isCardIn());
        assertEquals(0, card.getStatus());
        IntCallback counter = new IntCallback();
        assertEquals(0, card.authenticate(new byte[] {(byte) 0xFF, (byte) 0xFF}, counter));
        // After the two-byte code, the counter reads 8.
        assertEquals(8, counter.getValue());
        assertEquals(0, card.writeBlock(900, 1, new byte[] {6, 7}));
        ByteSequence data = new ByteSequence();
        assertEquals(0, card.readRegion(900, 2, data));
        assertArrayEquals(new byte[] {6, 7}, data.getData());
        BooleanHolder locked = new BooleanHolder();
        // After writeBlock(900, 1, …), address 901 reads as locked, and a further write at 900 is
        // refused with LOCKED.
        assertEquals(0, card.readFlag(901, locked));
        assertTrue(locked.getFlag());
        assertEquals(CardCommands.LOCKED, card.writeByte(900, (byte) 1));
        card.stopListening();
    }
    @Test
    public void cardDataEventsGoToTheSlotNamed() throws Exception {
        // The user slot starts empty, so its listen waits until a card is inserted.
        cards.cards.remove("USERCARD");
        UserCardDriver user = new UserCardDriver();
        UserCardDriver.UserCardDataListener waiting = dataListener();
        user.listen(waiting);
        try {
            // The same listener object cannot be attached to a second slot while it is waiting;
            // the driver throws IllegalArgumentException.
            SamCardDriver.getInstance(1).listen(waiting);
            throw new AssertionError("one listener on two slots");
        } catch (IllegalArgumentException expected) {
        }
        SamCardDriver.getInstance(1).listen(dataListener());
        deliver();
        assertEquals(2, heard.size()); // the SAM's event only, the user slot's listener ignored it
        // Inserting into USERCARD sends the waiting listener its event: heard[2] is the length and
        // heard[3] the ATR.
        cards.insert("USERCARD", new byte[] {0x3B, 0x01});
        deliver();
        assertArrayEquals(new byte[] {0x3B, 0x01}, (byte[]) heard.get(3));
        user.listen(dataListener()); // the first listen is over, so a new one is sent
        deliver();
        // The new listen adds two more entries, six in all.
        assertEquals(6, heard.size());
    }

    @Test
    public void apduRequestsOneAtATimeAndStatuses() throws Exception {
        UserCardDriver user = new UserCardDriver();
        user.register(APDU, apduListener());
        user.register(new byte[] {1}, apduListener()); // dropped while the first is pending
        deliver();
        // Only the first request answered, so heard has one entry.
        assertEquals(1, heard.size());
        cards.apduStatus = 231; // counts as success
        user.register(APDU, apduListener());
        deliver();
        // With status 231, the answer still arrives as data, at index 1.
        assertArrayEquals(APDU_RSP, (byte[]) heard.get(1));
        cards.cards.remove("USERCARD");
        user.register(APDU, apduListener());
        deliver();
        // With no card in the slot, the listener's onError gets NO_CARD.
        assertEquals("error " + CardCommands.NO_CARD, heard.get(2));
    }

    @Test
    public void memoryCardAndMifareErrorPaths() throws Exception {
        cards.cards.remove("USERCARD");
        // buf holds 3 bytes, so offset 1 with length 3, offset 2 with length 2 and offset 0 with
        // length 4 each run past its end, and each call returns 139.
        byte[] buf = {1, 2, 3};
        // short buffers are refused before the card is asked (which would answer NO_CARD)
        assertEquals(139, new UserCard(0).readBytesInto(0, buf, 1, 3));
        assertEquals(139, new EepromCardProxy(0).writeRange(0, buf, 2, 2));
        assertEquals(139, new Sim4428Card().writeRegion(0, 0, buf, 0, 4));
        // An empty card, so reads starting at 255 are out of range.
        cards.cards.put("USERCARD", new byte[0]);
        // a failed read leaves the caller's buffer alone
        assertEquals(CardCommands.OUT_OF_RANGE, new UserCardProxy().readInto(255, buf, 0, 3));
        assertEquals(CardCommands.OUT_OF_RANGE, new Sim4442Card().readInto(255, buf, 0, 3));
        assertArrayEquals(new byte[] {1, 2, 3}, buf);
        // a transformer without an answer stops authentication before it reaches the card
        IntCallback tries = new IntCallback();
        // A transformer that returns null gives 139 and leaves the card's counter at 3. Answering
        // with the seed itself is a wrong code and drops the counter to 2.
        assertEquals(139, new UserCardProxy().transformAndSend(buf, (in, seed) -> null, tries));
        assertEquals(3, cards.at1608.counter);
        assertEquals(CardCommands.WRONG_CODE, new UserCardProxy().transformAndSend(buf, (in, seed) -> seed, tries));
        assertEquals(2, cards.at1608.counter);

        M1CardDriver m1 = new M1CardDriver("RFCARD");
        m1.sendCommand(1, cards.m1Keys[1], m1Op());
        m1.writeBlock(4, 3, new byte[16], m1Op()); // key type neither A nor B: nothing sent
        m1.readBlock(4, 2, new byte[16], m1Op()); // authenticated with A, not B
        // With RFCARD gone, the read listener reports NO_CARD.
        cards.cards.remove("RFCARD");
        m1.listen(0, new M1CardDriver.M1CardReadListener() {
            @Override
            public void onError(int value) {
                heard.add("error " + value);
            }

            @Override
            public void onData(byte[] outData) {
                heard.add(outData);
            }

            @Override
            public void onEvent() {
            }
        });
        deliver();
        // heard holds sendCommand's ok, NOT_VERIFIED for readBlock, and NO_CARD for listen; the
        // call with the bad key type adds nothing.
        assertEquals(List.of("ok", "error " + CardCommands.NOT_VERIFIED, "error " + CardCommands.NO_CARD), heard);
    }
}
