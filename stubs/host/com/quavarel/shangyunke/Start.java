// Host part (Robolectric): the start. Android would create App and launch the launcher activity;
// here Robolectric does, with the stand-in devices the terminal has (--printer-service, --terminal
// or neither), prints the screen, then does what each line of standard input says (see README)
// and prints what the user would see: toasts, dialogs, started activities, loaded URLs, spoken
// text, clipboard text, notifications, share posts and what the printers received.
package com.quavarel.shangyunke;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.quavarel.shangyunke.service.PlayerService;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public class Start {

    public static void main(String[] args) {
        System.setProperty("start.device", args.length > 0 ? args[0] : "");
        org.junit.runner.Result result = JUnitCore.runClasses(Screen.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Screen {
        private final Application app = RuntimeEnvironment.getApplication();
        private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
        private woyou.aidlservice.jiuiv5.PrinterService printerService;
        private terminal.PrinterCommands.Printer terminalPrinter;
        private int toasts, printed, jobs, notifications, posts;
        private Dialog dialog;
        private Activity dialogOwner;
        private int reloads;
        private String url, clip;

        @Test
        public void run() throws Exception {
            String device = System.getProperty("start.device");
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
            // Android would ask the user with a permission dialog; the host grants CAMERA before
            // any screen starts, so permission checks pass without one.
            shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
            if (device.equals("--printer-service")) {
                printerService = new woyou.aidlservice.jiuiv5.PrinterService();
                shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("woyou.aidlservice.jiuiv5",
                        "woyou.aidlservice.jiuiv5.PrinterService"), printerService);
            } else if (device.equals("--terminal")) {
                terminalPrinter = terminal.PrinterCommands.of(terminal.TerminalHost.install());
            }
            stack.push(Robolectric.buildActivity(MainActivity.class,
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup());
            printScreen();
            settle();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; !stack.isEmpty() && (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
                line = line.trim();
                if (line.isEmpty()) continue;
                System.out.println("> " + line);
                try {
                    if (!command(line)) System.out.println("? commands: Android.method(args), tap ID, type ID [TEXT], push TITLE TEXT, back, link URL, page-finished, page-error, scan TEXT, screen, quit");
                } catch (InvocationTargetException e) {
                    System.out.println("! " + e.getCause());
                } catch (Exception e) {
                    System.out.println("! " + e);
                }
                settle();
            }
        }

        private boolean command(String line) throws Exception {
            String[] w = line.split(" ", 3);
            Activity front = stack.peek().get();
            WebView webView = null;
            for (ActivityController<? extends Activity> c : stack) if (webView == null) webView = c.get().findViewById(R.id.webView);
            if (line.startsWith("Android.") || line.startsWith("window.Android.")) {
                String call = line.substring(line.indexOf("Android.") + 8);
                String name = call.substring(0, call.indexOf('(')).trim();
                JSONArray args = new JSONArray("[" + call.substring(call.indexOf('(') + 1, call.lastIndexOf(')')) + "]");
                Object bridge = shadowOf(webView).getJavascriptInterface("Android");
                for (Method m : bridge.getClass().getMethods()) {
                    if (!m.isAnnotationPresent(JavascriptInterface.class) || !m.getName().equals(name) || m.getParameterCount() != args.length()) continue;
                    Object[] values = new Object[args.length()];
                    for (int i = 0; i < values.length; i++) {
                        Class<?> t = m.getParameterTypes()[i];
                        values[i] = t == int.class ? args.getInt(i) : t == float.class ? (float) args.getDouble(i) : args.getString(i);
                    }
                    Object value = m.invoke(bridge, values);
                    if (m.getReturnType() != void.class) System.out.println("returned: " + value);
                    return true;
                }
                System.out.println("! window.Android has no " + name + " taking " + args.length());
                return true;
            } else if (w[0].equals("tap") && w.length == 2) {
                find(w[1]).performClick();
            } else if (w[0].equals("type") && w.length >= 2) {
                ((TextView) find(w[1])).setText(w.length == 3 ? w[2] : "");
            } else if (w[0].equals("push") && w.length == 3) {
                PushAgent.getInstance(app).deliver(new UMessage(w[1], w[2]));
            } else if (line.equals("back")) {
                if (dialogInFront()) {
                    dialog.onBackPressed();
                    if (!dialog.isShowing()) System.out.println("dialog closed");
                } else {
                    front.onBackPressed();
                }
            } else if (w[0].equals("link") && w.length == 2) {
                shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, w[1]);
            } else if (line.equals("page-finished")) {
                shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
            } else if (line.equals("page-error")) {
                shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", webView.getUrl());
            } else if (w[0].equals("scan") && w.length >= 2) {
                scan(line.substring(5));
            } else if (line.equals("screen")) {
                printScreen();
                if (dialogInFront()) printDialog();
            } else {
                return false;
            }
            return true;
        }

        /** The scanning screen's camera sees a QR code of text (a 640x480 NV21 preview frame). */
        private void scan(String text) throws Exception {
            Field field = Class.forName("com.quavarel.shangyunke.scanning.camera.CameraManager").getDeclaredField("camera");
            field.setAccessible(true);
            Object manager = field.getDeclaringClass().getMethod("getInstance").invoke(null);
            byte[] frame = new byte[640 * 480 * 3 / 2];
            Arrays.fill(frame, (byte) 255);
            ByteMatrix code = Encoder.encode(text, ErrorCorrectionLevel.L).getMatrix();
            for (int y = 0; y < code.getHeight() * 8; y++) {
                for (int x = 0; x < code.getWidth() * 8; x++) frame[(40 + y) * 640 + 120 + x] = code.get(x / 8, y / 8) == 1 ? 0 : (byte) 255;
            }
            shadowOf((Camera) field.get(manager)).invokePreviewCallback(frame);
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) shadowOf(looper).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }

        /** Android creates the surface of each SurfaceView when the screen is shown. */
        private void createSurfaces(View view) {
            if (view instanceof SurfaceView) {
                for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks()) {
                    callback.surfaceCreated(((SurfaceView) view).getHolder());
                }
            } else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) createSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }

        private boolean dialogInFront() {
            return dialog != null && dialog.isShowing() && dialogOwner == stack.peek().get();
        }

        private View find(String name) {
            int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
            if (id == 0) id = app.getResources().getIdentifier(name, "id", "android");
            View root = dialogInFront() ? dialog.getWindow().getDecorView() : stack.peek().get().getWindow().getDecorView();
            View view = id == 0 ? null : root.findViewById(id);
            if (view == null || !view.isShown()) throw new IllegalArgumentException("no view " + name + " on the screen in front"
                    + (dialogInFront() ? " (a dialog is open: tap its button or back)" : ""));
            return view;
        }

        private void finishFront() {
            ActivityController<? extends Activity> done = stack.pop();
            Activity below = stack.peek() == null ? null : stack.peek().get();
            System.out.println("closed: " + done.get().getClass().getSimpleName());
            if (below != null) {
                try {
                    shadowOf(below).receiveResult(done.getIntent(), shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
                } catch (RuntimeException notForResult) {
                    // started without a request code: nothing to hand back
                }
            }
            done.pause().stop().destroy();
            if (below == null) System.out.println("(the app is closed)");
            else printScreen();
        }

        /** Runs the main looper and the app's threads for a while, printing what shows up. */
        private void settle() throws Exception {
            // Unlike Android's main looper, which runs continually, the host runs it at most ten
            // times per input line with 30 ms pauses. Work posted after those rounds waits until
            // the next line is read.
            for (int i = 0; i < 10 && !stack.isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                report();
                if (!stack.isEmpty() && stack.peek().get().isFinishing()) finishFront();
                Thread.sleep(30);
            }
        }

        private void report() {
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest != dialog && latest != null && latest.isShowing()) {
                dialog = latest;
                dialogOwner = stack.peek().get();
                printDialog();
            }
            for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
                System.out.println("started activity: " + intent + " extras " + intent.getExtras());
                launch(intent);
            }
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                System.out.println("started service: " + intent);
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(PlayerService.class.getName())) {
                    Robolectric.buildService(PlayerService.class, intent).create().startCommand(0, 1);
                    TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
                    // On Android the speech engine calls onInit itself once it is ready; here the
                    // host calls it with SUCCESS at once, so the text is spoken within the same
                    // report.
                    shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
                    System.out.println("spoken: " + shadowOf(tts).getLastSpokenText());
                }
            }
            for (ActivityController<? extends Activity> c : stack) {
                WebView webView = c.get().findViewById(R.id.webView);
                if (webView != null && shadowOf(webView).getLastLoadedUrl() != null && !shadowOf(webView).getLastLoadedUrl().equals(url)) {
                    url = shadowOf(webView).getLastLoadedUrl();
                    System.out.println("web view loads: " + url);
                }
                if (webView != null && shadowOf(webView).getReloadInvocations() > reloads) {
                    reloads = shadowOf(webView).getReloadInvocations();
                    System.out.println("web view reloads: " + webView.getUrl());
                }
            }
            ClipData data = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
            String text = data == null ? null : String.valueOf(data.getItemAt(0).getText());
            if (text != null && !text.equals(clip)) System.out.println("clipboard: " + (clip = text));
            List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
            while (posted.size() > notifications) {
                Notification n = posted.get(notifications++);
                System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
            List<UMSocialService.Post> shared = UMServiceFactory.getUMSocialService("com.umeng.share").getPosts();
            while (shared.size() > posts) {
                UMSocialService.Post p = shared.get(posts++);
                System.out.println("share post: " + p.platform + " | " + p.title + " | " + p.text + " | " + p.imageUrl + " | " + p.link);
            }
            while (printerService != null && printerService.printed.size() > printed) {
                System.out.println("printer service: " + printerService.printed.get(printed++).replace("\n", "\\n"));
            }
            while (terminalPrinter != null && terminalPrinter.jobs.size() > jobs) {
                for (String line : terminalPrinter.jobs.get(jobs++)) System.out.println("terminal printer: " + line);
            }
        }

        private void launch(Intent intent) {
            if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) return;
            if (intent.getComponent().getClassName().equals(MainActivity.class.getName()) && stack.peekLast().get() instanceof MainActivity) {
                stack.peekLast().newIntent(intent);
                return;
            }
            try {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                stack.push(Robolectric.buildActivity(type, intent).setup());
                createSurfaces(stack.peek().get().getWindow().getDecorView());
                printScreen();
            } catch (Exception | Error e) {
                System.out.println("! could not show " + intent.getComponent().getShortClassName() + ": " + e);
            }
        }

        private void printScreen() {
            Activity front = stack.peek().get();
            System.out.println("== " + front.getClass().getSimpleName() + " \"" + front.getTitle() + "\"");
            printView(front.findViewById(android.R.id.content), "  ");
        }

        private void printDialog() {
            if (dialog instanceof AlertDialog) {
                System.out.println("dialog: " + shadowOf((AlertDialog) dialog).getMessage());
                for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                    View button = ((AlertDialog) dialog).getButton(which);
                    if (button != null && button.getVisibility() == View.VISIBLE) printView(button, "  ");
                }
            } else {
                System.out.println("dialog: " + dialog.getClass().getName());
                printView(dialog.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
            }
        }

        private void printView(View view, String indent) {
            if (view == null || view.getVisibility() != View.VISIBLE) return;
            String id = null;
            try {
                if (view.getId() > 0) id = view.getResources().getResourceEntryName(view.getId());
            } catch (RuntimeException generatedId) {
                // an id made at run time has no name
            }
            String text = view instanceof TextView ? ((TextView) view).getText().toString() : "";
            if (id != null || !text.isEmpty()) {
                System.out.println(indent + (id == null ? "" : "#" + id + " ") + view.getClass().getSimpleName()
                        + (text.isEmpty() ? "" : " \"" + text + "\"") + (view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? " [x]" : " [ ]") : "") + (view instanceof WebView ? " " + ((WebView) view).getUrl() : ""));
            }
            if (view instanceof ViewGroup && !(view instanceof WebView)) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printView(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
