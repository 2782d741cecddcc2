/*
 * Single-method contract for objects that can be asked to refresh themselves.
 */
package com.raltetra.fyngeez.ui;

public interface Refreshable {
    void refresh();
}
