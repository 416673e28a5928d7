/*
 * Drives a Landi Printer2 print task, leaving two callbacks for a subclass to supply. The whole
 * instance shares one anonymous PrintTask. The constructor adds an action to it, printTitle and
 * printHello add text actions, and print() starts it with printNow. onPrint writes a fixed sample
 * receipt with several text styles, three QR codes, aligned text and an image from the app's
 * assets. The task reports back through onStatus and onEvent, which call onPrintMessage and
 * onPrintFinished.
 */
package com.quavarel.shangyunke;

import android.content.Context;
import android.widget.Toast;

import com.landicorp.android.eptapi.device.Printer2;
import com.landicorp.android.eptapi.utils.QrCodeWriter;

import java.io.InputStream;

public abstract class BasePrinter {

    /**
     * The one task every method here works on; the constructor, printTitle and printHello all add
     * their actions to it.
     */
    private final Printer2.PrintTask printTask = new Printer2.PrintTask() {

        @Override
        public void onPrint(Printer2 printer) throws Exception {
            Printer2.PrintStyle format = new Printer2.PrintStyle();
            format.setAsciiFont(Printer2.PrintStyle.ASCII_FONT_24X8);
            format.setAsciiScale(Printer2.PrintStyle.ASCII_SCALE_2X1);
            printer.setStyle(format);
            printer.printText("          Landi Pay\n");
            // One PrintStyle object is reused: after the 2X1 heading it is set back to 1X1 and
            // passed to setStyle again for the body lines.
            format.setAsciiScale(Printer2.PrintStyle.ASCII_SCALE_1X1);
            printer.setStyle(format);
            printer.printText("--Public utility bill payment receipt--\n");

            printer.printText("\n");
            printer.printText("Transaction : Repayment\n");
            printer.printText("Credit Card No.: XXXX XXXX XXXX XXXX\n");
            printer.printText("Term No.: 2200306\n");
            printer.printText("Amount: RMB 100.00\n");
            printer.printText("Reference No.: 191017234668\n");

            printer.printText("\n");
            printer.printText("---The Client Stub---\n");

            format.setChineseScale(Printer2.PrintStyle.CHINESE_SCALE_1X1);
            format.setChineseFont(Printer2.PrintStyle.CHINESE_FONT_24X24);
            printer.printText("---测试测试---\n");

            printer.printText("\n");
            printer.printTextDefault("01234567890123456789");

            printer.printQrCode(0, new QrCodeWriter("sdafsadf", 2), 100);
            printer.printAlignedQrCode(Printer2.Align.CENTER, new QrCodeWriter("landi", 2), 124);
            printer.printAlignedQrCode(Printer2.Align.RIGHT, new QrCodeWriter("landi", 2), 124);

            printer.printAlignedText(Printer2.Align.CENTER, "------landicorp------\n");
            printer.printAlignedText(Printer2.Align.RIGHT, "www.landicorp.com\n");

            // The asset stream is closed in finally, so it is released even when
            // printBitmapStreamAligned throws; that exception still propagates out of onPrint.
            InputStream stream = context.getAssets().open("pay_alipay.jpg");
            try {
                printer.printBitmapStreamAligned(Printer2.Align.CENTER, stream);
            } finally {
                stream.close();
            }

            printer.feedPaperReverse(5);
        }

        // The task's end event goes to the subclass's onPrintFinished, the same hook print() calls
        // when printNow rejects its parameters.
        @Override
        public void onEvent() {
            onPrintFinished();
        }

        @Override
        public void onStatus(int status) {

            // Status 0 counts as success; any other value is shown as a long toast and also sent
            // to onPrintMessage with the "PRINT ERR - " prefix.
            if (status == 0) {
                onPrintMessage("PRINT SUCCESS END ");
            } else {
                Toast.makeText(context, getErrorMessage(status), Toast.LENGTH_LONG).show();
                onPrintMessage("PRINT ERR - " + getErrorMessage(status));
            }
        }

        // Maps a status code to fixed English text; a code not listed, such as 999, yields
        // "unknown error (999)".
        public String getErrorMessage(int status) {
            switch (status) {

                case 243:
                    return "Overheat";
                case 225:
                    return "Low voltage protect";
                case 224:
                    return "Printer head lift";
                case 227:
                    return "Low temperature protect";
                case 247:
                    return "The printer is busy";
                case 230:
                    return "The printer power is open";
                case 238:
                    return "paper got jammed";
                case 240:
                    return "Paper-out, the operation is invalid this time";
                case 244:
                    return "Paper-out, permit the latter operation";
                case 245:
                    return "The operation buffer mode position is out of range";
                case 248:
                    return "Black label detection to black signal";
                case 246:
                    return "Black mark not found";
                case 252:
                    return "Automatic positioning did not find the alignment position, the paper back to its original position";
                case 242:
                    return "Hardware fault, can not find HP signal";
                case 251:
                    return "The printer core fault (too fast or too slow)";
                default:
                    return "unknown error (" + status + ")";
            }
        }

    };

    /**
     * Used by the task for asset access and toasts; protected so subclasses can reach it too.
     */
    protected Context context;
    private OrderInfo printJob;

    public BasePrinter(Context context) {
        this.context = context;
        // This action is added in the constructor, so it is on the task before any printTitle or
        // printHello action.
        printTask.addAction(new Printer2.PrintAction() {
            @Override
            public void execute(Printer2 printer) throws Exception {
                printer.setInvertPrint(true);
                printer.setCutMode(1);
            }
        });
    }

    public void print() {
        try {
            // Only ParamFormatException is handled here: it is logged and onPrintFinished is still
            // called, so the subclass gets its finish callback.
            printTask.printNow();
        } catch (com.landicorp.android.eptapi.exception.ParamFormatException e) {
            e.printStackTrace();
            onPrintFinished();
        }
    }

    public void printTitle() {
        // Each call adds one more action to the shared task instead of printing at once; print()
        // is what starts the task.
        printTask.addAction(new Printer2.PrintAction() {
            @Override
            public void execute(Printer2 printer) throws Exception {
                printer.setStyle(Printer2.PrintStyle.create(Printer2.PrintStyle.ASCII_FONT_16X8, Printer2.PrintStyle.ASCII_SCALE_2X1));
                printer.ringBell();
                printer.printLine("This is the title you add!");
                printer.sendBackspace();
                printer.printText("\n");
            }
        });
    }

    public void printHello() {
        // Same pattern as printTitle, but with the ASCII_SCALE_2X1_SP scale and no bell or
        // backspace.
        printTask.addAction(new Printer2.PrintAction() {
            @Override
            public void execute(Printer2 printer) throws Exception {
                printer.setStyle(Printer2.PrintStyle.create(Printer2.PrintStyle.ASCII_FONT_16X8, Printer2.PrintStyle.ASCII_SCALE_2X1_SP));
                printer.printLine("Hello world!");
                printer.printText("\n");
            }
        });
    }

    public void setPrintJob(OrderInfo orderInfo) {
        this.printJob = orderInfo;
    }

    protected abstract void onPrintMessage(String message);

    /**
     * Called from onEvent and from the catch in print(), so it can run without onStatus having run
     * first.
     */
    protected abstract void onPrintFinished();

}
