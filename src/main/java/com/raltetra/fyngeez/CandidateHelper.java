package com.raltetra.fyngeez;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Loads and releases the IME's dictionaries and runs its suggestion lookups.
 * <p>
 * refresh() loads the dictionaries when none is loaded or loading for the current language. The
 * bundled dictionary of a language is told apart by its resources; a language without bundled ones
 * uses downloaded files, and those are loaded again on each refresh unless a load is running, since the
 * resources do not tell such languages apart.
 */
public class CandidateHelper {

    private static WeakReference<CandidateHelper> current = new WeakReference<>(null);

    private final EthiopicIME ime;
    /**
     * The dictionary resources of the current language when the dictionaries were last loaded, and the
     * main dictionary that load created (null when it created none).
     */
    private String loadedResources;
    private BinaryDictionary dictionary;

    public CandidateHelper(EthiopicIME ime) {
        this.ime = ime;
        current = new WeakReference<>(this);
    }

    void refresh() {
        int[] ids = ime.getDictionaryResources();
        String resources = Arrays.toString(ids);
        BinaryDictionary d = dictionary;
        if (d != null && !d.isReleased() && resources.equals(loadedResources) && (ids.length > 0 || d.isLoading()))
            return;

        loadedResources = resources;
        dictionary = null;
        ime.loadDictionaries();
    }

    void onDictionaryCreated(BinaryDictionary d) {
        dictionary = d;
    }

    boolean isCurrent(BinaryDictionary d) {
        return dictionary == d;
    }

    /**
     * Looks up the suggestions for the composer and hands them to the IME's handler. The list is copied
     * into Strings, because the suggester reuses its list and its StringBuilders on the next lookup.
     */
    void request(WordComposer composer) {
        List<CharSequence> found = ime.getSuggestions(composer);
        if (found == null)
            return;
        List<CharSequence> words = new ArrayList<>(found.size());
        for (CharSequence word : found)
            words.add(word.toString());
        ime.imeHandler.postSuggestions(words);
    }

    /**
     * Drops a lookup result that is not shown yet.
     */
    void cancel() {
        ime.imeHandler.removeMessages(EthiopicIME.ImeHandler.MSG_SET_SUGGESTIONS);
    }

    void release() {
        ime.releaseDictionaries();
        dictionary = null;
        loadedResources = null;
    }

    /**
     * Called on the main thread once a downloaded dictionary has been unpacked: the running IME loads
     * its dictionaries again so that it uses the new files.
     */
    public static void onDictionaryInstalled() {
        CandidateHelper helper = current.get();
        if (helper == null)
            return;
        helper.loadedResources = null;
        helper.refresh();
    }
}
