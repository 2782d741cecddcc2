/*
 * Stand-in for com.google.android.voiceime.VoiceRecognitionTrigger (Google's voice input trigger for
 * soft keyboards, shipped as source and served by no registry). Written from this app's calls: it
 * looks for an enabled input method with a subtype of mode "voice" and switches to it.
 */
package com.google.android.voiceime;

import android.content.Context;
import android.inputmethodservice.InputMethodService;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;

import java.util.List;

public class VoiceRecognitionTrigger {
    private final InputMethodService service;
    private String voiceImeId;
    private InputMethodSubtype voiceSubtype;

    public VoiceRecognitionTrigger(InputMethodService service) {
        this.service = service;
        findVoiceIme(null);
    }

    /** Picks the first voice subtype of an enabled input method, preferring one in the given language. */
    private void findVoiceIme(String language) {
        voiceImeId = null;
        voiceSubtype = null;
        InputMethodManager imm = (InputMethodManager) service.getSystemService(Context.INPUT_METHOD_SERVICE);
        List<InputMethodInfo> infos = imm == null ? null : imm.getEnabledInputMethodList();
        if (infos == null)
            return;
        for (InputMethodInfo info : infos) {
            for (int i = 0; i < info.getSubtypeCount(); i++) {
                InputMethodSubtype subtype = info.getSubtypeAt(i);
                if (!"voice".equals(subtype.getMode()))
                    continue;
                boolean sameLanguage = language != null && subtype.getLocale().startsWith(language);
                if (voiceImeId == null || sameLanguage) {
                    voiceImeId = info.getId();
                    voiceSubtype = subtype;
                    if (sameLanguage)
                        return;
                }
            }
        }
    }

    public boolean isInstalled() {
        return voiceImeId != null;
    }

    /** The enabled input methods may have changed while the keyboard was hidden. */
    public void onStartInputView() {
        findVoiceIme(null);
    }

    public void startVoiceRecognition(String language) {
        findVoiceIme(language);
        if (voiceImeId != null)
            service.switchInputMethod(voiceImeId, voiceSubtype);
    }
}
