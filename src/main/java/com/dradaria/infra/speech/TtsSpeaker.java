/*
 * Wraps one TextToSpeech engine that starts asynchronously. Once the engine reports SUCCESS, the
 * constructor's OnInitListener switches it to UK English if that is available and sets the normal
 * speech rate. say hands text to speak, which queues it behind any speech already playing.
 */
package com.dradaria.infra.speech;

import android.content.Context;
import android.os.Build;
import android.speech.tts.TextToSpeech;

import com.dradaria.infra.log.Logger;

import java.util.Locale;

public class TtsSpeaker {
    private static final String TAG = "a";

    private TextToSpeech tts;

    public TtsSpeaker(Context context) {
        tts = new TextToSpeech(context.getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status != TextToSpeech.SUCCESS) return;
                try {
                    setupLanguage();
                    tts.setSpeechRate(1.0f);
                } catch (Exception e) {
                    Logger.error(TAG, e, "Failed to initialize android tts");
                }
            }
        });
    }

    private void setupLanguage() {
        // Only the missing-data and not-supported results keep the engine's current language;
        // every other result sets Locale.UK.
        switch (tts.isLanguageAvailable(Locale.UK)) {
            case TextToSpeech.LANG_MISSING_DATA:
            case TextToSpeech.LANG_NOT_SUPPORTED:
                return;
            default:
                tts.setLanguage(Locale.UK);
        }
    }

    private void speak(String message) {
        // API 21 added the overload that takes a Bundle and an utterance id; older versions use
        // the HashMap form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            tts.speak(message, TextToSpeech.QUEUE_ADD, null, null);
        } else {
            tts.speak(message, TextToSpeech.QUEUE_ADD, null);
        }
    }

    public void say(String text) {
        speak(text);
    }

}
