package com.raltetra.fyngeez.ui;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.fs.tigrigna.keyboard.R;
import com.raltetra.fyngeez.FynGeezApp;
import com.raltetra.fyngeez.resources.ResourceKeys;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * One keyboard theme: colours, key drawables, spacing and text sizes. Built-in skins are made in
 * SkinManager, user skins are stored as JSON (SkinFiles), and external skins read their values from
 * an installed theme package through the ResourceKeys names.
 */
public class Skin {

	public enum SubKeyPosition {
		POSITION_TOPRIGHT, POSITION_TOPCENTER, POSITION_TOPLEFT, POSITION_BOTTOMCENTER,
		POSITION_BOTTOMLEFT, POSITION_RIGHT, POSITION_BOTTOMCENTER_MENU
	}

	public String name = "Default";
	public String category = "Classic";
	/** File name under files/skins, or "" for none. */
	public String backgroundImagePath = "";
	public String externalPackage;
	public String onlinePackageName;
	public String screenShotUrl;
	public String provider;
	public String manifest_package;

	public int backgroundColor = 0xff212121;
	public int backgroundMask = 0;
	public int stripeColor = 0;
	public int normalKeyTextColor = Color.WHITE;
	public int specialKeyTextColor = Color.WHITE;
	public int subTextColor = 0x99ffffff;
	public int func_key_icon_color = Color.WHITE;
	public int popupTextColor = Color.WHITE;
	/** 0 means the popup drawable is used. */
	public int popupKeyBgColor = 0;
	public int candidateUserColor = Color.WHITE;
	public int candidateOtherColor = Color.WHITE;
	public int candidateRecommendColor = Color.WHITE;
	public int candidate_bg_color = 0;
	public int normalKeyBorderColor = 0;
	public int specilKeyBorderColor = 0;
	public int shadowColor = 0xbb000000;
	public int miniKeyboardBg = Color.WHITE;

	public int normalKeyBGResId = R.drawable.lolli_normal;
	public int specialKeyBGResId = R.drawable.lolli_special;
	public int popUpKeyBgResId = R.drawable.keyboard_popup_panel_background_lxx_dark;
	/** -1 means no background resource. */
	public int backgroundResId = -1;
	// Resource ids of this build; never stored with a user skin.
	public transient int shiftKeyIconResId = R.drawable.sym_keyboard_shift;
	public transient int settingKeyIconResId = R.drawable.ic_action_settings_small;
	public transient int skinKeyIconResId = R.drawable.ic_action_theme_small;
	public transient int emojiKeyIconResId = R.drawable.ic_action_emoji_small;
	public transient int micIconResId = R.drawable.sym_keyboard_voice;
	public int popuptype = 0;
	public int dynamicThemeType = 0;
	public int skin_version = 0;

	/** Percent of the keyboard width. */
	public float keySpace = 1.0f;
	/** Percent of the keyboard height. */
	public float rowSpace = 3.5f;
	public float gradientLevel = 0;
	/** Percent of the row height. */
	public float TextSizePortrait = 45;
	public float TextSizeLandscape = 55;

	public boolean buttonGradient;
	public boolean keyboarderOn;
	public boolean skinEditable;
	public boolean skinDeletable;
	public boolean isDynamic;
	public boolean isPremium;
	public boolean isAnimated;
	public boolean materialSpace;
	public boolean external;
	public boolean online;
	public boolean installed;
	public boolean smallSelector;
	public boolean tintCandidateIcon = true;

	public SubKeyPosition subPosition = SubKeyPosition.POSITION_TOPRIGHT;

	/** Resources of the external package. */
	public transient Resources resources;
	/** Resource id by ResourceKeys key, 0 when the package lacks it. */
	public transient Map<String, Integer> idMap;

	public Skin() {
	}

	public Skin(String name) {
		this.name = name;
	}

	/** Global id of a skin: its name within the package that provides it. Usable as a file name. */
	public static String getGid(String name, String packageName) {
		return (packageName + ":" + name).replace('/', '_');
	}

	public String gid() {
		return getGid(name, external ? externalPackage : FynGeezApp.getInstance().getPackageName());
	}

	/** Id of an installed external skin. */
	public String externalGid() {
		return getGid(name, externalPackage);
	}

	public File previewFile() {
		return new File(FynGeezApp.skinThumbsDir, gid());
	}

	public boolean isSkinEditable() {
		return skinEditable;
	}

	public boolean isColorButton() {
		return normalKeyBorderColor != 0;
	}

	public void createResource() {
		createResource(FynGeezApp.getInstance());
	}

	/**
	 * Loads the external package's resources and reads its values. Does nothing when they are
	 * already loaded or the skin is not external. A package that is not installed leaves resources
	 * null.
	 */
	public void createResource(Context context) {
		if (!external || TextUtils.isEmpty(externalPackage) || (resources != null && idMap != null))
			return;
		try {
			resources = context.getPackageManager().getResourcesForApplication(externalPackage);
		} catch (PackageManager.NameNotFoundException e) {
			resources = null;
			idMap = null;
			return;
		}
		idMap = new HashMap<>();
		String[] holder = new String[2];
		for (String key : ResourceKeys.getAllKeys()) {
			ResourceKeys.splitClassName(key, holder);
			idMap.put(key, resources.getIdentifier(holder[0], holder[1], externalPackage));
		}

		backgroundColor = getExternalColor(ResourceKeys.BACKGROUND_COLOR, backgroundColor);
		backgroundMask = getExternalColor(ResourceKeys.BACKGROUND_MASK_COLOR, backgroundMask);
		stripeColor = getExternalColor(ResourceKeys.STRIPE_COLOR, stripeColor);
		normalKeyTextColor = getExternalColor(ResourceKeys.NORMAL_TEXT_COLOR, normalKeyTextColor);
		specialKeyTextColor = getExternalColor(ResourceKeys.FUNCTIONAL_TEXT_COLOR, specialKeyTextColor);
		subTextColor = getExternalColor(ResourceKeys.SUBS_TEXT_COLOR, subTextColor);
		func_key_icon_color = getExternalColor(ResourceKeys.FUNCTIONAL_ICON_COLOR, func_key_icon_color);
		popupTextColor = getExternalColor(ResourceKeys.POPUP_TEXT_COLOR, popupTextColor);
		candidateUserColor = getExternalColor(ResourceKeys.CANDIDATE_USER_COLOR, candidateUserColor);
		candidateRecommendColor = getExternalColor(ResourceKeys.CANDIDATE_RECOMMENDED_COLOR, candidateRecommendColor);
		candidateOtherColor = getExternalColor(ResourceKeys.CANDIDATE_NORMAL_COLOR, candidateOtherColor);

		TextSizePortrait = parseFloat(getString(ResourceKeys.PORTRAIT_TEXT_SIZE), TextSizePortrait);
		TextSizeLandscape = parseFloat(getString(ResourceKeys.LANDSCAPE_TEXT_SIZE), TextSizeLandscape);
		popuptype = getExternalBool(ResourceKeys.LONG_POPUP_BOOL, popuptype == 0) ? 0 : 1;
		gradientLevel = getExternalBool(ResourceKeys.BACKGROUND_GRADIENT_BOOL, false)
				? parseFloat(getString(ResourceKeys.GRADIENT_LEVEL), 0.5f) : 0;
		tintCandidateIcon = getExternalBool(ResourceKeys.CANDIDATE_TINT_BOOL, tintCandidateIcon);
		// Keys use the package's drawables only when it has them.
		normalKeyBGResId = idMap.get(ResourceKeys.NORMAL_KEY_BG);
		specialKeyBGResId = idMap.get(ResourceKeys.SPECIAL_KEY_BG);
	}

	public void clearExternalResources() {
		resources = null;
		idMap = null;
	}

	private int getId(String key) {
		if (resources == null || idMap == null)
			createResource();
		if (idMap == null)
			return 0;
		Integer id = idMap.get(key);
		return id == null ? 0 : id;
	}

	private int getExternalColor(String key, int fallback) {
		int id = getId(key);
		try {
			return id != 0 ? resources.getColor(id) : fallback;
		} catch (Resources.NotFoundException e) {
			return fallback;
		}
	}

	private boolean getExternalBool(String key, boolean fallback) {
		int id = getId(key);
		try {
			return id != 0 ? resources.getBoolean(id) : fallback;
		} catch (Resources.NotFoundException e) {
			return fallback;
		}
	}

	private static float parseFloat(String s, float fallback) {
		if (s == null)
			return fallback;
		try {
			return Float.parseFloat(s.trim());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	public Drawable getDrawable(String key) {
		int id = getId(key);
		try {
			return id != 0 ? resources.getDrawable(id) : null;
		} catch (Resources.NotFoundException e) {
			return null;
		}
	}

	/** A float stored as a string resource; KEY_SPACE and ROW_SPACE fall back to keySpace and rowSpace. */
	public float getExternalFloat(String key) {
		float fallback = ResourceKeys.ROW_SPACE.equals(key) ? rowSpace : ResourceKeys.KEY_SPACE.equals(key) ? keySpace : 0;
		return parseFloat(getString(key), fallback);
	}

	public String getString(String key) {
		int id = getId(key);
		try {
			return id != 0 ? resources.getString(id) : null;
		} catch (Resources.NotFoundException e) {
			return null;
		}
	}

	public InputStream openExternalRawResource(String key) {
		int id = getId(key);
		return id != 0 ? resources.openRawResource(id) : null;
	}

	public Animator getAnimation(String key) {
		int id = getId(key);
		if (id == 0)
			return null;
		try {
			Context packageContext = FynGeezApp.getInstance().createPackageContext(externalPackage, 0);
			return AnimatorInflater.loadAnimator(packageContext, id);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The skin's own icon for a key, or null to use the key's built-in icon. External skins take it
	 * from their package; built-in skins only replace the shift icon.
	 */
	public Drawable getIconForKey(KeyboardKey key) {
		if (key == null)
			return null;
		int icon = key.iconResId;
		if (!external) {
			if (icon == R.drawable.sym_keyboard_shift && shiftKeyIconResId != R.drawable.sym_keyboard_shift && shiftKeyIconResId > 0)
				return FynGeezApp.getInstance().getResources().getDrawable(shiftKeyIconResId).mutate();
			return null;
		}
		String resKey = null;
		if (icon == R.drawable.sym_keyboard_delete)
			resKey = ResourceKeys.DELETE_ICON;
		else if (icon == R.drawable.sym_keyboard_shift)
			resKey = ResourceKeys.SHIFT_ICON;
		else if (icon == R.drawable.sym_keyboard_shift_on || icon == R.drawable.sym_keyboard_shift_locked)
			resKey = ResourceKeys.SHIFT_ON_ICON;
		else if (icon == R.drawable.sym_keyboard_return)
			resKey = ResourceKeys.RETURN_ICON;
		else if (icon == R.drawable.ic_action_settimg)
			resKey = ResourceKeys.SETTINGS_ICON;
		else if (icon == R.drawable.sym_keyboard_voice)
			resKey = ResourceKeys.VOICE_ICON;
		else if (icon == R.drawable.ic_action_emoji_small || icon == R.drawable.ic_smile_emoticon)
			resKey = ResourceKeys.EMOJI_ICON;
		else if (icon == R.drawable.ic_theme)
			resKey = ResourceKeys.THEME_ICON;
		if (resKey == null)
			return null;
		Drawable d = getDrawable(resKey);
		return d != null ? d.mutate() : null;
	}
}
