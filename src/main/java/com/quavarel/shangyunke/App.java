/*
 * Sets up process-wide services when the application starts: it records itself as a static
 * instance, then configures the Fresco image pipeline, Bugly crash reporting and Umeng push, in
 * that order. The push message handler reads SettingsStore on each incoming notification to decide
 * separately whether to show it and whether to hand its text to PlayerService for playback.
 */
package com.quavarel.shangyunke;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.decoder.SimpleProgressiveJpegConfig;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.entity.UMessage;
import com.quavarel.shangyunke.settings.SettingsStore;
import com.quavarel.shangyunke.service.PlayerService;

public class App extends Application {

    private static Application instance;

    /**
     * Returns null until onCreate has run.
     */
    public static Application getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before initPush because the push handler passes this instance to
        // SettingsStore.getInstance.
        instance = this;
        initFresco();
        initCrashReport();
        initPush();
    }

    /**
     * 初始化腾讯bugly崩溃统计
     */
    private void initCrashReport() {
        // The false argument turns off Bugly's debug mode.
        CrashReport.initCrashReport(getApplicationContext(), getString(R.string.bugly_app_id), false);
    }

    /**
     * 初始化Fresco
     */
    private void initFresco() {
        // Enables progressive JPEG rendering, resizing and rotation of network images, and
        // downsampling during decode to cut memory use.
        ImagePipelineConfig imagePipelineConfig = ImagePipelineConfig.newBuilder(App.this).setProgressiveJpegConfig(new SimpleProgressiveJpegConfig()).setResizeAndRotateEnabledForNetwork(true).setDownsampleEnabled(true).build();
        Fresco.initialize(App.this, imagePipelineConfig);
    }

    /**
     * 初始化友盟推送
     */
    private void initPush() {
        // The third argument is the channel name and the last is the push message secret, both
        // read from string resources except the channel.
        UMConfigure.init(this, getString(R.string.umeng_app_key), "official", UMConfigure.DEVICE_TYPE_PHONE, getString(R.string.umeng_message_secret));
        PushAgent mPushAgent = PushAgent.getInstance(this);
        mPushAgent.setResourcePackageName("com.quavarel.shangyunke");
        mPushAgent.setMessageHandler(new UmengMessageHandler() {
            /**
             * 通知回调
             */
            @Override
            public void dealWithNotificationMessage(Context context, UMessage uMessage) {
                // 根据通知设置状态是否显示通知栏
                if (SettingsStore.getInstance(instance).isNotificationEnabled()) {
                    // Only the superclass call posts the notification, so skipping it suppresses
                    // the notification bar entry; the playback check below runs independently of
                    // this one.
                    super.dealWithNotificationMessage(context, uMessage);
                }
                // 根据通知设置状态是否进行语音播放
                if (SettingsStore.getInstance(instance).isPlayEnabled()) PlayerService.launch(App.this, uMessage.text);
            }
        });
        // Registration outcome is only logged; the device token is not stored anywhere here.
        mPushAgent.register(new IUmengRegisterCallback() {
            /**
             * 注册回调
             */
            @Override
            public void onSuccess(String deviceToken) {
                // Success callback receives the device token assigned to this install.
                Log.d("pushlog", "友盟注册成功, device token: " + deviceToken);
            }

            /**
             * 注册失败回调
             */
            @Override
            public void onFailure(String code, String message) {
                // Failure leaves push unregistered with no retry in this code.
                Log.d("pushlog", "友盟注册失败, code: " + code + ", message: " + message);
            }
        });
    }
}
