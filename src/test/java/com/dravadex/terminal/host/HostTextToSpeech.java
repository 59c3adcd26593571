/*
 * Shadows TextToSpeech so that initialising the engine reports Chinese as available. It then calls
 * the app's init listener with SUCCESS on a later main-looper pass.
 */
package com.dravadex.terminal.host;

import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;

/**
 * The host's TTS engine: it has a Chinese voice and, like a bound engine service, answers
 * onInit(SUCCESS) on the main looper after construction. Spoken text is read with
 * ShadowTextToSpeech's getLastSpokenText()/getSpokenTextList().
 */
@Implements(TextToSpeech.class)
public class HostTextToSpeech extends ShadowTextToSpeech {

    @Implementation
    @Override
    protected int initTts() {
        addLanguageAvailability(Locale.CHINA);
        // The constructor is still running here (the listener is recorded after it), so the
        // answer is posted, as a bound engine's would arrive.
        new Handler(Looper.getMainLooper()).post(() -> {
            TextToSpeech.OnInitListener listener = getOnInitListener();
            // No callback is made when no listener was given or when the engine was shut down
            // before the looper ran the post.
            if (listener != null && !isShutdown()) listener.onInit(TextToSpeech.SUCCESS);
        });
        // SUCCESS is also the immediate result of the initialisation call itself.
        return TextToSpeech.SUCCESS;
    }
}
