package com.raltetra.fyngeez;

/**
 * A source of words for {@link WordSuggester}. Each dictionary reports every word that fits the
 * composer through {@link NodeCallback#onNode}, once per word.
 */
public abstract class Dictionary {

    public enum NgramType { UNIGRAM, BIGRAM }

    public interface NodeCallback {
        boolean onNode(char[] word, int offset, int length, int frequency, int flags, NgramType type);
    }

    /**
     * Reports the words that start with the composer's chars. scores is the suggester's work array
     * and may be ignored.
     */
    public abstract void getSuggestions(WordComposer composer, NodeCallback callback, int[] scores);

    public abstract boolean isValidWord(CharSequence word);

    /**
     * Releases the words; the dictionary suggests nothing afterwards.
     */
    public void stop() {
    }

    /**
     * Scores a word against the typed chars. Each typed position must hold the typed char itself, one of
     * the key's nearby codes, or a char that CharNormalizer folds to the same one (case, accent, Ge'ez
     * vowel order); those other chars count as proximity hits. The frequency is doubled when no proximity
     * hit was needed, tripled when the word has just the typed length, and divided by 1 + the proximity
     * hits. Example: typed "thw" with 'e' near 'w': "the" at 200 scores 200*3/2 = 300, "thwart" at 120
     * scores 120*2 = 240.
     *
     * @return the score, at least 1, or -1 when the word does not fit
     */
    static int score(WordComposer composer, String word, int frequency) {
        int n = composer.length();
        if (word.length() < n)
            return -1;

        int proximity = 0;
        for (int i = 0; i < n; i++) {
            char c = word.charAt(i);
            int[] codes = composer.getCodesAt(i);
            if (Character.toLowerCase(c) == Character.toLowerCase(codes[0]))
                continue;

            boolean near = CharNormalizer.normalize(c) == CharNormalizer.normalize((char) codes[0]);
            for (int j = 1; j < codes.length && !near; j++)
                near = Character.toLowerCase(c) == Character.toLowerCase(codes[j]);
            if (!near)
                return -1;
            proximity++;
        }

        long s = (long) frequency * (proximity == 0 ? 2 : 1) * (word.length() == n ? 3 : 1) / (1 + proximity);
        return (int) Math.max(1, Math.min(Integer.MAX_VALUE, s));
    }
}
