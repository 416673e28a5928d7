/*
 * Runs the real App under Robolectric to check its start-up and push handling. Start-up must
 * initialise Fresco, obtain a push registration id and log that id under the pushlog tag. A
 * delivered push message raises one notification and starts PlayerService with the message body as
 * the text extra, each gated by the notification and play switches in SettingsStore. PlayerService
 * is also driven on its own, speaking its text once text-to-speech reports it is ready.
 */
package com.quavarel.shangyunke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.quavarel.shangyunke.service.PlayerService;
import com.quavarel.shangyunke.settings.SettingsStore;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowTextToSpeech;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startSetsUpFrescoCrashReportAndPush() {
        // No @Config application is given here, so Robolectric builds the manifest's application
        // class, which must be App.
        assertTrue(app instanceof App);
        assertTrue(Fresco.hasBeenInitialized());
        String id = PushAgent.getInstance(app).getRegistrationId();
        assertFalse(id.isEmpty());
        assertTrue(ShadowLog.getLogsForTag("pushlog").stream().anyMatch(l -> l.msg.contains(id)));
    }

    @Test
    public void pushMessageIsShownAndSpokenAsTheSettingsSay() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = shadowOf(nm);
        ShadowApplication shadowApp = shadowOf(app);

        PushAgent.getInstance(app).deliver(new UMessage("收款", "到账100元"));
        assertEquals(1, notifications.size());
        Intent started = shadowApp.getNextStartedService();
        assertEquals("到账100元", started.getStringExtra("text"));

        SettingsStore.getInstance(app).setNotificationEnabled(false);
        SettingsStore.getInstance(app).setPlayEnabled(false);
        // With both switches off a second message adds no notification and starts no service, so
        // the count stays 1.
        PushAgent.getInstance(app).deliver(new UMessage("收款", "到账5元"));
        assertEquals(1, notifications.size());
        assertNull(shadowApp.getNextStartedService());
        // The store is one per process: leave it as found for the tests that follow.
        SettingsStore.getInstance(app).setNotificationEnabled(true);
        SettingsStore.getInstance(app).setPlayEnabled(true);
    }

    @Test
    public void playerServiceSpeaksTheText() {
        // startCommand(0, 1) delivers the intent as a start with flags 0 and start id 1.
        PlayerService service = Robolectric.buildService(PlayerService.class,
                new Intent(app, PlayerService.class).putExtra("text", "到账100元")).create().startCommand(0, 1).get();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The test completes initialisation itself by calling the registered listener with
        // SUCCESS, and only then checks the spoken text.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("到账100元", tts.getLastSpokenText());
    }
}
