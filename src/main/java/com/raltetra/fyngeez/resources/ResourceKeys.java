/*
 * Holds string keys naming theme resources in the form "R.<type>.<name>", such as colors,
 * drawables, booleans, raw files and animators. getAllKeys gathers them into one lazily built list
 * so callers can walk every key. splitClassName turns one such key into its name and type parts,
 * so a caller can look the resource up by name.
 */
package com.raltetra.fyngeez.resources;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class ResourceKeys {

    /**
     * Fields are public and not final, so a caller can reassign one; getAllKeys copies the values
     * present on its first call, and later reassignments do not reach the cached list.
     */
    public static String APP_NAME = "R.string.app_name";
    public static String BACKGROUND_COLOR = "R.color.background_color";
    public static String BACKGROUND_MASK_COLOR = "R.color.background_mask";
    public static String STRIPE_COLOR = "R.color.stripe_color";

    public static String NORMAL_TEXT_COLOR = "R.color.normal_text_color";
    public static String FUNCTIONAL_TEXT_COLOR = "R.color.functional_text_color";
    public static String SUBS_TEXT_COLOR = "R.color.subs_text_color";
    public static String FUNCTIONAL_ICON_COLOR = "R.color.functional_icon_color";
    public static String POPUP_TEXT_COLOR = "R.color.popup_text_color";

    public static String CANDIDATE_USER_COLOR = "R.color.candidate_user_color";
    public static String CANDIDATE_RECOMMENDED_COLOR = "R.color.candidate_recommended_color";
    public static String CANDIDATE_NORMAL_COLOR = "R.color.candidate_normal_color";

    public static String KEY_SPACE = "R.string.key_space";
    public static String ROW_SPACE = "R.string.row_space";

    public static String GRADIENT_LEVEL = "R.string.gradient_level";
    public static String PORTRAIT_TEXT_SIZE = "R.string.portriate_text_size";
    public static String LANDSCAPE_TEXT_SIZE = "R.string.landscape_text_size";

    public static String LONG_POPUP_BOOL = "R.bool.long_popup";
    public static String BACKGROUND_GRADIENT_BOOL = "R.bool.background_gradient";
    public static String KEYBOARD_BACKGROUND = "R.drawable.keyboard_background";
    public static String KEYBOARD_BACKGROUND_GIF = "R.raw.keyboard_background";

    public static String NORMAL_KEY_BG = "R.drawable.normal_key";
    public static String SPECIAL_KEY_BG = "R.drawable.functional_key";
    public static String POP_UP_BG = "R.drawable.pop_up";
    public static String MINI_KEYBOARD_BG = "R.drawable.mini_keyboard_bg";
    public static String EMOJI_ICON = "R.drawable.sym_emoji";
    public static String DELETE_ICON = "R.drawable.sym_keyboard_delete";
    public static String SETTINGS_ICON = "R.drawable.sym_keyboard_settings";
    public static String SHIFT_ICON = "R.drawable.sym_keyboard_shift";
    public static String SHIFT_ON_ICON = "R.drawable.sym_keyboard_shift_on";
    public static String VOICE_ICON = "R.drawable.sym_keyboard_voice";
    public static String THEME_ICON = "R.drawable.sym_theme";
    public static String PREVIEW_IMAGE = "R.drawable.preview";

    public static String PREVIEW_SHOW_ANIM = "R.animator.key_preview_show_up";
    public static String PREVIEW_DISMISS_ANIM = "R.animator.key_preview_dismiss";

    public static String RETURN_ICON = "R.drawable.sym_keyboard_return";

    public static String CANDIDATE_TINT_BOOL = "R.bool.tint_candidate_icons";
    public static String FUNCTION_TINT_BOOL = "R.bool.tint_function_icons";

    /**
     * Stays null until the first getAllKeys call, then holds the same list for the rest of the
     * process.
     */
    private static List<String> ALL_KEYS;

    public static List<String> getAllKeys() {
        // The list is filled only on the first call; every later call returns the same instance,
        // so a caller that adds or removes entries changes what all other callers see.
        if (ALL_KEYS == null) {
            // The list holds 38 keys, one per field. It is not in declaration order: STRIPE_COLOR
            // comes near the end, and GRADIENT_LEVEL comes after the two boolean keys.
            ALL_KEYS = new ArrayList<String>();
            ALL_KEYS.add(APP_NAME);
            ALL_KEYS.add(BACKGROUND_COLOR);
            ALL_KEYS.add(BACKGROUND_MASK_COLOR);
            ALL_KEYS.add(NORMAL_TEXT_COLOR);
            ALL_KEYS.add(FUNCTIONAL_TEXT_COLOR);
            ALL_KEYS.add(SUBS_TEXT_COLOR);
            ALL_KEYS.add(FUNCTIONAL_ICON_COLOR);
            ALL_KEYS.add(POPUP_TEXT_COLOR);
            ALL_KEYS.add(CANDIDATE_USER_COLOR);
            ALL_KEYS.add(CANDIDATE_RECOMMENDED_COLOR);
            ALL_KEYS.add(CANDIDATE_NORMAL_COLOR);
            ALL_KEYS.add(KEY_SPACE);
            ALL_KEYS.add(ROW_SPACE);
            ALL_KEYS.add(PORTRAIT_TEXT_SIZE);
            ALL_KEYS.add(LANDSCAPE_TEXT_SIZE);
            ALL_KEYS.add(LONG_POPUP_BOOL);
            ALL_KEYS.add(BACKGROUND_GRADIENT_BOOL);
            ALL_KEYS.add(GRADIENT_LEVEL);
            ALL_KEYS.add(KEYBOARD_BACKGROUND);
            ALL_KEYS.add(NORMAL_KEY_BG);
            ALL_KEYS.add(SPECIAL_KEY_BG);
            ALL_KEYS.add(POP_UP_BG);
            ALL_KEYS.add(MINI_KEYBOARD_BG);
            ALL_KEYS.add(EMOJI_ICON);
            ALL_KEYS.add(DELETE_ICON);
            ALL_KEYS.add(SETTINGS_ICON);
            ALL_KEYS.add(SHIFT_ICON);
            ALL_KEYS.add(SHIFT_ON_ICON);
            ALL_KEYS.add(THEME_ICON);
            ALL_KEYS.add(PREVIEW_IMAGE);
            ALL_KEYS.add(VOICE_ICON);
            ALL_KEYS.add(KEYBOARD_BACKGROUND_GIF);
            ALL_KEYS.add(PREVIEW_SHOW_ANIM);
            ALL_KEYS.add(PREVIEW_DISMISS_ANIM);
            ALL_KEYS.add(RETURN_ICON);
            ALL_KEYS.add(STRIPE_COLOR);
            ALL_KEYS.add(CANDIDATE_TINT_BOOL);
            ALL_KEYS.add(FUNCTION_TINT_BOOL);
        }

        return ALL_KEYS;
    }

    // Splits a key like "R.drawable.name" into its name (index 0) and resource type (index 1).
    public static void splitClassName(final String name, final String[] splitted) {
        // A null or empty key returns at once and leaves splitted unchanged, so the caller keeps
        // whatever values it already held. splitted must have room for at least two entries.
        if (TextUtils.isEmpty(name)) return;
        // For "R.drawable.normal_key" the last dot is at index 10, so the name is "normal_key".
        splitted[0] = name.substring(name.lastIndexOf('.') + 1);
        // The type lies between the first and last dots: for "R.drawable.normal_key" that is
        // substring(2, 10), which gives "drawable". A key with fewer than two dots makes the end
        // index smaller than the start, so substring throws.
        splitted[1] = name.substring(name.indexOf('.') + 1, name.lastIndexOf('.'));
    }
}
