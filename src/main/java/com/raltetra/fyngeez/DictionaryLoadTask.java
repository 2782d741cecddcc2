package com.raltetra.fyngeez;

import com.raltetra.fyngeez.utils.BackgroundExecutor;
import com.raltetra.fyngeez.utils.MainThreadExecutor;

/**
 * Loads a dictionary off the UI thread. When it belongs to the IME, the IME's CandidateHelper learns of
 * it at once, and once the words are in, the suggestions of a word being typed meanwhile are shown.
 */
public class DictionaryLoadTask {

    static void execute(final BinaryDictionary dictionary) {
        final EthiopicIME ime = dictionary.context instanceof EthiopicIME ? (EthiopicIME) dictionary.context : null;
        if (ime != null)
            ime.candidateHelper.onDictionaryCreated(dictionary);

        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                dictionary.load();
                if (ime == null)
                    return;
                MainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // A dictionary closed or replaced meanwhile has nothing to show; without a word
                        // being typed the bar keeps what it shows (editor completions, say).
                        if (!dictionary.isStopped() && ime.candidateHelper.isCurrent(dictionary) && ime.hasCandidateView()
                                && TextEntryState.isPredicting())
                            ime.updateSuggestions();
                    }
                });
            }
        });
    }
}
