/*
 * Recovers a scene from a fixed archive named "~killed" when the current scene is empty, and
 * deletes that archive after any load attempt or whenever no load is needed. onAppExit starts an
 * autosave at most once per 30-second window.
 */
package ru.prinoto.stickman.state;

import android.util.Log;

import java.io.File;

import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.StickmanApp;

public class RestoreScene {
	
	public static final String TAG = "restoreScene";
	private static final long TIMEOUT = 30000;
	
	private File mFile;
	private SceneManager mSceneManager;
	private long mLastSavedTimestamp;
	
	public RestoreScene(SceneManager sceneManager) {
		super();
		mFile = new File(StickmanApp.getSaveArchiveName("~killed"));
		mSceneManager = sceneManager;
	}
	
	private File file() {
		return mFile;
	}
	
	private boolean hasCached() {
		return mFile.exists();
	}

	public void clear() {
		mFile.delete();
	}
	
	public void load() {
		if (hasCached()) {
			try {
				// blockingGet waits on the calling thread for the async load; the finally block
				// deletes the archive even on failure, so a bad archive is not retried.
				mSceneManager.mSceneLoader.loadFromPathAsync(mFile.getAbsolutePath()).blockingGet();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				clear();
			}
		}
	}
	
	public boolean loadIfNeeded() {
		if (mSceneManager.getCurrentScene().isEmpty() 
				&& hasCached()) {
			Log.d(TAG, "loading");
			load();
			return true;
		}
		
		clear();
		return false;
	}
	
	public void onAppExit() {
		long time = System.currentTimeMillis();
		// mLastSavedTimestamp starts at 0, so the first call always saves; a second call 10 000 ms
		// later is skipped.
		if (time - mLastSavedTimestamp > TIMEOUT) {
			mSceneManager.autosave(true);
			mLastSavedTimestamp = System.currentTimeMillis();
			Log.d(TAG, "autosaving launched");
		} else {
			Log.d(TAG, "timeout hasn't expired yet");
		}
	}
}
