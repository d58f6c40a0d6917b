/*
 * Previews one item alone on a fresh one-frame scene drawn by a StickmanView. onCreate builds the
 * scene, presenter and view, then reads the launching intent's extras. An "item" extra is looked
 * up by full name in the Manifest, while a "path" extra names a file that is moved into the custom
 * items directory and turned into a custom item. The chosen item is placed at the centre of the
 * default scene size on a background thread, and the view then redraws on the main thread. The
 * presenter is attached to the view in onResume and detached in onPause.
 */
package ru.prinoto.stickman;

import android.graphics.PointF;
import android.os.Bundle;
import android.view.View;

import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.commons.utils.UIUtils;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

import ru.prinoto.stickman.editor2.BaseActivity;
import ru.prinoto.stickman.features.editor.widgets.StickmanView;
import ru.prinoto.stickman.features.editor.widgets.presenters.SVPresenter;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.SceneSize;
import ru.prinoto.stickman.units.SceneSizes;
import ru.prinoto.stickman.units.manifest.Item;
import ru.prinoto.stickman.units.manifest.Manifest;
import ru.prinoto.stickman.units.manifest.ManifestHelper;

public class ItemPreview extends BaseActivity {

    public static final String ITEM_EXTRA = "item";
    public static final String ITEM_EXTRA_PATH = "path";

	protected Scene mScene;
	protected StickmanView mStickmanView;
	private SVPresenter mPresenter;

    /**
     * Uses the default scene size, not the device screen; for example a default of w=800, h=600
     * gives {400, 300}.
     */
    private float[] screenCenter() {
        SceneSize product = SceneSizes.getDefault();
        return new float[]{product.w / 2f, product.h / 2f};
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        UIUtils.basicWindowSetup(this);

        mScene = SceneLoader.createOneFrameScene();
        mPresenter = SVPresenter.fromScene(mScene, ScrProps::getDensity);
        mStickmanView = new StickmanView(this);
        mStickmanView.setupPresenter(mPresenter);

        // Marks the drawing config as an item preview before any item is placed.
        mStickmanView.mStickmanPresenter.getDrawingConfig().mIsItemPreview = true;

        // Intent with item name or path
        Bundle extra = getIntent().getExtras();
        // Without extras nothing is placed and the empty frame is shown. A failure in processData
        // is reported through UIUtils.unknownError, and the view is still set as content
        // afterwards.
        if (extra != null) {
            try {
                processData(extra);
            } catch (Exception e){
                e.printStackTrace();
                UIUtils.unknownError(e);
            }
        }

        setContentView(mStickmanView);

        View root = findViewById(android.R.id.content);
        // The listener is never removed, so viewport properties are recomputed on every layout
        // pass, not just the first.
        root.getViewTreeObserver().addOnGlobalLayoutListener(() -> mStickmanView.updateViewportProps());

    }

    @Override
    protected void onPause() {
        super.onPause();
        // The presenter is linked to the view only while the activity is resumed.
        mPresenter.onViewDetach();

    }

    @Override
    protected void onResume() {
        super.onResume();
        mPresenter.onViewAttached(mStickmanView);
    }

    /**
     * Instantiation runs on the io scheduler and targets only the current frame. The redraw runs
     * on the main thread after it completes, and any error goes to UIUtils.unknownError.
     */
    protected void placeUnit(final Item unit) {
        float[] center = screenCenter();
        Completable.fromAction(
                () -> mScene.instantiateItemOnFrames(unit, new PointF(center[0], center[1]),
                        Collections.singleton(mScene.currentFrame()))
        )
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(() ->
                    mStickmanView.redraw()
        , UIUtils::unknownError);

    }

	protected void processData(Bundle extra) throws Exception {
		Item unit = null;

		// "item" takes priority when both keys are present. If neither is present, or the lookup
		// yields null, nothing is placed.
		if (extra.containsKey(ITEM_EXTRA)) {

			String fullName = extra
					.getString(ITEM_EXTRA);

            unit = Manifest.getInstance().findItemByFullName(fullName);
		}
		else if (extra.containsKey(ITEM_EXTRA_PATH)) {
            String name = processItem(extra.getString(ITEM_EXTRA_PATH));
			unit = ManifestHelper.createCustomItem(name);
		}

		// place unit on the scene
        if (unit != null) {
            placeUnit(unit);
        }


	}

    /**
     * Moves the file at path into the custom items directory as <name>.ati, with the name taken
     * from EntryActivity.getName, and returns that name. When the source already is the
     * destination, the copy and delete are both skipped, so the file itself is kept.
     */
    protected String processItem(String path) throws IOException {
        String itemName = EntryActivity.getName(path);
        File original = new File(StickmanApp.getCustomItemsDir(), itemName + ".ati");
        File tmp = new File(path);

        // if we're trying to copy item itself, do nothing
        if (!original.getAbsolutePath().equals(tmp.getAbsolutePath())) {
            FileUtils.copyFile(tmp, original, true);

            tmp.delete();
        }

        return itemName;
    }

}
