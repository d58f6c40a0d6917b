/*
 * Runs the stickman animation editor screen: it binds the layout with ButterKnife, routes every
 * button tap through one onClick switch, and turns taps into frame navigation, panel changes,
 * saving, export, playback and launches of the sound, background, camera and speed screens. All
 * work acts on mCurrentScene, a cached reference to the SceneManager singleton's current scene,
 * and most paths end in updateWidgets, which refreshes the panels, the canvas and the undo and
 * play buttons. EventBus messages are handled only between onStart and onStop, and the RxJava
 * autosave and save subscriptions are gathered in mDisposables and cleared on stop. Setup that
 * needs measured views (container margins, tutorial start, sizing an empty scene) waits for the
 * first global layout pass. addFrame, deleteSelectedFrames, pasteFrames and the scene-props,
 * background, camera and speed flows commit an undo snapshot before they change the scene.
 */
package ru.prinoto.stickman.features.editor;

import ads.Trial;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.LiveData;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.example.subs3.IPurchases;
import com.google.common.base.Optional;
import com.google.inject.internal.Preconditions;
import com.lansatro.animation2.R;
import com.lansatro.commons.utils.BuildType;
import com.lansatro.commons.utils.CommonDialog;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.PrefUtils;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.commons.utils.UIUtils;
import com.lansatro.commons.utils.analytics2.Analytics2;
import com.lansatro.commons.utils.ui.FullscreenHint;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import javax.annotation.Nullable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.prinoto.stickman.CopyPasteBuffer;
import ru.prinoto.stickman.FeatureFlags;
import ru.prinoto.stickman.IRangeDialog;
import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.editor2.BaseActivity;
import ru.prinoto.stickman.editor2.events.UndoEvent;
import ru.prinoto.stickman.editor2.help.TipsList;
import ru.prinoto.stickman.features.audio.SoundMakerActivity;
import ru.prinoto.stickman.features.background.BgAnimatorActivity2;
import ru.prinoto.stickman.features.background.event.BgLoadedEvent;
import ru.prinoto.stickman.features.camera.CameraAnimatorActivity;
import ru.prinoto.stickman.features.editor.events.ScenePropsEvent;
import ru.prinoto.stickman.features.editor.events.UpdateEvent;
import ru.prinoto.stickman.features.editor.tutorials.MainTutorial;
import ru.prinoto.stickman.features.editor.widgets.StickmanView;
import ru.prinoto.stickman.features.editor.widgets.chunks.ChunksWidget;
import ru.prinoto.stickman.features.editor.widgets.presenters.SVPresenter;
import ru.prinoto.stickman.features.editor.widgets.presenters.StickmanViewDrawer;
import ru.prinoto.stickman.features.preview.FullPreviewActivity;
import ru.prinoto.stickman.features.settings.Settings;
import ru.prinoto.stickman.features.share.ShareFragment;
import ru.prinoto.stickman.tutorial.SeekBarHint;
import ru.prinoto.stickman.tutorial.TutorialEvent;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.SceneHelper;
import ru.prinoto.stickman.units.SceneOps;
import ru.prinoto.stickman.units.SceneSizes;
import ru.prinoto.stickman.units.SceneUndoManager;
import ru.prinoto.stickman.units.SpeechBubble;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.units.UnitsFactory;
import ru.prinoto.stickman.units.clip.CopyClip;
import ru.prinoto.stickman.units.manifest.Manifest;
import ru.prinoto.stickman.utils.AppRater2;
import ru.prinoto.stickman.utils.IntentConnections;
import ru.prinoto.stickman.utils.Monetization;
import ru.prinoto.stickman.widgets.AgeDialog;
import ru.prinoto.stickman.widgets.DualNavigation;
import ru.prinoto.stickman.widgets.SaleOfferButton;
import ru.prinoto.stickman.widgets.ScreenFlash;
import ru.prinoto.stickman.widgets.Tutorials;
import ru.prinoto.stickman.widgets.rangeops.Conditions;
import ru.prinoto.stickman.widgets.rangeops.VisualRangeOpsFragment;

import verticalrangebar.Bar;

public class MainEditor extends BaseActivity implements View.OnClickListener, IRangeDialog {

    /**
     * Log tag used by the save error handler in doSave.
     */
    private static final String TAG = "MainActivity";
    /**
     * Intent extra keys read through getIntent(): EXTRA_FIRST_LAUNCH drives isTutorial and is
     * reset to false after the play hint, and EXTRA_LAUNCH_DEMO starts playback directly from
     * onCreate.
     */
    public static final String EXTRA_FIRST_LAUNCH = "first_launch";
    public static final String EXTRA_LOAD_BG = "load_bg";
    public static final String EXTRA_LAUNCH_DEMO = "demo";

    /**
     * Built in onCreate from the current scene; it is attached to mStickmanView in onResume and
     * detached in onPause, so it only holds the view while the screen is in the foreground.
     */
    private SVPresenter mSVPresenter;
    /**
     * Default shared preferences; onSavedSuccess stores the most recent save name under
     * "lastSaved".
     */
    private SharedPreferences mPrefs;

    /**
     * Created only by the layout listener when isTutorial is true; onNextFramePressed calls it
     * only under the same check, after that first layout pass.
     */
    private MainTutorial mTutorial;

    // Views
    @BindView(R.id.main_tools)
    public Panels mPanels;

    /**
     * Canvas for the current frame; each change of the current index is reported to it through
     * onFrameChanged(old, new), and passing the same index twice refreshes it without a
     * transition.
     */
    @BindView(R.id.scene_view)
    public StickmanView mStickmanView;

    @BindView(R.id.fragment_cont)
    public FrameLayout mFragmentCont;

    @BindView(R.id.drawer_layout)
    public DrawerLayout mDrawerLayout;

    @BindView(R.id.controls)
    public LinearLayout mControls;

    @BindView(R.id.main_btn_undo)
    public Button mUndoBtn;

    @BindView(R.id.main_btn_insert)
    public Button mInsert;

    @BindView(R.id.main_btn_play)
    public Button mAnimate;

    @BindView(R.id.main_btn_props)
    public Button mEdit;

    @BindView(R.id.main_btn_frame)
    public Button mFrames;

    @BindView(R.id.main_btn_nav)
    public ImageButton mNavBtn;

    /**
     * Holds both the frames seek bar and the range bar; switchNavType chooses which one is active,
     * and update(scene) refreshes it after frames change.
     */
    @BindView(R.id.dual_nav)
    public DualNavigation mDualNav;

    /**
     * Overlay used by triggerHint; the back key hides it before doing anything else.
     */
    @BindView(R.id.fs_hint)
    public FullscreenHint mFullscreenHint;

    @BindView(R.id.main_sidebar_save)
    public Button mSidebarSave;
    @BindView(R.id.main_sidebar_props)
    public Button mSidebarSceneProps;
    @BindView(R.id.main_sidebar_settings)
    public Button mSidebarSettings;
    @BindView(R.id.main_sidebar_export)
    public Button mSidebarStepShare;
    @BindView(R.id.main_sidebar_audio)
    public Button mAddAudio;
    @BindView(R.id.main_sidebar_bg)
    public Button mBackground;
    @BindView(R.id.main_sidebar_camera)
    public Button mCamera;
    @BindView(R.id.main_sidebar_varspeeds)
    public Button mVarSpeeds;
    @BindView(R.id.main_sidebar_constr)
    public Button mSidebarConstr;
    @BindView(R.id.main_sidebar_tutorials)
    public Button mHelp;
    /**
     * Its visibility is computed in onSceneLoaded from two LiveData values together with the
     * tutorial flag and the chunks setting.
     */
    @BindView(R.id.main_chunks)
    public ChunksWidget mChunksWidget;
    @BindView(R.id.main_sidebar_promo)
    public SaleOfferButton mPromo;
    @BindView(R.id.main_sidebar_buy)
    public Button mBuy;
    @BindView(R.id.main_sidebar_chunks)
    public Button mChunksDebug;

    /**
     * Made visible and started at a screen point: blue after frames are added, red after a single
     * frame is deleted, orange from flashView.
     */
    @BindView(R.id.scr_flash)
    public ScreenFlash mFlash;

    /**
     * Its width is subtracted from the screen width when an empty or onboarding scene is sized in
     * the layout listener.
     */
    @BindView(R.id.seekbar_margin)
    public View mFramesContainer;

    /**
     * Created in onCreate and registered once by scheduleUpdateControls; it unregisters itself on
     * its first callback, so its body runs once.
     */
    private GlobalLayoutListener mListener;

    private SceneManager mSceneManager = SceneManager.getInstance();
    /**
     * Cached at construction; later code reads this reference, and only onSceneLoaded refreshes it
     * from SceneManager.
     */
    private Scene mCurrentScene = mSceneManager.getCurrentScene();

    /**
     * When true, onPlayClicked treats playback as a first run without ads, and the layout pass
     * resizes, rescales and relabels the scene.
     */
    private boolean mOnboardingMode = false;

    /**
     * Holds the autosave and save subscriptions; onStop clears them, so results that arrive after
     * the screen stops are dropped.
     */
    private CompositeDisposable mDisposables = new CompositeDisposable();

    /**
     * When the autosaver declines, the callbacks run at once on the calling thread. Otherwise a
     * thumbnail is rendered here, the autosave runs, and the callbacks run on the main thread only
     * after it succeeds, following a toast. On error only the stack trace is printed and the
     * callbacks never run. Every caller in this class passes no callbacks.
     */
    private void autosaveMaybe(Runnable... callbacks) {
        if (!SceneManager.getInstance().mAutosaver.canAutosave(mCurrentScene)) {
            for (Runnable callback : callbacks) {
                callback.run();
            }
            return;
        }
        // pairOfThumbs yields two bitmaps; doSave uses index 0 as the thumbnail and index 1 as the
        // preview.
        Bitmap thumb = StickmanViewDrawer.pairOfThumbs(mCurrentScene)[0];
        Disposable d = SceneManager.getInstance().autosaveMaybe(thumb).observeOn(
                AndroidSchedulers.mainThread()).subscribe(f -> {
            UIUtils.niceToast(this, getString(R.string.autosaved), Toast.LENGTH_SHORT, UIUtils.TOAST_KIND.INFO);
            for (Runnable callback : callbacks) {
                callback.run();
            }
        }, Throwable::printStackTrace);
        mDisposables.add(d);
    }

    /**
     * Posts the callback 250 ms later on a Handler for the current thread's looper; the sound,
     * background and camera screens open this way, after the drawer has been told to close or an
     * undo snapshot has been committed.
     */
    private void delayedTransition(Runnable callback) {
        Handler h = new Handler();
        h.postDelayed(callback, 250);
    }

    /**
     * Thumbnails are rendered here on the calling thread, and the file write runs in the task
     * scheduled by Manifest. The task swaps spaces for underscores ("my scene" becomes "my_scene")
     * and writes that name into the scene and its metadata with the current time.
     */
    private void doSave(String name, int startIndex, int endIndex) {
        Bitmap[] thumbs = StickmanViewDrawer.pairOfThumbs(mCurrentScene);

        Callable<String> task = () -> {
            String saveName = name.replace(' ', '_');
            mCurrentScene.mLastSavedName = saveName;
            mCurrentScene.mMetadata.mName = saveName;
            mCurrentScene.mMetadata.mCreatedAt = System.currentTimeMillis();

            SceneHelper.SaveConfig config = new SceneHelper.SaveConfig();
            config.thumb = thumbs[0];
            config.preview = thumbs[1];
            config.skipAudio = false;
            config.startIndex = startIndex;
            config.endIndex = endIndex;
            // Chunk data is skipped for a partial save: with 10 frames (lastIndex 9), saving 0..9
            // keeps chunks, while 2..9 or 0..5 skips them.
            config.skipChunks = startIndex != 0 || endIndex != mCurrentScene.lastIndex();

            SceneHelper.performSave(mCurrentScene, saveName, config);
            return saveName;
        };

        // Results come back on the main thread: success goes to onSavedSuccess with the final
        // name, and failure is logged and shows a generic error toast.
        Disposable d = Manifest.getInstance().schedule(task).observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onSavedSuccess, e -> {
                    Log.e(TAG, "Saving", e);
                    Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
                });
        mDisposables.add(d);
    }

    /**
     * The callback runs synchronously only when the scene has at least n frames; otherwise a toast
     * asks for more frames and the callback is dropped. For example, with n = 2 a one-frame scene
     * never plays.
     */
    private void ensureFramesNumber(int n, Runnable callback) {
        if (mCurrentScene.getFramesNumber() >= n) {
            callback.run();
        } else {
            UIUtils.niceToast(R.string.warning_add_more_frames, UIUtils.TOAST_KIND.INFO);
        }
    }

    /**
     * Takes the position of the seek bar's active point, so callers update mDualNav first and the
     * flash lands on the new frame.
     */
    private void flashActiveFrame(boolean add) {
        mFlash.setVisibility(View.VISIBLE);
        int[] loc = mDualNav.mSeekBar.activePointPosition();
        mFlash.start(loc[0], loc[1], add ? ScreenFlash.TYPE.BLUE : ScreenFlash.TYPE.RED);
    }

    /**
     * Flashes at the view's centre in screen coordinates: a 40x60 view at (100, 200) flashes at
     * (120, 230).
     */
    private void flashView(View v) {
        mFlash.setVisibility(View.VISIBLE);
        int[] loc = new int[2];
        v.getLocationOnScreen(loc);
        loc[0] += v.getWidth() / 2;
        loc[1] += v.getHeight() / 2;
        mFlash.start(loc[0], loc[1], ScreenFlash.TYPE.ORANGE);
    }

    private Frame frame() {
        return mCurrentScene.currentFrame();
    }

    /**
     * Read from the intent on every call; onPlayClicked sets the extra to false before recreate(),
     * so the recreated screen leaves tutorial mode.
     */
    private boolean isTutorial() {
        return getIntent().getBooleanExtra(EXTRA_FIRST_LAUNCH, false);
    }

    /**
     * Blocking entitlement check on the calling thread; export calls it from a click handler.
     */
    private boolean isUnlocked() {
        return StickmanApp.sInstance.getPurchases().isEntitledToBlocking(IPurchases.AVAILABLE_PERKS.ALL);
    }

    /**
     * Toggles the frame panel: hides every panel if it is showing, otherwise shows it.
     */
    private void onEditFrameButtonClicked() {
        if (mPanels.currentPanel() == Panels.PANEL.FRAME) {
            mPanels.show(Panels.PANEL.NO);
        } else {
            mPanels.show(Panels.PANEL.FRAME);
        }
    }

    /**
     * A second tap while the present-units or unit panel is showing hides all panels. Opening
     * starts with the present-units panel, and updateUnitPanelIfShown then switches to unit
     * properties if a unit is selected.
     */
    private void onEditUnitButtonClicked() {
        Panels.PANEL currentPanel = mPanels.currentPanel();
        if (currentPanel == Panels.PANEL.PRESENT || currentPanel == Panels.PANEL.UNIT) {
            // one of panels is shown
            mPanels.hideAll();
        } else {
            mPanels.show(Panels.PANEL.PRESENT);
            updateUnitPanelIfShown();
        }

        mDualNav.update(mCurrentScene);
    }

    /**
     * Changes with byUser false are ignored here. The old index is read before setFrame so the
     * view receives the transition from old to new.
     */
    private void onNewFrameSelected(boolean byUser, int newFrameIndex) {
        if (!byUser) {
            return;
        }
        int oldFrameIndex = mCurrentScene.getCurrentIndex();
        mCurrentScene.setFrame(newFrameIndex);
        mStickmanView.onFrameChanged(oldFrameIndex, newFrameIndex);
        mChunksWidget.onFrameSelected(mCurrentScene);

        updateWidgets();
        mPanels.update(Panels.PANEL.FRAME);
    }

    /**
     * At the last frame this appends a frame; it commits no undo snapshot, unlike addFrame.
     * Otherwise it moves one frame forward.
     */
    private void onNextFramePressed() {
        if (mCurrentScene.isEnd()) {
            // ADD NEW FRAME
            if (BuildType.isAmazon() && mCurrentScene.getFramesNumber() >= mCurrentScene.mConfig.mMaxFrames) {
                startActivity(IntentConnections.purchase(this));
            } else {
                mCurrentScene.addFrame();
                mDualNav.update(mCurrentScene);
                // The view is told the move came from newFrameIndex - 1, so a scene that ends at
                // index 4 reports 4 to 5.
                int newFrameIndex = mCurrentScene.getCurrentIndex();
                mStickmanView.onFrameChanged(newFrameIndex - 1, newFrameIndex);
                flashActiveFrame(true);

                // During the tutorial the new frame is neither autosaved nor followed by the
                // paid-export warning.
                if (!isTutorial()) {
                    autosaveMaybe();
                    Monetization.showPaidExportWarningMaybe(mCurrentScene, this);
                }
            }

        } else {
            // JUST NEXT
            int oldFrameIndex = mCurrentScene.getCurrentIndex();
            mCurrentScene.showNext();
            mStickmanView.onFrameChanged(oldFrameIndex, mCurrentScene.getCurrentIndex());

            // In the tutorial, moving forward notifies the tutorial instead of autosaving.
            if (isTutorial()) {
                mTutorial.onNextFrame(mCurrentScene);
            } else {
                autosaveMaybe();
            }
        }

        updateWidgets();
    }

    /**
     * A source tagged "passed_from_hint" marks a tap forwarded from a hint. Playback counts as a
     * first run for a hint tap, onboarding or the tutorial, and ads are suppressed on a first run
     * or during the no-ads trial.
     */
    private void onPlayClicked(View source) {
        boolean fromHint = "passed_from_hint".equals(source.getTag());

        boolean firstTime = fromHint || mOnboardingMode || isTutorial();
        boolean noAds = firstTime || Trial.isInTrialNoAds();

        startPlay(firstTime, noAds);

        // The tag is cleared so later ordinary taps on the same button are not treated as hint
        // taps.
        source.setTag(null);

        if (fromHint) {
            // One second after a hint-driven play, completion is recorded, the first-launch extra
            // is cleared and the activity is recreated, which leaves tutorial mode.
            new Handler().postDelayed(() -> {
                Analytics2.event("simple_tutorial_finished");
                PrefUtils.writeBoolean("simple_tutorial", true);
                getIntent().putExtra(EXTRA_FIRST_LAUNCH, false);
                recreate();
            }, 1000);
        }
    }

    private void onPrevFramePressed() {
        int oldFrameIndex = mCurrentScene.getCurrentIndex();

        // showPrevious reports whether the index moved; at the first frame the view is not
        // notified, but the widgets are still refreshed below.
        if (mCurrentScene.showPrevious()) {
            mStickmanView.onFrameChanged(oldFrameIndex, mCurrentScene.getCurrentIndex());
        }

        updateWidgets();
    }

    /**
     * With a range selected, the partial-save dialog opens preset to that range; otherwise the
     * whole scene, 0..lastIndex, goes straight to save.
     */
    private void onSaveRequested() {

        if (mCurrentScene.selectedRange().isRange()) {
            int start = mCurrentScene.selectedRange().start;
            int end = mCurrentScene.selectedRange().end;

            EditorDialogs.partialSave(mCurrentScene, this, (start1, end1) -> {
                save(start1, end1);
                return true;
            }, start, end).show(getSupportFragmentManager(), "save");

        } else {
            save(0, mCurrentScene.lastIndex());
        }
    }

    /**
     * Stores the name, sends a local "action_saved" broadcast to in-app receivers, shows the saved
     * name, and records analytics before a possible rating prompt.
     */
    private void onSavedSuccess(String saveName) {
        mPrefs.edit().putString("lastSaved", saveName).apply();

        Intent intent = new Intent("action_saved");
        LocalBroadcastManager.getInstance(getApplication()).sendBroadcast(intent);

        UIUtils.niceToast(getString(R.string.scene_was_saved_as) + "  " + saveName, UIUtils.TOAST_KIND.SUCCESS);

        Analytics2.userData().addScenesCreated();
        Analytics2.event("scene_saved", true);
        AppRater2.maybeOffer(this);
    }

    /**
     * Refreshes the cached scene and points the seek bar and chunks widget at it. Two observers
     * combine the chunks and panel LiveData, each reading the other's current value through
     * value(), so a change in either recomputes visibility. Chunks show only when chunk data says
     * shown, no panel is open, the screen is not in tutorial mode and the setting is on.
     */
    private void onSceneLoaded() {
        mCurrentScene = mSceneManager.getCurrentScene();
        mDualNav.mSeekBar.setScene(mCurrentScene);
        LiveData<Boolean> chunksLive = mChunksWidget.readFrom(mCurrentScene);
        LiveData<Boolean> panelLive = mPanels.mPanelShownLiveData;
        chunksLive.observe(this, chunksShown -> mChunksWidget.flipVisibility(
                chunksShown && !isTutorial()
                        && StickmanApp.getSettings().mShowChunks && !value(panelLive)));
        panelLive.observe(this, panelShown -> mChunksWidget.flipVisibility(!panelShown && !isTutorial()
                        && StickmanApp.getSettings().mShowChunks && value(chunksLive)
        ));
        updateWidgets();
        // Restarts the autosave countdown for the scene just loaded.
        SceneManager.getInstance().mAutosaver.scheduleNewAutosaveTime();
    }

    /**
     * Restores the latest undo snapshot; onClick calls updateWidgets after this, which also
     * refreshes the undo button.
     */
    private void onUndoButtonClicked() {
        mCurrentScene.getUndoManager().restore();
        mDualNav.update(mCurrentScene);
    }

    /**
     * Registers the one-shot layout listener only if the observer is still alive.
     */
    private void scheduleUpdateControls() {
        final View activityRootView = findViewById(android.R.id.content);
        ViewTreeObserver vto = activityRootView.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(mListener);
        }
    }

    /**
     * Every tap goes through onClick; long presses on play and save get their own handlers below.
     */
    private void setListeners() {
        mUndoBtn.setOnClickListener(this);
        mInsert.setOnClickListener(this);
        mAnimate.setOnClickListener(this);
        mEdit.setOnClickListener(this);
        mNavBtn.setOnClickListener(this);
        mFrames.setOnClickListener(this);

        TextView[] buttons = new TextView[]{
                mSidebarSave, mSidebarSceneProps, mSidebarSettings, mSidebarStepShare, mAddAudio,
                mBackground, mVarSpeeds, mSidebarConstr, mHelp, mCamera, mPromo, mBuy,
                mChunksDebug
        };
        for (TextView b : buttons) {
            b.setOnClickListener(this);
        }
        mChunksDebug.setVisibility(View.GONE);
        mAddAudio.setVisibility(FeatureFlags.USE_AUDIO ? View.VISIBLE : View.GONE);

        StickmanApp.sInstance.getPurchases()
                .isEntitledToLive(IPurchases.AVAILABLE_PERKS.ALL)
                .observe(this, isUnlocked -> {
                    // The buy button hides when the full entitlement is granted or on the paid
                    // build flag, and the LiveData keeps it in step with later purchase changes.
                    isUnlocked |= BuildType.isGPlayPaid();
                    mBuy.setVisibility(isUnlocked ? View.GONE : View.VISIBLE);
                });

        // Extra functionality
        mAnimate.setOnLongClickListener(v -> {
            // A long press on play needs at least two frames. A non-empty selection plays exactly
            // that range with the flag passed as hideNRG set to true; otherwise a dialog picks the
            // range and plays it with that flag false.
            ensureFramesNumber(2, () -> {
                if (!mCurrentScene.selectedRange().isEmpty()) {
                    // show only selected range
                    startPlay(false, true, mCurrentScene.selectedRange().start, mCurrentScene.selectedRange().end);
                } else {
                    // show dialog
                    EditorDialogs.partialPlay(mCurrentScene, this,
                            (startIndex, endIndex) -> {
                                startPlay(false, false, startIndex, endIndex);
                                return true;
                            }).show(getSupportFragmentManager(), "play");
                }
            });
            return true;
        });
        // partial save start index and end index
        mSidebarSave.setOnLongClickListener(v -> {
            // Unlike a tap, which asks only when a range is selected, a long press on save always
            // offers the range dialog, preset to the whole scene.
            ensureFramesNumber(2, () -> {
                EditorDialogs.partialSave(mCurrentScene, this, (start, end) -> {
                    save(start, end);
                    return true;
                }, 0, mCurrentScene.lastIndex()).show(getSupportFragmentManager(), "save");
            });
            return true;
        });
    }

    private void setVarSpeeds() {
        // The snapshot is taken before the preview screen opens in "varspeeds" mode, so the state
        // from before that screen stays in undo history.
        mCurrentScene.getUndoManager().commit(SceneUndoManager.WHAT.SPEED_EFFECTS);
        Intent i = new Intent(this, FullPreviewActivity.class);
        i.putExtra("varspeeds", true);
        startActivity(i);
    }

    /**
     * Wires the seek bar to the three navigation handlers: user selection, next and previous.
     */
    private DualNavigation setupFramesBar() {
        // Now fill SeekBar with timeline data
        mDualNav.setupFramesBar(mCurrentScene, (byUser, newFrameIndex) -> onNewFrameSelected(byUser, newFrameIndex),
                () -> onNextFramePressed(),
                () -> onPrevFramePressed());
        return mDualNav;
    }

    /**
     * Moving range pins stores the selection and posts an UpdateEvent, which comes back to
     * updateWidgets. A pin click only redraws the view at that index without changing the current
     * frame. Every pin uses the default colour, and a pin counts as selected when the frame it
     * maps to through pinToFrame is inside the selected range.
     */
    private DualNavigation setupRangeBar() {
        mDualNav.setupRangeBar(mCurrentScene, (startPinIndex, endPinIndex) -> {
            mCurrentScene.selectedRange().set(startPinIndex, endPinIndex);
            EventBus.getDefault().post(new UpdateEvent());
        }, (isSelectedClick, newIndex) -> mStickmanView.onFrameChanged(newIndex, newIndex),
                new Bar.IBgStyle() {
                    @Override
                    public int color(int i) {
                        return mDualNav.DEFAULT_PIN_COLOR;
                    }

                    @Override
                    public int color(String s) {
                        return mDualNav.DEFAULT_PIN_COLOR;
                    }

                    @Override
                    public boolean isSelected(int i) {
                        int frameIndex = DualNavigation.pinToFrame(mCurrentScene, i);
                        Frame f = mCurrentScene.getFrameByIndex(frameIndex);
                        return mCurrentScene.selectedRange().contains(f);
                    }
                });
        return mDualNav;
    }

    private void showSceneInfo() {
        UIUtils.niceToast("Number of frames - " + mCurrentScene.getFramesNumber(), UIUtils.TOAST_KIND.INFO);
    }

    /**
     * Commits a scene-props snapshot before applying size, speed (given as the number of
     * in-between frames) and the interpolation flag, then refreshes the viewport.
     */
    private void showScenePropsDialog() {
        EditorDialogs.showScenePropsDialog(mCurrentScene, this,
                (size, speed, noInterpolation) -> {
                    mCurrentScene.getUndoManager().commit(SceneUndoManager.WHAT.SCENE_PROPS);
                    mCurrentScene.mSize = size;
                    mCurrentScene.mConfig.setSpeedByInterframesNumber(speed);
                    mCurrentScene.mNoInterpolation = noInterpolation;
                    updateWidgets();
                    mStickmanView.updateViewportProps();
                });
    }

    /**
     * Plays the whole scene, from 0 to framesNumber - 1.
     */
    private void startPlay(boolean firstTime, boolean mustHideNRG) {
        startPlay(firstTime, mustHideNRG, 0, mCurrentScene.getFramesNumber() - 1);
    }

    /**
     * Acts only while the present-units or unit panel is showing: an active unit in the current
     * frame gets its properties panel, otherwise the present-units list is shown.
     */
    private void updateUnitPanelIfShown() {
        Panels.PANEL currentPanel = mPanels.currentPanel();

        Optional<Unit> current = mStickmanView.mStickmanPresenter.selectionPresenter().getActiveUnit(frame());

        if (currentPanel == Panels.PANEL.PRESENT || currentPanel == Panels.PANEL.UNIT) {
            if (current.isPresent()) {
                mPanels.showUnitPropertiesPanel(current.get());
            } else {
                mPanels.showPresentUnitsPanel();
            }
        }
    }

    /**
     * Treats a LiveData that has no value yet (null) as false.
     */
    private boolean value(LiveData<Boolean> b) {
        return b.getValue() == null ? false : b.getValue();
    }

    // Public methods

    public void addFrame() {
        // Same frame-limit rule as onNextFramePressed. Here an ALL_FRAMES snapshot is committed
        // first, and the view is given (new, new), so it redraws without a transition.
        if (BuildType.isAmazon() && mCurrentScene.getFramesNumber() >= mCurrentScene.mConfig.mMaxFrames) {
            startActivity(IntentConnections.purchase(this));
        } else {
            mCurrentScene.getUndoManager().commit(SceneUndoManager.WHAT.ALL_FRAMES);

            mCurrentScene.addFrame();

            int newFrameIndex = mCurrentScene.getCurrentIndex();
            mStickmanView.onFrameChanged(newFrameIndex, newFrameIndex);
            mDualNav.update(mCurrentScene);
            flashActiveFrame(true);
        }
    }

    public void addSound() {
        // Clears the scene's unit latch before leaving for the sound screen.
        mCurrentScene.getUnitLatch().clear();
        delayedTransition(() -> {
            Intent intent = new Intent(MainEditor.this, SoundMakerActivity.class);
            startActivity(intent);
        });
    }

    public void copyFrames() {
        // Copies the selected range into the shared buffer; the toast shows how many frames were
        // copied.
        mSceneManager.mCPBuffer.copyFrames(mCurrentScene, mCurrentScene.selectedRange().frames());
        UIUtils.niceToast(String.format(Locale.getDefault(),
                getString(R.string.copied_frames_into_buffer),
                mCurrentScene.selectedRange().frames().size()),
                UIUtils.TOAST_KIND.INFO);
    }

    public void deleteSelectedFrames() {
        // Does nothing when the scene refuses to delete the selection; otherwise it commits an
        // ALL_FRAMES snapshot first.
        if (!mCurrentScene.canDeleteSelection()) return;
        mCurrentScene.getUndoManager().commit(SceneUndoManager.WHAT.ALL_FRAMES);

        List<Frame> selection = mCurrentScene.selectedRange().frames();
        // The count is taken before removeFrames; the red flash plays only when exactly one frame
        // was removed.
        int framesNum = selection.size();
        mCurrentScene.removeFrames(selection);

        // Navigation returns to frames mode, and the view is redrawn at whatever index the scene
        // is on after the removal.
        mDualNav.switchNavType(mCurrentScene, DualNavigation.NAV_TYPE.FRAMES);
        int frameIndex = mCurrentScene.getCurrentIndex();
        mStickmanView.onFrameChanged(frameIndex, frameIndex);
        if (framesNum == 1) {
            flashActiveFrame(false);
        }
    }

    /**
     * Pastes without an undo commit, refreshes units in every frame of the scene, reports the
     * buffer's frame count and then clears the buffer; pasteFrames does not clear it.
     */
    public void doPasteFromBuffer() {
        CopyPasteBuffer buf = SceneManager.getInstance().mCPBuffer;
        buf.pasteFrames(mCurrentScene);
        for (Frame f : mCurrentScene.getFrames()) {
            f.updateUnits();
        }
        onFramesPasted(buf.framesInBuffer());
        buf.clear();
    }

    public void export() {
        // The paywall opens instead of export when the user lacks the entitlement, the
        // subscription model applies and the scene is long enough.
        if (!isUnlocked() && Monetization.isSubs() && Monetization.longEnoughForPaywall(mCurrentScene)) {
            startActivity(IntentConnections.purchase(this));
            return;
        }

        // An existing fragment tagged "export" blocks a second one; after that, two frames and an
        // age answer are required before the share fragment opens with that age.
        if (getSupportFragmentManager().findFragmentByTag("export") != null) {
            return; // prevent double opening on click
        }

        ensureFramesNumber(2, () -> {
            AgeDialog.ensureAge(this, age -> {
                ShareFragment.newInstance(age).show(getSupportFragmentManager(), "export");
            });
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK is ignored, and super is not called for it.
        if (resultCode != RESULT_OK) {
            return;
        }

        // For request code 42 the intent carries a unit name under "edited_bm", and that unit's
        // assets are reloaded; other codes go to super.
        if (requestCode == 42) {
            String unitName = data.getStringExtra("edited_bm");
            mCurrentScene.reloadAssetsForUnit(unitName);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // One dispatch for all bound buttons; updateWidgets runs after every tap, including taps
        // that start another activity.
        switch (view.getId()) {
            case R.id.main_btn_play:
                // Play autosaves first, then needs two frames before onPlayClicked runs with the
                // tapped view.
                autosaveMaybe();
                ensureFramesNumber(2, () -> onPlayClicked(view));
                break;
            case R.id.main_btn_undo:
                onUndoButtonClicked();
                break;
            case R.id.main_btn_insert:
                onItemButtonClicked();
                break;
            case R.id.main_sidebar_audio:
                mDrawerLayout.closeDrawer(Gravity.LEFT);
                ensureFramesNumber(2, this::addSound);
                break;
            case R.id.main_btn_props:
                onEditUnitButtonClicked();
                break;
            case R.id.main_btn_frame:
                onEditFrameButtonClicked();
                break;
            case R.id.main_btn_nav:
                mDrawerLayout.openDrawer(Gravity.LEFT);
                break;
            case R.id.main_sidebar_settings:
                Intent i = new Intent(this, Settings.class);
                startActivity(i);
                break;
            case R.id.main_sidebar_props:
                showScenePropsDialog();
                break;
            case R.id.main_sidebar_bg:
                mDrawerLayout.closeDrawer(Gravity.LEFT);
                autosaveMaybe();
                setBackground();
                break;
            case R.id.main_sidebar_camera:
                mDrawerLayout.closeDrawer(Gravity.LEFT);
                autosaveMaybe();
                setCamera();
                break;
            case R.id.main_sidebar_varspeeds:
                autosaveMaybe();
                mDrawerLayout.closeDrawer(Gravity.LEFT);
                ensureFramesNumber(3, this::setVarSpeeds);
                break;
            case R.id.main_sidebar_tutorials:
                Tutorials.showDialog(this);
                break;
            case R.id.main_sidebar_chunks:
                break;
            case R.id.main_sidebar_save:
                onSaveRequested();
                break;
            case R.id.main_sidebar_export:
                // The export checks run first; autosave and panel hiding follow whatever export
                // decided.
                export();
                autosaveMaybe();
                mPanels.hideAll();
                break;
            case R.id.main_sidebar_constr:
                startActivity(IntentConnections.itemsEditor(this));
                break;
            case R.id.main_sidebar_promo:
                startActivity(IntentConnections.purchase(this));
                break;
            case R.id.main_sidebar_buy:
                startActivity(IntentConnections.purchase(this));
                break;
        }

        updateWidgets();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: views are bound before any of them is read, and onSceneLoaded refreshes
        // mCurrentScene before the presenter is built from it.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);
        ButterKnife.bind(this);

        mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        onSceneLoaded();

        mSVPresenter = SVPresenter.fromScene(mCurrentScene, ScrProps::getDensity);
        mStickmanView.setupPresenter(mSVPresenter);

        setListeners();
        registerForContextMenu(mStickmanView);

        mListener = new GlobalLayoutListener();
        scheduleUpdateControls();

        mPanels.mButtonsCallback = (insert, edit, frame) -> {
            mInsert.setActivated(insert);
            mEdit.setActivated(edit);
            mFrames.setActivated(frame);
        };
        // An empty scene opens the items panel at once; otherwise every panel starts hidden.
        if (mCurrentScene.isEmpty()) {
            onItemButtonClicked();
        } else {
            mPanels.hideAll();
        }

        boolean launchDemo = getIntent().getBooleanExtra(EXTRA_LAUNCH_DEMO, false);
        if (launchDemo) {
            // launch demo directly from main screen
            startPlay(true, true);
        }

        mFullscreenHint.mDoNotShow.setText(R.string.do_not_show_tutorial);
        mFullscreenHint.mDoNotShow.setOnClickListener(v -> {
            mFullscreenHint.setVisibility(View.GONE);
            UIUtils.niceToast(getString(android.R.string.ok), UIUtils.TOAST_KIND.INFO);
            TipsList.turnOff();
        });
        // The scene is moved to its start before the range and frame bars are built, so both bars
        // start from that position; initNavType then picks the starting mode.
        mCurrentScene.ffToStart();
        setupRangeBar();
        setupFramesBar();
        mDualNav.initNavType(mCurrentScene, null);
        mChunksWidget.showEpisodes(false);
    }

    //--------------------------------------------------------//
    //--------------------- Public methods -------------------//
    //--------------------------------------------------------//

    public void onFramesPasted(int number) {
        int newFrameIndex = mCurrentScene.getCurrentIndex();
        mStickmanView.onFrameChanged(newFrameIndex, newFrameIndex);
        mDualNav.update(mCurrentScene);

        updateWidgets();

        flashActiveFrame(true);

        UIUtils.niceToast(String.format(Locale.getDefault(),
                getString(R.string.pasted_frames_from_buffer), number),
                UIUtils.TOAST_KIND.INFO);
    }

    public void onItemButtonClicked() {
        // Toggles the items panel.
        mPanels.flip(Panels.PANEL.ITEMS);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled in this order: in the tutorial it records the skip and closes; a visible
        // hint is hidden; an open drawer is closed; an open panel may consume it; otherwise a
        // scene with more than 3 frames asks for confirmation. For example, 4 frames shows the
        // dialog, while 3 frames closes at once.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (isTutorial()) {
                Analytics2.event("simple_tutorial_skipped");
                PrefUtils.writeBoolean("simple_tutorial", false);
                return super.onKeyDown(keyCode, event);
            }

            if (mFullscreenHint.getVisibility() == View.VISIBLE) {
                mFullscreenHint.setVisibility(View.GONE);
                return true;
            }
            // Is there any drawer opened?
            if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                mDrawerLayout.closeDrawer(Gravity.LEFT);
                return true;
            }
            if (mPanels.currentPanel() != Panels.PANEL.NO) {
                boolean res = mPanels.onBackPressed();
                if (res) return true;
                else return super.onKeyDown(keyCode, event);
            } else {
                if (mCurrentScene.getFramesNumber() > 3) {
                    // A true result consumes the key; otherwise the default back handling runs.
                    if (CommonDialog.askClosingConfirmation2(this, "askCloseMain")) {
                        return true;
                    }
                }
                return super.onKeyDown(keyCode, event);
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UndoEvent e) {
        // The undo button is enabled only while the manager reports at least one snapshot.
        mUndoBtn.setEnabled(e.snapshotsNum > 0);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BgLoadedEvent e) {
        mStickmanView.redraw();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DoSelectUnitEvent e) {
        // A present name selects that unit; a null name clears the selection.
        if (e.mUnitName.isPresent()) mStickmanView.mStickmanPresenter.onSelectByNameRequested(e.mUnitName.get());
        else mStickmanView.mStickmanPresenter.onClearSelectionRequested();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnChunkSelectedEvent e) {
        // A one-frame chunk forces frames mode; a wider chunk switches to range mode only when
        // enforceRange is set, and otherwise keeps the current mode. The active mode then decides
        // the write: with start 3, end 7, no enforcement and frames mode, only the current index
        // becomes 3.
        if (e.endIndex == e.startIndex) {
            mDualNav.switchNavType(mCurrentScene, DualNavigation.NAV_TYPE.FRAMES);
        } else if (e.enforceRange) {
            mDualNav.switchNavType(mCurrentScene, DualNavigation.NAV_TYPE.RANGE);
        }
        if (mDualNav.getNavType() == DualNavigation.NAV_TYPE.FRAMES) {
            mCurrentScene.setCurrentIndex(e.startIndex);
        } else {
            mCurrentScene.selectedRange().set(e.startIndex, e.endIndex);
        }
        mDualNav.update(mCurrentScene);
        updateWidgets();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnSelectUnitEvent e) {
        updateWidgets();
        updateUnitPanelIfShown();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUndoCommittedEvent e) {
        // Briefly highlights the undo button for 300 ms after a commit.
        mUndoBtn.setActivated(true);
        new Handler().postDelayed(() -> mUndoBtn.setActivated(false), 300);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RedrawRequestedEvent e) {
        mStickmanView.invalidate();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ScenePropsEvent e) {
        updateWidgets();
        mStickmanView.updateViewportProps();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UpdateEvent e) {
        updateWidgets();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(TutorialEvent e) {
        // Only tutorial id 0 is handled: it shows the seek bar hint.
        if (e.tutorialId == 0) {
            new SeekBarHint().setup(mDualNav.mSeekBar).show(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mSVPresenter.onViewDetach();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The presenter attaches to the view while the screen is resumed, and the widgets are
        // refreshed for changes made on other screens.
        mSVPresenter.onViewAttached(mStickmanView);
        updateWidgets();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // nothing is saved into the instance state
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each start returns navigation to frames mode and refreshes the widgets before EventBus
        // registration begins.
        mDualNav.switchNavType(mCurrentScene, DualNavigation.NAV_TYPE.FRAMES);
        updateWidgets();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregisters from events and drops pending autosave or save results, so onSavedSuccess
        // does not run after the screen stops.
        EventBus.getDefault().unregister(this);
        mDisposables.clear();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Fullscreen is reapplied on every focus change while the setting is on.
        if (StickmanApp.getSettings().mFullScreen) {
            UIUtils.makeFullScreen(hasFocus, this);
        }
    }

    public void pasteFrames() {
        CopyPasteBuffer buf = SceneManager.getInstance().mCPBuffer;

        // Does nothing when the buffer has no frames; otherwise it commits an ALL_FRAMES snapshot,
        // pastes and keeps the buffer.
        if (!buf.hasFrameToPaste()) return;

        mCurrentScene.getUndoManager().commit(SceneUndoManager.WHAT.ALL_FRAMES);
        buf.pasteFrames(mCurrentScene);
        onFramesPasted(buf.framesInBuffer());
    }

    protected void save(int startIndex, int endIndex) {
        // The dialog is prefilled with the last saved name, or a generated one for a scene never
        // saved.
        final String fileName;
        if (mCurrentScene.mLastSavedName != null) {
            fileName = mCurrentScene.mLastSavedName;
        } else {
            fileName = SceneManager.generateSaveName();
        }

        CommonDialog.askForInput2(this, getString(R.string.saving_file), fileName, input -> {

            // The validator returns an error string for names FileUtils rejects and null to
            // accept; accepted input goes to doSave with the chosen range.
            if (!FileUtils.isGoodFileName(input)) return getString(com.lansatro.commons.R.string.illegal_symbols);
            return null;

        }, input -> doSave(input, startIndex, endIndex));
    }

    public void setBackground() {
        // A background snapshot is committed before the delayed launch of the background screen;
        // setCamera does the same for the camera.
        mCurrentScene.getUndoManager().commit(SceneUndoManager.WHAT.BGS);

        delayedTransition(() -> {
            Intent intent = new Intent(MainEditor.this, BgAnimatorActivity2.class);
            startActivity(intent);
        });
    }

    public void setCamera() {
        mCurrentScene.getUndoManager().commit(SceneUndoManager.WHAT.CAMERA);

        delayedTransition(() -> {
            Intent intent = new Intent(this, CameraAnimatorActivity.class);
            startActivity(intent);
        });
    }

    //--------------------------------------------------------------------------------------------//
    //
    //                                       Dialog methods
    //
    //--------------------------------------------------------------------------------------------//

    @Override
    public void showRangeDialog(final Scene scene, Bundle args) {
        // A second range dialog is refused while one tagged "range" exists, and scenes with fewer
        // than two frames get none. With "copySrc" the user picks a source range, and applying it
        // opens a "copyDst" dialog that copies the active unit's clip onto the destination range.
        if (getSupportFragmentManager().findFragmentByTag("range") != null) return;

        if (mCurrentScene.getFramesNumber() < 2) {
            return;
        }

        VisualRangeOpsFragment fragment = new VisualRangeOpsFragment();
        if (args != null && args.containsKey("copySrc")) {
            fragment.setup(mCurrentScene, "Select range to copy", "copySrc");
            fragment.setInitialRange(0, scene.getFramesNumber(), scene.getFramesNumber());

            // name of the unit this range copied from, we use it for selection
            final Unit unit = mStickmanView.mStickmanPresenter.selectionPresenter().getActiveUnit(frame()).get();

            // A source range is accepted only if both its start and end frames contain a unit with
            // the exact name of the active unit.
            fragment.mConditions.add(
                    new Conditions.Condition() {
                        @Override
                        public boolean ok(int start, int end) {
                            Frame f1 = scene.getFrameByIndex(start);
                            Frame f2 = scene.getFrameByIndex(end);

                            return f1.findUnitByExactName(unit.getName()).isPresent()
                                    && f2.findUnitByExactName(unit.getName()).isPresent();
                        }
                    });

            // then we show another range dialog (with the same scene but for selecting destination frames
            fragment.setApplyCallback((startIndex, endIndex) -> {
                fragment.dismiss();
                Bundle newArgs = new Bundle();
                newArgs.putBoolean("copyDst", true);

                // arguments for inner clip
                newArgs.putInt("start", startIndex);
                newArgs.putInt("end", endIndex);

                // The second dialog is posted 500 ms later, because a dismissed dialog leaves the
                // fragment manager only when its asynchronous transaction runs, and until then the
                // "range" tag guard above would still find it.
                new Handler().postDelayed(() -> showRangeDialog(mCurrentScene, newArgs), 500);
                return true;
            });
            fragment.show(getSupportFragmentManager(), "range");
        } else if (args != null && args.containsKey("copyDst")) {
            // we get here from the previous dialog
            fragment.setup(mCurrentScene, "Insert clip", "copyDst");
            fragment.setInitialRange(0, scene.getFramesNumber(), scene.getFramesNumber());

            // range of the clip selected in the previous dialog
            final int clipStart = args.getInt("start", -1);
            final int clipEnd = args.getInt("end", -1);
            // Both indices default to -1 when missing, and then checkState throws.
            Preconditions.checkState(clipEnd >= 0 && clipStart >= 0);

            fragment.setApplyCallback((startIndex, endIndex) -> {
                try {
                    // The clip is read from the active unit over clipStart..clipEnd and spread
                    // over the chosen range; a NotImplementedException is only printed, and the
                    // dialog closes in either case.
                    new CopyClip(scene,
                            mStickmanView.mStickmanPresenter.selectionPresenter().getActiveUnit(frame()).get().getName(),
                            clipStart, clipEnd).propagateTo(startIndex, endIndex);
                } catch (NotImplementedException e) {
                    e.printStackTrace();
                }
                fragment.dismiss();
                return true;
            });
            fragment.show(getSupportFragmentManager(), "range");
        }
    }

    void startPlay(boolean tutorial, boolean hideNRG, int start, int end) {
        // Passes both flags and the frame range to the playback intent.
        startActivity(IntentConnections.play(this, tutorial, hideNRG, start, end));
    }

    public void triggerHint(int id) {
        // Each tip is shown at most as TipsList allows and is marked shown before it appears; the
        // switch anchors each id's text to its own view, and unknown ids are marked but show
        // nothing.
        if (!TipsList.shouldShow(id)) return;

        TipsList.onShown(id);
        switch (id) {
            case 1002:
                mFullscreenHint.setContent(getString(R.string.tips_watch_cartoon), 0);
                mFullscreenHint.show(mAnimate);
                break;
            case 1001:
                // This tip waits 200 ms before pointing at the next-frame button.
                Handler h = new Handler();
                h.postDelayed(() -> {
                    mFullscreenHint.setContent(getString(R.string.tips_select_next_frame), 0);
                    mFullscreenHint.show(mDualNav.mNextFrame);
                }, 200);
                break;
            case 1013:
                mFullscreenHint.setContent(getString(R.string.tips_range), 0);
                int[] loc = new int[2];
                // The anchor is the right edge of the range bar, half a screen height below its
                // top: a bar at x 0, width 40, y 100 on a 1920 px high screen gives (40, 1060).
                mDualNav.mRangeBar.getLocationOnScreen(loc);
                loc[0] = loc[0] + mDualNav.mRangeBar.getWidth();
                loc[1] = (int) (loc[1] + ScrProps.screenHeight / 2f);
                mFullscreenHint.show(loc);
                break;
            case 1012:
                mFullscreenHint.setContent(getString(R.string.tips_episodes), 0);
                mFullscreenHint.show(mChunksWidget.mChunksContainer);
                break;
            case 1003:
                mFullscreenHint.setContent(getString(R.string.tips_add_chars), 0);
                mFullscreenHint.show(mInsert);
                break;
        }
    }

    /**
     * Shared refresh after most changes; play is disabled only when the scene has exactly one
     * frame.
     */
    void updateWidgets() {
        mPanels.updateAll();
        mStickmanView.redraw();
        mUndoBtn.setEnabled(mCurrentScene.getUndoManager().hasSnapshots());
        UIUtils.setButtonEnabled(mAnimate, mCurrentScene.getFramesNumber() != 1);
    }

    /**
     * Carries an optional unit name; isEmpty is true for null or "". The handler here only
     * refreshes, without reading the name.
     */
    public static final class OnSelectUnitEvent {

        public OnSelectUnitEvent(String unitName) {
            this.unitName = unitName;
        }

        @Nullable
        String unitName;

        boolean isEmpty() {
            return TextUtils.isEmpty(unitName);
        }
    }

    /**
     * Marker event with no data; receiving it briefly highlights the undo button.
     */
    public static final class OnUndoCommittedEvent {

    }

    /**
     * Wraps a nullable name in an Optional, so absent means clear the selection.
     */
    public static final class DoSelectUnitEvent {
        final Optional<String> mUnitName;

        public DoSelectUnitEvent(@Nullable String name) {
            mUnitName = Optional.fromNullable(name);
        }
    }

    /**
     * Marker event; receiving it invalidates the canvas.
     */
    public static final class RedrawRequestedEvent {

    }

    /**
     * Inclusive chunk bounds; enforceRange asks for range mode when the bounds differ.
     */
    public static final class OnChunkSelectedEvent {
        public boolean enforceRange = false;

        public int startIndex;
        public int endIndex;
    }

    /**
     * Runs once after the first layout, when view sizes are known. On phones in portrait the
     * fragment container gets a top margin of controls height + 10 px and a bottom margin of
     * navigation height + 10 px.
     */
    private class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout() {
            final View activityRootView = findViewById(android.R.id.content);
            ViewTreeObserver vto = activityRootView.getViewTreeObserver();
            vto.removeOnGlobalLayoutListener(this);

            if (!EnvUtils.isTablet() && !EnvUtils.isLandscape(MainEditor.this)) {
                // On phones in portrait, fit the fragment container between the controls and the navigation
                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                rlp.setMargins(0, mControls.getHeight() + 10, 0, mDualNav.getHeight() + 10);
                rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                mFragmentCont.setLayoutParams(rlp);
            }

            // The tutorial starts here, after layout, rather than in onCreate.
            if (isTutorial()) {
                mTutorial = new MainTutorial(MainEditor.this);
                mTutorial.start();
            }

            boolean isEmpty = mCurrentScene.isEmpty();
            // Fits the scene into the space left of the controls and frames column. With a 1920 px
            // screen, 200 px controls, a 100 px frames column and a 20 px margin, availW is 1920 -
            // 220 - 120 = 1580; a multiplier of 2 gives w = 790 and h = (790 / 3) * 2 = 526, using
            // integer division.
            if (mOnboardingMode || isEmpty) {
                int margin = ScrProps.scale(10);
                int availW = ScrProps.screenWidth - (mControls.getWidth() + margin) - (mFramesContainer.getWidth() + margin);
                mCurrentScene.mSize = SceneSizes.findById(9);
                mCurrentScene.mSize.w = (int) (availW / ScrProps.getMultiplier());
                mCurrentScene.mSize.h = (int) (mCurrentScene.mSize.w / 3) * 2;
            }
            // Scales about the joint bounding box's centre so its height becomes h / 1.5 (about
            // 350.7 for h = 526; a 100-unit box scales by about 3.5), then shifts it so its right
            // and bottom edges meet the scene's edges, and sets every speech bubble's text.
            if (mOnboardingMode) {
                RectF joined = frame().joinedBB();
                float sx = joined.centerX();
                float sy = joined.centerY();
                float size = mCurrentScene.mSize.h / 1.5f;
                float scale = size / joined.height();
                SceneOps.scale(mCurrentScene, scale, new float[]{sx, sy});
                joined = frame().joinedBB();
                float dx = mCurrentScene.mSize.w - joined.right;
                float dy = mCurrentScene.mSize.h - joined.bottom;
                SceneOps.moveBy(mCurrentScene, dx, dy);

                String text = getString(R.string.press_blue);
                for (Frame f : mCurrentScene.getFrames()) {
                    for (Unit u : f.getUnits()) {
                        if (u.getType() == UnitsFactory.TYPE.SPEECH_BUBBLE) {
                            ((SpeechBubble) u).setText(text);
                        }
                    }
                }
            }
            // first time setup
            mDualNav.mSeekBar.setActiveFrameIndex(mCurrentScene.selectedRange().start, false);
            mStickmanView.updateViewportProps();
        }
    }

    /**
     * Checked exception caught by the copy-destination apply callback in showRangeDialog.
     */
    public static class NotImplementedException extends Exception {
        public NotImplementedException(String msg) {
            super(msg);
        }
    }
}
