package com.raltetra.fyngeez;

import com.raltetra.fyngeez.utils.IndexedBuffers;

import java.util.ArrayList;

/**
 * The word being typed: its chars, the key codes near each typed char (used for proximity matching),
 * a cursor inside the word, the preferred correction and the capitalisation flags.
 */
public class WordComposer {

    private final StringBuilder typedWord = new StringBuilder();
    /**
     * Per position: the typed code first, then the other codes the key reported.
     */
    private final ArrayList<int[]> codes = new ArrayList<>();
    private int cursor;
    private CharSequence preferredWord;
    private boolean capitalized;
    private IndexedBuffers gesture;

    public WordComposer() {
    }

    public WordComposer(WordComposer copy) {
        typedWord.append(copy.typedWord);
        codes.addAll(copy.codes);
        cursor = copy.cursor;
        preferredWord = copy.preferredWord;
        capitalized = copy.capitalized;
        gesture = copy.gesture;
    }

    /**
     * Inserts code at the cursor and moves the cursor past it. keyCodes are copied, because callers reuse
     * their array.
     */
    public void add(int code, int[] keyCodes) {
        int[] entry;
        if (keyCodes == null) {
            entry = new int[] {code};
        } else {
            entry = new int[keyCodes.length + 1];
            entry[0] = code;
            int n = 1;
            // Non-positive codes pad the key's list; the typed code is not repeated.
            for (int k : keyCodes) {
                if (k > 0 && k != code)
                    entry[n++] = k;
            }
            if (n < entry.length) {
                int[] shorter = new int[n];
                System.arraycopy(entry, 0, shorter, 0, n);
                entry = shorter;
            }
        }
        typedWord.insert(cursor, (char) code);
        codes.add(cursor, entry);
        cursor++;
    }

    /**
     * Removes the char before the cursor.
     */
    public void deleteLast() {
        if (cursor == 0)
            return;
        cursor--;
        typedWord.deleteCharAt(cursor);
        codes.remove(cursor);
    }

    public void reset() {
        typedWord.setLength(0);
        codes.clear();
        cursor = 0;
        preferredWord = null;
        capitalized = false;
        gesture = null;
    }

    public int length() {
        return typedWord.length();
    }

    public int size() {
        return length();
    }

    public int codeCount() {
        return length();
    }

    public int[] getCodesAt(int index) {
        return codes.get(index);
    }

    /**
     * @return a copy: callers keep it after the composer is reset
     */
    public StringBuilder getTypedWord() {
        return new StringBuilder(typedWord);
    }

    public void setPreferredWord(CharSequence word) {
        preferredWord = word;
    }

    public CharSequence getPreferredWord() {
        return preferredWord;
    }

    public boolean checkSuggestionReady() {
        return length() > 0;
    }

    public boolean isCapitalized() {
        return capitalized;
    }

    public void setCapitalized(boolean capitalized) {
        this.capitalized = capitalized;
    }

    public void setFirstCharCapitalized(boolean capitalized) {
        this.capitalized = capitalized;
    }

    /**
     * True for a word of two or more chars that are all upper-case letters.
     */
    public boolean isAllUpperCase() {
        if (typedWord.length() < 2)
            return false;
        for (int i = 0; i < typedWord.length(); i++) {
            if (!Character.isUpperCase(typedWord.charAt(i)))
                return false;
        }
        return true;
    }

    public boolean isAllCaps() {
        return isAllUpperCase();
    }

    /**
     * @return true when the position lies inside the word and differs from the current one
     */
    public boolean setCursorPosition(int position) {
        if (position < 0 || position > length() || position == cursor)
            return false;
        cursor = position;
        return true;
    }

    public int getCursorPosition() {
        return cursor;
    }

    /**
     * True while the cursor is inside the word rather than at its end.
     */
    public boolean isPartialWord() {
        return cursor < length();
    }

    public void setGesture(IndexedBuffers gesture) {
        this.gesture = gesture;
    }

    @Override
    public String toString() {
        return "WordComposer{typed=" + typedWord + ", cursor=" + cursor + ", preferred=" + preferredWord
                + ", capitalized=" + capitalized + "}";
    }
}
