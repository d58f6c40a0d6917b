/*
 * Generated ButterKnife binding for the easing dialog. The constructor looks up each annotated
 * view by id in the inflated layout and assigns it to the matching field. unbind clears those
 * fields again.
 */
package ru.prinoto.stickman.widgets.rangeops;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lansatro.animation2.R;

public class EasingChoiceFragment_ViewBinding implements Unbinder {
  private EasingChoiceFragment target;

  public EasingChoiceFragment_ViewBinding(EasingChoiceFragment target, View source) {
    this.target = target;

    // Fails with an error that names the field if the id is missing or the view has a different
    // type.
    target.mCaption = Utils.findRequiredViewAsType(source, R.id.easing_caption, "field 'mCaption'", TextView.class);
    target.mPower = Utils.findRequiredViewAsType(source, R.id.easing_power, "field 'mPower'", SeekBar.class);
    target.mIn = Utils.findRequiredViewAsType(source, R.id.easing_check_in, "field 'mIn'", CheckBox.class);
    target.mOut = Utils.findRequiredViewAsType(source, R.id.easing_check_out, "field 'mOut'", CheckBox.class);
    target.mApply = Utils.findRequiredViewAsType(source, R.id.easing_ok, "field 'mApply'", ImageButton.class);
  }

  @Override
  public void unbind() {
    EasingChoiceFragment target = this.target;
    // The target is cleared before the fields, so a second unbind call throws instead of running
    // twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mCaption = null;
    target.mPower = null;
    target.mIn = null;
    target.mOut = null;
    target.mApply = null;
  }
}
