/*
 * Bottom-sheet dialog that lets the user choose a share target and passes the stored title,
 * content, image URL and link to the matching ShareUtils call. The constructor inflates the
 * layout, stretches the window to screen width along the bottom edge, and enables or disables the
 * two WeChat targets from a string resource. The share fields are read only at click time, so they
 * can be set any time before the user taps.
 */
package com.quavarel.shangyunke;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.umeng.socialize.media.UMImage;

public class ShareDialog extends Dialog implements View.OnClickListener {
    /**
     * The ShareUtils calls need an Activity, so this is filled by casting the constructor's
     * context.
     */
    private Activity activity;
    private View dialogView;
    private String shareTitle;
    private String shareContent;
    private String shareUrl;
    private String shareImageUrl;
    /**
     * Taken from R.string.share_wechat_enable. Boolean.parseBoolean yields true only for "true" in
     * any letter case; anything else disables both WeChat targets.
     */
    private boolean wechatEnabled;

    public ShareDialog(Context context) {
        this(context, R.style.ShareDialog);
    }

    public ShareDialog(Context context, int themeResId) {
        super(context, themeResId);
        // Precondition: context must be an Activity, or this cast throws ClassCastException.
        activity = (Activity) context;
        dialogView = getLayoutInflater().inflate(R.layout.share_layout, null);
        setContentView(dialogView);
        Window dialogWindow = getWindow();
        dialogWindow.setWindowAnimations(R.style.ShareDialogAnimation);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // Full display width in pixels, combined with bottom gravity, makes the dialog a bottom
        // sheet.
        lp.width = activity.getResources().getDisplayMetrics().widthPixels;
        lp.gravity = Gravity.BOTTOM;
        dialogWindow.setAttributes(lp);
        wechatEnabled = Boolean.parseBoolean(context.getString(R.string.share_wechat_enable));
        this.findViewById(R.id.btn_wechat).setOnClickListener(this);
        // The button, its image and its label are disabled together, so the whole entry looks
        // inactive.
        this.findViewById(R.id.btn_wechat).setEnabled(wechatEnabled);
        this.findViewById(R.id.img_wechat).setEnabled(wechatEnabled);
        this.findViewById(R.id.text_wechat).setEnabled(wechatEnabled);
        this.findViewById(R.id.btn_circle).setOnClickListener(this);
        this.findViewById(R.id.btn_circle).setEnabled(wechatEnabled);
        this.findViewById(R.id.img_circle).setEnabled(wechatEnabled);
        this.findViewById(R.id.text_circle).setEnabled(wechatEnabled);
        this.findViewById(R.id.btn_qzone).setOnClickListener(this);
        this.findViewById(R.id.btn_qq).setOnClickListener(this);
        this.findViewById(R.id.btn_sina).setOnClickListener(this);
        this.findViewById(R.id.btn_sms).setOnClickListener(this);
    }

    public String getShareContent() {
        return shareContent;
    }

    public void setShareContent(String shareContent) {
        this.shareContent = shareContent;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public String getShareTitle() {
        return shareTitle;
    }

    public void setShareTitle(String shareTitle) {
        this.shareTitle = shareTitle;
    }

    public String getShareImageUrl() {
        return shareImageUrl;
    }

    public void setShareImageUrl(String shareImageUrl) {
        this.shareImageUrl = shareImageUrl;
    }

    /**
     * Dispatches by view id, and ids without a case are ignored. Each platform call builds a new
     * UMImage from the stored URL and passes a null callback. The dialog stays open after sharing.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_qq:
                ShareUtils.shareToQq(activity,
                        shareTitle, shareContent,
                        new UMImage(activity, shareImageUrl),
                        shareUrl,
                        null);
                break;
            case R.id.btn_qzone:
                ShareUtils.shareToQzone(activity,
                        shareTitle, shareContent,
                        new UMImage(activity, shareImageUrl),
                        shareUrl,
                        null);
                break;
            case R.id.btn_wechat:
                ShareUtils.shareToWeixin(activity,
                        shareTitle, shareContent,
                        new UMImage(activity, shareImageUrl),
                        shareUrl,
                        null);
                break;
            case R.id.btn_circle:
                // Circle sharing checks the flag again before posting.
                if (wechatEnabled) {
                    ShareUtils.shareToWeixinCircle(activity,
                            shareTitle, shareContent,
                            new UMImage(activity, shareImageUrl),
                            shareUrl,
                            null);
                }
                break;
            case R.id.btn_sina:
                ShareUtils.shareToSina(activity,
                        shareTitle, shareContent,
                        new UMImage(activity, shareImageUrl),
                        shareUrl,
                        null);
                break;
            case R.id.btn_sms:
                // SMS takes the raw image URL string rather than a UMImage.
                ShareUtils.sendSms(activity,
                        shareTitle, shareContent,
                        shareImageUrl,
                        shareUrl);
                break;
        }
    }
}
