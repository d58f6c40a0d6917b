/*
 * Runs the first onboarding screen: it fades in an intro message, loads a sample project into a
 * preview playback, and drives pulse, stack and sweep hint animations. One HintCoordinator holds
 * the three hints and also serves as the presenter's overlay. The constructor wires the hints into
 * the coordinator, onCreate starts the intro scene and schedules an auto-advance after 5 seconds,
 * and onStart loads content off the main thread unless a preview fragment already exists.
 * applyOptions shares one PresenterOptions object among the coordinator and every hint.
 * applyStyleBlend mixes the chosen style toward style 5 and passes the result to StyleApplier.
 */
package ru.prinoto.stickman.features.landing.onboarding;

import android.animation.ValueAnimator;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

import com.lansatro.animation2.R;
import com.lansatro.commons.utils.Analytics;

import boarding.IndexedAction;
import boarding.IntroAction;
import boarding.IntroCallback;
import boarding.IntroClick;
import boarding.Params;
import boarding.PhaseState;
import boarding.PreviewFragment;

import coordination.HintCoordinator;

import hints.JointRenderer;
import hints.PulseHint;
import hints.StackHint;
import hints.SweepHint;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.internal.observers.ConsumerSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

import joints.JointListener;

import numbers.Interpolate;

import presenter.PresenterOptions;

import preview.Playback;
import preview.PlaybackBase;
import preview.PreviewHost;

import ru.prinoto.stickman.ContentLoader;
import ru.prinoto.stickman.ProjectHolder;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.editor2.BaseActivity;
import ru.prinoto.stickman.features.editor.widgets.StickmanView;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.Unit;
import android.graphics.RectF;
import ru.prinoto.stickman.widgets.HintPopup;

import scheduling.DelayedTask;

import styles.IntroScene;
import styles.Style;
import styles.StyleApplier;

import tasks.RefreshTask;

/**
 * First onboarding screen: intro message, hint animations and style previews.
 */
public class OBIntro extends BaseActivity {

    /**
     * onStart skips loading while this is non-null, and prepareTargets needs both this and
     * playback to be set.
     */
    public PreviewFragment previewFragment;
    public Playback playback;

    // Master view
    public View rootView;

    // Top bar controls
    public Button nextButton;

    public TextView messageView;
    public TextView phaseView;
    /**
     * Set by prepareTargets; after that, applyOptions turns joint highlighting on whatever
     * argument it gets.
     */
    public boolean previewReady;

    /**
     * Its phase picks the debug label in onCreate and, from phase 1 on, turns on highlighting in
     * prepareTargets.
     */
    public final PhaseState phaseState = new PhaseState();

    /**
     * Index into Style.ALL that styleIndex starts from.
     */
    private static final int DEFAULT_STYLE = 9;

    public int styleIndex = DEFAULT_STYLE;

    /**
     * All three hints get an IntroAction with code 1, the same action the intro scene runs when it
     * is ready.
     */
    public final PulseHint pulseHint = new PulseHint(new IntroAction(this, 1));
    public final SweepHint sweepHint = new SweepHint(new IntroAction(this, 1));
    public final StackHint stackHint = new StackHint(new IntroAction(this, 1));

    public final HintCoordinator coordinator;

    /**
     * Holds the load observer from onStart; onStop clears it.
     */
    public final CompositeDisposable subscriptions = new CompositeDisposable();

    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Starts true and is cleared by stopAnimations.
     */
    public boolean running = true;

    /**
     * Posted with a 5000 ms delay in onCreate and removed by stopAnimations.
     */
    public final DelayedTask autoAdvanceTask = new DelayedTask(this, 7);

    /**
     * Field initializers run before this body, so the three hints already exist when they are
     * handed to the coordinator.
     */
    public OBIntro() {
        HintCoordinator hintCoordinator = new HintCoordinator();
        hintCoordinator.scene = new IntroScene();
        hintCoordinator.pulse = pulseHint;
        hintCoordinator.stack = stackHint;
        hintCoordinator.sweep = sweepHint;
        coordinator = hintCoordinator;
    }

    // Units of the frame whose visibility check yields NO, skipping type 2.
    public static ArrayList visibleUnits(Frame frame) {
        ArrayList list = new ArrayList<>();
        for (Unit unit : frame.getUnits()) {
            // A unit is skipped if either test fails, so a frame with no matching units gives an
            // empty list, never null.
            if (unit.isOutOfSight(new RectF(0, 0, frame.getScene().mSize.w, frame.getScene().mSize.h)) || unit.isEnslaved()) {
                continue;
            }
            list.add(unit);
        }
        return list;
    }

    /**
     * Does nothing until playback is set. Every call puts a new JointRenderer on the shared
     * options, points each hint's onFinished at a refresh of the coordinator, refreshes it, and
     * only then installs the coordinator as the overlay.
     */
    public final void applyOptions(boolean highlight) {
        PlaybackBase current = this.playback;
        if (current == null) {
            return;
        }
        PresenterOptions options = current.presenter.options;
        // Once previewReady is true, the argument cannot turn highlighting off.
        options.highlightJoints = highlight || previewReady;
        options.jointRenderer = new JointRenderer(new JointListener(this, 2));
        HintCoordinator hints = this.coordinator;
        hints.options = options;
        PulseHint pulse = (PulseHint) hints.pulse;
        pulse.options = options;
        StackHint stack = (StackHint) hints.stack;
        stack.options = options;
        SweepHint sweep = (SweepHint) hints.sweep;
        sweep.options = options;
        pulse.onFinished = new RefreshTask(hints, 7);
        stack.onFinished = new RefreshTask(hints, 7);
        sweep.onFinished = new RefreshTask(hints, 7);
        hints.refresh();
        options.overlay = hints;
    }

    @Override
    public final void onBackPressed() {
        Analytics.event("onboarding_exited", "screen", "intro");
        stopAnimations();
        // Reset every hint animation before leaving.
        HintCoordinator hints = this.coordinator;
        PulseHint pulse = (PulseHint) hints.pulse;
        ValueAnimator pulseAnimator = pulse.animator;
        if (pulseAnimator != null) {
            pulseAnimator.cancel();
            pulse.animator = null;
        }
        pulse.running = false;
        pulse.progress = 0.0F;
        pulse.target = null;
        RefreshTask pulseDone = pulse.onFinished;
        if (pulseDone != null) {
            pulseDone.run();
        }
        StackHint stack = (StackHint) hints.stack;
        ValueAnimator stackAnimator = stack.animator;
        if (stackAnimator != null) {
            stackAnimator.cancel();
            stack.animator = null;
        }
        stack.running = false;
        stack.progress = 0.0F;
        stack.step = 0;
        stack.count = 0;
        stack.current = null;
        stack.items.clear();
        stack.invalidate();
        SweepHint sweep = (SweepHint) hints.sweep;
        ValueAnimator sweepAnimator = sweep.animator;
        if (sweepAnimator != null) {
            sweepAnimator.cancel();
            sweep.animator = null;
        }
        sweep.running = false;
        sweep.progress = 0.0F;
        sweep.origin = null;
        sweep.path = null;
        sweep.visible = false;
        RefreshTask sweepDone = sweep.onFinished;
        if (sweepDone != null) {
            sweepDone.run();
        }
        ((IntroScene) hints.scene).stop();
        hints.refresh();
        ContentLoader.get().current = null;
        PlaybackBase current = this.playback;
        if (current != null) {
            current.stop();
        }
        if (previewFragment != null) {
            try {
                FragmentManager manager = getSupportFragmentManager();
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.remove(previewFragment);
                transaction.commitAllowingStateLoss();
            } catch (Exception ignored) {
            }
        }
        super.onBackPressed();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ob_intro);

        if (!ru.prinoto.stickman.StickmanApp.instance.onboarding.isAvailable()) {
            finish();
            return;
        }

        rootView = findViewById(R.id.boarding_root);
        nextButton = findViewById(R.id.boarding_next);
        messageView = findViewById(R.id.boarding_message);

        // Fade the intro message in.
        String message = getString(R.string.ob_intro_message);
        // Any running fade is cancelled and alpha reset to 0, so the message always fades in from
        // invisible: 200 ms long, after a 500 ms delay.
        messageView.animate().cancel();
        messageView.setAlpha(0.0F);
        messageView.setText(message);
        messageView.animate().alpha(1.0F).setStartDelay(500L).setDuration(200L).start();

        phaseView = findViewById(R.id.boarding_phase_debug);
        if (phaseView != null) {
            int p = phaseState.phase;
            // Maps phase 0 or below to 1, phases 1 to 3 to 2 through 4, and anything higher to 5.
            // For example, phase 7 gives label 5.
            int label = (p <= 0) ? 1
                    : (p == 1) ? 2
                    : (p == 2) ? 3
                    : (p == 3) ? 4
                    : 5;
            phaseView.setText(String.valueOf(label));
        }

        nextButton.setOnClickListener(new IntroClick(this, 0));

        findViewById(R.id.boarding_pictures).setOnClickListener(new IntroClick(this, 1));
        findViewById(R.id.boarding_stack).setOnClickListener(new IntroClick(this, 2));
        findViewById(R.id.boarding_skelet).setOnClickListener(new IntroClick(this, 3));
        // Debug style buttons are set up, but kept hidden for normal use.
        for (int i = 0; i < 12; i++) {
            Button swatch = findViewById(StyleApplier.BUTTON_IDS[i]);
            Style style = Style.ALL[i];
            swatch.setBackgroundColor(android.graphics.Color.parseColor(style.background));
            swatch.setTextColor(style.textColor);
            swatch.setOnClickListener(new IndexedAction(i, 1, this));
        }

        View debugControls = findViewById(R.id.boarding_debug_buttons);
        View styleRail = findViewById(R.id.boarding_style_rail);
        findViewById(R.id.ob_intro_debug_toggle).setVisibility(android.view.View.GONE);
        if (phaseView != null) phaseView.setVisibility(android.view.View.GONE);
        debugControls.setVisibility(android.view.View.GONE);
        styleRail.setVisibility(android.view.View.GONE);

        HintPopup.suppressed = true;

        android.content.Intent launchIntent = getIntent();
        // A missing onboarding_source extra is reported as unknown.
        String onboardingSource = launchIntent.getStringExtra("onboarding_source");
        Analytics.event("onboarding_started", "source", onboardingSource != null ? onboardingSource : "unknown");
        Analytics.event("onboarding_screen", "screen", "intro");

        IntroAction onSceneReady = new IntroAction(this, 1);
        IntroScene scene = (IntroScene) coordinator.scene;
        // onReady is set before start(), so the callback is in place however soon the scene
        // becomes ready.
        scene.onReady = onSceneReady;
        scene.start();
        sweepHint.listener = new IntroCallback(this, 3);
        handler.postDelayed(autoAdvanceTask, 5000L);
    }

    @Override
    public final void onDestroy() {
        View msgView = messageView;
        if (msgView != null) {
            msgView.animate().cancel();
        }
        stopAnimations();
        sweepHint.listener = null;
        HintCoordinator hints = this.coordinator;
        PulseHint pulse = (PulseHint) hints.pulse;
        ValueAnimator pulseAnimator = pulse.animator;
        if (pulseAnimator != null) {
            pulseAnimator.cancel();
            pulse.animator = null;
        }
        StackHint stack = (StackHint) hints.stack;
        ValueAnimator stackAnimator = stack.animator;
        if (stackAnimator != null) {
            stackAnimator.cancel();
            stack.animator = null;
        }
        SweepHint sweep = (SweepHint) hints.sweep;
        ValueAnimator sweepAnimator = sweep.animator;
        if (sweepAnimator != null) {
            sweepAnimator.cancel();
            sweep.animator = null;
        }
        ((IntroScene) hints.scene).stop();
        super.onDestroy();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public final void onStart() {
        super.onStart();
        if (previewFragment != null) {
            return;
        }
        Single task = ContentLoader.get().load(Params.loadRequest("~trex"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        IntroCallback onLoaded = new IntroCallback(this, 0);
        IntroCallback onError = new IntroCallback(this, 2);
        ConsumerSingleObserver observer = new ConsumerSingleObserver(onLoaded, onError);
        task.subscribe(observer);
        subscriptions.add(observer);
    }

    @Override
    public final void onStop() {
        // stopAnimations removes the auto-advance, and nothing shown here posts it again after a
        // restart.
        stopAnimations();
        subscriptions.clear();
        super.onStop();
    }

    // Falls back to the first frame of the loaded project when the current frame has no matches.
    public final ArrayList targetUnits() {
        ArrayList list = visibleUnits(playback.presenter.frameSource.get());
        return list.isEmpty() ? visibleUnits(ContentLoader.get().current.scene.getFrameByIndex(0)) : list;
    }

    public final void redrawStickman() {
        // Redraws only when both the preview host and its stickman view exist.
        PreviewHost host = previewFragment;
        if (host != null && host.stickmanView != null) {
            host.stickmanView.redraw();
        }
    }

    public final void stopAnimations() {
        running = false;
        handler.removeCallbacks(autoAdvanceTask);
        View next = nextButton;
        if (next != null) {
            next.clearAnimation();
        }
    }

    /**
     * Returns null, never an empty list, when the preview is not ready or no target units are
     * found, so callers must check for null. Readiness is marked and options applied before the
     * units are collected.
     */
    public final ArrayList prepareTargets() {
        if (playback != null && previewFragment != null) {
            previewReady = true;
            applyOptions(phaseState.phase >= 1);
            ArrayList list = targetUnits();
            if (!list.isEmpty()) {
                return list;
            }
        }
        return null;
    }

    // Blends the selected style toward style 5 by the given progress and applies it.
    public final void applyStyleBlend(float progress) {
        // With no current project, nothing is applied.
        ProjectHolder project = ContentLoader.get().current;
        if (project == null) {
            return;
        }
        IntroAction onApplied = new IntroAction(this, 0);
        HintCoordinator hints = this.coordinator;
        Scene scene = project.scene;
        // Progress of 0 or below applies the selected style unchanged.
        if (progress <= 0.0F) {
            StyleApplier.apply(Style.ALL[styleIndex], hints, scene, playback, onApplied);
            return;
        }
        Style[] styles = Style.ALL;
        Style style = styles[styleIndex];
        Style target = styles[5];
        // Progress is clamped to 0..1, and 1 or more uses style 5 exactly. In between, colors are
        // blended and the outline comes from the nearer style: progress 0.3 keeps the selected
        // style's outline, while 0.5 takes style 5's.
        float amount = Math.max(0.0F, Math.min(1.0F, progress));
        if (!(amount <= 0.0F)) {
            if (amount >= 1.0F) {
                style = target;
            } else {
                Style nearest = amount < 0.5F ? style : target;
                int blendedBackground = Style.blend(amount,
                        Color.parseColor(style.background), Color.parseColor(target.background)) & 0xffffff;
                // Masking to 24 bits drops alpha, and %06X pads to six uppercase hex digits; for
                // example, 0x00FF80 becomes #00FF80.
                String background = String.format("#%06X", blendedBackground);
                int textColor = Style.blend(amount, style.textColor, target.textColor);
                int outline = nearest.outline;
                int lineColor = Style.blend(amount, style.lineColor, target.lineColor);
                float lineWidth = Interpolate.mix(target.lineWidth, style.lineWidth, amount, style.lineWidth);
                float jointSize = Interpolate.mix(target.jointSize, style.jointSize, amount, style.jointSize);
                style = new Style(background, textColor, outline, lineColor, lineWidth, jointSize);
            }
        }
        StyleApplier.apply(style, hints, scene, playback, onApplied);
    }

}
