/*
 * Exercises MainActivity, a WebView around the site in R.string.url, from launch intent to page
 * and back. start builds and resumes the activity and drains the main looper so posted work has
 * run; bridge fetches the JsBridge registered under "Android", through which the page calls copy,
 * preferences, login, camera, sharing, photo viewing and printing. Scan results return to the page
 * as a javascript: URL. Printing reaches a bound PrinterService, the terminal printer when that is
 * the only one present, or a toast when neither is.
 */
package com.quavarel.shangyunke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.quavarel.shangyunke.debug.ui.DebugActivity;
import com.quavarel.shangyunke.scanning.ScanningActivity;
import com.quavarel.shangyunke.settings.SettingsStore;
import com.umeng.message.PushAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import terminal.PrinterCommands;
import terminal.TerminalHost;
import woyou.aidlservice.jiuiv5.PrinterService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * One order as the page sends it to print; merchantName shows up on the 商户名称 line and qrCode
     * as the printed QR code.
     */
    private static final String ORDER = "{\"merchantName\":\"小店\",\"amount\":\"9.90\",\"payMethod\":\"1\","
            + "\"status\":\"成功\",\"orderNo\":\"N1\",\"payTime\":\"12:00\",\"qrCode\":\"http://localhost:8080/q\"}";

    private final Application app = RuntimeEnvironment.getApplication();

    private ActivityController<MainActivity> start(Intent intent) {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Idling the main looper runs whatever the activity posted during setup before any
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    private static WebView web(Activity a) {
        return a.findViewById(R.id.webView);
    }

    private static JsBridge bridge(Activity a) {
        // getJavascriptInterface returns the object added under "Android", the name the page's
        // script calls.
        return (JsBridge) shadowOf(web(a)).getJavascriptInterface("Android");
    }

    @Test
    public void mainScreenLoadsTheSiteAndHandlesPageEventsLinksAndBack() {
        MainActivity a = start(new Intent(app, MainActivity.class)).get();
        ShadowWebView web = shadowOf(web(a));
        assertEquals(app.getString(R.string.url), web.getLastLoadedUrl());
        // After launch both switches are stored as "1", the on value.
        assertEquals("1", SettingsStore.getInstance(app).getString("play_setting"));
        assertEquals("1", SettingsStore.getInstance(app).getString("notification_setting"));
        // Without the battery-optimisation exemption a prompt dialog shows;
        // noBatteryPromptWhenExempt covers the other case.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        web.getWebViewClient().onPageFinished(web(a), "http://localhost:8080/");
        assertEquals(View.GONE, a.findViewById(R.id.loading_layout).getVisibility());
        // A load error (code -2 here) shows the error image, and tapping it reloads the page once.
        web.getWebViewClient().onReceivedError(web(a), -2, "down", "http://localhost:8080/");
        assertEquals(View.VISIBLE, a.findViewById(R.id.img_err).getVisibility());
        a.findViewById(R.id.img_err).performClick();
        assertEquals(1, web.getReloadInvocations());

        // http links load in the same WebView, an intent: URL starts its named package as a
        // browsable activity, and other schemes such as tel: go out as ACTION_VIEW.
        web.getWebViewClient().shouldOverrideUrlLoading(web(a), "http://localhost:8080/b");
        assertEquals("http://localhost:8080/b", web.getLastLoadedUrl());
        web.getWebViewClient().shouldOverrideUrlLoading(web(a), "intent://pay#Intent;scheme=alipays;package=x.pay;end");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("x.pay", started.getPackage());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
        web.getWebViewClient().shouldOverrideUrlLoading(web(a), "tel:10086");
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());

        // The local broadcast is delivered through the main looper, so it must be idled before the
        // new url is loaded.
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent(BroadcastActions.ACTION_SWITCH_BQCODE).putExtra("url", "http://localhost:8080/c"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://localhost:8080/c", web.getLastLoadedUrl());
        a.findViewById(R.id.btn_debug).performClick();
        assertEquals(DebugActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Back steps through page history while the WebView can go back and finishes the activity
        // once it cannot.
        web.setCanGoBack(true);
        a.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        web.setCanGoBack(false);
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void urlExtraAndNewIntentLoadThatUrl() {
        ActivityController<MainActivity> c = start(new Intent(app, MainActivity.class).putExtra("url", "http://localhost:8080/x"));
        assertEquals("http://localhost:8080/x", shadowOf(web(c.get())).getLastLoadedUrl());
        // A running activity given a new intent loads its url extra too, replacing the last one.
        c.newIntent(new Intent(app, MainActivity.class).putExtra("url", "http://localhost:8080/y"));
        assertEquals("http://localhost:8080/y", shadowOf(web(c.get())).getLastLoadedUrl());
    }

    @Test
    public void noBatteryPromptWhenExempt() {
        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // With the package ignoring battery optimisations no alert dialog appears.
        shadowOf(pm).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        start(new Intent(app, MainActivity.class));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void bridgeCallsFromThePage() throws Exception {
        MainActivity a = start(new Intent(app, MainActivity.class)).get();
        JsBridge js = bridge(a);
        js.copy("N1");
        assertEquals("N1", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
        js.savePref("{\"key\":\"shop\",\"value\":\"s1\"}");
        // Text that is not JSON throws nothing and keeps what was saved, so shop still reads s1.
        js.savePref("not json");
        assertEquals("s1", js.getPref("shop"));
        assertEquals(PushAgent.getInstance(app).getRegistrationId(), js.getToken());
        // The page's userId becomes the push alias of type user_account.
        js.loginSuccess("{\"userId\":\"u7\"}");
        assertEquals("u7", PushAgent.getInstance(app).getAlias("user_account"));
        js.moveAppToBackground();
        // ShadowActivity records moveTaskToBack in a private field, read here by reflection.
        assertTrue((Boolean) ReflectionHelpers.getField(shadowOf(a), "isTaskMovedToBack"));

        // openCamera starts ScanningActivity for a result, passing the amount as money and the
        // second argument as the url extra; scanMemberCard uses the other request code.
        js.openCamera(9.9f, "N1");
        org.robolectric.shadows.ShadowActivity.IntentForResult pay = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MainActivity.REQUEST_SCAN_BQCODE, pay.requestCode);
        assertEquals(ScanningActivity.class.getName(), pay.intent.getComponent().getClassName());
        assertEquals(9.9f, pay.intent.getFloatExtra("money", 0), 0);
        assertEquals("N1", pay.intent.getStringExtra("url"));
        js.scanMemberCard();
        assertEquals(MainActivity.REQUEST_SCAN_QRCODE, shadowOf(a).getNextStartedActivityForResult().requestCode);

        js.share("t", "c", "http://localhost:8080/i.png", "http://localhost:8080/s");
        // share opens a ShareDialog, whose buttons ShareTest covers.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ShareDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void photoBrowserShowsTheImageAtThePositionAndOpensItsDetail() {
        MainActivity a = start(new Intent(app, MainActivity.class)).get();
        // Two images at position 1 select the second: the pager sits at item 1 and the counter
        // reads "2 / 2", position plus one over the count.
        bridge(a).photoBrowser("[{\"url\":\"http://localhost:8080/1.png\",\"detail\":\"http://localhost:8080/d1\"},"
                + "{\"url\":\"http://localhost:8080/2.png\",\"detail\":\"http://localhost:8080/d2\"}]", 1);
        shadowOf(Looper.getMainLooper()).idle();
        View viewer = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals(1, findPager(viewer).getCurrentItem());
        assertEquals("2 / 2", ((TextView) viewer.findViewById(R.id.textView)).getText().toString());
        // The detail button opens a new MainActivity with that image's detail link as its url.
        viewer.findViewById(R.id.btn_detail).performClick();
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("http://localhost:8080/d2", detail.getStringExtra("url"));
        viewer.findViewById(R.id.btn_back).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Depth-first search for the first ViewPager under v, or null if there is none.
     */
    private static ViewPager findPager(View v) {
        if (v instanceof ViewPager) return (ViewPager) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                ViewPager p = findPager(((android.view.ViewGroup) v).getChildAt(i));
                if (p != null) return p;
            }
        }
        return null;
    }

    @Test
    public void scanResultGoesToThePageEscapedAndCancelDoesNothing() {
        MainActivity a = start(new Intent(app, MainActivity.class)).get();
        bridge(a).openCamera(1f, "N1");
        Intent scan = shadowOf(a).getNextStartedActivityForResult().intent;
        // A cancelled scan loads nothing, so the last url is still the site's.
        shadowOf(a).receiveResult(scan, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.url), shadowOf(web(a)).getLastLoadedUrl());
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "a'b\\c"));
        // The result reaches the page as onScanSuccess with quote and backslash escaped: a'b\c
        // becomes 'a\'b\\c' inside the call.
        assertEquals("javascript:onScanSuccess('a\\'b\\\\c')", shadowOf(web(a)).getLastLoadedUrl());
    }

    @Test
    public void printGoesToTheBoundPrinterService() throws Exception {
        PrinterService printer = new PrinterService();
        // Robolectric hands this PrinterService object to a bindService for that component, so the
        // activity prints into it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("woyou.aidlservice.jiuiv5", "PrinterService"), printer);
        MainActivity a = start(new Intent(app, MainActivity.class)).get();
        bridge(a).print(ORDER);
        // The commands arrive asynchronously, so this polls up to 200 times every 10 ms, about 2
        // s, until all 21 are there.
        for (int i = 0; i < 200 && printer.printed.size() < 21; i++) Thread.sleep(10);
        // Entry 1 is the 16x16 bitmap and entry 20, the last of the 21, feeds two lines.
        assertEquals("bitmap 16x16", printer.printed.get(1));
        assertTrue(printer.printed.contains("text 商户名称: 小店\n\n"));
        assertTrue(printer.printed.contains("qrcode http://localhost:8080/q"));
        assertEquals("feed 2", printer.printed.get(20));
    }

    @Test
    public void printGoesThroughTheTerminalWhenItIsThereAlone() throws Exception {
        PrinterCommands.Printer printer = PrinterCommands.of(TerminalHost.install());
        ActivityController<MainActivity> c = start(new Intent(app, MainActivity.class));
        bridge(c.get()).print(ORDER);
        // Joins the printer's event thread so the job is done, then idles the looper so the toast
        // posted to the main thread shows.
        printer.event.join();
        shadowOf(Looper.getMainLooper()).idle();
        // Terminal jobs record newlines as escaped \n text, unlike PrinterService's real line
        // breaks.
        assertTrue(printer.lastJob().contains("text 商户名称: 小店\\n\\n"));
        assertEquals("打印成功", ShadowToast.getTextOfLatestToast());
        c.pause();
    }

    @Test
    public void printWithNeitherPrinterSaysSo() {
        // With the terminal removed and no PrinterService bound, print only shows the 没有打印功能
        // toast.
        TerminalHost.uninstall();
        MainActivity a = start(new Intent(app, MainActivity.class)).get();
        bridge(a).print(ORDER);
        assertEquals("没有打印功能", ShadowToast.getTextOfLatestToast());
    }
}
