/*
 * Mediates between the units panel view and the scene. It re-reads the current frame through the
 * fetcher on each call, delegates latch, paste and rearrange logic to the use cases, and reports
 * back only while a view is attached. Drag start and paste first commit a selection undo step.
 * Paste runs as an Rx chain; its subscription is held in mDisposables and disposed on detachView.
 */
package ru.prinoto.stickman.features.editor.widgets.presentunits;

import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.Collection;
import java.util.Map;

import javax.annotation.Nonnull;

import ru.prinoto.stickman.BasePresenter;
import ru.prinoto.stickman.CopyPasteBuffer;
import ru.prinoto.stickman.features.editor.widgets.presenters.SVPresenter;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.SceneUndoManager;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.units.manifest.IManifest;

public class PresentUnitsPresenter implements BasePresenter<PresentUnitsView> {

  private PresentUnitsView mView;
  private CompositeDisposable mDisposables = new CompositeDisposable();
  private final SVPresenter.IFrameFetcher mFrameFetcher;
  private final SceneUndoManager mUndoManager;
  private final LatchUseCase mLatchUseCase;
  private final RearrangeUseCase mRearrangeUseCase;
  private final Scheduler mActionsScheduler;
  private final Scheduler mObserveScheduler;
  private final PasteUnitsUseCase mCopyPasteUseCase;

  public PresentUnitsPresenter(@Nonnull SVPresenter.IFrameFetcher frameFetcher,
                               @Nonnull Scheduler observeScheduler,
                               @Nonnull CopyPasteBuffer cpBuffer,
                               @Nonnull IManifest manifest) {
    mFrameFetcher = frameFetcher;
    // The undo manager, latch and asset store are taken from the scene that is current at
    // construction, while frame() and scene() fetch again on every call.
    mUndoManager = scene().getUndoManager();
    mLatchUseCase = new LatchUseCase(scene().getUnitLatch());
    mRearrangeUseCase = new RearrangeUseCase();
    // Paste work is subscribed on the main-thread scheduler, whatever observe scheduler is passed
    // in.
    mActionsScheduler = AndroidSchedulers.mainThread();
    mObserveScheduler = observeScheduler;

    mCopyPasteUseCase = new PasteUnitsUseCase(scene().mUnitsAssets,
            manifest,
            cpBuffer,
            mActionsScheduler);
  }


  private void commitUndo() {
    mUndoManager.commit(SceneUndoManager.WHAT.SELECTION);
  }

  @Override
  public void attachView(PresentUnitsView view) {
    mView = view;
  }

  @Override
  public void detachView() {
    mView = null;
    // Clearing disposes any paste subscription still in flight, so its completion or error no
    // longer reaches a detached view.
    mDisposables.clear();
  }

  Frame frame() {
    return mFrameFetcher.get();
  }

  public Collection<? extends Unit> getUnits() {
    return frame().getUnits();
  }

  @Override
  public PresentUnitsView getView() {
    return mView;
  }

  public boolean hasAnythingToPaste() {
    return mCopyPasteUseCase.hasAnythingToPaste();
  }

  public boolean hasLatch() {
    return mLatchUseCase.hasLatch();
  }

  public boolean isInLatchedStructure(String unitName) {
    return mLatchUseCase.isInLatchedStructure(unitName, frame());
  }

  @Override
  public boolean isViewAttached() {
    return mView != null;
  }

  public void onBeforeDragging() {
    commitUndo();
    if (mView != null) {
      mView.onUndoCommitted();
    }
  }

  public void onFlipLatchUnitRequested(@Nonnull String unitName) {
    // The flip result is ignored; the view rebinds every row, so dimming reflects the new latch
    // state.
    mLatchUseCase.flipLatchOnUnit(unitName, frame());
    if (mView != null) {
      mView.notifyUnitsRearranged();
    }
  }

  public void onPasteUnitRequested() {
    commitUndo();
    // Pastes into the scene's selected range, redraws when it completes, and routes any error to
    // the view's onError.
    Disposable d = mCopyPasteUseCase.pasteOn(scene().selectedRange())
            .observeOn(mObserveScheduler)
            .subscribe(() -> {
              if (mView != null) {
                mView.redraw();
              }
            }, e -> {
              if (mView != null) {
                mView.onError(e);
              }
            });
    mDisposables.add(d);
  }


  public void onSelectionRequested(@Nonnull String unitName) {
    // Selecting a unit outside the latched structure clears the latch before the editor is asked
    // to select that unit.
    mLatchUseCase.onUnitSelected(unitName, frame());
    if (mView != null) {
      mView.selectUnitByName(unitName);
    }
  }

  void onUnitsRearranged(@Nonnull Map<String, Integer> newValues) {
    // newValues maps unit names to arrange values, with the largest value for the top row, as
    // built by the adapter.
    mRearrangeUseCase.assignNewWeights(scene().selectedRange(), newValues);
    if (mView != null) {
      mView.notifyUnitsRearranged();
    }
  }

  Scene scene() {
    return frame().getScene();
  }

}
