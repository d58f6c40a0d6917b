/*
 * Build and startup switches read across the app. Most are constants, while USE_FEATURE_SHARE,
 * USE_AUDIO and USE_VOICE_REC are computed when the interface is initialized; USE_VOICE_REC needs
 * StickmanApp.sInstance to be set by then.
 */
package ru.prinoto.stickman;

import android.content.pm.PackageManager;

import com.lansatro.commons.utils.BuildType;

public interface FeatureFlags {


    boolean DEBUG_DRAW_BB = false;
    boolean IRRATIONAL_PURCHASE = false;

    boolean NO_ANNUAL = true;

    // Target 64 bits lib if possible
    boolean PREFER_64BIT_LIBS = false;

    boolean USE_FEATURE_SHARE = BuildType.isGplayFree() || BuildType.isGPlayPaid();

    boolean USE_FEATURE_RECORD_VOICE = true;

    boolean USE_AUDIO = !BuildType.isAmazon();

    boolean USE_VOICE_REC =
        StickmanApp.sInstance.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);

    boolean REWARDED_VIDEO_OFFER = false;
    boolean INITIAL_SALE_OFFER = false;

    boolean SUBSCRIPTION_MODEL = true;

    boolean TRY_HANDLE_MISSING_PACKS = true;

}
