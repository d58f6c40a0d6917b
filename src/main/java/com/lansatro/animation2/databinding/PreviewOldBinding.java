/*
 * Binds the preview_old layout, whose root is a RelativeLayout, to typed fields. inflate loads the
 * layout and passes its root to bind, which finds six children by id and builds the holder. The
 * root is exposed twice, through getRoot and the fullRel field, and a missing child makes bind
 * throw a NullPointerException naming the first absent id.
 */
package com.lansatro.animation2.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lansatro.animation2.R;

import ru.prinoto.stickman.features.editor.widgets.StickmanView;

public final class PreviewOldBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout admobCont;

  /**
   * Not looked up by id: bind sets it to the root view itself, so fullRel and getRoot() return the
   * same object.
   */
  @NonNull
  public final RelativeLayout fullRel;

  @NonNull
  public final Button previewRemoveAd;

  @NonNull
  public final FrameLayout previewShareCont;

  @NonNull
  public final StickmanView scenePreview;

  @NonNull
  public final LinearLayout tapNAd;

  @NonNull
  public final Button tapReplay;

  private PreviewOldBinding(@NonNull RelativeLayout rootView, @NonNull FrameLayout admobCont,
      @NonNull RelativeLayout fullRel, @NonNull Button previewRemoveAd,
      @NonNull FrameLayout previewShareCont, @NonNull StickmanView scenePreview,
      @NonNull LinearLayout tapNAd, @NonNull Button tapReplay) {
    this.rootView = rootView;
    this.admobCont = admobCont;
    this.fullRel = fullRel;
    this.previewRemoveAd = previewRemoveAd;
    this.previewShareCont = previewShareCont;
    this.scenePreview = scenePreview;
    this.tapNAd = tapNAd;
    this.tapReplay = tapReplay;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PreviewOldBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PreviewOldBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for layout params; the root is attached below, which needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.preview_old, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PreviewOldBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Lookups go in this order, and the first one that comes back null decides the id in the
      // error; with admob_cont absent, for example, nothing else is checked.
      id = R.id.admob_cont;
      FrameLayout admobCont = ViewBindings.findChildViewById(rootView, id);
      if (admobCont == null) {
        break missingId;
      }

      // This cast is reached only after admob_cont was found, and a root that is not a
      // RelativeLayout throws ClassCastException here, not the missing-view error.
      RelativeLayout fullRel = (RelativeLayout) rootView;

      id = R.id.preview_remove_ad;
      Button previewRemoveAd = ViewBindings.findChildViewById(rootView, id);
      if (previewRemoveAd == null) {
        break missingId;
      }

      id = R.id.preview_share_cont;
      FrameLayout previewShareCont = ViewBindings.findChildViewById(rootView, id);
      if (previewShareCont == null) {
        break missingId;
      }

      id = R.id.scene_preview;
      // A view with this id that is not a StickmanView fails with ClassCastException at this
      // assignment instead of being reported as missing.
      StickmanView scenePreview = ViewBindings.findChildViewById(rootView, id);
      if (scenePreview == null) {
        break missingId;
      }

      id = R.id.tap_n_ad;
      LinearLayout tapNAd = ViewBindings.findChildViewById(rootView, id);
      if (tapNAd == null) {
        break missingId;
      }

      id = R.id.tap_replay;
      Button tapReplay = ViewBindings.findChildViewById(rootView, id);
      if (tapReplay == null) {
        break missingId;
      }

      return new PreviewOldBinding((RelativeLayout) rootView, admobCont, fullRel, previewRemoveAd,
          previewShareCont, scenePreview, tapNAd, tapReplay);
    }
    // Resolves the failing id to its full resource name so the message names the absent view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
