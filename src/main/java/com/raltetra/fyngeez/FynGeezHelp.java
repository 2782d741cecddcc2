/*
 * Guides the user through enabling this app's keyboard and making it the default, and hosts the
 * app's main screens behind a bottom navigation bar. refreshSetupState reads the enabled and
 * default input method state into imeEnabled and isDefaultIme, which drive the step text, the
 * pulsing button, ad display and theme handling. After the user is sent to system settings,
 * SetupCheckHandler polls and restarts this activity once ImeStateChecker.check reports true; the
 * restart arrives through onNewIntent and is applied in onResume. Facebook and AdMob interstitials
 * are loaded with cross-fallback, and one is shown on a tab switch only when setup is complete.
 */
package com.raltetra.fyngeez;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.fs.tigrigna.keyboard.R;
import com.raltetra.fyngeez.prefs.AboutFragment;
import com.raltetra.fyngeez.prefs.InputLanguageSelection;
import com.raltetra.fyngeez.prefs.PrefFragment;
import com.raltetra.fyngeez.ui.Skin;
import com.raltetra.fyngeez.utils.ImeStateChecker;
import com.raltetra.fyngeez.utils.SetupPrivacyNotification;
import com.raltetra.fyngeez.utils.WeakHandler;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.List;

public class FynGeezHelp extends AppCompatActivity {

    /**
     * Intent extra holding a bottom navigation item id to select; handleIntent falls back to
     * action_home when it is absent, and a value of -1 selects the last remembered tab instead.
     */
    public static String EXTRA_ACTIVE_TAB = "extra.active.tab.on.new.intent";

    BottomNavigationView bns;
    Button activateButton;
    Button setDefaultButton;
    /**
     * Written only by refreshSetupState; read by maybeShowAd, applyPulseScale and handleIntent.
     */
    private boolean imeEnabled;
    private String currentImeId;
    private boolean isDefaultIme;
    private InputMethodManager inputMethodManager;
    private SetupCheckHandler setupHandler;
    /**
     * True between onResume and onPause; the navigation listener drops selections while it is
     * false.
     */
    boolean resumed = false;
    private ValueAnimator pulseAnimator;
    private com.facebook.ads.InterstitialAd facebookInterstitialAd;
    private com.google.android.gms.ads.InterstitialAd admobInterstitialAd;
    /**
     * Shared by both ad listeners, so at most three fallback loads happen in total across Facebook
     * and AdMob, not three per network.
     */
    private int interstitialRetries = 0;
    private int maxInterstitialRetries = 3;
    /**
     * Once adShownCount reaches this limit, neither loader requests another ad.
     */
    private int adShowLimit = 1;
    private int adShownCount = 0;
    /**
     * Last tab the user switched to; restored when an intent asks for tab -1 and after a
     * third-party theme intent.
     */
    private int selectedTabId = R.id.action_home;

    /**
     * Holds its owner through WeakHandler, so a message arriving after the activity is gone is
     * dropped when getOwner returns null.
     */
    private static final class SetupCheckHandler extends WeakHandler<FynGeezHelp> {
        private static final int MSG_SETUP_NEXT_STEP = 0;
        private static final int MSG_OPEN_SETUP_WIZARD = 89;

        private final InputMethodManager inputMethodManager;

        public SetupCheckHandler(FynGeezHelp owner, InputMethodManager inputMethodManager) {
            super(owner);
            this.inputMethodManager = inputMethodManager;
        }

        public void cancelPendingCheck() {
            removeMessages(MSG_SETUP_NEXT_STEP);
        }

        /**
         * Each check that fails queues the next one 200 ms later, so polling continues until the
         * check passes or cancelPendingCheck removes the queued message.
         */
        public void scheduleCheck() {
            sendMessageDelayed(obtainMessage(MSG_SETUP_NEXT_STEP),
                    200);
        }

        @Override
        public void handleMessage(Message message) {
            final FynGeezHelp owner = getOwner();
            if (owner == null) {
                return;
            }
            switch (message.what) {
                case MSG_SETUP_NEXT_STEP: {
                    // On success restartHelp brings this activity back to the front; polling stops
                    // because no further check is scheduled.
                    if (ImeStateChecker.check(owner, inputMethodManager)) {
                        owner.restartHelp();
                    } else {
                        scheduleCheck();
                    }
                }
                break;
                case MSG_OPEN_SETUP_WIZARD:
                    owner.openSetupStep(0);
                    break;
            }
        }
    }

    private void openInputMethodPicker() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showInputMethodPicker();
    }

    private void showActivateRoot() {
        final View layout = findViewById(R.id.activate_root);
        if (layout != null) {
            layout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns false when a show has been queued, true when setup is incomplete and nothing is
     * queued; the caller ignores the result.
     */
    private boolean maybeShowAd() {
        if (imeEnabled && isDefaultIme) {
            bns.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Facebook is tried first; AdMob is shown only when no Facebook ad is loaded,
                    // and if neither is ready when the 1000 ms delay ends nothing is shown and the
                    // count stays unchanged.
                    if (facebookInterstitialAd != null && facebookInterstitialAd.isAdLoaded()) {
                        adShownCount++;
                        facebookInterstitialAd.show();
                    } else if (admobInterstitialAd != null && admobInterstitialAd.isLoaded()) {
                        adShownCount++;
                        admobInterstitialAd.show();
                    }
                }
            }, 1000);
            return false;
        }
        return true;// no ads
    }

    private void hideActivateRoot() {
        final View layout = findViewById(R.id.activate_root);
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the system keyboard list, then starts polling so the setup screen returns on its own
     * once the keyboard is enabled.
     */
    private void openImeSettings() {
        startActivity(new Intent(android.provider.Settings.ACTION_INPUT_METHOD_SETTINGS));

        // poll until the keyboard gets enabled
        setupHandler.scheduleCheck();
        setupHandler.removeCallbacks(null, null);
        // the privacy hint opens over the system settings
        setupHandler.sendEmptyMessageDelayed(SetupCheckHandler.MSG_OPEN_SETUP_WIZARD, 500);
    }

    private void openThemeActivity() {
        Intent i = new Intent(this, ThemeActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a cancelled result for request code 17 closes this screen; every other result goes
        // to the default handling.
        if (17 == requestCode && resultCode == RESULT_CANCELED) {
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Back from a settings sub-screen returns to the screen it was opened from.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
            return;
        }
        // With no sub-screen on the back stack, Back closes the activity directly.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fyn_geez_help);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Must be created before refreshSetupState runs, since openImeSettings and onDestroy use
        // this handler.
        setupHandler = new SetupCheckHandler(this, inputMethodManager);

        bns = findViewById(R.id.bnve);

        // initialize admob
        MobileAds.initialize(getApplicationContext(), new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });
        // Starts the Facebook load at once; AdMob is loaded only if Facebook reports an error.
        loadInterstitialAds();

        FloatingActionButton fab = findViewById(R.id.test_fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same button opens a test dialog when ads are enabled and the theme screen
                // otherwise.
                if (FynGeezApp.getInstance().isAdsEnabled()) {
                    AlertDialog.Builder dlgAlert = new AlertDialog.Builder(FynGeezHelp.this);
                    dlgAlert.setTitle("Test keyboard");
                    dlgAlert.setView(R.layout.activity_test);
                    dlgAlert.setNegativeButton("Close", null);
                    dlgAlert.show();
                } else {

                    openThemeActivity();
                }


            }
        });

        activateButton = findViewById(R.id.activate);
        setDefaultButton = findViewById(R.id.setDefault);

        View.OnClickListener listner = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.activate:
                        openImeSettings();
                        break;
                    case R.id.setDefault:
                        // Switches to the language tab before the picker appears, so that tab is
                        // showing when the user returns.
                        if (bns != null) {
                            bns.setSelectedItemId(R.id.action_language);
                        }
                        openInputMethodPicker();
                        break;

                }
            }
        };

        activateButton.setOnClickListener(listner);
        setDefaultButton.setOnClickListener(listner);
        bns.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

                        if (!resumed) { // ignore selections while not resumed
                            return true;
                        }

                        // Stored before the switch below, so the theme item is also remembered
                        // even though it shows no fragment.
                        selectedTabId = item.getItemId();

                        Fragment selectedFragment = null;
                        switch (item.getItemId()) {

                            // Starts a separate activity; selectedFragment stays null, so the
                            // fragment container keeps its current content and no ad is shown.
                            case R.id.action_theme:
                                openThemeActivity();
                                break;
                            case R.id.action_home:
                                selectedFragment = new AboutFragment();
                                break;
                            case R.id.action_language:
                                selectedFragment = new InputLanguageSelection();
                                break;
                            case R.id.action_settings:
                                selectedFragment = PrefFragment.newInstance(null);
                                break;
                        }

                        if (selectedFragment != null) {
                            // maybe show ad
                            maybeShowAd();
                            try {
                                // A settings sub-screen still open closes with its tab, so Back
                                // does not show it again.
                                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                FragmentTransaction f = getSupportFragmentManager().beginTransaction();

                                f.replace(R.id.fragment_container, selectedFragment);
                                f.commit();
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            }
                        }
                        return true;
                    }
                });
        // Sets the initial buttons, step text and pulse before the first onResume refreshes them
        // again.
        refreshSetupState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (facebookInterstitialAd != null) {
            facebookInterstitialAd.destroy();
        }
        // Detaching listeners drops the references the views hold to this activity.
        bns.setOnNavigationItemSelectedListener(null);
        bns = null;
        if (pulseAnimator != null) {
            pulseAnimator.cancel();
            pulseAnimator.removeAllUpdateListeners();
            pulseAnimator = null;
        }
        if (activateButton != null) {
            activateButton.setOnClickListener(null);
            activateButton = null;
        }
        if (setDefaultButton != null) {
            setDefaultButton.setOnClickListener(null);
            setDefaultButton = null;
        }
        if (admobInterstitialAd != null) {
            admobInterstitialAd = null;
        }
        inputMethodManager = null;
        // The pending poll message is removed before the handler is released so no later check can
        // call restartHelp.
        setupHandler.removeCallbacks(null, null);
        setupHandler.cancelPendingCheck();
        setupHandler = null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops tab switching while paused; the pulse is restarted by refreshSetupState on the
        // next resume.
        resumed = false;
        if (pulseAnimator != null) {
            pulseAnimator.cancel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        resumed = true;
        // getIntent() is the latest intent here, because onNewIntent calls setIntent.
        handleIntent(getIntent());
        // Rechecks setup because the user may have changed keyboards in system settings while
        // away.
        refreshSetupState();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // refresh
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus also follows the system keyboard picker closing, which does not pause
        // this activity, so the state is reread here.
        if (hasFocus) {
            refreshSetupState();
        }
    }

    private void loadInterstitialAds() {
        loadFacebookInterstitial();
    }

    private void loadFacebookInterstitial() {
        // Stops loading more ads once the show limit is reached; with a limit of 1, no Facebook ad
        // loads after one ad has been shown.
        if (adShownCount >= adShowLimit) {
            return;
        }
        // use facebook
        facebookInterstitialAd = new com.facebook.ads.InterstitialAd(this, this.getString(R.string.fa_interstitial));
        InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // Interstitial displayed callback
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Interstitial dismissed callback
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Ad error callback: fall back to admob
                if (interstitialRetries < maxInterstitialRetries) {
                    interstitialRetries++;
                    loadAdmobInterstitial();
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Interstitial ad is loaded and ready to be displayed
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
            }
        };
        facebookInterstitialAd.setAdListener(interstitialAdListener);
        facebookInterstitialAd.loadAd();
    }

    private void loadAdmobInterstitial() {
        if (adShownCount >= adShowLimit) {
            return;
        }
        // Created and given its listener only once; later calls reuse the same object and just
        // request a new ad.
        if (admobInterstitialAd == null) {
            admobInterstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
            admobInterstitialAd.setAdUnitId(this.getString(R.string.admob_intertititial));
            admobInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    if (interstitialRetries < maxInterstitialRetries) {
                        interstitialRetries++;
                        loadFacebookInterstitial();
                    }
                }
            });

        }
        // The last-ad time is recorded before the request is sent, so it is set even if loading
        // then fails.
        if (FynGeezApp.getInstance().isAdDue()) {
            FynGeezApp.getInstance().setLastAdTime(System.currentTimeMillis());
            // Create ad request.
            AdRequest.Builder builder = new AdRequest.Builder();
            builder.addTestDevice("06BF305EAF0F7E4AE9D6B7C2D77A8FF1");
            builder.addTestDevice("593D6431A0CDD560EAE9DE6709095319");
            AdRequest adRequest = builder.build();
            admobInterstitialAd.loadAd(adRequest);
        }
    }

    /**
     * Finds this package among the enabled input methods and compares its id with the system
     * default, then updates the buttons, step text, image, activate panel and pulse to match.
     */
    protected void refreshSetupState() {
        // check if activated
        List<InputMethodInfo> enabledInputs = inputMethodManager.getEnabledInputMethodList();
        for (InputMethodInfo input : enabledInputs) {
            // Entries from other packages clear both flags; the first match sets them and breaks,
            // so the flags describe this package's input method.
            if (input.getPackageName().equals(getPackageName())) {
                imeEnabled = true;
                currentImeId = input.getId();
                // check if active
                final String defaultImeId = Settings.Secure.getString(
                        getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
                // When no default is recorded, getString returns null and equals gives false, so
                // the keyboard counts as not default.
                isDefaultIme = currentImeId.equals(defaultImeId);
                // Relative compound drawables exist only from API 17, so on older devices the
                // check icons are not set here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (imeEnabled) {

                        activateButton.setCompoundDrawablesRelativeWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_done), null, null, null);
                        resetButtonScale(activateButton);
                    } else {

                        activateButton.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
                    }
                    if (isDefaultIme) {

                        setDefaultButton.setCompoundDrawablesRelativeWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_done), null, null, null);
                        resetButtonScale(setDefaultButton);
                    } else {

                        setDefaultButton.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);

                    }
                }
                break;
            } else {
                imeEnabled = false;
                isDefaultIme = false;
            }

        }
        // Set-default is usable only after enabling: enabled but not default gives activate
        // disabled and set-default enabled; fully set up disables both.
        setDefaultButton.setEnabled(!isDefaultIme && imeEnabled);
        activateButton.setEnabled(!imeEnabled);



        // status about
        if (!imeEnabled) {
            ((TextView) findViewById(R.id.infoTextView)).setText(Html.fromHtml(
                    "<b><h2><font color='#ffaa00'>STEP 1</h2></font>First " + getString(R.string.ime_name) + " must activated in settings."));

            activateButton.setCompoundDrawables(getResources().getDrawable(R.drawable.ic_done),null,null,null);
            ((ImageView) findViewById(R.id.step_image_view)).setImageResource(R.drawable.set_up_activate);
        } else if (!isDefaultIme) {
            ((TextView) findViewById(R.id.infoTextView)).setText(Html.fromHtml(
                    "<b><h2><font color='#ffaa00'>STEP 2</font></h2>Select " + getString(R.string.ime_name) + " as default keyboard."));
            ((ImageView) findViewById(R.id.step_image_view)).setImageResource(R.drawable.set_up_default);
        } else {
            ((TextView) findViewById(R.id.infoTextView)).setText(Html.fromHtml(
                    "<b><h2><font color='#ffaa00'>SUCCESS</font></h2>" + getString(R.string.ime_name) + "is ready to use!!"));

            if (pulseAnimator != null) {
                pulseAnimator.cancel();
                pulseAnimator.removeAllUpdateListeners();
                pulseAnimator = null;
            }
            hideActivateRoot();
        }
        // Covers steps 1 and 2; the success branch above has already hidden the panel and released
        // the animator.
        if (!imeEnabled || !isDefaultIme) {
            showActivateRoot();
            if (pulseAnimator == null) {
                // Runs 0 to 0.2 and back every 400 ms without end, so applyPulseScale grows the
                // current step's button between 1.0x and 1.2x.
                pulseAnimator = ValueAnimator.ofFloat(0.0f, 0.2f);
                pulseAnimator.setDuration(400);
                pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
                pulseAnimator.setRepeatMode(ValueAnimator.REVERSE);
                pulseAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

                pulseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        final float value = (Float) animation.getAnimatedValue();
                        applyPulseScale(value);
                    }
                });
            }

            pulseAnimator.start();
        }
    }


    /**
     * With SINGLE_TOP and CLEAR_TOP an existing instance at the top of the task receives the
     * intent in onNewIntent; the intent carries no tab extra, so handleIntent selects action_home.
     */
    void restartHelp() {
        // restart activity
        Intent intent = new Intent();
        intent.setClass(this, FynGeezHelp.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        startActivity(intent);
    }

    private void handleIntent(Intent intent) {
        if (intent != null) {

            // Requests from other apps to apply their theme; both extras must be non-empty for the
            // preference to change.
            if ("com.raltetra.fyngeez.action.APPLY_THIRD_PARTY_THEME"
                    .equals(intent.getAction())) {

                final String themeName = intent
                        .getStringExtra("theme_name");
                final String packageName = intent
                        .getStringExtra("package_name");

                if (!TextUtils.isEmpty(themeName)
                        && !TextUtils.isEmpty(packageName)) {

                    // apply immediately
                    SharedPreferences pref = PreferenceManager
                            .getDefaultSharedPreferences(FynGeezApp
                                    .getInstance());
                    SharedPreferences.Editor editor = pref.edit();
                    // dummy reselect theme
                    editor.putString("selected_theme", "dummy_theme");
                    editor.apply();

                    // Writing a different value first makes this second write a change even when
                    // the same theme is applied again, so preference change listeners are
                    // notified.
                    editor.putString("selected_theme",
                            Skin.getGid(themeName,
                                    packageName));
                    editor.apply();
                }
                // else keep current theme
                refreshSetupState();
                // Refreshed just above, so a user who is fully set up goes straight to theme
                // selection and this screen finishes.
                final boolean inputSetupOk = imeEnabled && isDefaultIme;
                if (inputSetupOk) {
                    // go to theme selection
                    openThemeActivity();
                    // don't need to stay here anymore
                    finish();
                }
                bns.setSelectedItemId(selectedTabId);

            } else {
                @IdRes
                int itemId = intent.getIntExtra(EXTRA_ACTIVE_TAB,
                        R.id.action_home);
                // Any item id passes this check; only a negative extra such as -1 falls back to
                // the remembered tab.
                if (itemId > -1) {
                    bns.setSelectedItemId(itemId);
                } else {
                    bns.setSelectedItemId(selectedTabId);
                }
            }

        }
    }

    /**
     * Scales only the button for the current step: activate while not enabled, set-default while
     * enabled but not default.
     */
    private void applyPulseScale(float value) {
        if (!imeEnabled) {
            activateButton.setScaleX(1 + value);
            activateButton.setScaleY(1 + value);
        } else if (!isDefaultIme) {
            setDefaultButton.setScaleX(1 + value);
            setDefaultButton.setScaleY(1 + value);
        } else {
            // Reaching this branch means setup completed while animating, so the pulse stops
            // itself.
            pulseAnimator.cancel();
        }
    }

    private void resetButtonScale(Button button) {
        button.setScaleX(1f);
        button.setScaleY(1f);
    }

    /**
     * Opens the privacy notice with the step number passed as an extra; called only from the
     * handler with step 0.
     */
    private void openSetupStep(int step) {
        final Intent i = new Intent(this, SetupPrivacyNotification.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        i.putExtra("extra.ethiopic.activation.step", step);
        startActivity(i);
    }

}
