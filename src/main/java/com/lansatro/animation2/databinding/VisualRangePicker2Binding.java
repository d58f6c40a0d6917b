/*
 * Binds the visual_range_picker2 layout to typed fields: a LinearLayout root holding a RangeBar
 * from the materialrangebar library, a caption, two image displays, two FrameLayout containers, an
 * inner LinearLayout and an ImageButton. inflate loads the layout and delegates to bind, which
 * requires all eight children in a fixed order and builds the holder. If one of them is missing,
 * bind throws a NullPointerException naming the first absent id.
 */
package com.lansatro.animation2.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.appyvet.materialrangebar.RangeBar;
import com.lansatro.animation2.R;

public final class VisualRangePicker2Binding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Looked up by id in bind, unlike the root, which comes from a cast.
   */
  @NonNull
  public final LinearLayout cont;

  @NonNull
  public final RangeBar rangeBar2;

  @NonNull
  public final TextView rangeCaption;

  @NonNull
  public final FrameLayout rangeContLeft;

  @NonNull
  public final FrameLayout rangeContRight;

  @NonNull
  public final ImageView rangeDisplay1;

  @NonNull
  public final ImageView rangeDisplay2;

  @NonNull
  public final ImageButton rangeOk;

  private VisualRangePicker2Binding(@NonNull LinearLayout rootView, @NonNull LinearLayout cont,
      @NonNull RangeBar rangeBar2, @NonNull TextView rangeCaption,
      @NonNull FrameLayout rangeContLeft, @NonNull FrameLayout rangeContRight,
      @NonNull ImageView rangeDisplay1, @NonNull ImageView rangeDisplay2,
      @NonNull ImageButton rangeOk) {
    this.rootView = rootView;
    this.cont = cont;
    this.rangeBar2 = rangeBar2;
    this.rangeCaption = rangeCaption;
    this.rangeContLeft = rangeContLeft;
    this.rangeContRight = rangeContRight;
    this.rangeDisplay1 = rangeDisplay1;
    this.rangeDisplay2 = rangeDisplay2;
    this.rangeOk = rangeOk;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VisualRangePicker2Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VisualRangePicker2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false and attaches by hand below; a true attachToParent needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.visual_range_picker2, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VisualRangePicker2Binding bind(@NonNull View rootView) {
    // Carries the id of the current lookup out of the labeled block so the error message can name
    // it.
    int id;
    missingId: {
      // There are eight lookups in field order, and the first null wins: if range_display1 and
      // range_ok are both missing, the message names range_display1.
      id = R.id.cont;
      LinearLayout cont = ViewBindings.findChildViewById(rootView, id);
      if (cont == null) {
        break missingId;
      }

      id = R.id.range_bar2;
      // The RangeBar type comes from the assignment, so a view with this id of a different class
      // throws ClassCastException rather than the missing-view error.
      RangeBar rangeBar2 = ViewBindings.findChildViewById(rootView, id);
      if (rangeBar2 == null) {
        break missingId;
      }

      id = R.id.range_caption;
      TextView rangeCaption = ViewBindings.findChildViewById(rootView, id);
      if (rangeCaption == null) {
        break missingId;
      }

      id = R.id.range_cont_left;
      FrameLayout rangeContLeft = ViewBindings.findChildViewById(rootView, id);
      if (rangeContLeft == null) {
        break missingId;
      }

      id = R.id.range_cont_right;
      FrameLayout rangeContRight = ViewBindings.findChildViewById(rootView, id);
      if (rangeContRight == null) {
        break missingId;
      }

      id = R.id.range_display1;
      ImageView rangeDisplay1 = ViewBindings.findChildViewById(rootView, id);
      if (rangeDisplay1 == null) {
        break missingId;
      }

      id = R.id.range_display2;
      ImageView rangeDisplay2 = ViewBindings.findChildViewById(rootView, id);
      if (rangeDisplay2 == null) {
        break missingId;
      }

      id = R.id.range_ok;
      ImageButton rangeOk = ViewBindings.findChildViewById(rootView, id);
      if (rangeOk == null) {
        break missingId;
      }

      // The root is cast only after every lookup succeeded, and a root that is not a LinearLayout
      // throws ClassCastException here.
      return new VisualRangePicker2Binding((LinearLayout) rootView, cont, rangeBar2, rangeCaption,
          rangeContLeft, rangeContRight, rangeDisplay1, rangeDisplay2, rangeOk);
    }
    // The resource name is resolved only on failure, so the success path never touches Resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
