/*
 * Holds one process-wide Camera. init creates the single instance, openDriver opens the camera and
 * binds it to the preview surface, startPreview and stopPreview switch the preview, and
 * requestPreviewFrame asks for one frame callback. The previewing flag guards each camera call, so
 * a repeated start or stop does nothing.
 */
package com.quavarel.shangyunke.scanning.camera;

import android.app.Application;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * 相机管理: one shared camera that shows the preview and hands single frames to the decoder.
 */
public final class CameraManager {

    private static CameraManager cameraManager;

    private Camera camera;
    private boolean previewing;

    /**
     * A repeated call keeps the first instance. getInstance returns null until this has run.
     */
    public static void init(Application context) {
        if (cameraManager == null) {
            cameraManager = new CameraManager();
        }
    }

    public static CameraManager getInstance() {
        return cameraManager;
    }

    public void openDriver(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            // Camera.open returns null when the device has no back-facing camera, which is why the
            // result is checked.
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("No camera");
            }
            camera.setPreviewDisplay(holder);
        }
    }

    public void closeDriver() {
        if (camera != null) {
            camera.release();
            camera = null;
            // Releasing the camera ends its preview, so the flag is cleared; otherwise a later
            // startPreview on a newly opened camera would be skipped.
            previewing = false;
        }
    }

    public void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public void stopPreview() {
        if (camera != null && previewing) {
            camera.stopPreview();
            previewing = false;
        }
    }

    /**
     * The next preview frame goes to the callback once.
     */
    public void requestPreviewFrame(Camera.PreviewCallback callback) {
        // The request only counts while the preview runs; otherwise it is dropped and no frame
        // ever arrives.
        if (camera != null && previewing) {
            camera.setOneShotPreviewCallback(callback);
        }
    }
}
