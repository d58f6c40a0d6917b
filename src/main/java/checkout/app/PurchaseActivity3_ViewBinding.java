/*
 * Binds five buttons from a layout onto fields of a PurchaseActivity3 and later clears them. The
 * constructor looks up each view by id under a source view and stores it on the target. unbind
 * nulls those fields and drops the target, so it works only once.
 */
package checkout.app;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lansatro.animation2.R;

public class PurchaseActivity3_ViewBinding implements Unbinder {
  private PurchaseActivity3 target;

  @UiThread
  public PurchaseActivity3_ViewBinding(PurchaseActivity3 target) {
    // Uses the decor view as the lookup root, so the activity's content must already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public PurchaseActivity3_ViewBinding(PurchaseActivity3 target, View source) {
    this.target = target;

    // Throws if the id is missing or the view isn't a Button; the quoted text names the field in
    // that error.
    target.mBuyAll = Utils.findRequiredViewAsType(source, R.id.purchase_all, "field 'mBuyAll'", Button.class);
    target.mBuyAllDiscounted = Utils.findRequiredViewAsType(source, R.id.purchase_all_discounted, "field 'mBuyAllDiscounted'", Button.class);
    target.mBuyNoAds = Utils.findRequiredViewAsType(source, R.id.purchase_no_ads, "field 'mBuyNoAds'", Button.class);
    target.mBuyNoAdsSub = Utils.findRequiredViewAsType(source, R.id.purchase_no_ads_sub, "field 'mBuyNoAdsSub'", Button.class);
    target.mDebugConsume = Utils.findRequiredViewAsType(source, R.id.purch_consume, "field 'mDebugConsume'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PurchaseActivity3 target = this.target;
    // A second unbind call fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mBuyAll = null;
    target.mBuyAllDiscounted = null;
    target.mBuyNoAds = null;
    target.mBuyNoAdsSub = null;
    target.mDebugConsume = null;
  }
}
