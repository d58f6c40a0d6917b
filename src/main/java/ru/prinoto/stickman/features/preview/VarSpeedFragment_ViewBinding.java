/*
 * Finds the preview widget, play, undo, apply and progress buttons, the variable speed view and
 * the seek bar by id in a given view and puts them into a VarSpeedFragment's fields. unbind sets
 * them all back to null.
 */
package ru.prinoto.stickman.features.preview;

import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lansatro.animation2.R;

import ru.prinoto.stickman.features.editor.widgets.StickmanView;
import ru.prinoto.stickman.features.effects.varspeed.VariableSpeedView;

public class VarSpeedFragment_ViewBinding implements Unbinder {
  private VarSpeedFragment target;

  /**
   * The source is the fragment's inflated layout. Every id must be present with the matching type
   * or the lookup throws, so these seven fields are set together or not at all.
   */
  public VarSpeedFragment_ViewBinding(VarSpeedFragment target, View source) {
    this.target = target;

    target.mPreviewWidget = Utils.findRequiredViewAsType(source, R.id.varspeed_preview, "field 'mPreviewWidget'", StickmanView.class);
    target.mVSPlay = Utils.findRequiredViewAsType(source, R.id.varspeed_play, "field 'mVSPlay'", Button.class);
    target.mUndoBtn = Utils.findRequiredViewAsType(source, R.id.varspeed_undo, "field 'mUndoBtn'", Button.class);
    target.mVSApply = Utils.findRequiredViewAsType(source, R.id.varspeed_apply, "field 'mVSApply'", Button.class);
    target.mVarSpeedView = Utils.findRequiredViewAsType(source, R.id.varspeed_view, "field 'mVarSpeedView'", VariableSpeedView.class);
    // The progress field is looked up as a Button, so the layout must use a Button for this id.
    target.mProgress = Utils.findRequiredViewAsType(source, R.id.varspeed_progress, "field 'mProgress'", Button.class);
    target.mSeekBar = Utils.findRequiredViewAsType(source, R.id.varspeed_seekbar, "field 'mSeekBar'", SeekBar.class);
  }

  @Override
  public void unbind() {
    VarSpeedFragment target = this.target;
    // A second unbind throws; after the first, the binding no longer holds the fragment.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPreviewWidget = null;
    target.mVSPlay = null;
    target.mUndoBtn = null;
    target.mVSApply = null;
    target.mVarSpeedView = null;
    target.mProgress = null;
    target.mSeekBar = null;
  }
}
