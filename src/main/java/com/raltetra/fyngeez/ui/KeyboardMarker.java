/*
 * Empty interface with no methods, usable only as a type tag.
 */
package com.raltetra.fyngeez.ui;

public interface KeyboardMarker {
}
