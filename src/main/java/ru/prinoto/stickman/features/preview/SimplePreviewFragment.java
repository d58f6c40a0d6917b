/*
 * Shows a generated stickman movie with a replay overlay and a timeline seek bar, as the view side
 * of SimplePreviewPresenter. The presenter comes in through getInstance. onViewCreated builds the
 * overlay, wires the seek bar and the stickman widget to the presenter's SVPresenter, and
 * onStart/onStop attach and detach the fragment. The presenter drives the screen through the show*
 * callbacks: generation start hides the seek bar and shows the overlay, progress updates the tap
 * label, and completion enables replay. Playback milestones are posted as events on the default
 * EventBus, and touches go back to the presenter as method calls.
 */
package ru.prinoto.stickman.features.preview;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lansatro.animation2.R;
import com.lansatro.commons.utils.UIUtils;

import javax.annotation.Nullable;

import org.greenrobot.eventbus.EventBus;

import ru.prinoto.stickman.features.editor.widgets.StickmanView;
import ru.prinoto.stickman.features.editor.widgets.presenters.SVPresenter;
import ru.prinoto.stickman.features.preview.events.OnGeneratingStartedEvent;
import ru.prinoto.stickman.features.preview.events.OnMovieGeneratedEvent;
import ru.prinoto.stickman.features.preview.events.OnPlaybackFinishedNaturallyEvent;

public class SimplePreviewFragment extends Fragment implements ISimplePreviewView, View.OnClickListener {
    private static final String TAG = "SimplePreviewFragment";

    /**
     * Set only through setPresenter, from getInstance or from the presenter's own onAttachView;
     * every lifecycle callback below uses it, so it must be set before the view is created.
     */
    protected SimplePreviewPresenter mPresenter;
    @BindView(R.id.simple_preview_preview)
    public StickmanView mPreviewWidget;
    @BindView(R.id.preview_overlay)
    public FrameLayout mOverlayCont;
    @BindView(R.id.preview_timeline)
    public SeekBar mSeekBar;
    /**
     * Not bound by ButterKnife: it is looked up inside the inflated overlay in onViewCreated, so
     * it is null until then.
     */
    public TextView mTap;


    public static SimplePreviewFragment getInstance(SimplePreviewPresenter presenter) {
        SimplePreviewFragment fragment = new SimplePreviewFragment();
        fragment.setPresenter(presenter);
        return fragment;
    }

    /**
     * requireView throws if no view exists yet, so this may only run from onViewCreated onward; a
     * dead observer simply gets no listener.
     */
    private void scheduleUpdateControls(ViewTreeObserver.OnGlobalLayoutListener listener) {
        ViewTreeObserver obs =  requireView().getViewTreeObserver();
        if (obs.isAlive()) {
            obs.addOnGlobalLayoutListener(listener);
        }
    }

    /**
     * Override to display any other overlay
     */
    protected ViewGroup inflateOverlay() {
        // Any overlay returned here, including an overriding one, must contain a TextView with id
        // tap_replay, because onViewCreated casts that child and attaches the click listener to
        // it.
        return new Overlay(requireActivity());
    }

    @Override
    public void onClick(View view) {
        // Only the replay label registers this listener, so any other id is ignored.
        if (view.getId() == R.id.tap_replay) {
            mPresenter.onPlayRequested();
        }
    }

    private static class Overlay extends FrameLayout {
        public Overlay(Context context) {
            super(context);
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layoutInflater.inflate(R.layout.preview_no_ads_container, this, true);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout_* attributes are not turned into
        // LayoutParams; the fragment manager adds the view to the container.
        View v = inflater.inflate(R.layout.simple_preview_fragment, null);
        // Fills the @BindView fields from v; onViewCreated relies on them being set.
        ButterKnife.bind(this, v);
        return v;
    }

    @Override
    public void onPlaybackFinishedNaturally() {
        EventBus.getDefault().post(new OnPlaybackFinishedNaturallyEvent());
    }

    @Override
    public void onStart() {
        super.onStart();
        // onAttachView also calls setPresenter(this) back and hands the stickman widget to
        // SVPresenter; it is paired with onDetachView in onStop.
        mPresenter.onAttachView(this, mPreviewWidget);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The presenter stops playback, detaches the widget, drops its view reference and clears
        // its subscriptions, so no show* call arrives while the fragment is stopped.
        mPresenter.onDetachView();
    }

    /**
     * One-shot listener: it unregisters itself on the first global layout, then recomputes the
     * widget viewport once real sizes are known.
     */
    private class OnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout() {
            requireView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
            mPreviewWidget.updateViewportProps();
        }
    };

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        ViewGroup overlay = inflateOverlay();
        mOverlayCont.addView(overlay);
        mTap = (TextView) overlay.findViewById(R.id.tap_replay);
        mTap.setOnClickListener(this);

        // Only user drags (b true) reach the presenter; showPlaybackProgress calls setProgress,
        // which also fires onProgressChanged with fromUser false, so without this check playback
        // updates would loop back as seeks.
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if (b) {
                    mPresenter.onSetPlaybackProgress(i);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // The presenter stops playback and hides the overlay, so the frame under the thumb
                // stays visible while scrubbing.
                mPresenter.onSeekingStarted();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // The widget renders through the same SVPresenter that the presenter feeds frames into
        // during playback.
        SVPresenter p = mPresenter.stickmanPresenter();
        mPreviewWidget.setupPresenter(p);

        scheduleUpdateControls(new OnLayoutListener());
    }

    public SimplePreviewPresenter presenter() {
        return mPresenter;
    }

    @Override
    public void redraw() {
        mPreviewWidget.redraw();
    }

    @Override
    public void setPresenter(SimplePreviewPresenter presenter) {
        mPresenter = presenter;
    }

    @Override
    public void showError(Throwable err) {
        // The throwable is not inspected; every error shows the same generic toast.
        UIUtils.niceToast(getString(R.string.error_unknown), UIUtils.TOAST_KIND.ERROR);
    }

    /**
     * When the whole generated become aware of
     */
    @Override
    public void showGeneratedFinished() {
        mSeekBar.setVisibility(View.VISIBLE);
        // Generation may have changed what the widget shows, so the viewport is recomputed here as
        // well as after the first layout.
        mPreviewWidget.updateViewportProps();
        // A tap on the preview also replays; onPlayRequested ignores it while playback is already
        // ticking.
        mPreviewWidget.setOnSimpleClickListener(view -> {
            mPresenter.onPlayRequested();
        });
        mTap.setText(R.string.tap_to_replay);
        EventBus.getDefault().post(new OnMovieGeneratedEvent());
    }

    @Override
    public void showGeneratingProgress(int percent) {
        // For percent 42 the label reads the preparing string followed by " 42%".
        mTap.setText(getString(R.string.preparing) + " " + percent + "%");
    }

    /**
     * Some generation process is in progress, block the view and display somehow
     */
    @Override
    public void showGeneratingStarted() {
        // The overlay blocks the preview, and the seek bar is hidden until showGeneratedFinished
        // or showPlayingStarted brings it back.
        showOverlay(true);
        mSeekBar.setVisibility(View.GONE);
        EventBus.getDefault().post(new OnGeneratingStartedEvent());
    }

    @Override
    public void showOverlay(boolean b) {
        mOverlayCont.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showPlaybackProgress(float f) {
        // f is a fraction of the movie; with a max of 100 and f 0.375 the bar is set to 37, the
        // cast truncating.
        mSeekBar.setProgress((int) (f * mSeekBar.getMax()));
        redraw();
    }

    /**
     * Casual stop playback, for any reason: error, end of scene, etc
     */
    @Override
    public void showPlaybackStopped(boolean b) {
        // When b is false the overlay keeps whatever visibility it had, which after a seek is
        // hidden.
        if (b) {
            mOverlayCont.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 'Tap' clicked, at this very moment playback intended to start
     */
    @Override
    public void showPlayingStarted() {
        // The overlay is hidden when playback begins and comes back only when playback stops with
        // b true.
        mSeekBar.setVisibility(View.VISIBLE);
        showOverlay(false);
    }
}
