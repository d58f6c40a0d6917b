/*
 * Fills Adminka2's eleven view fields from a root view by ID and nulls them all on unbind. The
 * fields are package-private, which this class can reach because it lives in the same package. The
 * one-argument constructor uses the activity window's decor view as the root. Each lookup uses
 * Utils.findRequiredViewAsType, so a missing ID or a view of the wrong type fails at construction
 * rather than at first use. Once unbind has run, the target reference is gone and a second call
 * throws IllegalStateException. The ID, field name and type in each line must match the annotated
 * fields, or binding fails.
 */
package ru.prinoto.stickman.features.settings;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lansatro.animation2.R;

public class Adminka2_ViewBinding implements Unbinder {
  private Adminka2 target;

  public Adminka2_ViewBinding(Adminka2 target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Assignment order does not matter here, since each field is looked up independently from the
   * same source view.
   */
  public Adminka2_ViewBinding(Adminka2 target, View source) {
    this.target = target;

    target.addAll = Utils.findRequiredViewAsType(source, R.id.adminka_add_all, "field 'addAll'", Button.class);
    target.delAll = Utils.findRequiredViewAsType(source, R.id.adminka_del_all, "field 'delAll'", Button.class);
    target.addAds = Utils.findRequiredViewAsType(source, R.id.adminka_add_ads, "field 'addAds'", Button.class);
    target.delAds = Utils.findRequiredViewAsType(source, R.id.adminka_del_ads, "field 'delAds'", Button.class);
    target.addMegasub = Utils.findRequiredViewAsType(source, R.id.adminka_add_megasub, "field 'addMegasub'", Button.class);
    target.delMegasub = Utils.findRequiredViewAsType(source, R.id.adminka_del_megasub, "field 'delMegasub'", Button.class);
    target.print = Utils.findRequiredViewAsType(source, R.id.adminka_print, "field 'print'", Button.class);
    target.text = Utils.findRequiredViewAsType(source, R.id.adminka_text, "field 'text'", TextView.class);
    target.demoswitchAll = Utils.findRequiredViewAsType(source, R.id.demo_switch_all, "field 'demoswitchAll'", Switch.class);
    target.demoswitchAds = Utils.findRequiredViewAsType(source, R.id.demo_switch_ads, "field 'demoswitchAds'", Switch.class);
    target.subs = Utils.findRequiredViewAsType(source, R.id.adminka_subs, "field 'subs'", CheckBox.class);
  }

  @Override
  public void unbind() {
    Adminka2 target = this.target;
    // Clearing target first marks the binding as spent before its fields are nulled.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.addAll = null;
    target.delAll = null;
    target.addAds = null;
    target.delAds = null;
    target.addMegasub = null;
    target.delMegasub = null;
    target.print = null;
    target.text = null;
    target.demoswitchAll = null;
    target.demoswitchAds = null;
    target.subs = null;
  }
}
