/*
 * Looks up the surface and bars views by id in a source view and stores them in a
 * VariableSpeedView's fields; unbind clears them.
 */
package ru.prinoto.stickman.features.effects.varspeed;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lansatro.animation2.R;

import ru.prinoto.stickman.editor2.DrawingSurface;

public class VariableSpeedView_ViewBinding implements Unbinder {
  private VariableSpeedView target;

  public VariableSpeedView_ViewBinding(VariableSpeedView target) {
    // The view serves as its own source, so both ids are searched among its children.
    this(target, target);
  }

  public VariableSpeedView_ViewBinding(VariableSpeedView target, View source) {
    this.target = target;

    target.mVectorSurface = Utils.findRequiredViewAsType(source, R.id.surface, "field 'mVectorSurface'", DrawingSurface.class);
    target.mBarsView = Utils.findRequiredViewAsType(source, R.id.varspeed, "field 'mBarsView'", Bars.class);
  }

  @Override
  public void unbind() {
    VariableSpeedView target = this.target;
    // A second unbind throws instead of passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mVectorSurface = null;
    target.mBarsView = null;
  }
}
