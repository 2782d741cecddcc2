/*
 * Declares one check, isKeyAllowed, that takes a single keyboard key.
 */
package com.raltetra.fyngeez.layout;

import com.raltetra.fyngeez.ui.KeyboardKey;

public class KeyFilter {
    public boolean isKeyAllowed(KeyboardKey key){
        throw null;
    }
}
