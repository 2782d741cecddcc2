package com.raltetra.fyngeez;

/**
 * Where the user is in typing a word, and whether a word is being predicted (composed). Driven by the IME
 * as chars are typed, words accepted and backspace pressed; the undo of an autocorrection relies on it.
 */
public class TextEntryState {

    public enum State {
        UNKNOWN,
        START,
        IN_WORD,
        ACCEPTED_DEFAULT,
        PICKED_SUGGESTION,
        PUNCTUATION_AFTER_WORD,
        PUNCTUATION_AFTER_ACCEPTED,
        SPACE_AFTER_ACCEPTED,
        SPACE_AFTER_PICKED,
        UNDO_COMMIT
    }

    private static State state = State.UNKNOWN;
    private static boolean predicting;
    private static boolean predictionOn;

    public static void newSession(boolean predictionOn) {
        TextEntryState.predictionOn = predictionOn;
        state = State.START;
        predicting = false;
    }

    public static boolean isPredicting() {
        return predicting;
    }

    public static boolean isReadyToPredict() {
        return predictionOn && !predicting;
    }

    /**
     * A letter starts or continues a word when prediction is on. A separator ends it: after an accepted
     * word a space or punctuation keeps the undo possible, after a picked suggestion a space is the
     * automatic one.
     */
    public static void typedCharacter(char c, boolean isSeparator) {
        if (!isSeparator) {
            if (predictionOn) {
                state = State.IN_WORD;
                predicting = true;
            }
            return;
        }

        predicting = false;
        boolean isSpace = c == ' ';
        if (state == State.ACCEPTED_DEFAULT)
            state = isSpace ? State.SPACE_AFTER_ACCEPTED : State.PUNCTUATION_AFTER_ACCEPTED;
        else if (state == State.PICKED_SUGGESTION && isSpace)
            state = State.SPACE_AFTER_PICKED;
        else if (state == State.IN_WORD && !isSpace)
            state = State.PUNCTUATION_AFTER_WORD;
        else
            state = State.START;
    }

    public static void acceptedTyped(CharSequence typedWord) {
        state = State.ACCEPTED_DEFAULT;
        predicting = false;
    }

    public static void acceptedSuggestion(CharSequence typedWord, CharSequence actualWord) {
        state = State.PICKED_SUGGESTION;
        predicting = false;
    }

    /**
     * Right after an accepted word (and the space or punctuation that followed it) the first backspace
     * reaches UNDO_COMMIT; the next one, made by the IME when it puts the typed word back, returns to
     * IN_WORD and predicting.
     */
    public static State backspace() {
        switch (state) {
            case ACCEPTED_DEFAULT:
            case SPACE_AFTER_ACCEPTED:
            case PUNCTUATION_AFTER_ACCEPTED:
                state = State.UNDO_COMMIT;
                break;
            case UNDO_COMMIT:
                state = State.IN_WORD;
                predicting = true;
                break;
            default:
                break;
        }
        return state;
    }

    /**
     * True while an undo depends on the cursor staying where the commit left it.
     */
    public static boolean isPositionSensitive() {
        return state == State.ACCEPTED_DEFAULT || state == State.SPACE_AFTER_ACCEPTED
                || state == State.UNDO_COMMIT;
    }

    public static State getState() {
        return state;
    }
}
