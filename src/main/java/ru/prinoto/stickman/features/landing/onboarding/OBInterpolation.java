/*
 * An onboarding activity that shows two stickman panels side by side and plays a loaded sequence
 * over them, keeping the panel row sized to the preview scene's proportions. onCreate wires the
 * buttons and the panel layout listener and schedules an auto-play task. onStart either
 * re-attaches presenters that are already bound or loads content on a background thread, with the
 * result delivered to the main thread through callbacks. onStop cancels pending handler tasks,
 * detaches the presenter views and clears subscriptions. The sequence field is the shared current
 * playback: onPresenterReady ignores any playback that is not it, and stopSequence tears it down
 * and shows the right panel's static view again.
 */
package ru.prinoto.stickman.features.landing.onboarding;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

import com.lansatro.animation2.R;
import com.lansatro.commons.utils.Analytics;

import boarding.ActivityRunnable;
import boarding.InterpolationClick;
import boarding.LoadCallback;
import boarding.Params;
import boarding.PreviewFragment;
import boarding.SceneCallback;
import boarding.PanelLayoutTask;
import boarding.SequencePlayer;
import boarding.StickTouchListener;

import geometry.Centering;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.internal.observers.ConsumerSingleObserver;
import io.reactivex.schedulers.Schedulers;

import presenter.PresenterOptions;
import presenter.StickmanPresenter;

import preview.Playback;
import preview.PreviewHost;

import ru.prinoto.stickman.ContentLoader;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.core.PictureMove;
import ru.prinoto.stickman.editor2.BaseActivity;
import ru.prinoto.stickman.features.editor.widgets.StickmanView;
import ru.prinoto.stickman.features.editor.widgets.presenters.SVPresenter;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.SceneSize;
import ru.prinoto.stickman.widgets.HintPopup;

/**
 * Onboarding screen that demonstrates interpolation on two stickman panels.
 */
public class OBInterpolation extends BaseActivity {

    /**
     * Content identifier passed to the load request that onStart builds.
     */
    private static final String LEFT_UNID = "~boarding_move";

    // Live presenters bound to the two stickman views
    public StickmanPresenter leftPresenter;
    public StickmanPresenter rightPresenter;

    // Two stickman views in the panel row
    public StickmanView leftView;
    public StickmanView rightView;

    public PreviewFragment previewFragment;
    public Scene previewScene;

    public Scene currentScene;

    public LinearLayout panelsLayout;

    public int phase = 0;

    /**
     * Carries frameTask and the retries from onPresenterReady; stopSequence and onStop remove
     * frameTask from this handler, so it must always be posted here.
     */
    public final Handler frameHandler = new Handler(Looper.getMainLooper());
    /**
     * Only autoPlayTask is posted here, and cancelPlayAnimation removes it again.
     */
    public final Handler autoPlayHandler = new Handler(Looper.getMainLooper());
    /**
     * onStop removes layoutTask from this handler, so layout work meant to stop with the activity
     * has to be posted through it.
     */
    public final Handler panelHandler = new Handler(Looper.getMainLooper());

    /**
     * The auto-play task fires 3000 ms, that is 3 seconds, after onCreate unless
     * cancelPlayAnimation runs first.
     */
    private static final int AUTO_PLAY_DELAY_MS = 3000;

    /**
     * Holds the observer that onStart subscribes for the content load; onStop clears it.
     */
    public final CompositeDisposable playbackHelper = new CompositeDisposable();
    /**
     * The playback currently in use, or null when nothing plays; stopSequence stops it, releases
     * it and then sets this back to null.
     */
    public SequencePlayer sequence;
    public boolean attached;
    /**
     * When true, onStart skips loading and only re-attaches the views to the existing presenters.
     */
    public boolean boundToViews;
    /**
     * Starts true and is cleared by cancelPlayAnimation.
     */
    public boolean animating = true;

    public final PanelLayoutTask layoutTask = new PanelLayoutTask(this, 3);

    /**
     * Reset to 1 each time onPresenterReady accepts a playback.
     */
    public int stage = 1;

    public final ActivityRunnable autoPlayTask = new ActivityRunnable(this, 0);

    public final ActivityRunnable frameTask = new ActivityRunnable(this, 1);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Fullscreen flags are applied before the layout is inflated and applied again on resume
        // and on focus gain.
        super.onCreate(savedInstanceState);
        applyFullscreenFlags();
        setContentView(R.layout.ob_interpolation);

        // Apply window insets to the root view.
        final View rootView = findViewById(R.id.boarding4_root);
        if (rootView != null) {
            // The listener is installed on the root view and an insets pass is requested, so the
            // root reacts to window insets from the start.
            androidx.core.view.OnApplyWindowInsetsListener insetsListener = (v, insets) -> {
                Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return insets;
            };
            ViewCompat.setOnApplyWindowInsetsListener(rootView, insetsListener);
            ViewCompat.requestApplyInsets(rootView);
        }

        // When onboarding is not available the activity finishes before any view is wired, so
        // nothing after this point runs.
        if (!ru.prinoto.stickman.StickmanApp.instance.onboarding.isAvailable()) {
            finish();
            return;
        }

        // Hint popups stay off while this onboarding screen is in use.
        HintPopup.suppressed = true;
        // Sends the onboarding_screen event name with a screen parameter of interpolation.
        Analytics.event("onboarding_screen", "screen", "interpolation");

        View skip = findViewById(R.id.boarding4_skip);
        // The skip button is hidden but still gets its click handler, so showing it later needs no
        // extra wiring.
        skip.setVisibility(View.GONE);
        skip.setOnClickListener(new InterpolationClick(this, 0));

        nextButton = findViewById(R.id.boarding4_next);
        nextButton.setOnClickListener(new InterpolationClick(this, 1));

        panelsLayout = findViewById(R.id.boarding4_panels);
        panelsLayout.addOnLayoutChangeListener(new PanelLayoutTask(this, 2));

        leftView = findViewById(R.id.boarding4_left_view);
        rightView = findViewById(R.id.boarding4_right_view);
        rightPreviewContainer = findViewById(R.id.boarding4_right_preview_container);


        playButton = findViewById(R.id.boarding4_play);
        playButton.setOnClickListener(new InterpolationClick(this, 2));
        // The button starts in its not-playing look until a sequence runs.
        updatePlayButton(false);

        // Auto-play kicks in after a delay unless it is cancelled first.
        autoPlayHandler.postDelayed(autoPlayTask, AUTO_PLAY_DELAY_MS);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Fullscreen flags are applied again because the system bars can come back while the
        // activity is paused.
        applyFullscreenFlags();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public final void onStart() {
        super.onStart();
        if (boundToViews) {
            // Views are already bound; just re-attach them.
            if (sequence != null) {
                // With a live sequence, onPresenterReady rewinds the scene to its first frame and
                // restarts the frame ticks; otherwise only the views are re-attached.
                if (leftPresenter != null) leftPresenter.view = leftView;
                if (rightPresenter != null) rightPresenter.view = rightView;
                onPresenterReady(sequence);
            } else {
                if (leftPresenter != null) leftPresenter.view = leftView;
                if (rightPresenter != null) rightPresenter.view = rightView;
            }
            return;
        }
        // The load runs on the io threads and is delivered on the main thread, so both callbacks
        // can touch views directly.
        Single task = ContentLoader.get().load(Params.loadRequest(LEFT_UNID))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        LoadCallback onLoaded = new LoadCallback(this, 0);
        LoadCallback onError = new LoadCallback(this, 1);
        // Callback 0 handles the loaded content and callback 1 handles the error; the observer is
        // kept in playbackHelper so that onStop clears it.
        ConsumerSingleObserver observer = new ConsumerSingleObserver(onLoaded, onError);
        task.subscribe(observer);
        playbackHelper.add(observer);
    }

    @Override
    public final void onStop() {
        // Pending tasks are removed before the views are detached, so no queued task runs against
        // a stopped screen.
        cancelPlayAnimation();
        attached = false;
        panelHandler.removeCallbacks(layoutTask);
        frameHandler.removeCallbacks(frameTask);
        currentScene = null;
        // The views are detached from their presenters here, and onStart attaches them again.
        if (leftPresenter != null) leftPresenter.view = null;
        if (rightPresenter != null) rightPresenter.view = null;
        playbackHelper.clear();
        super.onStop();
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            applyFullscreenFlags();
        }
    }

    /**
     * Lays the content out behind the system bars, lets hidden bars come back for a while on a
     * swipe from the edge, and hides the system bars given by mask 519.
     */
    public final void applyFullscreenFlags() {
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        android.view.View decorView = getWindow().getDecorView();
        Window window = getWindow();
        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, decorView);
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(519);
        // VERSION_CODES.R is API 30: below it the legacy flags are set as well.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
            decorView.setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    public Button playButton;
    public Button nextButton;
    public View rightPreviewContainer;

    /**
     * Returns early when the button is not yet found. Playing switches to the stop background,
     * text and glyph; otherwise the play versions are used.
     */
    public final void updatePlayButton(boolean playing) {
        if (playButton == null) return;
        playButton.setBackgroundResource(playing
                ? R.drawable.boarding4_stop_btn_bg
                : R.drawable.boarding4_play_btn_bg);
        playButton.setText(playing ? R.string.boarding4_stop : R.string.main_btns_play);
        // Text color, bold style and 16sp size are set again on every call, so both states look
        // the same apart from their resources.
        playButton.setTextColor(0xFFFFFFFF);
        playButton.setTypeface(null, android.graphics.Typeface.BOLD);
        playButton.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 16);
        playButton.setCompoundDrawablesRelativeWithIntrinsicBounds(
                playing ? R.drawable.boarding4_stop_glyph : R.drawable.boarding4_play_glyph, 0, 0, 0);
    }

    // Recompute the panels row height from the preview scene's aspect.
    public static void updatePanelHeight(OBInterpolation activity) {
        Scene previewScene = activity.previewScene;
        // The width check keeps the aspect division away from a zero divisor.
        if (previewScene == null || activity.panelsLayout == null || previewScene.mSize.w <= 0) return;
        SceneSize size = previewScene.mSize;
        float aspect = (float) size.h / size.w;
        // Each panel occupies half of the panels row after the 8dp
        // spacer between them.
        int w = activity.panelsLayout.getWidth()
                - (activity.panelsLayout.getPaddingRight() + activity.panelsLayout.getPaddingLeft());
        int spacerThickness = Math.round(activity.getResources().getDisplayMetrics().density * 8.0F);
        // Math.max keeps the result at zero when the row is narrower than the spacer, which sends
        // control to the retry branch.
        int panels = Math.max(0, (w - spacerThickness) / 2);
        if (panels <= 0) {
            // Row hasn't been laid out yet; retry on the next frame.
            activity.panelsLayout.post(new PanelLayoutTask(activity, 4));
            return;
        }
        // The 0.95 factor leaves a 5 percent margin under the fitted panel height.
        int h = Math.round(panels * aspect * 0.95f);
        // Keep the panels within the space below the top bar.
        View root = activity.findViewById(R.id.boarding4_root);
        View topBar = activity.findViewById(R.id.boarding4_top_bar);
        if (root != null && topBar != null) {
            int innerH = root.getHeight() - topBar.getHeight();
            if (innerH > 0) {
                h = Math.min(h, innerH);
            }
        }

        // The height never drops below 1 pixel, even when the cap comes out at zero or less.
        h = Math.max(h, 1);
        android.view.ViewGroup.LayoutParams lp = activity.panelsLayout.getLayoutParams();
        // Layout params are only written when the height changes, so an unchanged height does not
        // request another layout.
        if (lp.height != h) {
            lp.height = h;
            activity.panelsLayout.setLayoutParams(lp);
        }
        activity.panelsLayout.post(new PanelLayoutTask(activity, 2));
    }

    // Scales and centers the presenter's scene inside the view.
    public static void fitToView(StickmanView view) {
        SVPresenter presenter = view.mStickmanPresenter;
        if (presenter == null) return;
        Scene scene = presenter.scene();
        if (scene == null) return;
        int width = view.getWidth();
        int height = view.getHeight();
        // A view that is not measured yet has zero size, so nothing is written until it has real
        // dimensions.
        if (width == 0 || height == 0) return;
        float viewWidth = width;
        SceneSize size = scene.mSize;
        float sceneWidth = size.w;
        float viewHeight = height;
        float sceneHeight = size.h;
        float heightScale = viewHeight / sceneHeight;
        float scale = viewWidth / sceneWidth * 0.95F;
        if (sceneHeight * scale > viewHeight) {
            scale = heightScale * 0.95F;
        }
        float offsetX = Centering.offset(sceneWidth, scale, viewWidth, 2.0F);
        float offsetY = Centering.offset(sceneHeight, scale, viewHeight, 2.0F);
        PictureMove move = presenter.navigablePresenter().getState();
        move.scale = scale;
        move.translate = new float[]{offsetX, offsetY};
    }

    /**
     * Each panel is read-only but touchable: editing is off, touch and joint highlighting are on,
     * and the grid and onion skin are hidden. The touch listener gets the scene and the panel
     * index, so the two panels can be told apart.
     */
    public final void bindPanel(StickmanView view, StickmanPresenter presenter, Scene scene, int index) {
        view.setupPresenter(presenter.svPresenter);
        view.setOnSimpleClickListener(null);
        view.setOnTouchListener(new StickTouchListener(this, scene, index));
        PresenterOptions options = presenter.options;
        options.editingEnabled = false;
        options.previewMode = true;
        options.touchEnabled = true;
        options.highlightJoints = true;
        options.showGrid = false;
        options.showOnionSkin = false;
    }

    public final void onPresenterReady(Playback playback) {
        // Stale callbacks from an earlier or stopped playback are dropped, because only the
        // current sequence may drive the panels.
        if (sequence != playback) {
            return;
        }
        Scene scene = playback.loadedScene();
        Handler handler = frameHandler;
        // When the scene is not loaded yet, the same playback is checked again after 16 ms on
        // frameHandler.
        if (scene == null) {
            // Scene not ready yet; try again shortly.
            handler.postDelayed(() -> onPresenterReady(playback), 16L);
            return;
        }
        currentScene = scene;
        // The scene is rewound to frame 0, so a scene without frames would fail here.
        scene.setCurrentFrame(scene.getFrames().get(0));
        stage = 1;
        StickmanPresenter presenter = playback.presenter;
        presenter.frameSource = new SceneCallback(currentScene, 2);
        // Any queued frameTask is removed before a new one is posted, so only one frame loop runs
        // at a time.
        handler.removeCallbacks(frameTask);
        PreviewHost fragment = previewFragment;
        if (fragment != null) {
            fragment.restart();
        }
        handler.postDelayed(frameTask, 16L);
    }

    public final void cancelPlayAnimation() {
        // Clears the animating flag, drops the pending auto-play and stops any animation on the
        // play button.
        animating = false;
        autoPlayHandler.removeCallbacks(autoPlayTask);
        if (playButton != null) {
            playButton.clearAnimation();
        }
    }

    public final void stopSequence() {
        // Does nothing when no sequence exists, so calling it twice is harmless.
        if (sequence == null) {
            return;
        }
        updatePlayButton(false);
        // The frame loop is stopped and currentScene cleared before the sequence is released, so
        // no tick touches a released playback.
        frameHandler.removeCallbacks(frameTask);
        currentScene = null;
        sequence.stop();
        sequence.release();
        sequence = null;
        // The preview fragment is removed in a fragment transaction, any exception from that step
        // is ignored, and the field is then cleared.
        if (previewFragment != null) {
            try {
                FragmentManager manager = getSupportFragmentManager();
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.remove(previewFragment);
                transaction.commitAllowingStateLoss();
            } catch (Exception ignored) {
            }
            previewFragment = null;
        }
        // The preview container is swapped back for the static right view, and the right presenter
        // is re-attached to it, with follow-up work posted to the view's queue.
        rightPreviewContainer.setVisibility(View.GONE);
        rightView.setVisibility(View.VISIBLE);
        StickmanPresenter presenter = rightPresenter;
        if (presenter != null) {
            StickmanView view = rightView;
            presenter.view = view;
            view.post(new PanelLayoutTask(this, 1));
        }
    }

}
