/*
 * Camera scanner screen for barcodes and QR codes. It serves two flows, a payment scan that shows
 * an amount and a plain scan, chosen by the request code the caller passes. Camera permission is
 * checked first. initData runs only once the permission is held, and it sets up CameraManager, the
 * views and the listeners. The camera opens when the preview surface exists: from surfaceCreated,
 * from onResume if the surface survived a pause, or right after permission is granted. A
 * CaptureHandler then drives decoding. handleDecode beeps, vibrates and returns the decoded text
 * to the caller as the "result" extra. onPause stops the handler and closes the camera, and
 * onDestroy releases the timer and the beep player.
 */
package com.quavarel.shangyunke.scanning;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.umeng.analytics.MobclickAgent;
import com.quavarel.shangyunke.BroadcastActions;
import com.quavarel.shangyunke.MainActivity;
import com.quavarel.shangyunke.R;
import com.quavarel.shangyunke.base.BaseActivity;
import com.quavarel.shangyunke.scanning.camera.CameraManager;
import com.quavarel.shangyunke.scanning.decode.CaptureHandler;
import com.quavarel.shangyunke.scanning.decode.InactivityTimer;
import com.quavarel.shangyunke.scanning.bitmap.ViewfinderView;

import java.io.IOException;
import java.util.Vector;

public class ScanningActivity extends BaseActivity implements SurfaceHolder.Callback, View.OnClickListener {

    private static final String TAG = ScanningActivity.class.getSimpleName();
    /**
     * Request code for the runtime camera permission; only onRequestPermissionsResult uses it.
     */
    private static final int REQUEST_CODE_CAMERA = 0x00;

    /**
     * Beep loudness on MediaPlayer's 0.0 to 1.0 scale, applied to both channels.
     */
    private static final float BEEP_VOLUME = 0.10f;
    private static final long VIBRATE_DURATION = 200L;

    private InactivityTimer inactivityTimer;
    private MediaPlayer beepPlayer;
    private boolean playBeep;
    /**
     * True while the preview surface exists; onResume uses it to decide whether to open the camera
     * now or wait for surfaceCreated.
     */
    private boolean hasSurface;
    /**
     * Both are reset to null in every onResume and passed into the CaptureHandler on its creation,
     * so the handler gets no explicit format list or charset.
     */
    private Vector<BarcodeFormat> decodeFormats;
    private String characterSet;

    private boolean vibrate;
    private CaptureHandler decodeHandler;

    private ViewfinderView viewfinderView;

    private ImageView backButton;
    private Button switchPayButton;

    private float money;
    private String url;

    /**
     * Holds the request code the caller passed; initViews compares it with MainActivity's scan
     * constants to choose the payment or plain-scan layout.
     */
    private int scanType;

    /**
     * Payment flow: the amount and url travel as extras, and requestCode is sent both as an extra
     * and as the result code, so initViews can tell the flows apart.
     */
    public static void startPay(Activity context, int requestCode, float money, String url) {
        Intent intent = new Intent(context, ScanningActivity.class);
        intent.putExtra("money", money);
        intent.putExtra("url", url);
        intent.putExtra("requestCode", requestCode);
        context.startActivityForResult(intent, requestCode);
    }

    /**
     * Plain scan flow: no amount or url, so initData later reads money as 0 and url as null.
     */
    public static void startScan(Activity context, int requestCode) {
        Intent intent = new Intent(context, ScanningActivity.class);
        intent.putExtra("requestCode", requestCode);
        context.startActivityForResult(intent, requestCode);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PackageManager pm = getPackageManager();
        // Asks the package manager whether the camera permission is granted to this package.
        boolean permission = (PackageManager.PERMISSION_GRANTED ==
                pm.checkPermission(Manifest.permission.CAMERA, getPackageName()));

        if (!permission) {
            // Runtime requests exist only from Android 6.0; the answer arrives in
            // onRequestPermissionsResult, which calls initData on success.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_CAMERA);
            }
        } else {
            // 直接初始化
            initData();
        }
    }

    /**
     * Order matters: the extras must be read before initViews branches on scanType, and
     * CameraManager must be initialised before any openCamera call uses getInstance.
     */
    private void initData() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Missing extras fall back to 0 for money and the request code, and to null for url.
        money = getIntent().getFloatExtra("money", 0f);
        url = getIntent().getStringExtra("url");
        scanType = getIntent().getIntExtra("requestCode", 0);

        initCameraManager();
        initViews();
        setListeners();
    }

    private void initCameraManager() {
        // Sets up the CameraManager singleton with the application context, so the camera helper
        // does not keep this activity alive.
        CameraManager.init(getApplication());
        viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
        inactivityTimer = new InactivityTimer(this);

    }

    private void initViews() {

        backButton = (ImageView) findViewById(R.id.actionbarBackBtn);
        TextView headTitle = (TextView) findViewById(R.id.actionbarTitle);
        TextView moneyTV = (TextView) findViewById(R.id.money);
        TextView tipTV = (TextView) findViewById(R.id.tip);

        switchPayButton = (Button) findViewById(R.id.btn_switch_pay);

        // Only two request codes are handled; any other value leaves the layout as inflated, with
        // the amount, tip and switch button visible.
        if (scanType == MainActivity.REQUEST_SCAN_BQCODE) {
            headTitle.setText("扫码付款");
            // The amount is formatted through the R.string.money resource, which takes money as
            // its format argument.
            moneyTV.setText(getString(R.string.money, money));
        } else if (scanType == MainActivity.REQUEST_SCAN_QRCODE) {
            headTitle.setText("扫描条形码");
            moneyTV.setVisibility(View.GONE);
            tipTV.setVisibility(View.GONE);
            switchPayButton.setVisibility(View.GONE);
        }


        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) moneyTV.getLayoutParams();

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;

        // The scan frame is treated as a square 240dp wide, converted to pixels.
        int scanWidth = (int) (displayMetrics.density * 240);

        int frameLeft = (screenWidth - scanWidth) / 2;

        // The frame sits a quarter of the leftover height below the top. For example, at density 2
        // on a 1080x1920 screen, scanWidth is 480 and frameBottom is (1920 - 480) / 4 + 480 = 840.
        int frameBottom = (screenHeight - scanWidth) / 4 + scanWidth;

        int densityHeight = (int) (displayMetrics.density * 20);

        // Places the amount text 20dp below the frame; in the same example, densityHeight is 40,
        // so topMargin is 880.
        params.topMargin = frameBottom + densityHeight;

    }

    private void setListeners() {
        backButton.setOnClickListener(this);
        switchPayButton.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        if (hasSurface) {
            // The activity was paused but not stopped, so the surface still exists. Therefore
            // surfaceCreated() won't be called, so init the camera here.
            openCamera(surfaceHolder);
        } else {
            // Install the callback and wait for surfaceCreated() to init the camera.
            surfaceHolder.addCallback(this);
            // Push-buffer type is needed on older Android versions for camera preview; newer
            // versions set it automatically and ignore this call.
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        // Clears the decode hints before the camera can open, so a handler created in this resume
        // gets nulls.
        decodeFormats = null;
        characterSet = null;

        playBeep = true;
        AudioManager audioService = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // A silent or vibrate-only ringer mode disables the beep; vibration still stays on.
        if (audioService != null && audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            playBeep = false;
        }
        // Runs after playBeep is settled; initBeep builds the player only when the beep is wanted
        // and none exists yet.
        initBeep();
        vibrate = true;

        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops decoding before the camera closes and drops the handler, so the next openCamera
        // builds a fresh one.
        if (decodeHandler != null) {
            decodeHandler.quitSynchronously();
            decodeHandler = null;
        }
        CameraManager manager = CameraManager.getInstance();
        // The manager may be null when initData never ran, for example while permission was still
        // pending.
        if (manager != null) {
            manager.closeDriver();
        }

        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // The timer is null if permission was never granted, because initData is what creates it.
        if (inactivityTimer != null) {
            inactivityTimer.shutdown();
        }
        if (beepPlayer != null) {
            beepPlayer.release();
        }
        super.onDestroy();
    }

    /**
     * Records activity on the inactivity timer, gives feedback, and finishes. An empty decode only
     * shows a toast and sets no result, so the caller gets the default RESULT_CANCELED; otherwise
     * the text goes back under "result" with RESULT_OK.
     */
    public void handleDecode(Result rawResult, Bitmap barcode) {
        inactivityTimer.onActivity();
        playBeepAndVibrate();
        String resultString = rawResult.getText();
        Log.d(TAG, "resultString:" + resultString);
        Intent resultIntent = new Intent();
        Bundle bundle = new Bundle();
        if (resultString.equals("")) {
            Toast.makeText(ScanningActivity.this, "Scan failed!", Toast.LENGTH_SHORT).show();
        } else {
            bundle.putString("result", resultString);
            resultIntent.putExtras(bundle);
            setResult(RESULT_OK, resultIntent);
        }
        ScanningActivity.this.finish();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    /**
     * 打开相机
     *
     * @param surfaceHolder 预览画面的SurfaceHolder
     */
    private void openCamera(SurfaceHolder surfaceHolder) {
        // If the camera cannot be opened, the method returns before creating a handler, so no
        // decoding starts until a later open succeeds.
        try {
            CameraManager.getInstance().openDriver(surfaceHolder);
        } catch (IOException ioe) {
            return;
        } catch (RuntimeException e) {
            return;
        }
        // Keeps an existing handler when the camera is reopened while one is still alive.
        if (decodeHandler == null) {
            decodeHandler = new CaptureHandler(this, decodeFormats, characterSet);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The flag stops a second open if the surface is created again while already marked as
        // present.
        if (!hasSurface) {
            hasSurface = true;
            openCamera(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared so the next onResume waits for a new surfaceCreated instead of using a dead
        // surface.
        hasSurface = false;
    }

    public ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

    /**
     * Returns null while the activity is paused or before the camera has opened.
     */
    public Handler getDecodeHandler() {
        return decodeHandler;
    }

    public void drawViewfinder() {
        viewfinderView.drawViewfinder();
    }

    /**
     * 初始化音效
     */
    private void initBeep() {

        if (playBeep && beepPlayer == null) {
            // Lets the hardware volume keys control the music stream that the beep plays on.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            beepPlayer = new MediaPlayer();
            beepPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            beepPlayer.setOnCompletionListener(beepCompletionListener);

            AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.beep);
            try {
                // The descriptor can be closed once setDataSource has taken it; prepare is
                // synchronous, so the player is ready to start as soon as this returns.
                beepPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                file.close();
                beepPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
                beepPlayer.prepare();
            } catch (IOException e) {
                // On failure the player is released and nulled, so playBeepAndVibrate skips the
                // sound.
                beepPlayer.release();
                beepPlayer = null;
            }
        }
    }

    /**
     * 音效播放完成后回到开头
     */
    private final MediaPlayer.OnCompletionListener beepCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            // Rewinds the beep so the next start() plays it from the beginning.
            mediaPlayer.seekTo(0);
        }
    };

    /***
     * 播放音效和振动
     */
    private void playBeepAndVibrate() {
        // Both conditions are needed: playBeep can be true while the player failed to load.
        if (playBeep && beepPlayer != null) {
            beepPlayer.start();
        }
        if (vibrate) {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                // Vibrates for VIBRATE_DURATION, which is 200 ms.
                vibrator.vibrate(VIBRATE_DURATION);
            }
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.qr_scan_layout;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionbarBackBtn:
                finish();
                break;
            case R.id.btn_switch_pay:

                // Sends the payment url in a local broadcast so another screen can take over the
                // flow, then closes this scanner without setting a result.
                Intent intent = new Intent(BroadcastActions.ACTION_SWITCH_BQCODE);
                intent.putExtra("url", url);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

                finish();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case REQUEST_CODE_CAMERA:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //用户同意使用camera
                    initData();
                    // The surface may already exist, in which case surfaceCreated will not fire
                    // again, so the camera is opened here directly.
                    SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
                    SurfaceHolder surfaceHolder = surfaceView.getHolder();

                    openCamera(surfaceHolder);
                } else {
                    // Permission Denied
                    finish();
                }
                break;
        }
    }
}
