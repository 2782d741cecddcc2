package com.raltetra.fyngeez;

/**
 * The panel shown in the candidate bar. The order matters: ordinal() is the index of the panel's child
 * in the candidate switcher (0 the CandidateView, 1 the CandidateMenu).
 */
public enum SuggestionMode {
    CANDIDATE,
    MENU
}
