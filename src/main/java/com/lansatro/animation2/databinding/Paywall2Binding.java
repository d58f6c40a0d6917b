/*
 * Binds the paywall2 layout to typed fields. inflate loads R.layout.paywall2, optionally adds it
 * to a parent, and hands the root to bind, which looks up each child by id and passes them all to
 * the private constructor. The resulting object only exposes those views, and getRoot returns the
 * ConstraintLayout root. Every lookup but one is required, so a layout lacking any of them makes
 * bind throw a NullPointerException naming the first missing id, while apprater_msg may be absent
 * and then leaves its field null.
 */
package com.lansatro.animation2.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lansatro.animation2.R;

import ru.prinoto.stickman.billing_v3.subs.ClickableLayout;
import ru.prinoto.stickman.billing_v3.subs.VideoBackgroundView;

/**
 * Holds no state beyond the view references captured once in bind, so each inflated or bound view
 * tree needs its own instance.
 */
public final class Paywall2Binding implements ViewBinding {
  /**
   * The same object that was passed to bind, cast to ConstraintLayout, and returned by getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The only field that can be null, because bind stores whatever the apprater_msg lookup returns
   * without checking it, so callers must test it before use.
   */
  @Nullable
  public final TextView appraterMsg;

  /**
   * Every field from here on is non-null once an instance exists, because bind throws before
   * construction if any of these views is missing.
   */
  @NonNull
  public final Button confiscate;

  @NonNull
  public final Button consume;

  @NonNull
  public final FrameLayout frameLayout;

  @NonNull
  public final FrameLayout frameLayout2;

  @NonNull
  public final Guideline guideline8;

  @NonNull
  public final Guideline guideline9;

  @NonNull
  public final ImageButton imageView22;

  @NonNull
  public final ImageButton paywall2Dragon;

  @NonNull
  public final ClickableLayout paywall2LtCont;

  @NonNull
  public final TextView paywall2LtDescr;

  @NonNull
  public final TextView paywall2LtPrice;

  @NonNull
  public final Button paywall2Restore;

  @NonNull
  public final TextView paywall2Terms;

  @NonNull
  public final ClickableLayout paywall2WCont;

  @NonNull
  public final TextView paywall2WPrice;

  @NonNull
  public final TextView paywall2WSmallinfo;

  @NonNull
  public final ClickableLayout paywall2YCont;

  @NonNull
  public final TextView paywall2YPrice;

  @NonNull
  public final TextView paywall2YSmallinfo;

  @NonNull
  public final TextView paywall2YTag;

  @NonNull
  public final FrameLayout saleContainer;

  @NonNull
  public final TextView textView3;

  @NonNull
  public final TextView textView4;

  @NonNull
  public final VideoBackgroundView videobg;

  @NonNull
  public final LinearLayout whatGetCont;

  /**
   * Private, so instances come only from bind, directly or through inflate; it copies references
   * without any checks and leaves all validation to bind.
   */
  private Paywall2Binding(@NonNull ConstraintLayout rootView, @Nullable TextView appraterMsg,
      @NonNull Button confiscate, @NonNull Button consume, @NonNull FrameLayout frameLayout,
      @NonNull FrameLayout frameLayout2, @NonNull Guideline guideline8,
      @NonNull Guideline guideline9, @NonNull ImageButton imageView22,
      @NonNull ImageButton paywall2Dragon, @NonNull ClickableLayout paywall2LtCont,
      @NonNull TextView paywall2LtDescr, @NonNull TextView paywall2LtPrice,
      @NonNull Button paywall2Restore, @NonNull TextView paywall2Terms,
      @NonNull ClickableLayout paywall2WCont, @NonNull TextView paywall2WPrice,
      @NonNull TextView paywall2WSmallinfo, @NonNull ClickableLayout paywall2YCont,
      @NonNull TextView paywall2YPrice, @NonNull TextView paywall2YSmallinfo,
      @NonNull TextView paywall2YTag, @NonNull FrameLayout saleContainer,
      @NonNull TextView textView3, @NonNull TextView textView4, @NonNull VideoBackgroundView videobg,
      @NonNull LinearLayout whatGetCont) {
    this.rootView = rootView;
    this.appraterMsg = appraterMsg;
    this.confiscate = confiscate;
    this.consume = consume;
    this.frameLayout = frameLayout;
    this.frameLayout2 = frameLayout2;
    this.guideline8 = guideline8;
    this.guideline9 = guideline9;
    this.imageView22 = imageView22;
    this.paywall2Dragon = paywall2Dragon;
    this.paywall2LtCont = paywall2LtCont;
    this.paywall2LtDescr = paywall2LtDescr;
    this.paywall2LtPrice = paywall2LtPrice;
    this.paywall2Restore = paywall2Restore;
    this.paywall2Terms = paywall2Terms;
    this.paywall2WCont = paywall2WCont;
    this.paywall2WPrice = paywall2WPrice;
    this.paywall2WSmallinfo = paywall2WSmallinfo;
    this.paywall2YCont = paywall2YCont;
    this.paywall2YPrice = paywall2YPrice;
    this.paywall2YSmallinfo = paywall2YSmallinfo;
    this.paywall2YTag = paywall2YTag;
    this.saleContainer = saleContainer;
    this.textView3 = textView3;
    this.textView4 = textView4;
    this.videobg = videobg;
    this.whatGetCont = whatGetCont;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static Paywall2Binding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no layout params from a container and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static Paywall2Binding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attachToRoot is always false here; the parent is passed only so the inflater can build
    // layout params for the root, and attaching is done by hand below.
    View root = inflater.inflate(R.layout.paywall2, parent, false);
    // When attachToParent is true the parent must be non-null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so when a view is missing the exception comes after the root has
    // already been added to the parent.
    return bind(root);
  }

  @NonNull
  public static Paywall2Binding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress; when a lookup fails the code leaves the labeled
    // block with this value still set, and the error message below is built from it.
    int id;
    // Breaking out of this labeled block is the only way to reach the throw at its end; a
    // successful run returns from inside it.
    missingId: {
      // optional view, may be absent in some layout variants
      TextView appraterMsg = ViewBindings.findChildViewById(rootView, R.id.apprater_msg);

      // Required lookups run in field order and stop at the first null, so only one missing view
      // is reported: if both consume and frameLayout were absent, id still holds R.id.consume when
      // the block is left, and the message names consume.
      id = R.id.confiscate;
      // The view type comes from the assignment, so a view with this id but of another class
      // throws ClassCastException here rather than the missing-view error.
      Button confiscate = ViewBindings.findChildViewById(rootView, id);
      if (confiscate == null) {
        break missingId;
      }

      id = R.id.consume;
      Button consume = ViewBindings.findChildViewById(rootView, id);
      if (consume == null) {
        break missingId;
      }

      id = R.id.frameLayout;
      FrameLayout frameLayout = ViewBindings.findChildViewById(rootView, id);
      if (frameLayout == null) {
        break missingId;
      }

      id = R.id.frameLayout2;
      FrameLayout frameLayout2 = ViewBindings.findChildViewById(rootView, id);
      if (frameLayout2 == null) {
        break missingId;
      }

      id = R.id.guideline8;
      Guideline guideline8 = ViewBindings.findChildViewById(rootView, id);
      if (guideline8 == null) {
        break missingId;
      }

      id = R.id.guideline9;
      Guideline guideline9 = ViewBindings.findChildViewById(rootView, id);
      if (guideline9 == null) {
        break missingId;
      }

      id = R.id.imageView22;
      ImageButton imageView22 = ViewBindings.findChildViewById(rootView, id);
      if (imageView22 == null) {
        break missingId;
      }

      id = R.id.paywall2_dragon;
      ImageButton paywall2Dragon = ViewBindings.findChildViewById(rootView, id);
      if (paywall2Dragon == null) {
        break missingId;
      }

      id = R.id.paywall2_lt_cont;
      ClickableLayout paywall2LtCont = ViewBindings.findChildViewById(rootView, id);
      if (paywall2LtCont == null) {
        break missingId;
      }

      id = R.id.paywall2_lt_descr;
      TextView paywall2LtDescr = ViewBindings.findChildViewById(rootView, id);
      if (paywall2LtDescr == null) {
        break missingId;
      }

      id = R.id.paywall2_lt_price;
      TextView paywall2LtPrice = ViewBindings.findChildViewById(rootView, id);
      if (paywall2LtPrice == null) {
        break missingId;
      }

      id = R.id.paywall2_restore;
      Button paywall2Restore = ViewBindings.findChildViewById(rootView, id);
      if (paywall2Restore == null) {
        break missingId;
      }

      id = R.id.paywall2_terms;
      TextView paywall2Terms = ViewBindings.findChildViewById(rootView, id);
      if (paywall2Terms == null) {
        break missingId;
      }

      id = R.id.paywall2_w_cont;
      ClickableLayout paywall2WCont = ViewBindings.findChildViewById(rootView, id);
      if (paywall2WCont == null) {
        break missingId;
      }

      id = R.id.paywall2_w_price;
      TextView paywall2WPrice = ViewBindings.findChildViewById(rootView, id);
      if (paywall2WPrice == null) {
        break missingId;
      }

      id = R.id.paywall2_w_smallinfo;
      TextView paywall2WSmallinfo = ViewBindings.findChildViewById(rootView, id);
      if (paywall2WSmallinfo == null) {
        break missingId;
      }

      id = R.id.paywall2_y_cont;
      ClickableLayout paywall2YCont = ViewBindings.findChildViewById(rootView, id);
      if (paywall2YCont == null) {
        break missingId;
      }

      id = R.id.paywall2_y_price;
      TextView paywall2YPrice = ViewBindings.findChildViewById(rootView, id);
      if (paywall2YPrice == null) {
        break missingId;
      }

      id = R.id.paywall2_y_smallinfo;
      TextView paywall2YSmallinfo = ViewBindings.findChildViewById(rootView, id);
      if (paywall2YSmallinfo == null) {
        break missingId;
      }

      id = R.id.paywall2_y_tag;
      TextView paywall2YTag = ViewBindings.findChildViewById(rootView, id);
      if (paywall2YTag == null) {
        break missingId;
      }

      id = R.id.sale_container;
      FrameLayout saleContainer = ViewBindings.findChildViewById(rootView, id);
      if (saleContainer == null) {
        break missingId;
      }

      id = R.id.textView3;
      TextView textView3 = ViewBindings.findChildViewById(rootView, id);
      if (textView3 == null) {
        break missingId;
      }

      id = R.id.textView4;
      TextView textView4 = ViewBindings.findChildViewById(rootView, id);
      if (textView4 == null) {
        break missingId;
      }

      id = R.id.videobg;
      VideoBackgroundView videobg = ViewBindings.findChildViewById(rootView, id);
      if (videobg == null) {
        break missingId;
      }

      // This is the last required lookup; reaching the return below means all 25 required views
      // were found.
      id = R.id.what_get_cont;
      LinearLayout whatGetCont = ViewBindings.findChildViewById(rootView, id);
      if (whatGetCont == null) {
        break missingId;
      }

      // The root itself is cast only here, after every lookup succeeded, so a root that is not a
      // ConstraintLayout throws ClassCastException at this point instead of the missing-view
      // error.
      return new Paywall2Binding((ConstraintLayout) rootView, appraterMsg, confiscate, consume,
          frameLayout, frameLayout2, guideline8, guideline9, imageView22, paywall2Dragon,
          paywall2LtCont, paywall2LtDescr, paywall2LtPrice, paywall2Restore, paywall2Terms,
          paywall2WCont, paywall2WPrice, paywall2WSmallinfo, paywall2YCont, paywall2YPrice,
          paywall2YSmallinfo, paywall2YTag, saleContainer, textView3, textView4, videobg,
          whatGetCont);
    }
    // Turns the id into its full resource name, e.g. "com.lansatro.animation2:id/consume", which
    // gives the message "Missing required view with ID: com.lansatro.animation2:id/consume".
    String missingId = rootView.getResources().getResourceName(id);
    // The throw replaces a null result, so callers of bind and inflate never receive a partly
    // filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
