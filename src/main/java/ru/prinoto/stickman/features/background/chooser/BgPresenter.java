/*
 * Lists the available background refs for a chooser screen. It also turns a chosen, drawn or
 * picked background into a scene-sized archive whose ref goes back to the attached view. Heavy
 * work runs on the RxJava io scheduler, and results arrive on the main thread, where the presenter
 * writes mBgs and calls the view. The view is attached in onResume and cleared in onPause, so
 * every callback checks it for null, and onDestroy disposes all pending work. processBackground
 * dispatches on the background type to one of three processors, and each of them returns a ref
 * with the "usermade:" prefix.
 */
package ru.prinoto.stickman.features.background.chooser;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.bugsnag.android.Bugsnag;
import com.caverock.androidsvg.SVGUtils;
import com.lansatro.commons.utils.BitmapUtils;
import com.lansatro.commons.utils.ZipUtils;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.annotation.Nonnull;

import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.features.background.BackgroundAsyncCache;
import ru.prinoto.stickman.features.background.BackgroundUtils;
import ru.prinoto.stickman.units.BackgroundData;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.SceneSize;

public class BgPresenter {

    private static final String TAG = "bg_presenter";

    /**
     * Set only between onResume and onPause and null otherwise, so each use is guarded by a null
     * check.
     */
    private Contract.View mView;
    /**
     * Sorted list behind size and getItem; updateList replaces its contents wholesale on the main
     * thread.
     */
    private List<String> mBgs = new LinkedList<>();
    /**
     * Collects every subscription started here so that onDestroy can dispose them together.
     */
    private CompositeDisposable mDisposables = new CompositeDisposable();

    // supplies the scale applied to the scene height when resizing user-made backgrounds
    private Callable<Float> mScaleProvider;

    /**
     * Attaching the view also reloads the list, so returning to the screen picks up backgrounds
     * added or deleted in the meantime.
     */
    public void onResume(Contract.View view) {
        mView = view;
        updateList();
    }

    public void onPause() {
        mView = null;
    }

    public void onDestroy() {
        // clear disposes the pending subscriptions but keeps the container usable for later ones.
        mDisposables.clear();
    }

    /**
     * Gathers every ref emitted by SceneManager.getAllBackgrounds on the io thread. On the main
     * thread it then replaces mBgs, sorts it with BgComparator and asks the view to redraw. A
     * failure is logged and reported to Bugsnag, and the previous list stays in place.
     */
    private void updateList() {
        Disposable bgs = SceneManager.getAllBackgrounds()
                .subscribeOn(Schedulers.io())
                .collectInto(new LinkedList<String>(), LinkedList::add)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bgList -> {
                    mBgs.clear();
                    mBgs.addAll(bgList);
                    Collections.sort(mBgs, new BackgroundUtils.BgComparator());
                    if (mView != null) {
                        mView.updateUI();
                    }
                }, throwable -> {
                    Log.e(TAG, "bgs", throwable);
                    Bugsnag.notify(throwable);
                });
        mDisposables.add(bgs);
    }

    /**
     * Wraps the ref in a Single whose map step reads the current scene size and dispatches on the
     * ref's background type, running on whichever scheduler the caller subscribes on. A type
     * outside the three cases ends the Single with IllegalArgumentException, and any exception
     * thrown by a processor also reaches the subscriber's error handler.
     */
    private Single<String> processBackground(String ref) {
        return Single.just(ref)
                .map(_bg -> {
                    SceneSize sceneSize = SceneManager.getInstance().getCurrentScene().mSize;

                    switch (BackgroundData.getBgType(ref)) {
                        case BG_EMBEDDED:
                            return processEmbeddedBg(_bg, sceneSize);
                        case BG_USER_MADE:
                            return processUsermade(_bg, sceneSize);
                        case BG_PACK:
                            return processPackBg(_bg, sceneSize);
                    }
                    throw new IllegalArgumentException();
                });
    }

    /**
     * Handles the result of the drawing screen. The intent must carry a "path" extra naming an
     * existing file and a non-empty "name" extra; otherwise the method only logs and returns.
     */
    void onUserDrawn(Intent intent) {
        boolean ok = false;
        String bg = null;
        if (intent.hasExtra("path")) {
            String path = intent.getStringExtra("path");
            if (new File(path).exists()) {
                bg = intent.getStringExtra("name");
                if (!TextUtils.isEmpty(bg)) {
                    ok = true;
                }
            }
        }

        if (!ok) {
            Log.d(TAG, "extras error");
            return;
        }

        bg = "usermade:" + bg;
        // Drops any cached thumbnail under this ref before the archive is rebuilt.
        BackgroundUtils.sAsyncThumbsCache.remove(bg);

        // doOnSuccess runs on the io thread before observeOn and starts a list reload; updateList
        // delivers its own result on the main thread.
        Disposable d = processBackground(bg)
                .subscribeOn(Schedulers.io())
                .doOnSuccess( str -> updateList())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(backg -> {
                    if (mView != null)
                        mView.onBgCreated(backg);
                }, throwable -> {
                    if (mView != null)
                        mView.onError("Error");
                });
        mDisposables.add(d);
    }

    /**
     * Renders a bundled background at the scene size and stores it as an archive, skipping the
     * work when that archive is already cached. For example, scene name "common", own name "sky"
     * and size 720x1280 give the archive "common_sky_720x1280" and the ref
     * "usermade:common_sky_720x1280", so each scene size gets its own archive.
     */
    public String processEmbeddedBg(String ref, @Nonnull SceneSize sceneSize) throws IOException {
        String sceneName = Scene.extractSceneName(ref);
        String ownName = Scene.extractOwnName(ref);
        String archiveName = sceneName + "_" + ownName + "_" + sceneSize.w + "x" + sceneSize.h;
        String bgPath = "usermade:" + archiveName;

        if (!BackgroundUtils.isCached(archiveName)) {
            // need to load and process a new background

            String path = BackgroundData.makePathToOwn(sceneName, ownName);
            // Backgrounds of the "common" scene are SVG and are rasterized to exactly w x h.
            // Others are PNG assets decoded through getReasonableBitmapFromAssets with the scene
            // size as the target.
            boolean isCommon = "common".equals(Scene.extractSceneName(ref));

            Bitmap bgBitmap;
            if (isCommon) {
                // common bgs are vectors
                bgBitmap = SVGUtils.rasterizeSvgFromAssets(path + "/bg.svg", sceneSize.w, sceneSize.h, -1);
            } else {
                Bitmap b = BitmapUtils.getReasonableBitmapFromAssets(
                        path + "/bg.png", sceneSize.w, sceneSize.h, Bitmap.Config.ARGB_8888);
                bgBitmap = b;
            }

            // thumbnail
            Bitmap bgThumb = BackgroundData.getThumb(ref, null);

            BackgroundUtils.wrapBitmapIntoArchive(bgBitmap, bgThumb, archiveName, true, Bitmap.CompressFormat.PNG);
        }

        return bgPath;
    }

    /**
     * Rescales the user's archived image so that its height is the scene height times the
     * provider's scale, keeping the aspect ratio, and writes a new archive named after the scene
     * size. Example: scene height 720, scale 1.5 and a 1000x500 image give ratio 2.0, h = 1080 and
     * w = 2160, with the int casts truncating fractions. bg.png is checked first, and an archive
     * with neither bg.png nor bg.jpg ends in IllegalStateException. Unlike the other processors,
     * this one rebuilds the archive every time without a cache check.
     */
    private String processUsermade(String bgPath, @Nonnull SceneSize sceneSize) throws Exception {
        // a user-made bg is an archive holding either bg.png or bg.jpg plus a thumbnail
        String name = Scene.extractOwnName(bgPath);
        String userMadePath = BackgroundData.makePathToUsermade(name);
        Bitmap bgBitmap;

        boolean isPng = ZipUtils.hasFile(userMadePath, "bg.png");

        if (isPng) {
            Bitmap b = ZipUtils.getBitmap(userMadePath, "bg.png");

            float ratio = b.getWidth() / (float) b.getHeight();
            // mScaleProvider must already be set through setSceneScaleProvider; it is called here
            // on the io thread.
            int h = (int) (sceneSize.h * mScaleProvider.call());
            int w = (int) (h * ratio);

            bgBitmap = Bitmap.createScaledBitmap(b, w, h, true);
            Bitmap bgThumb = ZipUtils.getBitmap(userMadePath, "thumb.png");
            String archiveName = name + "_" + sceneSize.w + "x" + sceneSize.h;
            String bgPath2 = "usermade:" + archiveName;

            BackgroundUtils.wrapBitmapIntoArchive(bgBitmap, bgThumb, archiveName, true, Bitmap.CompressFormat.PNG);

            // Evicts any earlier cache entry under the new ref so the rewritten archive is loaded
            // afresh.
            BackgroundAsyncCache.getInstance().remove(bgPath2);
            return bgPath2;
        } else if (ZipUtils.hasFile(userMadePath, "bg.jpg")) {
            Bitmap b = ZipUtils.getBitmap(userMadePath, "bg.jpg");

            float ratio = b.getWidth() / (float) b.getHeight();
            int h = (int) (sceneSize.h * mScaleProvider.call());
            int w = (int) (h * ratio);

            bgBitmap = Bitmap.createScaledBitmap(b, w, h, true);
            Bitmap bgThumb = ZipUtils.getBitmap(userMadePath, "thumb.png");
            String archiveName = name + "_" + sceneSize.w + "x" + sceneSize.h;
            String bgPath2 = "usermade:" + archiveName;

            // Same steps as the PNG branch, except that the archive is compressed as JPEG.
            BackgroundUtils.wrapBitmapIntoArchive(bgBitmap, bgThumb, archiveName, true, Bitmap.CompressFormat.JPEG);

            BackgroundAsyncCache.getInstance().remove(bgPath2);// remove possible unresized bg in cache

            return bgPath2;

        }
        throw new IllegalStateException();
    }

    /**
     * Copies a pack background's archive from the external pack zip into the custom backgrounds
     * directory under a scene-size-specific name, unless it is already cached, and returns its
     * "usermade:" ref. No image is rescaled on this path.
     */
    private static String processPackBg(String bgPath, @Nonnull SceneSize sceneSize) {
        String name = Scene.extractSceneName(bgPath) + "_" + Scene.extractOwnName(bgPath) + "_" + sceneSize.w + "x"
            + sceneSize.h;
        String bgRef = "usermade:" + name;
        if (!BackgroundUtils.isCached(name)) {
            BackgroundUtils.copyArchiveToCustomsDir(BackgroundData.pathToExternalPackZip(bgPath), name, true);
        }

        return bgRef;
    }

    /**
     * Reads mBgs as last published by updateList; call it on the main thread, where that list is
     * replaced.
     */
    public int size() {
        return mBgs.size();
    }

    public String getItem(int position) {
        return mBgs.get(position);
    }
    
    /**
     * Saves a picked image as a new background on the io thread and reloads the list on success.
     * Errors are only logged, and the view is not told.
     */
    void onImagePicked(@Nonnull Uri uri, boolean useReasonableSize) {
       Disposable disposable = Single.just(uri)
               .subscribeOn(Schedulers.io())
               .map( inbound -> savePickedImageAsBg(inbound, useReasonableSize))
               .observeOn(AndroidSchedulers.mainThread())
               .subscribe(str -> updateList(), err -> Log.e(TAG, "bg", err));
       mDisposables.add(disposable);
    }

    /**
     * With useReasonableSize, the image is decoded toward the current scene size as ARGB_8888;
     * otherwise it is decoded as is in RGB_565. The archive is named after the current time in
     * milliseconds, has no thumbnail, and the name returned by wrapBitmapIntoArchive is passed on.
     */
    private String savePickedImageAsBg(@Nonnull Uri uri, boolean useReasonableSize) throws IOException {
        Bitmap bg;
        if (useReasonableSize) {
            SceneSize sceneSize = SceneManager.getInstance().getCurrentScene().mSize;
            bg = BitmapUtils.getReasonableBitmap(uri, sceneSize.w, sceneSize.h, Bitmap.Config.ARGB_8888);
        } else {
            bg = BitmapUtils.getBitmapNoChecks(uri, Bitmap.Config.RGB_565);
        }

        String fileName = BackgroundUtils.wrapBitmapIntoArchive(bg, null, System.currentTimeMillis() + "", false, Bitmap.CompressFormat.PNG);

        return fileName;
    }

    /**
     * Deletes the user-made archive file without checking whether deletion succeeded, then reloads
     * the list.
     */
    void delete(String name) {
        new File(BackgroundData.makePathToUsermade(name)).delete();
        updateList();
        Log.d(TAG, "Deleted " + name);
    }

    /**
     * Shows the background's author, or "No data" when no metadata is found; nothing is shown
     * while the view is detached.
     */
    void info(String file) {
        BackgroundUtils.BgMeta meta = BackgroundUtils.getMeta(file);
        StringBuilder sb = new StringBuilder();
        if (meta == null) {
            sb.append("No data");
        } else {
            sb.append(meta.author);
        }

        if (mView != null) {
            mView.showBgInfo(sb.toString());
        }
    }

    /**
     * Shows progress, builds the scene-sized archive for the clicked ref and hands the resulting
     * ref to onBgSelected. Although subscribeOn comes after observeOn, it still moves the
     * processing to io. Both outcomes hide the progress, but only while the view is attached.
     */
    void onBgClicked(String bg) {
        if (mView != null)
            mView.toggleProgress(true);
        Disposable disposable = processBackground(bg)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(backg -> {
                    if (mView != null) {
                        mView.onBgSelected(backg);
                        mView.toggleProgress(false);
                    }
                }, throwable -> {
                    if (mView != null) {
                        mView.onError("Cannot process the background " + bg);
                        mView.toggleProgress(false);
                    }
                });
        mDisposables.add(disposable);
    }

    /**
     * Supplies the factor that processUsermade multiplies the scene height by. Set it before any
     * user-made background is processed; otherwise the map step fails and the view receives
     * onError.
     */
    public void setSceneScaleProvider(@Nonnull Callable<Float> scaleRatio) {
        mScaleProvider = scaleRatio;
    }

}
