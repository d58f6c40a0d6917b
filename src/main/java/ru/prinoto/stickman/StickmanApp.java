/*
 * Sets up the program once per process, in a fixed order in onCreate. The flavour is fixed first,
 * then the static instance references, crash and screen helpers, and the device id. After that
 * come the directory paths, analytics, the settings snapshot, the notification channels, the
 * purchases object, the editor connection and the pack unpacking. The static path fields are null
 * until initDirs runs, and the static helpers below build file names from them. AppSettings is a
 * snapshot that updateSettings replaces whole rather than changes, so a reader that holds an old
 * one keeps consistent values.
 */
package ru.prinoto.stickman;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.amplitude.api.Amplitude;
import com.example.subs3.IPurchases;
import com.example.subs3.PurchasesImpl;
import com.example.subs3.SubApp;
import com.google.gson.Gson;
import com.lansatro.animation2.BuildConfig;
import com.lansatro.animation2.R;
import com.lansatro.commons.utils.BuildType;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.commons.utils.StaticContextHolder;
import com.lansatro.commons.utils.analytics2.Analytics2;

import org.solovyev.android.checkout.Billing;
import org.solovyev.android.checkout.PurchaseVerifier;

import ru.prinoto.stickman.editor2.connections.EditorSettings;
import ru.prinoto.stickman.editor2.connections.IPurchase;
import ru.prinoto.stickman.editor2.connections.SceneConnection;
import ru.prinoto.stickman.editor2.help.EditorHelpDialog;
import ru.prinoto.stickman.features.landing.onboarding.Onboarding;
import ru.prinoto.stickman.units.manifest.Manifest;
import ru.prinoto.stickman.utils.Crash;
import ru.prinoto.stickman.utils.IntentConnections;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;

import utils.DimenUtils;

/**
 * The Application: it fixes the program's directories, reads the settings and creates the shared
 * parts (purchases) before any screen starts. It is the subs3 sample's SubApp, so the sample's screens
 * share its purchase store and billing client.
 */
public class StickmanApp extends SubApp {

    /**
     * sInstance and instance are the same object, both set in onCreate and null before it; vibrate
     * and getDemos read sInstance.
     */
    public static StickmanApp sInstance;
    public static StickmanApp instance;

    public final Session session = new Session();
    public final Onboarding onboarding = new Onboarding();

    public static final Gson sGson = new Gson();
    /**
     * Both names refer to the one Gson object.
     */
    public static final Gson gson = sGson;

    /**
     * Keeps this text when ANDROID_ID is null or empty; PurchaseDatabase stores whatever it holds
     * in each row.
     */
    public static String sAndroidId = "<unknown>";

    /**
     * The settings default to index 1, "on".
     */
    public static final String[] ONION_MODES = {"off", "on", "always"};

    public static String APP_DIR;
    /**
     * Null until initDirs runs; Session.isValid returns false while it is null.
     */
    public static String SAVED_DIR;
    public static String AUTOSAVED;
    public static String CLIPS;
    public static String CUSTOM_ITEMS_DIR;
    public static String CUSTOM_BG_DIR;
    public static String CUSTOM_BG_DIR_RO;
    public static String PACKS_DIR;
    public static String PACKS_SRC_DIR;
    public static String MUSIC;
    public static String EXTERNAL_UTIL;
    public static String EXTERNAL_MOVIES_DIR;
    public static String EXPORTED_ITEMS;
    public static String BACKUP_SAVED_DIR;
    public static String backupDirPath;
    public static String INTERNAL_UTIL;
    public static String INTERNAL_UTIL_1;
    public static String INTERNAL_UTIL_2;
    public static String INTERNAL_TEMP_GENERATE;
    public static String fontsDir;
    public static String backgroundsDir;

    private static final String DEMOS = "demos";

    /**
     * Null until the first updateSettings call, which onCreate makes.
     */
    private static AppSettings sSettings;

    private IPurchases mPurchases;

    /**
     * Made on the first getBilling call.
     */
    private Billing mBilling;

    public static class AppSettings {
        public static final String[] ONION_MODES = StickmanApp.ONION_MODES;

        // the speeds of SceneConfig.Speed, slowest first, by their in-between frame counts
        public final int[] INTERFRAMES_NUMBER = {108, 36, 24, 16, 9, 5, 0};
        /**
         * Index by index this matches INTERFRAMES_NUMBER, so both arrays must keep the same seven
         * entries in the same order.
         */
        public final String[] mSpeedNames = {"Slow motion", "Slow", "Normal", "Fast", "Faster", "Fastest", "No interpolation"};

        public boolean mShowChunks;
        public boolean mVibrate;
        public boolean mFullScreen;
        public boolean mShowGrid;
        public boolean mShowBg;
        public boolean mUseDoubleClick;
        public boolean mShowCamera;
        public boolean mKidsMode;
        public boolean mHighQualityVideo;
        public boolean mBb;
        public boolean mShowTips;
        public boolean mUnlimitedFrames;
        public int mSkeletonColor;
        public String mOnion;

        /**
         * Each read supplies the default used when the key was never saved.
         */
        void load(SharedPreferences p) {
            mShowBg = p.getBoolean("showbgPref", true);
            mShowGrid = p.getBoolean("showGridPref", false);
            mShowCamera = p.getBoolean("showCamera", true);
            mShowChunks = p.getBoolean("show_chunks", true);
            mShowTips = p.getBoolean("show_tips", true);
            mHighQualityVideo = p.getBoolean("high_video_quality", false);
            mVibrate = p.getBoolean("vibroPref", true);
            mFullScreen = p.getBoolean("fullScreen", false);
            mBb = p.getBoolean("bbPref", false);
            mUseDoubleClick = p.getBoolean("doubleClick", false);
            mKidsMode = p.getBoolean("kidsMode", false);
            mUnlimitedFrames = p.getBoolean("unlimitedFrames", false);
            mOnion = p.getString("onion", ONION_MODES[1]);
            String color = p.getString("skeletonPref", null);
            // The colour is saved as the decimal text of an int; missing or empty text gives red,
            // and text that is not a number throws NumberFormatException.
            mSkeletonColor = TextUtils.isEmpty(color) ? Color.RED : Integer.parseInt(color);
        }

        public void setUnlimitedFrames(boolean unlimited) {
            // This changes only this snapshot; nothing is written to the preferences.
            mUnlimitedFrames = unlimited;
        }
    }

    @Override
    public void onCreate() {
        // the flavour first: FeatureFlags and the age and report checks read it
        BuildType.init(BuildConfig.FLAVOR);
        super.onCreate();
        // Set before any call below that may reach the static helpers through sInstance.
        sInstance = this;
        instance = this;
        StaticContextHolder.mCtx = this;
        Crash.initCrashReporting(this);
        ScrProps.initialize(this);
        DimenUtils.init(this);

        // ANDROID_ID can be null or empty, and in that case the placeholder stays.
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(androidId)) {
            sAndroidId = androidId;
        }

        // The paths must exist before anything reads them, including the pack unpacking started at
        // the end of onCreate.
        initDirs();
        Analytics2.init(this, "");
        updateSettings();
        createNotificationChannels();
        // launchPurchase starts an activity from the application context, which has no task of its
        // own, hence FLAG_ACTIVITY_NEW_TASK.
        PurchasesImpl purchases = new PurchasesImpl(getBillingClientLifecycle());
        purchases.launchPurchase = () -> startActivity(IntentConnections.purchase(this).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        mPurchases = purchases;
        // This runs after mPurchases is set, because the IPurchase below reads it on every
        // isUnlocked call.
        connectEditors();
        // Fire and forget: success is ignored, errors are only printed, and the subscription is
        // never disposed.
        ExternalPack.scheduleInitialUnpacking().subscribe(ok -> { }, Throwable::printStackTrace);
    }

    /**
     * The export and upload notifications post to the channels "ongoing" (progress) and "ready" (done,
     * with the beep that their builders name); from Android 8 on a notification shows only on a channel
     * that exists.
     */
    private void createNotificationChannels() {
        // Channels exist only from API 26; on older systems the notifications need none.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationChannel ready = new NotificationChannel("ready", getString(R.string.ready), NotificationManager.IMPORTANCE_DEFAULT);
        // The sound is the raw beep resource, addressed by an android.resource URI, with default
        // audio attributes.
        ready.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.s_beep), null);
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(ready);
        // Low importance lets progress notifications show without sound.
        manager.createNotificationChannel(new NotificationChannel("ongoing", getString(R.string.ongoing), NotificationManager.IMPORTANCE_LOW));
    }

    /**
     * The item and drawing editors reach the program through SceneConnection.
     */
    private void connectEditors() {
        SceneConnection connection = SceneConnection.instance();
        connection.currentScene = SceneManager.getInstance();
        // The pack name is ignored; every request reloads the custom packs and exposes only
        // completion.
        connection.manifest = name -> Manifest.getInstance().requestReloadCustomPack().ignoreElement();
        connection.dialogs = activity -> new EditorHelpDialog().show(activity.getSupportFragmentManager(), "help");
        connection.settings = new EditorSettings() {
            @Override
            public Intent getSettingsIntent() {
                // The name is fully qualified because Settings here would mean
                // android.provider.Settings, imported above.
                return new Intent(StickmanApp.this, ru.prinoto.stickman.features.settings.Settings.class);
            }
        };
        connection.purchase = new IPurchase() {
            @Override
            public void launchPurchaseActivity(@Nonnull Context activity) {
                // This uses the caller's context, so unlike launchPurchase it adds no NEW_TASK
                // flag.
                activity.startActivity(IntentConnections.purchase(activity));
            }

            @Override
            public boolean isUnlocked() {
                // This blocks until the entitlement for all perks is known.
                return mPurchases.isEntitledToBlocking(IPurchases.AVAILABLE_PERKS.ALL);
            }
        };
    }

    private void initDirs() {
        String internal = getFilesDir().getAbsolutePath();
        APP_DIR = Environment.getExternalStorageDirectory() + "/AnimatingTouch";
        CUSTOM_ITEMS_DIR = APP_DIR;
        SAVED_DIR = APP_DIR + "/saved";
        AUTOSAVED = APP_DIR + "/autosaved";
        // Clips live in a private app directory from getDir, not under APP_DIR.
        CLIPS = getDir("clips", MODE_PRIVATE).getAbsolutePath();
        CUSTOM_BG_DIR = APP_DIR + "/backgrounds";
        MUSIC = APP_DIR + "/music";
        EXTERNAL_UTIL = APP_DIR + "/util";
        EXTERNAL_MOVIES_DIR = APP_DIR + "/movies";
        EXPORTED_ITEMS = APP_DIR + "/exported";
        BACKUP_SAVED_DIR = APP_DIR + "/BACKUP";
        backupDirPath = BACKUP_SAVED_DIR;
        PACKS_DIR = internal + "/packs";
        PACKS_SRC_DIR = internal + "/packs_src";
        CUSTOM_BG_DIR_RO = internal + "/backgrounds";
        backgroundsDir = CUSTOM_BG_DIR_RO;
        fontsDir = internal + "/fonts";
        INTERNAL_UTIL = internal + "/util";
        INTERNAL_UTIL_1 = internal + "/util1";
        INTERNAL_UTIL_2 = internal + "/util2";
        INTERNAL_TEMP_GENERATE = internal + "/generate";
        // mkdirs leaves existing folders alone, and its failures are ignored; Session.isValid
        // therefore checks on its own that the saved folder exists and is writable.
        for (String dir : Arrays.asList(SAVED_DIR, AUTOSAVED, CLIPS, CUSTOM_BG_DIR, MUSIC, EXTERNAL_UTIL,
                EXTERNAL_MOVIES_DIR, EXPORTED_ITEMS, BACKUP_SAVED_DIR, PACKS_DIR, PACKS_SRC_DIR,
                CUSTOM_BG_DIR_RO, fontsDir, INTERNAL_UTIL, INTERNAL_UTIL_1, INTERNAL_UTIL_2, INTERNAL_TEMP_GENERATE)) {
            new File(dir).mkdirs();
        }
    }

    public static StickmanApp get(Context context) {
        // Throws ClassCastException if the application object is not a StickmanApp.
        return (StickmanApp) context.getApplicationContext();
    }

    public static AppSettings getSettings() {
        return sSettings;
    }

    /**
     * The new snapshot is fully loaded before it replaces the old one, so getSettings never
     * returns a half-read object.
     */
    public void updateSettings() {
        AppSettings settings = new AppSettings();
        settings.load(PreferenceManager.getDefaultSharedPreferences(this));
        sSettings = settings;
    }

    public IPurchases getPurchases() {
        return mPurchases;
    }

    /**
     * The Checkout library's billing, made on first use. Checkout insists on a non-empty key, but
     * there is no public key to check signatures with, so no purchase it reports verifies.
     */
    public Billing getBilling() {
        if (mBilling == null) {
            mBilling = new Billing(this, new Billing.DefaultConfiguration() {
                @Override
                public String getPublicKey() {
                    return "none";
                }

                @Override
                public PurchaseVerifier getPurchaseVerifier() {
                    return (purchases, listener) -> listener.onSuccess(new ArrayList<>());
                }
            });
        }
        return mBilling;
    }

    public void setAnalytics(boolean enabled) {
        // apply writes the flag in the background; the analytics opt-out is the inverse of
        // enabled.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("analytics", enabled).apply();
        Amplitude.getInstance().setOptOut(!enabled);
    }

    public void setCrashReporting(boolean enabled) {
        // This only stores the flag; nothing here changes crash reporting at once.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("crash_reporting", enabled).apply();
    }

    public static void vibrate(int ms) {
        // This throws NullPointerException if called before onCreate sets sInstance.
        Vibrator v = (Vibrator) sInstance.getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null && v.hasVibrator()) {
            // VibrationEffect exists from API 26; older systems take the plain duration.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                v.vibrate(ms);
            }
        }
    }

    /** The archive of a saved scene; the name may come with or without ".ats". */
    public static String getSaveArchiveName(String name) {
        // "walk" becomes SAVED_DIR/walk.ats, and "walk.ats" is used as it is.
        return SAVED_DIR + "/" + (name.endsWith(".ats") ? name : name + ".ats");
    }

    public static String getVideoForName(String name) {
        // The name is given without an extension.
        return EXTERNAL_MOVIES_DIR + "/" + name + ".mp4";
    }

    public static String getGifForName(String name) {
        return EXTERNAL_MOVIES_DIR + "/" + name + ".gif";
    }

    public static File getCustomItemsDir() {
        return new File(CUSTOM_ITEMS_DIR);
    }

    /** Items of the installed packs: one folder per pack, its items under "items/". */
    public static File getCustomROItemsDir() {
        return new File(PACKS_DIR);
    }

    /** The demo scenes shipped in the assets, by their file names in the saved dir. */
    public static Set<String> getDemos() {
        try {
            // A listing failure gives an empty set, so copyDemosIfNeeded then copies nothing.
            return new HashSet<>(Arrays.asList(sInstance.getAssets().list(DEMOS)));
        } catch (IOException e) {
            return new HashSet<>();
        }
    }

    public static void copyDemosIfNeeded() throws IOException {
        for (String demo : getDemos()) {
            File dest = new File(SAVED_DIR, demo);
            // A demo already in the saved folder is left as it is, so the user's edits to it
            // survive; a copy failure throws and stops the remaining copies.
            if (!dest.exists()) {
                IOUtils.copyFromAssets(sInstance.getAssets(), DEMOS + "/" + demo, dest.getAbsolutePath());
            }
        }
    }
}
