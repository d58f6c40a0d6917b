/*
 * Operations the frame-list UI calls to read, select, add, copy, delete and reorder frames; ids
 * are state keys of the current picture.
 */
package ru.prinoto.stickman.editor2.fingerpaint.model;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.util.Collection;
import java.util.List;

public interface IStatesPresenter {

    BonePicture getBonePicture();

    Collection<FrameState> getFrameStates();

    int getSelectedState();

    /**
     * Emits the id of the newly created copy.
     */
    Single<Integer> onCopyFrameRequested(int id);

    Single<Integer> onCreateEmptyFrameRequested();

    Completable onDeleteStateRequested(int id);

    void onStateSelected(int id);

    void onWeightsChanged(List<FrameState> newStates);
}
