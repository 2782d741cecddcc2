package com.raltetra.fyngeez;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

/**
 * Learns the words the user commits, for one locale, and which word followed which. A learned word is
 * suggested with its learned frequency; a word that followed the previous word before is reported as a
 * BIGRAM, which raises its rank among the suggestions (WordSuggester.onNode). Kept in a file like the
 * user dictionary; lines of three columns hold the pairs: "previous word, word, count".
 */
public class BigramDictionary extends UserDictionary {

    /**
     * A pair seen n times is reported with score min(127, n * PAIR_STEP).
     */
    static final int PAIR_STEP = 32;

    private final Map<String, Map<String, Integer>> pairs = new HashMap<>();

    public BigramDictionary(Context context, EthiopicIME ime, String locale, int typeId) {
        super(new File(context.getFilesDir(), "bigrams_" + locale));
    }

    /**
     * Learns the word, and that it followed the previous word when there is one.
     */
    @Override
    public void addWord(String word) {
        super.addWord(word);
        if (previousWord.length() == 0)
            return;
        Map<String, Integer> next = pairs.get(previousWord);
        if (next == null)
            pairs.put(previousWord, next = new HashMap<>());
        Integer old = next.get(word);
        next.put(word, old == null ? 1 : old + 1);
        markDirty();
    }

    @Override
    public void getSuggestions(WordComposer composer, NodeCallback callback, int[] scores) {
        ensureLoaded();
        Map<String, Integer> next = pairs.get(previousWord);
        if (next != null) {
            for (Map.Entry<String, Integer> e : next.entrySet()) {
                if (score(composer, e.getKey(), 1) > 0) {
                    char[] chars = e.getKey().toCharArray();
                    callback.onNode(chars, 0, chars.length, Math.min(127, e.getValue() * PAIR_STEP), 0, NgramType.BIGRAM);
                }
            }
        }
        super.getSuggestions(composer, callback, scores);
    }

    @Override
    protected void readEntry(String[] cols) {
        Map<String, Integer> next = pairs.get(cols[0]);
        if (next == null)
            pairs.put(cols[0], next = new HashMap<>());
        next.put(cols[1], Integer.parseInt(cols[2]));
    }

    @Override
    protected void writeEntries(Writer out) throws IOException {
        for (Map.Entry<String, Map<String, Integer>> p : pairs.entrySet()) {
            for (Map.Entry<String, Integer> e : p.getValue().entrySet())
                out.write(p.getKey() + "\t" + e.getKey() + "\t" + e.getValue() + "\n");
        }
    }

    @Override
    protected void onCleared() {
        pairs.clear();
    }
}
