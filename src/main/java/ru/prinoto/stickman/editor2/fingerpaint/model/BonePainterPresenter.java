/*
 * Holds the one BonePicture being edited plus the selected state id, and serves both the drawing
 * side and the frame-list UI through IStatesPresenter. Creating, copying and deleting frames go
 * through BonePictureOperations, which writes both the repository and the in-memory picture; these
 * calls are wrapped in Rx types, so nothing runs until subscription. Undo history is kept per
 * state id in a CompoundUndoManager and is rebuilt whenever set() swaps the picture. Selecting a
 * state stores it and posts a StateSelectedEvent on the default EventBus. Instances come from
 * create(), which installs a one-frame dummy picture before any other call can reach mModel.
 */
package ru.prinoto.stickman.editor2.fingerpaint.model;

import android.content.Context;

import com.bugsnag.android.Bugsnag;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Ordering;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;

import org.greenrobot.eventbus.EventBus;

import ru.prinoto.stickman.editor2.data.BonePictureRepositoryImpl;
import ru.prinoto.stickman.editor2.data.assets.SvgBitmapsRepository;
import ru.prinoto.stickman.editor2.fingerpaint.CommandDrawer;
import ru.prinoto.stickman.editor2.fingerpaint.cache.AsyncBitmapsCache;
import ru.prinoto.stickman.editor2.fingerpaint.cache.IBitmapsCache;
import ru.prinoto.stickman.editor2.fingerpaint.commands.CommandsQueue;
import ru.prinoto.stickman.editor2.fingerpaint.event.StateSelectedEvent;
import ru.prinoto.stickman.editor2.skeleton.IBonePictureRepository;

public class BonePainterPresenter implements IStatesPresenter {

	private static final String TAG = "BonePainterPresenter";

	public boolean mBackgroundMode = false;

    /**
     * Unscaled edge length; getScaledEdgeLength multiplies it by SCALE.
     */
    private float mEdgeLength = 0;

    private CommandDrawer mCommandDrawer;

    private BonePicture mModel;

    /**
     * Defaults to 0, which matches the single frame that create() puts in the dummy picture.
     */
    private int mSelectedState;

    private CompoundUndoManager mCompoundUndoManager = new CompoundUndoManager();

    private IBonePictureRepository mBonepicRepo;

    private IBitmapsCache mAsyncBitmapsCache;

    private SvgBitmapsRepository mSVGRepository;

    public final static float SCALE = 2.0f;

	/**
	 * The SVG repository feeds the async bitmap cache, and the command drawer renders through that
	 * same cache.
	 */
	private BonePainterPresenter(Context ctx) {
        mBonepicRepo = new BonePictureRepositoryImpl(ctx);
        mSVGRepository = new SvgBitmapsRepository(ctx);
        mAsyncBitmapsCache = new AsyncBitmapsCache(mSVGRepository);
        mCommandDrawer = new CommandDrawer(mAsyncBitmapsCache);
	}

    /**
     * Picks the state and weight for a new frame, each one past the current maximum, so the frame
     * gets an unused key and sorts after every existing frame. For example, keys {0,1,3} with
     * weights {5,2,7} give state 4 and weight 8. The picture must hold at least one frame, because
     * Ordering.max throws on an empty collection.
     */
    private FrameState bottomState() {
        int newState = Ordering.natural().max(mModel.mFrames.keySet()) + 1;
        int newWeight = Ordering.natural().max(FluentIterable.from(mModel.mFrames.values()).transform(input -> input.mStateWeight)) + 1;
        return new FrameState(newState, newWeight);
    }

    public static BonePainterPresenter create(@Nonnull Context ctx) {
        BonePainterPresenter thisp = new BonePainterPresenter(ctx);
        BonePicture m = BonePicture.dummy();
        thisp.set(m);
        return thisp;
    }

	/*
     * Private
     */

    private void resetUndoStacks() {
        // Replaces the undo stacks of all current frame keys with fresh ones, so history from a
        // previous picture does not carry over to states with the same ids.
        mCompoundUndoManager.resetUndoStacks(mModel.mFrames.keySet());
    }

    /*
     * Public
     */

    public IBonePictureRepository bonepicRepo() { return mBonepicRepo; }

	public void commitThrottledUndoState() {
        PictureFrame currentFrame = mModel.getState(mSelectedState);
        if (currentFrame == null) {
            Bugsnag.notify(new IllegalStateException("sel state is null " + mSelectedState));
            return;
        }

        // The throttled path hands the current time to the per-state undo manager and lets it
        // decide whether to record a snapshot.
        mCompoundUndoManager.commit(currentFrame.mCommands, mSelectedState, true);
	}

    public void commitUndoState() {
        PictureFrame currentFrame = mModel.getState(mSelectedState);
        if (currentFrame == null) {
            Bugsnag.notify(new IllegalStateException("sel state is null " + mSelectedState));
            return;
        }
        mCompoundUndoManager.commit(currentFrame.mCommands, mSelectedState, false);
    }

    @Nonnull
    public PictureFrame currentFrame() {
        // Falls back to frontFrame when the selected id is no longer in the picture, so callers
        // always get a frame while the picture is not empty.
        return mModel.hasState(mSelectedState) ? mModel.getState(mSelectedState) : mModel.frontFrame();
    }

	public CommandDrawer drawer() {
		return mCommandDrawer;
	}

    @Override
    public BonePicture getBonePicture() {
        return mModel;
    }

    @Nonnull
    public BonePicture getPicture() {
        return mModel;
    }

    @Override
    public Collection<FrameState> getFrameStates() {
        return FluentIterable.from(mModel.mFrames.values())
                .transform(picFrame -> new FrameState(picFrame.mState, picFrame.mStateWeight))
                .toList();
    }

    public float getScaledEdgeLength() {
		return mEdgeLength*SCALE;
	}

    @Override
    public int getSelectedState() {
        return mSelectedState;
    }

    @Override
    public Single<Integer> onCopyFrameRequested(int sourceState) {
        // Runs on each subscription, so subscribing twice adds two frames; emits the new frame's
        // state id.
        return Single.fromCallable(() -> {
            FrameState newState = bottomState();
            BonePictureOperations.copyFrame(mModel, sourceState, newState, mBonepicRepo);
            return newState.state;
        });
    }

    @Override
    public Single<Integer> onCreateEmptyFrameRequested() {
        return Single.fromCallable(() -> {
            FrameState newState = bottomState();
            BonePictureOperations.createFrame(mModel, newState, mBonepicRepo);
            return newState.state;
        });
    }

    @Override
    public Completable onDeleteStateRequested(int state) {
        return Completable.fromAction(() -> {
            // should select new state after deletion!
            int newSelected = 0;
            // Walks the keys in HashMap iteration order, wrapping around, and picks the key that
            // follows the deleted one. For example, with keys 0,1,2, deleting 2 selects 0. The
            // successor is chosen before the removal because the cycling view follows the live key
            // set.
            Iterator<Integer> keys = FluentIterable.from(mModel.mFrames.keySet()).cycle().iterator();
            while (keys.next() != state);
            newSelected = keys.next();
            // With only one frame the successor is the deleted state itself, and
            // BonePicture.deleteFrame throws IllegalStateException before anything is removed.
            BonePictureOperations.deleteFrame(mModel, state, mBonepicRepo);
            // Selecting after the deletion means the posted event never names a state that is
            // still about to be removed.
            onStateSelected(newSelected);
        });
    }

    @Override
    public void onStateSelected(int id) {
        mSelectedState = id;
        EventBus.getDefault().post(new StateSelectedEvent(mSelectedState));
    }

    @Override
    public void onWeightsChanged(List<FrameState> frameStates) {
        for (FrameState updatedState : frameStates) {
            // Every state in the list must exist in the picture; getState returns null for an
            // unknown id, and the next line would then throw.
            PictureFrame state = mModel.getState(updatedState.state);
            state.mStateWeight = updatedState.weight;
        }

    }

    /**
     * Adds empty frames until the picture has at least count of them, then emits all frames in
     * weight order. Runs on subscription.
     */
    public Observable<PictureFrame> padFramesNumberTo(int count) {
        return Observable.fromCallable(() -> {
            while (mModel.mFrames.size() < count) {
                // bottomState is recomputed on each pass, so the added frames get increasing ids
                // and weights; for example, keys 0,1 with weights 0,1 padded to 4 add (2,2) and
                // then (3,3).
                BonePictureOperations.createFrame(mModel, bottomState(), mBonepicRepo);
            }
            return Ordering.from(new PictureFrame.WeightComparator()).sortedCopy(mModel.mFrames.values());
        }).flatMapIterable(frames -> frames);
    }

    public void set(@Nonnull BonePicture state) {
        // Does not change mSelectedState; callers must select a state that exists in the new
        // picture, or currentFrame falls back to the front frame.
        mModel = state;
        resetUndoStacks();
    }

    public void setEdgeLength(float edgeLength) {
		mEdgeLength = edgeLength;
	}

    public SvgBitmapsRepository svgRepo() { return mSVGRepository; }

	public void undo() {
        // hasSnapshotsFor creates an empty stack for this state if none exists yet.
        boolean b = mCompoundUndoManager.hasSnapshotsFor(mSelectedState);
        if (b) {
            // The frame comes from currentFrame(), so it follows the same fallback when the
            // selected id is missing.
            PictureFrame frame = currentFrame();
            CommandsQueue commands = mCompoundUndoManager.undo(mSelectedState);
            frame.setCommands(commands);
        }
	}
}
