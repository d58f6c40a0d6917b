/*
 * Edits a scene's variable-speed curve and previews the result, as the view side of
 * VarSpeedPresenter. A message from the curve widget swaps Play for Apply and records an undo
 * entry. Apply regenerates the movie, Play replays it and Undo restores the previous speed
 * effects. Presenter callbacks toggle the progress label, the curve and the Play/Apply/Undo
 * buttons between the generating, playing and stopped states. updateWidgets enables Undo only when
 * the scene's undo manager has SPEED_EFFECTS state to restore. The screen starts in the generating
 * state until the presenter reports completion.
 */
package ru.prinoto.stickman.features.preview;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lansatro.animation2.R;
import com.lansatro.commons.utils.UIUtils;

import javax.annotation.Nonnull;

import ru.prinoto.stickman.features.editor.widgets.StickmanView;
import ru.prinoto.stickman.features.editor.widgets.presenters.SVPresenter;
import ru.prinoto.stickman.features.effects.varspeed.VariableSpeedView;
import ru.prinoto.stickman.units.SceneUndoManager;

public class VarSpeedFragment extends Fragment implements View.OnClickListener, IVarSpeedView {
    private VarSpeedPresenter mPresenter;

    @BindView(R.id.varspeed_preview)
    public StickmanView mPreviewWidget;
    @BindView(R.id.varspeed_play)
    public Button mVSPlay;
    @BindView(R.id.varspeed_undo)
    public Button mUndoBtn;
    @BindView(R.id.varspeed_apply)
    public Button mVSApply;
    @BindView(R.id.varspeed_view)
    public VariableSpeedView mVarSpeedView;
    /**
     * A button used as a text label showing generation percent.
     */
    @BindView(R.id.varspeed_progress)
    public Button mProgress;
    @BindView(R.id.varspeed_seekbar)
    public SeekBar mSeekBar;


    public static VarSpeedFragment getInstance(VarSpeedPresenter presenter) {
        VarSpeedFragment fragment = new VarSpeedFragment();
        fragment.setPresenter(presenter);
        return fragment;
    }

    private void scheduleUpdateControls(ViewTreeObserver.OnGlobalLayoutListener listener) {
        ViewTreeObserver obs =  requireView().getViewTreeObserver();
        if (obs.isAlive()) {
            obs.addOnGlobalLayoutListener(listener);
        }
    }

    @Override
    public void highlightFrame(int frame) {
        // During playback and seeking the presenter passes the current frame's mOriginFrameIndex.
        mVarSpeedView.hlFrame(frame);
    }

    @Override
    public void onClick(View v) {
        // Each button maps to one presenter call; other ids fall through and do nothing.
        switch (v.getId()) {
            case R.id.varspeed_apply:
                mPresenter.onApplyClicked();
                break;
            case R.id.varspeed_play:
                mPresenter.onPlayRequested();
                break;
            case R.id.varspeed_undo:
                mPresenter.onUndoClicked();
                break;
        }
    }

    @Override
    public View onCreateView(@Nonnull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.varspeed_compound, null);
        ButterKnife.bind(this, v);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // onAttachView also calls setPresenter(this) back and hands the preview widget to the
        // stickman presenter.
        mPresenter.onAttachView(this, mPreviewWidget);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The presenter detaches the widget, drops its view reference and clears its
        // subscriptions, so no callbacks reach the stopped fragment.
        mPresenter.onDetachView();
    }

    /**
     * One-shot: removes itself on the first global layout, then recomputes the viewport once sizes
     * are known.
     */
    private class OnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout() {
            requireView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
            mPreviewWidget.updateViewportProps();
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mVSPlay.setOnClickListener(this);
        mVSApply.setOnClickListener(this);
        mUndoBtn.setOnClickListener(this);
        // The curve widget edits the same scene the presenter generates from and checks for undo.
        mVarSpeedView.setScene(mPresenter.scene());
        // Every message from the curve widget counts as a curve change; the movie is now out of
        // date, so Play is hidden in favour of Apply and an undo entry is committed. Returning
        // true marks the message handled.
        mVarSpeedView.onCurveChangedHandler = new Handler(msg -> {
            mVSPlay.setVisibility(View.GONE);
            mVSApply.setVisibility(View.VISIBLE);
            mPresenter.onSpeedModifierMoved();
            return true;
        });
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if (b) {
                    // Only user drags are forwarded; setProgress from showPlaybackProgress reports
                    // fromUser false, which avoids a feedback loop.
                    mPresenter.onSetPlaybackProgress(i);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Touching the seek bar stops playback. showPlaybackStopped then shows Play again
                // unless the curve awaits regeneration.
                mPresenter.onStopPlaybackRequested(false);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        SVPresenter presenter = mPresenter.stickmanPresenter();
        // The flag is set before the widget receives the presenter.
        presenter.getDrawingConfig().mIsPreview = true;
        mPreviewWidget.setupPresenter(presenter);

        scheduleUpdateControls(new OnLayoutListener());
        // Computes Undo enablement first; showGeneratingStarted then hides the buttons until
        // generation ends.
        updateWidgets();
        showGeneratingStarted();
    }

    @Override
    public void redraw() {
        mPreviewWidget.redraw();
    }

    @Override
    public void setPresenter(VarSpeedPresenter presenter) {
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
        // Generation done: the curve and Play come back, and Apply is hidden because the movie now
        // matches the curve.
        mProgress.setVisibility(View.GONE);
        mVarSpeedView.setVisibility(View.VISIBLE);
        mVSPlay.setVisibility(View.VISIBLE);
        mVSApply.setVisibility(View.GONE);
        mUndoBtn.setVisibility(View.VISIBLE);
        updateWidgets();
    }

    @Override
    public void showGeneratingProgress(int percent) {
        // For percent 42 the label reads the preparing string followed by " 42%".
        mProgress.setText(getString(R.string.preparing) + " " + percent + "%");
    }

    /**
     * Some generation process is in progress, block the view and display somehow
     */
    @Override
    public void showGeneratingStarted() {
        mProgress.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the curve's space in the layout, so the screen does not
        // jump while generating.
        mVarSpeedView.setVisibility(View.INVISIBLE);
        mVSApply.setVisibility(View.GONE);
        mVSPlay.setVisibility(View.GONE);
        mUndoBtn.setVisibility(View.GONE);
    }

    @Override
    public void showPlaybackProgress(float f) {
        // With a max of 100 and f 0.5 the bar shows 50; the cast truncates.
        mSeekBar.setProgress((int) (f * mSeekBar.getMax()));
        redraw();
    }

    /**
     * Casual stop playback, for any reason: error, end of scene, etc
     */
    @Override
    public void showPlaybackStopped(boolean b) {
        // The flag is ignored; Play is shown again unless the curve awaits regeneration.
        if (mVSApply.getVisibility() != View.VISIBLE) {
            mVSPlay.setVisibility(View.VISIBLE);
        }
        // Undo is shown after every stop, and updateWidgets then decides whether it is enabled.
        mUndoBtn.setVisibility(View.VISIBLE);
        updateWidgets();
    }

    /**
     * 'Tap' clicked, at this very moment playback intended to start
     */
    @Override
    public void showPlayingStarted() {
        // All three buttons are hidden during playback; Play returns in showPlaybackStopped.
        mVSApply.setVisibility(View.GONE);
        mVSPlay.setVisibility(View.GONE);
        mUndoBtn.setVisibility(View.GONE);
    }

    @Override
    public void updateWidgets() {
        boolean canUndo = mPresenter.scene().getUndoManager().hasToRestore(SceneUndoManager.WHAT.SPEED_EFFECTS);
        UIUtils.setButtonEnabled(mUndoBtn, canUndo);
    }

}
