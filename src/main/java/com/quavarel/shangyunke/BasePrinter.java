package com.quavarel.shangyunke;

import android.content.Context;
import android.widget.Toast;

import com.landicorp.android.eptapi.device.j;
import com.landicorp.android.eptapi.utils.l;

import java.io.InputStream;

public abstract class BasePrinter {

    private final j.c_2 printTask = new j.c_2() {

        @Override
        public void a(j printer) throws Exception {
            j.b_2 format = new j.b_2();
            format.b(j.b_2.a);
            format.b(j.b_2.h);
            printer.a(format);
            printer.a("          Landi Pay\n");
            format.b(j.b_2.g);
            printer.a(format);
            printer.a("--Public utility bill payment receipt--\n");

            printer.a("\n");
            printer.a("Transaction : Repayment\n");
            printer.a("Credit Card No.: XXXX XXXX XXXX XXXX\n");
            printer.a("Term No.: 2200306\n");
            printer.a("Amount: RMB 100.00\n");
            printer.a("Reference No.: 191017234668\n");

            printer.a("\n");
            printer.a("---The Client Stub---\n");

            format.b(j.b_2.u);
            format.b(j.b_2.q);
            printer.a("---测试测试---\n");

            printer.a("\n");
            printer.d("01234567890123456789");

            printer.a(0, new l("sdafsadf", 2), 100);
            printer.a(j.a_2.CENTER, new l("landi", 2), 124);
            printer.a(j.a_2.RIGHT, new l("landi", 2), 124);

            printer.a(j.a_2.CENTER, "------landicorp------\n");
            printer.a(j.a_2.RIGHT, "www.landicorp.com\n");

            InputStream stream = context.getAssets().open("pay_alipay.jpg");
            try {
                printer.a(j.a_2.CENTER, stream);
            } finally {
                stream.close();
            }

            printer.b(5);
        }

        @Override
        public void e_() {
            onPrintFinished();
        }

        @Override
        public void a(int status) {

            if (status == 0) {
                onPrintMessage("PRINT SUCCESS END ");
            } else {
                Toast.makeText(context, getErrorMessage(status), Toast.LENGTH_LONG).show();
                onPrintMessage("PRINT ERR - " + getErrorMessage(status));
            }
        }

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

    protected Context context;
    private OrderInfo printJob;

    public BasePrinter(Context context) {
        this.context = context;
        printTask.a(new j.f() {
            @Override
            public void a(j printer) throws Exception {
                printer.a(true);
                printer.g(1);
            }
        });
    }

    public void print() {
        try {
            printTask.d();
        } catch (com.landicorp.android.eptapi.c.c_2 e) {
            e.printStackTrace();
            onPrintFinished();
        }
    }

    public void printTitle() {
        printTask.a(new j.f() {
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

    public void printHello() {
        printTask.a(new j.f() {
            @Override
            public void a(j printer) throws Exception {
                printer.a(j.b_2.a(j.b_2.d, j.b_2.i));
                printer.c("Hello world!");
                printer.a("\n");
            }
        });
    }

    public void setPrintJob(OrderInfo orderInfo) {
        this.printJob = orderInfo;
    }

    protected abstract void onPrintMessage(String message);

    protected abstract void onPrintFinished();

}
