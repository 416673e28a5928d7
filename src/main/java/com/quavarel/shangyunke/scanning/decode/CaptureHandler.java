/*
 * Runs the scan loop across two threads. The main-thread handler starts the preview and asks for
 * one frame. onPreviewFrame forwards each frame, with its preview size, to a handler on the decode
 * thread. decode posts DECODE_SUCCEEDED or DECODE_FAILED back to the main-looper handler. A
 * failure asks the camera for one more frame, so frames are decoded one after another and never in
 * parallel. The running flag ends the loop after the first hit or after quitSynchronously, and
 * CameraManager must already hold an open camera when the constructor runs.
 */
package com.quavarel.shangyunke.scanning.decode;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.quavarel.shangyunke.scanning.ScanningActivity;
import com.quavarel.shangyunke.scanning.camera.CameraManager;

import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;

/**
 * Starts the preview and asks the camera for frames; each frame is decoded on a decode thread.
 * A hit goes to the activity's handleDecode, a miss asks for the next frame.
 */
public final class CaptureHandler extends Handler implements Camera.PreviewCallback {

    /**
     * DECODE is handled by the decode thread's handler; the other two codes come back to this
     * handler.
     */
    private static final int DECODE = 1;
    private static final int DECODE_SUCCEEDED = 2;
    private static final int DECODE_FAILED = 3;

    private final ScanningActivity activity;
    /**
     * One reader is reused for every frame; only the decode thread calls it, one frame at a time.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private final HandlerThread decodeThread = new HandlerThread("decode");
    private final Handler decodeHandler;
    private boolean running = true;

    public CaptureHandler(ScanningActivity activity, Vector<BarcodeFormat> decodeFormats, String characterSet) {
        // Bound to the main looper, so handleDecode and each new frame request run on the UI
        // thread, whichever thread constructs this handler.
        super(Looper.getMainLooper());
        this.activity = activity;
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // A hint that is null is left out, and the reader uses its default for it.
        if (decodeFormats != null) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        }
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        reader.setHints(hints);
        // The thread is started first because getLooper returns null for a thread that is not yet
        // running.
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper()) {
            @Override
            public void handleMessage(Message message) {
                decode((byte[]) message.obj, message.arg1, message.arg2);
            }
        };
        // The preview starts before the frame request, because requestPreviewFrame does nothing
        // while no preview is running.
        CameraManager.getInstance().startPreview();
        CameraManager.getInstance().requestPreviewFrame(this);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The preview size travels in arg1 and arg2 so that decode knows the buffer's dimensions.
        decodeHandler.obtainMessage(DECODE, size.width, size.height, data).sendToTarget();
    }

    /**
     * Runs on the decode thread: the frame's luminance (the Y plane of NV21) is read whole.
     */
    private void decode(byte[] data, int width, int height) {
        // The luminance source covers the whole frame (left 0, top 0, full width and height) and
        // is not mirrored.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        Result result = null;
        try {
            // decodeWithState reuses the hints set in the constructor. The reset in finally clears
            // the reader's per-decode state for the next frame, whether this frame matched or not.
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException re) {
            // no code in this frame
        } finally {
            reader.reset();
        }
        if (result != null) {
            // A thumbnail rendered from the frame's luminance is sent to the activity together
            // with the result.
            Bitmap barcode = Bitmap.createBitmap(source.renderThumbnail(), source.getThumbnailWidth(),
                    source.getThumbnailHeight(), Bitmap.Config.ARGB_8888);
            obtainMessage(DECODE_SUCCEEDED, new Object[]{result, barcode}).sendToTarget();
        } else {
            sendEmptyMessage(DECODE_FAILED);
        }
    }

    @Override
    public void handleMessage(Message message) {
        // After a hit or a quit, messages that arrive later are ignored, so handleDecode runs at
        // most once for each handler.
        if (!running) {
            return;
        }
        if (message.what == DECODE_SUCCEEDED) {
            // The flag is cleared before the activity is called, so a second DECODE_SUCCEEDED
            // cannot deliver a result again.
            running = false;
            Object[] hit = (Object[]) message.obj;
            activity.handleDecode((Result) hit[0], (Bitmap) hit[1]);
        } else if (message.what == DECODE_FAILED) {
            CameraManager.getInstance().requestPreviewFrame(this);
        }
    }

    public void quitSynchronously() {
        // The flag is set first so that results still on their way are dropped. Then the preview
        // stops, the decode looper quits, and up to 500 ms is spent waiting for a decode already
        // in progress.
        running = false;
        CameraManager.getInstance().stopPreview();
        decodeThread.quit();
        try {
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            // continue
        }
        // Results that were posted before the join ended are removed from the main queue.
        removeMessages(DECODE_SUCCEEDED);
        removeMessages(DECODE_FAILED);
    }
}
