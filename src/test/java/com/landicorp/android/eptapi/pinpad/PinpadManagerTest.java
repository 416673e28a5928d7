/*
 * Exercises PinpadManager: opening and closing the device, key area setup, loading, generating and
 * deleting keys, DES, MAC and track encryption, random numbers, PIN entry and error messages.
 * Every crypto result is recomputed with javax.crypto triple DES and compared byte for byte. setUp
 * opens device 1, formats its key area and loads a plain master key at index 1. It then records
 * each listener callback as a string in a blocking queue, which next reads with a 5 s limit. PIN
 * entry tests press keys on the pinpad device and read the events in the order they arrive.
 */
package com.landicorp.android.eptapi.pinpad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.landicorp.pinpad.IntWraper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** PinpadManager over the pinpad library stand-in; results checked with javax.crypto. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PinpadManagerTest {
    /**
     * 16-byte keys given in hex; MASTER sits at index 1 after setUp, and tests load WORK in plain
     * form or encrypted under MASTER.
     */
    private static final byte[] MASTER = bytes("0123456789ABCDEFFEDCBA9876543210");
    private static final byte[] WORK = bytes("1111111111111111AAAAAAAAAAAAAAAA");
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private PinpadManager pinpad;

    @Before
    public void setUp() {
        pinpad = new PinpadManager(1, "IPP");
        assertTrue(pinpad.openDevice());
        assertTrue(pinpad.formatKap());
        assertTrue(pinpad.loadPlainKey(1, MASTER));
        pinpad.setListener(new PinpadManager.PinpadListener() {
            public void onReset() {
                events.add("reset");
            }

            public void onError(int errorCode) {
                events.add("error " + Integer.toHexString(errorCode));
            }

            public void onPinKey(int count, int keyCode) {
                // Records the masked key as a char, plus whether the pinpad is busy at the moment
                // of each key press.
                events.add("key " + count + " " + (char) keyCode + " busy=" + pinpad.isBusy());
            }

            public void onPinBlock(byte[] pinBlock, boolean empty) {
                // A null block is written as "null", so an empty entry reads "block null true".
                events.add("block " + (pinBlock == null ? null : new String(pinBlock)) + " " + empty);
            }
        });
    }

    @After
    public void tearDown() {
        pinpad.closeDevice();
    }

    private static byte[] bytes(String hex) {
        // The "10" prefix keeps leading zero bytes and makes the value positive; the first byte,
        // 0x10, is then dropped. "0001" becomes 0x100001, bytes {0x10, 0x00, 0x01}, and the copy
        // keeps {0x00, 0x01}.
        return Arrays.copyOfRange(new BigInteger("10" + hex, 16).toByteArray(), 1, hex.length() / 2 + 1);
    }

    private static byte[] des(int op, byte[] key, byte[] iv, byte[] data) throws Exception {
        // A 16-byte key becomes the 24-byte K1 K2 K1 form DESede needs: copyOf pads it to 24, then
        // K1 is copied into bytes 16 to 23.
        byte[] k = Arrays.copyOf(key, 24);
        System.arraycopy(key, 0, k, 16, 8);
        // ECB when no IV is given, CBC otherwise; NoPadding means data length must be a multiple
        // of 8.
        Cipher c = Cipher.getInstance(iv == null ? "DESede/ECB/NoPadding" : "DESede/CBC/NoPadding");
        if (iv == null) {
            c.init(op, new SecretKeySpec(k, "DESede"));
        } else {
            c.init(op, new SecretKeySpec(k, "DESede"), new IvParameterSpec(iv));
        }
        return c.doFinal(data);
    }

    private String next() throws InterruptedException {
        // Returns null when no event comes within 5 s, which then fails the equality checks.
        return events.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void openAndClose() {
        PinpadManager other = new PinpadManager(1, "IPP");
        // A second manager cannot open the same device while the first has it open; after the
        // first closes, it can.
        assertFalse(other.openDevice());
        assertTrue(pinpad.closeDevice());
        assertFalse(pinpad.isOpen());
        assertTrue(other.openDevice());
        assertTrue(other.closeDevice());
    }

    @Test
    public void keyAreaModeReadsBack() {
        PinpadManager fresh = new PinpadManager(7, "IPP2");
        assertTrue(fresh.openDevice());
        // A fresh device has no key area, so activateKap fails with ERR_KEY_AREA_MISSING until
        // formatKap runs. Once formatted but not yet activated, the mode is not work mode.
        assertFalse(fresh.activateKap());
        assertEquals(PinpadManager.ERR_KEY_AREA_MISSING, fresh.getErrorCode());
        assertTrue(fresh.formatKap());
        IntWraper mode = new IntWraper();
        assertTrue(fresh.readKapMode(mode));
        assertFalse(fresh.isWorkMode(mode));
        assertTrue(fresh.activateKap());
        assertTrue(fresh.readKapMode(mode));
        assertTrue(fresh.isWorkMode(mode));
        fresh.closeDevice();
    }

    @Test
    public void encryptedKeyLoadsWhenItsKcvMatches() throws Exception {
        // enc is WORK encrypted under MASTER in ECB; the check value is the first 4 bytes of WORK
        // encrypting one 8-byte block. A wrong check value makes the load fail.
        byte[] enc = des(Cipher.ENCRYPT_MODE, MASTER, null, WORK);
        byte[] kcv = Arrays.copyOf(des(Cipher.ENCRYPT_MODE, WORK, null, new byte[8]), 4);
        assertTrue(pinpad.loadEncKeyAndVerify(2, 1, enc, kcv));
        assertArrayEquals(kcv, pinpad.getKeyCheckValue(2));
        assertFalse(pinpad.loadEncKeyAndVerify(2, 1, enc, new byte[4]));
    }

    @Test
    public void generatedKeyWorksAndDeletes() throws Exception {
        byte[] out = new byte[16];
        // out receives the new key encrypted under the master key at index 1, which is how the
        // test recovers the key to check encryptDes.
        assertTrue(pinpad.generateKey(3, PinpadManager.KEY_USAGE_DATA, 1, out));
        byte[] key = des(Cipher.DECRYPT_MODE, MASTER, null, out);
        byte[] data = "8 bytes!".getBytes();
        assertArrayEquals(des(Cipher.ENCRYPT_MODE, key, null, data), pinpad.encryptDes(3, data));
        assertTrue(pinpad.deleteKey(3));
        assertNull(pinpad.getKeyCheckValue(3));
        // After deletion the key has no check value, and the error code is ERR_NO_KEY.
        assertEquals(PinpadManager.ERR_NO_KEY, pinpad.getErrorCode());
    }

    @Test
    public void macDesAndTrackMatchJavaxCrypto() throws Exception {
        assertTrue(pinpad.loadPlainKey(2, WORK));
        byte[] data = new byte[1500]; // more than one 1024-byte chunk
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        // The expected X99 MAC is the last block of CBC over the data zero-padded to the next
        // multiple of 8: 1500 bytes pad to 1504, so the MAC is bytes 1496 to 1503.
        byte[] cbc = des(Cipher.ENCRYPT_MODE, WORK, new byte[8], Arrays.copyOf(data, 1504));
        assertArrayEquals(Arrays.copyOfRange(cbc, 1496, 1504),
                pinpad.calculateMac(PinpadManager.MAC_MODE_X99, 2, data));

        byte[] plain = Arrays.copyOf(data, 16);
        // Sixteen bytes, two blocks, encrypted in ECB and then decrypted back to the same input.
        byte[] cipher = pinpad.encryptDes(2, plain);
        assertArrayEquals(des(Cipher.ENCRYPT_MODE, WORK, null, plain), cipher);
        assertArrayEquals(plain, pinpad.decryptDes(2, cipher));

        // The 21-byte track is zero-padded to 24 bytes before ECB encryption.
        byte[] track = "6222021234567890=2512".getBytes();
        assertArrayEquals(des(Cipher.ENCRYPT_MODE, WORK, null, Arrays.copyOf(track, 24)),
                pinpad.encryptMagTrack(PinpadManager.ENC_MODE_ECB, 2, track));
        // ECB uses no IV, so the 0x100 flag leaves the result unchanged.
        assertArrayEquals(des(Cipher.ENCRYPT_MODE, WORK, null, Arrays.copyOf(track, 24)),
                pinpad.encryptMagTrack(PinpadManager.ENC_MODE_ECB | 0x100, 2, track)); // refresh IV
    }

    @Test
    public void randomsDiffer() {
        byte[] a = pinpad.generateRandom();
        // Each call gives eight random bytes, and two calls in a row differ.
        assertEquals(8, a.length);
        assertFalse(Arrays.equals(a, pinpad.generateRandom()));
    }

    @Test
    public void pinEntryGivesKeysThenTheBlock() throws Exception {
        assertTrue(pinpad.loadPlainKey(4, WORK));
        byte[] pan = bytes("0000123456789012");
        // PIN entry uses the key at index 4 with this PAN; each key press arrives masked as '*'
        // while the pinpad is busy, and the carriage return ends entry.
        pinpad.startPinEntryWithPan(pan, 4);
        pinpad.getPinpadDevice().pressKeys("123456\r");
        for (int i = 1; i <= 6; i++) {
            assertEquals("key " + i + " * busy=true", next());
        }
        String block = next();
        assertFalse(pinpad.isBusy());
        assertTrue(block, block.endsWith(" false"));
        // The block event reads "block " followed by 16 hex characters, so characters 6 to 21 are
        // the 8-byte encrypted block. Decrypting it and XORing with the PAN gives the PIN field:
        // 06 for six digits, then the digits, then F padding.
        byte[] field = des(Cipher.DECRYPT_MODE, WORK, null, bytes(block.substring(6, 22)));
        for (int i = 0; i < 8; i++) {
            field[i] ^= pan[i];
        }
        assertArrayEquals(bytes("06123456FFFFFFFF"), field);

        pinpad.startPlainPinEntry();
        pinpad.getPinpadDevice().pressKeys("6543219\r"); // a seventh digit is past the allowed 6
        for (int i = 1; i <= 6; i++) {
            next();
        }
        // A plain entry gives the digits themselves as the block text, only the first six of them.
        assertEquals("block 654321 false", next());
    }

    @Test
    public void pinEntryEmptyCancelAndTimeout() throws Exception {
        pinpad.startPinEntry(1);
        // ENTER with no digits gives a null block marked as empty.
        assertTrue(pinpad.injectFuncKey(PinpadManager.KEY_ENTER));
        assertEquals("block null true", next());

        pinpad.startPinEntry(1);
        pinpad.getPinpadDevice().pressKeys("12");
        next();
        next();
        // Cancelling after two key events produces onReset.
        assertTrue(pinpad.cancelPinEntryDefault());
        assertEquals("reset", next());

        // With a key timeout of 1 and no key pressed, entry ends with error ff01, and the pinpad
        // is no longer busy.
        pinpad.setKeyTimeout(1);
        pinpad.startPinEntry(1);
        assertEquals("error ff01", next());
        assertEquals(PinpadManager.ERR_PIN_ENTRY_TIMEOUT, pinpad.getErrorCode());
        assertFalse(pinpad.isBusy());

        pinpad.startPinEntry(9); // no such key
        // onError records the code in hex, so 27 here is 0x27.
        assertEquals("error 27", next());
    }

    @Test
    public void errorCodesBecomeMessages() {
        PinpadManager closed = new PinpadManager(1, "IPP");
        // A manager that was never opened has no valid handle: calls return null and set
        // ERR_INVALID_KEY_HANDLE.
        assertNull(closed.generateRandom());
        assertEquals(PinpadManager.ERR_INVALID_KEY_HANDLE, closed.getErrorCode());
        // errorMessage maps known codes to fixed text, and any unknown code, such as 0x99, to one
        // generic message.
        assertEquals("无效的密钥句柄", PinpadManager.errorMessage(closed.getErrorCode()));
        assertEquals("PIN输入超时", PinpadManager.errorMessage(PinpadManager.ERR_PIN_ENTRY_TIMEOUT));
        assertEquals("错误", PinpadManager.errorMessage(0x99));
    }
}
