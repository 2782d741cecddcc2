package com.raltetra.fyngeez;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import com.raltetra.fyngeez.exception.Logger;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The main word list of a language, read from the project's dictionary files (".dict"): bundled raw
 * resources or downloaded files. Several parts are merged in the order given; a word found twice keeps
 * its highest frequency.
 * <p>
 * File format (all numbers big-endian):
 * <pre>
 *   magic   4 bytes  "FGD1"
 *   count   int32    number of entries
 *   entries count x { freq u8 (1..255) | len u8 | len bytes: the word in UTF-8 }
 * </pre>
 * tools/dict/MakeDict.java writes it from word lists.
 */
public class BinaryDictionary extends Dictionary {

    private static final String TAG = "BinaryDictionary";
    static final byte[] MAGIC = {'F', 'G', 'D', '1'};

    private static final int LOADING = 0, LOADED = 1, STOPPED = 2;

    final Context context;
    private final int[] resIds;
    private final File[] files;
    private volatile int state = LOADING;
    private int size = -1;

    /**
     * Sorted words and their frequencies, and for each first char folded by CharNormalizer the indexes
     * of the words that start with it.
     */
    private String[] words = new String[0];
    private int[] frequencies = new int[0];
    private Map<Character, int[]> byFirstChar = new HashMap<>();

    public BinaryDictionary(Context context, int[] rawResIds, int typeId) {
        this.context = context;
        this.resIds = rawResIds != null ? rawResIds : new int[0];
        this.files = null;
    }

    public BinaryDictionary(Context context, File[] files, int typeId) {
        this.context = context;
        this.resIds = null;
        this.files = files != null ? files : new File[0];
    }

    /**
     * Reads every part; runs off the UI thread (DictionaryLoadTask). A part that cannot be read is
     * skipped. Nothing is kept when stop() came first.
     */
    void load() {
        Map<String, Integer> merged = new HashMap<>();
        int count = resIds != null ? resIds.length : files.length;
        for (int i = 0; i < count; i++) {
            // Resource id 0 stands for an array entry that was not a reference.
            if (resIds != null && resIds[i] == 0)
                continue;
            try (InputStream in = open(i)) {
                read(in, merged);
            } catch (IOException | RuntimeException e) {
                Logger.logError(TAG, e, "cannot read dictionary part %d", i);
            }
        }

        String[] w = merged.keySet().toArray(new String[0]);
        Arrays.sort(w);
        int[] f = new int[w.length];
        Map<Character, List<Integer>> index = new HashMap<>();
        for (int i = 0; i < w.length; i++) {
            f[i] = merged.get(w[i]);
            Character key = CharNormalizer.normalize(w[i].charAt(0));
            List<Integer> l = index.get(key);
            if (l == null)
                index.put(key, l = new ArrayList<>());
            l.add(i);
        }
        Map<Character, int[]> firstChars = new HashMap<>();
        for (Map.Entry<Character, List<Integer>> e : index.entrySet()) {
            int[] a = new int[e.getValue().size()];
            for (int i = 0; i < a.length; i++)
                a[i] = e.getValue().get(i);
            firstChars.put(e.getKey(), a);
        }

        synchronized (this) {
            if (state != LOADING)
                return;
            words = w;
            frequencies = f;
            byFirstChar = firstChars;
            state = LOADED;
        }
    }

    private InputStream open(int part) throws IOException {
        if (resIds != null)
            return context.getResources().openRawResource(resIds[part]);
        return new FileInputStream(files[part]);
    }

    /**
     * Adds the entries of one part to words, keeping the highest frequency of a repeated word.
     */
    static void read(InputStream in, Map<String, Integer> words) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(in));
        byte[] magic = new byte[4];
        data.readFully(magic);
        if (!Arrays.equals(magic, MAGIC))
            throw new IOException("not a dictionary file");

        int count = data.readInt();
        byte[] buffer = new byte[255];
        for (int i = 0; i < count; i++) {
            int freq = data.readUnsignedByte();
            int len = data.readUnsignedByte();
            data.readFully(buffer, 0, len);
            if (len == 0 || freq == 0)
                continue;
            String word = new String(buffer, 0, len, StandardCharsets.UTF_8);
            Integer old = words.get(word);
            if (old == null || old < freq)
                words.put(word, freq);
        }
    }

    /**
     * The total size in bytes of the dictionary's parts, known before they are loaded.
     */
    public int getSize() {
        if (size >= 0)
            return size;
        long total = 0;
        int count = resIds != null ? resIds.length : files.length;
        for (int i = 0; i < count; i++) {
            if (resIds == null) {
                total += files[i].length();
            } else if (resIds[i] != 0) {
                total += resourceLength(resIds[i]);
            }
        }
        size = (int) Math.min(Integer.MAX_VALUE, total);
        return size;
    }

    private long resourceLength(int resId) {
        try (AssetFileDescriptor fd = context.getResources().openRawResourceFd(resId)) {
            if (fd != null && fd.getLength() >= 0)
                return fd.getLength();
        } catch (IOException | RuntimeException e) {
            // a compressed resource has no file descriptor: count its bytes instead
        }
        long total = 0;
        try (InputStream in = context.getResources().openRawResource(resId)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0)
                total += n;
        } catch (IOException | RuntimeException e) {
            Logger.logError(TAG, e, "cannot read dictionary resource %d", resId);
        }
        return total;
    }

    /**
     * True while the words are not loaded yet, and after stop().
     */
    public boolean isStopped() {
        return state != LOADED;
    }

    boolean isLoading() {
        return state == LOADING;
    }

    boolean isReleased() {
        return state == STOPPED;
    }

    @Override
    public synchronized void stop() {
        state = STOPPED;
        words = new String[0];
        frequencies = new int[0];
        byFirstChar = new HashMap<>();
    }

    @Override
    public boolean isValidWord(CharSequence word) {
        if (word == null || state != LOADED)
            return false;
        return Arrays.binarySearch(words, word.toString()) >= 0;
    }

    /**
     * Looks only at the words whose first char folds like one of the codes typed first, and reports each
     * one that fits with its score (see Dictionary.score).
     */
    @Override
    public void getSuggestions(WordComposer composer, NodeCallback callback, int[] scores) {
        if (composer.length() == 0 || state != LOADED)
            return;
        String[] w = words;
        int[] f = frequencies;
        Map<Character, int[]> index = byFirstChar;

        Set<Character> firstChars = new HashSet<>();
        for (int code : composer.getCodesAt(0))
            firstChars.add(CharNormalizer.normalize((char) code));

        for (Character first : firstChars) {
            int[] candidates = index.get(first);
            if (candidates == null)
                continue;
            for (int i : candidates) {
                int score = score(composer, w[i], f[i]);
                if (score > 0) {
                    char[] chars = w[i].toCharArray();
                    callback.onNode(chars, 0, chars.length, score, 0, NgramType.UNIGRAM);
                }
            }
        }
    }
}
