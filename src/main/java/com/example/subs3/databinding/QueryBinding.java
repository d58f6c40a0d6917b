/*
 * Locates the seven views of the `query` layout once and keeps them as fields, so screens use them
 * without repeated lookups. inflate creates the layout, attaches it to a parent only when asked,
 * and passes the root to bind. bind looks up each id in turn and, if any lookup comes back null,
 * throws with the full name of the first missing one instead of returning a partly filled binding.
 */
package com.example.subs3.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.subs3.R;

/**
 * Typed references to the views of R.layout.query, found once in bind.
 */
public final class QueryBinding implements ViewBinding {
  /**
   * bind casts the layout root to LinearLayout, so a layout whose root is another type fails there
   * with a ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buyInapp;

  @NonNull
  public final Button buySub;

  @NonNull
  public final Button consumeInapp;

  @NonNull
  public final Button deleteInapps;

  @NonNull
  public final Button deleteSubs;

  @NonNull
  public final TextView inappState;

  @NonNull
  public final TextView subState;

  /**
   * Private, so an instance exists only after bind has found every view.
   */
  private QueryBinding(@NonNull LinearLayout rootView, @NonNull Button buyInapp,
      @NonNull Button buySub, @NonNull Button consumeInapp, @NonNull Button deleteInapps,
      @NonNull Button deleteSubs, @NonNull TextView inappState, @NonNull TextView subState) {
    this.rootView = rootView;
    this.buyInapp = buyInapp;
    this.buySub = buySub;
    this.consumeInapp = consumeInapp;
    this.deleteInapps = deleteInapps;
    this.deleteSubs = deleteSubs;
    this.inappState = inappState;
    this.subState = subState;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static QueryBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing no parent means the root's own layout_ attributes are not resolved against a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static QueryBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflated with attach set to false and added by hand, because inflating with attach set to
    // true would return the parent instead of the layout root; parent must be non-null when
    // attachToParent is true, or addView throws.
    View root = inflater.inflate(R.layout.query, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static QueryBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress, so after a break it names the view that was missing.
    int id;
    // Each null lookup breaks out of this block, skipping the constructor and reaching the throw;
    // if only `sub_state` were missing, id would still equal R.id.sub_state there.
    missingId: {
      id = R.id.buy_inapp;
      // The result is cast to Button on assignment, so a view of another type carrying this id
      // throws ClassCastException.
      Button buyInapp = ViewBindings.findChildViewById(rootView, id);
      if (buyInapp == null) {
        break missingId;
      }

      id = R.id.buy_sub;
      Button buySub = ViewBindings.findChildViewById(rootView, id);
      if (buySub == null) {
        break missingId;
      }

      id = R.id.consume_inapp;
      Button consumeInapp = ViewBindings.findChildViewById(rootView, id);
      if (consumeInapp == null) {
        break missingId;
      }

      id = R.id.delete_inapps;
      Button deleteInapps = ViewBindings.findChildViewById(rootView, id);
      if (deleteInapps == null) {
        break missingId;
      }

      id = R.id.delete_subs;
      Button deleteSubs = ViewBindings.findChildViewById(rootView, id);
      if (deleteSubs == null) {
        break missingId;
      }

      id = R.id.inapp_state;
      TextView inappState = ViewBindings.findChildViewById(rootView, id);
      if (inappState == null) {
        break missingId;
      }

      id = R.id.sub_state;
      TextView subState = ViewBindings.findChildViewById(rootView, id);
      if (subState == null) {
        break missingId;
      }

      return new QueryBinding((LinearLayout) rootView, buyInapp, buySub, consumeInapp,
          deleteInapps, deleteSubs, inappState, subState);
    }
    // getResourceName returns the full name in the form package:type/entry, such as
    // com.example.subs3:id/sub_state, which makes the message point at the exact view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
