/*
 * Runs an on-screen keyboard as an Android input method, with an Ethiopic syllable path and a
 * Latin path. Key presses from the keyboard view enter through onKey and handleKey. handleKey
 * sends letters to handleCharacter or handleGeezKey, and separators to handleKeyCode. Each of
 * these keeps the current word in a WordComposer and mirrors it into the editor's composing span.
 * Suggestions flow through ImeHandler messages, which debounce requests, to CandidateHelper and a
 * WordSuggester, then back to showComposingCandidates and the candidate strip. The static
 * TextEntryState and the cursor-history fields are shared by the selection, backspace and commit
 * paths. onCreate must run first because it builds the KeyboardManager. After that, each field
 * goes through onStartInput and then onStartInputView, where per-field flags and preferences are
 * recomputed before the keyboard mode is set.
 */
package com.raltetra.fyngeez;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.inputmethodservice.InputMethodService;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.PrintWriterPrinter;
import android.util.Printer;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.Toast;
import android.widget.ViewAnimator;

import androidx.core.view.inputmethod.EditorInfoCompat;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;

import com.fs.tigrigna.keyboard.R;
import com.raltetra.fyngeez.download.DownloadRegistry;
import com.raltetra.fyngeez.exception.Logger;
import com.raltetra.fyngeez.layout.KeyboardManager;
import com.raltetra.fyngeez.permission.Ask;
import com.raltetra.fyngeez.ui.FontData;
import com.raltetra.fyngeez.ui.KeyboardViewBase;
import com.raltetra.fyngeez.ui.Skin;
import com.raltetra.fyngeez.ui.SkinManager;
import com.raltetra.fyngeez.utils.BackgroundExecutor;
import com.raltetra.fyngeez.utils.MainThreadExecutor;
import com.raltetra.fyngeez.utils.DictionaryFiles;
import com.raltetra.fyngeez.utils.GeezUiUtils;
import com.raltetra.fyngeez.utils.IndexedBuffers;
import com.raltetra.fyngeez.utils.KeyMapper;
import com.raltetra.fyngeez.utils.OomRetry;
import com.raltetra.fyngeez.utils.ViewLayoutUtil;
import com.raltetra.fyngeez.utils.WeakHandler;
import com.google.android.voiceime.VoiceRecognitionTrigger;

import java.io.File;
import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Serves both as the keyboard view's key listener and as the preference listener that onCreate
 * registers. Key events and settings changes therefore update the same fields on the same thread.
 */
public class EthiopicIME extends InputMethodService implements KeyboardViewBase.OnGeezKeyListener,
        SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Static, so every instance shares one value. updateVoiceInput recomputes it each time an
     * input view starts, from whether voice recognition is installed and whether the field hides
     * the mic key. applyPreferences reads it to decide whether to read the voice mode setting at
     * all.
     */
    public static boolean voiceEnabled = true;

    private boolean recorrectionEnabled;
    private boolean autoCorrectOn;
    private boolean completionNeeded;
    private boolean capsLockOn;
    private boolean privateNoMicKey;
    private boolean vibrateOn;
    private boolean soundOn;
    private boolean popupOn;
    private boolean isNumberRowOn;
    private boolean autoCapOn;
    /**
     * updateCorrection sets this to 0 when auto-correction is off, 2 when it is on, and 3 when
     * bigram suggestions are also on.
     */
    private int correctionMode;
    /**
     * When true, revertLastWord passes the restored word to onPickedWord, and checkAddToDictionary
     * offers no prompt. resetComposing and onPickedWord clear it.
     */
    private boolean committing;
    private boolean voiceMain;
    private boolean _isAutoCorrectSupported;
    private List<CharSequence> suggestedPunctuationList;
    private boolean loadingDictionary;
    /**
     * Counts consecutive backspaces. handleKey resets it to 0 on any other key, or when more than
     * 200 ms have passed since the previous key.
     */
    private int deleteCount;
    /**
     * Holds the text that autoCorrectCommit last committed. handleKeyCode later hands it to
     * checkAddToDictionary when the commit kept the word as typed.
     */
    private CharSequence pendingSequence;
    /**
     * Uptime in milliseconds of the last key handled by handleKey. It is the reference point for
     * the 200 ms repeat and backspace windows.
     */
    private long lastKeyTime;
    private boolean supportsGif;
    private boolean supportsImages;
    private boolean _animateSuggestions;
    private ThemeTouchBlocker touchBlocker;
    private AudioManager audioManager;
    /**
     * True whenever the ringer mode is anything other than normal. playKeySound stays silent while
     * it is set.
     */
    private boolean ringerSilent;
    private String sentenceSeparators;
    private String suggestedPunctuations;
    private boolean languageChanged;
    /**
     * Copied from onKey's replacePrevious for each key. While it is true, the character before the
     * cursor, or the last composed character, is removed before the new one goes in. The character
     * handlers clear it once they have used it.
     */
    private boolean deletePrevious;
    /**
     * Time of the last single shift tap, used for double-tap caps lock. A value of 0 means no tap
     * is waiting for a second one.
     */
    private long lastCapsTap;
    /**
     * Created in onCreate. Most methods dereference it without a null check, so they must not run
     * before onCreate.
     */
    KeyboardManager keyboardSwitcher;
    private View inputView;
    private VoiceRecognitionTrigger voiceInput;
    private Skin _skin;
    private CandidateView candidateView;
    private WordSuggester wordSuggester;
    private CompletionInfo[] completions;
    private AlertDialog dialog;
    /**
     * Set only for short-message fields. sendKeyChar then commits Enter as a line break when the
     * editor's action is Send.
     */
    private boolean handleReturnKey;
    private UserDictionary userDictionary;
    private boolean doubleSpaceEnabled;
    private AutoTextDictionary autoTextDictionary;
    /**
     * Together with repeatCount, detects the same key arriving again within 200 ms. vibrateOnKey
     * gives no feedback while repeatCount is above 0, so held or rapidly repeated keys buzz only
     * once.
     */
    private int lastKeyCode;
    private ContactsDictionary contactsDictionary;
    private int repeatCount;
    private BigramDictionary bigramDictionary;
    private Vibrator vibrator;
    private SpeechOutput speechOutput;
    private String currentLocale;
    private boolean inputViewPending;
    private boolean forceSuggestions;
    private boolean voiceModeEnabled;
    /**
     * Copied from restartSuggestions when a field starts fresh, and false when the editor restarts
     * the same field. canRestartWordSuggestion requires it to be true.
     */
    private boolean restartAllowed;
    private boolean predictingOn;
    private boolean completionOn;
    private boolean isSuggestionsNeeded;
    /**
     * The text most recently committed. revertLastWord deletes this many characters, and
     * getSuggestions passes it as context. It is null before the first commit, which makes
     * revertLastWord send a plain delete, and resetComposing sets it to an empty string.
     */
    private CharSequence lastCommitted;
    private boolean autoSpaceOn;
    private boolean candidateBottom;
    /**
     * True right after a space was inserted automatically. revertLastWord then deletes one extra
     * character, and handleKeyCode's quick-fix swaps that space with a following punctuation mark.
     */
    private boolean justAutoSpaced;
    private ViewAnimator candidateSwitcher;

    /**
     * getOwner can return null, so every message handler checks it before it touches the service.
     */
    final ImeHandler imeHandler = new ImeHandler(this);
    final CandidateHelper candidateHelper = new CandidateHelper(this);
    private final WordComposer composer = new WordComposer();
    private final ArrayList<TextItem> pendingItems = new ArrayList<>();

    /**
     * updateInputType chooses 110 for text, 111 for number and date fields, and 113 for phone
     * fields. The emoji toggle switches to 112. isGeezMode tests for 110, and onStartInputView
     * turns key previews off for 113.
     */
    int keyboardMode = 110;

    private boolean bigramOn = false;
    private LanguageSelector languageSwitcher = new LanguageSelector(this);
    private boolean quickFixes = false;
    private boolean showSuggestions = false;
    private boolean voiceOn = true;
    private ShiftState shiftState = new ShiftState();
    private ShiftState symbolKeyState = new ShiftState();
    private WordList wordLists = new WordList();
    /**
     * Cleared in hideWindow together with pendingItems, so neither one outlives the visible
     * keyboard.
     */
    private Map<String, List<CharSequence>> commitHistory = new HashMap<>();
    /**
     * A value of 0 means the view's haptic feedback is used instead of the vibrator.
     * applyPreferences caps it at 50, and vibrateOnKey drops it to 0 when a vibrator call fails.
     */
    private int vibrationIntensity = 17;
    private boolean adsEnabled = true;
    private int layoutType = 0;
    /**
     * applyPreferences overwrites element 3 with the current vibration intensity.
     */
    private long[] vibratePattern = {0L, 1L, 0L, 6L};
    /**
     * 5 for odd layout numbers and 0 for even ones. It is pushed to the keyboard manager only when
     * it changes.
     */
    private int layoutOffset = 0;
    /**
     * Set once the contacts menu item has been tapped. It stops maybeRequestContacts from offering
     * the item again during this service's lifetime.
     */
    private boolean contactsDenied = false;

    /**
     * Registered in onCreate and unregistered in onDestroy. It keeps ringerSilent current, and the
     * action check also covers a null intent.
     */
    private BroadcastReceiver ringerReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && AudioManager.RINGER_MODE_CHANGED_ACTION.equals(intent.getAction()))
                updateRingerMode();
        }
    };

    /**
     * Holds the cursor position at which an undo-commit is still possible. noState (-1) means
     * there is none. undoCommitted (-2) marks a commit whose cursor position is not yet known, and
     * onUpdateSelection replaces it with the next selection start.
     */
    private int undoState = -2;
    private boolean restartSuggestions = true;
    private boolean micKeyHidden = false;
    /**
     * Together with previousCursorPosition, holds the newSelEnd and newSelStart from the last
     * onUpdateSelection. isExpectedUpdate compares against them to recognise selection updates
     * that echo this service's own edits.
     */
    private int cursorPosition = 0;
    private int previousCursorPosition = 0;
    private int undoCommitted = -2;
    /**
     * handleKey and commitSuggestion set this to 1500 ms after the current uptime.
     * onUpdateSelection sets it back to one year in the past.
     */
    private long lastCursorMove = Long.MIN_VALUE;

    // one year back, i.e. "no space typed recently"
    private long lastSpaceTime = -31536000000L;
    private int noState = -1;
    private boolean emojiDisabled = false;

    /**
     * In email fields, updateSuggestions offers these fixed endings instead of dictionary
     * suggestions.
     */
    private List<CharSequence> emailSuffixes = new ArrayList<CharSequence>(Arrays.asList(new CharSequence[] {
            "@yahoo.com",
            "@gmail.com",
            "@hotmail.com",
            "@mail.ru"}));

    private boolean emailMode = false;
    private boolean urlMode = false;

    /**
     * Fixed candidates offered in URL fields in place of dictionary suggestions.
     */
    private List<CharSequence> urlSuffixes = new ArrayList<CharSequence>(Arrays.asList(new CharSequence[] {
            "http://",
            "https://",
            "www.",
            ".com",
            ".net",
            ".org",
            ".edu"}));

    /**
     * listDictFiles uses it to sort dictionary files by plain name, so they are always handed to
     * WordSuggester in the same order.
     */
    private final Comparator<File> fileNameComparator = new Comparator<File>()
    {
        @Override
        public int compare(File file1, File file2) {
            return file1.getName().compareTo(file2.getName());
        }
    };

    /**
     * While a word is being composed, only the composer loses its last character, and the editor's
     * composing text is not touched here. Callers such as handleGeezKey rewrite the composing text
     * afterwards. Outside composing, one character before the cursor is deleted directly.
     */
    private void deleteCharacter()
    {
        InputConnection ic = getCurrentInputConnection();
        if (ic != null)
        {
            if (TextEntryState.isPredicting() && composer.length() > 0) {
                composer.deleteLast();
            } else {
                ic.deleteSurroundingText(1, 0);
            }
        }
    }

    private void handleShift()
    {
        updateShift(false);
    }

    /**
     * Runs on MSG_UPDATE_COMPOSING. Outside fullscreen it asks the editor to keep reporting
     * extracted text. It then vibrates and posts a view refresh. Finally it speaks the first word
     * of wordLists, capitalised when the composed word is capitalised or the Geez keyboard is
     * shifted.
     */
    private void refreshCandidates()
    {
        InputConnection ic = getCurrentInputConnection();

        if (!isFullscreenMode() && ic != null)
        {
            ic.getExtractedText(new ExtractedTextRequest(), InputConnection.GET_EXTRACTED_TEXT_MONITOR);
        }

        vibrateOnKey();
        postRefresh();

        List<CharSequence> out = new ArrayList<CharSequence>();

        boolean isCased = isWordCapitalized() || (isGeezMode() && keyboardSwitcher.getKeyboardView().isShifted());

        for (String word : wordLists.words)
        {
            // Only the first character is upper-cased, so "selam" becomes "Selam".
            if (isCased)
                word = Character.toUpperCase(word.charAt(0)) + word.substring(1);
            out.add(word);
        }

        if (out.size() != 0)
        {
            String speak = out.get(0).toString();
            speechOutput.speak(speak);
        }
    }

    /**
     * Splits the suggested-punctuation resource into one-character entries, so ".,!" becomes ".",
     * "," and "!".
     */
    private void loadSentenceSeparators() {
        sentenceSeparators = getResources().getString(R.string.sentence_separators);
        suggestedPunctuationList = new ArrayList<CharSequence>();
        suggestedPunctuations = getResources().getString(R.string.suggested_punctuations);

        if (suggestedPunctuations != null) {
            for (int i = 0; i < suggestedPunctuations.length(); i++)
                suggestedPunctuationList.add(suggestedPunctuations.subSequence(i, i + 1));
        }
    }

    private void refreshSuggestions() {
        candidateHelper.refresh();
    }

    /**
     * True only when the current field allows prediction and the user has suggestions turned on.
     */
    private boolean isPredictionAllowed()
    {
        return isPredictionOn() && showSuggestions;
    }

    /**
     * Looks at one character on each side of the cursor. With "ab|", the character before is a
     * letter and the result is true. With "ab |" at the end of the text, there is a space before
     * and nothing after, so the result is false.
     */
    private boolean hasWordBeforeOrAfter()
    {
        InputConnection ic = getCurrentInputConnection();

        if (ic == null)
            return false;

        CharSequence charBefore = ic.getTextBeforeCursor(1, 0);

        if (!TextUtils.isEmpty(charBefore) && charBefore.length() == 1
                && !isWordSeparator(charBefore.charAt(0), languageSwitcher.currentLocale()))
            return true;

        CharSequence charAfter = ic.getTextAfterCursor(1, 0);

        return !TextUtils.isEmpty(charAfter) && charAfter.length() == 1
                && !isWordSeparator(charAfter.charAt(0), languageSwitcher.currentLocale());
    }

    private boolean isPredictionOn()
    {
        return predictingOn;
    }

    private void gotoSettingActivity() {
        openSettingsActivity();
    }

    /**
     * Removing the pending message first means only the last cursor move within 160 ms triggers
     * restartWordSuggestion.
     */
    private void scheduleRestart() {
        imeHandler.removeMessages(ImeHandler.MSG_RESTART_NEW_WORD);
        imeHandler.sendEmptyMessageDelayed(ImeHandler.MSG_RESTART_NEW_WORD, 160L);
    }

    private void setShiftLocked()
    {
        updateShift(true);
    }

    /**
     * Commits the space, then re-evaluates auto-capitalisation, because a space after a sentence
     * end can turn shift on.
     */
    private void handleSpace()
    {
        commitKeyCode(' ');
        handleEditorInfo(getCurrentInputEditorInfo());
    }

    private void showInputMethodPicker() {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showInputMethodPicker();
    }

    protected void openThemes() {
        Intent m_intent = new Intent(this, ThemeActivity.class);
        m_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(m_intent);
    }

    /**
     * Posted to the handler so the view swap runs after the current event finishes. setInputView
     * detaches the view from any old parent before it is reattached.
     */
    private void postRefresh() {
        imeHandler.post(new Runnable() {
            @Override
            public void run() {
                inputViewPending = false;
                if (keyboardSwitcher != null && keyboardSwitcher.getInputView() != null)
                {
                    View kv = keyboardSwitcher.getInputView();
                    setInputView(kv);
                }
                setCandidatesViewShown(true);
                updateInputViewShown();
                updateSuggestions();
            }
        });
    }

    /**
     * Toggles between mode 112 and mode 110. From mode 111 it goes to 112, not back to 110.
     */
    private void toggleEmojiKeyboard() {
        if (keyboardSwitcher.getKeyboardMode() != 112) {
            keyboardSwitcher.setKeyboardMode(112, getCurrentInputEditorInfo(), false);
        } else {
            keyboardSwitcher.setKeyboardMode(110, getCurrentInputEditorInfo(), false);
        }
    }

    private void toggleNumbersKeyboard() {
        if (keyboardSwitcher.getKeyboardMode() != 111) {
            keyboardSwitcher.setKeyboardMode(111, getCurrentInputEditorInfo(), false);
        } else {
            keyboardSwitcher.setKeyboardMode(110, getCurrentInputEditorInfo(), false);
        }
    }

    /**
     * Compares the first two characters of the selected language with the system locale's
     * language. For example, "am_ET" against a system language of "en" means the suggester does
     * not use the system language. A selected language shorter than two characters makes substring
     * throw.
     */
    private void syncLanguage() {
        if (wordSuggester == null)
            return;

        if (languageSwitcher == null)
            return;

        if (languageSwitcher.currentLanguage() != null)
        {
            currentLocale = languageSwitcher.currentLanguage();

            boolean otherThanSystemLanguage = !getResources().getConfiguration().locale.getLanguage().equalsIgnoreCase(currentLocale.substring(0, 2));
            wordSuggester.setUseSystemLanguage(!otherThanSystemLanguage);
        }
    }

    /**
     * Trace: with recorrection on, the field supporting correction and the suggester ready, the
     * mode is 2, or 3 when bigrams are on. If any of the three is false, the mode is 0. The
     * suggester always receives at least 2, so with correction off it is still given 2.
     */
    private void updateCorrection() {
        WordSuggester suggester = wordSuggester;
        isSuggestionsNeeded = suggester != null && suggester.isAutoCorrectReady();
        autoCorrectOn = recorrectionEnabled && _isAutoCorrectSupported && isSuggestionsNeeded;
        correctionMode = autoCorrectOn ? 2 : 0;
        correctionMode = bigramOn && autoCorrectOn ? 3 : correctionMode;

        if (suggester != null)
            suggester.setCorrectionMode(correctionMode >= 2 ? correctionMode : 2);
    }

    /**
     * Gets the AudioManager only when first needed, and maps every ringer mode other than normal
     * to silent.
     */
    private void updateRingerMode() {
        if (audioManager == null)
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        if (audioManager != null)
            ringerSilent = audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
    }

    /**
     * The window always spans full width. In fullscreen, the input area and the input view wrap
     * their content so the extract view gets the rest of the screen. Otherwise they fill the
     * parent. The input view is always pinned to the bottom.
     */
    private void updateWindowMetrics() {
        Window sample = getWindow().getWindow();
        if (sample == null)
            return;

        int height = ViewGroup.LayoutParams.MATCH_PARENT;
        ViewLayoutUtil.updateLayoutWidth(sample, ViewGroup.LayoutParams.MATCH_PARENT);

        if (inputView != null)
        {
            if (isFullscreenMode())
                height = ViewGroup.LayoutParams.WRAP_CONTENT;

            ViewLayoutUtil.updateLayoutHeight(sample.findViewById(android.R.id.inputArea), height);
            ViewLayoutUtil.updateLayoutHeight(inputView, height);
            ViewLayoutUtil.updateLayoutGravity(inputView, Gravity.BOTTOM);
        }
    }

    private void updateVoiceInput()
    {
        // Voice is offered only when recognition is installed and the field has not hidden the mic
        // key.
        voiceEnabled = voiceInput.isInstalled() && !micKeyHidden;
        keyboardSwitcher.setVoiceEnabled(voiceEnabled);
    }

    /**
     * Asks for contact access. When it is granted, the contacts dictionary is loaded if it exists
     * and is not loaded yet, so contact names become available to word prediction without a
     * restart.
     */
    private void requestContactsPermission() {
        Ask ask = FynGeezApp.getInstance().createAsk();
        ask.setPermissions(new String[] {"android.permission.READ_CONTACTS"});
        ask.setRationale("Kestrelkey needs permission to read contacts. This is important to add contact names in word prediction.");
        ask.setCallback(new Ask.Callback() {
            @Override
            public void onGranted(List<String> permissions) {
                for (String p : permissions) {

                    Logger.info("Kestrelkey", "permission granted= " + p);

                    if (p.equals("android.permission.READ_CONTACTS")) {
                        // load contact names so they can be used in word prediction
                        Logger.info("Kestrelkey", "permission granted = READ_CONTACTS");
                        if (contactsDictionary != null && !contactsDictionary.isLoaded())
                            contactsDictionary.loadContacts();
                    }
                }
            }

            @Override
            public void onDenied(List<String> permissions) {
                Logger.info("Kestrelkey", "permission denied = READ_CONTACTS");
            }
        });
        ask.go(true);
    }

    /**
     * Restarting requires all of these: no word being composed, prediction on for the field,
     * restarts allowed, a visible input view, and an editor package other than one fixed name.
     * Even then it declines when the cursor has no word character beside it.
     */
    private boolean canRestartWordSuggestion() {
        if (!TextEntryState.isPredicting() && isPredictionOn() && restartSuggestions && restartAllowed
                && inputView != null && !isPackageName("com.google.android.gm") && inputView.isShown())
        {
            // if the user moved the cursor away from a word the restart is cancelled
            if (!hasWordBeforeOrAfter())
            {
                Logger.info("Kestrelkey_SK", "User moved cursor");
                return false;
            }

            return true;
        }

        Logger.info("Kestrelkey_SK", "performRestartWordSuggestion: no need to restart: mPredicting=%s, isPredictionOn=%s, mAllowSuggestionsRestart=%s, mCurrentlyAllowSuggestionRestart=%s",
                TextEntryState.isPredicting(), isPredictionOn(), restartSuggestions, restartAllowed);

        return false;
    }

    private void cancelRestartMessage() {
        imeHandler.removeMessages(ImeHandler.MSG_RESTART_NEW_WORD);
    }

    /**
     * Adds a one-time menu item asking for contact access. It is suppressed by the in-memory flag,
     * by a stored preference that tapping the item sets, or when permission is already held.
     */
    private void maybeRequestContacts() {

        if (contactsDenied)
            return;

        if (contactsDictionary == null)
            return;

        if (contactsDictionary.hasPermission())
            return;

        SharedPreferences p_sp = PreferenceManager.getDefaultSharedPreferences(FynGeezApp.getInstance());
        boolean denied = p_sp.getBoolean("contact.permission.denied.status", false);
        if (denied)
            return;

        addMenuCandidate(new CandidateMenu.Item(getLocalizedString(FynGeezApp.getInstance(), R.string.contacts_permission_note, languageSwitcher.currentLocale()),
                new CandidateMenu.Action() {
                    @Override
                    void run() {
                        requestContactsPermission();
                        contactsDenied = true;

                        SharedPreferences p_sp = PreferenceManager.getDefaultSharedPreferences(FynGeezApp.getInstance());
                        p_sp.edit().putBoolean("contact.permission.denied.status", true).apply();
                    }
                }, false, 456789124), false);
    }

    /**
     * Cancels any pending suggestion request and shows an empty list. Through showCandidates, an
     * empty list selects the MENU panel.
     */
    private void clearAndRefreshSuggestions() {
        imeHandler.cancelCandidates();
        showCandidates(null, false, false, false);
    }

    private boolean isEmailOrUrlMode()
    {
        return urlMode || emailMode;
    }

    @Override
    protected void dump(FileDescriptor fd, PrintWriter fout, String[] args) {
        super.dump(fd, fout, args);

        final Printer p = new PrintWriterPrinter(fout);
        p.println("KestrelkeyIME state :");
        p.println("  Keyboard mode = " + keyboardSwitcher.getKeyboardView().getName());
        p.println("  mCapsLock=" + capsLockOn);
        p.println("  mComposing=" + composer.toString());
        p.println("  mPredictionOn=" + predictingOn);
        p.println("  mCorrectionMode=" + correctionMode);
        p.println("  TextEntryState.isPredicting()=" + TextEntryState.isPredicting());
        p.println("  mAutoCorrectOn=" + autoCorrectOn);
        p.println("  mAutoSpace=" + autoSpaceOn);
        p.println("  mCompletionOn=" + completionOn);
        p.println("  TextEntryState.state=" + TextEntryState.getState());
        p.println("  mSoundOn=" + soundOn);
        p.println("  mVibrateOn=" + vibrateOn);
        p.println("  mPopupOn=" + popupOn);
    }

    /**
     * Suggestions are turned off and any open dialog is dismissed before the window goes away, so
     * neither one outlives the keyboard.
     */
    @Override
    public void hideWindow() {

        setSuggestionsEnabled(false);

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }

        commitHistory.clear();
        pendingItems.clear();

        super.hideWindow();
    }

    /**
     * Auto-correction needs all three at once: the per-word flag, field support and prediction.
     */
    public boolean isAutoCorrectActive() {
        return autoCorrectOn && _isAutoCorrectSupported && predictingOn;
    }

    public boolean isLegacySdk()
    {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN;
    }

    protected void openSettingsActivity() {

        Intent m_intent = new Intent();

        m_intent.setClass(this, FynGeezHelp.class);
        m_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        m_intent.putExtra(FynGeezHelp.EXTRA_ACTIVE_TAB, R.id.action_settings);
        getApplicationContext().startActivity(m_intent);
    }

    @Override
    public void onBindInput() {
        super.onBindInput();
    }

    /**
     * Worked example: the input view is 900 px tall, the keyboard container is 700 px and a
     * visible candidate switcher is 100 px, so top = 900 - 700 - 100 = 100. The touchable region
     * then runs from 100, or from 0 when the touch area is extended, down to 1100, which includes
     * 200 px below the view. With the container gone, both top insets equal the full height, so
     * the view reports nothing covering the app.
     */
    @Override
    public void onComputeInsets(InputMethodService.Insets insets) {
        super.onComputeInsets(insets);

        View view = keyboardSwitcher.getKeyboardContainer();
        if (view != null && hasCandidateView())
        {
            int switcherHeight = !keyboardSwitcher.isEmojiViewShown() && candidateSwitcher.getVisibility() == View.VISIBLE
                    ? candidateSwitcher.getHeight() : 0;
            int height = inputView.getHeight();

            if (view.getVisibility() == View.GONE)
            {
                insets.contentTopInsets = height;
                insets.visibleTopInsets = height;
                return;
            }

            int top = height - view.getHeight() - switcherHeight;

            if (view.isShown())
            {
                int touchTop = keyboardSwitcher.isExtendedTouchArea() ? 0 : top;
                int width = view.getWidth();
                height += 200;
                insets.touchableInsets = InputMethodService.Insets.TOUCHABLE_INSETS_REGION;
                insets.touchableRegion.set(0, touchTop, width, height);
            }

            insets.contentTopInsets = top;
            insets.visibleTopInsets = top;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        if (keyboardSwitcher != null)
            keyboardSwitcher.onConfigurationChanged(newConfig);
    }

    /**
     * Preferences are loaded into the language selector before KeyboardManager receives it. The
     * ringer receiver and the preference listener registered here are undone in onDestroy.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        adsEnabled = ((FynGeezApp) getApplication()).isAdsEnabled();

        getResources().getString(R.string.word_separators);
        sentenceSeparators = getResources().getString(R.string.sentence_separators);
        Configuration conf = getResources().getConfiguration();

        SharedPreferences p_sp = PreferenceManager.getDefaultSharedPreferences(this);
        languageSwitcher.loadPreferences(p_sp);

        keyboardSwitcher = new KeyboardManager(this);
        keyboardSwitcher.setLanguageSelector(languageSwitcher);

        voiceInput = new VoiceRecognitionTrigger(this);

        conf.locale.toString();
        languageSwitcher.setSystemLocale(conf.locale);

        if (languageSwitcher.currentLanguage() == null)
            conf.locale.toString();

        recorrectionEnabled = p_sp.getBoolean("recorrection_enabled", false);

        loadSentenceSeparators();

        IntentFilter filter = new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION);
        this.registerReceiver(ringerReceiver, filter);

        vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);

        p_sp.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * The candidate switcher must be taken from the keyboard manager before the input view is
     * returned, because later suggestion code reaches it through this field. A failure to enable
     * hardware acceleration is logged and does not stop the view from being created.
     */
    @Override
    public View onCreateInputView() {
        candidateSwitcher = keyboardSwitcher.getCandidateSwitcher();

        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT && getWindow() != null && getWindow().getWindow() != null) {
                getWindow().getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            }
        } catch (Exception e) {
            Logger.info("Kestrelkey_SK", "Hardware acceleration failed: " + e.toString());
        }

        return keyboardSwitcher.getInputView();
    }

    @Override
    protected void onCurrentInputMethodSubtypeChanged(InputMethodSubtype subtype) {
        super.onCurrentInputMethodSubtypeChanged(subtype);
    }

    /**
     * Pending handler work and listeners are released before the keyboard manager is destroyed, so
     * no queued message runs against destroyed views. The skin manager is released last.
     */
    @Override
    public void onDestroy() {
        releaseResources();
        unregisterReceiver(ringerReceiver);
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        if (keyboardSwitcher != null)
        {
            keyboardSwitcher.destroy();
        }
        super.onDestroy();

        SkinManager.getInstance(FynGeezApp.getInstance()).release();
    }

    /**
     * Acts only when completionOn is set, which updateInputType does for auto-complete fields in
     * fullscreen. Null entries are skipped. The preferred word is cleared so that a following
     * separator does not auto-correct into a completion.
     */
    @Override
    public void onDisplayCompletions(CompletionInfo[] completionInfos) {
        if (!completionOn)
            return;

        completions = completionInfos;
        if (completions == null) {
            clearAndRefreshSuggestions();
            return;
        }

        List<CharSequence> list = new ArrayList<>();
        for (CompletionInfo info : completions) {
            if (info != null)
                list.add(info.getText());
        }

        showCandidates(list, true, true, true);
        composer.setPreferredWord(null);
        setCandidatesViewShown(true);
    }

    /**
     * Fullscreen requires both the platform default and the resource flag, and an editor that does
     * not forbid the extract UI. A missing EditorInfo counts as allowing it.
     */
    @Override
    public boolean onEvaluateFullscreenMode() {
        boolean fullscreenOverride = getResources().getBoolean(R.bool.config_use_fullscreen_mode);

        if (super.onEvaluateFullscreenMode() && fullscreenOverride) {
            EditorInfo ei = getCurrentInputEditorInfo();
            return ei == null || (ei.imeOptions & EditorInfo.IME_FLAG_NO_EXTRACT_UI) == 0;
        }

        return false;
    }

    /**
     * With recorrection and prediction on, taps on the extracted text are consumed here instead of
     * going to the default handling.
     */
    @Override
    public void onExtractedTextClicked() {
        if (recorrectionEnabled && isPredictionOn())
            return;

        super.onExtractedTextClicked();
    }

    /**
     * Only the bigram and auto-text dictionaries are closed now. The rest is released 500 ms later
     * through scheduleRelease, which onStartInputView cancels when a new field starts quickly.
     */
    @Override
    public void onFinishInput() {
        super.onFinishInput();

        setSuggestionsEnabled(false);
        capsLockOn = false;

        if (keyboardSwitcher != null)
            keyboardSwitcher.hidePopups();

        if (bigramDictionary != null)
            bigramDictionary.close();

        if (autoTextDictionary != null)
            autoTextDictionary.close();

        imeHandler.scheduleRelease();
    }

    @Override
    public void onFinishInputView(boolean finishingInput) {
        super.onFinishInputView(finishingInput);

        cancelRestartMessage();
        imeHandler.cancelCandidates();
        resetComposing(false);
        keyboardSwitcher.getGifView().stopAnimation();
    }

    /**
     * Back first goes to the keyboard view, which may consume it, for example to close a panel.
     * Only when the view does not consume it is the touch blocker dismissed and the event passed
     * on.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // While a touch blocker exists, D-pad keys are consumed and never reach the
                // editor.
                if (touchBlocker != null)
                    return true;
                break;
            case KeyEvent.KEYCODE_BACK:
                if (event.getRepeatCount() == 0 && keyboardSwitcher.getKeyboardView() != null)
                {
                    if (keyboardSwitcher.getKeyboardView().handleBack())
                        return true;
                    if (touchBlocker != null)
                        touchBlocker.dismiss();
                }
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * While the keyboard is shifted, a D-pad key-up is re-sent with shift meta, so the editor
     * extends the selection instead of moving the cursor. Only the up event is rewritten, and the
     * down event passed through onKeyDown unchanged.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (touchBlocker != null)
                    return true;
                if (keyboardSwitcher.getKeyboardView() != null && keyboardSwitcher.getKeyboardView().isShown()
                        && keyboardSwitcher.getKeyboardView().isShifted()) {
                    KeyEvent newEvent = new KeyEvent(event.getDownTime(),
                            event.getEventTime(),
                            event.getAction(),
                            event.getKeyCode(),
                            event.getRepeatCount(),
                            event.getDeviceId(),
                            event.getScanCode(),
                            KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON);
                    InputConnection inputConnection = getCurrentInputConnection();
                    if (inputConnection != null) {
                        inputConnection.sendKeyEvent(newEvent);
                    }

                    return true;
                }
                break;
            default:
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Reacts to four keys. A language change rebuilds the current keyboard mode. The recorrection
     * flag is re-read. A layout change is mapped to a type and offset. A theme change reloads
     * skins, except when a skin already exists and the new value is "dummy_theme".
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        if ("selected_languages".equals(key)) {
            languageSwitcher.loadPreferences(preferences);
            languageChanged = true;
            keyboardSwitcher.setKeyboardMode(keyboardSwitcher.getKeyboardMode(), getCurrentInputEditorInfo(), voiceOn);
        } else if ("recorrection_enabled".equals(key)) {
            recorrectionEnabled = preferences.getBoolean("recorrection_enabled", false);
        } else if ("geez_layout".equals(key)) {
            // Layout mapping: numbers 0 and 1 give type 0, 2 and 3 give type 1, and anything
            // higher gives type 3. Odd numbers add offset 5, so "3" yields type 1 with offset 5. A
            // non-numeric value makes parseInt throw.
            int layoutNo = Integer.parseInt(preferences.getString("geez_layout", "0"));

            int type = 3;
            if (layoutNo < 2) {
                type = 0;
            } else if (layoutNo <= 3) {
                type = 1;
            }
            layoutType = type;

            int offset = 0;
            if (layoutNo % 2.0F > 0.0F)
                offset = 5;

            if (layoutOffset != offset) {
                layoutOffset = offset;
                keyboardSwitcher.setLayoutOffset(layoutOffset);
            }

            keyboardSwitcher.setLayoutType(layoutType);
            keyboardSwitcher.setLayoutOffset(offset);
            keyboardSwitcher.setKeyboardMode(keyboardSwitcher.getKeyboardMode(), getCurrentInputEditorInfo(), voiceOn);
        } else if ("selected_theme".equals(key)) {
            String theme = preferences.getString("selected_theme", Skin.getGid("iLike", getPackageName()));

            if (_skin != null && "dummy_theme".equals(theme))
                return;

            SkinManager manager = SkinManager.getInstance(FynGeezApp.getInstance());
            manager.reload();
            _skin = manager.getSkin(theme);
            applySkin(_skin, getCurrentInputEditorInfo());
        }
    }

    /**
     * Any word left over from the previous field is finished, so its text stays as typed. Restarts
     * are allowed only when the field is freshly started, not when the editor restarts it.
     */
    @Override
    public void onStartInput(EditorInfo attribute, boolean restarting)
    {
        super.onStartInput(attribute, restarting);

        resetComposing(false);

        resetCandidateState();

        if (!restarting)
            restartAllowed = restartSuggestions;
        else restartAllowed = false;
    }

    /**
     * The order matters. updateInputType sets per-field flags, applyPreferences merges user
     * settings into them, and updateCorrection must run after both. The keyboard mode is set only
     * after the view options are applied. Removing MSG_RELEASE_RESOURCES cancels the release that
     * onFinishInput scheduled.
     */
    @Override
    public void onStartInputView(EditorInfo attribute, boolean restarting)
    {
        super.onStartInputView(attribute, restarting);
        imeHandler.removeMessages(ImeHandler.MSG_RELEASE_RESOURCES);

        if (voiceInput != null)
            voiceInput.onStartInputView();

        if (languageChanged) {
            languageChanged = false;
        }

        updateInputType(attribute, restarting);

        applyPreferences(attribute);

        updateFullscreenMode();

        composer.reset();

        clearAndRefreshSuggestions();

        deleteCount = 0;
        justAutoSpaced = false;

        // Prediction survives only if both the field and the user's suggestion setting allow it.
        predictingOn = predictingOn && showSuggestions;
        TextEntryState.newSession(predictingOn);

        setSuggestionsVisibility(isPredictionAllowed() || completionOn, false);

        updateVoiceInput();

        updateCorrection();

        keyboardSwitcher.setLayoutType(layoutType);

        keyboardSwitcher.getKeyboardView().setPreviewEnabled(keyboardMode != 113 && popupOn);
        keyboardSwitcher.getKeyboardView().setProximityCorrectionEnabled(true);

        keyboardSwitcher.setAdsEnabled(adsEnabled);
        keyboardSwitcher.setEmojiDisabled(emojiDisabled);
        keyboardSwitcher.setNumberRowShown(isNumberRowOn);

        keyboardSwitcher.setKeyboardMode(keyboardMode, attribute, voiceModeEnabled && voiceOn);

        predictingOn = predictingOn && (correctionMode > 0 || showSuggestions);

        candidateHelper.refresh();

        if (wordSuggester != null)
            isSuggestionsNeeded = wordSuggester.isAutoCorrectReady();
        updateSuggestions();

        if (completionNeeded)
            maybeRequestContacts();

        handleEditorInfo(getCurrentInputEditorInfo());

        // Both flags are reset on every field. commitImage refuses to send anything unless one
        // of them was set from the editor's declared MIME types, and "image/gif" is matched before
        // the wildcard.
        String[] mimeTypes = EditorInfoCompat.getContentMimeTypes(attribute);
        supportsGif = false;
        supportsImages = false;
        for (String mimeType : mimeTypes) {
            if (ClipDescription.compareMimeTypes(mimeType, "image/gif")) {
                supportsGif = true;
            } else if (ClipDescription.compareMimeTypes(mimeType, "image/*")) {
                supportsImages = true;
            }
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    /**
     * Classifies each selection change. A move that stays inside the composing span, or a late
     * echo of this service's own edits, only updates the recorded history. Any other move may
     * cancel undo, end the composed word, or schedule a restart of suggestions for the word now
     * under the cursor.
     */
    @Override
    public void onUpdateSelection(int oldSelStart, int oldSelEnd,
            int newSelStart, int newSelEnd,
            int candidatesStart, int candidatesEnd)
    {
        super.onUpdateSelection(oldSelStart, oldSelEnd,
                newSelStart, newSelEnd,
                candidatesStart, candidatesEnd);

        boolean newSelection = newSelStart != newSelEnd;
        boolean candidatesHaveMoved = candidatesEnd != -1 && candidatesStart != -1 && candidatesStart != candidatesEnd;

        // Example: a composing span 10..15 with the cursor collapsed at 13 is an expected move
        // inside the word, so only the history and the composer's cursor change.
        boolean isExpectedCursorMovement = candidatesHaveMoved
                && !newSelection
                && (newSelEnd >= candidatesStart && newSelEnd <= candidatesEnd);

        if (isExpectedCursorMovement)
        {
            updateSelectionHistory(newSelEnd, newSelStart, candidatesStart, candidatesEnd, true);
            return;
        }

        if (isExpectedUpdate(oldSelStart, newSelStart, oldSelEnd, newSelEnd))
        {
            Logger.info("Kestrelkey_SK", "isBelatedExpectedUpdate = true");
            updateSelectionHistory(newSelEnd, newSelStart, candidatesStart, candidatesEnd, true);
            return;
        }

        updateSelectionHistory(newSelEnd, newSelStart, candidatesStart, candidatesEnd, false);

        // An update that leaves the selection unchanged only lets the composer re-check whether
        // its suggestion is ready.
        if (oldSelStart == newSelStart && oldSelEnd == newSelEnd)
        {
            composer.checkSuggestionReady();
        }

        // A commit left undoState at undoCommitted. The first real selection after it becomes the
        // position from which undo is still possible.
        if (undoState == undoCommitted) {
            Logger.info("Kestrelkey_SK", "onUpdateSelection: I am in ACCEPTED_DEFAULT state, time to store the position - I can only undo-commit from here.");
            undoState = newSelStart;
        }

        handleEditorInfo(getCurrentInputEditorInfo());

        lastCursorMove = -31536000000L;

        // Position-sensitive states can only be undone from the recorded spot. Once the cursor
        // leaves it, the word is finished instead.
        if (TextEntryState.isPositionSensitive() && undoState == oldSelStart && undoState != newSelStart)
        {
            Logger.info("Kestrelkey_SK", "onUpdateSelection: I am in a state that is position sensitive but the user moved the cursor, so it is not possible to undo_commit now.");

            resetComposing(false);
        }

        if (!isPredictionOn())
            return;

        if (getCurrentInputConnection() == null)
            return;

        Logger.info("Kestrelkey_SK", "onUpdateSelection: ok, let's see what can be done");

        if (newSelection) {
            Logger.info("Kestrelkey_SK", "onUpdateSelection: text selection.");
            resetComposing(false);
        }
        else if (TextEntryState.isPredicting())
        {
            // When the cursor stays within the composing span, it is translated into an offset
            // inside the word. For example, span start 10 and cursor 13 give offset 3.
            if (newSelStart >= candidatesStart && newSelStart <= candidatesEnd) {
                if (composer.setCursorPosition(newSelEnd - candidatesStart))
                    Logger.info("Kestrelkey_SK", "onUpdateSelection: cursor moving inside the predicting word");
            } else {
                Logger.info("Kestrelkey_SK", "onUpdateSelection: cursor moving outside the currently predicting word");

                resetComposing(false);
                scheduleRestart();
            }
        }
        else
        {
            Logger.info("Kestrelkey_SK", "onUpdateSelection: not predicting at this moment, maybe the cursor is now at a new word?");

            scheduleRestart();
        }
    }

    @Override
    public void onWindowHidden() {
        super.onWindowHidden();

        if (keyboardSwitcher != null)
            keyboardSwitcher.hidePopups();
    }

    /**
     * Email and URL fields show their fixed lists. Otherwise, with a suggester that has finished
     * loading, a composed word posts a debounced request, and anything else clears the strip
     * unless the add-to-dictionary prompt is showing. Because && binds tighter than ||, the first
     * test reads as (suggester ready) || loadingDictionary. With no suggester, or one still
     * loading, MSG_UPDATE_SUGGESTIONS is re-sent, which runs candidateHelper.refresh.
     */
    void updateSuggestions() {
        if (isEmailOrUrlMode()) {
            if (emailMode) {
                showComposingCandidates(emailSuffixes, "", false, false);
                return;
            }
            if (urlMode) {
                showComposingCandidates(urlSuffixes, "", false, false);
                return;
            }
        }

        WordSuggester suggester = wordSuggester;
        if (suggester != null && !suggester.isLoading() || loadingDictionary) {
            if (loadingDictionary)
                return;

            if (!isPredictionOn() && !forceSuggestions)
                return;

            if (TextEntryState.isPredicting() && composer.checkSuggestionReady()) {
                imeHandler.postSuggestionRequest(composer);
                return;
            }

            if (!candidateView.isAddToDictionaryShown())
                clearAndRefreshSuggestions();
            return;
        }

        imeHandler.sendEmptyMessage(ImeHandler.MSG_UPDATE_SUGGESTIONS);
    }

    public boolean isWordCapitalized()
    {
        return composer.isCapitalized();
    }

    /**
     * Undoes the last commit by deleting it and restoring the typed word as composing text.
     * Example: "hello" was committed for the typed "helo" with an automatic space, so 6 characters
     * are deleted and "helo" is composed again. With nothing committed, it sends a plain delete
     * instead, and auto-correction is turned off either way so the next separator keeps the typed
     * word.
     */
    public void revertLastWord() {
        CharSequence committed = lastCommitted;

        if (committed == null) {
            autoCorrectOn = false;
            sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL);
            return;
        }

        int length = committed.length() + (justAutoSpaced ? 1 : 0);

        if (length > 0) {
            autoCorrectOn = false;
            InputConnection ic = getCurrentInputConnection();
            if (ic == null)
                return;

            undoState = noState;
            ic.beginBatchEdit();
            ic.deleteSurroundingText(length, 0);
            CharSequence typed = composer.getTypedWord();
            ic.setComposingText(typed, 1);
            TextEntryState.backspace();
            ic.endBatchEdit();
            updateSuggestions();

            if (committing)
                onPickedWord(typed.toString());
        } else {
            sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL);
        }
    }

    /**
     * Held or repeated keys give no feedback. Intensity 0 uses the view's keyboard-tap haptic,
     * ignoring the global setting. Any other value drives the vibrator, and a failed call drops
     * back to haptics for later keys.
     */
    void vibrateOnKey()
    {
        if (!vibrateOn || repeatCount > 0)
            return;

        int intensity = vibrationIntensity;
        if (intensity == 0)
        {
            if (keyboardSwitcher.getInputView() != null)
                keyboardSwitcher.getInputView().performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        }
        else if (!GeezUiUtils.vibrate(vibrator, intensity))
        {
            // fall back to haptic feedback when vibration fails
            vibrationIntensity = 0;
        }
    }

    @Override
    public void sendKeyChar(char c)
    {
        final EditorInfo ei = getCurrentInputEditorInfo();

        // Enter in a short-message field whose action is Send is committed as a line break, so it
        // never reaches the default handling of '\n'. The word before it was committed already, so
        // only its composing span is finished, to keep the text order.
        if (c == '\n' && handleReturnKey
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1
                && ei != null
                && (ei.imeOptions & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_SEND)
        {
            InputConnection ic = getCurrentInputConnection();
            if (ic != null)
            {
                ic.finishComposingText();
                ic.commitText("\n", 1);
            }
            Logger.debug("Kestrelkey", "intercepting return key in short message");
        }
        else
            super.sendKeyChar(c);
    }

    /**
     * Routed into the suggestion strip that lives inside the input view, because
     * onCreateCandidatesView returns null and there is no separate candidates window.
     */
    @Override
    public void setCandidatesViewShown(boolean shown) {
        setSuggestionsVisibility(shown, true);
    }

    /**
     * The same view object is reused across fields, so it is detached from its old parent before
     * it is handed to the framework. The candidate view is looked up inside it on every call.
     */
    @Override
    public void setInputView(View view) {

        detachFromParent(view);

        super.setInputView(view);

        inputView = view;

        updateWindowMetrics();

        candidateView = view.findViewById(R.id.candidates);

        if (hasCandidateView())
            candidateView.setup(this, keyboardSwitcher);
    }

    @Override
    public void updateFullscreenMode() {
        super.updateFullscreenMode();
        updateWindowMetrics();
    }

    /**
     * Returns only regular files ending in ".dict", sorted by name. A missing folder gives an
     * empty array.
     */
    private File[] listDictFiles(String locale) {

        File folder = DictionaryFiles.getDictionaryFolder(locale);
        ArrayList<File> dicts = new ArrayList<File>();

        if (folder.exists()) {
            for (File fileEntry : folder.listFiles()) {
                if (fileEntry.isFile() && fileEntry.getName().endsWith(".dict"))
                    dicts.add(fileEntry);
            }
        }

        File[] r = new File[dicts.size()];
        dicts.toArray(r);
        Arrays.sort(r, fileNameComparator);

        return r;
    }

    public static boolean isLetterCode(int code) {
        return Character.isLetter(code);
    }

    /**
     * False when there is no current editor, so callers need no separate null check.
     */
    private boolean isPackageName(String name) {
        EditorInfo ei = getCurrentInputEditorInfo();
        return ei != null && ei.packageName.equals(name);
    }

    private boolean isSentenceSeparator(int primaryCode)
    {
        return sentenceSeparators.contains(String.valueOf((char) primaryCode));
    }

    /**
     * Sends a down event and an up event that share the same down time and are flagged as coming
     * from the soft keyboard in touch mode, so editors treat them as one key press.
     */
    private void sendKeyCode(int keyCode)
    {
        final long eventTime = SystemClock.uptimeMillis();

        InputConnection ic = getCurrentInputConnection();

        if (ic == null)
            return;

        ic.sendKeyEvent(new KeyEvent(eventTime,
                eventTime, KeyEvent.ACTION_DOWN,
                keyCode, 0, 0,
                KeyCharacterMap.VIRTUAL_KEYBOARD, 0,
                KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
        ic.sendKeyEvent(new KeyEvent(SystemClock.uptimeMillis(),
                eventTime, KeyEvent.ACTION_UP,
                keyCode, 0, 0,
                KeyCharacterMap.VIRTUAL_KEYBOARD, 0,
                KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
    }

    /**
     * Digits become key events, so '7' (55) maps to 55 - 48 + KEYCODE_0, which is KEYCODE_7. A
     * newline on SDKs before Jelly Bean becomes an Enter key event. Everything else is committed
     * as text through KeyMapper.
     */
    private void commitKeyCode(int primaryCode)
    {
        final InputConnection ic = getCurrentInputConnection();

        if (ic == null)
        {
            sendKeyCode(primaryCode);
            return;
        }

        if (primaryCode >= '0' && primaryCode <= '9')
        {
            sendKeyCode(primaryCode - 48 + KeyEvent.KEYCODE_0);
        }
        else if (primaryCode == '\n' && isLegacySdk())
        {
            sendKeyCode(KeyEvent.KEYCODE_ENTER);
        }
        else
            ic.commitText(KeyMapper.toText(primaryCode), 1);
    }

    /**
     * Cancels queued suggestion and release messages before releasing the candidate helper, so no
     * late message uses it.
     */
    void releaseResources()
    {
        imeHandler.cancelAllPending();
        candidateHelper.release();
    }

    /**
     * If the array resource reports the type name "raw", its own id is returned alone. Otherwise
     * every entry of the array, read in the current locale, is taken as a resource id, with 0 for
     * an entry that is not a reference. The TypedArray is recycled before returning.
     */
    public int[] getDictionaryResources() {
        String RType = getApplicationContext().getResources().getResourceTypeName(R.array.words_dict_array);
        int[] list;

        if (RType.equalsIgnoreCase("raw"))
            list = new int[]{R.array.words_dict_array};
        else {
            Logger.info("Kestrelkey_SK", "type " + RType);
            TypedArray ta = getLocalizedArray(languageSwitcher.currentLocale(), R.array.words_dict_array, getApplicationContext());

            list = new int[ta.length()];

            for (int i = 0; i < ta.length(); i++) {
                list[i] = ta.getResourceId(i, 0);
            }

            ta.recycle();
        }

        return list;
    }

    /**
     * Runs the dictionary load through OomRetry, which handles a load that runs out of memory.
     */
    void loadDictionaries() {

        OomRetry.getInstance().runWithRetry("Kestrelkey_SK", new OomRetry.MemoryOperation() {

            @Override
            public void perform() {
                loadDictionary(languageSwitcher.currentLanguage());
            }
        }, false);
    }

    public boolean isGeezMode() {
        return keyboardSwitcher != null && keyboardSwitcher.getKeyboardMode() == 110;
    }

    /**
     * True when the locale's folder is non-empty and valid, or when a download under that tag is
     * still pending or running. A status of 0, success or failure means nothing is in progress.
     * This keeps loadDictionary from queueing a second download while one is underway.
     */
    public static boolean isDictionaryAvailable(String local, String downloadTag)
    {
        File folder = DictionaryFiles.getDictionaryFolder(local);

        if (folder.exists() && folder.listFiles().length > 0 && GeezUiUtils.isValidDictFolder(folder))
            return true;

        int status = DownloadRegistry.instance.getStatusByName(downloadTag);

        return !(status == 0 || status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED);
    }

    /**
     * Sets loadingDictionary so updateSuggestions returns early while loading. It closes the old
     * suggester, then builds a new one from bundled resources when any exist. Otherwise it uses
     * downloaded files, or queues their download when they are absent. Dictionaries are attached
     * only when a suggester exists, and updateCorrection runs last so the correction mode matches
     * the new suggester.
     */
    private void loadDictionary(String local)
    {
        if (local == null)
            return;

        loadingDictionary = true;
        currentLocale = local;

        if (this.wordSuggester != null)
            this.wordSuggester.close();

        // With prediction off, no suggester is built at all.
        if (!predictingOn) {
            wordSuggester = null;
            loadingDictionary = false;
            return;
        }

        final int[] dict_res_ids = getDictionaryResources();

        if (dict_res_ids != null && dict_res_ids.length != 0) {
            wordSuggester = new WordSuggester(this, dict_res_ids, languageSwitcher.currentLocale());
        }
        else
        {
            // The same tag is used to check download status and to enqueue, so a download in
            // progress is found again on the next load.
            String dictTag = "dictionary:language_name:" + languageSwitcher.currentLanguage();

            if (!isDictionaryAvailable(local, dictTag))
            {
                DownloadManager.Request req = new DownloadManager.Request(Uri.parse(GeezUiUtils.siteUrl + "/kbdictv2.php?l=" + languageSwitcher.currentLanguage()))
                        .setTitle(this.getString(R.string.ime_name) + " - Language: " + languageSwitcher.currentLocale().getDisplayLanguage(languageSwitcher.currentLocale()))
                        .setVisibleInDownloadsUi(false)
                        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);

                Map<String, String> extra = new LinkedHashMap<String, String>();
                extra.put("download_type", "dictionary");
                extra.put("download_locale", local);
                extra.put("preset_name", local);

                Toast.makeText(FynGeezApp.getInstance(), "Downloading " + languageSwitcher.currentLocale().getDisplayLanguage(languageSwitcher.currentLocale()) + " suggestion dictionary...", Toast.LENGTH_LONG).show();

                DownloadRegistry.instance.enqueue(dictTag, req, extra);
            }
            else
            {
                wordSuggester = new WordSuggester(this, listDictFiles(local), languageSwitcher.currentLocale());
            }
        }

        syncLanguage();

        if (this.wordSuggester != null)
        {
            try
            {
                contactsDictionary = new ContactsDictionary(this, 4);
                this.wordSuggester.setUserDict(contactsDictionary);
                bigramDictionary = new BigramDictionary(this, this, this.currentLocale, 3);
                userDictionary = new UserDictionary(this, this.currentLocale);
                autoTextDictionary = new AutoTextDictionary(this, this, this.currentLocale, 2);
                this.wordSuggester.setAutoTextDict(autoTextDictionary);
                this.wordSuggester.setContactDict(userDictionary);
                this.wordSuggester.setBigramDict(bigramDictionary);
            } catch (NullPointerException npe) {
                npe.printStackTrace();
            }
        }

        updateCorrection();

        loadingDictionary = false;
    }

    public IBinder getWindowToken() {
        return inputView != null ? inputView.getWindowToken() : null;
    }

    /**
     * TextEntryState.backspace is called before any branch, so the state it returns drives the
     * choice. While composing, the last character leaves the composer and the rest is recomposed,
     * with the cursor restored one place left when it was mid-word. After an undoable
     * auto-correction, the last word is reverted. Otherwise one character is deleted. With
     * checkTextBefore set, deletion goes through the connection when there is text before the
     * cursor. Otherwise a DEL key event lets the editor handle the start of the field.
     */
    private void handleBackspace(boolean checkTextBefore)
    {
        imeHandler.cancelCandidates();

        InputConnection ic = getCurrentInputConnection();
        boolean predicting = TextEntryState.isPredicting();
        TextEntryState.State state = TextEntryState.backspace();
        CharSequence charBefore = null;

        if (predicting)
        {
            if (composer.length() > 0 && composer.getCursorPosition() > 0)
            {
                composer.deleteLast();

                int newCursor;
                // newCursor is the absolute cursor read before the recompose. For example, with
                // the cursor at 12 inside the word, the selection is put back at 11.
                if (composer.getCursorPosition() != composer.length())
                    newCursor = getCursorOffset(ic);
                else
                    newCursor = -1;

                if (newCursor >= 0)
                    ic.beginBatchEdit();

                ic.setComposingText(composer.getTypedWord(), 1);

                // Deleting the last composed character starts a new prediction session instead of
                // leaving an empty composition.
                if (composer.length() == 0)
                {
                    TextEntryState.newSession(predictingOn);
                }
                else if (newCursor >= 0)
                {
                    int newSel = newCursor - 1;
                    ic.setSelection(newSel, newSel);
                }

                if (newCursor >= 0)
                    ic.endBatchEdit();
            }
            else if (!checkTextBefore)
            {
                sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL);
            }
            else
            {
                if (ic != null)
                    charBefore = ic.getTextBeforeCursor(1, 0);

                if ((TextUtils.isEmpty(charBefore) ? 0 : charBefore.length()) > 0)
                    ic.deleteSurroundingText(1, 0);
                else
                    sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL);
            }

            updateSuggestions();
        }
        else if (state == TextEntryState.State.UNDO_COMMIT && autoCorrectOn)
        {
            revertLastWord();
        }
        else
        {
            if (state == TextEntryState.State.UNDO_COMMIT)
                TextEntryState.newSession(predictingOn);

            if (candidateView != null)
                candidateView.dismissHint();

            if (!checkTextBefore)
            {
                sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL);
            }
            else
            {
                if (ic != null)
                    charBefore = ic.getTextBeforeCursor(1, 0);

                if ((TextUtils.isEmpty(charBefore) ? 0 : charBefore.length()) > 0)
                    ic.deleteSurroundingText(1, 0);
                else
                    sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL);
            }

            if (TextEntryState.isPredicting())
                updateSuggestions();
            else if (!isEmailOrUrlMode())
                clearAndRefreshSuggestions();
        }
    }

    /**
     * Stamps the time of a typed space for the double-space check. Any other key moves it a year
     * back so the next space cannot pair with an old one.
     */
    private void updateLastSpaceTime(boolean toggle) {
        if (toggle)
            lastSpaceTime = SystemClock.uptimeMillis();
        else
            lastSpaceTime = -31536000000L;
    }

    /**
     * Each mode's ordinal is the index of its child in the switcher. The displayed child changes
     * only when it differs.
     */
    private void setPanel(SuggestionMode mode) {
        if (candidateSwitcher == null)
            return;

        if (mode.ordinal() != candidateSwitcher.getDisplayedChild()) {
            if (mode != SuggestionMode.CANDIDATE && !candidateView.isAddToDictionaryShown()) {
                candidateSwitcher.setDisplayedChild(mode.ordinal());
            } else {
                candidateSwitcher.setDisplayedChild(mode.ordinal());
            }
        }
    }

    WordComposer getComposer()
    {
        return composer;
    }

    /**
     * From Jelly Bean MR1 on, a configuration context reads the array without touching shared
     * state. On older versions the shared Resources locale is swapped for the read and then
     * restored, so other readers briefly see the temporary locale.
     */
    public static TypedArray getLocalizedArray(Locale locale, int resourceId, Context context) {
        TypedArray typedArray;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Configuration conf = new Configuration(context.getResources().getConfiguration());
            conf.setLocale(locale);
            typedArray = context.createConfigurationContext(conf).getResources().obtainTypedArray(resourceId);
        } else {
            Resources currentResources = context.getResources();
            Configuration conf = currentResources.getConfiguration();
            Locale savedLocale = conf.locale;
            // temporarily switch the locale to read the array, then restore it
            conf.locale = locale;
            currentResources.updateConfiguration(conf, null);
            typedArray = currentResources.obtainTypedArray(resourceId);
            conf.locale = savedLocale;
            currentResources.updateConfiguration(conf, null);
        }

        return typedArray;
    }

    public boolean isPreviewEnabled()
    {
        return popupOn;
    }

    public boolean hasCandidateView()
    {
        return candidateView != null;
    }

    /**
     * Hides the mic when the private options are "nm" or "noMicrophoneKey", or when
     * updateInputType marked a password field.
     */
    private boolean isPrivateNoMic(EditorInfo p_editorInfo) {
        return (!TextUtils.isEmpty(p_editorInfo.privateImeOptions) &&
                (p_editorInfo.privateImeOptions.equals("nm") || p_editorInfo.privateImeOptions.equals("noMicrophoneKey")))
                || privateNoMicKey;
    }

    private void flushComposing(InputConnection ic) {
        commitComposing(ic, composer.getTypedWord(), false);
    }

    private void startVoiceInput(boolean p_isMain) {
        clearAndRefreshSuggestions();
        voiceInput.startVoiceRecognition(languageSwitcher.currentLanguage());
    }

    /**
     * Inserts text such as a multi-character key or an expanded capital. A word being composed is
     * committed first, and the cursor goes to the last recorded position. The new text is then
     * committed as accepted typed text, and undoState is set to undoCommitted so the next
     * selection update records its position. All edits run in one batch.
     */
    @Override
    public void onText(CharSequence text) {
        InputConnection ic = getCurrentInputConnection();
        if (ic == null)
            return;

        ic.beginBatchEdit();

        if (TextEntryState.isPredicting()) {
            flushComposing(getCurrentInputConnection());
            ic.setSelection(cursorPosition, cursorPosition);
        }

        ic.commitText(text, 1);
        resetComposing(false);
        handleEditorInfo(getCurrentInputEditorInfo());
        justAutoSpaced = false;
        lastCommitted = text;
        TextEntryState.acceptedTyped(text);
        undoState = undoCommitted;
        ic.endBatchEdit();
        applyExtraKeys();
    }

    /**
     * Absolute cursor = startOffset + selectionStart. For example, extracted text starting at 100
     * with a selection at 7 gives 107. Without a connection or extracted text, the position from
     * the last selection update is used.
     */
    private int getCursorOffset(InputConnection ic)
    {
        if (ic == null)
            return cursorPosition;

        ExtractedText extractedText = ic.getExtractedText(new ExtractedTextRequest(), 0);

        if (extractedText == null)
            return cursorPosition;

        return extractedText.startOffset + extractedText.selectionStart;
    }

    /**
     * exact=true only forces caps lock off. Otherwise, a tap with caps lock on turns it off, and a
     * tap while shifted turns it on. Starting unshifted, a tap at 1000 ms is stored, and a second
     * tap at 1300 ms satisfies 1000 + 400 > 1300, so caps lock toggles.
     */
    private void updateCapsLock(boolean exact)
    {
        if (exact)
        {
            capsLockOn = false;
            return;
        }

        long now = System.currentTimeMillis();

        if (capsLockOn)
        {
            capsLockOn = false;
            keyboardSwitcher.getKeyboardView().setCapsLocK(capsLockOn);

            lastCapsTap = 0;
            return;
        }

        if (keyboardSwitcher.getKeyboardView() != null && keyboardSwitcher.getKeyboardView().isShifted())
        {
            capsLockOn = true;
            keyboardSwitcher.getKeyboardView().setCapsLocK(capsLockOn);

            lastCapsTap = 0;
            return;
        }

        // a second tap within 400 ms toggles caps lock
        if (lastCapsTap + 400L > now)
        {
            capsLockOn = !capsLockOn;
            lastCapsTap = 0;
        }
        else
        {
            capsLockOn = false;
            lastCapsTap = now;
        }
        keyboardSwitcher.getKeyboardView().setCapsLocK(capsLockOn);
    }

    /**
     * Reads one string in the given locale from a copied configuration. Before Jelly Bean MR1 the
     * copy is not applied, so the string comes from the context's own locale.
     */
    public static String getLocalizedString(Context context, int resource, Locale locale) {
        Configuration conf = new Configuration(context.getResources().getConfiguration());
        Locale currentLocale = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            conf.setLocale(locale);
        } else {
            currentLocale = conf.locale;
            conf.locale = locale;
        }

        String string = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                ? context.createConfigurationContext(conf) : context).getString(resource);

        if (currentLocale != null) {
            conf.locale = currentLocale;
        }

        return string;
    }

    /**
     * finishComposingText keeps the composing text as typed instead of removing it. Undo, the
     * composer and the strip are then reset. close=true also turns prediction off for the rest of
     * the field and hides the candidates.
     */
    private void resetComposing(boolean close) {
        committing = false;
        imeHandler.cancelAll();

        InputConnection ic = getCurrentInputConnection();
        if (ic != null)
            ic.finishComposingText();

        undoState = noState;
        lastCommitted = "";
        composer.reset();
        TextEntryState.newSession(predictingOn);

        if (!isEmailOrUrlMode())
            clearAndRefreshSuggestions();

        justAutoSpaced = false;
        committing = false;

        if (close) {
            Logger.info("Kestrelkey_SK", "abortCorrection will abort correct forever");
            predictingOn = false;
            setCandidatesViewShown(false);
        }

        TextEntryState.newSession(predictingOn);
    }

    /**
     * For languages whose code does not start with "am" or "ti", letters and the apostrophe belong
     * to words. For those two languages, only Ethiopic syllables do, so Latin 'a' counts as a
     * separator there.
     */
    public boolean isWordSeparator(int key, Locale locale)
    {
        if (!locale.getLanguage().startsWith("am") && !locale.getLanguage().startsWith("ti"))
            return !(key == '\'' || isLetterCode(key));

        return !isGeezChar(key);
    }

    private void detachFromParent(View child) {
        if (child == null)
            return;

        ViewGroup parent = ((ViewGroup) child.getParent());
        if (parent != null)
            parent.removeView(child);
    }

    /**
     * Colours the navigation bar with the skin background. From Oreo on, it also sets the
     * light-navigation flag when the contrasting text colour is black, so the bar's icons stay
     * readable on a light background.
     */
    private void applySystemBars(Skin skin) {
        if (skin != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && getWindow() != null)
        {
            Window w = getWindow().getWindow();
            if (w != null)
            {
                // keep the navigation bar in line with the keyboard theme
                w.setNavigationBarColor(skin.backgroundColor);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    View v = w.getDecorView();
                    if (v != null)
                    {
                        int flags = v.getSystemUiVisibility();
                        if (GeezUiUtils.contrastTextColor(skin.backgroundColor) != Color.BLACK)
                            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                        else
                            flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;

                        v.setSystemUiVisibility(flags);
                    }
                }
            }
        }
    }

    /**
     * Words shorter than two characters are ignored. A word unknown both as typed and in lower
     * case brings up the add-to-dictionary prompt. A known word arriving while the prompt is
     * already showing is added directly.
     */
    private void checkAddToDictionary(CharSequence word)
    {
        if (word == null || word.length() < 2)
            return;

        WordSuggester suggester = wordSuggester;
        if (suggester == null)
            return;

        Locale locale = languageSwitcher.currentLocale();
        if (!committing && !suggester.isValidWord(word) && !wordSuggester.isValidWord(word.toString().toLowerCase(locale)))
        {
            // offer to add the unknown word to the dictionary
            ArrayList<CharSequence> out = new ArrayList<CharSequence>();
            out.add(word);
            out.add(getLocalizedString(FynGeezApp.getInstance(), R.string.hint_add_to_dictionary, locale) + " \ud83c\udd97");
            candidateView.showAddToDictionary(out);
            showPanel(SuggestionMode.CANDIDATE);
        }
        else if (candidateView.isAddToDictionaryShown())
        {
            addWordToDictionary(word.toString());
        }
    }

    /**
     * Handles separators and punctuation. A composed word with the cursor at its end is committed,
     * auto-corrected unless the key is Enter. Double-space and quick-fix rewrites may then replace
     * the trailing space. The key itself is sent unless a rewrite already inserted it, and
     * afterwards either the dictionary prompt or next-word prediction runs.
     */
    private void handleKeyCode(int primaryCode)
    {
        imeHandler.cancelCandidates();

        // mirror brackets for right-to-left languages
        if (languageSwitcher.isRtl())
        {
            if (primaryCode == ')') {
                primaryCode = '(';
            } else if (primaryCode == '(') {
                primaryCode = ')';
            }
        }

        boolean deletePrev = deletePrevious;
        if (deletePrev) {
            deleteCharacter();
            deletePrevious = false;
        }

        boolean isEnter = primaryCode == '\n';
        boolean key_separator = isEnter || isSentenceSeparator(primaryCode);
        boolean isSpace = primaryCode == ' ';

        if (hasCandidateView() && candidateView.dismissHint())
            updateSuggestions();

        InputConnection ic = getCurrentInputConnection();

        if (ic != null)
            ic.beginBatchEdit();

        // True when the user moved the cursor inside the word. The word is then finished as typed
        // instead of being auto-corrected from the middle.
        boolean userCursorMoved = composer.getCursorPosition() < composer.length();
        boolean doAutoCorrect;

        if (TextEntryState.isPredicting() && !userCursorMoved)
        {
            // autoCorrectCommit returns true only when the committed text equals the typed word.
            // That result later decides whether the dictionary prompt is checked.
            doAutoCorrect = autoCorrectCommit(ic, isAutoCorrectActive() && !isEnter);
            justAutoSpaced = !isEnter;
        }
        else
        {
            if (userCursorMoved)
                resetComposing(false);
            doAutoCorrect = false;
        }

        boolean deleteLastSpace = false;

        if (ic != null)
        {
            if (isSpace)
            {
                // double space turns into a full stop
                if (doubleSpaceEnabled && SystemClock.uptimeMillis() - lastSpaceTime < 800L)
                {
                    ic.deleteSurroundingText(1, 0);

                    if (keyboardSwitcher.getKeyboard().getKeyboardName().equals("geez"))
                        ic.commitText("\u1362 ", 1);
                    else
                        ic.commitText(". ", 1);

                    justAutoSpaced = true;
                    deleteLastSpace = true;
                }
            }
            else if (quickFixes && (justAutoSpaced || key_separator || primaryCode == 4962))
            {
                // Quick-fix example: "word |" followed by "," deletes the space and commits ", ",
                // giving "word, ". 4962 is the code point U+1362, the same character that the
                // double-space rule inserts.
                CharSequence charBefore = ic.getTextBeforeCursor(1, 0);

                if (charBefore != null && charBefore.length() == 1 && charBefore.charAt(0) == ' ')
                {
                    ic.deleteSurroundingText(1, 0);
                    ic.commitText(((char) primaryCode) + " ", 1);
                    handleEditorInfo(getCurrentInputEditorInfo());

                    justAutoSpaced = true;
                    deleteLastSpace = true;
                }
            }
        }

        if (!deleteLastSpace) {
            sendKeyChar((char) primaryCode);
        }

        TextEntryState.typedCharacter((char) primaryCode, true);

        if (ic != null)
            ic.endBatchEdit();

        boolean addToDictionary = doAutoCorrect && !isEmailOrUrlMode();

        if (!isEmailOrUrlMode())
            clearAndRefreshSuggestions();

        if (addToDictionary)
        {
            checkAddToDictionary(pendingSequence);
        }
        else if (!isEmailOrUrlMode() && wordSuggester != null)
        {
            wordSuggester.predictNextWord();
        }
    }

    /**
     * Starts a new session when a letter arrives and the state is ready to predict. On the Geez
     * keyboard in mode 110, Ethiopic code points 4608 to 4974 go to handleGeezKey. Under shift,
     * keyCodes[0] is taken and upper-cased. An upper case that spans several code points, such as
     * "ß" becoming "SS", is inserted through onText. Composed characters are mirrored as composing
     * text, and other characters are committed directly.
     */
    private void handleCharacter(int primaryCode, int[] keyCodes)
    {
        InputConnection ic = getCurrentInputConnection();

        if (TextEntryState.isReadyToPredict() && isLetterCode(primaryCode))
        {
            TextEntryState.newSession(predictingOn);
            undoState = noState;
            composer.reset();

            autoCorrectOn = recorrectionEnabled && _isAutoCorrectSupported;
            TextEntryState.typedCharacter((char) primaryCode, false);
        }
        else if (TextEntryState.isPredicting())
        {
            TextEntryState.typedCharacter((char) primaryCode, false);
            undoState = noState;
        }

        // Ethiopic syllables on the geez keyboard are handled separately
        if (primaryCode > 4607 && primaryCode < 4975 && keyboardSwitcher.getKeyboardMode() == 110 &&
                keyboardSwitcher.getKeyboard().getKeyboardName().equals("geez"))
        {
            handleGeezKey(primaryCode, keyCodes);
            return;
        }

        if (keyboardSwitcher.getKeyboardView().isShifted())
        {
            // An empty or out-of-range alternate code under shift drops the key entirely.
            if (keyCodes == null || keyCodes[0] < 0 || keyCodes[0] > Character.MAX_CODE_POINT)
                return;

            primaryCode = keyCodes[0];

            if (keyboardSwitcher.isAlphabetMode() && Character.isLowerCase(primaryCode))
            {
                String up_text = new String(new int[]{primaryCode}, 0, 1).toUpperCase(languageSwitcher.currentLocale());

                if (up_text.codePointCount(0, up_text.length()) != 1)
                {
                    onText(up_text);
                    return;
                }
                primaryCode = up_text.codePointAt(0);
            }
        }

        if (TextEntryState.isPredicting())
        {
            if (keyboardSwitcher.getKeyboardView().isShifted() && keyboardSwitcher.isAlphabetMode())
            {
                composer.setFirstCharCapitalized(true);
            }

            composer.add(primaryCode, keyCodes);

            if (ic != null)
            {
                int newCursor;
                if (composer.getCursorPosition() != composer.length())
                {
                    Logger.info("Kestrelkey_SK", "Cursor is not at the end of the word. I'll need to reposition");
                    newCursor = getCursorOffset(ic);
                }
                else
                    newCursor = -1;

                if (newCursor >= 0)
                    ic.beginBatchEdit();

                ic.setComposingText(composer.getTypedWord(), 1);

                if (newCursor >= 0)
                {
                    // The cursor ends one place after the insertion point, for example at 13 when
                    // it was 12 inside the word.
                    int newselEnd = newCursor + 1;

                    ic.setSelection(newselEnd, newselEnd);
                    ic.endBatchEdit();
                }
            }
        }
        else
        {
            commitKeyCode(primaryCode);
        }

        handleEditorInfo(getCurrentInputEditorInfo());

        deletePrevious = false;

        if (TextEntryState.isPredicting() || isEmailOrUrlMode())
            updateSuggestions();
    }

    /**
     * Works only for fields whose declared MIME types onStartInputView matched. The read-URI grant
     * flag is passed only from SDK level N_MR1 on.
     */
    public void commitImage(Uri contentUri, String description, String mimeType, Uri linkUri) {
        if (!supportsGif && !supportsImages) {
            Toast.makeText(getApplicationContext(), "NOT SUPPORTED", Toast.LENGTH_LONG).show();
            return;
        }

        InputContentInfoCompat info = new InputContentInfoCompat(contentUri,
                new ClipDescription(description, new String[]{mimeType}), linkUri);
        InputConnectionCompat.commitContent(getCurrentInputConnection(), getCurrentInputEditorInfo(), info,
                Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1 ? 0 : InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION, null);
    }

    void releaseDictionaries() {
        if (wordSuggester != null) {
            wordSuggester.close();
            wordSuggester = null;
            bigramDictionary = null;
            contactsDictionary = null;
            userDictionary = null;
            userDictionary = null;
            System.gc();
        }
    }

    /**
     * Resets every per-field flag to its default, then derives them from the EditorInfo. A truthy
     * applyPrivateOptions result returns early with prediction on in mode 110. Phone fields get
     * mode 113, and number and date fields get 111, all without prediction. Other non-text classes
     * stay in 110 with no prediction and no auto-space. For text, the variation and flags decide
     * prediction, auto-correction, auto-space, and email or URL modes.
     */
    private void updateInputType(EditorInfo attribute, boolean restarting)
    {
        keyboardSwitcher.getKeyboardView().resetState();
        keyboardSwitcher.getKeyboardView().setLanguageSwitcher(languageSwitcher);

        keyboardMode = 110;
        privateNoMicKey = false;

        int variation = attribute.inputType & InputType.TYPE_MASK_VARIATION;
        if (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD || variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD || variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)
            privateNoMicKey = true;

        forceSuggestions = false;
        predictingOn = true;
        completionOn = false;
        completions = null;
        capsLockOn = false;
        handleReturnKey = false;
        autoSpaceOn = true;
        restartSuggestions = true;
        emailMode = false;
        urlMode = false;
        _isAutoCorrectSupported = true;
        completionNeeded = false;
        languageSwitcher.restoreLanguage();

        if (languageSwitcher.applyPrivateOptions(attribute.privateImeOptions))
        {
            predictingOn = true;
            predictingOn = variation != InputType.TYPE_TEXT_VARIATION_PASSWORD && variation != InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD && variation != InputType.TYPE_TEXT_VARIATION_URI;
            predictingOn = true;
            keyboardMode = 110;

            if (hasCandidateView())
                candidateView.setLocale(languageSwitcher.currentLocale());
            return;
        }

        languageSwitcher.applyPrivateOptions(attribute.privateImeOptions);
        micKeyHidden = isPrivateNoMic(attribute);
        emojiDisabled = hasTransliterator();

        int inputClass = attribute.inputType & InputType.TYPE_MASK_CLASS;

        // Trace: NUMBER skips the inner block and reaches mode 111, DATETIME passes the inner test
        // and also reaches 111, and PHONE returns early with 113.
        if (inputClass != InputType.TYPE_CLASS_TEXT)
        {
            if (inputClass != InputType.TYPE_CLASS_NUMBER)
            {
                if (inputClass == InputType.TYPE_CLASS_PHONE)
                {
                    keyboardMode = 113;
                    predictingOn = false;
                    return;
                }

                if (inputClass != InputType.TYPE_CLASS_DATETIME)
                {
                    keyboardMode = 110;
                    predictingOn = false;
                    autoSpaceOn = false;
                    return;
                }
            }

            keyboardMode = 111;
            predictingOn = false;
            return;
        }

        keyboardMode = 110;
        predictingOn = true;

        if (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD || variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD || variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)
            predictingOn = false;

        autoSpaceOn = variation != InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS && variation != InputType.TYPE_TEXT_VARIATION_PERSON_NAME && variation != InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS;
        completionNeeded = variation == InputType.TYPE_TEXT_VARIATION_PERSON_NAME;

        // Email fields switch to a Latin language and show email endings instead of corrections.
        if (variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS || variation == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS)
        {
            predictingOn = true;
            emailMode = true;
            languageSwitcher.switchToLatin();

            if (hasCandidateView())
                candidateView.setLocale(languageSwitcher.currentLocale());

            _isAutoCorrectSupported = false;
        }
        else if (variation == InputType.TYPE_TEXT_VARIATION_URI)
        {
            predictingOn = false;
            languageSwitcher.switchToLatin();
            urlMode = true;
            _isAutoCorrectSupported = false;
        }
        else if (variation == InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE)
        {
            handleReturnKey = true;
            predictingOn = true;
        }
        else if (variation == InputType.TYPE_TEXT_VARIATION_FILTER)
        {
            predictingOn = true;
        }
        else if (variation == InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT)
        {
            predictingOn = true;

            // Web text fields keep auto-correction only when they declare the auto-correct flag.
            if ((attribute.inputType & InputType.TYPE_TEXT_FLAG_AUTO_CORRECT) == 0)
                _isAutoCorrectSupported = false;
        }

        if ((attribute.inputType & InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) != 0)
        {
            predictingOn = false;
            _isAutoCorrectSupported = false;
        }

        // Auto-complete fields take prediction, and use editor completions only in fullscreen,
        // where onDisplayCompletions is reached.
        if ((attribute.inputType & InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE) != 0)
        {
            predictingOn = true;
            completionOn = isFullscreenMode();
        }
    }

    @Override
    public void swipeLeft() {
        switchLanguage(false, false);
    }

    /**
     * Maps -5 to the delete sound, 10 and 13 to the return sound, 32 to the space sound, and other
     * codes to the standard click. Code 0 makes no sound. A volume of -1 uses the system default
     * volume.
     */
    void playKeySound(int primaryCode) {
        if (!soundOn || ringerSilent || primaryCode == 0 || audioManager == null)
            return;

        int sound;
        if (primaryCode == -5) {
            sound = AudioManager.FX_KEYPRESS_DELETE;
        } else if (primaryCode == 10 || primaryCode == 13) {
            sound = AudioManager.FX_KEYPRESS_RETURN;
        } else if (primaryCode == 32) {
            sound = AudioManager.FX_KEYPRESS_SPACEBAR;
        } else {
            sound = AudioManager.FX_KEYPRESS_STANDARD;
        }

        Logger.info("Kestrelkey_SK", "Sound on key-pressed. Sound ID:" + sound + " with volume " + -1.0F);
        audioManager.playSoundEffect(sound, -1.0F);
    }

    /**
     * Trace: shift off, tap, and the keyboard becomes shifted. Tap again while shifted,
     * updateCapsLock turns caps lock on, and the view stays shifted. A third tap turns caps lock
     * off, and setShifted(!isShifted()) unshifts.
     */
    private void updateShift(boolean downMode_)
    {
        imeHandler.removeMessages(ImeHandler.MSG_UPDATE_HARDKEY_CAPSLOCK);
        updateCapsLock(downMode_);
        keyboardSwitcher.getKeyboardView().setShifted(capsLockOn || !keyboardSwitcher.getKeyboardView().isShifted());
    }

    /**
     * Records each non-empty committed text as a pending item. The list is cleared when the window
     * hides.
     */
    private void addTextItem(CharSequence text)
    {
        if (TextUtils.isEmpty(text))
            return;

        PendingText pending = new PendingText(text.toString(), new WordComposer(composer));
        pendingItems.add(pending);
    }

    private void clearComposingText(CharSequence faildText)
    {
        composer.reset();
    }

    private Skin getSkinByGid(String p_localSkin) {
        return SkinManager.getInstance(FynGeezApp.getInstance()).findSkinByGid(p_localSkin);
    }

    /**
     * Stores the picked word in the suggester and finishes the composition. It does nothing while
     * no suggester exists.
     */
    public void onPickedWord(String suggestion)
    {
        if (this.wordSuggester == null) return;

        committing = false;
        this.wordSuggester.addWord(suggestion);
        resetComposing(false);

        if (candidateView != null)
            candidateView.onWordPicked(suggestion);
    }

    /**
     * The new language is saved before the keyboard is rebuilt in mode 110. Suggestions refresh
     * 100 ms later, and a restart is scheduled so the word under the cursor is re-read in the new
     * language.
     */
    private void switchLanguage(boolean toFirst, boolean forward) {
        if (toFirst)
            languageSwitcher.first();
        else if (forward)
            languageSwitcher.next();
        else
            languageSwitcher.previous();

        languageSwitcher.persist();

        keyboardSwitcher.setLanguageSelector(languageSwitcher);
        keyboardSwitcher.setKeyboardMode(110, getCurrentInputEditorInfo(), voiceModeEnabled && voiceOn);

        imeHandler.sendEmptyMessageDelayed(ImeHandler.MSG_UPDATE_SUGGESTIONS, 100L);

        updateFullscreenMode();

        maybeRequestContacts();

        if (hasCandidateView())
            candidateView.setLocale(languageSwitcher.currentLocale());

        scheduleRestart();
    }

    @Override
    public void swipeRight() {
        switchLanguage(false, true);
    }

    /**
     * Sound and haptics are posted instead of run inline, and rapid presses collapse into one
     * pending message each.
     */
    @Override
    public void onPress(int primaryCode) {
        imeHandler.postHapticFeedback();
        imeHandler.postKeySound(primaryCode);
    }

    /**
     * Reads every user setting into fields and pushes them to the keyboard manager and views. This
     * covers font, strip position, size, feedback, skin, sub-keys, vibration, layout, voice mode
     * and suggestion toggles. It ends with updateCorrection and syncLanguage so the correction
     * mode and language follow the freshly read flags.
     */
    private void applyPreferences(EditorInfo attribute) {
        SharedPreferences p_sp = PreferenceManager.getDefaultSharedPreferences(this);
        FontData d = GeezUiUtils.getFontData(p_sp);
        FynGeezApp.applyFont(getApplicationContext(), d.fontName);

        boolean allowVoice = false;

        candidateBottom = p_sp.getBoolean("candidate_bottom", false);
        _animateSuggestions = p_sp.getBoolean("animate_suggestion_enabled", true);

        if (keyboardSwitcher != null && keyboardSwitcher.getKeyboardView() != null) {
            keyboardSwitcher.getKeyboardView().setSuggestionPositionBottom(candidateBottom);
            keyboardSwitcher.setCandidateBottom(candidateBottom);
            keyboardSwitcher.getKeyboardView().setFontData(d);
            // A missing size preference falls back to 30, which is scaled against the resource
            // maximum.
            keyboardSwitcher.setKeyboardScale(KeyboardSizePreference.sizeToScale(p_sp.getInt("keyboard_size_20.6.0", 30), getResources().getInteger(R.integer.keyboard_size_variable_max)));
        }

        candidateView.setFont(d);

        vibrateOn = p_sp.getBoolean("vibrate_on", false);
        soundOn = p_sp.getBoolean("sound_on", false);
        popupOn = p_sp.getBoolean("popup_on", getResources().getBoolean(R.bool.default_popup_preview));

        autoCapOn = p_sp.getBoolean("auto_cap", true);
        quickFixes = p_sp.getBoolean("quick_fixes", false);

        p_sp.getBoolean("has_used_voice_input", false);
        p_sp.getBoolean("next_word_suggestion", false);
        p_sp.getBoolean("has_used_voice_input_unsupported_locale", false);

        String localSkin = p_sp.getString("selected_theme", Skin.getGid("iLike", getPackageName()));
        _skin = getSkinByGid(localSkin);

        applySkin(_skin, attribute);

        boolean p_tab_keys = p_sp.getBoolean("show_sub_keys_", true);
        keyboardSwitcher.setSubKeysShown(p_tab_keys);

        vibrationIntensity = p_sp.getInt("vibration_intensity", 0);

        // Intensities above 50 are clamped to 50.
        if (vibrationIntensity > 50)
            vibrationIntensity = 50;

        vibratePattern[3] = vibrationIntensity;

        int layoutNo = Integer.parseInt(p_sp.getString("geez_layout", "0"));

        int type = 3;
        if (layoutNo < 2) {
            type = 0;
        } else if (layoutNo <= 3) {
            type = 1;
        }
        layoutType = type;

        int v = 0;
        if (layoutNo % 2.0F > 0.0F)
            v = 5;

        if (layoutOffset != v) {
            layoutOffset = v;
            keyboardSwitcher.setLayoutOffset(layoutOffset);
        }

        doubleSpaceEnabled = p_sp.getBoolean("doublespace_enabled", false);
        isNumberRowOn = p_sp.getBoolean("show_number_row", true);

        showSuggestions = p_sp.getBoolean("show_suggestions", true);

        if (voiceEnabled)
        {
            String voiceMode = p_sp.getString("voice_mode", getString(R.string.voice_mode_main));
            // Voice is allowed only when the mode is not off and voice mode is enabled. The view
            // is updated only when the allowed or primary setting actually changed.
            if (!voiceMode.equals(getString(R.string.voice_mode_off)) && voiceModeEnabled)
                allowVoice = true;
            boolean voiceOnPrimary = voiceMode.equals(getString(R.string.voice_mode_main));

            if (keyboardSwitcher.getKeyboardView() != null && (allowVoice != voiceOn || voiceOnPrimary != voiceMain))
            {
                keyboardSwitcher.getKeyboardView().setVoiceMode(allowVoice, voiceOnPrimary);
            }

            voiceOn = allowVoice;
            voiceMain = voiceOnPrimary;
        }

        boolean autoCompleteOn = p_sp.getBoolean("auto_complete", true);

        if (autoCompleteOn) {
            autoCompleteOn = showSuggestions;
        }

        // Non-short-circuit &, so bigrams require both their own setting and suggestions being on.
        bigramOn = p_sp.getBoolean("bigram_suggestion", true) & showSuggestions;

        updateCorrection();
        syncLanguage();

        languageSwitcher.loadPreferences(p_sp);
    }

    /**
     * Child 1 of the candidate switcher is the CandidateMenu. Without it, the item is only logged.
     */
    private void addMenuCandidate(CandidateMenu.Item item, boolean internal) {
        ViewAnimator switcher = this.candidateSwitcher;
        if (switcher != null && switcher.getChildAt(1) != null) {
            ((CandidateMenu) this.candidateSwitcher.getChildAt(1)).addItem(item, internal);
        } else {
            Logger.info("Kestrelkey_SK", "CandidateSwitcher = " + this.candidateSwitcher);
        }
    }

    /**
     * Recognises selection updates that echo this service's own edits. Example: the recorded
     * position is 10..10 and the update moves 8 to 9. The first two tests fail, and both products
     * (9-8)*(10-9) = 1 are non-negative, so the update is accepted as a late echo moving toward
     * 10. A move from 8 to 11 gives (11-8)*(10-11) = -3 and is rejected as an overshoot.
     */
    public boolean isExpectedUpdate(int oldSelStart, int newSelStart, int oldSelEnd, int newSelEnd)
    {
        if (previousCursorPosition == newSelStart && cursorPosition == newSelEnd)
            return true;

        if (previousCursorPosition == oldSelStart && cursorPosition == oldSelEnd
                && (oldSelStart != newSelStart || oldSelEnd != newSelEnd))
            return false;

        if (newSelStart != newSelEnd)
            return false;

        // the cursor keeps moving in the same direction as before
        if ((newSelStart - oldSelStart) * (previousCursorPosition - newSelStart) < 0)
            return false;

        return (newSelEnd - oldSelEnd) * (cursorPosition - newSelEnd) >= 0;
    }

    /**
     * Always records the new selection. The composer's cursor is moved only when test_word is set,
     * a word is being composed, and the start lies inside the composing span.
     */
    private void updateSelectionHistory(int newSelEnd, int newSelStart, int c_s, int c_e, boolean test_word)
    {
        cursorPosition = newSelEnd;
        previousCursorPosition = newSelStart;

        if (test_word && TextEntryState.isPredicting() && newSelStart >= c_s && newSelStart <= c_e &&
                composer.setCursorPosition(newSelEnd - c_s))
        {
            Logger.info("Kestrelkey_SK", "onUpdateSelectionHistory: updated cursor position in composing word");
        }
    }

    /**
     * Rebuilds the composed word around the cursor. Characters are added one at a time to the left
     * and to the right until a separator or the end of the text, where the returned length stops
     * growing. Example: "he|llo " gives toLeft "he" and toRight "llo". The composing region
     * becomes cursor-2 to cursor+3, and the composer's cursor is set to 2.
     */
    public void restartWordSuggestion(InputConnection ic)
    {
        if (!canRestartWordSuggestion())
        {
            Logger.info("Kestrelkey_SK", "performRestartWordSuggestion canRestartWordSuggestion == false");
            return;
        }

        ic.beginBatchEdit();

        resetComposing(false);

        CharSequence toRight = "";
        CharSequence toLeft = "";

        while (true)
        {
            CharSequence toLeft_ = ic.getTextBeforeCursor(toLeft.length() + 1, 0);

            // getTextBeforeCursor returns the last n characters, so charAt(0) is the newly reached
            // leftmost character.
            if (TextUtils.isEmpty(toLeft_)
                    || isWordSeparator(toLeft_.charAt(0), languageSwitcher.currentLocale())
                    || toLeft_.length() == toLeft.length())
            {
                break;
            }

            toLeft = toLeft_;
        }

        while (true)
        {
            CharSequence toRight_ = ic.getTextAfterCursor(toRight.length() + 1, 0);

            // Here the newest character is the last one, so the separator check reads the end of
            // the returned text.
            if (TextUtils.isEmpty(toRight_)
                    || isWordSeparator(toRight_.charAt(toRight_.length() - 1), languageSwitcher.currentLocale())
                    || toRight_.length() == toRight.length())
            {
                break;
            }

            toRight = toRight_;
        }

        CharSequence word = toLeft.toString() + toRight.toString();

        Logger.info("Kestrelkey_SK", "Starting new prediction on word =" + word);

        undoState = noState;

        composer.reset();

        final int[] codes = new int[1];

        for (int i = 0; i < word.length(); ++i)
        {
            char cc = word.charAt(i);

            // Only the first character decides capitalisation of the rebuilt word.
            if (i == 0)
                composer.setFirstCharCapitalized(Character.isUpperCase(cc));

            codes[0] = cc;
            composer.add(cc, codes);
            TextEntryState.typedCharacter(cc, false);
        }

        ic.setComposingRegion(cursorPosition - toLeft.length(), cursorPosition + toRight.length());

        composer.setCursorPosition(toLeft.length());

        ic.endBatchEdit();

        if (composer.codeCount() > 0)
            updateSuggestions();
    }

    /**
     * Hiding clears the strip, except in email and URL fields where the fixed lists stay.
     */
    private void setSuggestionsVisibility(boolean shown, boolean force)
    {
        if (!shown && !isEmailOrUrlMode())
        {
            clearAndRefreshSuggestions();
        }

        if (candidateView != null)
            candidateView.setSuggestionsVisible(true);
    }

    /**
     * Only on the "qwerty" layout is the editor's caps mode queried, on a background thread. The
     * resulting shift is applied on the main thread, and caps lock always keeps it on. Other
     * layouts, and calls without an editor, just reset shiftState.
     */
    public void handleEditorInfo(final EditorInfo ei) {

        if (ei != null && keyboardSwitcher != null && keyboardSwitcher.getLayoutName().equals("qwerty"))
        {
            final InputConnection ic = getCurrentInputConnection();

            if (ic == null)
                return;

            // the caps mode is queried off the main thread, the keyboard is updated on it
            BackgroundExecutor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    int shiftState = 0;
                    if (autoCapOn && ei.inputType != EditorInfo.TYPE_NULL)
                    {
                        shiftState = getCapsMode(ic, ei);
                    }

                    final int shiftState_final = shiftState;

                    MainThreadExecutor.execute(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (keyboardSwitcher != null && keyboardSwitcher.getKeyboardView() != null)
                                keyboardSwitcher.getKeyboardView().setShifted(capsLockOn || shiftState_final != 0);
                        }
                    });
                }
            });
            return;
        }

        shiftState.reset();
    }

    private int getCapsMode(InputConnection ic, EditorInfo ei)
    {
        if (autoCapOn && ic != null && ei != null && ei.inputType != EditorInfo.TYPE_NULL)
            return ic.getCursorCapsMode(ei.inputType);

        return 0;
    }

    /**
     * Requires at least two non-whitespace characters, so "a b" (two letters) passes and "a " does
     * not. The word is stored with frequency 128 and the strip is refreshed.
     */
    public boolean addWordToDictionary(String word)
    {
        if (userDictionary != null && word != null && word.replaceAll("\\s", "").length() >= 2)
        {
            userDictionary.addWord(word, 128);
            updateSuggestions();
            return true;
        }
        return false;
    }

    /**
     * Runs for every soft key. The same code within 200 ms counts as a repeat, and only
     * consecutive backspaces keep deleteCount. Negative codes are commands, 9 sends Tab, and
     * everything else is split into word characters and separators.
     */
    public void handleKey(int primaryCode, int[] keyCodes, int x, int y)
    {
        long now = SystemClock.uptimeMillis();

        if (primaryCode != -5 || now > lastKeyTime + 200L)
            deleteCount = 0;

        if (primaryCode == lastKeyCode && now <= lastKeyTime + 200L)
        {
            repeatCount++;
        }
        else
        {
            lastKeyCode = primaryCode;
            repeatCount = 0;
        }

        lastKeyTime = now;

        switch (primaryCode) {
            case -472:
                gotoSettingActivity();
                break;
            case -93:
                openThemes();
                break;
            case -42:
                if (!emojiDisabled)
                    toggleEmojiKeyboard();
                break;
            case -28:
                break;
            case -17:
                toggleNumbersKeyboard();
                break;
            case -8:
                showInputMethodPicker();
                break;
            case -1:
                handleShift();
                break;
            case 9:
                sendDownUpKeyEvents(KeyEvent.KEYCODE_TAB);
                break;
            case -72:
                break;
            case -71:
                if (voiceEnabled)
                    startVoiceInput(false);
                break;
            case -6:
                switchLanguage(false, true);
                break;
            case -5:
                lastCursorMove = SystemClock.uptimeMillis() + 1500L;
                handleBackspace(false);
                deleteCount++;
                break;
            default:
                // A newline keeps justAutoSpaced, so an automatic space before Enter is still
                // known.
                if (primaryCode != 10)
                    justAutoSpaced = false;

                lastCursorMove = SystemClock.uptimeMillis() + 1500L;

                if (!isWordSeparator(primaryCode, languageSwitcher.currentLocale()) && !isGeezPunctuation(primaryCode))
                {
                    handleCharacter(primaryCode, keyCodes);
                    justAutoSpaced = false;
                }
                else
                {
                    handleKeyCode(primaryCode);
                }

                // Updated after the key is handled, so handleKeyCode's double-space test compares
                // against the previous space and not this one.
                updateLastSpaceTime(primaryCode == 32);
                break;
        }
    }

    /**
     * Inserts an Ethiopic syllable. While a word is being composed it goes into the composer,
     * which replaces the last syllable when deletePrevious is set. In password-like fields it is
     * committed directly after any deletion. Otherwise deletion and commit share one batch.
     */
    private void handleGeezKey(int primaryCode, int[] keyCodes)
    {
        InputConnection ic = getCurrentInputConnection();

        if (ic == null)
            return;

        if (TextEntryState.isPredicting())
        {
            if (deletePrevious)
                deleteCharacter();

            composer.add(primaryCode, keyCodes);

            int newCursor;
            if (composer.getCursorPosition() != composer.length())
            {
                Logger.info("Kestrelkey_SK", "Cursor is not at the end of the word. I'll need to reposition");
                newCursor = getCursorOffset(ic);
            }
            else
                newCursor = -1;

            if (newCursor >= 0)
                ic.beginBatchEdit();

            ic.setComposingText(composer.getTypedWord(), 1);

            if (newCursor >= 0)
            {
                // When a syllable replaces the previous one the length does not change, so the
                // cursor stays put. Otherwise it advances by one.
                int shift = deletePrevious ? 0 : 1;
                ic.setSelection(newCursor + shift, newCursor + shift);
                ic.endBatchEdit();
            }
        }
        else if (privateNoMicKey)
        {
            composer.reset();
            if (deletePrevious)
                ic.deleteSurroundingText(1, 0);

            commitKeyCode(primaryCode);
        }
        else
        {
            ic.beginBatchEdit();

            if (deletePrevious)
                deleteCharacter();

            commitKeyCode(primaryCode);

            ic.endBatchEdit();
        }

        handleEditorInfo(getCurrentInputEditorInfo());

        deletePrevious = false;

        if (TextEntryState.isPredicting() || isEmailOrUrlMode())
            updateSuggestions();
    }

    /**
     * A non-empty list selects the CANDIDATE panel and an empty or null list selects MENU. The
     * switch happens 50 ms later through showPanel. Animation is skipped in email and URL fields.
     */
    private void showCandidates(List<CharSequence> suggestions, boolean completions, boolean typedWordValid, boolean haveMinimalSuggestion) {
        if (suggestions != null && suggestions.size() != 0) {
            showPanel(SuggestionMode.CANDIDATE);
        } else {
            showPanel(SuggestionMode.MENU);
        }

        if (hasCandidateView())
            candidateView.setSuggestions(suggestions, completions, typedWordValid, haveMinimalSuggestion, !isEmailOrUrlMode() && _animateSuggestions);
    }

    List<CharSequence> getSuggestions(WordComposer baseWord)
    {
        if (wordSuggester == null)
            return null;

        return wordSuggester.getSuggestions(keyboardSwitcher.getKeyboardView(), baseWord, false, lastCommitted);
    }

    /**
     * The suggestion at index 1 becomes the preferred auto-correction only when the typed word is
     * not valid and a minimal suggestion exists. Outside email and URL fields, the caller's list
     * is cleared in place unless a word is being composed and ready, so stale results are not
     * shown.
     */
    private void showComposingCandidates(List<CharSequence> suggestions, CharSequence typedWord, boolean typedWordValid, boolean haveMinimalSuggestion)
    {
        if (composer != null)
        {
            if (suggestions != null && suggestions.size() > 1 && haveMinimalSuggestion && !typedWordValid)
                composer.setPreferredWord(suggestions.get(1));
            else
                composer.setPreferredWord(null);
        }

        if (!isEmailOrUrlMode() && (!TextEntryState.isPredicting() || !composer.checkSuggestionReady()) && suggestions != null)
            suggestions.clear();

        showCandidates(suggestions, false, typedWordValid, haveMinimalSuggestion);
    }

    /**
     * Only the last mode requested within 50 ms is applied.
     */
    private void showPanel(SuggestionMode mode) {
        imeHandler.removeMessages(ImeHandler.MSG_POST_PANEL);
        imeHandler.sendMessageDelayed(imeHandler.obtainMessage(ImeHandler.MSG_POST_PANEL, mode), 50L);
    }

    /**
     * Tapping the add-to-dictionary prompt stores the typed word and stops. Otherwise the
     * suggestion replaces the composed word, or an editor completion is committed when completions
     * are active. An automatic space follows, and any existing space right after the cursor is
     * removed first so only one remains. A pick at index 0 may then raise the dictionary prompt.
     */
    public void commitSuggestion(final int index, CharSequence suggestion) {
        onPress(102);

        String badWord = composer.getTypedWord().toString();

        if (candidateView.isAddToDictionaryShown())
        {
            addWordToDictionary(badWord);
            clearAndRefreshSuggestions();
            return;
        }

        lastCursorMove = SystemClock.uptimeMillis() + 1500L;

        InputConnection ic = getCurrentInputConnection();

        if (ic == null)
            return;

        ic.beginBatchEdit();
        if (isEmailOrUrlMode() && TextEntryState.isPredicting())
        {
            ic.finishComposingText();
        }

        TextEntryState.acceptedSuggestion(badWord, suggestion);

        try {
            if (completionOn && completions != null && index >= 0 && index < completions.length) {
                CompletionInfo ci = completions[index];
                ic.commitCompletion(ci);
                lastCommitted = suggestion;
                if (candidateView != null)
                    candidateView.reset(false);
                return;
            }

            commitComposing(ic, suggestion, false);

            TextEntryState.acceptedSuggestion(composer.getTypedWord(), suggestion);

            if (autoSpaceOn && (index == 0 || !composer.isPartialWord()) && !isEmailOrUrlMode())
            {
                CharSequence charAfter = ic.getTextAfterCursor(1, 0);

                if (charAfter != null && charAfter.length() > 0 && charAfter.charAt(0) == ' ')
                {
                    ic.deleteSurroundingText(0, 1);
                }

                sendKeyChar(' ');
                justAutoSpaced = true;
                updateLastSpaceTime(true);
                TextEntryState.typedCharacter(' ', true);
            }

            committing = false;

            if (!composer.isPartialWord() && !isEmailOrUrlMode()) {
                if (index == 0) {
                    checkAddToDictionary(suggestion);
                } else {
                    clearAndRefreshSuggestions();
                }
            }
        } finally {
            ic.endBatchEdit();
        }
    }

    /**
     * The correction offset is the last recorded cursor minus the typed length. Cursor 20 with
     * "teh" typed gives 17. wrongSpelled also puts undoState into undoCommitted so the next
     * selection update records where undo is possible.
     */
    protected void commitComposing(InputConnection ic, CharSequence text, boolean wrongSpelled)
    {
        if (ic != null)
        {
            commitText(ic, text);

            if (wrongSpelled)
            {
                undoState = undoCommitted;

                CorrectionInfo correctionInfo = new CorrectionInfo(
                        cursorPosition - composer.getTypedWord().length(),
                        composer.getTypedWord(),
                        text);

                ic.commitCorrection(correctionInfo);
            }
        }

        if (!isEmailOrUrlMode())
            clearAndRefreshSuggestions();
    }

    private void commitText(InputConnection ic, CharSequence text)
    {
        if (ic == null)
            return;

        ic.commitText(text, 1);

        lastCommitted = text;
    }

    /**
     * Example: typed "teh" with preferred word "the" and auto-correction on commits "the" and
     * returns false. With no preferred word, "teh" is committed and true is returned. An empty
     * word commits nothing and returns false.
     */
    private boolean autoCorrectCommit(InputConnection ic, boolean autoCorrect)
    {
        imeHandler.cancelAll();
        imeHandler.removeMessages(ImeHandler.MSG_AUTO_CORRECT);

        StringBuilder stk = composer.getTypedWord();
        CharSequence newString = autoCorrect && !TextUtils.isEmpty(composer.getPreferredWord()) ? composer.getPreferredWord() : stk;

        if (!TextUtils.isEmpty(newString))
        {
            TextEntryState.acceptedTyped(stk);

            boolean wrongSpelledDraft = !TextUtils.equals(stk, newString);

            pendingSequence = newString;

            commitComposing(ic, newString, wrongSpelledDraft);

            return !wrongSpelledDraft;
        }
        return false;
    }

    /**
     * Caps lock upper-cases the whole text. A capitalised word or a shifted Geez keyboard
     * upper-cases only the first character, so "selam" becomes "Selam". The composer is reset
     * before commit, and auto-capitalisation is re-evaluated afterwards.
     */
    private void commitTyped(CharSequence text, boolean postUpdate)
    {
        Locale l = languageSwitcher.currentLocale();

        if (capsLockOn)
            text = text.toString().toUpperCase(l);
        else if ((isWordCapitalized() || (isGeezMode() && keyboardSwitcher.getKeyboardView().isShifted())) && !TextUtils.isEmpty(text))
            text = text.toString().toUpperCase(l).charAt(0) + text.subSequence(1, text.length()).toString();

        InputConnection ic = getCurrentInputConnection();

        if (ic != null)
        {
            if (emailMode)
                flushComposing(ic);

            clearComposingText(text);

            CharSequence charBefore = ic.getTextBeforeCursor(composer.length(), 0);
            if (!TextUtils.isEmpty(charBefore))
                isWordSeparator(charBefore.charAt(charBefore.length() - 1), languageSwitcher.currentLocale());

            ic.commitText(text, 1);
        }

        addTextItem(text);

        lastCommitted = text;

        keyboardSwitcher.getKeyboardView().setSuggestedWord(null);

        handleEditorInfo(getCurrentInputEditorInfo());
    }

    /**
     * Dynamic skins on Lollipop and later start an AppLaunchTask in the background for the given
     * editor. Every skin goes to the keyboard manager and the skin manager, and then colours the
     * system bars.
     */
    public void applySkin(Skin skin, EditorInfo attributes) {

        if (skin == null)
            return;

        if (skin.isDynamic && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && attributes != null) {
            BackgroundExecutor.execute(new AppLaunchTask(this, attributes, skin));
        }

        if (keyboardSwitcher != null)
            keyboardSwitcher.setSkin(skin);

        SkinManager.getInstance(getApplicationContext()).setActiveSkin(skin);

        applySystemBars(skin);
    }

    /**
     * Whole-text commits are followed by an automatic space when the field allows it, and that
     * space is marked as automatic.
     */
    @Override
    public void onTextCommit(CharSequence text)
    {
        commitTyped(text, false);

        if (autoSpaceOn) {
            handleSpace();
            justAutoSpaced = true;
        }
    }

    @Override
    public void onTextInputCancel(IndexedBuffers points) {
        composer.setGesture(points);
    }

    /**
     * Releasing shift (-1) locks it when shiftState reports locked. Releasing -2 only updates the
     * symbol key state.
     */
    @Override
    public void onRelease(int primaryCode) {
        if (primaryCode == -1) {
            if (shiftState.isLocked())
                setShiftLocked();
            shiftState.onRelease();
        } else if (primaryCode == -2) {
            symbolKeyState.onRelease();
        }
    }

    /**
     * A null keyCodes becomes a one-element array, so the handlers can always read keyCodes[0].
     */
    @Override
    public void onKey(int primaryCode, int[] keyCodes, int x, int y, boolean replacePrevious) {
        int[] codes = keyCodes == null ? new int[]{primaryCode} : keyCodes;
        this.deletePrevious = replacePrevious;
        handleKey(primaryCode, codes, x, y);
    }

    private void applyExtraKeys() {

    }

    private boolean hasTransliterator()
    {
        return false;
    }

    /**
     * Code points 4608 to 4953, that is U+1200 to U+1359. This range joins directly onto
     * isGeezPunctuation's range.
     */
    public static boolean isGeezChar(int code) {
        return code > 4607 && code < 4954;
    }

    /**
     * Code points 4954 to 4989, that is U+135A to U+137D. The default branch of handleKey sends
     * these to handleKeyCode as separators.
     */
    public static boolean isGeezPunctuation(int code) {
        return code <= 4989 && code >= 4954;
    }

    private void resetCandidateState() {

    }

    @Override
    public void onInputReset() {

    }

    @Override
    public void onTextInputEnd(IndexedBuffers points, long time) {

    }

    @Override
    public void onComposingText(String line, String text) {

    }

    public void handleRemoteText(String originalText, String replacementText, String rightText, long delayBudgetInMs) {

    }

    public void setSuggestionsEnabled(boolean enabled) {

    }

    public void setSuggestionsShown(boolean shown) {

    }

    public void logEvent(String category, String action, String label, int value) {

    }

    /**
     * Static entry that applies only the skin's system bar colours to the given service.
     */
    static void applyLaunchSkin(EthiopicIME ime, Skin skin) {
        ime.applySystemBars(skin);
    }

    @Override
    public View onCreateCandidatesView() {
        return null;
    }

    /**
     * The item type that addTextItem records for each committed text.
     */
    public class PendingText extends TextItem {

        public PendingText(CharSequence text, WordComposer composer) {
            super(text);
        }
    }

    private class WordList {
        List<String> words;
    }

    /**
     * Calls the instance method on EthiopicIME
     */
    public static class ImeHandler extends WeakHandler<EthiopicIME>
    {
        /**
         * Message codes for handleMessage. Only their distinctness matters.
         */
        static final int MSG_UPDATE_SUGGESTIONS = 912;
        static final int MSG_PLAY_SOUND_DELAYED = 3670;
        static final int MSG_HAPTIC_FEEDBACK = 28737;
        static final int MSG_POST_PANEL = 45389;
        static final int MSG_RELEASE_RESOURCES = 46561;
        static final int MSG_UPDATE_HARDKEY_CAPSLOCK = 237401;
        static final int MSG_SET_SUGGESTIONS = 298309;
        static final int MSG_UPDATE_COMPOSING = 384729;
        static final int MSG_RESTART_NEW_WORD = 622091;
        static final int MSG_AUTO_CORRECT = 4109878;
        static final int MSG_REQUEST_SUGGESTIONS = 7843681;

        public ImeHandler(EthiopicIME owner) {
            super(owner);
        }

        /**
         * Runs on MSG_SET_SUGGESTIONS. haveMinimal = (showSuggestions ? fullDict | valid :
         * fullDict) & !allCaps. With suggestions on, a partial dictionary and a valid typed word,
         * it is true unless the word is all capitals.
         */
        private void updateSuggestions(List<CharSequence> suggestions)
        {
            EthiopicIME p = getOwner();
            if (p == null)
                return;

            boolean canCorrect = false;
            boolean hasFullDict = p.wordSuggester != null && p.wordSuggester.isFullDictionary();

            StringBuilder typed = p.composer.getTypedWord();
            if (p.wordSuggester != null && p.wordSuggester.isValidWord(typed))
                canCorrect = true;

            p.showComposingCandidates(suggestions, typed, canCorrect,
                    (p.showSuggestions ? hasFullDict | canCorrect : hasFullDict) & !p.composer.isAllCaps());
        }

        /**
         * Delivers a result list to handleMessage on the handler's thread.
         */
        public void postSuggestions(List<CharSequence> words) {
            obtainMessage(MSG_SET_SUGGESTIONS, words).sendToTarget();
        }

        /**
         * Drops the queued suggestion request and cancels work the candidate helper already
         * started.
         */
        void cancelCandidates() {
            removeMessages(MSG_REQUEST_SUGGESTIONS);
            EthiopicIME ime = getOwner();
            if (ime != null)
                ime.candidateHelper.cancel();
        }

        /**
         * Delays the release by 500 ms so a quick switch to another field can cancel it.
         */
        public void scheduleRelease() {
            removeMessages(MSG_RELEASE_RESOURCES);
            sendEmptyMessageDelayed(MSG_RELEASE_RESOURCES, 500L);
        }

        /**
         * Removes pending suggestion requests and word restarts, but leaves sound, haptic and
         * panel messages queued.
         */
        void cancelAll() {
            removeMessages(MSG_REQUEST_SUGGESTIONS);
            removeMessages(MSG_RESTART_NEW_WORD);
        }

        void postHapticFeedback()
        {
            removeMessages(MSG_HAPTIC_FEEDBACK);
            sendEmptyMessage(MSG_HAPTIC_FEEDBACK);
        }

        /**
         * Every case that touches the service checks the owner first. MSG_SET_SUGGESTIONS relies
         * on updateSuggestions making that check itself.
         */
        @Override
        public void handleMessage(Message msg)
        {
            EthiopicIME p = getOwner();
            switch (msg.what) {
                case MSG_UPDATE_SUGGESTIONS:
                    if (p != null)
                        p.refreshSuggestions();
                    break;

                case MSG_PLAY_SOUND_DELAYED:
                    if (p != null)
                        p.playKeySound(msg.arg1);
                    break;

                case MSG_HAPTIC_FEEDBACK:
                    if (p != null)
                        p.vibrateOnKey();
                    break;

                case MSG_POST_PANEL:
                    if (p != null && msg.obj != null)
                        p.setPanel((SuggestionMode) msg.obj);
                    break;

                case MSG_RELEASE_RESOURCES:
                    if (p != null)
                        p.releaseResources();
                    break;

                case MSG_UPDATE_HARDKEY_CAPSLOCK:
                    if (p != null)
                        p.handleEditorInfo(p.getCurrentInputEditorInfo());
                    break;

                case MSG_SET_SUGGESTIONS:
                    if (msg.obj != null)
                        updateSuggestions((List<CharSequence>) msg.obj);
                    break;

                case MSG_UPDATE_COMPOSING:
                    if (p != null)
                        p.refreshCandidates();
                    break;

                case MSG_RESTART_NEW_WORD:
                    if (p != null)
                        p.restartWordSuggestion(p.getCurrentInputConnection());
                    break;

                case MSG_REQUEST_SUGGESTIONS:
                    if (p != null && msg.obj != null)
                        p.candidateHelper.request((WordComposer) msg.obj);
                    break;

                default:
                    break;
            }
        }

        /**
         * The key code travels in arg1, and an earlier unplayed sound is dropped.
         */
        void postKeySound(int primaryCode)
        {
            removeMessages(MSG_PLAY_SOUND_DELAYED);
            obtainMessage(MSG_PLAY_SOUND_DELAYED, primaryCode, 0).sendToTarget();
        }

        /**
         * Debounces requests by 100 ms. The composer object itself is queued, so the request reads
         * the word as it stands when the message is delivered.
         */
        void postSuggestionRequest(WordComposer comp) {
            if (comp == null)
                return;

            cancelCandidates();

            sendMessageDelayed(obtainMessage(MSG_REQUEST_SUGGESTIONS, comp), 100L);
        }

        /**
         * Used by releaseResources to clear suggestion work and any scheduled release together.
         */
        public void cancelAllPending() {
            cancelCandidates();
            removeMessages(MSG_RELEASE_RESOURCES);
        }
    }

    public abstract static class TextItem {

        protected CharSequence text;

        public TextItem(CharSequence text) {
            this.text = text;
        }

        /**
         * Delegates to text, so text must not be null.
         */
        @Override
        public int hashCode() {
            return text.hashCode();
        }
    }
}
