package com.quavarel.shangyunke;

import android.content.Context;

import com.landicorp.android.eptapi.device.j;
import com.landicorp.android.eptapi.utils.l;

import java.io.InputStream;

/**
 * 打印小票
 */
public abstract class ReceiptPrinter extends BaseToaster {
    private OrderInfo payInfo;

    private j.c_2 printCallback = new j.c_2() {
        @Override
        public void a(j printer) throws Exception {
            String payMethodName;
            String payMethodPic;

            j.b_2 printStyle = new j.b_2();
            printStyle.b(j.b_2.a);
            printStyle.b(j.b_2.h);
            printer.a(printStyle);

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
                printer.a(j.a_2.CENTER, is);
            } finally {
                is.close();
            }
            printer.b(1);
            printStyle.b(j.b_2.g);
            printer.a(printStyle);

            printStyle.b(j.b_2.u);
            printStyle.b(j.b_2.q);
            printer.a("商户名称: " + payInfo.getMerchantName() + "\n\n");
            printer.a("支付时间: " + payInfo.getPayTime() + "\n\n");
            printer.a("支付金额: " + payInfo.getAmount() + "\n\n");
            printer.a("订 单 号: " + payInfo.getOrderNo() + "\n\n");
            printer.a("交易状态: " + payInfo.getStatus() + "\n\n");
            printer.a("支付方式: " + payMethodName + "\n");

            printer.b(1);
            //二维码
            printer.a(j.a_2.CENTER,
                    new l(payInfo.getQrCode(), 2),
                    200 + 2 * 24);
            printer.a(j.a_2.CENTER, "扫一扫，有惊喜等您哦\n");

            printer.b(1);
            printer.a("签    名:");

            printer.b(2);
            printer.a("-----------------------------\n");

            printer.b(2);
        }

        @Override
        public void e_() {
            initialize();
        }

        @Override
        public void a(int status) {
            if (status == 0) {
                onPrintResult("打印成功");
            } else {
                onPrintResult("打印异常:" + getPrinterErrorText(status));
            }
        }

        public String getPrinterErrorText(int errorCode) {
            String resu = "";
            switch (errorCode) {
                case 251:
                    resu = "The printer core fault (too fast or too slow)";
                    break;
                case 246:
                    resu = "Black mark not found";
                    break;
                case 252:
                    resu = "Automatic positioning did not find the alignment position, the paper back to its original position";
                    break;
                case 245:
                    resu = "The operation buffer mode position is out of range";
                    break;
                case 248:
                    resu = "Black label detection to black signal";
                    break;
                case 238:
                    resu = "paper got jammed";
                    break;
                case 242:
                    resu = "Hardware fault, can not find HP signal";
                    break;
                case 244:
                    resu = "Paper-out, permit the latter operation";
                    break;
                case 240:
                    resu = "Paper-out, the operation is invalid this time";
                    break;
                case 247:
                    resu = "The printer is busy";
                    break;
                case 243:
                    resu = "Overheat";
                    break;
                case 227:
                    resu = "Low temperature protect";
                    break;
                case 225:
                    resu = "Low voltage protect";
                    break;
                case 224:
                    resu = "Printer head lift";
                    break;
                case 230:
                    resu = "The printer power is open";
                    break;
                default:
                    resu = "unknown error (" + errorCode + ")";
                    break;
            }
            return resu;
        }
    };

    public ReceiptPrinter(Context context) {
        super(context);
        printCallback.a(new j.f() {
            @Override
            public void a(j printer) throws Exception {
                printer.a(true);
                printer.g(1);
            }
        });
    }

    /**
     * Run print task.
     */
    public void print() {
        try {
            printCallback.d();
        } catch (com.landicorp.android.eptapi.c.c_2 e) {
            e.printStackTrace();
            initialize();
        }
    }

    /**
     * Print title sample.
     */
    public void printTitleSample() {
        printCallback.a(new j.f() {

            @Override
            public void a(j printer) throws Exception {
                printer.a(j.b_2.a(j.b_2.d, j.b_2.h));
                printer.f();
                printer.c("This is the title you add!");
                printer.g();
                printer.a("\n");
            }

        });
    }

    /**
     * Print hello sample.
     */
    public void printHelloSample() {
        printCallback.a(new j.f() {

            @Override
            public void a(j printer) throws Exception {
                printer.a(j.b_2.a(j.b_2.d, j.b_2.i));
                printer.c("Hello world!");
                printer.a("\n");
            }

        });
    }

    public void setPayInfo(OrderInfo payInfo) {
        this.payInfo = payInfo;
    }

    protected abstract void onPrintResult(String msg);
}
