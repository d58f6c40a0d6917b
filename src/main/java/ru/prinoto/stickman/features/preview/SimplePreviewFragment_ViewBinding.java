/*
 * Finds the preview widget, overlay container and timeline seek bar by id in a given view and puts
 * them into a SimplePreviewFragment's fields; unbind sets them back to null.
 */
package ru.prinoto.stickman.features.preview;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lansatro.animation2.R;

import ru.prinoto.stickman.features.editor.widgets.StickmanView;

public class SimplePreviewFragment_ViewBinding implements Unbinder {
  private SimplePreviewFragment target;

  /**
   * Each lookup throws if the id is missing or the view has another type, so the layout must
   * contain all three ids.
   */
  public SimplePreviewFragment_ViewBinding(SimplePreviewFragment target, View source) {
    this.target = target;

    target.mPreviewWidget = Utils.findRequiredViewAsType(source, R.id.simple_preview_preview, "field 'mPreviewWidget'", StickmanView.class);
    target.mOverlayCont = Utils.findRequiredViewAsType(source, R.id.preview_overlay, "field 'mOverlayCont'", FrameLayout.class);
    target.mSeekBar = Utils.findRequiredViewAsType(source, R.id.preview_timeline, "field 'mSeekBar'", SeekBar.class);
  }

  @Override
  public void unbind() {
    SimplePreviewFragment target = this.target;
    // Unbinding twice throws; the first call drops the fragment reference.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPreviewWidget = null;
    target.mOverlayCont = null;
    target.mSeekBar = null;
  }
}
