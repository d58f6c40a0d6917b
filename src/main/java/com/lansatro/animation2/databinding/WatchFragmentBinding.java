/*
 * Binds the watch_fragment layout, a LinearLayout root with two Buttons and an inner LinearLayout,
 * to typed fields. inflate loads the layout, optionally attaches it, and calls bind, which
 * requires all three children and otherwise throws a NullPointerException with the first missing
 * id.
 */
package com.lansatro.animation2.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lansatro.animation2.R;

public final class WatchFragmentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button doWatchDiscord;

  @NonNull
  public final Button doWatchVk;

  @NonNull
  public final LinearLayout watchCont;

  /**
   * Private, so only bind creates instances, after it has checked every view; the constructor
   * itself does no checks.
   */
  private WatchFragmentBinding(@NonNull LinearLayout rootView, @NonNull Button doWatchDiscord,
      @NonNull Button doWatchVk, @NonNull LinearLayout watchCont) {
    this.rootView = rootView;
    this.doWatchDiscord = doWatchDiscord;
    this.doWatchVk = doWatchVk;
    this.watchCont = watchCont;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WatchFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WatchFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used for layout params only; attaching happens below and fails on a null
    // parent when attachToParent is true.
    View root = inflater.inflate(R.layout.watch_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the attach, so if it throws, the root stays added to the parent.
    return bind(root);
  }

  @NonNull
  public static WatchFragmentBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Checked in the order do_watch_discord, do_watch_vk, watch_cont; with all three missing,
      // only do_watch_discord is reported.
      id = R.id.do_watch_discord;
      Button doWatchDiscord = ViewBindings.findChildViewById(rootView, id);
      if (doWatchDiscord == null) {
        break missingId;
      }

      id = R.id.do_watch_vk;
      Button doWatchVk = ViewBindings.findChildViewById(rootView, id);
      if (doWatchVk == null) {
        break missingId;
      }

      id = R.id.watch_cont;
      LinearLayout watchCont = ViewBindings.findChildViewById(rootView, id);
      if (watchCont == null) {
        break missingId;
      }

      // A root that is not a LinearLayout throws ClassCastException here, after all lookups have
      // passed.
      return new WatchFragmentBinding((LinearLayout) rootView, doWatchDiscord, doWatchVk,
          watchCont);
    }
    // Turns the id into its full resource name, e.g. "com.lansatro.animation2:id/watch_cont", so
    // the message names the view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
