/*
 * Exposes Android actions to JavaScript in a WebView: each @JavascriptInterface method is a call
 * the page can make to start a scan, share, print, browse photos, copy text, register a push
 * alias, or read and write string settings. WebView invokes these methods on a background thread,
 * so photoBrowser, which builds views, hands its work to the UI thread through the Handler created
 * with the bridge. Calls that show UI or start activities go through the Activity passed to the
 * constructor. Push and settings calls use the application instance instead.
 */
package com.quavarel.shangyunke;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.TextView;

import com.stfalcon.frescoimageviewer.ImageViewer;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;
import com.quavarel.lib.account.AccountConstants;
import com.quavarel.shangyunke.settings.SettingsStore;
import com.quavarel.shangyunke.scanning.ScanningActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * H5调用JAVA
 */
public class JsBridge {
    /**
     * Host activity for every UI action. It is null when the bridge is built with the no-argument
     * constructor.
     */
    private Activity activity;
    /**
     * Bound to the looper of the thread that runs the constructor. The bridge must therefore be
     * created on the UI thread for photoBrowser's posted work to run there.
     */
    private Handler handler;

    public JsBridge(Activity activity) {
        this.activity = activity;
        handler = new Handler();
    }

    /**
     * Leaves activity and handler null, so on such an instance only loginSuccess, getToken,
     * savePref and getPref, which go through App.getInstance(), have what they need.
     */
    public JsBridge() {
    }

    /**
     * 扫码收款
     *
     * @param payAmount 支付金额
     * @param orderNo   订单号
     */
    @JavascriptInterface
    public void openCamera(float payAmount, String orderNo) {
        // Its request code differs from scanMemberCard's, so the two scan results can be told
        // apart when they return to the activity.
        ScanningActivity.startPay(activity, MainActivity.REQUEST_SCAN_BQCODE, payAmount, orderNo);
    }

    /**
     * 扫描会员卡
     */
    @JavascriptInterface
    public void scanMemberCard() {
        ScanningActivity.startScan(activity, MainActivity.REQUEST_SCAN_QRCODE);
    }

    /**
     * 打开友盟的第三方分享
     *
     * @param shareTitle    分享标题
     * @param shareContent  分享内容
     * @param shareImageUrl 分享图片
     * @param shareUrl      分享链接
     */
    @JavascriptInterface
    public void share(String shareTitle, String shareContent, String shareImageUrl, String shareUrl) {
        // A new dialog is made per call. The four strings are read only when a share button is
        // tapped.
        ShareDialog shareDialog = new ShareDialog(activity);
        shareDialog.setShareTitle(shareTitle);
        shareDialog.setShareContent(shareContent);
        shareDialog.setShareImageUrl(shareImageUrl);
        shareDialog.setShareUrl(shareUrl);
        shareDialog.show();
    }

    @JavascriptInterface
    public void print(String data) {
        // Printing is delegated to MainActivity. Under any other host activity the call does
        // nothing.
        if (activity instanceof MainActivity) ((MainActivity) activity).printReceipt(data);
    }

    @JavascriptInterface
    public void photoBrowser(final String images, final int position) {
        // Parsing runs on the calling thread. Malformed JSON is caught here and no viewer is
        // shown, but errors thrown later inside the posted Runnable are outside this catch.
        try {
            final List<JSONObject> imageList = new ArrayList<>();
            JSONArray imageJson = new JSONArray(images);
            // optJSONObject yields null for entries that are not objects, so the list keeps the
            // same length and indexes as the JavaScript array.
            for (int i = 0; i < imageJson.length(); i++) imageList.add(imageJson.optJSONObject(i));
            // Inflating views and showing the viewer must happen on the UI thread, hence the post.
            handler.post(new Runnable() {
                public void run() {
                    final ViewGroup overlayView = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.layout_imageviewer_toolbar, null);
                    final TextView textView = (TextView) overlayView.findViewById(R.id.textView);
                    // position is used unchanged as the start index into imageList.
                    final ImageViewer imageViewer = new ImageViewer.Builder<>(activity, imageList)
                            .setStartPosition(position)
                            .hideStatusBar(false)
                            .setOverlayView(overlayView)
                            .setFormatter(new ImageViewer.Formatter() {
                                @Override
                                public String format(Object image) {
                                    // Each image is loaded from its "url" field, which is an empty
                                    // string when absent.
                                    return ((JSONObject) image).optString("url");
                                }
                            })
                            .setImageChangeListener(new ImageViewer.OnImageChangeListener() {
                                @Override
                                public void onImageChange(int pos) {
                                    // Example: pos 0 of 3 images shows "1 / 3". The detail
                                    // button's listener is replaced on each change, so it opens
                                    // the "detail" value of the image now shown.
                                    final JSONObject imageInfo = imageList.get(pos);
                                    textView.setText((pos + 1) + " / " + imageList.size());
                                    overlayView.findViewById(R.id.btn_detail).setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            MainActivity.start(activity, imageInfo.optString("detail"));
                                        }
                                    });
                                }
                            })
                            .show();
                    // Bound after show() because it needs the viewer instance that show() returns.
                    overlayView.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            imageViewer.onDismiss();
                        }
                    });
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 将应用切换到后台
     */
    @JavascriptInterface
    public void moveAppToBackground() {
        // Passing true moves the whole task back even when this activity is not the task's root.
        activity.moveTaskToBack(true);
    }

    /**
     * 复制
     */
    @JavascriptInterface
    public void copy(String text) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // "simple text" is only the clip's label; the copied content is the text argument.
        ClipData clip = ClipData.newPlainText("simple text", text);
        clipboard.setPrimaryClip(clip);
    }

    @Deprecated
    @JavascriptInterface
    public void loginSuccess(String data) {
        // Reads "userId" (an empty string if absent) and sets it as the push alias under the
        // AccountConstants.USER_ACCOUNT type. The result, success or failure, only reaches the
        // log.
        try {
            JSONObject dataJson = new JSONObject(data);
            String uid = dataJson.optString("userId");
            PushAgent.getInstance(App.getInstance())
                    .setAlias(uid, AccountConstants.USER_ACCOUNT, new UTrack.ICallBack() {
                        public void onMessage(boolean success, String msg) {
                            if (success) {
                                Log.d("will", "设置别名成功");
                            } else {
                                Log.e("will", "设置别名失败：" + msg);
                            }
                        }
                    });
        } catch (Exception e) {
            Log.e("will", "设置别名失败：" + e.getMessage());
        }
    }

    /**
     * 获取友盟推送Token
     */
    @JavascriptInterface
    public String getToken() {
        // Returned synchronously to JavaScript, read from the push agent at call time.
        return PushAgent.getInstance(App.getInstance()).getRegistrationId();
    }

    /**
     * 保存偏好设置
     */
    @JavascriptInterface
    public void savePref(String data) {
        // Expects a JSON object with "key" and "value". Absent fields become empty strings through
        // optString and are stored that way. Bad JSON is only logged, so the page gets no error
        // back.
        try {
            String key;
            String value;
            JSONObject dataJson = new JSONObject(data);
            key = dataJson.optString("key");
            value = dataJson.optString("value");
            SettingsStore.getInstance(App.getInstance()).putString(key, value);
            Log.d("will", "保存设置成功：" + key + "=" + value);
        } catch (Exception e) {
            Log.e("will", "保存设置失败：" + e.getMessage());
        }
    }

    /**
     * 获取偏好设置
     */
    @JavascriptInterface
    public String getPref(String key) {
        // The value is logged as well as returned to JavaScript.
        String value = SettingsStore.getInstance(App.getInstance()).getString(key);
        Log.d("will", "获取设置成功：" + key + "=" + value);
        return value;
    }

}
