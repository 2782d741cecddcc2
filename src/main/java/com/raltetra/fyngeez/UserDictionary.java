package com.raltetra.fyngeez;

import android.content.Context;

import com.raltetra.fyngeez.exception.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The words the user added for one locale, kept in memory and in a file under the app's files folder, so
 * they survive a restart of the IME. Subclasses keep other word sets in the same way.
 * <p>
 * File: UTF-8 text, one entry a line, tab-separated: "word, frequency" (and, for subclasses, lines of
 * more columns).
 */
public class UserDictionary extends Dictionary {

    private static final String TAG = "UserDictionary";

    /**
     * Each use of a learned word raises its frequency by this much, from LEARNED_FIRST up to 255.
     */
    static final int LEARNED_FIRST = 128;
    static final int LEARNED_STEP = 16;

    /**
     * The words in memory; read from the file when first needed and dropped again by clear() and stop().
     */
    private final Map<String, Integer> words = new HashMap<>();
    private final File file;
    private boolean loaded;
    private boolean dirty;
    /**
     * The word committed before the one being typed; "" when there is none.
     */
    protected String previousWord = "";

    public UserDictionary(Context context, String locale) {
        this(new File(context.getFilesDir(), "user_words_" + locale));
    }

    /**
     * @param file where the words are kept; null keeps them in memory only
     */
    UserDictionary(File file) {
        this.file = file;
    }

    /**
     * Adds a word the user asked for; it is saved at once.
     */
    public void addWord(String word, int frequency) {
        ensureLoaded();
        Integer old = words.get(word);
        words.put(word, Math.min(255, old == null ? frequency : Math.max(old, frequency)));
        dirty = true;
        save();
    }

    /**
     * Learns a word the user committed: a new word starts at LEARNED_FIRST, a known one gains
     * LEARNED_STEP. Saved by close(), clear() or stop().
     */
    public void addWord(String word) {
        ensureLoaded();
        Integer old = words.get(word);
        words.put(word, old == null ? LEARNED_FIRST : Math.min(255, old + LEARNED_STEP));
        dirty = true;
    }

    void setPreviousWord(CharSequence word) {
        previousWord = word == null ? "" : word.toString();
    }

    /**
     * Writes what changed and drops the words from memory; they are read again when next needed.
     */
    public void clear() {
        save();
        words.clear();
        onCleared();
        loaded = false;
    }

    public void close() {
        save();
    }

    @Override
    public void stop() {
        clear();
    }

    @Override
    public boolean isValidWord(CharSequence word) {
        if (word == null)
            return false;
        ensureLoaded();
        return words.containsKey(word.toString());
    }

    @Override
    public void getSuggestions(WordComposer composer, NodeCallback callback, int[] scores) {
        ensureLoaded();
        for (Map.Entry<String, Integer> e : words.entrySet()) {
            int score = score(composer, e.getKey(), e.getValue());
            if (score > 0) {
                char[] chars = e.getKey().toCharArray();
                callback.onNode(chars, 0, chars.length, score, 0, NgramType.UNIGRAM);
            }
        }
    }

    protected void ensureLoaded() {
        if (loaded)
            return;
        loaded = true;
        if (file == null || !file.exists())
            return;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                String[] cols = line.split("\t");
                try {
                    if (cols.length == 2)
                        words.put(cols[0], Integer.parseInt(cols[1]));
                    else if (cols.length > 2)
                        readEntry(cols);
                } catch (NumberFormatException e) {
                    Logger.warn(TAG, "skipping bad line in " + file);
                }
            }
        } catch (IOException e) {
            Logger.logError(TAG, e, "cannot read %s", file);
        }
    }

    private void save() {
        if (!dirty || file == null)
            return;
        dirty = false;
        File tmp = new File(file.getPath() + ".tmp");
        try (Writer out = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
            for (Map.Entry<String, Integer> e : words.entrySet())
                out.write(e.getKey() + "\t" + e.getValue() + "\n");
            writeEntries(out);
        } catch (IOException e) {
            Logger.logError(TAG, e, "cannot write %s", file);
            return;
        }
        if (!tmp.renameTo(file))
            Logger.warn(TAG, "cannot replace " + file);
    }

    protected void markDirty() {
        dirty = true;
    }

    /**
     * A line of more than two columns, for subclasses that keep other entries.
     */
    protected void readEntry(String[] cols) {
    }

    protected void writeEntries(Writer out) throws IOException {
    }

    protected void onCleared() {
    }

    protected Map<String, Integer> getWords() {
        ensureLoaded();
        return words;
    }
}
