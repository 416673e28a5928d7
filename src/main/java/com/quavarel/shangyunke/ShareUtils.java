/*
 * Static helpers around the social sharing SDK. initSocialSdk registers QQ, Qzone, WeChat, WeChat
 * circle and Sina handlers, with app IDs and keys from string resources, and is meant to run
 * before any share call. Each share method fills a platform-specific content object, sets it on
 * the controller obtained with the "com.umeng.share" descriptor, then posts to that platform.
 * sendSms instead opens the system SMS composer with an Intent.
 */
package com.quavarel.shangyunke;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

/**
 * 分享工具类
 */
public class ShareUtils {

    /**
     * 在开始发起授权前，设置好各平台的AppID和AppKey
     * 微信 => 参数1为当前Activity, 参数2为微信平台AppID, 参数3为微信平台AppKey
     * <p>
     * QQ和Qzone的参数相同
     */
    public static void initSocialSdk(Activity activity) {
        // Both WeChat handlers use this ID and key pair, and the QQ and Qzone handlers share the
        // qq pair.
        String appId = activity.getString(R.string.wechat_app_id);
        String appKey = activity.getString(R.string.wechat_app_key);
        String qqAppId = activity.getString(R.string.qq_app_id);
        String qqAppKey = activity.getString(R.string.qq_app_key);

        //QQ SSO
        UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(activity, qqAppId, qqAppKey);
        qqSsoHandler.addToSocialSDK();
        //Qzone SSO
        QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(activity, qqAppId, qqAppKey);
        qZoneSsoHandler.addToSocialSDK();

        //wechat SSO
        UMWXHandler wxHandler = new UMWXHandler(activity, appId, appKey);
        wxHandler.addToSocialSDK();
        //wechat circle SSO
        UMWXHandler wxCircleHandler = new UMWXHandler(activity, appId, appKey);
        // setToCircle is the only difference from wxHandler, which makes this registration the
        // circle target.
        wxCircleHandler.setToCircle(true);
        wxCircleHandler.addToSocialSDK();

        //sina SSO
        UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
        mController.getConfig().setSsoHandler(new SinaSsoHandler());
    }

    /**
     * 分享到微信朋友圈
     */
    public static void shareToWeixinCircle(final Activity activity, String title, String content, UMImage umImage, String linkUrl,
                                           SocializeListeners.SnsPostListener callback) {
        // Every method obtains the controller with the descriptor used in initSocialSdk.
        // setShareMedia has to come before postShare, which posts the content set on the
        // controller.
        UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
        CircleShareContent circleMedia = new CircleShareContent();
        // 设置微信朋友圈的title和内容
        circleMedia.setTitle(title);
        circleMedia.setShareContent(content);
        // 设置微信朋友圈的图片
        circleMedia.setShareImage(umImage);
        // 设置微信朋友圈内容的跳转url
        circleMedia.setTargetUrl(linkUrl);
        mController.setShareMedia(circleMedia);
        // callback may be null, as ShareDialog passes it.
        mController.postShare(activity, SHARE_MEDIA.WEIXIN_CIRCLE, callback);
    }

    /**
     * 分享到微信
     */
    public static void shareToWeixin(final Activity activity, String title,
                                     String content, UMImage umImage, String linkUrl,
                                     SocializeListeners.SnsPostListener callback) {
        UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
        WeiXinShareContent weixinContent = new WeiXinShareContent();
        //设置分享文字
        weixinContent.setTitle(title);
        weixinContent.setShareContent(content);
        //设置分享图片
        weixinContent.setShareImage(umImage);
        // 设置微信好友分享内容跳转链接
        weixinContent.setTargetUrl(linkUrl);
        mController.setShareMedia(weixinContent);
        // 发送微信分享
        mController.postShare(activity, SHARE_MEDIA.WEIXIN, callback);
    }

    /**
     * 分享到qzone
     */
    public static void shareToQzone(final Activity activity, String title, String content,
                                    UMImage umImage, String linkUrl, SocializeListeners.SnsPostListener callback) {
        UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
        // 设置分享内容
        QZoneShareContent qZoneShareContent = new QZoneShareContent();
        qZoneShareContent.setTitle(title);
        qZoneShareContent.setShareContent(content);
        // Qzone and QQ receive the image through setShareMedia instead of setShareImage.
        qZoneShareContent.setShareMedia(umImage);
        qZoneShareContent.setTargetUrl(linkUrl);
        mController.setShareMedia(qZoneShareContent);
        // 执行分享
        mController.postShare(activity, SHARE_MEDIA.QZONE, callback);
    }

    /**
     * 分享到QQ
     */
    public static void shareToQq(final Activity activity, String title, String content, UMImage umImage,
                                 String linkUrl, SocializeListeners.SnsPostListener callback) {
        UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
        // 设置分享内容
        QQShareContent qqShareContent = new QQShareContent();
        qqShareContent.setTitle(title);
        qqShareContent.setShareContent(content);
        qqShareContent.setShareMedia(umImage);
        qqShareContent.setTargetUrl(linkUrl);
        mController.setShareMedia(qqShareContent);
        // 执行分享
        mController.postShare(activity, SHARE_MEDIA.QQ, callback);
    }

    /**
     * 新浪微博分享
     */
    public static void shareToSina(final Activity activity, String title, String content, UMImage umImage,
                                   String linkUrl, SocializeListeners.SnsPostListener callback) {
        // Unlike the other share methods, this one defers its work to the UI thread. The captured
        // parameters are effectively final.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
                SinaShareContent sinaShareContent = new SinaShareContent();
                sinaShareContent.setTitle(title);
                sinaShareContent.setShareContent(content);
                sinaShareContent.setShareMedia(umImage);
                sinaShareContent.setTargetUrl(linkUrl);
                mController.setShareMedia(sinaShareContent);
                mController.postShare(activity, SHARE_MEDIA.SINA, callback);
            }
        });
    }

    /**
     * 短信分享
     */
    public static void sendSms(Activity activity, String shareTitle, String shareContent, String shareImageUrl, String shareUrl) {
        // The smsto: URI carries no number, so the user picks the recipient in the composer.
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
        // Example: content "Sale", url "X" and title "T" give the body "SaleX[T]". Parts are
        // joined without separators, and a null part appears as "null".
        smsIntent.putExtra("sms_body", shareContent + shareUrl + "[" + shareTitle + "]");
        activity.startActivity(smsIntent);
    }
}
