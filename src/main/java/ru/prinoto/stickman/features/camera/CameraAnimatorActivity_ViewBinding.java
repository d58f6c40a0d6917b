/*
 * Fills eight view fields of CameraAnimatorActivity by looking each id up under a root view, and
 * unbind resets them to null. With the one-argument constructor the root is the window's decor
 * view, so binding must follow setting the layout. After unbind the object holds no activity and a
 * second unbind throws.
 */
package ru.prinoto.stickman.features.camera;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lansatro.animation2.R;
import com.lansatro.commons.utils.ui.FullscreenHint;

import ru.prinoto.stickman.features.background.PictureMoverView;
import ru.prinoto.stickman.features.editor.widgets.StickmanView;
import ru.prinoto.stickman.widgets.DualNavigation;

/**
 * Binds CameraAnimatorActivity's view fields and clears them on unbind.
 */
public class CameraAnimatorActivity_ViewBinding implements Unbinder {
  private CameraAnimatorActivity target;

  public CameraAnimatorActivity_ViewBinding(CameraAnimatorActivity target) {
    // Decor view as root: any view in the window's hierarchy can be found.
    this(target, target.getWindow().getDecorView());
  }

  public CameraAnimatorActivity_ViewBinding(CameraAnimatorActivity target, View source) {
    this.target = target;

    // Fails with an exception naming the quoted field if the id is not found or the view is of
    // another class.
    target.mStickmanView = Utils.findRequiredViewAsType(source, R.id.scene_view, "field 'mStickmanView'", StickmanView.class);
    target.mCameraView = Utils.findRequiredViewAsType(source, R.id.camera, "field 'mCameraView'", PictureMoverView.class);
    target.mTween = Utils.findRequiredViewAsType(source, R.id.cam_btn_tween, "field 'mTween'", Button.class);
    target.mPlay = Utils.findRequiredViewAsType(source, R.id.cam_btn_play, "field 'mPlay'", Button.class);
    target.mReset = Utils.findRequiredViewAsType(source, R.id.cam_btn_reset, "field 'mReset'", Button.class);
    target.mDualNav = Utils.findRequiredViewAsType(source, R.id.dual_nav, "field 'mDualNav'", DualNavigation.class);
    target.mFullscreenHint = Utils.findRequiredViewAsType(source, R.id.fs_hint, "field 'mFullscreenHint'", FullscreenHint.class);
    target.mUndo = Utils.findRequiredViewAsType(source, R.id.cam_btn_undo, "field 'mUndo'", Button.class);
  }

  @Override
  public void unbind() {
    CameraAnimatorActivity target = this.target;
    // unbind may run only once per binding.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields so the binding stops referencing the activity.
    this.target = null;

    target.mStickmanView = null;
    target.mCameraView = null;
    target.mTween = null;
    target.mPlay = null;
    target.mReset = null;
    target.mDualNav = null;
    target.mFullscreenHint = null;
    target.mUndo = null;
  }
}
