/*
 * Runs an onboarding screen that loads a sword scene in the background and shows it in an
 * interactive preview, where a sword unit and a trex template unit are highlighted and can be
 * dragged, next to a video copied from the app's assets. onStart starts the scene load only while
 * neither fragment exists, and ties the subscription to disposables. onStop clears those
 * disposables and releases the player. onResume builds a new player whenever the player field is
 * null, so every stop followed by a resume creates a fresh player. PreviewFragment attaches its
 * StickmanView to the presenter from onStart to onStop and records where the sword unit started.
 */
package ru.prinoto.stickman.features.landing.onboarding;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import boarding.ClickHandler;
import boarding.DelayedAction;
import boarding.MenuFragment;
import boarding.Params;
import boarding.PlayerCallback;
import boarding.ResultHandler;
import boarding.SwordTouchListener;
import boarding.UnitHighlight;

import com.google.common.collect.ImmutableList;
import com.lansatro.animation2.R;
import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.IOUtils;

import highlight.HighlightSet;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.observers.ConsumerSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.List;

import presenter.PresenterOptions;
import presenter.StickmanPresenter;

import ru.prinoto.stickman.ContentLoader;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.editor2.BaseActivity;
import ru.prinoto.stickman.features.editor.widgets.StickmanView;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.SceneHelper;
import ru.prinoto.stickman.units.SlavesRegistry;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.widgets.HintPopup;

/**
 * Onboarding screen where the user picks an item.
 */
public class OBPickItem extends BaseActivity {

    public static final int DEFAULT_VALUE;

    static {
        DEFAULT_VALUE = 0;
    }

    /**
     * Bound to the main looper, so delayedShow is queued on and removed from the UI thread;
     * onBackPressed and onDestroy both remove it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public PreviewFragment previewFragment;
    public MenuFragment menuFragment;
    public final CompositeDisposable disposables = new CompositeDisposable();
    public StickmanPresenter presenter;

    public final DelayedAction delayedShow = new DelayedAction(this, 0);
    /**
     * Cancelled on back press and on destroy, but only when non-null.
     */
    public Disposable pendingDisposable;

    public boolean scenePlaying;
    public boolean pendingStart;
    public boolean pendingStop;
    public boolean backPressed;

    // UI
    public TextView hintText;
    public Button skipButton;
    public Button nextButton;
    public View videoPane;
    public View videoCover;
    public View sceneContainer;

    // Video
    public PlayerView playerView;
    public ExoPlayer player;
    public boolean videoFailed;

    /**
     * Reset to false every time a player is built in onResume or released in releasePlayer.
     */
    public boolean playerReady;

    public static class PreviewFragment extends Fragment {

        /**
         * Must be assigned before the view is created: onViewCreated, onStart and findSwordUnit
         * use it with no null check.
         */
        public StickmanPresenter presenter;
        public StickmanView stickmanView;
        public DelayedAction pendingAction;
        /**
         * Filled once the sword is found, so later lookups try this exact unit name before
         * scanning templates.
         */
        public String unitId;
        /**
         * Holds the sword's attachment index and name, which are -1 and null when it has no
         * attachment, plus its root x and y at view creation.
         */
        public UnitState initialState;

        public final PreviewUpdater updater = new PreviewUpdater(this);

        @Override
        public final View
        onCreateView
            (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflated with attachToRoot false because the fragment manager adds the returned view
            // itself.
            View v = inflater.inflate(R.layout.boarding_activity2_preview_fragment, container, false);
            stickmanView = v.findViewById(R.id.simple_preview_preview);
            v.findViewById(R.id.simple_preview_frame_number).setVisibility(View.GONE);
            return v;
        }

        @Override
        public final void onStart() {
            super.onStart();
            // Reconnects the presenter on every start, then posts updater so it runs on the view's
            // thread once the view is attached.
            presenter.view = stickmanView;
            stickmanView.post(updater);
        }

        @Override
        public final void onStop() {
            // Queued updater runs are removed before the presenter drops its view, so none runs
            // after onStop against a null view.
            stickmanView.removeCallbacks(updater);
            presenter.view = null;
            super.onStop();
        }

        @Override
        public final void onViewCreated(View view, Bundle savedInstanceState) {
            stickmanView.setupPresenter(presenter.svPresenter);

            // The scene must contain a sword unit, either by cached name or by template; without
            // one the screen cannot work, so this throws.
            Unit swordU = findSwordUnit();
            if (swordU == null) {
                throw new RuntimeException("OBPickItem scene missing unit: @:sword");
            }

            unitId = swordU.getName();

            // For example, a sword with no attachment at root (120, 40) gives UnitState(-1, null,
            // 120, 40).
            SlavesRegistry.Attachment cl = SlavesRegistry.getAttachment(swordU);
            float xWas = swordU.getBasePoint().x;
            float yWas = swordU.getBasePoint().y;
            initialState = new UnitState(cl == null ? -1 : cl.mMasterPointId, cl == null ? null : cl.mMasterName, xWas, yWas);

            stickmanView.setOnSimpleClickListener(null);
            // The simple click listener is cleared, so taps reach only the touch listener bound to
            // this fragment.
            stickmanView.setOnTouchListener(new SwordTouchListener(this));

            // These render options belong to the presenter, so switching on touch, highlights and
            // drag, and turning off the background, changes how the shared presenter draws.
            PresenterOptions f = presenter.options;
            f.touchEnabled = true;
            f.showHighlights = true;
            f.dragEnabled = true;
            f.drawBackground = false;

            UnitHighlight[] highlights = new UnitHighlight[2];
            // The sword's second colour is a translucent red with alpha 160; the trex template
            // gets a translucent green with alpha 200.
            int target = Color.argb(160, 255, 64, 64);
            // The sword first, then the trex template.
            highlights[0] = new UnitHighlight("@:sword", 0, Color.RED, target);
            highlights[1] = new UnitHighlight("@:template_trex", 14, Color.GREEN, Color.argb(200, 64, 255, 64));
            f.highlights = new HighlightSet(highlights);

            stickmanView.redraw();

            // Watch layout updates
            ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
            // addOnGlobalLayoutListener throws on a dead ViewTreeObserver, hence the isAlive
            // check.
            if (viewTreeObserver.isAlive()) {
                viewTreeObserver.addOnGlobalLayoutListener(new LayoutWatcher(this));
            }
        }

        public final Unit findSwordUnit() {
            // The presenter's frame must already be loaded; a missing frame throws here rather
            // than returning null.
            final Frame frame = presenter.frameSource.get();
            if (frame == null) {
                throw new IllegalStateException("OBPickItem presenter frame is null");
            }
            String id = unitId;
            if (id != null) {
                Unit byId = frame.findUnitByExactName(id).orNull();
                if (byId != null) {
                    return byId;
                }
            }
            // Fallback scan returns the first unit whose template is "@:sword"; it returns null if
            // there is none, which onViewCreated turns into an exception.
            for (Unit unit : frame.getUnits()) {
                String template = SceneHelper.removeNumber(unit.getName());
                if ("@:sword".equals(template)) {
                    return unit;
                }
            }
            return null;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ob_pick_item);

        // An invalid session finishes the activity before any view lookups or listeners are set
        // up, so the rest of onCreate never runs.
        if (!StickmanApp.instance.session.isValid()) {
            finish();
            return;
        }
        HintPopup.suppressed = true;

        Analytics.event("onboarding_screen", "screen", "pick_item");

        hintText = findViewById(R.id.boarding2_drag_hint);
        skipButton = findViewById(R.id.boarding2_skip);
        nextButton = findViewById(R.id.boarding2_next);
        sceneContainer = findViewById(R.id.boarding2_scene_container);

        // The skip button starts hidden; each ClickHandler gets a distinct index (0 skip, 1 next,
        // 2 video pane).
        skipButton.setVisibility(View.GONE);
        skipButton.setOnClickListener(new ClickHandler(this, 0));
        nextButton.setOnClickListener(new ClickHandler(this, 1));
    }

    @Override
    public final void onStart() {
        super.onStart();

        // The load is skipped when fragments already exist, so returning from the background does
        // not rebuild a preview that is already on screen.
        if (previewFragment == null && menuFragment == null) {
            // The scene loads on the background scheduler and results arrive on the main thread,
            // where the handlers can touch views and fragments.
            Single observable =
                ContentLoader.get()
                    .load(
                        Params.loadRequest("~tsword"))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());

            ConsumerSingleObserver observer =
                new ConsumerSingleObserver(
                    new ResultHandler(this, 0),
                    new ResultHandler(this, 1));
            observable.subscribe(observer);
            // Registered so onStop cancels an unfinished load; because the fragments then stay
            // null, the next onStart loads again.
            disposables.add(observer);
        }
    }

    @Override
    public final void onStop() {
        // The player is released before disposables are cleared and before the superclass stop, so
        // nothing plays while the activity is stopped.
        releasePlayer();
        disposables.clear();
        super.onStop();
    }

    @Override
    public final void onBackPressed() {
        backPressed = false;
        // Pending delayed work is cancelled first, so it cannot reopen UI while the fragments are
        // being removed.
        mainHandler.removeCallbacks(delayedShow);
        if (pendingDisposable != null) pendingDisposable.dispose();
        // Each field is nulled right after its fragment is removed, keeping the "both null" test
        // in onStart consistent.
        removeFragment(menuFragment);
        menuFragment = null;
        removeFragment(previewFragment);
        previewFragment = null;
        super.onBackPressed();
    }

    public final void removeFragment(Fragment fragment) {
        // A null fragment is a no-op. Any exception while building or committing the transaction
        // is swallowed.
        if (fragment != null) {
            try {
                FragmentManager fragmentManager = getSupportFragmentManager();
                androidx.fragment.app.FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.remove(fragment);
                ft.commitAllowingStateLoss();
            } catch (Exception e) {
                // The fragment may already be gone; nothing to remove then.
            }
        }
    }

    // State is deliberately not saved.
    @Override
    public final void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public final void onDestroy() {
        backPressed = false;
        mainHandler.removeCallbacks(delayedShow);
        // Also releases here because onDestroy can run with a player still present; releasePlayer
        // tolerates a null player.
        releasePlayer();
        StickmanPresenter scenePresenter = presenter;
        if (scenePresenter != null) {
            // Clearing the listener stops the presenter from calling back into a destroyed
            // activity.
            scenePresenter.listener = null;
        }
        if (pendingDisposable != null) pendingDisposable.dispose();
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        ExoPlayer p = player;
        // A pause only stops playback and keeps the player, so the early return in onResume reuses
        // it.
        if (p != null) p.setPlayWhenReady(false);
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();

        // A non-null player means no onStop happened since it was built, since onStop always
        // releases it.
        if (player != null) {
            player.setPlayWhenReady(true);
            return;
        }

        videoPane = findViewById(R.id.boarding2_video_pane);
        videoCover = findViewById(R.id.boarding2_video_cover);
        playerView = findViewById(R.id.boarding2_video);
        // If the layout lacks any of the video views, no player is built and the player field
        // stays null.
        if (videoPane == null || videoCover == null || playerView == null) return;

        playerReady = false;
        // The pane starts fully transparent.
        videoPane.setAlpha(0f);

        // Copy video from assets to cache for the player
        File videoFile = new File(getCacheDir(), "boarding2_itemdraw.mp4");
        try {
            // The asset is copied only when the cache file is missing, so later resumes reuse the
            // copy.
            if (!videoFile.exists()) {
                IOUtils.copyFromAssets(getAssets(), "boarding2/boarding_itemdraw.mp4", videoFile.getAbsolutePath());
            }
        } catch (IOException e) {
            // On a failed copy the pane is hidden and player stays null, so a later onResume
            // retries the copy.
            Log.e("OBPickItem", "Failed to copy boarding video", e);
            videoPane.setVisibility(View.GONE);
            return;
        }

        // Create a dedicated player
        ExoPlayer newPlayer = new ExoPlayer.Builder(this).build();
        newPlayer.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
        newPlayer.setVolume(0.0F);
        // Playback is requested before the media is set and prepare runs, so playback begins as
        // soon as the player is ready.
        newPlayer.setPlayWhenReady(true);

        // Create a media item from the local file
        Uri videoUri = Uri.fromFile(videoFile);
        // The playlist holds exactly one entry: the cached local video, with an empty id.
        List<MediaItem> of = ImmutableList.of(new MediaItem.Builder().setMediaId("").setUri(videoUri).build());
        // The new playlist replaces any earlier one instead of appending to it.
        newPlayer.setMediaItems(of);

        // The callback is registered before prepare, so it sees every event from preparation on.
        newPlayer.addListener(new PlayerCallback(this, newPlayer));
        newPlayer.prepare();

        playerView.setPlayer(newPlayer);

        // The cover is made transparent and the pane becomes clickable; player is assigned last,
        // so the early return in onResume only triggers after full setup.
        videoCover.setAlpha(0f);
        videoPane.setOnClickListener(new ClickHandler(this, 2));

        player = newPlayer;
    }

    // Stops animations, detaches the view and fully releases the player.
    public final void releasePlayer() {
        // Running view animations are cancelled and the view is detached before the player is torn
        // down, so nothing keeps animating or rendering a released player.
        if (videoCover != null) videoCover.animate().cancel();
        if (videoPane != null) videoPane.animate().cancel();
        if (playerView != null) playerView.setPlayer(null);
        ExoPlayer p = player;
        if (p != null) {
            p.release();
            // Clearing the field lets the next onResume build a new player.
            player = null;
        }
        // Reset even when there was no player, so readiness never outlives a release call.
        playerReady = false;
    }

}
