/*
 * Binds the fragment's four view fields: the constructor looks up each view by id in the inflated
 * layout and assigns it, and findRequiredViewAsType fails when a view is absent or of another
 * type. unbind sets the fields back to null.
 */
package ru.prinoto.stickman.widgets.rangeops;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.appyvet.materialrangebar.RangeBar;
import com.lansatro.animation2.R;

public class VisualRangeOpsFragment_ViewBinding implements Unbinder {
  private VisualRangeOpsFragment target;

  public VisualRangeOpsFragment_ViewBinding(VisualRangeOpsFragment target, View source) {
    this.target = target;

    target.mRangeBar = Utils.findRequiredViewAsType(source, R.id.range_bar2, "field 'mRangeBar'", RangeBar.class);
    target.mOk = Utils.findRequiredViewAsType(source, R.id.range_ok, "field 'mOk'", ImageButton.class);
    target.mLeftPreview = Utils.findRequiredViewAsType(source, R.id.range_display1, "field 'mLeftPreview'", ImageView.class);
    target.mRightPreview = Utils.findRequiredViewAsType(source, R.id.range_display2, "field 'mRightPreview'", ImageView.class);
  }

  @Override
  public void unbind() {
    VisualRangeOpsFragment target = this.target;
    // target doubles as the bound flag, so a second unbind throws; after the first, the fragment's
    // view fields are null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRangeBar = null;
    target.mOk = null;
    target.mLeftPreview = null;
    target.mRightPreview = null;
  }
}
