/*
 * Binds the videoview layout, a RelativeLayout root holding a VideoView, a Button and a
 * LinearLayout, to typed fields. inflate loads the layout, optionally adds it to a parent, and
 * hands the root to bind, which requires all three children and otherwise throws a
 * NullPointerException naming the first missing id.
 */
package com.lansatro.animation2.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lansatro.animation2.R;

public final class VideoviewBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout videoControls;

  @NonNull
  public final Button videoShare;

  @NonNull
  public final VideoView videoView;

  private VideoviewBinding(@NonNull RelativeLayout rootView, @NonNull LinearLayout videoControls,
      @NonNull Button videoShare, @NonNull VideoView videoView) {
    this.rootView = rootView;
    this.videoControls = videoControls;
    this.videoShare = videoShare;
    this.videoView = videoView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VideoviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VideoviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for layout params. The root is attached below, which needs a
    // non-null parent when attachToParent is true, and bind runs after that, so a failed bind
    // leaves the root in the parent.
    View root = inflater.inflate(R.layout.videoview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VideoviewBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Checked in the order video_controls, video_share, video_view; if the last two are both
      // absent, the error names video_share.
      id = R.id.video_controls;
      LinearLayout videoControls = ViewBindings.findChildViewById(rootView, id);
      if (videoControls == null) {
        break missingId;
      }

      id = R.id.video_share;
      Button videoShare = ViewBindings.findChildViewById(rootView, id);
      if (videoShare == null) {
        break missingId;
      }

      id = R.id.video_view;
      VideoView videoView = ViewBindings.findChildViewById(rootView, id);
      if (videoView == null) {
        break missingId;
      }

      // The root is cast only after all three lookups succeed, and a root that is not a
      // RelativeLayout throws ClassCastException here.
      return new VideoviewBinding((RelativeLayout) rootView, videoControls, videoShare, videoView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
