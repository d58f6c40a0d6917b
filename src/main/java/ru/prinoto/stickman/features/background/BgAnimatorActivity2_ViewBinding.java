/*
 * Finds seven views of BgAnimatorActivity2 by id and assigns them to its fields; unbind nulls them
 * again. Searching from the decor view in the one-argument constructor means the layout must be
 * set before binding. Unbinding twice throws.
 */
package ru.prinoto.stickman.features.background;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lansatro.animation2.R;

import ru.prinoto.stickman.features.editor.widgets.StickmanView;
import ru.prinoto.stickman.widgets.DualNavigation;

/**
 * Binds BgAnimatorActivity2's view fields and clears them on unbind.
 */
public class BgAnimatorActivity2_ViewBinding implements Unbinder {
  private BgAnimatorActivity2 target;

  public BgAnimatorActivity2_ViewBinding(BgAnimatorActivity2 target) {
    // Uses the window's decor view as the search root.
    this(target, target.getWindow().getDecorView());
  }

  public BgAnimatorActivity2_ViewBinding(BgAnimatorActivity2 target, View source) {
    this.target = target;

    // Throws if the id is missing or the view is not of the given type; the quoted text names the
    // field in that error.
    target.mAddBg = Utils.findRequiredViewAsType(source, R.id.bg_btn_add, "field 'mAddBg'", Button.class);
    target.mBgView = Utils.findRequiredViewAsType(source, R.id.bg_animator, "field 'mBgView'", BgMovingView.class);
    target.mTween = Utils.findRequiredViewAsType(source, R.id.bg_btn_tween, "field 'mTween'", Button.class);
    target.mEdit = Utils.findRequiredViewAsType(source, R.id.bg_btn_edit, "field 'mEdit'", Button.class);
    target.mUndo = Utils.findRequiredViewAsType(source, R.id.bg_btn_undo, "field 'mUndo'", Button.class);
    target.mStickmanView = Utils.findRequiredViewAsType(source, R.id.scene_view, "field 'mStickmanView'", StickmanView.class);
    target.mDualNav = Utils.findRequiredViewAsType(source, R.id.dual_nav, "field 'mDualNav'", DualNavigation.class);
  }

  @Override
  public void unbind() {
    BgAnimatorActivity2 target = this.target;
    // Guards against a repeated unbind.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The activity reference is released before its fields are cleared.
    this.target = null;

    target.mAddBg = null;
    target.mBgView = null;
    target.mTween = null;
    target.mEdit = null;
    target.mUndo = null;
    target.mStickmanView = null;
    target.mDualNav = null;
  }
}
