/*
 * Base screen for previewing the current scene. The constructor takes the shared SceneManager,
 * onCreate closes the activity when no current scene exists, and the preview calls go to the
 * injected PreviewWidget.
 */
package ru.prinoto.stickman;

import android.os.Bundle;
import android.os.Handler;

import com.lansatro.animation2.R;
import com.lansatro.commons.utils.ScrProps;

import roboguice.inject.InjectView;

import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.widgets.PreviewWidget;

@Deprecated
public abstract class Preview extends BaseRoboActivity {
	
	@InjectView(R.id.scene_preview)
	protected PreviewWidget mPreviewWidget;
	
	protected SceneManager mSceneManager;
	
	public Preview() {
		mSceneManager = SceneManager.getInstance();
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);  
		
		ScrProps.initialize(getApplicationContext());
		
		// 1. проверяем, есть ли сцена 
		Scene scene = mSceneManager.getCurrentScene();
		if (scene == null){
			// finish() does not end onCreate; it only marks the activity to close.
			finish();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// no instance state is saved
	}
	
	public Scene preparePreview(Scene sc){
		// Requests the whole frame range, so a 10-frame scene is previewed from frame 0 to frame
		// 9.
		return mPreviewWidget.preparePreview(sc, 0, sc.getFramesNumber() - 1);
	}
	
	public void setHandler(Handler handler){
		mPreviewWidget.setHandler(handler);
	}
	
}
