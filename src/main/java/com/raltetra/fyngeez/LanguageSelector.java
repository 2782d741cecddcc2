package com.raltetra.fyngeez;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;

import java.util.Locale;

/**
 * This is a helper for {@link EthiopicIME} which works out the selected
 * languages and their associated options:
 * <ul>
 * <li>language codes, based on user preferences</li>
 * <li>locales corresponding to language codes</li>
 * <li>tracking the currently selected locale and (optionally) stepping through them in turn</li>
 * <li>identifying English from among the selected languages</li>
 * </ul>
 */
public class LanguageSelector {
	/**
	 * languageCodes and locales are parallel arrays, rebuilt together in loadPreferences, so
	 * currentIndex addresses both.
	 */
	private String[] languageCodes;
	private String lastSelection;
	private int currentIndex = 0;
	private Locale[] locales;
	private String imeType = null;
	private Locale defaultLocale;
	private String defaultLanguage;
	private EthiopicIME ime;
	private int latinReturnIndex = -1;

	public LanguageSelector(EthiopicIME ime) {
		this.ime = ime;
		// Empty until loadPreferences runs; until then count() is 0 and the getters return the
		// default locale and language: Locale.getDefault() until setSystemLocale sets them.
		this.locales = new Locale[0];
		setSystemLocale(Locale.getDefault());
	}

	public static String capitalize(String item, Locale loc) {
		if ((item.length() == 0))
			return item;
		// Uppercases the whole string but keeps only its first char, so "amharic" becomes
		// "Amharic"; an empty item is returned as is.
		return item.toUpperCase(loc).charAt(0) + item.substring(1);
	}

	// map language codes to Locale instances
	private void buildLocales() {
		locales = new Locale[languageCodes.length];
		for (int i = 0; i < locales.length; ++i) {
			final String code = languageCodes[i];
			// Codes look like "am" or "en_US": "en_US" gives ("en", "US") and "am" gives ("am",
			// ""). A code shorter than two characters throws.
			final String language = code.substring(0, 2);
			final String country = code.length() > 4 ? code.substring(3, 5)
					: "";
			locales[i] = new Locale(language, country);
		}
	}

	public Locale currentLocale() {
		if (count() == 0)
			return defaultLocale;
		return locales[currentIndex];
	}

	public int count() {
		return locales.length;
	}

	// the locale that will be selected next
	public Locale nextLocale() {
		if (count() == 0)
			return defaultLocale;
		return locales[(currentIndex + 1) % locales.length];
	}

	// the locale that will be selected when stepping back
	public Locale previousLocale() {
		if (count() == 0)
			return defaultLocale;
		// Adding the length keeps the operand non-negative: with 3 locales at index 0, (0 - 1 + 3)
		// % 3 = 2, the last one.
		return locales[(currentIndex - 1 + locales.length) % locales.length];
	}

	public void next() {
		if (++currentIndex >= locales.length)
			currentIndex = 0;
	}

	public void persist() {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(ime).edit();
		latinReturnIndex = -1;
		editor.putString("input_language",
				currentLanguage());
		EditorCompat.apply(editor);

	}

	public void previous() {
		if (--currentIndex < 0)
			currentIndex = locales.length - 1;
	}

	public void first() {
		currentIndex = 0;
	}

	// goes back to the language that switchToLatin left
	public void restoreLanguage() {
		if (latinReturnIndex >= 0 && latinReturnIndex < count())
			currentIndex = latinReturnIndex;
		latinReturnIndex = -1;
	}

	public void setSystemLocale(Locale locale) {
		defaultLocale = locale;
		defaultLanguage = locale.getLanguage();
	}

	public boolean isRtl() {
		return TextUtils.getLayoutDirectionFromLocale(currentLocale()) == View.LAYOUT_DIRECTION_RTL;
	}

	public void onLocaleChanged(Locale locale) {

	}

	public boolean isFixedLayout() {
		return false;
	}

	public void switchToLatin() {
		// Matches "en" anywhere in the code, not only as a prefix; languageCodes must already be
		// loaded.
		for (int i = 0; i < languageCodes.length; ++i) {
			if (languageCodes[i].contains("en")) {
				if (latinReturnIndex < 0)
					latinReturnIndex = currentIndex;
				currentIndex = i;
				return;
			}
		}
	}

	/**
	 * @return true if configuration changed as a result
	 */
	public boolean loadPreferences(SharedPreferences prefs) {
		String lastLanguage = prefs.getString(
				"input_language", null);
		final String newSelection = prefs.getString("selected_languages",
				"en,ti");
		// An unchanged selection keeps the current index. A new one resets to the saved
		// input_language if it is still listed, otherwise to index 0.
		if (newSelection.equals(lastSelection))
			return false;
		languageCodes = newSelection.split(",");
		lastSelection = newSelection;
		buildLocales();
		currentIndex = 0;
		latinReturnIndex = -1;
		if (lastLanguage != null) {
			for (int i = 0; i < locales.length; ++i) {
				if (languageCodes[i].equals(lastLanguage)) {
					currentIndex = i;
					break;
				}
			}
		}
		return true;
	}

	public String currentLanguage() {
		if (count() == 0) {
			return defaultLanguage;
		}
		return languageCodes[currentIndex];
	}

	/**
	 * Select index based on the IME type
	 * 
	 * @param imeType
	 *            the IME type identifier
	 * @return true if a matching language was selected
	 */
	public boolean applyPrivateOptions(String imeType) {
		this.imeType = imeType;
		// Each IME type picks the first code with its prefix; on no match or an unknown or null
		// type, currentIndex is left unchanged.
		if (this.imeType == null)
			return false;
		if (this.imeType.equals("com.raltetra.fyngez.imetype.geez")) {
			for (int i = 0; i < languageCodes.length; ++i) {
				if (languageCodes[i].startsWith("am")) {
					currentIndex = i;
					return true;
				}
			}
			//if no Geez base is available, then we return false somewhere below
		} else if (this.imeType.equals("com.raltetra.fyngez.imetype.english")) {
			for (int i = 0; i < languageCodes.length; ++i) {
				if (languageCodes[i].startsWith("en")) {
					currentIndex = i;
					return true;
				}
			}
		} else if (this.imeType.equals("com.raltetra.fyngez.imetype.oromoo")) {
			for (int i = 0; i < languageCodes.length; ++i) {
				if (languageCodes[i].startsWith("om")) {
					currentIndex = i;
					return true;
				}
			}
		} else if (this.imeType.equals("com.raltetra.fyngez.imetype.geez_ti")) {
			for (int i = 0; i < languageCodes.length; ++i) {
				if (languageCodes[i].startsWith("ti")) {
					currentIndex = i;
					return true;
				}
			}
		} else if (this.imeType.equals("com.raltetra.fyngez.imetype.somali")) {
			for (int i = 0; i < languageCodes.length; ++i) {
				if (languageCodes[i].startsWith("so")) {
					currentIndex = i;
					return true;
				}
			}
		}
		return false;
	}
}
