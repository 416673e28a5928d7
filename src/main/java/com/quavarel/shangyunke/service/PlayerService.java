/*
 * A started service that holds texts back until TextToSpeech is ready. launch sends a text in an
 * intent extra. onStartCommand speaks the text at once or adds it to pending, and onInit speaks
 * pending in the order the texts arrived. QUEUE_ADD makes each text play after the one before
 * instead of cutting it off. If initialisation fails, ready stays false and texts keep collecting
 * in pending.
 */
package com.quavarel.shangyunke.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 语音播报服务: speaks each text it is started with through Android's TextToSpeech. Texts that
 * arrive before the engine is ready are spoken, in order, once it is.
 */
public class PlayerService extends Service implements TextToSpeech.OnInitListener {

    private static final String EXTRA_TEXT = "text";

    private TextToSpeech tts;
    private boolean ready = false;
    private final List<String> pending = new ArrayList<>();

    public static void launch(Context context, String text) {
        Intent intent = new Intent(context, PlayerService.class);
        intent.putExtra(EXTRA_TEXT, text);
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        tts = new TextToSpeech(this, this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without the text extra, is ignored.
        String text = intent == null ? null : intent.getStringExtra(EXTRA_TEXT);
        if (text != null) {
            if (ready) {
                speak(text);
            } else {
                pending.add(text);
            }
        }
        // START_NOT_STICKY: if the process is killed, the service is not recreated just to run
        // again, so texts still pending are lost.
        return START_NOT_STICKY;
    }

    @Override
    public void onInit(int status) {
        if (status != TextToSpeech.SUCCESS) {
            Log.e("PlayerService", "TextToSpeech init failed: " + status);
            return;
        }
        // The language is set before any queued text is spoken, so the first pending text already
        // uses the China locale.
        tts.setLanguage(Locale.CHINA);
        ready = true;
        for (String text : pending) {
            speak(text);
        }
        pending.clear();
    }

    private void speak(String text) {
        // The utterance id is the text's hash, so identical texts share the same id.
        tts.speak(text, TextToSpeech.QUEUE_ADD, null, String.valueOf(text.hashCode()));
    }

    @Override
    public void onDestroy() {
        // Releases the engine; any speech still queued ends with the service.
        tts.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
