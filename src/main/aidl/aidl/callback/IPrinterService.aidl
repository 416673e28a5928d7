package aidl.callback;

import android.graphics.Bitmap;
import aidl.callback.ICallback;

interface IPrinterService {
    void setAlignment(int alignment, ICallback callback);
    void printText(String text, ICallback callback);
    void printTextWithSize(String text, String typeface, float fontsize, ICallback callback);
    void printBitmap(in Bitmap bitmap, ICallback callback);
    void printQrCode(String data, int modulesize, int errorlevel, ICallback callback);
    void feedLines(int lines, ICallback callback);
}
