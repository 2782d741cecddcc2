package com.raltetra.fyngeez.candidate;

import com.raltetra.fyngeez.ui.KeyboardKey;
import com.raltetra.fyngeez.ui.KeyboardRow;

import java.util.ArrayList;

public interface EmojiCallback {
    public void setCandidates(ArrayList<KeyboardKey> arrayKeys);
    public void setCandidate(KeyboardKey key);
    public void setSkin2(KeyboardRow function_row);
    public void clear();
}
