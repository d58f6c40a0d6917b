/*
 * Binds PresentUnitsFragment's single caption TextView from a supplied view tree and nulls it on
 * unbind; a missing or non-TextView view throws IllegalStateException, as does a second unbind.
 */
package ru.prinoto.stickman.features.editor.widgets.presentunits;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lansatro.animation2.R;

public class PresentUnitsFragment_ViewBinding implements Unbinder {
  private PresentUnitsFragment target;

  public PresentUnitsFragment_ViewBinding(PresentUnitsFragment target, View source) {
    this.target = target;

    target.mCaption = Utils.findRequiredViewAsType(source, R.id.unit_props_caption, "field 'mCaption'", TextView.class);
  }

  @Override
  public void unbind() {
    PresentUnitsFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mCaption = null;
  }
}
