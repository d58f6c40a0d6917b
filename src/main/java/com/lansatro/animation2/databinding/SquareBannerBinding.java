/*
 * Binds the square_banner layout, whose root is itself an AdView with no children to look up, so
 * bind only checks and casts the root and stores it twice, as the private root and as fullAd.
 */
package com.lansatro.animation2.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.gms.ads.AdView;
import com.lansatro.animation2.R;

public final class SquareBannerBinding implements ViewBinding {
  @NonNull
  private final AdView rootView;

  @NonNull
  public final AdView fullAd;

  private SquareBannerBinding(@NonNull AdView rootView, @NonNull AdView fullAd) {
    this.rootView = rootView;
    this.fullAd = fullAd;
  }

  @Override
  @NonNull
  public AdView getRoot() {
    return rootView;
  }

  @NonNull
  public static SquareBannerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SquareBannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A true attachToParent needs a non-null parent, since addView is called on it.
    View root = inflater.inflate(R.layout.square_banner, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SquareBannerBinding bind(@NonNull View rootView) {
    // Unlike the other bindings, this one checks its argument explicitly and throws a
    // NullPointerException whose message is just the parameter name.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // fullAd is the root itself, so a root that is not an AdView throws ClassCastException here.
    AdView fullAd = (AdView) rootView;

    return new SquareBannerBinding((AdView) rootView, fullAd);
  }
}
