/*
 * Binds FBFAnimationFragment's seven view fields from a caller-supplied view tree and clears them
 * on unbind. Lookups run in the constructor in order, and each throws IllegalStateException if its
 * id is absent or holds a view of another class; unbind nulls the same fields and throws if called
 * twice.
 */
package ru.prinoto.stickman.features.editor.widgets;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lansatro.animation2.R;

public class FBFAnimationFragment_ViewBinding implements Unbinder {
  private FBFAnimationFragment target;

  /**
   * There is no one-argument form here; source is the view under which every id below must exist.
   */
  public FBFAnimationFragment_ViewBinding(FBFAnimationFragment target, View source) {
    this.target = target;

    target.mLayout = Utils.findRequiredViewAsType(source, R.id.automatic_animation_lay, "field 'mLayout'", LinearLayout.class);
    target.mLoop = Utils.findRequiredViewAsType(source, R.id.automatic_animation_loop, "field 'mLoop'", CheckBox.class);
    // Must be a ToggleButton or subclass; a plain Button with this id fails the type check.
    target.mAnimationToggle = Utils.findRequiredViewAsType(source, R.id.automatic_animation, "field 'mAnimationToggle'", ToggleButton.class);
    target.mSetupRange = Utils.findRequiredViewAsType(source, R.id.automatic_animation_range, "field 'mSetupRange'", Button.class);
    target.mSpeedSeeker = Utils.findRequiredViewAsType(source, R.id.unit_animate_seeker, "field 'mSpeedSeeker'", SeekBar.class);
    target.mOk = Utils.findRequiredViewAsType(source, R.id.ok, "field 'mOk'", Button.class);
    target.mSpeedLabel = Utils.findRequiredViewAsType(source, R.id.automatic_animation_label, "field 'mSpeedLabel'", TextView.class);
  }

  @Override
  public void unbind() {
    FBFAnimationFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Mirrors the constructor field for field; a field added to one list must be added to the
    // other.
    target.mLayout = null;
    target.mLoop = null;
    target.mAnimationToggle = null;
    target.mSetupRange = null;
    target.mSpeedSeeker = null;
    target.mOk = null;
    target.mSpeedLabel = null;
  }
}
