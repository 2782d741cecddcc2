/*
 * A settings screen that shows one checkbox per input language and keeps the "selected_languages"
 * preference in step with them. onCreatePreferences builds the language list, ticks the boxes
 * whose locale codes appear in the stored comma-separated string (or in a fixed default), and
 * registers for preference changes. On pause and on any shared-preference change,
 * saveSelectedLanguages rebuilds the string from the ticked boxes and writes it. It also starts a
 * dictionary download for each ticked language that lacks one. The languages list and the
 * checkboxes are matched purely by index, and the listener registered here is removed in
 * onDestroy.
 */
package com.raltetra.fyngeez.prefs;

import android.app.DownloadManager;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.fs.tigrigna.keyboard.R;
import com.raltetra.fyngeez.EditorCompat;
import com.raltetra.fyngeez.EthiopicIME;
import com.raltetra.fyngeez.FynGeezApp;
import com.raltetra.fyngeez.LanguageSelector;
import com.raltetra.fyngeez.download.DownloadRegistry;
import com.raltetra.fyngeez.utils.GeezUiUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class InputLanguageSelection extends PreferenceFragmentCompat
  implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener
{
  /**
   * Replaced in onCreatePreferences; entry i belongs to the i-th checkbox on the screen.
   */
  private ArrayList<LocaleEntry> languages = new ArrayList<>();
  private String selectedLanguages;
  private SharedPreferences prefs;

  /**
   * Gives the same form as the stored codes: Locale("ti") yields "ti" and Locale("en", "US")
   * yields "en_US".
   */
  private String localeCode(Locale loc) {
    String country = loc.getCountry();
    return loc.getLanguage() + (TextUtils.isEmpty(country) ? "" : new StringBuilder().append("_").append(country).toString());
  }

  private boolean hasLocaleDictionary(Locale loc) {
    return hasLanguageDictionary(loc.getLanguage());
  }

  // The default language set is chosen from the application id
  private String getDefaultLanguages() {
    // The result depends only on the hash of a fixed string, so every call returns the same
    // default. It is "en,ti" when the hash equals the second constant and "en,am" otherwise.
    int hashCode = "com.fs.tigrigna.keyboard".hashCode();
    int variant;
    if (hashCode != -1595789056 && hashCode == 826188592) {
      variant = 1;
    } else {
      variant = -1;
    }
    if (variant != 0) {
      if (variant != 1) {
        return "en,am";
      }
      return "en,ti";
    }
    return "en,om";
  }

  private void saveSelectedLanguages() {
    PreferenceGroup group = this.getPreferenceScreen();
    int langCount = group.getPreferenceCount();
    // Each ticked entry adds its code plus a comma, so ticking the first and fourth boxes gives
    // "en,ti,". String.split later drops the trailing empty piece.
    String selected = "";
    // Checkbox i is taken to match languages.get(i), so the group must hold only the checkboxes
    // added in onCreatePreferences(), in list order.
    for (int i = 0; i < langCount; i++) {
      if (((CheckBoxPreference)group.getPreference(i)).isChecked())
      {
        LocaleEntry languageEntry = this.languages.get(i);
        Locale locale = languageEntry.locale;

        selected = selected + localeCode(locale) + ",";
        // Has no effect when hasLanguageDictionary already reports a dictionary.
        downloadDictionary(locale);
      }
    }
    // With nothing ticked, putString(null) removes the key, so the next read falls back to
    // getDefaultLanguages.
    if (selected.length() < 1) {
      selected = null;
    }
    SharedPreferences.Editor editor = this.prefs.edit();
    editor.putString("selected_languages", selected);
    EditorCompat.apply(editor);
  }

  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    addPreferencesFromResource(R.xml.language_prefs);

    // Uses the application-wide default preferences, which are the same file that is read below
    // and written in saveSelectedLanguages.
    this.prefs = PreferenceManager.getDefaultSharedPreferences(FynGeezApp.getInstance());
    this.prefs.registerOnSharedPreferenceChangeListener(this);

    String defaultLanguages = getDefaultLanguages();
    this.selectedLanguages = this.prefs.getString("selected_languages", defaultLanguages);
    // For example, "en,ti," becomes ["en", "ti"], which isLocaleSelected then compares
    // case-insensitively.
    String[] languageCodes = this.selectedLanguages.split(",");
    this.languages = buildLanguageList();
    PreferenceGroup group = this.getPreferenceScreen();

    for (int i = 0; i < this.languages.size(); i++) {
      CheckBoxPreference checkBox = new CheckBoxPreference(getActivity());
      Locale locale = this.languages.get(i).locale;
      String langName;
      if (locale.getDisplayLanguage(locale).equals("Oromoo")) {
        langName = "Oromiffa";
      }
      else {
        langName = locale.getDisplayLanguage(locale);
      }
      checkBox.setTitle(LanguageSelector.capitalize(langName, locale));
      checkBox.setChecked(isLocaleSelected(locale, languageCodes));
      checkBox.setIcon(R.drawable.ic_action_glob_black);
      checkBox.setIconSpaceReserved(true);
      checkBox.setOnPreferenceChangeListener(this);

      // English boxes cannot be toggled by the user, so they keep whatever checked state was
      // loaded.
      if (locale.getLanguage().startsWith("en")) {
        checkBox.setEnabled(false);
      }
      // The summary tells the user whether a dictionary is present or will be fetched when the
      // language is saved as ticked.
      if (hasLocaleDictionary(locale))
        checkBox.setSummary(R.string.has_dictionary);
      else {
        checkBox.setSummary(R.string.to_download_dictionary);
      }
      group.addPreference(checkBox);
    }
  }

  ArrayList<LocaleEntry> buildLanguageList()
  {
    String[] languageCodes;
    // With ads enabled only four languages are offered; otherwise eight are.
    if (FynGeezApp.getInstance().isAdsEnabled())
    {
      languageCodes= new String[]{"en", "am", "om", "ti"};
    }
    else {
      languageCodes= new String[]{"en", "am", "om", "ti", "so", "ar", "iw", "nb"};

    }
    ArrayList<LocaleEntry> result = new ArrayList<>();

    LocaleEntry[] list = new LocaleEntry[languageCodes.length];
    int j = 0;
    for (String code : languageCodes) {
      String language;
      Locale locale;
      // Five-character codes of the form "ll_CC" give a language plus country, and two-character
      // codes give the language alone. Any other length is skipped, so it takes no slot in list.
      if (code.length() == 5) {
        language = code.substring(0, 2);
        locale = new Locale(language, code.substring(3, 5));
      } else if (code.length() == 2) {
        language = code;
        locale = new Locale(code);
      } else {
        continue;
      }
      if (j == 0)
      {
        list[(j++)] = new LocaleEntry(LanguageSelector.capitalize(locale.getDisplayName(locale), locale), locale);
      } else {
        LocaleEntry previous = list[(j - 1)];
        // Only the previous kept entry is compared, so duplicates are caught only when they are
        // adjacent. Both duplicates are then named in the device's default locale rather than in
        // their own.
        if (previous.locale.getLanguage().equals(language)) {
          // Same language twice: both entries show their full display names
          previous.name = LanguageSelector.capitalize(previous.locale.getDisplayName(), previous.locale);
          list[(j++)] = new LocaleEntry(LanguageSelector.capitalize(locale.getDisplayName(), locale), locale);
        } else if (!code.equals("zz_ZZ")) {
          list[(j++)] = new LocaleEntry(LanguageSelector.capitalize(locale.getDisplayName(locale), locale), locale);
        }
      }
    }
    // Only the first j slots were filled; slots left by skipped codes stay null and are not
    // copied.
    for (int i = 0; i < j; i++) {
      result.add(list[i]);
    }

    return result;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onDestroy()
  {
    if (this.prefs != null) {
      this.prefs.unregisterOnSharedPreferenceChangeListener(this);
      this.prefs = null;
    }
    super.onDestroy();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Writes the ticked set every time the screen is left, so changes made on it are kept.
    saveSelectedLanguages();
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences preferences, final String key)
  {
    // Runs for a change to any key, not only "selected_languages".
    saveSelectedLanguages();
  }

  private boolean isLocaleSelected(Locale loc, String[] codes)
  {
    String code = localeCode(loc);
    for (int i = 0; i < codes.length; i++)
      if (code.equalsIgnoreCase(codes[i])) {
        return true;
      }
    return false;
  }

  private void downloadDictionary(final Locale locale)
  {
    String langCode = locale.getLanguage();

    // The request is built only when no dictionary exists. It is registered in DownloadRegistry
    // under "dictionary:language_name:<lang>", the same key hasLanguageDictionary passes to
    // EthiopicIME.isDictionaryAvailable.
    if (!hasLanguageDictionary(langCode)) {
      final String key = "dictionary:language_name:" + langCode;

      DownloadManager.Request request = new DownloadManager.Request(Uri.parse(GeezUiUtils.siteUrl + "/kbdictv2.php?l=" + langCode))
              .setTitle(getString(R.string.ime_name) + " - Language: " + locale.getDisplayLanguage(locale))
              .setVisibleInDownloadsUi(false)

              .setNotificationVisibility( DownloadManager.Request.VISIBILITY_VISIBLE);

      // LinkedHashMap keeps the arguments in insertion order; each one carries the language code
      // or the download type.
      Map<String, String> args = new LinkedHashMap<>();
      args.put("download_type", "dictionary");
      args.put("download_locale", langCode);
      args.put("preset_name", langCode);
      Toast.makeText(FynGeezApp.getInstance(), "Downloading " + locale.getDisplayLanguage(locale) + " suggestion dictionary...", Toast.LENGTH_LONG).show();
      DownloadRegistry.instance.enqueue(key, request, args);
    }
  }

  private boolean hasLanguageDictionary(String langCode)
  {
    // Any code starting with one of these four prefixes counts as having a built-in dictionary.
    // Other codes are checked through EthiopicIME.
    if (langCode.startsWith("en"))
      return true;
    if (langCode.startsWith("am"))
      return true;
    if (langCode.startsWith("om"))
      return true;
    if (langCode.startsWith("ti"))
      return true;
    return EthiopicIME.isDictionaryAvailable(langCode, "dictionary:language_name:" + langCode);
  }

  @Override
  public boolean onPreferenceChange(Preference preference, Object newValue) {
    // Accepting every change lets the checkbox update itself; persisting the selection happens in
    // saveSelectedLanguages.
    return true;
  }

  /**
   * Pairs a display name with its locale. The one shared Collator orders entries by name using the
   * default locale's rules.
   */
  private static class LocaleEntry implements Comparable<Object> {
    static Collator collator = Collator.getInstance();
    String name;
    Locale locale;

    public LocaleEntry(String name, Locale locale) { this.name = name;
      this.locale = locale; }

    @Override
    public int compareTo(Object o)
    {
      return collator.compare(this.name, ((LocaleEntry)o).name);
    }
    @Override
    public String toString() {
      return this.name;
    }
  }
}
