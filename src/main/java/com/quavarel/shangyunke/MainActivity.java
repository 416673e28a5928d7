/*
 * Hosts a web app in an AdvancedWebView and connects it to native scanning, sharing and receipt
 * printing. The page gets a JsBridge object named "Android". The public printReceipt method parses
 * order JSON with Gson and picks one of two printers. It uses the bound AIDL printer service when
 * one is connected. Otherwise it uses the Landi terminal SDK through ReceiptPrinter, but only
 * while printerReady holds. Landi's controller is connected in every onResume and disconnected in
 * every onPause, so printerReady can only be true while the activity is resumed. Scan results, new
 * intents and local broadcasts all push a URL or a JavaScript call into the same WebView.
 */
package com.quavarel.shangyunke;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;
import com.quavarel.shangyunke.base.BaseActivity;
import com.quavarel.shangyunke.debug.ui.DebugActivity;
import com.quavarel.shangyunke.settings.SettingsStore;
import com.quavarel.shangyunke.util.StringUtils;
import com.quavarel.shangyunke.util.SystemUtils;

import aidl.callback.ICallback;
import aidl.callback.IPrinterService;

import im.delight.android.webview.AdvancedWebView;

import java.lang.ref.WeakReference;

public class MainActivity extends BaseActivity implements AdvancedWebView.Listener {

    /**
     * Both scan request codes are handled the same way in onActivityResult; any other request code
     * is offered to the Umeng SSO handler.
     */
    public static final int REQUEST_SCAN_BQCODE = 1;
    public static final int REQUEST_SCAN_QRCODE = 2;
    private final UMSocialService shareService = UMServiceFactory.getUMSocialService("com.umeng.share");
    private AdvancedWebView webView;
    /**
     * Set when the service connects and cleared on disconnect; while it is null, printReceipt
     * falls back to the terminal SDK.
     */
    private IPrinterService printerService;
    /**
     * Passed to every printer service call; onRaiseException shows its toast through runOnUiThread
     * because AIDL callbacks can arrive on a binder thread.
     */
    private ICallback printCallback;

    private String[] permissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_LOGS,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.SET_DEBUG_APP,
            Manifest.permission.SYSTEM_ALERT_WINDOW,
            Manifest.permission.GET_ACCOUNTS,
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            printerService = IPrinterService.Stub.asInterface(iBinder);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            printerService = null;
        }
    };

    private View loadingLayout;

    private ImageView errorImage;

    /**
     * True only after ControllerClient.connect returned without throwing in initDevice;
     * releaseDevice clears it.
     */
    private boolean printerReady = false;

    /**
     * The url extra is what onCreate and onNewIntent load.
     */
    public static void start(Activity activity, String path) {
        Intent i = new Intent(activity, MainActivity.class);
        i.putExtra("url", path);
        activity.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PushAgent.getInstance(this).onAppStart();

        Intent intent = getIntent();
        String url = intent.getStringExtra("url");

        webView = (AdvancedWebView) findViewById(R.id.webView);
        webView.setListener(this, this);
        // setWebContentsDebuggingEnabled exists only from API 19, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        loadingLayout = findViewById(R.id.loading_layout);
        errorImage = (ImageView) findViewById(R.id.img_err);
        // Tapping the error image hides it and reloads; the client's onPageFinished then makes the
        // WebView visible again.
        errorImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorImage.setVisibility(View.GONE);
                webView.reload();
            }
        });
        webView.getSettings().setDefaultTextEncodingName("utf-8");//设置编码格式
        // Page scripts reach the JsBridge as window.Android.
        webView.addJavascriptInterface(new JsBridge(MainActivity.this), "Android");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Both http and https stay in this WebView. An "intent:" URI is parsed into an
                // Intent, marked BROWSABLE and stripped of its component, so Android resolves the
                // target from action and category. Any other scheme, for example "tel:123", goes
                // out as ACTION_VIEW. Failures such as no matching activity are only logged.
                // Returning true means the WebView itself never loads these.
                if (url.startsWith("http")) {
                    view.loadUrl(url);
                } else {
                    try {
                        if (url.startsWith("intent")) {
                            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                            intent.addCategory("android.intent.category.BROWSABLE");
                            intent.setComponent(null);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                loadingLayout.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Handle errors (e.g. like 404) here
                webView.setVisibility(View.GONE);
                errorImage.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error cancels that load instead of proceeding.
                handler.cancel();
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });

        // A missing or empty url extra falls back to the R.string.url address.
        if (TextUtils.isEmpty(url)) {
            webView.loadUrl(getString(R.string.url));
        } else {
            webView.loadUrl(url);
        }

        ShareUtils.initSocialSdk(this);
        IntentFilter filter = new IntentFilter(BroadcastActions.ACTION_SWITCH_BQCODE);
        // Registered here and unregistered in onDestroy; the receiver loads whatever url the
        // broadcast carries.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        printCallback = new ICallback.Stub() {
            @Override
            public void onRunResult(boolean isSuccess) throws RemoteException {

            }

            @Override
            public void onReturnString(String result) throws RemoteException {
                Log.i("TAG", "printlength:" + result + "\n");
            }

            @Override
            public void onRaiseException(int code, final String msg) throws RemoteException {
                Log.i("TAG", "onRaiseException: " + msg);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.this, "onRaiseException = " + msg + "\n", Toast.LENGTH_LONG).show();
                    }
                });
            }
        };

        Intent intents = new Intent();
        // setPackage makes the intent explicit, which bindService requires from Android 5.0.
        // Starting the service as well as binding keeps it running after unbindService in
        // onDestroy.
        intents.setPackage("woyou.aidlservice.jiuiv5");
        intents.setAction("woyou.aidlservice.jiuiv5.IWoyouService");
        startService(intents);
        bindService(intents, serviceConnection, Context.BIND_AUTO_CREATE);

        // The subclass's initialize() reconnects the Landi controller through reinitDevice, and
        // print results are shown as long toasts.
        printer = new ReceiptPrinter(this) {
            @Override
            protected void initialize() {
                reinitDevice();
            }

            @Override
            protected void onPrintResult(String msg) {
                Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show();
            }
        };

        setupDebugButton();

        initSettings();

        SystemUtils.requestIgnoreBatteryOptimization(this);
    }

    /**
     * Each setting is written as VALUE_ON only while it is blank, so a value already stored
     * survives later launches.
     */
    private void initSettings() {
        SettingsStore fileSettings = SettingsStore.getInstance(this);
        String playSetting = fileSettings.getString(SettingsStore.SettingKeys.PLAY_SETTING_KEY);
        if (StringUtils.isBlank(playSetting)) {
            fileSettings.putString(SettingsStore.SettingKeys.PLAY_SETTING_KEY, SettingsStore.VALUE_ON);
        }

        String notificationSetting = fileSettings.getString(SettingsStore.SettingKeys.NOTIFICATION_SETTING_KEY);
        if (StringUtils.isBlank(notificationSetting)) {
            fileSettings.putString(SettingsStore.SettingKeys.NOTIFICATION_SETTING_KEY, SettingsStore.VALUE_ON);
        }
    }

    private void setupDebugButton() {
        findViewById(R.id.btn_debug).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DebugActivity.start(MainActivity.this);
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reuses the existing WebView for the new url, with no fallback to the default address as
        // in onCreate.
        String url = intent.getStringExtra("url");
        webView.loadUrl(url);
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
        MobclickAgent.onResume(this);
        // Paired with releaseDevice in onPause, so the controller is connected only while this
        // activity is in front.
        initDevice();
    }

    @Override
    @SuppressLint("NewApi")
    protected void onPause() {
        webView.onPause();
        super.onPause();
        MobclickAgent.onPause(this);

        releaseDevice();
    }

    @Override
    protected void onDestroy() {
        // The receiver and service binding set up in onCreate are released here.
        webView.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(serviceConnection);

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result reaches the WebView first; the switch below then handles the scan codes and
        // SSO.
        webView.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_SCAN_BQCODE: {
                // A cancelled scan returns early, before data is read, so the page gets no
                // onScanSuccess call.
                if (resultCode != RESULT_OK) return;
                String code = data.getStringExtra("result");
                // The scanned text is escaped and passed as a single-quoted string to the page's
                // onScanSuccess function.
                webView.loadUrl("javascript:onScanSuccess('" + escapeJs(code) + "')");
                break;
            }
            case REQUEST_SCAN_QRCODE: {
                if (resultCode != RESULT_OK) return;
                String code = data.getStringExtra("result");
                webView.loadUrl("javascript:onScanSuccess('" + escapeJs(code) + "')");
                break;
            }
            default:
                UMSsoHandler ssoHandler = shareService.getConfig().
                        getSsoHandler(requestCode);
                if (ssoHandler != null) {
                    ssoHandler.authorizeCallBack(requestCode, resultCode, data);
                }
                break;
        }
    }

    // 转义后放入单引号 JS 字符串
    private static String escapeJs(String value) {
        // For null, the concatenation in onActivityResult writes the bare word null between the
        // quotes, e.g. onScanSuccess('null').
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so the escapes added afterwards are not doubled again:
        // a'b\ becomes a\'b\\.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    @Override
    public void onBackPressed() {
        // Back steps through the page history and only closes the activity when there is none.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_main;
    }


    @Override
    public void onPageStarted(String url, Bitmap favicon) {
    }

    @Override
    public void onPageFinished(String url) {

        // Both this and onPageError hide the loading layout, so it goes away whether the page
        // loads or fails.
        loadingLayout.setVisibility(View.GONE);
    }

    @Override
    public void onExternalPageRequest(String url) {
    }

    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {

        loadingLayout.setVisibility(View.GONE);
    }

    @Override
    public void onDownloadRequested(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
    }


    /**
     * msg is the order as JSON in OrderInfo's Gson field layout.
     */
    public void printReceipt(String msg) {

        Log.d("JSON", msg);
        Gson gson = new Gson();
        OrderInfo orderInfo = gson.fromJson(msg, OrderInfo.class);
        Log.d("JSON", orderInfo.getQrCode());

        // The bound service is preferred whenever it is connected, whatever printerReady says.
        if (printerService == null) {
            // 未绑定打印服务，使用终端 SDK 打印
            if (printerReady) {
                Toast.makeText(this, "即将打印收据V2.6", Toast.LENGTH_LONG).show();
                printer.setPayInfo(orderInfo);
                printer.print();
            } else {
                Toast.makeText(this, "没有打印功能", Toast.LENGTH_LONG).show();
            }
        } else {
            // 通过绑定的打印服务打印
            Toast.makeText(this, "即将打印收据", Toast.LENGTH_LONG).show();
            printPayReceipt(orderInfo);
        }
    }

    public void onDelayedMessage() {
    }

    public void initDevice() {

        try {
            // Cleared before connecting so that any of the four caught exceptions leaves it false;
            // the errors are only logged.
            printerReady = false;
            com.landicorp.android.eptapi.ipc.ControllerClient.getInstance().connect(this);
            printerReady = true;
        } catch (com.landicorp.android.eptapi.exception.ParamFormatException e) {
            e.printStackTrace();
        } catch (com.landicorp.android.eptapi.exception.OperationException e) {
            e.printStackTrace();
        } catch (com.landicorp.android.eptapi.exception.ConnectException e) {
            e.printStackTrace();
        } catch (com.landicorp.android.eptapi.exception.TimeoutException e) {
            e.printStackTrace();
        }
    }

    public void releaseDevice() {
        com.landicorp.android.eptapi.ipc.ControllerClient.getInstance().disconnect();
        printerReady = false;
    }

    private ReceiptPrinter printer;

    /**
     * Holds the activity weakly so a queued message does not keep it alive; a message is dropped
     * once the activity is gone.
     */
    private class WeakHandler extends Handler {
        private WeakReference<MainActivity> activityRef;

        public WeakHandler(MainActivity activity) {
            activityRef = new WeakReference<MainActivity>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    activity.onDelayedMessage();
                }
            }
        }
    }

    private WeakHandler handler;

    private Toast toast;

    private boolean printing;


    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            webView.loadUrl(intent.getStringExtra("url"));
        }
    };

    private Handler messageHandler = new Handler() {
        @Override
        @SuppressLint("NewApi")
        public void handleMessage(Message msg) {
            toast.cancel();
            printing = false;
        }
    };

    private void printPayReceipt(final OrderInfo orderInfo) {
        // The pool thread prints through the service bound now, even if it disconnects meanwhile.
        final IPrinterService printerService = this.printerService;

        // The print commands run on a pool thread, one IPC call after another; a RemoteException
        // stops the remaining steps of that receipt.
        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Per the steps below, alignment 1 centers and 0 left-aligns.
                    printerService.setAlignment(1, printCallback);

                    String payMethodStr = null;
                    Bitmap payMethodBitmap = null;
                    // 判断支付方式
                    String payMethod = orderInfo.getPayMethod();
                    // Comparing from the constant side keeps a null pay method safe; any pay
                    // method that is not one of the three known ones prints as cash, with the same
                    // image as the member card.
                    if (OrderInfo.PAY_TYPE_ALIPAY.equals(payMethod)) {
                        payMethodStr = getString(R.string.pay_alipay);
                        payMethodBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pay_alipay);
                    } else if (OrderInfo.PAY_TYPE_WECHAT.equals(payMethod)) {
                        payMethodStr = getString(R.string.pay_wechat);
                        payMethodBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pay_wechat);
                    } else if (OrderInfo.PAY_TYPE_MEMBER_CARD.equals(payMethod)) {
                        payMethodStr = getString(R.string.pay_member_card);
                        payMethodBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pay_qiangoudan);
                    } else {
                        payMethodStr = getString(R.string.pay_cash);
                        payMethodBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pay_qiangoudan);
                    }

                    // 打印支付方式图片
                    printerService.printBitmap(payMethodBitmap, printCallback);
                    printerService.printText("\n", printCallback);

                    printerService.feedLines(2, printCallback);

                    // 居左
                    printerService.setAlignment(0, printCallback);
                    printerService.printText("商户名称: " + orderInfo.getMerchantName() + "\n\n", printCallback);
                    printerService.printText("支付时间: " + orderInfo.getPayTime() + "\n\n", printCallback);
                    printerService.printText("支付金额: " + orderInfo.getAmount() + "\n\n", printCallback);
                    printerService.printText("订 单 号: " + orderInfo.getOrderNo() + "\n\n", printCallback);
                    printerService.printText("交易状态: " + orderInfo.getStatus() + "\n\n", printCallback);
                    printerService.printText("支付方式: " + payMethodStr + "\n", printCallback);

                    // 空起一行
                    printerService.feedLines(1, printCallback);

                    // 打印二维码，居中
                    printerService.setAlignment(1, printCallback);
                    printerService.printQrCode(orderInfo.getQrCode(), 8, 3, printCallback);

                    // 打印字体放大
                    printerService.printTextWithSize("扫一扫，有惊喜等您哦\n", "", 20, printCallback);

                    // 空起一行
                    printerService.feedLines(1, printCallback);

                    // 打印签名，居左
                    printerService.setAlignment(0, printCallback);
                    printerService.printText("签   名: \n", printCallback);

                    printerService.feedLines(2, printCallback);

                    // 打印虚线
                    printerService.printTextWithSize("-----------------------------\n", "", 24, printCallback);
                    printerService.feedLines(2, printCallback);

                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Called by the ReceiptPrinter's initialize() in onCreate; it is the same connect as in
     * onResume.
     */
    public void reinitDevice() {

        initDevice();
    }
}
