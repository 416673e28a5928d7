// Stands in for the terminal's pinpad library (com.landicorp.pinpad.PinpadDevice, a device library): one PIN pad
// per name with its key areas and keys in memory, answers computed with javax.crypto (3DES), and PIN entry run
// on its own thread. pressKeys is the user at the keypad. Status codes: 0 OK, else the pad's error codes.
package com.landicorp.pinpad;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PinpadDevice {
    static final int INVALID_PARAM = 0x21, BUSY = 0x26, NO_KEY = 0x27, BAD_STATE = 0x2E, KAP_MISSING = 0x32,
            KAP_EXISTS = 0x33;
    public static final int ENTER = '\r', CANCEL = 0x1b, CLEAR = 'e';

    /** Key areas outlive open and close, as in the device: per pad name, "region/number" -> area. */
    private static final Map<String, Map<String, Kap>> PADS = new HashMap<>();
    private static final Set<String> OPEN = new HashSet<>();

    private static class Kap {
        int mode; // 1 = work mode
        final Map<Integer, byte[]> keys = new HashMap<>();
    }

    private final String name;
    private final Map<String, Kap> kaps;
    private final BlockingQueue<Integer> keys = new LinkedBlockingQueue<>();
    private Thread entry;
    private byte[] macKey;
    private MacMode macMode;
    private byte[] macIv;
    private final ByteArrayOutputStream macData = new ByteArrayOutputStream();
    public final Map<Integer, String> display = new HashMap<>();

    private PinpadDevice(String name) {
        this.name = name;
        kaps = PADS.computeIfAbsent(name, n -> new HashMap<>());
    }

    /** Null when the pad is already open. */
    public static synchronized PinpadDevice openDevice(String name) {
        return name != null && OPEN.add(name) ? new PinpadDevice(name) : null;
    }

    public synchronized void closeDevice() {
        if (entry != null) {
            entry.interrupt();
        }
        synchronized (PinpadDevice.class) {
            OPEN.remove(name);
        }
    }

    private Kap kap(KapId id) {
        return kaps.get(id.mRegionId + "/" + id.mKapNum);
    }

    private byte[] key(KeyHandle h) {
        Kap kap = h == null ? null : kap(h.mKapId);
        return kap == null ? null : kap.keys.get(h.mKeyIndex);
    }

    public int getKapInfo(KapId id, KapInfo info) {
        return kap(id) == null ? KAP_MISSING : 0;
    }

    public int createKap(KapId id, String owner, byte[] auth) {
        return kaps.putIfAbsent(id.mRegionId + "/" + id.mKapNum, new Kap()) == null ? 0 : KAP_EXISTS;
    }

    public int formatKap(KapId id, byte[] auth) {
        Kap kap = kap(id);
        if (kap == null) {
            return KAP_MISSING;
        }
        kap.keys.clear();
        kap.mode = 0;
        return 0;
    }

    public int switchKapToWorkMode(KapId id) {
        Kap kap = kap(id);
        if (kap == null) {
            return KAP_MISSING;
        }
        kap.mode = 1;
        return 0;
    }

    public int getKapMode(KapId id, IntWraper mode) {
        Kap kap = kap(id);
        if (kap == null) {
            return KAP_MISSING;
        }
        mode.setIntValue(kap.mode);
        return 0;
    }

    private int store(KeyHandle h, byte[] value) {
        Kap kap = kap(h.mKapId);
        if (kap == null) {
            return KAP_MISSING;
        }
        if (value == null || (value.length != 8 && value.length != 16 && value.length != 24)) {
            return INVALID_PARAM;
        }
        kap.keys.put(h.mKeyIndex, value.clone());
        return 0;
    }

    public int loadPlainTextKey(KeyHandle h, KeyCfg cfg, byte[] value) {
        return store(h, value);
    }

    /** The new key comes 3DES-ECB encrypted under the key at encKey. */
    public int loadEncKey(KeyHandle h, KeyHandle encKey, int version, KeyCfg cfg, byte[] value) {
        byte[] kek = key(encKey);
        if (kek == null) {
            return NO_KEY;
        }
        if (value == null || value.length % 8 != 0) {
            return INVALID_PARAM;
        }
        return store(h, des(Cipher.DECRYPT_MODE, kek, null, value));
    }

    /** A random double-length key; when out is given it receives the key encrypted under encKey. */
    public int generateKey(char mode, KeyHandle h, byte[] out, KeyCfg cfg, KeyHandle encKey, byte[] a, byte[] b) {
        byte[] value = new byte[16];
        new SecureRandom().nextBytes(value);
        if (out != null) {
            byte[] kek = key(encKey);
            if (kek == null) {
                return NO_KEY;
            }
            if (out.length < 16) {
                return INVALID_PARAM;
            }
            System.arraycopy(des(Cipher.ENCRYPT_MODE, kek, null, value), 0, out, 0, 16);
        }
        return store(h, value);
    }

    public int deleteKey(KeyHandle h) {
        Kap kap = kap(h.mKapId);
        return kap != null && kap.keys.remove(h.mKeyIndex) != null ? 0 : NO_KEY;
    }

    public int checkKey(KeyHandle h, BooleanWraper present, KeyInfo info) {
        present.setBooleanValue(key(h) != null);
        return 0;
    }

    /** The first 4 bytes of 8 zero bytes encrypted under the key. */
    public int getKcv(KeyHandle h, byte[] kcv) {
        byte[] key = key(h);
        if (key == null) {
            return NO_KEY;
        }
        System.arraycopy(des(Cipher.ENCRYPT_MODE, key, null, new byte[8]), 0, kcv, 0, 4);
        return 0;
    }

    public int macInit(MacMode mode, byte[] iv, char option, KeyHandle h) {
        macKey = key(h);
        macMode = mode;
        macIv = iv;
        macData.reset();
        return macKey == null ? NO_KEY : 0;
    }

    public int macLoadData(byte[] data) {
        if (macKey == null) {
            return BAD_STATE;
        }
        macData.write(data, 0, data.length);
        return 0;
    }

    public int macGenerate(byte[] mac) {
        if (macKey == null) {
            return BAD_STATE;
        }
        ByteArrayOutputStream padded = macData;
        if (macMode.mPadding == 1) {
            padded.write(0x80);
        }
        while (padded.size() % 8 != 0 || padded.size() == 0) {
            padded.write(0);
        }
        byte[] data = padded.toByteArray();
        byte[] block;
        if (macMode.mAlgorithm == 16) {
            byte[] out = des(Cipher.ENCRYPT_MODE, macKey, macIv, data);
            block = Arrays.copyOfRange(out, out.length - 8, out.length);
        } else {
            byte[] x = new byte[8];
            for (int i = 0; i < data.length; i++) {
                x[i % 8] ^= data[i];
            }
            block = des(Cipher.ENCRYPT_MODE, macKey, null, x);
        }
        System.arraycopy(block, 0, mac, 0, 8);
        macKey = null;
        return 0;
    }

    public int calculateDes(KeyHandle h, DesMode mode, byte[] iv, byte[] in, IntWraper outLen, byte[] out) {
        byte[] key = key(h);
        if (key == null) {
            return NO_KEY;
        }
        if (in.length % 8 != 0 || out.length < in.length) {
            return INVALID_PARAM;
        }
        byte[] result = des(mode.mOperation == 0 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key,
                mode.mChaining == 1 ? (iv != null ? iv : new byte[8]) : null, in);
        System.arraycopy(result, 0, out, 0, result.length);
        outLen.setIntValue(result.length);
        return 0;
    }

    /** The track data padded with zeros to whole blocks, 3DES: CBC from a zero IV in mode 1 (low byte), else ECB. */
    public int encryptMagTrackData(KeyHandle h, char mode, boolean refreshIv, byte[] track, IntWraper outLen,
            byte[] out) {
        byte[] key = key(h);
        if (key == null) {
            return NO_KEY;
        }
        if (mode > 0xFF) { // the mode of use is one character
            return INVALID_PARAM;
        }
        byte[] result = des(Cipher.ENCRYPT_MODE, key, mode == 1 ? new byte[8] : null,
                Arrays.copyOf(track, (track.length + 7) / 8 * 8));
        if (out.length < result.length) {
            return INVALID_PARAM;
        }
        System.arraycopy(result, 0, out, 0, result.length);
        outLen.setIntValue(result.length);
        return 0;
    }

    public int getRandom(int length, byte[] out) {
        byte[] random = new byte[length];
        new SecureRandom().nextBytes(random);
        System.arraycopy(random, 0, out, 0, length);
        return 0;
    }

    public int getPinpadInfo(PinpadInfo info) {
        return 0;
    }

    public int resetPinpad(PinpadCfg cfg) {
        return 0;
    }

    public int dispPinpad(int line, String text) {
        display.put(line, text);
        return 0;
    }

    /** Runs the entry on its own thread: a key event per key, then the block, an empty PIN, a cancel or a timeout. */
    public synchronized int startPinEntry(PinEntryEventListener listener, PinEntryCfg cfg) {
        if (entry != null) {
            return BUSY;
        }
        byte[] key = key(cfg.mKeyHandle);
        if (cfg.mMode == 0 && key == null) {
            return NO_KEY;
        }
        keys.clear();
        entry = new Thread(() -> runEntry(listener, cfg, key));
        entry.start();
        return 0;
    }

    /** The user presses keys: digits, ENTER, CANCEL or CLEAR; ignored while no entry runs. */
    public synchronized void pressKeys(String pressed) {
        if (entry != null) {
            pressed.chars().forEach(keys::add);
        }
    }

    public int injectPinEntryFuncKey(int code) {
        if (code != ENTER && code != CANCEL && code != CLEAR) {
            return INVALID_PARAM;
        }
        synchronized (this) {
            if (entry == null) {
                return BAD_STATE;
            }
            keys.add(code);
        }
        return 0;
    }

    public int cancelPinEntry(char initiation) {
        return injectPinEntryFuncKey(CANCEL);
    }

    private void runEntry(PinEntryEventListener listener, PinEntryCfg cfg, byte[] key) {
        byte[] lens = cfg.mPinLens != null ? cfg.mPinLens : new byte[] {4, 5, 6, 7, 8, 9, 10, 11, 12};
        int max = 0;
        for (byte len : lens) {
            max = Math.max(max, len);
        }
        StringBuilder pin = new StringBuilder();
        PinEntryEvent last = null;
        try {
            while (last == null) {
                Integer k = keys.poll(cfg.mTimeoutBetweenPinKeys, TimeUnit.SECONDS);
                if (k == null) {
                    last = event(3, pin.length(), null, 0);
                } else if (k >= '0' && k <= '9' && pin.length() < max) {
                    pin.append((char) (int) k);
                    listener.a(event(0, pin.length(), null, '*'));
                } else if (k == CLEAR) {
                    pin.setLength(0);
                    listener.a(event(0, 0, null, CLEAR));
                } else if (k == CANCEL) {
                    last = event(4, pin.length(), null, CANCEL);
                } else if (k == ENTER && allowed(lens, pin.length())) {
                    last = pin.length() == 0 ? event(5, 0, null, ENTER)
                            : event(1, pin.length(), block(cfg, key, pin.toString()), ENTER);
                }
            }
        } catch (InterruptedException e) {
            // closed during the entry: no more events
        }
        synchronized (this) {
            entry = null;
        }
        if (last != null) {
            listener.a(last);
        }
    }

    private static boolean allowed(byte[] lens, int len) {
        for (byte l : lens) {
            if (l == len) {
                return true;
            }
        }
        return false;
    }

    /** Mode 0: ISO 9564 format 0 (PIN field XOR card data) under the key, as '0'+nibble chars; else the digits. */
    private static byte[] block(PinEntryCfg cfg, byte[] key, String pin) {
        if (cfg.mMode != 0) {
            return pin.getBytes();
        }
        byte[] field = new byte[8];
        Arrays.fill(field, (byte) 0xFF);
        field[0] = (byte) pin.length();
        for (int i = 0; i < pin.length(); i++) {
            int shift = i % 2 == 0 ? 4 : 0;
            field[1 + i / 2] = (byte) (field[1 + i / 2] & ~(0xF << shift) | (pin.charAt(i) - '0') << shift);
        }
        for (int i = 0; cfg.mCardData != null && i < 8 && i < cfg.mCardData.length; i++) {
            field[i] ^= cfg.mCardData[i];
        }
        byte[] enc = des(Cipher.ENCRYPT_MODE, key, null, field);
        byte[] ascii = new byte[16];
        for (int i = 0; i < 16; i++) {
            ascii[i] = (byte) ('0' + (enc[i / 2] >> (i % 2 == 0 ? 4 : 0) & 0xF));
        }
        return ascii;
    }

    private static PinEntryEvent event(int state, int count, byte[] block, int keyCode) {
        PinEntryEvent event = new PinEntryEvent();
        event.mState = state;
        event.mPinNumInputed = count;
        event.mPinBlock = block;
        event.mKeyCode = keyCode;
        return event;
    }

    /** 3DES (a single or double key is extended to three parts), ECB or CBC when iv is given, no padding. */
    static byte[] des(int op, byte[] key, byte[] iv, byte[] data) {
        byte[] k = new byte[24];
        for (int i = 0; i < 24; i++) {
            k[i] = key[key.length == 16 && i >= 16 ? i - 16 : i % key.length];
        }
        try {
            Cipher cipher = Cipher.getInstance(iv == null ? "DESede/ECB/NoPadding" : "DESede/CBC/NoPadding");
            SecretKeySpec spec = new SecretKeySpec(k, "DESede");
            if (iv == null) {
                cipher.init(op, spec);
            } else {
                cipher.init(op, spec, new IvParameterSpec(iv));
            }
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
