/*
 * Full-screen preview host. On creation it picks either the variable-speed preview or the simple
 * preview, builds the matching presenter and fragment, adds the fragment to the container and asks
 * the presenter to generate the movie. Intent extras choose the mode, frame range, auto-exit and
 * ad hiding. For the simple preview it also decides whether to load an interstitial. When playback
 * finishes naturally, an EventBus event received only while resumed, the activity either closes or
 * shows that interstitial.
 */
package ru.prinoto.stickman.features.preview;

import android.os.Bundle;

import com.appodeal.ads.R;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.prinoto.stickman.CartoonStage;
import ru.prinoto.stickman.InterstitialCallback;
import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.editor2.BaseActivity;
import ru.prinoto.stickman.features.audio.AudioManager;
import ru.prinoto.stickman.features.preview.events.OnPlaybackFinishedNaturallyEvent;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.SceneUndoManager;
import ru.prinoto.stickman.utils.AdsUtils;

public class FullPreviewActivity extends BaseActivity {

    private static final String TAG = "FullPreview";

    public static final String EXTRA_END = "end_index";
    public static final String EXTRA_START = "start_index";
    public static final String EXTRA_AUTOEXIT = "autoexit";
    public static final String EXTRA_NOADS = "no_ads";
    public static final String EXTRA_VARSPEEDS = "varspeeds";

    private boolean mAutoExit = false;
    private boolean mTryInterstitial = false;
    private boolean DEBUG_FORCE_INTERSTITIAL = false;

    private SimplePreviewPresenter mSimplePreviewPresenter;
    private SimplePreviewFragment mSimplePreviewFragment;

    private VarSpeedPresenter mVarSpeedPresenter;
    private VarSpeedFragment mVarSpeedFragment;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(com.lansatro.animation2.R.layout.preview_activity_container);

        // A scene with one frame or none has nothing to play, so the activity closes before
        // building anything.
        if (SceneManager.getInstance().getCurrentScene().getFramesNumber() <= 1) {
            finish();
            return;
        }

        CartoonStage stage = CartoonStage.defaultStage();

        boolean useVarspeeds = getIntent().getBooleanExtra(EXTRA_VARSPEEDS, false);
        if (useVarspeeds) {
            showVarSpeed(stage);
        } else {

            // Ads are hidden when AdsUtils says so, or when the intent asks for no ads or for
            // auto-exit.
            boolean noAds = AdsUtils.hideAds() ||
                    getIntent().getBooleanExtra(EXTRA_NOADS, false) ||
                    getIntent().getBooleanExtra(EXTRA_AUTOEXIT, false);

            //--------------- make interstitial decision ---------------------------------------------

            boolean tryInterstitial = DEBUG_FORCE_INTERSTITIAL
                    || AdsUtils.shouldLoadInterstitial();

            // When an interstitial is tried, false is passed, so the ads fragment is used even if
            // noAds is true.
            if (tryInterstitial) {
                showSimplePreview(stage, false);

                InterstitialCallback.init(this);
                InterstitialCallback.doLoadInterstitial(this);

                // Remembered so that the finish event and onDestroy only touch the interstitial
                // when it was set up here.
                mTryInterstitial = true;
            } else {
                showSimplePreview(stage, noAds);
            }
        }
    }

    @Override
    protected void onStart() {
        // Any failure in the framework's onStart is printed, and the activity closes instead of
        // crashing.
        try {
            super.onStart();
        } catch (Throwable t) {
            t.printStackTrace();
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mTryInterstitial)
            InterstitialCallback.onDestroy(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnPlaybackFinishedNaturallyEvent event) {
        // Auto-exit previews close as soon as playback ends and never show an interstitial.
        if (mAutoExit) {
            finish();
            return;
        }

        // Shown only if it was requested at creation, the ads policy still allows it now, and it
        // has finished loading.
        boolean ask = mTryInterstitial && AdsUtils.shouldLoadInterstitial() && InterstitialCallback.isInterstitialLoaded();

        if (DEBUG_FORCE_INTERSTITIAL || ask) {
            InterstitialCallback.showInterstitial(this);
            AdsUtils.onInterstitialShown(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration lasts only while resumed, so finish events posted while paused are not
        // delivered.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    /**
     * The empty override does not call super, so nothing, fragment state included, is saved for
     * recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onBackPressed() {
        // Leaving the preview asks the current scene's undo manager to roll back its SPEED_EFFECTS
        // changes before closing.
        SceneManager.getInstance().getCurrentScene()
                .getUndoManager()
                .rollback(SceneUndoManager.WHAT.SPEED_EFFECTS);
        super.onBackPressed();
    }

    private void showVarSpeed(CartoonStage stage) {
        mVarSpeedPresenter = new VarSpeedPresenter(stage);
        mVarSpeedFragment = VarSpeedFragment.getInstance(mVarSpeedPresenter);

        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.container, mVarSpeedFragment)
                .commit();

        // Generation starts right away; commit only schedules the fragment to be added.
        mVarSpeedPresenter.onGenerateRequested();
    }

    private void showSimplePreview(CartoonStage stage, boolean noAds) {
        // Auto-exit is read only on this path, so the variable-speed preview never closes by
        // itself.
        mAutoExit = getIntent().getBooleanExtra(EXTRA_AUTOEXIT, false);

        Scene scene = SceneManager.getInstance().getCurrentScene();
        int start = getIntent().getIntExtra(EXTRA_START, 0);
        // The defaults cover the whole current scene, from 0 to the frame count minus one.
        int end = getIntent().getIntExtra(EXTRA_END, scene.getFramesNumber() - 1);

        AudioManager aManager = AudioManager.getInstance();

        AbstractPreviewPresenter.IPlaybackCallback playbackCallback = new AbstractPreviewPresenter.IPlaybackCallback() {
            @Override
            public void onStarted(@Nonnull Scene playedScene, int startIndex) {
                // audio is taken from the current scene, not from the generated movie
                if (startIndex == 0) {
                    // Audio starts at time 0 only when playback begins at frame 0; resuming from a
                    // later frame starts no audio.
                    aManager.startAtTime(scene.mAudioData, 0, false);
                }
            }

            @Override
            public void onStopped() {
                // Any stop silences all audio, not just this scene's.
                aManager.stopAll();
            }
        };

        mSimplePreviewPresenter = new SimplePreviewPresenter(stage, start, end, playbackCallback);
        // noAds only chooses between the plain fragment and the one with a banner overlay.
        mSimplePreviewFragment = noAds ? SimplePreviewFragment.getInstance(mSimplePreviewPresenter) :
                SimplePreviewAdsFragment.getInstance(mSimplePreviewPresenter);

        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.container, mSimplePreviewFragment)
                .commit();

        mSimplePreviewPresenter.onGenerateRequested();
    }
}
