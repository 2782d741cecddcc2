/*
 * Keeps one process-wide catalogue of keyboard skins and hands out the default skin and the
 * currently selected one. buildBuiltinSkins refills a single shared list in a fixed order: dynamic
 * skins on API 21 and up, user skins read from .skn files, skins from installed packages that
 * answer a theme intent, and then a long run of hard-coded skins whose spacing scales with the
 * screen. Lookups, installed-package checks and release all work on that shared list, and several
 * of them rebuild it on demand. A second list holds skins parsed from a local XML feed file.
 * applyActivityTheme recolors a dynamic skin from another activity's theme.
 */
package com.raltetra.fyngeez.ui;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.util.Xml;

import androidx.core.content.ContextCompat;

import com.fs.tigrigna.keyboard.R;
import com.raltetra.fyngeez.FynGeezApp;
import com.raltetra.fyngeez.ThemeEditor;
import com.raltetra.fyngeez.exception.Logger;
import com.raltetra.fyngeez.resources.ResourceKeys;
import com.raltetra.fyngeez.utils.ColorUtils;
import com.raltetra.fyngeez.utils.GeezUiUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SkinManager {
	/**
	 * The list that every build clears and refills in place. After a build, builtinSkins points at
	 * this same object. release clears it and sets this field to null, while builtinSkins still
	 * holds the emptied list.
	 */
	private ArrayList<Skin> allSkins;
	/**
	 * Null until the first build sets it to the default skin. Later builds leave it alone once it
	 * is set. setActiveSkin may replace it with any skin, including one that is not in the list,
	 * or null.
	 */
	private Skin selectedSkin;
	/**
	 * Assigned only inside buildBuiltinSkins, so it is null until the first build. After that it
	 * holds the instance from the most recent build, and release does not clear it.
	 */
	private Skin defaultSkin;
	/**
	 * Created by the first getInstance call and returned unchanged by every later call.
	 */
	private static SkinManager instance;
	/**
	 * The context from that first call. It is used for ContextCompat color lookups while the fixed
	 * skins are built.
	 */
	Context context;
	/**
	 * Spacing factor, fixed at construction, that multiplies the keySpace and rowSpace of every
	 * skin built here except one.
	 */
	private final float scale;
	ArrayList<Skin> builtinSkins;
	/**
	 * Intent action that a third-party theme package registers on an activity so that
	 * loadExternalSkins can find it.
	 */
	private String thirdPartyThemeAction = "com.raltetra.fyngeez.ACTION_THIRD_PARTY_THEME";
	/**
	 * Reused by every loadOnlineSkins call, which clears and refills it, so a list returned
	 * earlier changes under its holder.
	 */
	private ArrayList<Skin> onlineSkins;
	/**
	 * Static, yet assigned in the constructor, so these stay null until the first getInstance.
	 * loadOnlineSkins checks for null before it reads the file.
	 */
	public static File onlineSkinsFile;
	public static File onlineSkinsTempFile;
	private SkinManager(Context context){
		this.context = context;
		
		// Screen density plus a quarter of the diagonal value. For example, a density of 2.0 and a
		// diagonal of 6 give 2.0 + 1.5 = 3.5.
		scale = context.getResources().getDisplayMetrics().density + ((float) GeezUiUtils.getScreenDiagonal(context)/4);
		// The first build runs during construction, so the default and selected skins exist as
		// soon as getInstance returns. The returned list is the same object as allSkins.
		builtinSkins = buildBuiltinSkins();
		// Both files live in the app's private files directory. Only the first is read in this
		// class.
		onlineSkinsFile = new File(context.getFilesDir(), "online_skins.xml");
		onlineSkinsTempFile = new File(context.getFilesDir(), "online_skins_temp.xml");
	}

	/**
	 * Only the context from the first call is kept. Contexts passed in later calls are ignored.
	 */
	public static SkinManager getInstance(Context context){
		if (instance == null) {
			instance = new SkinManager(context);
		}
		return instance;
	}
	
	/** Finds a built-in skin by its gid, falling back to the default skin */
	public Skin findSkinByGid(String gid) {
		// A null or empty list is rebuilt first. This also covers the emptied list that
		// builtinSkins still points at after release.
		if(builtinSkins == null || builtinSkins.size() == 0) {
			builtinSkins = buildBuiltinSkins();
		}
		// The search runs in list order and returns the first match. Dynamic, user and external
		// skins come before the fixed ones, so any of them that shares a gid with a fixed skin is
		// found first.
		for (Skin skin : builtinSkins) {
			if(skin != null) {
				if(skin.gid().equals(gid)) {
					return skin;
				}
			}
		}
		// A gid that matches nothing gives the default skin instead of null.
		return getDefaultSkin();
	}

	/** Finds a skin (built-in, user or external) by its gid, or null */
	public Skin getSkin(String gid) {
		Skin skin = findSkinByGid(gid);
		// findSkinByGid falls back to the default on a miss, so this comparison tells a real match
		// from that fallback and turns the miss into null. Asking for the default's own gid
		// returns the default.
		return skin.gid().equals(gid) ? skin : null;
	}

	public ArrayList<Skin> loadExternalSkins(ArrayList<Skin> skins) {
		// The intent carries only the action and no data, so every activity that declares this
		// action matches.
		Intent intent = new Intent(thirdPartyThemeAction,null);
		PackageManager pm = FynGeezApp.getInstance().getPackageManager();
		List<ResolveInfo> resInfos = pm.queryIntentActivities(intent, 0);

		Skin s = null;
		String holder[] = new String[2];
		// Each resolved activity yields its own skin, so a package with two matching activities
		// would be listed twice.
		for (ResolveInfo ri : resInfos) {

			s = new Skin();
			s.external = true;
			s.installed = true;
			s.externalPackage = ri.activityInfo.applicationInfo.packageName;
			s.manifest_package = "com.fs.fyngeez.fyngeeztheme";

			// The skin is kept only if this call leaves resources non-null. The entry is dropped
			// otherwise, although the log line below still names its package.
			s.createResource(FynGeezApp.getInstance());


			if(s.resources!=null) {
				// The same two-slot holder is reused for every package and overwritten on each
				// pass.
				ResourceKeys.splitClassName(ResourceKeys.APP_NAME, holder);

				Logger.log("SkinManager", "res holder : " + Arrays.toString(holder));
				// The display name is the string resource whose name and type come from splitting
				// APP_NAME. A pack that lacks it is named by its package.
				int id_key_name = s.resources.getIdentifier(holder[0], holder[1], s.externalPackage);
				s.name = id_key_name != 0 ? s.resources.getString(id_key_name) : s.externalPackage;

				skins.add(s);
			}
			Logger.log("SkinManager", "external skin pack :" + s.externalPackage );
		}

		// This is the same list that was passed in, now with the external skins appended.
		// buildBuiltinSkins therefore ignores the return value.
		return skins;
	}


	public Skin getSelectedSkin() {
		return selectedSkin;
	}
	
	public void setActiveSkin(Skin selectedOne) {
		// No check is made that the skin belongs to any list.
		selectedSkin = selectedOne;
	}

	/**
	 * defaultSkin is only assigned inside buildBuiltinSkins. A rebuild here also refills the shared
	 * list.
	 */
	public Skin getDefaultSkin() {
		if (defaultSkin == null) {
			builtinSkins = buildBuiltinSkins();
		}
		return defaultSkin;
	}
	
	public List<Skin> getSkins(int type) {
		// Type 0 rebuilds and returns the shared list. Any other value returns the online list
		// freshly parsed from the feed file.
		if (type == 0) {
			return buildBuiltinSkins();
		} else {
			return loadOnlineSkins();
		}
	}
	
	private Skin createSkin(String name, int card, int border, int stroke,
			int fg, int adviceColor, int gradientColor) {
		// Parameters map as follows. card becomes the background, border the normal-key border,
		// stroke the special-key border, fg the normal key text, and adviceColor both the special
		// key text and the function icon color.
		Skin s = new Skin(name);
		s.backgroundColor = card;
		s.normalKeyBorderColor = border;
		s.specilKeyBorderColor = stroke;
		s.gradientLevel = 0;
		s.normalKeyTextColor = fg;
		s.func_key_icon_color = s.specialKeyTextColor = adviceColor;
		// Hint text is a gray version of fg at alpha 120 of 255, which is about 47% opacity.
		s.subTextColor = GeezUiUtils.withAlpha(ColorUtils.grayscaleOf(fg), 120);
		// The popup background is the special-key border lightened by 0.3, and its text color is
		// chosen to contrast with that background.
		s.popupKeyBgColor = GeezUiUtils.adjustLightness(s.specilKeyBorderColor,.3f);
		s.popupTextColor = GeezUiUtils.contrastTextColor(s.popupKeyBgColor);
		s.buttonGradient = false;
		s.category = "Color theme";
		// With a scale of 3.5, this gives a keySpace of 1.4 and a rowSpace of 3.85.
		s.keySpace = scale * .4f;
		s.rowSpace = scale * 1.1f;
		s.popUpKeyBgResId = R.drawable.keyboard_popup_panel_background_lxx_dark;
		// All three candidate colors come from the same ensureContrast(fg, card) call, so they are
		// identical in every skin made here.
		s.candidateOtherColor = GeezUiUtils.ensureContrast(fg, card);
		s.candidateRecommendColor = GeezUiUtils.ensureContrast(fg, card);
		s.candidateUserColor = GeezUiUtils.ensureContrast(fg, card);
		return s;
	}

	
	/**Load user skins */
	private void loadUserSkins(ArrayList<Skin> skins) {

		// Reads the application instance's files directory, not the stored context field.
		Context context = FynGeezApp.getInstance();
		File filesDir = context.getFilesDir();

		if (filesDir != null && filesDir.exists()) {

			File skinsDir = new File(filesDir, "skins");
			// A missing folder is created and nothing is loaded on this pass. .skn files saved
			// there later appear on the next build.
			if (!skinsDir.exists()) {
				skinsDir.mkdir();

			} else {

				File[] files = skinsDir.listFiles();
				for (int i = 0; i < files.length; i++) {
					// The extension check ignores case, so "Blue.SKN" is loaded as well.
					if (files[i].getName().toLowerCase().endsWith(".skn")) {
						try {
							// An IOException from one file is printed and skips only that file.
							// The loop goes on with the rest.
							Skin skin = SkinFiles.loadSkin(files[i]);
							if (skin != null) {
								skin.category = "USER";
								skin.skinDeletable = true;

								skin.popUpKeyBgResId = R.drawable.keyboard_popup_panel_background_lxx_light;
								skin.popupTextColor = Color.BLACK;
								//user skins are normal button for now
								if (skin.keyboarderOn == true) {
									skin.normalKeyBGResId = R.drawable.grey_normal_xml
											;
									skin.specialKeyBGResId = R.drawable.grey_special_xml
											;
								} else {

									skin.normalKeyBGResId = R.drawable.lolli_normal
											;
									skin.specialKeyBGResId = R.drawable.lolli_normal
											;
								}

								skins.add(skin);
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Refills the same list object, so any list returned earlier is cleared and refilled too.
	 * Order: dynamic skins (API 21+), user skins, external packs, then the fixed skins. Positions
	 * therefore shift with SDK level and installed packs. The default becomes the selected skin only
	 * when none is selected yet.
	 */
	public synchronized ArrayList<Skin> buildBuiltinSkins() {
		
		// The list is reused, not replaced, so references held by builtinSkins and by earlier
		// callers see the new contents.
		if (allSkins == null) {
			allSkins = new ArrayList<Skin>();
		} else {
			allSkins.clear();
		}

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // The two dynamic skins start from identical colors. They differ only in
            // dynamicThemeType, which applyThemeColors reads to choose its background and border
            // rules.
            Skin s = createSkin("Adaptive-ተለዋዋጭ 1",
                    Color.parseColor("#FFDaDaDa"), Color.parseColor("#ffffff"),
                    Color.parseColor("#bcbcbd"), Color.parseColor("#000000"), Color.BLACK,
                    Color.parseColor("#FF8E8E8E"));
            s.isDynamic = true;
            s.dynamicThemeType = 0;
            allSkins.add(s);

            s = createSkin("Adaptive-ተለዋዋጭ 2",
                    Color.parseColor("#FFDaDaDa"), Color.parseColor("#ffffff"),
                    Color.parseColor("#bcbcbd"), Color.parseColor("#000000"), Color.BLACK,
                    Color.parseColor("#FF8E8E8E"));
            s.isDynamic = true;
            s.dynamicThemeType = 1;

            allSkins.add(s);

        }


        //add user skins and skins from 3rd party theme packages
		loadUserSkins(allSkins);
        // The returned list is the same allSkins object, so the return value is not needed.
        loadExternalSkins(allSkins);


        Skin sublim = new Skin("Sublime");
        sublim.normalKeyBGResId = R.drawable.sublim_button;
		sublim.specialKeyBGResId = R.drawable.sublim_pressed_button;

		sublim.backgroundColor = 0xffd9d7d7;

		// The special text, icon and hint colors are assigned after this call, so they take
		// precedence over anything the call sets on those fields.
		ThemeEditor.applyBackgroundColor(sublim.backgroundColor,sublim,false);


		sublim.func_key_icon_color = Color.DKGRAY;
		sublim.specialKeyTextColor = Color.BLACK;
		sublim.subTextColor = Color.GRAY;

		sublim.popUpKeyBgResId = R.drawable.keyboard_popup_panel_background_red;

		sublim.keySpace = .3f * scale;
		sublim.rowSpace  = 1.1f * scale;
		allSkins.add(sublim);

		sublim = new Skin("Sublime red");
		sublim.normalKeyBGResId = R.drawable.sublim_button_others;
		sublim.specialKeyBGResId = R.drawable.sublim_pressed_other_button;

		sublim.backgroundColor = 0xff8e2525;

		ThemeEditor.applyBackgroundColor(sublim.backgroundColor,sublim,false);

		sublim.popUpKeyBgResId = R.drawable.keyboard_popup_panel_background_lxx_light;
		sublim.popupTextColor  = Color.BLACK;

		sublim.keySpace = .3f * scale;
		sublim.rowSpace  = 1.1f * scale;
		allSkins.add(sublim);
		//------***************************-----//

		sublim = new Skin("Sublime teal");
		sublim.normalKeyBGResId = R.drawable.sublim_button_others;
		sublim.specialKeyBGResId = R.drawable.sublim_pressed_other_button;

		sublim.backgroundColor = 0xff007e7b;

		ThemeEditor.applyBackgroundColor(sublim.backgroundColor,sublim,false);

		sublim.popUpKeyBgResId = R.drawable.keyboard_popup_panel_background_teal;
		sublim.popupTextColor  = Color.WHITE;

		sublim.keySpace = .4f * scale;
		sublim.rowSpace  = 1.1f * scale;
		allSkins.add(sublim);
		//------***************************-----//

		sublim = new Skin("Sublime dark");
		sublim.normalKeyBGResId = R.drawable.sublim_button_others;
		sublim.specialKeyBGResId = R.drawable.sublim_pressed_other_button;

		sublim.backgroundColor = 0xff3e4447;

		ThemeEditor.applyBackgroundColor(sublim.backgroundColor,sublim,false);

		sublim.popUpKeyBgResId = R.drawable.keyboard_popup_panel_background_klp;
		sublim.popupTextColor  = Color.WHITE;

		sublim.keySpace = .3f * scale;
		sublim.rowSpace  = 1.1f * scale;
		allSkins.add(sublim);


		//------***************************-----//

        Skin gard = new Skin("gard1");
        // The gradient skins pass true to applyBackgroundColor, unlike the Sublime skins, which
        // pass false.
        ThemeEditor.applyBackgroundColor(0xff1368ed,gard,true);
        gard.gradientLevel = 0.35f;

        gard.keySpace = .3f * scale;
        gard.rowSpace  = 1.1f * scale;
        gard.subTextColor = Color.parseColor("#FF9EB7A9");


        allSkins.add(gard);


        gard = new Skin("gard2");
		// 0x23000000 is an ARGB value for black at alpha 0x23, which is 35 of 255.
		gard.backgroundMask = 0x23000000;
        gard.gradientLevel = 0.35f;

        gard.keySpace = .3f * scale;
        gard.rowSpace  = 1.1f * scale;

        ThemeEditor.applyBackgroundColor(0xffd2037c,gard,true);
        gard.subTextColor = Color.parseColor("#FFA988AF");
        allSkins.add(gard);


        gard = new Skin("gard3");
		gard.backgroundMask = 0x21000000;
        gard.gradientLevel = 0.35f;

		// Only this later 0.8 takes effect. It replaces the 0.35 set two lines above.
		gard.gradientLevel =.8f;
        gard.keySpace = .3f * scale;
        gard.rowSpace  = 1.1f * scale;

        ThemeEditor.applyBackgroundColor(0xff026797,gard,true);
        gard.subTextColor = Color.parseColor("#FF9EB7A9");
		// The stripe reads normalKeyTextColor as it stands after applyBackgroundColor, so it must
		// stay below that call. It is drawn at alpha 10.
		gard.stripeColor = GeezUiUtils.withAlpha(gard.normalKeyTextColor,10);

		allSkins.add(gard);


        gard = new Skin("gard4");

        gard.gradientLevel = 0.35f;

        ThemeEditor.applyBackgroundColor(Color.parseColor("#df0210"),gard,true);
        gard.subTextColor = Color.parseColor("#FFCFB1AF");

        gard.keySpace = .3f * scale;
        gard.rowSpace  = 1.1f * scale;


        allSkins.add(gard);

		//---------------------------************---------

		Skin ethio = new Skin();
		ethio.name = "Ethiopia";
		ethio.normalKeyBGResId = R.drawable.lolli_normal;
		ethio.specialKeyBGResId = R.drawable.lolli_normal;


		ethio.normalKeyTextColor =  Color.parseColor("#ebffffff");
		ethio.specialKeyTextColor = Color.parseColor("#ffef1f");
		ethio.subTextColor = Color.parseColor("#64ffffff");

		// Uses the stored context field, which is set before the first build runs.
		ethio.backgroundColor = ContextCompat.getColor(context, R.color.md_green_400);
		ethio.backgroundResId = R.drawable.ethiopia_bg;

		ethio.popUpKeyBgResId = R.drawable.keyboard_popup_panel_background_lxx_light;
		ethio.popupTextColor = Color.BLACK;
		ethio.popuptype = 0;
		ethio.backgroundMask = Color.parseColor("#33000000");
		ethio.candidateOtherColor = ethio.normalKeyTextColor;
		ethio.candidateRecommendColor = ethio.normalKeyTextColor;
		ethio.candidateUserColor = ethio.specialKeyTextColor;
		ethio.miniKeyboardBg = Color.WHITE;
		ethio.materialSpace = true;
		ethio.func_key_icon_color = ethio.specialKeyTextColor;

		ethio.subPosition = Skin.SubKeyPosition.POSITION_TOPRIGHT;

		ethio.keySpace = .3f * scale;
		ethio.rowSpace  = 1.1f * scale;
		allSkins.add(ethio);

		// This skin gets no name and only spacing. Every other field keeps the default that Skin's
		// no-argument constructor gives it.
		Skin bard = new Skin();
		bard.keySpace = .3f * scale;
		bard.rowSpace  = 1.1f * scale;
		allSkins.add(bard);

		// --------- Soccer themes - begin ---------//

		Skin soccer = new Skin();
		soccer.name = "Chelsea";
		soccer.isPremium = false;
		soccer.keyboarderOn = false;

		soccer.candidate_bg_color = Color.parseColor("#212d64");
		soccer.backgroundMask = Color.parseColor("#29000000");
		soccer.backgroundResId = R.drawable.chelsea;

		soccer.specialKeyTextColor =	Color.parseColor("#FFFFF0");

		soccer.stripeColor = Color.parseColor("#20ffffff");

		soccer.candidateUserColor =  Color.WHITE;
		soccer.popuptype = 0;
		soccer.keySpace = .3f * scale;
		soccer.rowSpace  = 1.1f * scale;

		soccer.normalKeyBGResId = R.drawable.lolli_normal
		;
		soccer.specialKeyBGResId = R.drawable.lolli_special
		;

		allSkins.add(soccer);

		soccer = new Skin();
		soccer.name = "Barcelona";
		soccer.isPremium = false;
		soccer.keyboarderOn = false;

		soccer.candidate_bg_color = Color.parseColor("#3c040d");
		soccer.backgroundMask = Color.parseColor("#19000000");
		soccer.backgroundResId = R.drawable.barcelona;

		soccer.specialKeyTextColor =	Color.parseColor("#F4FF81");

		soccer.stripeColor = Color.parseColor("#58751422");

		soccer.candidateUserColor =  Color.WHITE;

		soccer.normalKeyBGResId = R.drawable.lolli_normal
		;
		soccer.specialKeyBGResId = R.drawable.lolli_special
		;

        soccer.popuptype = 0;
        soccer.popUpKeyBgResId = R.drawable.keyboard_popup_panel_background_lxx_light;
        soccer.popupTextColor = Color.BLACK;


        soccer.keySpace = .3f * scale;
		soccer.rowSpace  = 1.1f * scale;

		allSkins.add(soccer);

		soccer = new Skin();
		soccer.name = "Real Madrid";
		soccer.isPremium = false;
		soccer.keyboarderOn = false;

		soccer.backgroundMask = Color.parseColor("#10000000");
		soccer.backgroundResId = R.drawable.madrid;

		soccer.normalKeyTextColor =	Color.BLACK;
		soccer.candidateUserColor = Color.parseColor("#1565C0");
		soccer.candidateOtherColor = soccer.candidateRecommendColor = soccer.normalKeyTextColor;
		soccer.specialKeyTextColor = Color.BLACK;
		soccer.func_key_icon_color = Color.BLACK;
		soccer.subTextColor = GeezUiUtils.withAlpha(soccer.normalKeyTextColor,170);

		soccer.normalKeyBGResId = R.drawable.lolli_normal
		;
		soccer.backgroundColor = Color.WHITE;
		soccer.specialKeyBGResId = R.drawable.lolli_special
		;

        soccer.popuptype = 0;
        soccer.stripeColor = Color.parseColor("#15000000");
        soccer.popUpKeyBgResId = R.drawable.keyboard_popup_panel_background_lxx_light;
        soccer.popupTextColor = Color.BLACK;


        soccer.keySpace = .3f * scale;
		soccer.rowSpace  = 1.1f * scale;

		allSkins.add(soccer);

		soccer = new Skin();
		soccer.name = "Manchester UTD";
		soccer.isPremium = false;
		soccer.keyboarderOn = false;

		soccer.candidate_bg_color = Color.parseColor("#6c120a");
		soccer.backgroundMask = Color.parseColor("#29000000");
		soccer.backgroundResId = R.drawable.manchester;

		soccer.specialKeyTextColor =	Color.parseColor("#F4FFa1");

		soccer.stripeColor = Color.parseColor("#23000000");

		soccer.candidateUserColor =  Color.WHITE;

		soccer.normalKeyBGResId = R.drawable.lolli_normal
		;
		soccer.specialKeyBGResId = R.drawable.lolli_special
		;

        soccer.popuptype = 0;
        soccer.popUpKeyBgResId = R.drawable.keyboard_popup_panel_background_lxx_light;
        soccer.popupTextColor = Color.BLACK;


        soccer.keySpace = .3f * scale;
		soccer.rowSpace  = 1.1f * scale;

		allSkins.add(soccer);

		soccer = new Skin();
		soccer.name = "Arsenal";
		soccer.isPremium = false;
		soccer.keyboarderOn = false;

		soccer.candidate_bg_color = Color.parseColor("#5b0400");
		soccer.backgroundResId = R.drawable.arsenal;

		soccer.specialKeyTextColor =	Color.parseColor("#F4FF81");

		soccer.stripeColor = Color.parseColor("#20ffffff");

		soccer.candidateUserColor =  Color.WHITE;

		soccer.normalKeyBGResId = R.drawable.lolli_normal
		;
		soccer.specialKeyBGResId = R.drawable.lolli_special
		;

        soccer.popuptype = 0;
        soccer.popUpKeyBgResId = R.drawable.keyboard_popup_panel_background_brown;
        soccer.popupTextColor = Color.WHITE;


        soccer.keySpace = .3f * scale;
		soccer.rowSpace  = 1.1f * scale;

		allSkins.add(soccer);

		soccer = new Skin();
		soccer.name = "Liverpool";
		soccer.isPremium = false;
		soccer.keyboarderOn = false;

		soccer.candidate_bg_color = Color.parseColor("#5b0400");
		soccer.backgroundMask = Color.parseColor("#29000000");
		soccer.backgroundResId = R.drawable.liverpool;

		soccer.specialKeyTextColor =	Color.WHITE;

		soccer.candidateUserColor =  Color.WHITE;

		soccer.normalKeyBGResId = R.drawable.lolli_normal
		;
		soccer.specialKeyBGResId = R.drawable.lolli_special
		;

        soccer.popuptype = 0;
        soccer.stripeColor = Color.parseColor("#20000000");
        soccer.keySpace = .3f * scale;
		soccer.rowSpace  = 1.1f * scale;
        soccer.popUpKeyBgResId = R.drawable.keyboard_popup_panel_background_lxx_light;
        soccer.popupTextColor = Color.BLACK;


        allSkins.add(soccer);

		soccer = new Skin();
		// This skin leaves keyboarderOn, popUpKeyBgResId and popupTextColor at the Skin defaults,
		// unlike the other club skins.
		soccer.name = "Man. City";
		soccer.isPremium = false;

		soccer.candidate_bg_color = Color.parseColor("#15243b");
		soccer.backgroundResId = R.drawable.city;

		soccer.specialKeyTextColor =	Color.parseColor("#F4FF81");

		soccer.backgroundMask = Color.parseColor("#69000000");

		soccer.candidateUserColor =  Color.WHITE;

		soccer.normalKeyBGResId = R.drawable.lolli_normal
		;
		soccer.specialKeyBGResId = R.drawable.lolli_special
		;


		soccer.stripeColor = Color.parseColor("#15ffffff");

		soccer.keySpace = .3f * scale;
		soccer.rowSpace  = 1.1f * scale;
		allSkins.add(soccer);

		// --------- Soccer themes - end ---------//

		//------***************************-----//


		Skin oldBlue = new Skin("Blue plain");
		oldBlue.normalKeyBGResId = R.drawable.old_blue_keyboardbtn;

		oldBlue.specialKeyBGResId = R.drawable.old_blue_hot_keyboardbtn;

		oldBlue.normalKeyTextColor = Color.parseColor("#dcffffff");
		oldBlue.specialKeyTextColor = oldBlue.normalKeyTextColor;
		oldBlue.subTextColor = Color.parseColor("#55ffffff");
		oldBlue.backgroundResId = -1;
		oldBlue.backgroundColor = Color.parseColor("#242a38");
		oldBlue.popUpKeyBgResId = R.drawable.keyboard_popup_panel_background_green;

		oldBlue.candidateOtherColor = oldBlue.normalKeyTextColor;
		oldBlue.candidateRecommendColor = oldBlue.normalKeyTextColor;
		oldBlue.candidateUserColor = Color.rgb(50,200,40);
		oldBlue.func_key_icon_color = Color.rgb(50,200,40);
		oldBlue.isPremium = true;
		// The only fixed skin whose key and row spacing are zero instead of a multiple of scale.
		oldBlue.keySpace = 0;
		oldBlue.miniKeyboardBg = oldBlue.normalKeyBGResId;
		oldBlue.rowSpace  = 0;

		allSkins.add(oldBlue);
		
		Skin s0 = new Skin();
		s0.name = "iLike";
		s0.normalKeyBGResId = R.drawable.ilike_one_normal;
		s0.specialKeyBGResId = R.drawable.ilike_one_special;
		s0.normalKeyTextColor = Color.BLACK;
		s0.specialKeyTextColor = Color.BLACK;
		s0.subTextColor = Color.parseColor("#FF8E8E8E");
		s0.backgroundResId = -1;
		s0.backgroundColor = Color.parseColor("#d0d0d0");
		s0.popUpKeyBgResId = R.drawable.ios_popup;
		s0.popupTextColor = Color.BLACK;
		s0.candidateOtherColor = Color.DKGRAY;
		s0.candidateRecommendColor = Color.BLACK;
		s0.candidateUserColor = Color.rgb(0,100,240);
		s0.func_key_icon_color = s0.specialKeyTextColor;
		s0.subPosition = Skin.SubKeyPosition.POSITION_BOTTOMCENTER;

        s0.miniKeyboardBg = s0.normalKeyBGResId;
        s0.keySpace = .3f * scale;
        s0.rowSpace  = 1.0f * scale;

		// This skin is the default, and the selected one until another is selected.
		defaultSkin = s0;
		if (selectedSkin == null)
			selectedSkin = defaultSkin;
		allSkins.add(s0);
		// ----------

		Skin s1= new Skin();
		s1.name = "Glossy";
		s1.normalKeyBGResId = R.drawable.whitish_rect_normal_xml;
		s1.specialKeyBGResId = R.drawable.whitish_rect_special_xml;
		s1.normalKeyTextColor = Color.parseColor("#ed000000");
		s1.specialKeyTextColor = Color.parseColor("#ed000000");
		s1.subTextColor = Color.parseColor("#8a000000");
		s1.backgroundResId = -1;
		s1.backgroundColor = Color.rgb(212, 212, 215);
		s1.popUpKeyBgResId = R.drawable.keyboard_popup_panel_background_red;


		s1.candidateOtherColor = Color.BLACK;
		s1.candidateRecommendColor = Color.BLACK;
		s1.candidateUserColor = Color.rgb(0,40,120);
		s1.func_key_icon_color = s1.specialKeyTextColor;
		s1.miniKeyboardBg = s1.normalKeyBGResId;
		s1.keySpace = .3f * scale;
		s1.subPosition = Skin.SubKeyPosition.POSITION_TOPRIGHT;
		s1.rowSpace  = 1.2f * scale;

		allSkins.add(s1);

		// --------- leather skin
		 Skin leather = new Skin();
		leather.name = "leather";

		leather.normalKeyBGResId = R.drawable.leather_normal_xml;
		leather.specialKeyBGResId = R.drawable.leather_special;
		leather.normalKeyTextColor = Color.parseColor("#FF482901");
		leather.specialKeyTextColor = Color.parseColor("#f8e2be");
		leather.subTextColor = Color.parseColor("#FF613F1C");
		leather.backgroundResId = -1;
		leather.backgroundColor = Color.parseColor("#FF84796E");
		leather.popUpKeyBgResId = R.drawable.keyboard_popup_panel_background_brown;
		leather.candidateOtherColor = Color.LTGRAY;
		leather.candidateRecommendColor = Color.WHITE;
		leather.candidateUserColor = Color.LTGRAY;
		leather.isPremium = true;
		leather.func_key_icon_color = leather.specialKeyTextColor;
		leather.subPosition = Skin.SubKeyPosition.POSITION_TOPRIGHT;

		leather.miniKeyboardBg = leather.normalKeyBGResId;
        leather.keySpace = .3f * scale;
        leather.rowSpace  = 1.1f * scale;

		allSkins.add(leather);
		// ----------

		Skin neoSkin = new Skin();
		neoSkin.name = "Neon";

		neoSkin.normalKeyBGResId = R.drawable.ilike_old_special;
		neoSkin.specialKeyBGResId = R.drawable.ilike_old_normal;
		neoSkin.normalKeyTextColor = Color.CYAN;
		neoSkin.specialKeyTextColor = Color.parseColor("#ff75f4");
		neoSkin.subTextColor = Color.WHITE;
		neoSkin.backgroundResId = R.drawable.neo_bg;


		neoSkin.backgroundColor = Color.BLACK;
		neoSkin.popUpKeyBgResId = R.drawable.keyboard_popup_panel_background_lxx_light;
		neoSkin.popupTextColor = Color.BLACK;
		neoSkin.candidateOtherColor = Color.LTGRAY;
		neoSkin.candidateRecommendColor = Color.parseColor("#df58e6f7");
		neoSkin.candidateUserColor = Color.LTGRAY;
		neoSkin.candidate_bg_color = Color.parseColor("#191E25");
		neoSkin.isPremium = true;
		neoSkin.func_key_icon_color = Color.WHITE;
		neoSkin.subPosition = Skin.SubKeyPosition.POSITION_TOPRIGHT;
		neoSkin.miniKeyboardBg = Color.WHITE;
        neoSkin.keySpace = .3f * scale;
        neoSkin.rowSpace  = 1.1f * scale;

		allSkins.add(neoSkin);

		// ----------
		Skin sp1 = new Skin();
		sp1.name = "Round Light";
		sp1.normalKeyBGResId = R.drawable.whitish_normal_xml;
		sp1.specialKeyBGResId  = R.drawable.whitish_special_xml;
		sp1.normalKeyTextColor = Color.parseColor("#ed000000");
		sp1.specialKeyTextColor = Color.parseColor("#fd000000");
		sp1.subTextColor = Color.parseColor("#8a000000");
		sp1.backgroundResId = -1;
		sp1.backgroundColor = Color.rgb(187, 187, 190);

		sp1.popUpKeyBgResId = R.drawable.keyboard_popup_panel_background_pink;
		sp1.popupTextColor = Color.WHITE;

		sp1.candidateOtherColor =Color.BLACK;
		sp1.candidateRecommendColor = Color.BLACK;
		sp1.candidateUserColor = Color.rgb(0,40,120);
		sp1.func_key_icon_color = sp1.specialKeyTextColor;
		sp1.miniKeyboardBg = sp1.normalKeyBGResId;

		sp1.subPosition = Skin.SubKeyPosition.POSITION_TOPCENTER;

        sp1.keySpace = .2f * scale;
        sp1.rowSpace  = 1.1f * scale;
		allSkins.add(sp1);
		
		// ----------
		Skin sp2 = new Skin();
		sp2.name = "Round Dark";

		sp2.normalKeyBGResId = R.drawable.aroma_bl_normal_xml;
		sp2.specialKeyBGResId = R.drawable.aroma_bl_special_xml;
		sp2.normalKeyTextColor = Color.parseColor("#edffffff");
		sp2.specialKeyTextColor = Color.parseColor("#d8d8d8");
		sp2.subTextColor = Color.parseColor("#8affffff");
		sp2.backgroundResId = -1;
		sp2.isPremium = true;
		sp2.backgroundColor = Color.rgb(37, 37, 42);
		sp2.popUpKeyBgResId = R.drawable.keyboard_popup_panel_background_pink;
		sp2.candidateOtherColor = Color.LTGRAY;
		sp2.candidateRecommendColor = Color.WHITE;
		sp2.candidateUserColor = sp2.specialKeyTextColor;
		sp2.func_key_icon_color = sp2.specialKeyTextColor;
		sp2.miniKeyboardBg = sp2.normalKeyBGResId;
		sp2.subPosition = Skin.SubKeyPosition.POSITION_TOPCENTER;

        sp2.keySpace = .2f * scale;
        sp2.rowSpace  = 1.1f * scale;
		allSkins.add(sp2);
		//----------
		Skin sp3 = new Skin();
		sp3.name = "Cool";
		sp3.normalKeyBGResId = R.drawable.aroma_rect_bl_normal;
		sp3.specialKeyBGResId = R.drawable.aroma_rect_bl_special;
		sp3.normalKeyTextColor = Color.BLACK;
		sp3.specialKeyTextColor = Color.BLACK;
		sp3.subTextColor = Color.parseColor("#aa000000");
		sp3.backgroundResId = R.drawable.blue_black_grad;

		sp3.backgroundColor = Color.parseColor("#8f98a4");

		sp3.popUpKeyBgResId = R.drawable.blue_teal_popup;
		sp3.candidateOtherColor = Color.LTGRAY;
		sp3.candidateRecommendColor = Color.WHITE;
		sp3.candidateUserColor = sp3.specialKeyTextColor;
		sp3.func_key_icon_color = Color.BLACK;
		sp3.miniKeyboardBg = sp3.normalKeyBGResId;

        sp3.keySpace = .3f * scale;
        sp3.rowSpace  = 1.1f * scale;
		sp3.subPosition = Skin.SubKeyPosition.POSITION_TOPLEFT;
		allSkins.add(sp3);
		
		// ----------
		Skin sp4 = new Skin();
		sp4.name = "Smooth";
		sp4.normalKeyBGResId = R.drawable.akey_white_xml;

		sp4.specialKeyBGResId = R.drawable.akey_white_special_xml;
		sp4.normalKeyTextColor = Color.WHITE;
		sp4.specialKeyTextColor = Color.parseColor("#fdb44b");
		sp4.subTextColor = Color.parseColor("#fdb44b");
		sp4.backgroundResId = R.drawable.black_grad;
		sp4.candidate_bg_color = Color.parseColor("#212121");

		sp4.popUpKeyBgResId = R.drawable.keyboard_popup_panel_background_klp;
		// This static getColor resolves through the application instance, not through the context
		// field.
		sp4.candidateOtherColor = getColor(R.color.grey_100);
		sp4.candidateRecommendColor = Color.WHITE;
		sp4.candidateUserColor = getColor(R.color.grey_100);
		sp4.func_key_icon_color = sp4.specialKeyTextColor;
		sp4.isPremium = true;

        sp4.keySpace = .3f * scale;
        sp4.rowSpace  = 1.1f * scale;
		sp4.subPosition = Skin.SubKeyPosition.POSITION_TOPRIGHT;
		sp4.miniKeyboardBg = sp4.normalKeyBGResId;
        allSkins.add(sp4);
		
		// ----------

		Skin sp5 = new Skin();
		sp5.name = "Black";
		sp5.normalKeyBGResId = R.drawable.cool_black_normal;
		sp5.specialKeyBGResId = R.drawable.cool_black_special;
		sp5.normalKeyTextColor = Color.LTGRAY;
		sp5.specialKeyTextColor = Color.parseColor("#efef8c");
		sp5.subTextColor = ContextCompat.getColor(context, R.color.md_cyan_600);
		sp5.backgroundResId = -1;
		sp5.backgroundColor = Color.parseColor("#151515");
		sp5.gradientLevel = 0;
		// The only skin here that sets its own shift key icon.
		sp5.shiftKeyIconResId = R.drawable.key_shit;
		sp5.candidate_bg_color = Color.parseColor("#212121");
		sp5.popUpKeyBgResId = R.drawable.keyboard_popup_panel_background_lxx_light;
		sp5.popupTextColor = Color.DKGRAY;
		sp5.candidateOtherColor = Color.LTGRAY;
		sp5.candidateRecommendColor = sp5.specialKeyTextColor;
		sp5.candidateUserColor = Color.LTGRAY;
		sp5.func_key_icon_color = Color.LTGRAY;
		sp5.miniKeyboardBg = sp5.normalKeyBGResId;
		sp5.isPremium = false;
        sp5.keySpace = .3f * scale;
        sp5.rowSpace  = 1.1f * scale;
		allSkins.add(sp5);

		sp5 = new Skin();
		sp5.name = "Black II";
		sp5.normalKeyBGResId = R.drawable.black_ii_normal;
		sp5.specialKeyBGResId = R.drawable.black_ii_special;
		sp5.normalKeyTextColor = Color.WHITE;
		sp5.specialKeyTextColor = Color.GRAY;
		sp5.subTextColor = GeezUiUtils.darkenColor(Color.GRAY,20);
		sp5.backgroundResId = -1;
		sp5.backgroundColor = Color.parseColor("#FF222025");
		sp5.popUpKeyBgResId = R.drawable.keyboard_popup_panel_background_klp;
		sp5.candidateOtherColor = Color.LTGRAY;
		sp5.candidateRecommendColor =Color.WHITE;
		sp5.candidateUserColor = sp5.specialKeyTextColor;
		sp5.func_key_icon_color = Color.LTGRAY;
		sp5.miniKeyboardBg = sp5.normalKeyBGResId;
		sp5.isPremium = false;
        sp5.keySpace = .3f * scale;
        sp5.rowSpace  = 1.0f * scale;

		allSkins.add(sp5);
		
		// ---------
		Skin drop = new Skin();
		drop.name = "RAIN DROPS";

		drop.normalKeyBGResId = R.drawable.drops_normal_xml;
		drop.specialKeyBGResId = R.drawable.drops_special_xml;
		drop.normalKeyTextColor = Color.BLACK;
		drop.specialKeyTextColor = Color.BLACK;
		drop.subTextColor = Color.parseColor("#bFffffff");
		drop.backgroundResId = R.drawable.drop_bg;
		drop.gradientLevel = 3;
		drop.backgroundColor = Color.parseColor("#dddddd");
		drop.popUpKeyBgResId = R.drawable.drop_p;
		drop.popupTextColor = Color.BLACK;
		drop.candidateOtherColor = Color.DKGRAY;
		drop.candidateRecommendColor = drop.normalKeyTextColor;
		drop.candidateUserColor = Color.DKGRAY;
		drop.func_key_icon_color = drop.normalKeyTextColor;
		drop.miniKeyboardBg = drop.normalKeyBGResId;
		drop.subPosition = Skin.SubKeyPosition.POSITION_TOPCENTER;
		drop.isPremium = false;
        drop.keySpace = .2f * scale;
        drop.rowSpace  = 0.7f * scale;
		allSkins.add(drop);


		Skin dropII= new Skin();
		dropII.name = "RAIN DROPS II";

		dropII.normalKeyBGResId = R.drawable.drops_normal_xml;
		dropII.specialKeyBGResId = R.drawable.drops_special_xml;
		dropII.normalKeyTextColor = Color.WHITE;
		dropII.specialKeyTextColor = Color.parseColor("#fff000");
		dropII.subTextColor = Color.parseColor("#bFffffff");
		dropII.backgroundResId = R.drawable.drop_bg_leaf;
		dropII.backgroundColor = Color.parseColor("#1d3a44");
		dropII.popUpKeyBgResId = R.drawable.drop_p;
		dropII.popupTextColor = Color.BLACK;
		dropII.candidateOtherColor = dropII.normalKeyTextColor;
		dropII.candidateRecommendColor = dropII.specialKeyTextColor;
		dropII.candidateUserColor = dropII.normalKeyTextColor;
		dropII.func_key_icon_color = dropII.normalKeyTextColor;
		dropII.isPremium = true;
		dropII.isAnimated = true;
		dropII.miniKeyboardBg = dropII.normalKeyBGResId;
		dropII.subPosition = Skin.SubKeyPosition.POSITION_TOPCENTER;
		dropII.isPremium = true;
        dropII.keySpace = .2f * scale;
        dropII.rowSpace  = 0.7f * scale;
		allSkins.add(dropII);

		Skin material = new Skin();
		material.name = "Material light";

		material.normalKeyBGResId = R.drawable.lolli_normal;
		material.specialKeyBGResId = R.drawable.lolli_normal;

		material.normalKeyTextColor = Color.parseColor("#0f8e93");
		material.specialKeyTextColor = Color.parseColor("#ff7e00");
		material.subTextColor = Color.parseColor("#7a000000");
		material.backgroundColor = Color.parseColor("#ECEFF1");

		material.shadowColor = 0;

		material.popUpKeyBgResId = R.drawable.keyboard_popup_panel_background_lxx_light;
		material.popuptype = 0;
		material.popupTextColor = Color.BLACK;
		material.candidateOtherColor = Color.DKGRAY;
		material.candidateRecommendColor = Color.DKGRAY;
		material.candidateUserColor = Color.rgb(40,120,130);
		material.isPremium = true;
		material.materialSpace = true;
		material.func_key_icon_color = Color.rgb(40,120,130);
		material.miniKeyboardBg = Color.WHITE;
        material.keySpace = .3f * scale;
        material.rowSpace  = 1.1f * scale;
		allSkins.add(material);

		Skin material2 = new Skin();
		material2.name = "Material dark";

		material2.normalKeyBGResId = R.drawable.lolli_normal;
		material2.specialKeyBGResId = R.drawable.lolli_normal;

		material2.normalKeyTextColor = Color.parseColor("#ebffffff");
		material2.specialKeyTextColor = Color.parseColor("#ffae00");
		material2.subTextColor = Color.parseColor("#64ffffff");
		material2.backgroundResId = -1;
		material2.backgroundColor = Color.parseColor("#FF1B7D81");

		material2.popUpKeyBgResId = R.drawable.keyboard_popup_panel_background_teal;
		material2.popuptype = 0;
		material2.candidateOtherColor = material2.normalKeyTextColor;
		material2.candidateRecommendColor = material2.normalKeyTextColor;
		material2.candidateUserColor = material2.specialKeyTextColor;
		material2.miniKeyboardBg = Color.WHITE;
		material2.materialSpace = true;
		material2.func_key_icon_color = material2.specialKeyTextColor;
		material2.subPosition = Skin.SubKeyPosition.POSITION_TOPRIGHT;
        material2.keySpace = .3f * scale;
        material2.rowSpace  = 1.1f * scale;
		allSkins.add(material2);
		
		Skin mCoffe = new Skin();
		mCoffe.name = "ቡና";

		mCoffe.normalKeyBGResId = R.drawable.color_white_normal;
		mCoffe.specialKeyBGResId = R.drawable.color_white_normal;

		mCoffe.normalKeyTextColor = Color.WHITE;
		mCoffe.specialKeyTextColor = ContextCompat.getColor(context, R.color.orange_600);
		mCoffe.subTextColor = Color.LTGRAY;

		mCoffe.backgroundResId = R.drawable.coffee;

		mCoffe.popUpKeyBgResId = R.drawable.keyboard_popup_panel_background_brown;
		mCoffe.popuptype =1;
		mCoffe.popupTextColor = Color.WHITE;
		mCoffe.candidateOtherColor = mCoffe.subTextColor;
		mCoffe.candidateRecommendColor = mCoffe.specialKeyTextColor;
		mCoffe.candidateUserColor = mCoffe.subTextColor;
		mCoffe.func_key_icon_color = mCoffe.specialKeyTextColor;
		mCoffe.miniKeyboardBg = Color.WHITE;
		mCoffe.subPosition = Skin.SubKeyPosition.POSITION_TOPRIGHT;
        mCoffe.keySpace = .3f * scale;
        mCoffe.rowSpace  = 1.1f * scale;
		allSkins.add(mCoffe);

		// Each createSkin call passes the background, the normal-key border, the special-key
		// border, the key text and the special-key text color, in that order.
		allSkins.add(createSkin("1",
				Color.parseColor("#273238"),
				Color.parseColor("#424f55"),
				Color.parseColor("#63afab"),//stroke
				Color.WHITE, //fg
				Color.WHITE, //hint
				GeezUiUtils.darkenColor(Color.WHITE,50))
			);

		allSkins.add(createSkin("3", Color.parseColor("#8D6E63"), Color.parseColor("#ebddd9"), Color.parseColor("#BCAAA4"), Color.parseColor("#472e25"), Color.BLACK, Color.parseColor("#8d6e63")));

		allSkins.add(createSkin("4", Color.parseColor("#6f262f"), Color.parseColor("#963440"), Color.parseColor("#531c23"),
				Color.WHITE, Color.WHITE, Color.parseColor("#fc9ca8")));

		allSkins.add(createSkin("5", Color.parseColor("#212223"),
				Color.parseColor("#414447"),
				Color.parseColor("#75787e"),
				/*text*/Color.WHITE,

				Color.WHITE, Color.WHITE));

 		allSkins.add(createSkin("6",

				Color.parseColor("#a4d0c4"),
				Color.WHITE,
				Color.parseColor("#6bbeb3"),
				/*fg*/  Color.parseColor("#387169"),
				Color.WHITE,
				Color.parseColor("#387169")));

		allSkins.add(createSkin("FynGeez", Color.parseColor("#222222"),
				Color.parseColor("#434343"),
				Color.parseColor("#9e4c68"),
				/*fg*/ Color.parseColor("#ffffff"),

				Color.WHITE,
				Color.parseColor("#d7d7d7")));

		allSkins.add(createSkin("8", Color.parseColor("#FFDaDaDa"), Color.parseColor("#ffffff"), Color.parseColor("#bcbcbd"), Color.parseColor("#000000"), Color.BLACK, Color.parseColor("#FF8E8E8E")));


		allSkins.add(createSkin("9", Color.parseColor("#629fc5"), Color.parseColor("#ffffff"), Color.parseColor("#8cc9e1"), Color.parseColor("#2e75a2"), Color.WHITE, Color.parseColor("#63717a")));

		allSkins.add(createSkin("10", Color.parseColor("#d2d3d4"), Color.parseColor("#ffffff"),Color.parseColor("#487ea3"),Color.parseColor("#000000"), Color.WHITE, Color.parseColor("#487ea3")));

		allSkins.add(createSkin("facebook", Color.parseColor("#335497"), Color.parseColor("#d4d3d3"), Color.parseColor("#657db1"), Color.parseColor("#212631"), Color.WHITE, Color.DKGRAY));
		allSkins.add(createSkin("WhatsApp", Color.parseColor("#075e54"), Color.parseColor("#e9e3d5"), Color.parseColor("#377f77"),   Color.BLACK, Color.parseColor("#e9e3d5"), Color.DKGRAY));
		allSkins.add(createSkin("Viber", Color.parseColor("#665cac"), Color.parseColor("#53489b"), Color.parseColor("#7e74c4"), Color.WHITE, Color.parseColor("#d9d4fd"), Color.WHITE));


		allSkins.add(createSkin("blue & red", Color.parseColor("#294f6b"), Color.parseColor("#256697"), Color.parseColor("#aa0e2c"),  Color.WHITE,   Color.WHITE,  Color.WHITE));

        allSkins.add(createSkin("calm", Color.parseColor("#211521"), Color.parseColor("#483548"), Color.parseColor("#766776"), Color.WHITE,   Color.WHITE,  Color.WHITE));
		allSkins.add(createSkin("bright",Color.WHITE, Color.parseColor("#fbca84"), Color.parseColor("#a68659"), Color.BLACK,   Color.WHITE,  Color.BLACK));


        allSkins.add(createSkin("amber",Color.parseColor("#dfd1a3"), Color.parseColor("#f8f1d9"), Color.parseColor("#c9bb8e"), Color.BLACK, Color.BLACK,    Color.BLACK ));


		// Every call returns the same list object.
		return allSkins;
	}



    /***
     *rebuilds the built-in skins
     * @return this manager
     */
    public SkinManager reload() {

        // Refills the shared list in place. The returned manager allows calls to be chained.
        buildBuiltinSkins();
		return this;
    }

    /**
     * A resolved attribute may be a reference to a color resource or a color state list (a string
     * path), which is looked up, or an inline color, which is used directly. The fallback is
     * returned only when the theme does not define the attribute. The shared TypedValue is
     * overwritten on every call.
     */
    private static int resolveColorAttr(Context context, TypedValue typedValue,
										int attr, int fallback) {

		// With resolveRefs set to true, the theme lookup follows attribute references. A result
		// that is still typed as a reference or a string carries a resourceId for
		// ContextCompat.getColor, which yields the default color when that resource is a color
		// state list.
		if (context.getTheme().resolveAttribute(attr, typedValue, true)) {
			if (typedValue.type == TypedValue.TYPE_REFERENCE || typedValue.type == TypedValue.TYPE_STRING) {
				return androidx.core.content.ContextCompat.getColor(context, typedValue.resourceId);
			} else {
				// Inline colors arrive as ARGB ints in data and are returned as they are.
				return typedValue.data;
			}
		}
		return fallback;
	}

    private static int getColor(int resid) {
		// Resolves through the application instance, so the static color code can use it without a
		// context argument.
		return androidx.core.content.ContextCompat.getColor(FynGeezApp.getInstance(), resid);

	}

	private static String toHexString(int color) {
		// Alpha is masked off and the rest is padded to six hex digits. For example, 0x80FF8800
		// gives "#FF8800" and 0xFF0000FF gives "#0000FF".
		return String.format("#%06X", (0xFFFFFF & color));
	}


	/** Applies the theme colors of the given activity to a dynamic skin */
	public static void applyActivityTheme(Skin skin, ComponentName component) {
		// A null skin or component makes this a no-op.
		if (skin != null && component != null) {
			try {
				Context context = FynGeezApp.getInstance();
				// Throws NameNotFoundException if the component is not installed. The catch below
				// handles it.
				ActivityInfo activityInfo = context.getPackageManager().getActivityInfo(component, PackageManager.GET_META_DATA);
				Context packageContext = context.createPackageContext(component.getPackageName(), Context.CONTEXT_IGNORE_SECURITY);
				// getThemeResource gives the activity's own theme or, when it has none, the
				// application's theme. Attributes are then resolved against that theme.
				packageContext.setTheme(activityInfo.getThemeResource());
				applyThemeColors(skin, packageContext);
			} catch (Exception e) {
				// Every failure is logged rather than thrown, so callers cannot tell from this
				// method whether the skin was recolored.
				Logger.logError("Dynamic Skin", e, "Failed to fetch colors for %s", component);
			}
		}
	}


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected static void applyThemeColors(Skin skin, Context context) {

        // One TypedValue is shared by all six lookups. Each lookup overwrites it, so no result can
        // be read from it after a later call.
        TypedValue typedValue = new TypedValue();

		// The fallbacks apply only when the foreign theme does not define the attribute.
		int colorPrimary = resolveColorAttr(context, typedValue,
				android.R.attr.colorPrimary, getColor(R.color.teal_800));

		int colorPrimaryDark = resolveColorAttr(context, typedValue,
				android.R.attr.colorPrimaryDark, Color.BLACK);

		int textColorPrimary = resolveColorAttr(context, typedValue,
				android.R.attr.textColorPrimary, Color.BLACK);

		int textColorSecondary = resolveColorAttr(context, typedValue,
				android.R.attr.textColorSecondary, Color.GRAY);

		int colorAccent = resolveColorAttr(context, typedValue,
				android.R.attr.colorAccent, getColor(R.color.teal_A400));

		int colorBg = resolveColorAttr(context, typedValue,
				android.R.attr.background, getColor(R.color.md_grey_200));


        boolean alpha_compatible = false;


        // Both the primary and the accent color must be almost fully opaque, with alpha 254 or
        // 255. Otherwise the whole recoloring below is skipped and the skin keeps its previous
        // colors. For example, a primary color with alpha 0x80 leaves the skin unchanged.
        if(Color.alpha(colorPrimary) >= 254 && Color.alpha(colorAccent) >= 254){
            alpha_compatible  = true;

        }

		if(alpha_compatible) {
            int r = Color.red(colorPrimary);
			int g =  Color.green(colorPrimary);
			int b = Color.blue(colorPrimary);

			androidx.core.graphics.ColorUtils.calculateLuminance( colorPrimary);


            //primary color is a neutral gray
			if(r == b && b == g) {
				skin.backgroundColor = skin.dynamicThemeType==0 ? GeezUiUtils.darkenColor(colorPrimary,10) :colorPrimary;

			}else {
				  skin.backgroundColor = GeezUiUtils.darkenColor(colorPrimary,15);
            }


			// For type 1 both borders equal the background, so keys blend into it. Type 0 derives
			// the normal border from the primary color and makes the special border 10 darker.
			skin.normalKeyBorderColor = skin.dynamicThemeType==0 ? GeezUiUtils.scaleChannels(colorPrimary,8) : skin.backgroundColor;
			skin.specilKeyBorderColor = skin.dynamicThemeType==0 ? GeezUiUtils.darkenColor(skin.normalKeyBorderColor,10): skin.backgroundColor;


			// The theme's primary text color is kept when it contrasts enough with the normal-key
			// border. Otherwise a contrasting text color is computed from that border.
			skin.normalKeyTextColor = ColorUtils.hasEnoughContrast(textColorPrimary,skin.normalKeyBorderColor) ? textColorPrimary : GeezUiUtils.contrastTextColor(skin.normalKeyBorderColor);

			GeezUiUtils.contrastTextColor(skin.specilKeyBorderColor);

			GeezUiUtils.scaleChannels(colorAccent,10);



			// This first pick uses the accent only if it contrasts with the special-key border,
			// and falls back to a fixed yellow otherwise.
			skin.specialKeyTextColor = ColorUtils.hasEnoughContrast(colorAccent,skin.specilKeyBorderColor) ? colorAccent : Color.parseColor("#efcf00");


            // tn measures the accent against the normal border, and ts measures the first pick
            // against the special border.
            double tn = androidx.core.graphics.ColorUtils.calculateContrast(colorAccent,skin.normalKeyBorderColor);
			double ts = androidx.core.graphics.ColorUtils.calculateContrast(skin.specialKeyTextColor, skin.specilKeyBorderColor);

			// The accent wins when tn reaches 7 or beats ts, and icons then follow it. For
			// example, a white accent on a black border gives tn = 21. With tn = 3 and ts = 4.5,
			// the first pick stays and the icons take the normal key text color.
			if(tn >= 7 || tn > ts) {
				skin.specialKeyTextColor = colorAccent;
				skin.func_key_icon_color = skin.specialKeyTextColor;
			}else {
				Log.e("Color", "compatiblity : fg:" + toHexString(colorAccent)+ "  bg:" + toHexString(skin.normalKeyBorderColor) + "  compatible:false");
				skin.func_key_icon_color = skin.normalKeyTextColor;
			}

			// Hint text uses the accent at alpha 120 when the accent contrasts with the normal
			// border. Otherwise it uses the key text color at alpha 90.
			skin.subTextColor =	ColorUtils.hasEnoughContrast(colorAccent,skin.normalKeyBorderColor) ? GeezUiUtils.withAlpha(colorAccent, 120) : GeezUiUtils.withAlpha(skin.normalKeyTextColor, 90);

			// The popup always takes the accent, with a text color computed to contrast with it.
			skin.popupKeyBgColor = colorAccent;
			skin.popupTextColor = GeezUiUtils.contrastTextColor(skin.popupKeyBgColor);
            // Candidate colors mirror the key text colors: other and user candidates use the
            // normal text color, and recommendations use the special text color.
            skin.candidateOtherColor = skin.normalKeyTextColor;
			skin.candidateRecommendColor = skin.specialKeyTextColor;
			skin.candidateUserColor = skin.candidateOtherColor;
		}
    }

	/**
	 * Empty or null names are never installed. The list is built on demand, and only
	 * externalPackage is compared.
	 */
	public boolean isSkinPackageInstalled(String p) {

		if(TextUtils.isEmpty(p)) {
			return false;
		}
		// Rebuilds on a null or empty list. When parseOnlineSkins is the caller, its first item
		// can therefore trigger a full build, including the external package query.
		if(allSkins == null || allSkins.size() == 0) {
			buildBuiltinSkins();
		}

		for (int i = 0; i < allSkins.size(); i++) {
			// Calling equals on the non-empty argument means that skins with a null
			// externalPackage never match.
			if(p.equals(allSkins.get(i).externalPackage)) {
				return true;
			}
		}
		return false;
	}

    public void release() {
        if (allSkins != null) {
			// External resources are freed before the list is cleared, because
			// clearExternalResources walks allSkins and returns at once when it is null.
			clearExternalResources();
            allSkins.clear();
            // Later callers such as isSkinPackageInstalled, findInstalledSkin and findSkinByGid
            // rebuild the list on demand.
            allSkins = null;
        }
    }

	/** Fetches online skins from xmls */
	public synchronized List<Skin> loadOnlineSkins() {

		// The list object is reused, and each call empties it before parsing.
		if(onlineSkins == null ) {
			  onlineSkins = new ArrayList<Skin>();
		} else {
			onlineSkins.clear();
		}
		FileInputStream in = null;
		try {

			// A missing file, or a null file before the first getInstance, gives an empty list
			// without any error.
			if (onlineSkinsFile != null && onlineSkinsFile.exists()) {
				XmlPullParser parser = Xml.newPullParser();
				in = new FileInputStream(onlineSkinsFile);
				// The feed is decoded as UTF-8 whatever its own encoding declaration says.
				parser.setInput(in, "UTF-8");
				// Items are added as they are parsed. A parse or read error therefore leaves the
				// items before the fault in the list, and the error is printed, not thrown.
				parseOnlineSkins(parser, onlineSkins);
			}


		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The stream is closed in every case, and a failure to close is only printed.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}


		return onlineSkins;
	}

	/** Parse xml feed from file */
	private void parseOnlineSkins(XmlPullParser parser, List<Skin> entries)
			throws IOException, XmlPullParserException {

		// A pull loop over parser events that stops at END_DOCUMENT. Any parser exception ends the
		// loop and reaches the caller.
		int eventType = parser.getEventType();

		Skin skin = null;
		while (eventType != XmlPullParser.END_DOCUMENT){
			String name = null;
			switch (eventType){
				case XmlPullParser.START_DOCUMENT:

					break;
				case XmlPullParser.START_TAG:
					name = parser.getName();
					// Only START_TAG events named "item" create skins. Text, end tags and every
					// other element are ignored, with no check on nesting.
					if (name.equals("item")){
						skin = new Skin();
						skin.online = true;
						skin.external = true;
						skin.onlinePackageName = parser.getAttributeValue(null, "package");
						skin.externalPackage = skin.onlinePackageName;
						// Checked against the shared built-in list, which may be built on this
						// first call.
						skin.installed = isSkinPackageInstalled(skin.externalPackage);

						skin.name = parser.getAttributeValue(null, "name");
						skin.screenShotUrl = parser.getAttributeValue(null, "screen");
						skin.provider =  parser.getAttributeValue(null, "provider");
						// Without a category attribute, the Skin default category is kept.
						if (parser.getAttributeValue(null, "category") != null)
							skin.category =  parser.getAttributeValue(null, "category");

						try {
							// A missing attribute passes null to parseInt, which throws
							// NumberFormatException just as bad text does, and that exception is
							// swallowed. For example, version="3" stores 3, while version="v3" or
							// no attribute leaves skin_version at its default.
							skin.skin_version = Integer.parseInt(parser.getAttributeValue(null, "version"));
						}catch (NumberFormatException e) {

						}

						// The skin is added as soon as its start tag is seen, before any children
						// are read.
						entries.add(skin);
					}

					break;
			}
			eventType = parser.next();
		}
	}

	/**
	 * Finds the installed external skin whose package matches the given online skin
	 * @return the installed skin, or null
	 */
	public Skin findInstalledSkin(Skin skin) {

		// Only a null list is rebuilt here. An empty list, such as builtinSkins after release, is
		// searched as it is and yields null.
		if(allSkins == null) {
				buildBuiltinSkins();
		}
		for (int i = 0; i < allSkins.size(); i++) {
			Skin target = allSkins.get(i);
			// Only skins flagged external are compared, and the first one whose externalPackage
			// equals the online package name is returned.
			if(target.external == true && target.externalPackage.equals(skin.onlinePackageName) ) {
				return target;
			}
		}
		return null ;
	}

	public void clearExternalResources() {
		// clear external res
		if (allSkins == null) {
			return;
		}
		// Only external skins are asked to free their resources, and the list itself is left
		// intact.
		for (Skin skin : allSkins) {
			if (skin.external){
				skin.clearExternalResources();
			}
		}
	}

}
