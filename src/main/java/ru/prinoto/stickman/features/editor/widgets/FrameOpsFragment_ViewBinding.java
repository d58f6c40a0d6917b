/*
 * Binds FrameOpsFragment's six buttons by resource id from a given view tree and nulls them on
 * unbind; a missing or mistyped view makes the constructor throw IllegalStateException, and a
 * second unbind throws too.
 */
package ru.prinoto.stickman.features.editor.widgets;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lansatro.animation2.R;

public class FrameOpsFragment_ViewBinding implements Unbinder {
  private FrameOpsFragment target;

  public FrameOpsFragment_ViewBinding(FrameOpsFragment target, View source) {
    this.target = target;

    target.mAdd = Utils.findRequiredViewAsType(source, R.id.frame_ops_add, "field 'mAdd'", Button.class);
    target.mDelete = Utils.findRequiredViewAsType(source, R.id.frame_ops_del, "field 'mDelete'", Button.class);
    target.mCopy = Utils.findRequiredViewAsType(source, R.id.frame_ops_copy, "field 'mCopy'", Button.class);
    target.mPaste = Utils.findRequiredViewAsType(source, R.id.frame_ops_paste, "field 'mPaste'", Button.class);
    target.mPasteScene = Utils.findRequiredViewAsType(source, R.id.frame_ops_paste_scene, "field 'mPasteScene'", Button.class);
    // Field and id names differ here: mEpisodes is bound from frame_ops_enforce_chunks.
    target.mEpisodes = Utils.findRequiredViewAsType(source, R.id.frame_ops_enforce_chunks, "field 'mEpisodes'", Button.class);
  }

  @Override
  public void unbind() {
    FrameOpsFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared first so the guard above rejects any later call.
    this.target = null;

    target.mAdd = null;
    target.mDelete = null;
    target.mCopy = null;
    target.mPaste = null;
    target.mPasteScene = null;
    target.mEpisodes = null;
  }
}
