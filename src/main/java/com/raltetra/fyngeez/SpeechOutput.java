package com.raltetra.fyngeez;

import android.content.Context;
import android.speech.tts.TextToSpeech;

/**
 * Reads words aloud with the system's text-to-speech engine, once the engine is ready.
 */
public class SpeechOutput implements TextToSpeech.OnInitListener {

    private final TextToSpeech tts;
    private boolean ready;

    public SpeechOutput(Context context) {
        tts = new TextToSpeech(context, this);
    }

    @Override
    public void onInit(int status) {
        ready = status == TextToSpeech.SUCCESS;
    }

    public void speak(String text) {
        if (ready && text != null)
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, text);
    }
}
