/*
 * Drives Printer2 print jobs through a terminal host whose printer command records each job as a
 * list of text lines, and compares those lines with what the job body called. Each test wraps a
 * lambda in a Task and runs it with printNow or flushPrint. It then reads the recorded job, the
 * statuses the task was given, or its lost flag. Callbacks reach the task through the main looper,
 * so tests wait on the printer's event thread and idle the looper before asserting. setUp installs
 * the host and connects ControllerClient, and tearDown disconnects it.
 */
package com.landicorp.android.eptapi.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.landicorp.android.eptapi.device.Printer2.Align;
import com.landicorp.android.eptapi.device.Printer2.PrintStyle;
import com.landicorp.android.eptapi.ipc.ControllerClient;
import com.landicorp.android.eptapi.utils.QrCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import terminal.PrinterCommands;
import terminal.TerminalHost;

/** Print jobs on Printer2 against the terminal's printer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class Printer2Test {
    /**
     * Printer command on the freshly installed host; tests set its status and dies fields to shape
     * replies, and read lastJob and jobs to see what was sent.
     */
    private PrinterCommands.Printer device;

    @Before
    public void setUp() throws Exception {
        device = PrinterCommands.of(TerminalHost.install());
        ControllerClient.getInstance().connect(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        ControllerClient.getInstance().disconnect();
    }

    /**
     * Test job that runs one lambda as its body and records what Printer2 reports back: each
     * status in order, and whether onEvent fired.
     */
    static class Task extends Printer2.PrintTask {
        final Printer2.PrintAction body;
        final List<Integer> statuses = new ArrayList<>();
        /**
         * Set by onEvent; deadServiceFailsTheJob expects it when the service dies and no status
         * was reported.
         */
        boolean lost;

        Task(Printer2.PrintAction body) {
            this.body = body;
        }

        @Override
        public void onPrint(Printer2 printer) throws Exception {
            body.execute(printer);
        }

        @Override
        public void onStatus(int status) {
            statuses.add(status);
        }

        @Override
        public void onEvent() {
            lost = true;
        }
    }

    /**
     * Waits for the printer's event thread to end, then idles the main looper so callbacks queued
     * there run on this thread; idling first could find nothing queued yet and leave statuses
     * empty.
     */
    private void delivered() throws InterruptedException {
        device.event.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void printNowSendsEveryCommand() throws Exception {
        Task task = new Task(p -> {
            p.setStyle(PrintStyle.create(PrintStyle.ASCII_FONT_24X12, PrintStyle.ASCII_SCALE_2X2));
            p.printText("收款 A\n");
            p.printSizedText(24, "big");
            p.printStyledText(PrintStyle.createChinese(PrintStyle.CHINESE_FONT_16X16, PrintStyle.CHINESE_SCALE_2X1), "中");
            p.printTextAt(8, 16, "at");
            p.printAlignedTextAt(Align.RIGHT, 0, 4, "r");
            p.printLine("line");
            p.printAlignedText(Align.LEFT, "l");
            p.setCharSpacing(2);
            p.setBoldOn();
            p.printBitmapStream(10, RuntimeEnvironment.getApplication().getAssets().open("pay_wechat.bmp"));
            p.printBitmapData(0, 16, 8, new byte[8]);
            p.printQrCode(0, new QrCodeWriter("order-42", 2), 100);
            p.printAlignedQrCode(Align.RIGHT, new QrCodeWriter("order-42", 2), 100);
            p.printAlignedQrCode(Align.CENTER, new QrCodeWriter("", 2), 100);
            p.feedPaper(3);
            p.setGrayLevel(4);
            p.setInvertPrint(true);
            p.setBoldOff();
            p.setCutMode(1);
        });
        // The expected lines show this added action running before the body: "encoded head"
        // follows the density line and comes before the style line.
        task.addAction(p -> p.printEncodedText("head"));
        task.printNow();
        delivered();

        // Every job starts with "density 2" before any action. The empty QR code in the CENTER
        // call leaves no line, right alignment moves the same 104x100 code from x=0 to x=280, and
        // printLine shows up as a centered line.
        assertEquals(Arrays.asList("density 2", "encoded head", "style ascii=4x5 chinese=0x0 spacing=-1,-1 zoom=0",
                "text 收款 A\\n", "sized 24 big", "styled ascii=0x0 chinese=1x2 spacing=-1,-1 zoom=0 中",
                "at style=-1 type=-1 x=8 y=16 at", "align right x=0 y=4 r", "align center line", "align left l",
                "spacing 2", "bold 1", "image x=10 80x48", "qrcode x=0 104x100 order-42",
                "qrcode x=280 104x100 order-42", "feed 3", "gray 4", "invert 1", "bold 0", "cut 1"), device.lastJob());
        // One job, one status: the task is told 0 once.
        assertEquals(Arrays.asList(0), task.statuses);
    }

    @Test
    public void repeatBufferRepeatsAllButTheDensity() throws Exception {
        // repeatBuffer(2) replays the two earlier commands twice more, giving three copies of
        // "text x" and "feed 1" after a single density line.
        new Task(p -> {
            p.printText("x");
            p.feedPaper(1);
            p.repeatBuffer(2);
        }).printNow();
        assertEquals(Arrays.asList("density 2", "text x", "feed 1", "text x", "feed 1", "text x", "feed 1"),
                device.lastJob());
    }

    @Test
    public void statusIsReadAndReported() throws Exception {
        device.status = 0xF7;
        assertEquals(0xF7, Printer2.getInstance().readStatus());
        Task task = new Task(p -> p.printText("x"));
        // readStatus returns the raw status as set, but the task is told something else: with 0xE9
        // it gets 0, with 0xF0 it gets 0xF0, so the list ends as [0, 0xF0].
        for (int status : new int[] {0xE9, 0xF0}) {
            device.status = status;
            task.printNow();
            delivered();
        }
        assertEquals(Arrays.asList(0, 0xF0), task.statuses);
    }

    @Test
    public void flushPrintRunsOnThePrinterThread() throws Exception {
        // An array so the lambda, which runs on another thread, can store the thread name for the
        // check below.
        String[] thread = {null};
        Task task = new Task(p -> {
            thread[0] = Thread.currentThread().getName();
            p.printText("flush");
        });
        task.flushPrint(true);
        // flushPrint returns before the job is done, so the test polls until a status arrives.
        await(() -> !task.statuses.isEmpty());
        assertEquals("printer", thread[0]);
        // Index 1, because index 0 is the density line that every job starts with.
        assertEquals("text flush", device.lastJob().get(1));
    }

    @Test
    public void flushPrintTakesOverARunningFlush() throws Exception {
        CountDownLatch printing = new CountDownLatch(1);
        // The body spins until its thread is interrupted, so this job is still mid-print when the
        // second one is started.
        Task first = new Task(p -> {
            printing.countDown();
            while (!Thread.interrupted()) Thread.onSpinWait(); // prints until interrupted
            p.printText("first");
        });
        first.flushPrint(true);
        assertTrue(printing.await(5, TimeUnit.SECONDS));
        Task second = new Task(p -> p.printText("second"));
        second.flushPrint(true);
        await(() -> !second.statuses.isEmpty());
        // Only the second job's text is checked, as the first printed line of the last job.
        assertEquals("text second", device.lastJob().get(1));
    }

    @Test
    public void deadServiceFailsTheJob() throws Exception {
        // With dies set, the printer call fails. The task then gets onEvent and no status, and a
        // later printNow throws ParamFormatException.
        device.dies = true;
        Task task = new Task(p -> p.printText("x"));
        task.flushPrint(true);
        await(() -> task.lost);
        assertTrue(task.statuses.isEmpty());
        try {
            task.printNow();
            fail("dead");
        } catch (com.landicorp.android.eptapi.exception.ParamFormatException expected) {
        }
    }

    @Test
    public void failuresInAJobDropIt() throws Exception {
        try {
            // No job is running, so there is no buffer to print into and Printer2 throws
            // PrinterException.
            Printer2.getInstance().printText("outside a job");
            fail("no buffer");
        } catch (PrinterException expected) {
        }
        // The asset does not exist; printNow surfaces the FileNotFoundException wrapped in a
        // RuntimeException.
        Task missing = new Task(p -> p.printBitmapStream(0, RuntimeEnvironment.getApplication().getAssets().open("none.bmp")));
        try {
            missing.printNow();
            fail("missing asset");
        } catch (RuntimeException e) {
            assertTrue(e.getCause() instanceof FileNotFoundException);
        }
        // A PrinterException thrown by the body is not rethrown by printNow, so the test goes on.
        new Task(p -> {
            throw new PrinterException();
        }).printNow();
        // None of the three failures leaves a job on the device.
        assertTrue(device.jobs.isEmpty());
    }

    /**
     * Polls up to 500 times, 10 ms apart (about 5 s), idling the main looper each time so queued
     * callbacks can change the condition, then fails if it is still false.
     */
    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
