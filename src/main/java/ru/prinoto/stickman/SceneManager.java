/*
 * Singleton holding the current scene, plus the autosaver, scene loader and copy-paste buffer that
 * its private constructor creates. getCurrentScene lazily creates a one-frame scene, so it never
 * returns null. Static helpers merge background names from three sources into one stream: built-in
 * asset packs as "pack:file", zip files in the custom background directory as "usermade:name", and
 * external pack backgrounds. prepareConvertingIntent saves the current scene under an unused
 * "~"-prefixed name and builds an intent for FramesGeneratorService. Saving goes through either
 * the deprecated autosave, which posts EventBus results, or autosaveMaybe, which delegates to
 * SceneAutosaver.
 */
package ru.prinoto.stickman;

import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lansatro.animation2.R;
import com.lansatro.commons.utils.BitmapUtils;
import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.RxUtils;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.greenrobot.eventbus.EventBus;

import ru.prinoto.stickman.data.SceneAutosaver;
import ru.prinoto.stickman.editor2.connections.ICurrentScene;
import ru.prinoto.stickman.events.CommittedOperationEvent;
import ru.prinoto.stickman.events.FailedOperationEvent;
import ru.prinoto.stickman.features.share.FramesGeneratorService;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.SceneHelper;
import ru.prinoto.stickman.units.manifest.Manifest;

/**
 * Manages the current scene, autosaving and
 * the list of available backgrounds
 */

public class SceneManager implements ICurrentScene {

    private static final String TAG = "SceneManager";

	public static final String SCENES_DIR = "scenes";
    public static final String ITEMS_DIR = "items";

    public SceneAutosaver mAutosaver;
    public SceneLoader mSceneLoader;

	private Scene mCurrentScene;

	// buffer to store units being copied
	public CopyPasteBuffer mCPBuffer;

	/**
	 * Created eagerly when the class loads, so getInstance only returns the existing object.
	 */
	private static SceneManager sInstance = new SceneManager();

	private SceneManager() {
        mAutosaver = new SceneAutosaver();
        mCPBuffer = new CopyPasteBuffer();
        mSceneLoader = new SceneLoader(this);
    }

    public static synchronized SceneManager getInstance() {
		return sInstance;
	}

    public static String generateSaveName() {
        // The suffix is the current millisecond time modulo 1000, so 0 to 999; a time ending in
        // ...12345 gives " 345". Names can therefore repeat, which is why prepareConvertingIntent
        // loops until it finds a free one.
        return StickmanApp.sInstance.getString(R.string.my_cartoon) + " " + (System.currentTimeMillis() % 1000);
    }

    public static Observable<String> getAllBackgrounds() {
        return getNativePacks().flatMap(pack -> getNativeBgs(pack))
                .mergeWith(getUserBackgrounds())
                .mergeWith(getPacksBackgrounds());
    }

    private static Observable<String> getNativeBgs(String pack) throws IOException {
        AssetManager am = StickmanApp.sInstance.getAssets();
        if (am.list("bgs") != null && Arrays.asList(am.list("bgs")).contains(pack)) {
            return Observable.fromArray(am.list("bgs/" + pack)).map(bg -> pack + ":" + bg);
        }
        return Observable.empty();
    }

    public static Observable<String> getNativePacks() {
        // Fixed list of six built-in pack names; getNativeBgs filters out those without a
        // background folder.
        return Observable.just("christmas", "jungle", "newstickman", "puppet", "common", "stickman");
    }

    private static Observable<String> getPacksBackgrounds() {
        return Observable.fromIterable(ExternalPack.getPacks()).
                flatMap(packName -> Observable.fromIterable(ExternalPack.getPackBgs(packName)));
    }

    private static Observable<String> getUserBackgrounds() {

        File f = new File(StickmanApp.CUSTOM_BG_DIR);
        FilenameFilter filter = (dir, filename) -> filename.endsWith(".zip");
        // A missing directory or a null listing gives an empty stream. ".zip" is stripped only at
        // the end, so "beach.zip" becomes "usermade:beach".
        return !f.exists() ? Observable.empty() :
                RxUtils.maybeOfNullable(new File(StickmanApp.CUSTOM_BG_DIR).list(filter)).
                        flattenAsObservable(Arrays::asList).
                        map(name -> "usermade:" + name.replaceAll("\\.zip$", ""));
    }

    public static Single<Intent> prepareConvertingIntent() {
        return Single.fromCallable(() -> {
            String saveName = null;
            // Retries until no save archive exists for the "~"-prefixed, cleaned candidate name.
            do {
                saveName = "~" + FileUtils.cleanFilename(SceneManager.generateSaveName());
            } while (new File(StickmanApp.getSaveArchiveName(saveName)).exists());

            SceneHelper.SaveConfig config = new SceneHelper.SaveConfig();
            // The single-pixel bitmap stands in for both thumb and preview, so no scene rendering
            // is needed for this save.
            config.thumb = BitmapUtils.pixel;
            config.preview = BitmapUtils.pixel;

            // The file is saved with spaces replaced by underscores, while the pair carries the
            // unreplaced name on to the intent.
            String path = SceneHelper.performSave(getInstance().getCurrentScene(),
                    saveName.replace(' ', '_'), config);
            return new Pair<>(path, saveName);
        })
        .subscribeOn(Schedulers.computation())
        .flatMap(data -> prepareConvertingIntent(data.first, data.second));
    }

    public static Single<Intent> prepareConvertingIntent(String path, String saveName) {
        Intent intent = new Intent(StickmanApp.sInstance,
                FramesGeneratorService.class);
        intent.putExtra("path", path);
        // The "~" prefix is stripped from the name passed to the service.
        intent.putExtra("name", saveName.replace("~", ""));

        Bundle data = new Bundle();
        data.putString("share.service.destination", "sdcard");
        intent.putExtra("share_data", data);

        return Single.just(intent);
    }

    @Deprecated
	public Disposable autosave(boolean fromDestroy) {
        // Empty scenes are not saved; the returned disposable belongs to an already-completed
        // empty stream.
        if (getCurrentScene().isEmpty()) {
            Log.e("killing", "autosave: empty");
            return Observable.empty().subscribe();
        }

        Callable<String> task = () -> {
            // fromDestroy selects the save name. Audio is skipped, and the "action_saved"
            // broadcast is sent from the worker after the save succeeds.
            String savePath = fromDestroy? "~killed" : "aaa_autosaved";
            SceneHelper.SaveConfig cfg = new SceneHelper.SaveConfig();
            cfg.skipAudio = true;
            SceneHelper.performSave(mCurrentScene, savePath, cfg);
            Intent intent = new Intent("action_saved");
            LocalBroadcastManager.getInstance(StickmanApp.sInstance).sendBroadcast(intent);
            return savePath;
        };

		// Results arrive on the main thread. Success posts CommittedOperationEvent with the path;
		// failure posts FailedOperationEvent and shows a toast.
		return Manifest.getInstance().schedule(task)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(path -> {
                EventBus.getDefault().post(new CommittedOperationEvent(path));
            }, throwable -> {
                throwable.printStackTrace();
                EventBus.getDefault().post(new FailedOperationEvent("Autosaving failed"));
                Toast.makeText(StickmanApp.sInstance, "Autosaving failed", Toast.LENGTH_SHORT).show();
            });

	}

    public Maybe<File> autosaveMaybe(@Nullable Bitmap preview) {
        return mAutosaver.autosave(mCurrentScene, preview);
    }

	@Nonnull
	public Scene getCurrentScene() {
		// Lazily installs an empty one-frame scene, so callers such as isItemInUse always get a
		// scene.
		if (mCurrentScene == null) {
            setCurrentScene(SceneLoader.createOneFrameScene());
		}
		return mCurrentScene;
	}

    @Override
    public boolean isItemInUse(@Nonnull String id) {
        return getCurrentScene().isItemUsed(id);
    }

	public Single<ru.prinoto.stickman.units.Scene> loadSceneAsync(String path) {
        return mSceneLoader.loadFromPathAsync(path);
    }

    public void onFirstLaunch() {
        mAutosaver.scheduleFirstAutosaveTime();
    }

    public void saveDebug(Scene scene) {
        // Uses a blank 100x100 RGB_565 bitmap as the preview and runs the save on the io
        // scheduler.
        mAutosaver.autosave(scene, Bitmap.createBitmap(100, 100, Bitmap.Config.RGB_565))
            .subscribeOn(Schedulers.io())
                .subscribe();
    }

    public void setCurrentScene(Scene scene) {
        mCurrentScene = scene;
    }

}
