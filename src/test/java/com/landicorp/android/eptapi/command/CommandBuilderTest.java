/*
 * Runs the v1 CommandBuilder against an in-process terminal and checks each call two ways: by what
 * the builder returns, and by what the kernel object fetched from the service recorded. setUp
 * installs the terminal service and connects ControllerClient before each test, and tearDown
 * disconnects it. Card events arrive asynchronously. A test starts a request, waits for the
 * kernel's event thread, then idles the main looper so the listener callbacks run. Each callback
 * appends one line to heard, and the tests compare that list as a whole.
 */
package com.landicorp.android.eptapi.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.landicorp.android.eptapi.card.CpuCardDriver;
import com.landicorp.android.eptapi.emv.AidInfo;
import com.landicorp.android.eptapi.emv.CapkFull;
import com.landicorp.android.eptapi.emv.EmvTagData;
import com.landicorp.android.eptapi.emv.TermCapability;
import com.landicorp.android.eptapi.emv.TermCurrencyParam;
import com.landicorp.android.eptapi.emv.TerminalConfig;
import com.landicorp.android.eptapi.ipc.ControllerClient;
import com.landicorp.android.eptapi.utils.ByteUtils;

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

import terminal.EmvCommands;
import terminal.TerminalHost;
import terminal.TerminalService;

/** Kernel v1 (CommandBuilder) and its card-event session against the terminal's EMV kernel. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommandBuilderTest {
    /** AidInfo keeps the AID name as text up to its first zero byte. */
    private static final byte[] AID = "A0000003330101".getBytes();
    /**
     * Every builder call below reaches the kernel installed in setUp through the connected
     * ControllerClient.
     */
    private final CommandBuilder builder = CommandBuilder.getInstance();
    private TerminalService service;
    private EmvCommands.KernelV1 kernel;
    /**
     * Callback log in arrival order; comparing the full list means an extra, missing or reordered
     * callback fails the test.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        service = TerminalHost.install();
        // The command is cast to the v1 kernel so tests can read what it stored (loads, capks,
        // tags) and steer it (cardPan, event).
        kernel = (EmvCommands.KernelV1) service.command(0xFF0002);
        // Connecting follows install, and each connect here is paired with the disconnect in
        // tearDown.
        ControllerClient.getInstance().connect(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        ControllerClient.getInstance().disconnect();
    }

    @Test
    public void parameterLoadsReachTheKernel() {
        TermCurrencyParam currency = new TermCurrencyParam();
        currency.setTransCur(new byte[] {1, 0x56});
        AidInfo aid = new AidInfo();
        aid.setAidName(AID);
        CapkFull capk = new CapkFull();
        capk.setIndex((byte) 3);
        // Each send returns 0 on success; all five must succeed before the stored bytes are
        // compared.
        assertEquals(0, builder.sendTermCurrency(currency));
        assertEquals(0, builder.sendTermConfig(new TerminalConfig()));
        assertEquals(0, builder.sendTermCapability(new TermCapability()));
        assertEquals(0, builder.sendAidList(Arrays.asList(aid)));
        assertEquals(0, builder.sendCapkFull(capk));
        // loads is read by parameter kind: entry 1 must hold the packed currency block byte for
        // byte, while entry 2, the terminal config, is checked only by its packed length.
        assertArrayEquals(currency.pack(), kernel.loads.get(1));
        assertEquals(new TerminalConfig().pack().length, kernel.loads.get(2).length);
        // The first stored CAPK must equal the packed key with index 3.
        assertArrayEquals(capk.pack(), kernel.capks.get(0));

        // receiveAidList fills the caller's list, so the AID loaded above comes back as its first
        // entry.
        List<AidInfo> listed = new ArrayList<>();
        assertEquals(0, builder.receiveAidList(listed));
        assertArrayEquals(AID, listed.get(0).getAidName());
    }

    /** The record's names run one tag off (cid holds the 8-byte AC, ac the TVR); sizes place them. */
    @Test
    public void tagDataComesBackAsEmvTagData() {
        byte[] ac = {1, 2, 3, 4, 5, 6, 7, 8};
        byte[] tvr = {0, 0, 0, (byte) 0x80, 0};
        byte[] appData = {7, 1, 1, 3, (byte) 0xA0, 0, 0};
        // The kernel answers tag requests from this map, keyed by tag name.
        kernel.tags.put("AC", ac);
        kernel.tags.put("TVR", tvr);
        kernel.tags.put("IssAppDt", appData);

        EmvTagData data = new EmvTagData();
        // Requesting tag 9F26 by number fills cid with the 8 AC bytes; ac is still five zero bytes
        // because nothing has filled it yet.
        assertEquals(0, builder.sendTagById(0x9F26, data));
        assertArrayEquals(ac, data.getCid());
        assertArrayEquals(new byte[5], data.getAc());
        // sendTagBytes takes the same kind of request as raw tag bytes, here 9F 10, and fills
        // appData with the issuer data.
        assertEquals(0, builder.sendTagBytes(new byte[] {(byte) 0x9F, 0x10}, data));
        assertArrayEquals(appData, data.getAppData());
        // receiveTagData fills the remaining fields: ac now holds the TVR and the TSI flag reads
        // 1.
        assertEquals(0, builder.receiveTagData(data));
        assertArrayEquals(tvr, data.getAc());
        assertEquals(1, data.getTsiFlag());
    }

    @Test
    public void textsAndControl() {
        StringBuffer version = new StringBuffer();
        // receiveHex appends the kernel's version text to the buffer.
        assertEquals(0, builder.receiveHex(version));
        assertEquals("EMV KERNEL V1 4.3", version.toString());
        assertEquals("请输入密码", builder.getTextByCode(1));
        assertEquals("请插卡或挥卡", builder.getText());

        // The state codes depend on call order: init gives 1, abort gives 2, and end returns to 0.
        builder.sendInit();
        assertEquals(1, builder.queryState());
        builder.sendAbort();
        assertEquals(2, builder.queryState());
        builder.sendEnd();
        assertEquals(0, builder.queryState());
    }

    @Test
    public void cardEventsAndCardInfoReachTheListener() throws Exception {
        AidInfo aid = new AidInfo();
        aid.setAidName(AID);
        // The AID list is loaded first so the card info can carry A0000003330101 back as its AID.
        builder.sendAidList(Arrays.asList(aid));
        CommandBuilder.CardEventListener listener = listener();

        // Two requests share one listener. The first yields onCardStart for slot 1 with the RFCARD
        // driver. The second yields onCardInfo with apdu type 2, the PAN, the AID text and the ATR
        // in hex. No other callback may fire.
        builder.startRequest(request("RFCARD"), listener);
        deliver();
        builder.startRequest(request("RFCARD"), listener);
        deliver();
        assertEquals(Arrays.asList("start 1 RFCARD", "info 2 6222020000000001 A0000003330101 3B6E0000"), heard);
    }

    @Test
    public void checkCancelDropsTheWaitingListener() throws Exception {
        kernel.cardPan = null;
        builder.startRequest(request("RFCARD"), listener());
        // checkCancel returns true while a listener is waiting and drops it.
        assertTrue(builder.checkCancel());
        // The test posts the card event itself, writing its five fields in order, and join waits
        // until the post completes.
        service.sendEvent(1537, p -> {
            p.writeInt(1);
            p.writeInt(1);
            p.writeInt(1);
            p.writeInt(2);
            p.writeString("RFCARD");
        }).join();
        // Draining the looper would run any posted callback; heard stays empty because the
        // listener is gone.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, heard.size());
        // With nothing left waiting, a second checkCancel returns false.
        assertFalse(builder.checkCancel());
    }

    /**
     * Joins the kernel's event thread and then drains the main looper, so every callback has run
     * before the caller asserts.
     */
    private void deliver() throws InterruptedException {
        kernel.event.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a request for amount 1234 in the given card category, with a TermCurrencyParam passed
     * as the card reader.
     */
    private static CommandBuilder.TransRequest request(String category) {
        CommandBuilder.TransRequest request = new CommandBuilder.TransRequest();
        request.setCardReader(new TermCurrencyParam());
        request.setAmount(1234);
        request.setCardCategory(category);
        return request;
    }

    /**
     * Each callback records a line naming itself; start and info lines also carry the values the
     * card tests assert on, and onEvent records nothing.
     */
    private CommandBuilder.CardEventListener listener() {
        return new CommandBuilder.CardEventListener() {
            @Override
            public void onCardInfo(int apduType, CommandBuilder.CardInfo card) {
                heard.add("info " + apduType + " " + card.getCardNo() + " "
                        + new String(card.getIccData().getAid()) + " " + ByteUtils.toHex(card.getAtr()));
            }

            @Override
            public void onCardStart(int cardSlot, CpuCardDriver driver) {
                heard.add("start " + cardSlot + " " + driver.getName());
            }

            @Override
            public void onCardDetect(int cardSlot, CpuCardDriver driver) {
                heard.add("detect");
            }

            @Override
            public void onCardApdu(int cardSlot, CpuCardDriver driver) {
                heard.add("apdu");
            }

            @Override
            public void onCardReset(int cardSlot, CpuCardDriver driver) {
                heard.add("reset");
            }

            @Override
            public void onCardClose(int cardSlot, CpuCardDriver driver) {
                heard.add("close");
            }

            @Override
            public void onCardPowerOff(int cardSlot, CpuCardDriver driver) {
                heard.add("off");
            }

            @Override
            public void onCardEject(int cardSlot, CpuCardDriver driver) {
                heard.add("eject");
            }

            @Override
            public void onEvent() {
            }
        };
    }
}
