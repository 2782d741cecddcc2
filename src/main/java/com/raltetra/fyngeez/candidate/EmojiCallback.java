/*
 * Interface through which emoji candidates are handed over as a key list or a single key, a
 * keyboard row update is reported, and a clear is requested.
 */
package com.raltetra.fyngeez.candidate;

import com.raltetra.fyngeez.ui.KeyboardKey;
import com.raltetra.fyngeez.ui.KeyboardRow;

import java.util.ArrayList;

public interface EmojiCallback {
    public void setCandidates(ArrayList<KeyboardKey> keys);
    public void setCandidate(KeyboardKey key);
    public void onRowUpdate(KeyboardRow row);
    public void clear();
}
