/*
 * Lets the user set a camera move for the frames of the current scene by dragging a camera overlay
 * above a preview of the scene. Each transform is copied to all frames in the selected range.
 * Reset, tween and range-reset actions write into the frames' camera moves directly. The dual
 * navigation widget's frames bar and range bar choose the current frame and the selected range,
 * and the scene's undo manager takes camera snapshots before edits. After the first layout pass,
 * the preview is switched to camera drawing and the overlay takes on the preview's scale and
 * offsets.
 */
package ru.prinoto.stickman.features.camera;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lansatro.animation2.R;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.commons.utils.UIUtils;
import com.lansatro.commons.utils.ui.FullscreenHint;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.prinoto.stickman.IRangeDialog;
import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.core.PictureMove;
import ru.prinoto.stickman.editor2.BaseActivity;
import ru.prinoto.stickman.editor2.events.UndoEvent;
import ru.prinoto.stickman.features.background.PictureMoverView;
import ru.prinoto.stickman.features.editor.widgets.StickmanView;
import ru.prinoto.stickman.features.editor.widgets.presenters.DrawingConfig;
import ru.prinoto.stickman.features.editor.widgets.presenters.NavigablePresenter;
import ru.prinoto.stickman.features.editor.widgets.presenters.SVPresenter;
import ru.prinoto.stickman.generator.interpolator.ConstantLengthInterpolator;
import ru.prinoto.stickman.generator.interpolator.Easing;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.SceneUndoManager;
import ru.prinoto.stickman.utils.IntentConnections;
import ru.prinoto.stickman.widgets.DualNavigation;
import ru.prinoto.stickman.widgets.rangeops.VisualRangeOpsFragment;

import verticalrangebar.Bar;

public class CameraAnimatorActivity extends BaseActivity implements View.OnClickListener, IRangeDialog {

    private static final String TAG = "camAnimator";

    /**
     * Read once when the activity instance is built, so it keeps the scene that was current at
     * that moment.
     */
    private Scene mCurrentScene = SceneManager.getInstance().getCurrentScene();
    private SVPresenter mSVPresenter;

    @BindView(R.id.scene_view)
    public StickmanView mStickmanView;

    @BindView(R.id.camera)
    public PictureMoverView mCameraView;

    @BindView(R.id.cam_btn_tween)
    public Button mTween;

    @BindView(R.id.cam_btn_play)
    public Button mPlay;

    @BindView(R.id.cam_btn_reset)
    public Button mReset;

    @BindView(R.id.dual_nav)
    public DualNavigation mDualNav;

    @BindView(R.id.fs_hint)
    public FullscreenHint mFullscreenHint;

    @BindView(R.id.cam_btn_undo)
    public Button mUndo;

    private Frame frame() {
        return mCurrentScene.currentFrame();
    }

    private void onUndoCliked() {
        // Nothing is restored unless the scene's undo manager answers hasToRestore for CAMERA with
        // true; the caller redraws either way.
        if (mCurrentScene.getUndoManager().hasToRestore(SceneUndoManager.WHAT.CAMERA)) {
            mCurrentScene.getUndoManager().restore();
        }
    }

    private void reset() {
        // The snapshot is taken before any move is reset, so undo can bring back the values of the
        // whole range.
        mCurrentScene.getUndoManager().commit(SceneUndoManager.WHAT.CAMERA);

        PictureMove m;
        for (Frame f : mCurrentScene.selectedRange().frames()) {
            m = f.mCameraMove;
            m.reset();
        }
        updateWidgets();
    }

    private void setupFramesBar() {
        mDualNav.setupFramesBar(
                mCurrentScene,
                (fromUser, frameIndex) -> {
                    // Only user drags change the scene's frame here; in every case the overlay is
                    // re-synced to the current frame's camera move.
                    if (fromUser) {
                        int oldFrameNum = mCurrentScene.getCurrentIndex();
                        mCurrentScene.setFrame(frameIndex);
                        mStickmanView.onFrameChanged(oldFrameNum, frameIndex);
                    }
                    PictureMove m = frame().mCameraMove;
                    mCameraView.updateMatrix(m);
                    updateWidgets();
                },

                () -> {
                    // Stepping past the last frame appends a new frame instead, and the view is
                    // told it moved from the previous last index to the new one, for example from
                    // 7 to 8.
                    if (!mCurrentScene.isEnd()) {
                        int oldFrameNum = mCurrentScene.getCurrentIndex();
                        mCurrentScene.showNext();
                        mStickmanView.onFrameChanged(oldFrameNum, mCurrentScene.getCurrentIndex());
                    } else {
                        mCurrentScene.addFrame();
                        int newIndex = mCurrentScene.getCurrentIndex();
                        mStickmanView.onFrameChanged(newIndex - 1, newIndex);
                    }
                },

                () -> {
                    int oldIndex = mCurrentScene.getCurrentIndex();
                    // The view is notified only when showPrevious actually moves, so on the first
                    // frame nothing happens.
                    if (mCurrentScene.showPrevious())
                        mStickmanView.onFrameChanged(oldIndex, mCurrentScene.getCurrentIndex());
                });
    }

    private void setupRangeBar() {
        mDualNav.setupRangeBar(
                mCurrentScene,
                (start, end) -> {
                    // The selected range set here decides which frames later drags, resets and the
                    // pin highlighting apply to.
                    mCurrentScene.selectedRange().set(start, end);
                    showLog(mCurrentScene.selectedRange().toString());
                    updateWidgets();
                },
                (selected, index) -> {
                    mStickmanView.onFrameChanged(index, index);
                },
                new Bar.IBgStyle() {
                    @Override
                    public int color(int index) {
                        return mDualNav.DEFAULT_PIN_COLOR;
                    }

                    @Override
                    public int color(String label) {
                        return mDualNav.DEFAULT_PIN_COLOR;
                    }

                    @Override
                    public boolean isSelected(int index) {
                        // The pin index is converted with pinToFrame, and the pin counts as
                        // selected when that frame lies in the selected range.
                        int fid = DualNavigation.pinToFrame(mCurrentScene, index);
                        Frame f = mCurrentScene.getFrameByIndex(fid);
                        return mCurrentScene.selectedRange().contains(f);
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.camera_animator);

        ButterKnife.bind(this);

        mCameraView.setOnTransformListener(new PictureMoverView.OnTransformListener() {
            @Override
            public void onProgress(PictureMove m) {
                PictureMove cm;
                // Each drag step overwrites the camera move of every selected frame with the same
                // value, so a whole range shares one camera position.
                for (Frame f : mCurrentScene.selectedRange().frames()) {
                    cm = f.mCameraMove;
                    cm.set(m);
                }
                mStickmanView.invalidate();
            }

            @Override
            public void onStart() {
                // A throttled camera snapshot is committed when a gesture begins, then the overlay
                // is set to the current frame's move so the gesture starts from that value.
                mCurrentScene.getUndoManager().commitThrottled(SceneUndoManager.WHAT.CAMERA, true);
                mCameraView.updateMatrix(mCurrentScene.currentFrame().mCameraMove);
            }
        });

        mSVPresenter = SVPresenter.fromScene(mCurrentScene, ScrProps::getDensity);
        mSVPresenter.getDrawingConfig().mIsPreview = true;
        mStickmanView.setupPresenter(mSVPresenter);

        updateWidgets();

        ViewTreeObserver viewTreeObserver = findViewById(android.R.id.content).getViewTreeObserver();
        // The listener is added only while the observer is alive, and it removes itself after its
        // first call.
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(new GlobalLayoutListener());
        }

        mTween.setOnClickListener(this);
        mPlay.setOnClickListener(this);
        mReset.setOnClickListener(this);
        mUndo.setOnClickListener(this);

        // Undo stays disabled until an UndoEvent reports at least one snapshot.
        UIUtils.setButtonEnabled(mUndo, false);

        setupRangeBar();
        setupFramesBar();

        mDualNav.initNavType(mCurrentScene, "camera");
    }

    private void showLog(String str) {
        Log.d(TAG, str);
    }

    private void updateWidgets() {
        mStickmanView.invalidate();
        mCameraView.invalidate();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UndoEvent event) {
        // Enabled exactly when the posted snapshot count is above zero.
        UIUtils.setButtonEnabled(mUndo, event.snapshotsNum > 0);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        mCurrentScene.getUndoManager().rollback(SceneUndoManager.WHAT.CAMERA);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.cam_btn_tween:
                Bundle args = new Bundle();
                args.putString("what", "tween");
                showRangeDialog(mCurrentScene, args);
                break;

            case R.id.cam_btn_play:
                // The player covers the full scene, from frame 0 to the last index.
                Intent play = IntentConnections.play(this, false, false, 0, mCurrentScene.getFramesNumber() - 1);
                startActivity(play);
                break;

            case R.id.cam_btn_reset:
                reset();
                break;

            case R.id.cam_btn_undo:
                onUndoCliked();
                // The views are redrawn even when no snapshot was restored.
                updateWidgets();
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Registration spans onStart to onStop, so undo events update the button only while the
        // activity is started.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The presenter is attached to the scene view only between onResume and onPause.
        mSVPresenter.onViewDetach();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mSVPresenter.onViewAttached(mStickmanView);
    }

    private class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        @Override
        public void onGlobalLayout() {
            // Removed first so the setup below runs once, on the first layout, when the view has
            // its real width and height.
            findViewById(android.R.id.content).getViewTreeObserver()
                    .removeOnGlobalLayoutListener(this);

            mStickmanView.updateViewportProps(
                    mStickmanView.getWidth(),
                    mStickmanView.getHeight(),
                    0.5f
            );

            // These flags make the preview apply the camera and draw the bound frame in bold,
            // without clipping to the movie area.
            DrawingConfig pc = mStickmanView.mStickmanPresenter.getDrawingConfig();
            pc.mNoBackground = false;
            pc.mApplyCamera = true;
            pc.mDrawBound = true;
            pc.mDrawBoundFrame = true;
            pc.mBoldBoundFrame = true;
            pc.mClipMovieArea = false;
            pc.mRestrictDrawAreaByCamera = false;

            NavigablePresenter nav = mSVPresenter.navigablePresenter();
            // The overlay takes the preview's scale and x/y offsets, so its transforms line up
            // with the drawn scene.
            mCameraView.mDefaultMultiplier = nav.scale();
            mCameraView.mConstantXOffset = nav.xOffset();
            mCameraView.mConstantYOffset = nav.yOffset();
        }
    }

    /**
     * Left empty and without a call to super, so nothing is written to the bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle inout) {
    }

    @Override
    public void showRangeDialog(Scene scene, Bundle args) {
        // Opens only when no fragment tagged "range" is showing and the scene has at least two
        // frames, so repeated taps do not stack dialogs.
        if (getSupportFragmentManager().findFragmentByTag("range") == null && mCurrentScene.getFramesNumber() >= 2) {
            VisualRangeOpsFragment frag = new VisualRangeOpsFragment();
            frag.setInitialRange(mCurrentScene.selectedRange().start, mCurrentScene.selectedRange().end,
                    scene.getFramesNumber());
            if ("tween".equals(args.getString("what"))) {
                frag.setup(mCurrentScene, getString(R.string.range_tween_camera), "camera_tween");
                frag.setApplyCallback((start, end) -> {
                    // len counts steps between the ends: start 2 and end 3 give 1, leaving no
                    // inner frame, so nothing changes; start 2 and end 6 give 4.
                    int len = end - start;
                    if (len < 2)
                        return true;
                    List<PictureMove> tweens = ConstantLengthInterpolator.tween(
                            mCurrentScene.getFrameByIndex(start).mCameraMove,
                            mCurrentScene.getFrameByIndex(end).mCameraMove, len, Easing.EASING.NO
                    );
                    // Index 0 is skipped so the start frame keeps its move, and entry i is written
                    // to frame start + i.
                    for (int i = 1; i < tweens.size(); i++) {
                        mCurrentScene.getFrameByIndex(start + i).mCameraMove.set(tweens.get(i));
                    }
                    updateWidgets();
                    return true;
                });
            } else {
                frag.setup(mCurrentScene, getString(R.string.range_reset_camera), "camera_reset");
                frag.setApplyCallback((start, end) -> {
                    // Both ends are included, so start 2 and end 4 reset frames 2, 3 and 4.
                    for (int i = start; i <= end; i++) {
                        mCurrentScene.getFrameByIndex(i).mCameraMove.reset();
                    }
                    updateWidgets();
                    return true;
                });
            }
            frag.show(getSupportFragmentManager(), "range");
        }
    }
}
