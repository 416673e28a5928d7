/*
 * Runs the v2 EmvProcessor against an in-process terminal. The tests cover struct wire sizes and
 * byte round trips, parameter and key loading, a full transaction, stopping a run, data exchange
 * and pass-through calls. setUp installs the service, casts its v2 command to KernelV2 for
 * inspection, connects ControllerClient and builds a processor bound to the inner Listener. During
 * a transaction the processor drives the Listener. Each callback logs a line in heard and resumes
 * the processor with the answer the next step needs, so the run advances callback by callback
 * until onTransResult releases the result latch. Callbacks may come off the test thread, so heard
 * is a synchronized list and the test waits on latches.
 */
package com.landicorp.android.eptapi.command.emv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.landicorp.android.eptapi.card.UserCardDriver;
import com.landicorp.android.eptapi.emv.CapkFull;
import com.landicorp.android.eptapi.emv.CapkKey;
import com.landicorp.android.eptapi.emv.EmvTagData;
import com.landicorp.android.eptapi.emv.ParamBase;
import com.landicorp.android.eptapi.emv.TermCurrencyParam;
import com.landicorp.android.eptapi.emv.TerminalConfig;
import com.landicorp.android.eptapi.emv2.*;
import com.landicorp.android.eptapi.ipc.ControllerClient;
import com.landicorp.android.eptapi.utils.ByteSequence;
import com.landicorp.android.eptapi.utils.ByteUtils;
import com.landicorp.android.eptapi.utils.BytePackable;
import com.landicorp.android.eptapi.utils.ParamPair;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import terminal.EmvCommands;
import terminal.TerminalHost;
import terminal.TerminalService;

/** Kernel v2 (EmvProcessor) against the terminal's EMV kernel. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EmvProcessorTest {
    /**
     * Eight-byte AID, which shows up in the logged lines as A000000333010101.
     */
    private static final byte[] AID = {(byte) 0xA0, 0, 0, 3, 0x33, 1, 1, 1};
    private TerminalService service;
    private EmvCommands.KernelV2 kernel;
    private EmvProcessor processor;
    /**
     * Written by the callbacks and read by the test thread, so access is synchronized.
     */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<>());
    /**
     * Each latch starts at 1, so a single onAidList or onTransResult call releases the waiting
     * test.
     */
    private final CountDownLatch aidList = new CountDownLatch(1);
    private final CountDownLatch result = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        service = TerminalHost.install();
        kernel = (EmvCommands.KernelV2) service.command(0xFF0003);
        ControllerClient.getInstance().connect(RuntimeEnvironment.getApplication());
        // The processor is built after connect, so the kernel can be reached as soon as any test
        // calls it.
        processor = new EmvProcessor(RuntimeEnvironment.getApplication(), new UserCardDriver(), new Listener());
    }

    @After
    public void tearDown() {
        ControllerClient.getInstance().disconnect();
    }

    @Test
    public void structsPackToTheirWireSizes() {
        // Struct instances and their expected packed sizes pair by index; the assertion message
        // names the class so a mismatch shows which struct drifted.
        BytePackable[] structs = {new AccumulatedAmountInfo(), new AidConfig(), new AidRecord(),
                new CaKeyIndex(), new CaPublicKey(), new CaPublicKey2(), new CardAidInfo(),
                new CardTransData(), new ContactlessLimits(), new CvmResult(), new EcTransLog(),
                new KernelAid(), new MessageInfo(), new OfflinePinState(), new OnlineResponse(),
                new TerminalLimits(), new TerminalParams(), new TransRequestInfo(),
                new TransactionData(), new PackedRecord(), new EmvTagData()};
        int[] sizes = {12, 73, 17, 9, 292, 267, 301, 744, 30, 44, 110, 35, 33, 34, 544, 27, 148,
                321, 125, 145, 176};
        for (int i = 0; i < structs.length; i++) {
            assertEquals(structs[i].getClass().getSimpleName(), sizes[i], structs[i].pack().length);
        }
        TerminalParams params = new TerminalParams();
        // A 2-byte rfu sets the int length field checked at offset 44 below to 2.
        params.setRfu(new byte[] {9, 9});
        CardTransData card = new CardTransData();
        card.setTlvData(new byte[] {(byte) 0x9F, 2});
        // Packing and then unpacking must keep both the length and the content of the 2-byte TLV
        // data.
        card.unpack(card.pack());
        assertArrayEquals(new byte[] {(byte) 0x9F, 2}, card.getTlvData());
        assertEquals(2, params.pack()[44]); // RFULen: an int after 42 bytes, aligned to 44
    }

    @Test
    public void longKeysAndDataReadBackWhole() {
        // A 248-byte key whose last byte is 7: a field that cut the key short would lose that
        // nonzero tail and fail the equality.
        byte[] key = new byte[248];
        key[247] = 7;
        CaPublicKey caKey = new CaPublicKey();
        caKey.setModulus(key);
        caKey.unpack(caKey.pack());
        CaPublicKey2 caKey2 = new CaPublicKey2();
        caKey2.setPubKey(key);
        CapkFull full = new CapkFull();
        full.setMod(key);
        CapkKey capk = new CapkKey();
        capk.setPubKey(key);
        TransRequestInfo request = new TransRequestInfo();
        // Long variable-length fields must read back at their full 200 bytes.
        request.setTlv(new byte[200]);
        CardTransData card = new CardTransData();
        card.setMsdt1Data(new byte[200]);
        CardAidInfo aidInfo = new CardAidInfo();
        aidInfo.setRfu(new byte[200]);
        TerminalConfig config = new TerminalConfig();
        config.setTDOL(new byte[200]);
        config.setDDOL(new byte[200]);
        for (byte[] read : new byte[][] {caKey.getModulus(), caKey2.getPubKey(), full.getMod(),
                capk.getPubKey()}) {
            assertArrayEquals(key, read);
        }
        for (byte[] read : new byte[][] {request.getTlv(), card.getMsdt1Data(), aidInfo.getRfu(),
                config.getTDOL(), config.getDDOL()}) {
            assertEquals(200, read.length);
        }
        // The merchant name reads back as hex of its bytes: "AB" is 41 42, giving "4142".
        config.setMerchantName("AB".getBytes());
        assertEquals("4142", config.getMerchantName());
        TermCurrencyParam currency = new TermCurrencyParam();
        byte[] code = {1, 0x56};
        currency.setRefCurCode(code);
        // Changing the caller's array after setting it leaves the stored code at 01 56.
        code[1] = 0;
        assertArrayEquals(new byte[] {1, 0x56}, currency.getRefCurCode());
        ParamBase param = new ParamBase();
        param.setName("A000000333");
        // copy must carry the name over.
        assertEquals("A000000333", param.copy().getName());
    }

    @Test
    public void terminalParamsAndLimits() {
        TerminalParams params = new TerminalParams();
        params.setTerminalType((byte) 0x22);
        assertEquals(0, processor.setTerminalParams(params));
        assertEquals(0, processor.setContactlessLimits(new ContactlessLimits()));
        assertEquals(0, processor.setTerminalLimits(new TerminalLimits()));
        // Terminal params land in load slot 2 with the terminal type as the first byte. Slot 3
        // holds 30 bytes, the packed size of ContactlessLimits.
        assertEquals(0x22, kernel.loads.get(2)[0]);
        assertEquals(30, kernel.loads.get(3).length);
        assertEquals(1, kernel.callerId);
    }

    @Test
    public void aidsAndCaKeys() {
        AidConfig aid = new AidConfig();
        aid.setAid(AID);
        CaPublicKey key = new CaPublicKey();
        key.setIndex((byte) 3);
        CaKeyIndex index = new CaKeyIndex();
        index.setIndex((byte) 3);
        // Loading and storing the same AID, then setting two CA keys, makes the kernel report 2
        // AIDs and 2 CAPKs.
        assertEquals(0, processor.load(aid.pack(), true));
        assertEquals(0, processor.store(aid.pack()));
        assertEquals(0, processor.setCaPublicKey(key));
        assertEquals(0, processor.setCaPublicKey2(new CaPublicKey2(), new ParcelPayload()));
        assertEquals("EMV L2 2 AID 2 CAPK", processor.getText());
        // clear empties only the AIDs; the text afterwards still reports 2 CAPKs.
        assertEquals(0, processor.clear());
        assertEquals(0, processor.addCaKeyIndex(index));
        // The key-index calls change kernel.keyIndexes: add gives 1 entry, remove takes it out,
        // and clear empties the list after one more add.
        assertEquals(1, kernel.keyIndexes.size());
        assertEquals(0, processor.removeCaKeyIndex(index));
        processor.addCaKeyIndex(index);
        assertEquals(0, processor.clearCaKeyIndex());
        assertEquals(0, kernel.keyIndexes.size());
        assertEquals("EMV L2 0 AID 2 CAPK", processor.getText());
    }

    @Test
    public void transactionRunsToTheResultAndIsLogged() throws Exception {
        AidConfig aid = new AidConfig();
        aid.setAid(AID);
        processor.load(aid.pack(), true);
        CaPublicKey key = new CaPublicKey();
        key.setIndex((byte) 3);
        processor.setCaPublicKey(key);

        // start returns at once and the run continues through the Listener, so the test waits up
        // to 5 seconds for the result latch.
        assertEquals(0, processor.start(record()));
        assertTrue(result.await(5, TimeUnit.SECONDS));
        // Expected order: AID list with 1 loaded AID, message 16, card PAN, CVM 1 with 3 tries,
        // offline PIN 1234 checked against key 3, then result code 0 with AC type 0x40, balance
        // 8766 and TLV 9F02 carrying amount 1234.
        assertEquals(List.of("aids true 1 A000000333010101", "message 16 A000000333010101",
                "card 6222020000000001", "cvm 1 3", "pin 3 1234 key 3",
                "result 0 40 000000008766 9F0206000000001234"), heard);

        List<TransRequestInfo> logs = new ArrayList<>();
        // The run leaves a log for the AID whose amount matches the request, 000000001234.
        assertEquals(0, processor.readLogs(AID, logs));
        assertEquals("000000001234", ByteUtils.toHex(logs.get(0).getAmount()));
        List<EcTransLog> ecLogs = new ArrayList<>();
        assertEquals(0, processor.readEcLogs(AID, ecLogs));
        // The EC log holds the balance before (000000010000) and after (000000008766), joined here
        // as one hex string.
        assertEquals("000000010000000000008766", ByteUtils.toHex(ecLogs.get(0).getPreValue())
                + ByteUtils.toHex(ecLogs.get(0).getAftValue()));
    }

    @Test
    public void stopEndsTheRun() throws Exception {
        // The "stop" entry makes onAidList skip its resume, so the run halts at AID selection.
        heard.add("stop");
        assertEquals(0, processor.start(record()));
        // stop is called only after the AID list has arrived, so the run is paused when it ends.
        assertTrue(aidList.await(5, TimeUnit.SECONDS));
        assertEquals(0, processor.stop());
        // An event posted after stop must reach no callback, leaving heard at exactly "stop" and
        // the AID line.
        service.sendEvent(0x602, p -> {
            p.writeInt(1);
            p.writeInt(5);
        }).join();
        assertEquals(2, heard.size());
    }

    @Test
    public void dataExchangeAndBalance() {
        ByteSequence apdu = new ByteSequence();
        apdu.setData(new byte[] {0, (byte) 0xB2, 1, 0x0C});
        // exchangeBuffer replaces the APDU with the response, which here echoes the command and
        // appends status 9000.
        assertEquals(0, processor.exchangeBuffer(apdu));
        assertEquals("00B2010C9000", apdu.toHex());
        assertEquals(0, processor.writeBytes(new byte[] {5, 6}));
        ByteSequence read = new ByteSequence();
        // readBuffer returns the bytes passed to writeBytes.
        assertEquals(0, processor.readBuffer(read));
        assertEquals("0506", read.toHex());
        ByteSequence balance = new ByteSequence();
        assertEquals(0, processor.getBalance(balance));
        assertEquals("000000010000", balance.toHex());
        ByteSequence data = new ByteSequence();
        data.setData(new byte[0]);
        // Reading balance data through transactData fills the empty sequence with the same value
        // getBalance returned.
        assertEquals(0, processor.transactData(EmvProcessor.MODE_READ_DATA, EmvProcessor.DATA_BALANCE, data));
        assertEquals("000000010000", data.toHex());
        CardTransData card = new CardTransData();
        // setCardTransData fills the caller's struct, here with the card PAN.
        assertEquals(0, processor.setCardTransData(card));
        assertEquals("6222020000000001", ByteUtils.toHex(card.getPan()));
    }

    @Test
    public void versionTextAndPassThrough() {
        StringBuilder version = new StringBuilder();
        assertEquals(0, processor.getVersion(version));
        assertEquals("EMV L2 KERNEL V2.1", version.toString());
        // Values set by tag, as a ParamPair or as a hex string, read back through queryHex as the
        // same hex.
        assertEquals(0, processor.sendParams(1, new ParamPair("9F1A", new byte[] {1, 0x56})));
        assertEquals(0, processor.sendHex(0xDF01, "0102"));
        ByteSequence out = new ByteSequence();
        assertEquals(0, processor.queryHex("9F1A", out));
        assertEquals("0156", out.toHex());
        assertEquals(0, processor.queryHex("DF01", out));
        assertEquals("0102", out.toHex());
        // register hands the driver to the kernel, which keeps its name.
        assertEquals(0, processor.register(new UserCardDriver("SAM1CARD")));
        assertEquals("SAM1CARD", kernel.driver);
    }

    /**
     * A record with a 6-byte amount that reads as 000000001234 in hex.
     */
    private static PackedRecord record() {
        PackedRecord record = new PackedRecord();
        record.getPayload().setAmount(new byte[] {0, 0, 0, 0, 0x12, 0x34});
        return record;
    }

    /** Resumes the run the way an app does: select the first AID, go on, enter PIN 1234. */
    private class Listener implements EmvProcessor.EmvListener {
        @Override
        public void onNotify(int type) {
            heard.add("notify " + type);
        }

        @Override
        public void onAidList(boolean loaded, List<AidConfig> aidList, byte[] cardAidList) {
            heard.add("aids " + loaded + " " + aidList.size() + " " + ByteUtils.toHex(cardAidList));
            // Counts down before deciding to resume, so stopEndsTheRun is released even when
            // resume is skipped.
            EmvProcessorTest.this.aidList.countDown();
            if (!heard.contains("stop")) {
                // Resumes with the first configured AID, the selection the kernel continues with.
                processor.resume(aidList.get(0).getAid());
            }
        }

        @Override
        public void onMessage(MessageInfo message) {
            heard.add("message " + message.getMessageId() + " " + ByteUtils.toHex(message.getData()));
            // A null byte array resumes without data.
            processor.resume((byte[]) null);
        }

        @Override
        public void onCardTransData(CardTransData params) {
            heard.add("card " + ByteUtils.toHex(params.getPan()));
            processor.resume((byte[]) null);
        }

        @Override
        public void onCvmResult(CvmResult cvm) {
            heard.add("cvm " + cvm.getCvm() + " " + cvm.getPinTries());
            // The PIN typed here is the plainPin that onVerifyOfflinePin later logs.
            OfflinePinState pin = new OfflinePinState();
            pin.setOfflinePin("1234".getBytes());
            processor.resume(pin);
        }

        @Override
        public void onVerifyOfflinePin(int leftTimes, byte[] plainPin, CaPublicKey key, ProcessResult response) {
            heard.add("pin " + leftTimes + " " + new String(plainPin) + " key " + key.getIndex());
            // Result 0 with status word 90 00 reports the offline PIN as verified, which lets the
            // run go on to a result.
            response.setResult(0);
            response.setStatusWordBytes(0x90, 0x00);
        }

        @Override
        public void onTransResult(int code, CardTransData card) {
            // Logs the code, the AC type in hex, the balance and the TLV data, then releases the
            // waiting test.
            heard.add("result " + code + " " + Integer.toHexString(card.getAcType()) + " "
                    + ByteUtils.toHex(card.getBalance()) + " " + ByteUtils.toHex(card.getTlvData()));
            result.countDown();
        }

        @Override
        public void onData(int type, byte[] data) {
            heard.add("data");
        }

        @Override
        public void onKernelAid(KernelAid info) {
            heard.add("kernel aid");
        }

        @Override
        public void onCardAidInfo(CardAidInfo info) {
            heard.add("card aid");
        }

        @Override
        public void onRawData(int type, byte[] data) {
            heard.add("raw");
        }
    }
}
