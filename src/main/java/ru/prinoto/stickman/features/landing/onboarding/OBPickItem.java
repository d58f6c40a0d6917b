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

import analytics.EventCollector;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.media3.ui.PlayerView;

import assets.AssetUtils;

import boarding.ClickHandler;
import boarding.DelayedAction;
import boarding.MenuFragment;
import boarding.OnboardingUtils;
import boarding.PlayerCallback;
import boarding.ResultHandler;
import boarding.UnitHighlight;

import callbacks.CollectorTask;

import clip.ClipBuilder;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.lansatro.animation2.R;

import devices.DeviceIdTracker;

import disposables.Disposables;

import drm.DrmBuilder;

import errors.SeekException;

import events.ListenerEvent;

import highlight.HighlightSet;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import jobs.ScheduledJob;

import live.LiveBuilder;

import mainthread.MainThreadScheduler;

import mediaitem.ClipConfig;
import mediaitem.DrmConfig;
import mediaitem.LibraryInfo;
import mediaitem.LiveConfig;
import mediaitem.LocalConfig;
import mediaitem.MediaEntry;
import mediaitem.Metadata;
import mediaitem.RequestInfo;

import meter.DefaultMeter;
import meter.Meter;
import meter.MeterListener;

import observers.CallbackObserver;

import player.DeviceIdListener;
import player.PlaybackState;
import player.PlaybackWorker;
import player.PlayerBuilder;
import player.PlaylistTimeline;
import player.SourceEntry;
import player.SourceHolder;
import player.SourceListUpdate;
import player.VideoPlayer;

import preview.RenderOptions;
import preview.ScenePresenter;

import ru.prinoto.stickman.SceneRepository;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.editor2.BaseActivity;
import ru.prinoto.stickman.features.editor.widgets.StickmanView;
import ru.prinoto.stickman.units.Attachment;
import ru.prinoto.stickman.units.Attachments;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.StickUnit;
import ru.prinoto.stickman.units.UnitNames;
import ru.prinoto.stickman.utils.ListenerCall;
import ru.prinoto.stickman.widgets.HintState;

import schedulers.Schedulers;

import source.PlayableSource;
import source.ShuffleOrder;

import tasks.ObservableTask;

import text.Captions;

import util.Condition;
import util.HandlerWrapper;
import util.ListenerHolder;
import util.Logs;
import util.LooperHandler;
import util.Platform;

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
    public final Disposables disposables = new Disposables(0);
    public ScenePresenter presenter;

    public final DelayedAction delayedShow = new DelayedAction(this, 0);
    /**
     * Cancelled on back press and on destroy, but only when non-null.
     */
    public ScheduledJob pendingDisposable;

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
    public VideoPlayer player;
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
        public ScenePresenter presenter;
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
            stickmanView.setupPresenter(presenter);

            // The scene must contain a sword unit, either by cached name or by template; without
            // one the screen cannot work, so this throws.
            StickUnit swordU = findSwordUnit();
            if (swordU == null) {
                throw new RuntimeException("OBPickItem scene missing unit: @:sword");
            }

            unitId = swordU.name;

            // For example, a sword with no attachment at root (120, 40) gives UnitState(-1, null,
            // 120, 40).
            Attachment cl = Attachments.find(swordU);
            float xWas = swordU.root.position().x;
            float yWas = swordU.root.position().y;
            initialState = new UnitState(cl == null ? -1 : cl.index, cl == null ? null : cl.name, xWas, yWas);

            stickmanView.setOnSimpleClickListener(null);
            // The simple click listener is cleared, so taps reach only the touch listener bound to
            // this fragment.
            stickmanView.setOnTouchListener(new com.unity3d.ads.adplayer.a_2(this, 1));

            // These render options belong to the presenter, so switching on touch, highlights and
            // drag, and turning off the background, changes how the shared presenter draws.
            RenderOptions f = presenter.options;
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

            stickmanView.refresh();

            // Watch layout updates
            ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
            // addOnGlobalLayoutListener throws on a dead ViewTreeObserver, hence the isAlive
            // check.
            if (viewTreeObserver.isAlive()) {
                viewTreeObserver.addOnGlobalLayoutListener(new LayoutWatcher(this));
            }
        }

        public final StickUnit findSwordUnit() {
            // The presenter's frame must already be loaded; a missing frame throws here rather
            // than returning null.
            final Frame frame = presenter.frame.get();
            if (frame == null) {
                throw new IllegalStateException("OBPickItem presenter frame is null");
            }
            String id = unitId;
            if (id != null) {
                StickUnit byId = (StickUnit) frame.findUnit(id).orNull();
                if (byId != null) {
                    return byId;
                }
            }
            // Fallback scan returns the first unit whose template is "@:sword"; it returns null if
            // there is none, which onViewCreated turns into an exception.
            for (StickUnit unit : (ArrayList<StickUnit>) frame.units) {
                String template = UnitNames.templateOf(unit.name);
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
        HintState.onboardingActive = true;

        android.support.v4.media.session.b_2.B("onboarding_screen", OnboardingUtils.params("screen", "pick_item"));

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
            ObservableTask observable =
                SceneRepository.get()
                    .load(
                        OnboardingUtils.sceneName("~tsword"))
                    .subscribeOn(Schedulers.background)
                    .observeOn(MainThreadScheduler.get());

            CallbackObserver observer =
                new CallbackObserver(
                    7,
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
        if (pendingDisposable != null) pendingDisposable.cancel();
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
                androidx.fragment.app.a_2 ft = new androidx.fragment.app.a_2(fragmentManager);
                ft.i(fragment);
                ft.f(true);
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
        ScenePresenter scenePresenter = presenter;
        if (scenePresenter != null) {
            // Clearing the listener stops the presenter from calling back into a destroyed
            // activity.
            scenePresenter.listener = null;
        }
        if (pendingDisposable != null) pendingDisposable.cancel();
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        VideoPlayer p = player;
        // A pause only stops playback and keeps the player, so the early return in onResume reuses
        // it.
        if (p != null) p.setPlaying(false);
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();

        // A non-null player means no onStop happened since it was built, since onStop always
        // releases it.
        if (player != null) return;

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
                AssetUtils.copy(getAssets(), "boarding2/boarding_itemdraw.mp4", videoFile.getAbsolutePath());
            }
        } catch (IOException e) {
            // On a failed copy the pane is hidden and player stays null, so a later onResume
            // retries the copy.
            Log.e("OBPickItem", "Failed to copy boarding video", e);
            videoPane.setVisibility(View.GONE);
            return;
        }

        // Create a dedicated player
        PlayerBuilder b = new PlayerBuilder(this);
        // The builder may build only once: a second build would fail this checkState with
        // IllegalStateException.
        Preconditions.checkState(!b.built);
        b.built = true;
        VideoPlayer newPlayer = new VideoPlayer(b);
        newPlayer.setScalingMode(0);
        newPlayer.checkThread();
        float volume = Platform.clamp(0.0F, 0.0F, 1.0F);
        PlaybackWorker worker = newPlayer.worker;
        // Volume changes are pushed to the playback worker and to listeners only when the new
        // value differs, so re-applying the same value sends nothing.
        if (newPlayer.volume != volume) {
            newPlayer.volume = volume;
            worker.handler.obtainMessage(32, volume).send();
            ListenerEvent x0 = new ListenerEvent(volume, 3);
            newPlayer.listeners.sendEvent(22, x0);
        }
        // Playback is requested before the media is set and prepare runs, so playback begins as
        // soon as the player is ready.
        newPlayer.setPlaying(true);

        // Create a media item from the local file
        Uri videoUri = Uri.fromFile(videoFile);
        ClipBuilder clip = new ClipBuilder();
        DrmBuilder type = new DrmBuilder();
        List emptyList = Collections.EMPTY_LIST;
        ImmutableList emptyImmutableList = ImmutableList.of();
        LiveBuilder live = new LiveBuilder();
        RequestInfo video = RequestInfo.EMPTY;
        Preconditions.checkState(true);
        // LocalConfig is built only for a non-null URI, and a DrmConfig is attached only when the
        // DrmBuilder has a scheme UUID, which a fresh one here does not set.
        LocalConfig update = videoUri != null
                ? new LocalConfig(videoUri, null, type.schemeUuid != null ? new DrmConfig(type) : null, emptyList,
                emptyImmutableList, -9223372036854775807L) : null;
        // The playlist holds exactly one entry: the cached local video, with an empty id.
        List of = ImmutableList.of(new MediaEntry("", new ClipConfig(clip), update, new LiveConfig(live), Metadata.EMPTY, video));
        newPlayer.checkThread();

        ArrayList localObject = new ArrayList<>();
        // Each entry becomes a playable source through the player's source factory, in playlist
        // order.
        for (int i = 0; i < of.size(); ++i) {
            MediaEntry mediaEntry = (MediaEntry) of.get(i);
            localObject.add(newPlayer.sourceFactory.create(mediaEntry));
        }

        newPlayer.checkThread();
        newPlayer.windowIndex(newPlayer.playbackInfo);
        newPlayer.currentPosition();
        // The holder list is cleared and refilled, so the new playlist replaces any earlier one
        // instead of appending to it.
        newPlayer.pendingOperations++;
        ArrayList p = newPlayer.holders;
        p.clear();
        ArrayList arrayList = new ArrayList<>();

        for (int i2 = 0; i2 < localObject.size(); ++i2) {
            // Each SourceHolder's uid and source are mirrored into holders at the same index,
            // keeping both lists aligned.
            SourceHolder holder = new SourceHolder((PlayableSource) localObject.get(i2), newPlayer.lazyPrepare);
            arrayList.add(holder);
            p.add(i2, new SourceEntry(holder.uid, holder.source));
        }

        ShuffleOrder shuffle = newPlayer.shuffleOrder;
        int m = arrayList.size();
        // The new shuffle order is seeded from the old order's random generator and sized to the
        // holder count, 1 here.
        newPlayer.shuffleOrder = new ShuffleOrder(new Random(shuffle.random.nextLong())).withLength(m);

        PlaylistTimeline timeline = new PlaylistTimeline(p, newPlayer.shuffleOrder);
        boolean p1 = timeline.isEmpty();
        int d = timeline.windowCount;
        if (!p1 && -1 >= d) {
            throw new SeekException(3);
        }
        // The start window is the timeline's first window under the current shuffle mode, 0 for
        // this single-entry timeline.
        int a3 = timeline.firstWindowIndex(newPlayer.shuffleEnabled);
        PlaybackState i3 = newPlayer.withTimeline(newPlayer.playbackInfo, timeline,
                newPlayer.periodPosition(timeline, a3, -9223372036854775807L));
        // The state chosen from the new playback state: state 1 is kept; otherwise an empty
        // timeline gives 4, and a start window below the window count gives 2. For example, one
        // window starting at index 0 gives 0 < 1, so the state is 2.
        int i5 = i3.state;
        if (i5 != 1) {
            if (timeline.isEmpty()) {
                i5 = 4;
            } else if (a3 != -1) {
                i5 = a3 < d ? 2 : 4;
            }
        }

        PlaybackState y = VideoPlayer.withState(i3, i5);
        long startPosition = Platform.toMicros(-9223372036854775807L);
        ShuffleOrder order = newPlayer.shuffleOrder;
        // The worker receives the new source holders, shuffle order, start window and start
        // position together in one message.
        worker.handler.obtainMessage(17, new SourceListUpdate(arrayList, order, a3, startPosition)).send();
        // The flag passed here is true only when the new period uid differs from the old one and
        // the old timeline was not empty.
        newPlayer.updateState(y, 0, !newPlayer.playbackInfo.periodId.uid.equals(y.periodId.uid)
                && !newPlayer.playbackInfo.timeline.isEmpty(), 4, newPlayer.contentPosition(y), -1, false);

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
        VideoPlayer p = player;
        if (p != null) {
            // The release log line holds the player's identity hash in hex, device info, and
            // module names read under the LibraryInfo lock.
            StringBuilder builder = new StringBuilder("Release ")
                    .append(Integer.toHexString(System.identityHashCode(p))).append(" [AndroidXMedia3/1.10.0] [")
                    .append(Platform.DEVICE_INFO).append("] [");
            HashSet modules = LibraryInfo.modules;
            String moduleNames;
            synchronized (LibraryInfo.class) {
                moduleNames = LibraryInfo.moduleNames;
            }
            Logs.info(builder.append(moduleNames).append("]").toString());
            p.checkThread();
            p.audioFocus.release();
            p.wakeLock.setEnabled(false);
            p.wifiLock.setEnabled(false);
            DeviceIdTracker tracker = p.deviceIdTracker;
            // The device-id listener is unregistered only on API 34 and later, and only while the
            // weakly held context still exists.
            if (tracker != null && Build.VERSION.SDK_INT >= 34) {
                Context context = (Context) ((WeakReference) tracker.contextRef).get();
                if (context != null) {
                    context.unregisterDeviceIdChangeListener((DeviceIdListener) tracker.listener);
                }
            }
            com.bumptech.glide.f_2 noisy = p.noisyReceiver;
            ((LooperHandler) noisy.f).handler.removeCallbacksAndMessages(null);
            ((VideoPlayer) noisy.a).removeListener((ListenerHolder) noisy.b);

            // Wait for the playback thread to shut down
            PlaybackWorker worker = p.worker;
            boolean releasedInTime;
            // A worker that is not yet released and whose thread is alive is marked released, sent
            // a release message with a Condition, and waited on for up to releaseTimeout;
            // otherwise the release counts as already finished in time.
            if (!worker.released && worker.looper.getThread().isAlive()) {
                worker.released = true;
                Condition done = new Condition(worker.clock);
                worker.handler.obtainMessage(7, done).send();
                releasedInTime = done.await(worker.releaseTimeout);
            } else {
                releasedInTime = true;
            }
            if (!releasedInTime) {
                // When the worker does not finish in time, listeners get one extra event before
                // they are released.
                p.listeners.sendEvent(10, new ListenerCall(16));
            }
            p.listeners.release();
            // Queued event-handler messages are dropped so no callback runs after release.
            p.eventHandler.handler.removeCallbacksAndMessages(null);

            Meter meter = p.meter;
            EventCollector analytics = p.analytics;
            CopyOnWriteArrayList meterListeners = (CopyOnWriteArrayList) ((DefaultMeter) meter).dispatcher.listeners;
            // Removing while iterating is allowed because a CopyOnWriteArrayList iterator walks a
            // snapshot; only entries bound to this player's analytics collector are marked
            // released and removed.
            for (MeterListener entry : (CopyOnWriteArrayList<MeterListener>) meterListeners) {
                if (entry.listener == analytics) {
                    entry.released = true;
                    meterListeners.remove(entry);
                }
            }

            PlaybackState info = p.playbackInfo;
            // A suspended state is resumed first, then moved to state 1 with its period reset;
            // buffered position is set to the current position and buffered duration to zero.
            if (info.suspended) {
                p.playbackInfo = info.resumed();
            }
            PlaybackState idle = VideoPlayer.withState(p.playbackInfo, 1);
            p.playbackInfo = idle;
            PlaybackState reset = idle.withPeriod(idle.periodId);
            p.playbackInfo = reset;
            reset.bufferedPosition = reset.position;
            p.playbackInfo.bufferedDuration = 0L;

            EventCollector collector = p.analytics;
            // checkNotNull throws NullPointerException if the analytics collector has no handler.
            HandlerWrapper handler = Preconditions.checkNotNull(collector.handler);
            CollectorTask task = new CollectorTask(collector, 25);
            ((LooperHandler) handler).post(task);
            p.detachSurface();
            Surface surface = p.surface;
            // The surface is released and cleared so a later player cannot reuse it.
            if (surface != null) {
                surface.release();
                p.surface = null;
            }
            p.captions = Captions.EMPTY;
            p.released = true;
            // Clearing the field lets the next onResume build a new player.
            player = null;
        }
        // Reset even when there was no player, so readiness never outlives a release call.
        playerReady = false;
    }

}
