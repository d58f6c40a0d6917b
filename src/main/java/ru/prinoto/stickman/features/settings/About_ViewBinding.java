/*
 * Fills About's four public view fields from a root view and nulls them again on unbind. The
 * one-argument constructor uses the activity window's decor view as that root. Each lookup goes
 * through Utils.findRequiredViewAsType, which fails when an ID is missing or has the wrong type.
 */
package ru.prinoto.stickman.features.settings;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lansatro.animation2.R;

public class About_ViewBinding implements Unbinder {
  private About target;

  public About_ViewBinding(About target) {
    this(target, target.getWindow().getDecorView());
  }

  public About_ViewBinding(About target, View source) {
    this.target = target;

    target.mVideoThumb = Utils.findRequiredViewAsType(source, R.id.video_thumb, "field 'mVideoThumb'", ImageButton.class);
    target.mDescr = Utils.findRequiredViewAsType(source, R.id.about_descr, "field 'mDescr'", TextView.class);
    target.mDeviceId = Utils.findRequiredViewAsType(source, R.id.device_id, "field 'mDeviceId'", Button.class);
    target.mSendLogs = Utils.findRequiredViewAsType(source, R.id.send_logs, "field 'mSendLogs'", Button.class);
  }

  @Override
  public void unbind() {
    About target = this.target;
    // target is cleared before the fields, so a second unbind call throws instead of silently
    // repeating.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mVideoThumb = null;
    target.mDescr = null;
    target.mDeviceId = null;
    target.mSendLogs = null;
  }
}
