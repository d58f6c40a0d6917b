/*
 * Looks up the three buttons by id and assigns them to the activity's bound fields, failing if any
 * of them is missing or of the wrong type. unbind clears those fields and can run only once.
 */
package ru.prinoto.stickman.billing_v3.onetime;

import android.view.View;
import android.widget.Button;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lansatro.animation2.R;

public class PurchaseOneTimeActivity_ViewBinding implements Unbinder {
  private PurchaseOneTimeActivity target;

  @UiThread
  public PurchaseOneTimeActivity_ViewBinding(PurchaseOneTimeActivity target) {
    // Uses the window's decor view as the search root, so setContentView must have run before this
    // constructor.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public PurchaseOneTimeActivity_ViewBinding(PurchaseOneTimeActivity target, View source) {
    this.target = target;

    target.mBuyAll = Utils.findRequiredViewAsType(source, R.id.purchase_all, "field 'mBuyAll'", Button.class);
    target.mBuyNoAdsSub = Utils.findRequiredViewAsType(source, R.id.purchase_no_ads_sub, "field 'mBuyNoAdsSub'", Button.class);
    target.mDebugConsume = Utils.findRequiredViewAsType(source, R.id.purch_consume, "field 'mDebugConsume'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PurchaseOneTimeActivity target = this.target;
    // A second call throws, because the first call cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mBuyAll = null;
    target.mBuyNoAdsSub = null;
    target.mDebugConsume = null;
  }
}
