/*
 * Static helpers for system services. One copies text to the clipboard, turning an empty or null
 * value into an empty string. The other asks the user, through a dialog, to exempt the app from
 * battery optimization. The dialog is shown only on Android 6.0 or later, and only while the app
 * is not yet exempt.
 */
package com.quavarel.shangyunke.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

public class SystemUtils {

    public static void copyToClipboard(Context context, String text) {

        // Null or empty input is stored as an empty string, so the clipboard is still overwritten.
        if (StringUtils.isEmpty(text)) {
            text = "";
        }

        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboardManager == null) {
            // Without a clipboard service the copy is skipped silently.
            return;
        }

        // "simple text" is only the clip's label; the copied content is text.
        ClipData mClipData = ClipData.newPlainText("simple text", text);
        clipboardManager.setPrimaryClip(mClipData);
    }

    public static void requestIgnoreBatteryOptimization(final Activity activity) {

        // 若是6.0以下则不需要设置
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.d("kai", "Android 6.0以下的系统不需要设置忽略电池优化");
            return;
        }

        PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        if (powerManager == null) {
            Log.e("kai", "PowerManager is null");
            return;
        }

        final String packageName = activity.getPackageName();

        // Already exempt, so no dialog is shown.
        if (powerManager.isIgnoringBatteryOptimizations(packageName)) {
            Log.d("kai", "App is ignore battery optimize");
            return;
        }

        // The system exemption screen opens only when the user taps "允许"; the negative button just
        // dismisses the dialog.
        new AlertDialog.Builder(activity).setMessage("为了保证收款消息的及时送达，请允许App在后台运行")
                .setPositiveButton("允许", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                            // The request targets this app's own package through a "package:" uri.
                            intent.setData(Uri.parse("package:" + packageName));
                            activity.startActivity(intent);
                            Log.d("kai", "忽略电池优化设置成功");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).setNegativeButton("不允许", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).show();
    }
}
