package com.raltetra.fyngeez;

/**
 * Type of SettingsActivity's unused keyboardTheme field; it holds nothing.
 */
public class PlaceholderHolder {
}
