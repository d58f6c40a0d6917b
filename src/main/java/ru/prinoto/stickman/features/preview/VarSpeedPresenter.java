/*
 * Runs the variable-speed screen with the same generate-then-play flow as SimplePreviewPresenter,
 * plus curve editing and undo. The constructor points the Bezier and Selector tools' undo writers
 * at this presenter's CurveUndoManager. Speed edits are committed to the scene's SceneUndoManager
 * under SPEED_EFFECTS and restored from there on Undo. Generation ends in automatic playback, and
 * each playback tick pushes progress and highlights the frame's origin index on the curve.
 * Subscriptions are collected in mCompDisposable and cleared on detach.
 */
package ru.prinoto.stickman.features.preview;

import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;

import javax.annotation.Nonnull;

import ru.prinoto.stickman.CartoonStage;
import ru.prinoto.stickman.editor2.tools.BezierTool;
import ru.prinoto.stickman.editor2.tools.SelectorTool;
import ru.prinoto.stickman.editor2.tools.ToolsManager;
import ru.prinoto.stickman.editor2.vector.kurwa.CurveUndoManager;
import ru.prinoto.stickman.features.editor.widgets.presenters.IStickmanView;
import ru.prinoto.stickman.features.editor.widgets.presenters.SVPresenter;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.SceneUndoManager;

class VarSpeedPresenter extends AbstractPreviewPresenter {
    private static final String TAG = "VarSpeedPresenter";
    private IVarSpeedView mView;
    private CompositeDisposable mCompDisposable = new CompositeDisposable();

    /**
     * Each construction assigns this manager's commit as mUndoWriter on both tools, replacing
     * whatever writer they had.
     */
    private CurveUndoManager mUndoManager = new CurveUndoManager();

    VarSpeedPresenter(@Nonnull CartoonStage stage) {
        super(stage);
        ((BezierTool) ToolsManager.getTool(ToolsManager.TOOL.BEZIER))
                .mUndoWriter = mUndoManager::commit;
        ((SelectorTool) ToolsManager.getTool(ToolsManager.TOOL.SELECTOR))
                .mUndoWriter = mUndoManager::commit;
    }

    @Override
    public IVarSpeedView getView() {
        return mView;
    }

    public void onAttachView(IVarSpeedView view, IStickmanView stView) {
        mView = view;
        mView.setPresenter(this);
        mStickmanPresenter.onViewAttached(stView);
    }

    public void onApplyClicked() {
        // Apply means regenerating the movie from the current curve.
        onGenerateRequested();
    }

    public void onDetachView() {
        // The widget is detached before the view is dropped and the subscriptions are cleared.
        mStickmanPresenter.onViewDetach();
        mView = null;
        mCompDisposable.clear();
    }

    SelectorTool getTool() {
        // The cast throws ClassCastException if the current tool is not a SelectorTool.
        return (SelectorTool) ToolsManager.getCurrentTool();
    }

    @Override
    public void onGenerateRequested() {
        try {
            preparePreview();
        } catch (RejectedExecutionException e) {
            // ignored
        }
    }

    /**
     * Presses play button
     */
    @Override
    public void onPlayRequested() {
        // There is no isTicking check here; the view hides Play in showPlayingStarted as soon as
        // subscription begins.
        Disposable d = Observable.fromFuture(stage().getMovie())
                .subscribeOn(Schedulers.computation())
                .flatMap((s) -> {
                    mStickmanPresenter.setFrameFetcher(s::currentFrame);
                    return startPlayback(s, false);
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe((unused) -> {
                    if (mView != null) {
                        mView.showPlayingStarted();
                    }
                })
                .subscribe((unused) -> {
                            if (mView != null) {
                                mView.showPlaybackProgress(getProgress());
                                // The curve highlights the frame's mOriginFrameIndex, not the
                                // playback position.
                                mView.highlightFrame(mStickmanPresenter.frame().mOriginFrameIndex);
                            }
                        },
                        (err) -> {
                            err.printStackTrace();
                            // error in playback
                            if (mView != null) {
                                mView.showError(err);
                            }
                        },
                        () -> {
                            // end of playback
                            if (mView != null) {
                                // Completion always reports false and does not call
                                // doStopPlayback; the fragment only restores its buttons.
                                mView.showPlaybackStopped(false);
                            }
                        });

        mCompDisposable.add(d);
    }

    /**
     * Internally called on seekbar change
     *
     * @param r accepted values 0..100
     */
    @Override
    public void onSetPlaybackProgress(int r) {
        if (!stage().getMovie().isDone()) {
            return;
        }

        try {
            Scene s = stage().getMovie().get();
            float rr = r / 100.f;
            // For r 25 and a 200-frame scene, rr is 0.25 and frame 50 is selected.
            int f = (int) (s.getFramesNumber() * rr);
            s.setFrame(f);
            if (mView != null) {
                mView.showPlaybackProgress(rr);
                mView.highlightFrame(s.currentFrame().mOriginFrameIndex);
            }
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void onSpeedModifierMoved() {
        // Each curve-change message commits one SPEED_EFFECTS entry, which is what the Undo button
        // later checks for.
        scene().getUndoManager().commit(SceneUndoManager.WHAT.SPEED_EFFECTS);
    }

    @Override
    public void onStopPlaybackRequested(boolean b) {
        doStopPlayback();
        if (mView != null) {
            mView.showPlaybackStopped(b);
        }
    }

    public void onUndoClicked() {
        Scene scene = stage().scene();
        if (scene.getUndoManager().hasToRestore(SceneUndoManager.WHAT.SPEED_EFFECTS)) {
            // restore is called only when SPEED_EFFECTS state exists, so a tap on Undo with
            // nothing saved does nothing.
            scene.getUndoManager().restore();
        }
    }

    @Override
    public SVPresenter stickmanPresenter() {
        return mStickmanPresenter;
    }

    private void preparePreview() {
        Disposable d = preparePreview(0, stage().scene().getFramesNumber() - 1)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> {
                    Log.d(TAG, "started generating");
                    if (mView != null) {
                        mView.showGeneratingStarted();
                    }
                })
                .subscribe(i -> {
                    // With 101 frames the divisor is 100, so item 25 gives 25%; Math.max avoids
                    // division by zero for scenes of zero or one frame.
                    int progr = i * 100 / Math.max(1, stage().scene().getFramesNumber() - 1);
                    if (mView != null) {
                        mView.showGeneratingProgress(progr);
                    }
                }, throwable -> {
                    if (mView != null) {
                        mView.showError(throwable);
                    }
                }, () -> {
                    if (mView != null) {
                        mView.showGeneratedFinished();
                    }
                    // The regenerated movie plays at once, so the new curve can be seen without
                    // pressing Play.
                    onPlayRequested();
                });
        mCompDisposable.add(d);
    }
}
