/*
 * Drives ScanningActivity under Robolectric the way the JS bridge starts it, in pay mode (request
 * code 1) or scan mode (2), and checks its views, results, broadcasts and camera-permission
 * handling. start has a plain caller Activity call startPay or startScan, then builds
 * ScanningActivity from the intent that call started. surfaceCreated stands in for Android
 * creating the preview surface, and it must run before the camera is previewing. camera() then
 * reads the CameraManager singleton's private camera by reflection, and decode pushes a synthetic
 * preview frame from frame() through it.
 */
package com.quavarel.shangyunke.scanning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.quavarel.shangyunke.R;
import com.quavarel.shangyunke.scanning.camera.CameraManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScanningActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Started as the JS bridge starts it: pay mode (1) or scan mode (2). */
    private ActivityController<ScanningActivity> start(int requestCode) {
        // The host's media player plays any file it is given.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        if (requestCode == 1) {
            ScanningActivity.startPay(caller, 1, 12.5f, "http://pay/1");
        } else {
            ScanningActivity.startScan(caller, 2);
        }
        // getNextStartedActivity yields the intent that startPay or startScan handed to the
        // caller, so the activity is built with the same extras. setup() runs it through create,
        // start and resume.
        return Robolectric.buildActivity(ScanningActivity.class, shadowOf(caller).getNextStartedActivity()).setup();
    }

    /**
     * The field is read again after each start rather than kept, because a paused activity
     * releases the camera and a later surfaceCreated or grant puts a new one there.
     */
    private Camera camera() throws Exception {
        Field field = CameraManager.class.getDeclaredField("camera");
        field.setAccessible(true);
        return (Camera) field.get(CameraManager.getInstance());
    }

    /** A 640x480 NV21 preview frame (the camera's preview size) holding the QR code of text. */
    private static byte[] frame(String text) throws Exception {
        // NV21 holds a full-size luminance plane (640*480 = 307200 bytes) followed by interleaved
        // chroma at quarter size (153600 bytes), which gives 460800 bytes in all.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        // Every byte set to 255 makes the luminance plane white. The code below is drawn only into
        // luminance rows, and the white around it serves as the quiet zone that Encoder's matrix
        // does not include.
        Arrays.fill(frame, (byte) 255);
        // A null text leaves a blank frame, which the test uses to show that a frame with no code
        // keeps the activity open.
        if (text != null) {
            ByteMatrix code = Encoder.encode(text, ErrorCorrectionLevel.L).getMatrix();
            for (int y = 0; y < code.getHeight() * 10; y++) {
                for (int x = 0; x < code.getWidth() * 10; x++) {
                    // Each module becomes a 10x10 block, offset 160 columns and 60 rows into the
                    // luminance plane, and a dark module (1) is written as 0. For example, a 21x21
                    // version-1 code covers columns 160..369 and rows 60..269, which lies well
                    // inside 640x480.
                    frame[(60 + y) * 640 + 160 + x] = code.get(x / 10, y / 10) == 1 ? 0 : (byte) 255;
                }
            }
        }
        return frame;
    }

    /**
     * The preview callback may post decoding work to other threads' loopers. Those are idled
     * first, then the main looper runs whatever they post back, such as the result and finish.
     */
    private static void decode(Camera camera, byte[] frame) {
        shadowOf(camera).invokePreviewCallback(frame);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Loopers of threads that have already ended are skipped, because idling them would
            // wait on a thread that no longer runs.
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void surfaceCreated(ScanningActivity activity) {
        SurfaceView view = activity.findViewById(R.id.preview_view);
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
        }
    }

    @Test
    public void scannedCodeIsReturnedWithBeepAndVibrationAndAnEmptyCodeFails() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects every player created during the test, so players.get(0) is the first one, the
        // beep played on a successful decode.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ActivityController<ScanningActivity> controller = start(2);
        ScanningActivity activity = controller.get();
        surfaceCreated(activity);
        Camera camera = camera();
        assertTrue(shadowOf(camera).isPreviewing());

        // A frame with no code must not end the scan; the activity keeps waiting for another
        // frame.
        decode(camera, frame(null));
        assertTrue(!activity.isFinishing());
        decode(camera, frame("member:1001"));
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // The shadow Vibrator records the duration of the last vibrate call, here 200 ms.
        assertEquals(200L, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("member:1001", shadowOf(activity).getResultIntent().getStringExtra("result"));
        assertTrue(activity.isFinishing());
        // Pausing must release the camera, or a later start would find it still held.
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());

        controller = start(2);
        activity = controller.get();
        surfaceCreated(activity);
        // An empty string still encodes to a valid QR code, which decodes to empty text. The
        // activity treats that as a failed scan, with a toast and RESULT_CANCELED.
        decode(camera(), frame(""));
        assertEquals("Scan failed!", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        controller.pause();
    }

    @Test
    public void payModeShowsTheAmountAndScanModeHidesIt() {
        ScanningActivity pay = start(1).get();
        assertEquals("扫码付款", ((TextView) pay.findViewById(R.id.actionbarTitle)).getText().toString());
        assertEquals("¥12.5", ((TextView) pay.findViewById(R.id.money)).getText().toString());

        ScanningActivity scan = start(2).get();
        assertEquals("扫描条形码", ((TextView) scan.findViewById(R.id.actionbarTitle)).getText().toString());
        assertEquals(View.GONE, scan.findViewById(R.id.money).getVisibility());
        assertEquals(View.GONE, scan.findViewById(R.id.tip).getVisibility());
        assertEquals(View.GONE, scan.findViewById(R.id.btn_switch_pay).getVisibility());
    }

    @Test
    public void switchButtonSendsTheUrlAndBackCloses() {
        List<Intent> sent = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, new IntentFilter("com.quavarel.shangyunke.SWITCH_BQCODE"));
        ScanningActivity pay = start(1).get();
        pay.findViewById(R.id.btn_switch_pay).performClick();
        // LocalBroadcastManager.sendBroadcast delivers through a main-thread handler, so the main
        // looper is idled before the receiver's list is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://pay/1", sent.get(0).getStringExtra("url"));
        assertTrue(pay.isFinishing());

        ScanningActivity scan = start(2).get();
        scan.findViewById(R.id.actionbarBackBtn).performClick();
        assertTrue(scan.isFinishing());
    }

    @Test
    public void deniedCameraClosesAndALaterGrantOpensIt() throws Exception {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions = new String[0];
        String[] camera = {Manifest.permission.CAMERA};
        ScanningActivity denied = start(2).get();
        // Without the permission held, start makes the activity request CAMERA; denying it through
        // onRequestPermissionsResult must finish the activity.
        assertEquals(Manifest.permission.CAMERA, shadowOf(denied).getLastRequestedPermission().requestedPermissions[0]);
        denied.onRequestPermissionsResult(0, camera, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(denied.isFinishing());

        ActivityController<ScanningActivity> controller = start(2);
        surfaceCreated(controller.get()); // the preview shows behind the permission dialog
        SurfaceView view = controller.get().findViewById(R.id.preview_view);
        controller.get().onRequestPermissionsResult(0, camera, new int[]{PackageManager.PERMISSION_GRANTED});
        // The grant path attaches the preview to the holder whose surface already exists, instead
        // of waiting for a new surfaceCreated.
        assertSame(view.getHolder(), shadowOf(camera()).getPreviewDisplay());
        assertTrue(shadowOf(camera()).isPreviewing());
        controller.pause().resume(); // the surface stayed, so the camera opens again
        assertTrue(shadowOf(camera()).isPreviewing());
        controller.pause();
    }
}
