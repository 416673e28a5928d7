// Stand-in for the payment printer service of package woyou.aidlservice.jiuiv5 (a device, not
// served): it answers the app's IPrinterService contract by recording, one line per call, what it
// is asked to print, and reports each call as run.
package woyou.aidlservice.jiuiv5;

import android.graphics.Bitmap;
import android.os.RemoteException;

import aidl.callback.ICallback;
import aidl.callback.IPrinterService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PrinterService extends IPrinterService.Stub {

    public final List<String> printed = Collections.synchronizedList(new ArrayList<String>());

    private void record(String line, ICallback callback) throws RemoteException {
        printed.add(line);
        if (callback != null) callback.onRunResult(true);
    }

    @Override
    public void setAlignment(int alignment, ICallback callback) throws RemoteException {
        record("align " + alignment, callback);
    }

    @Override
    public void printText(String text, ICallback callback) throws RemoteException {
        record("text " + text, callback);
    }

    @Override
    public void printTextWithSize(String text, String typeface, float fontsize, ICallback callback) throws RemoteException {
        record("text(" + fontsize + ") " + text, callback);
    }

    @Override
    public void printBitmap(Bitmap bitmap, ICallback callback) throws RemoteException {
        record("bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight(), callback);
    }

    @Override
    public void printQrCode(String data, int modulesize, int errorlevel, ICallback callback) throws RemoteException {
        record("qrcode " + data, callback);
    }

    @Override
    public void feedLines(int lines, ICallback callback) throws RemoteException {
        record("feed " + lines, callback);
    }
}
