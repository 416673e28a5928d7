/*
 * Prints a payment receipt through one reusable Printer2.PrintTask per instance. The constructor
 * queues an action that turns on invert print and sets cut mode 1. Callers then call setPayInfo,
 * may queue the sample actions, and call print() to run the task. onPrint lays out the receipt
 * from the OrderInfo, and onStatus turns the printer status into a message for the subclass's
 * onPrintResult. context, getContext() and initialize() come from BaseToaster.
 */
package com.quavarel.shangyunke;

import android.content.Context;

import com.landicorp.android.eptapi.device.Printer2;
import com.landicorp.android.eptapi.utils.QrCodeWriter;

import java.io.InputStream;

/**
 * 打印小票
 */
public abstract class ReceiptPrinter extends BaseToaster {
    /**
     * Must be set before print(), because onPrint reads every field from it.
     */
    private OrderInfo payInfo;

    /**
     * Actions added by the constructor and by the sample methods all go onto this single task.
     */
    private Printer2.PrintTask printTask = new Printer2.PrintTask() {
        @Override
        public void onPrint(Printer2 printer) throws Exception {
            String payMethodName;
            String payMethodPic;

            // One style object is reused. Later edits to it take effect only when setStyle is
            // called again, as happens before the text block.
            Printer2.PrintStyle printStyle = new Printer2.PrintStyle();
            printStyle.setAsciiFont(Printer2.PrintStyle.ASCII_FONT_24X8);
            printStyle.setAsciiScale(Printer2.PrintStyle.ASCII_SCALE_2X1);
            printer.setStyle(printStyle);

            // Example: payMethod "3" gives the member card label, while "4", null or any unmatched
            // code falls to the cash branch. Member card and cash print the same bitmap.
            if (OrderInfo.PAY_TYPE_ALIPAY.equals(payInfo.getPayMethod())) {
                payMethodName = context.getString(R.string.pay_alipay);
                payMethodPic = "pay_alipay.bmp";
            } else if (OrderInfo.PAY_TYPE_WECHAT.equals(payInfo.getPayMethod())) {
                payMethodName = context.getString(R.string.pay_wechat);
                payMethodPic = "pay_wechat.bmp";
            } else if (OrderInfo.PAY_TYPE_MEMBER_CARD.equals(payInfo.getPayMethod())) {
                payMethodName = context.getString(R.string.pay_member_card);
                payMethodPic = "pay_qiangoudan.bmp";
            } else {
                payMethodName = context.getString(R.string.pay_cash);
                payMethodPic = "pay_qiangoudan.bmp";
            }

            //打印支付方式图片
            InputStream is = getContext().getAssets().open(payMethodPic);
            try {
                printer.printBitmapStreamAligned(Printer2.Align.CENTER, is);
            } finally {
                is.close();
            }
            printer.feedPaperReverse(1);
            // Changes only the object; the setStyle call below applies it along with the Chinese
            // font settings.
            printStyle.setAsciiScale(Printer2.PrintStyle.ASCII_SCALE_1X1);

            printStyle.setChineseScale(Printer2.PrintStyle.CHINESE_SCALE_1X1);
            printStyle.setChineseFont(Printer2.PrintStyle.CHINESE_FONT_24X24);
            printer.setStyle(printStyle);
            // Fields are printed verbatim, and a null field prints as "null" through string
            // concatenation.
            printer.printText("商户名称: " + payInfo.getMerchantName() + "\n\n");
            printer.printText("支付时间: " + payInfo.getPayTime() + "\n\n");
            printer.printText("支付金额: " + payInfo.getAmount() + "\n\n");
            printer.printText("订 单 号: " + payInfo.getOrderNo() + "\n\n");
            printer.printText("交易状态: " + payInfo.getStatus() + "\n\n");
            printer.printText("支付方式: " + payMethodName + "\n");

            printer.feedPaperReverse(1);
            //二维码
            printer.printAlignedQrCode(Printer2.Align.CENTER,
                    new QrCodeWriter(payInfo.getQrCode(), 2),
                    200 + 2 * 24);
            printer.printAlignedText(Printer2.Align.CENTER, "扫一扫，有惊喜等您哦\n");

            printer.feedPaperReverse(1);
            printer.printText("签    名:");

            printer.feedPaperReverse(2);
            printer.printText("-----------------------------\n");

            printer.feedPaperReverse(2);
        }

        @Override
        public void onEvent() {
            // Calls the superclass initialize(), which print() also calls when printNow rejects
            // its parameters.
            initialize();
        }

        @Override
        public void onStatus(int status) {
            // Status 0 counts as success. Every other code is reported with text from
            // getPrinterErrorText.
            if (status == 0) {
                onPrintResult("打印成功");
            } else {
                onPrintResult("打印异常:" + getPrinterErrorText(status));
            }
        }

        // Maps known status codes to fixed English text. Any other code falls to the default; for
        // example, 999 gives "unknown error (999)".
        public String getPrinterErrorText(int errorCode) {
            String errorText = "";
            switch (errorCode) {
                case 251:
                    errorText = "The printer core fault (too fast or too slow)";
                    break;
                case 246:
                    errorText = "Black mark not found";
                    break;
                case 252:
                    errorText = "Automatic positioning did not find the alignment position, the paper back to its original position";
                    break;
                case 245:
                    errorText = "The operation buffer mode position is out of range";
                    break;
                case 248:
                    errorText = "Black label detection to black signal";
                    break;
                case 238:
                    errorText = "paper got jammed";
                    break;
                case 242:
                    errorText = "Hardware fault, can not find HP signal";
                    break;
                case 244:
                    errorText = "Paper-out, permit the latter operation";
                    break;
                case 240:
                    errorText = "Paper-out, the operation is invalid this time";
                    break;
                case 247:
                    errorText = "The printer is busy";
                    break;
                case 243:
                    errorText = "Overheat";
                    break;
                case 227:
                    errorText = "Low temperature protect";
                    break;
                case 225:
                    errorText = "Low voltage protect";
                    break;
                case 224:
                    errorText = "Printer head lift";
                    break;
                case 230:
                    errorText = "The printer power is open";
                    break;
                default:
                    errorText = "unknown error (" + errorCode + ")";
                    break;
            }
            return errorText;
        }
    };

    public ReceiptPrinter(Context context) {
        super(context);
        // Queued at construction, so it is on the task before any sample action is added.
        printTask.addAction(new Printer2.PrintAction() {
            @Override
            public void execute(Printer2 printer) throws Exception {
                printer.setInvertPrint(true);
                printer.setCutMode(1);
            }
        });
    }

    /**
     * Run print task.
     */
    public void print() {
        try {
            // Only ParamFormatException is caught: it is printed and followed by initialize().
            // Other exceptions propagate to the caller.
            printTask.printNow();
        } catch (com.landicorp.android.eptapi.exception.ParamFormatException e) {
            e.printStackTrace();
            initialize();
        }
    }

    /**
     * Print title sample.
     */
    public void printTitleSample() {
        // Queues one more action on the shared task each time it is called.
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

    /**
     * Print hello sample.
     */
    public void printHelloSample() {
        // Like printTitleSample, this queues an extra action on every call.
        printTask.addAction(new Printer2.PrintAction() {

            @Override
            public void execute(Printer2 printer) throws Exception {
                printer.setStyle(Printer2.PrintStyle.create(Printer2.PrintStyle.ASCII_FONT_16X8, Printer2.PrintStyle.ASCII_SCALE_2X1_SP));
                printer.printLine("Hello world!");
                printer.printText("\n");
            }

        });
    }

    public void setPayInfo(OrderInfo payInfo) {
        this.payInfo = payInfo;
    }

    /**
     * Receives "打印成功" on status 0, otherwise "打印异常:" followed by the error text.
     */
    protected abstract void onPrintResult(String msg);
}
