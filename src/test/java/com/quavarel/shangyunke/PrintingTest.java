/*
 * Prints the app's receipt and sample page on the terminal printer from TerminalHost and compares
 * the commands the device recorded. ControllerClient connects before each test and disconnects
 * after. printReceipt and printSample build anonymous subclasses whose callbacks add messages to
 * results and count calls in initialized; delivered then waits for the device's event thread and
 * idles the main looper so posted callbacks have run. Setting device.status or device.dies drives
 * the failure cases.
 */
package com.quavarel.shangyunke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.landicorp.android.eptapi.ipc.ControllerClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import terminal.PrinterCommands;
import terminal.TerminalHost;

/** The app's receipts (ReceiptPrinter, BasePrinter) on the terminal's printer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PrintingTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Messages the printer reported back, in order.
     */
    private final List<String> results = new ArrayList<>();
    /**
     * Counts calls to initialize or onPrintFinished, so the failure tests can tell how many jobs
     * reached them.
     */
    private int initialized;
    private PrinterCommands.Printer device;

    @Before
    public void setUp() throws Exception {
        device = PrinterCommands.of(TerminalHost.install());
        ControllerClient.getInstance().connect(context);
    }

    @After
    public void tearDown() {
        ControllerClient.getInstance().disconnect();
    }

    /** As MainActivity joins it: an anonymous subclass filling the abstract methods. */
    private void printReceipt(String payMethod) throws InterruptedException {
        OrderInfo order = new OrderInfo();
        order.setMerchantName("小店");
        order.setPayTime("2024-05-01 12:00");
        order.setAmount("12.50");
        order.setOrderNo("NO123");
        order.setStatus("已支付");
        order.setPayMethod(payMethod);
        order.setQrCode("https://pay.example/o/NO123");
        ReceiptPrinter printer = new ReceiptPrinter(context) {
            @Override
            protected void onPrintResult(String msg) {
                results.add(msg);
            }

            @Override
            protected void initialize() {
                initialized++;
            }
        };
        printer.setPayInfo(order);
        printer.print();
        delivered();
    }

    private void printSample() throws InterruptedException {
        new BasePrinter(context) {
            @Override
            protected void onPrintMessage(String message) {
                results.add(message);
            }

            @Override
            protected void onPrintFinished() {
                initialized++;
            }
        }.print();
        delivered();
    }

    private void delivered() throws InterruptedException {
        // Joins only when the device has an event thread; the looper is idled either way so
        // results posted to the main thread arrive.
        if (device.event != null) {
            device.event.join();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void receiptPrintsTheOrder() throws Exception {
        printReceipt(OrderInfo.PAY_TYPE_ALIPAY);
        // One receipt: device setup, the pay-method image, six text lines each ending \n\n except
        // the last, the order QR code, the centred slogan and the signature block. Every x here is
        // (384 − width) / 2, e.g. (384 − 96) / 2 = 144 and (384 − 248) / 2 = 68.
        assertEquals(Arrays.asList("density 2", "invert 1", "cut 1",
                "style ascii=5x2 chinese=0x0 spacing=-1,-1 zoom=0", "image x=144 96x48", "feed back 1",
                "style ascii=5x1 chinese=2x1 spacing=-1,-1 zoom=0",
                "text 商户名称: 小店\\n\\n", "text 支付时间: 2024-05-01 12:00\\n\\n", "text 支付金额: 12.50\\n\\n",
                "text 订 单 号: NO123\\n\\n", "text 交易状态: 已支付\\n\\n", "text 支付方式: 支付宝\\n", "feed back 1",
                "qrcode x=68 248x248 https://pay.example/o/NO123", "align center 扫一扫，有惊喜等您哦\\n", "feed back 1",
                "text 签    名:", "feed back 2", "text -----------------------------\\n", "feed back 2"), device.lastJob());
        assertEquals(Arrays.asList("打印成功"), results);
    }

    @Test
    public void payMethodPicksNameAndImage() throws Exception {
        // "2" prints 微信 and "3" 会员卡, while "4" and null both print 现金 with the 64-wide image; job
        // entry 4 is the image and entry 12 the pay-method line.
        String[][] cases = {{"2", "微信", "image x=152 80x48"}, {"3", "会员卡", "image x=160 64x48"},
                {"4", "现金", "image x=160 64x48"}, {null, "现金", "image x=160 64x48"}};
        for (String[] c : cases) {
            printReceipt(c[0]);
            assertEquals(c[2], device.lastJob().get(4));
            assertEquals("text 支付方式: " + c[1] + "\\n", device.lastJob().get(12));
        }
    }

    @Test
    public void receiptFailuresAreReported() throws Exception {
        // With this status the receipt reports only 打印异常: followed by the device's error text.
        device.status = 0xF0;
        printReceipt(OrderInfo.PAY_TYPE_WECHAT);
        assertEquals(Arrays.asList("打印异常:Paper-out, the operation is invalid this time"), results);
        device.dies = true;
        printReceipt(OrderInfo.PAY_TYPE_WECHAT);
        // initialized is 1 after both failing prints, so only one of them reached initialize.
        assertEquals(1, initialized);
    }

    @Test
    public void samplePrintsWithQrCodesAndImage() throws Exception {
        printSample();
        List<String> lines = device.lastJob();
        // The sample job has 25 commands; only the last 8 are compared: text at a position, three
        // QR codes, two aligned lines, the image and the final feed.
        assertEquals(25, lines.size());
        assertEquals(Arrays.asList("at style=-1 type=-1 x=-1 y=-1 01234567890123456789",
                "qrcode x=0 104x100 sdafsadf", "qrcode x=128 128x124 landi", "qrcode x=256 128x124 landi",
                "align center ------landicorp------\\n", "align right www.landicorp.com\\n", "image x=144 96x40",
                "feed back 5"), lines.subList(17, 25));
        assertEquals(Arrays.asList("PRINT SUCCESS END "), results);

        device.status = 0xE0;
        // This status makes the sample show a toast and report PRINT ERR with the same text,
        // results' second entry after the first run's success.
        printSample();
        assertEquals("Printer head lift", ShadowToast.getTextOfLatestToast());
        assertEquals("PRINT ERR - Printer head lift", results.get(1));
        device.dies = true;
        printSample();
        // Across all three sample prints onPrintFinished ran once.
        assertEquals(1, initialized);
    }
}
