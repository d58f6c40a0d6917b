/*
 * Holds one process-wide editing scene: a single EditUnit with its undo manager, autosaver, bone
 * picture repository and cache, and assets repository. The static block builds the scene from
 * StaticContextHolder's context. processLoad resets the unit and undo history, clears stored bone
 * pictures and evicts the cache. It then calls doLoad, which reads the .ati file through
 * CustomUnitIO and records the file's path and name. createNew does the same reset and clearing
 * without reading a file.
 */
package ru.prinoto.stickman.editor2.skeleton.model;

import android.content.Context;

import com.google.common.base.Preconditions;
import com.google.common.collect.FluentIterable;
import com.lansatro.commons.utils.StaticContextHolder;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.io.File;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import ru.prinoto.stickman.editor2.AppStatic;
import ru.prinoto.stickman.editor2.data.BonePictureRepositoryImpl;
import ru.prinoto.stickman.editor2.data.assets.AssetsRepositoryImpl;
import ru.prinoto.stickman.editor2.skeleton.IAssetsRepository;
import ru.prinoto.stickman.editor2.skeleton.IBonePictureCache;
import ru.prinoto.stickman.editor2.skeleton.IBonePictureRepository;
import ru.prinoto.stickman.editor2.skeleton.cache.SkeletonCacheImpl;
import ru.prinoto.stickman.editor2.skeleton.data.CustomUnitIO;

public class UnitDrawingScene {

    private static final String TAG = "unitdrawing";

    /**
     * The only instance, assigned by the static block; the constructor is private, so getInstance
     * is the sole way to reach it.
     */
    private static UnitDrawingScene sInstance;

    // Contains everything
    private EditUnit mUnit;

    static {
        // Runs once at class initialization, so whatever context the holder has at that moment is
        // the one given to every repository below.
        Context ctx = StaticContextHolder.mCtx;
        // One repository object is shared by the scene and the cache built on it, so both work on
        // the same store of pictures.
        BonePictureRepositoryImpl bonePictureRepository = new BonePictureRepositoryImpl(ctx);
        sInstance = new UnitDrawingScene(bonePictureRepository,
                new SkeletonCacheImpl(bonePictureRepository),
                new AssetsRepositoryImpl(ctx));
    }

    /**
     * Instance field initializers run before the constructor body, so this receives the scene
     * while mUnit is still null.
     */
    private SkeletonUndoManager mUndoManager = new SkeletonUndoManager(this);

    public ItemAutosaver mAutosaveManager = new ItemAutosaver();

    private IBonePictureRepository mBonePicRepo;
    private IBonePictureCache mBonePicCache;
    @Nonnull
    private IAssetsRepository mAssetsRepo;

    public List<String> mClipsToInclude = new LinkedList<>();

    private UnitDrawingScene(@Nonnull IBonePictureRepository ipr,
                             @Nonnull IBonePictureCache cache,
                             @Nonnull IAssetsRepository ar) {
        mBonePicRepo = ipr;
        mBonePicCache = cache;
        mAssetsRepo = ar;
        mUnit = EditUnit.makeInitUnit(false);
    }

    public static UnitDrawingScene getInstance() {
        return sInstance;
    }

    public String mSrcPath;
    public String mSrcName;

    public IAssetsRepository assetsRepository() {
        return mAssetsRepo;
    }

    public IBonePictureRepository bonePictureRepository() {
        return mBonePicRepo;
    }

    /**
     * Delegates to the repository's clone and returns its Single unchanged.
     */
    public Single<Long> copy(long picId) {
       return mBonePicRepo.clone(picId);
    }

    public Completable createNew() {
          // Nothing runs until subscription; reset clears the unit and undo history first, then
          // stored pictures are removed and cached ones evicted.
          return Completable.fromAction(() -> {
                reset();

                mBonePicRepo.clean();
                mBonePicCache.evictAll();

          });
    }

    /**
     * Uses yScale 1.0 and, through the next overload, undoable true.
     */
    public EditUnit doLoad(final String filename) throws Exception {
        return doLoad(filename, 1.0F);
    }

    /**
     * Passes yScale 1 with the caller's undoable flag.
     */
    public EditUnit doLoad(final String absoluteFilename, boolean undoable) throws Exception {
        return this.doLoad(absoluteFilename, 1, undoable);
    }

    public EditUnit doLoad(final String filename, final float yScale) throws Exception {
        return this.doLoad(filename, yScale, true);
    }

    public EditUnit doLoad(final String absoluteFilename,
                                       final float yScale, final boolean undoable)
            throws Exception {
        // Reset comes before reading, so if loading throws, the scene is left with no source path
        // or name rather than the previous file's.
        reset();

        // getInstance() is the same object as this, since only the static block calls the private
        // constructor.
        EditUnit unit = CustomUnitIO.loadItemFromPath(absoluteFilename,
                getInstance(),
                undoable,
                mAssetsRepo);
        mSrcPath = absoluteFilename;
        // For "/dir/hero.ati" this gives "hero"; replace removes every ".ati" occurrence, so
        // "a.ati.ati" becomes "a".
        mSrcName = new File(absoluteFilename).getName().replace(".ati","");

        return unit;
    }

    public IBonePictureCache getPictureCache() {
        return mBonePicCache;
    }

    public boolean hasEdges() {
        return mUnit.mEdges.size() > 0;
    }

    /**
     * True only when the unit has fewer than two points, no file was loaded since the last reset,
     * and the undo manager holds no snapshots.
     */
    public boolean isEmpty() {
        return (mUnit.mPoints.size() < 2 && mSrcPath == null && mSrcName == null && !mUndoManager.hasSnapshots());
    }

    public Completable processLoad(@Nonnull File ati) {
        return processLoad(ati, true);
    }

    public Completable processLoad(@Nonnull File ati,
                                   boolean undoable) {
        // checkState throws IllegalStateException inside the action, so a missing file makes the
        // Completable fail on subscription rather than at call time; reset has already run by
        // then.
        return Completable.fromAction(() -> {
            reset();
            Preconditions.checkState(ati.exists());
            mBonePicRepo.clean();
            mBonePicCache.evictAll();

            doLoad(ati.getAbsolutePath(), undoable);
        });

    }

    public Completable processLoadTemplate(@Nonnull String name) {
        // Template names resolve against AppStatic.TEMPLATES_DIR and are loaded undoable.
        return processLoad(new File(AppStatic.TEMPLATES_DIR, name));
    }

    /**
     * The unit is cleared in place, not replaced, so references earlier obtained from unit() still
     * point at the live unit.
     */
    public void reset() {
        mUnit.reset();
        mUndoManager.clear();
        mSrcName = null;
        mSrcPath = null;
    }

    public static void copyItem(File src,
                                File dst, boolean export,
                                @Nullable String suffix)
            throws Exception {
    }


    public void undo() {
        mUndoManager.undo();
    }

    public SkeletonUndoManager undoManager() {
        return mUndoManager;
    }

    public EditUnit unit() {
        return mUnit;
    }

    /**
     * Keeps only edges that have a picture and collects their ids into a set, so an id shared by
     * several edges appears once.
     */
    public Collection<Long> usedBonePictures() {
        return FluentIterable
                .from(mUnit.mEdges)
                .filter(e -> !e.hasNoPicture())
                .transform(EditEdge::getBonePictureId)
                .toSet();
    }


    public void writeUndo() {
        mUndoManager.commit();
    }

}
