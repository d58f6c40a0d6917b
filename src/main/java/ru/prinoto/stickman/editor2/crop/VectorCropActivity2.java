/*
 * Two-step crop screen. First the rectangle crop fragment is shown, and tapping apply crops the
 * picture. The activity then swaps in the setup fragment, gives it the cropped bitmap and shows
 * the colour panel. A second tap asks the setup fragment for the result Intent off the main
 * thread, then finishes with RESULT_OK. Both fragments receive the same arguments bundle built by
 * launchIntent. A palette fragment posts events on the EventBus, and while the activity is started
 * it answers by showing a colour picker dialog.
 */
package ru.prinoto.stickman.editor2.crop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.lansatro.commons.utils.UIUtils;
import com.lansatro.fingerpaint.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.prinoto.stickman.editor2.BaseActivity;
import ru.prinoto.stickman.editor2.holocolorpicker.PaletteFragment;
import ru.prinoto.stickman.editor2.holocolorpicker.PickerFragment;

public class VectorCropActivity2 extends BaseActivity {

    /**
     * CROP means the apply button runs the crop; SETUP means it returns the result.
     */
    private enum State {
        CROP, SETUP
    };

    private PaletteFragment mPaletteFragment;
    private PickerFragment mPickerFragment;
    private RectangleCropFragment mCropFragment;
    private CropSetupFragment mSetupFragment;

    /**
     * This state is not saved, so onCreate always restarts at CROP with a new crop fragment.
     */
    private State mState = State.CROP;

    /**
     * Builds an explicit Intent by class name within the caller's package. All parameters go into
     * one bundle under "edge_bundle", which later becomes both fragments' arguments. The target
     * directory is left out when it is null or empty.
     */
    public static Intent launchIntent(Context ctx, Uri uri, float edgeLength, String targetBgDir, int edgeId, float retScale) {
        Intent i = new Intent();
        i.setClassName(ctx.getPackageName(), VectorCropActivity2.class.getName());

        Bundle b = new Bundle();
        b.putString("pic_uri", uri.toString());
        b.putFloat("edge_length", edgeLength);
        b.putInt("edge_id", edgeId);
        b.putFloat("return_scale", retScale);
        if (!TextUtils.isEmpty(targetBgDir)) {
            b.putString("target_bg_dir", targetBgDir);
        }

        i.putExtra("edge_bundle", b);

        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vector_crop2);
        // One button serves both steps, and mState decides which step runs.
        findViewById(R.id.vector_apply).setOnClickListener(p -> {
            if (mState == State.CROP) {
                mCropFragment.onCrop(cr -> {
                    setupCrop(cr);
                    // RectangleCropFragment ignores the predicate's return value, so true here has
                    // no effect.
                    return true;
                });
            } else {
                returnResult();
            }
        });



        Bundle b = getIntent().getBundleExtra("edge_bundle");
        mCropFragment = new RectangleCropFragment();
        mCropFragment.setArguments(b);
        mSetupFragment = new CropSetupFragment();
        mSetupFragment.setArguments(b);


        // commitAllowingStateLoss lets the transaction go ahead even after the activity's state
        // has been saved, at the risk of losing it on restore.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.crop_fragment_container, mCropFragment)
                .commitAllowingStateLoss();

        //region palette
        mPaletteFragment = (PaletteFragment) getSupportFragmentManager().findFragmentById(R.id.color_frag);
        // A palette fragment that already exists after recreation is reused with its own colour,
        // and only a newly created one starts at red.
        if (mPaletteFragment == null) {
            mPaletteFragment = new PaletteFragment();
            mPaletteFragment.setCurrentColor(Color.RED);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.color_frag, mPaletteFragment)
                    .commitAllowingStateLoss();
        }
        //endregion
    }

    private void setupCrop(CropResult cr) {
        mState = State.SETUP;
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.crop_fragment_container, mSetupFragment)
                .commitAllowingStateLoss();
        findViewById(R.id.crop_fragment_color_panel)
                .setVisibility(View.VISIBLE);
        // The setup fragment takes a list, so the single cropped bitmap is wrapped in a
        // one-element list.
        mSetupFragment.setup(java.util.Collections.singletonList(cr.bitmap));
    }

    private void returnResult() {
        // The result Intent is built on the IO scheduler, while setResult and finish run on the
        // main thread. Any error goes to UIUtils.unknownError and leaves the activity open.
        mSetupFragment.returnData()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(in -> {
                    setResult(Activity.RESULT_OK, in);
                    finish();
                }, UIUtils::unknownError);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PaletteFragment.ShowColorPickerEvent event) {
        // The picker is created lazily and then reused for later events.
        if (mPickerFragment == null) {
            mPickerFragment = new PickerFragment();
        }
        mPickerFragment.show(getSupportFragmentManager(), "color_picker");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration in onStart and removal in onStop mean palette events arrive only while the
        // activity is started.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }
}
