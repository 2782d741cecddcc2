package com.raltetra.fyngeez.ui;

/**
 * The interface for the suggestion count listeners.
 */
public interface SuggestionCountListener {
    /**
     * Signals how many suggestions are shown
     */
    void onSuggestionCount(int count);
}
