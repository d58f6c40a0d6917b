/*
 * Binds UnitPropertiesFragment's twenty-four views (seventeen buttons, two linear layouts, a seek
 * bar, a list, two image buttons and a caption) from a supplied view tree, and nulls them on
 * unbind. Each lookup goes by resource id with a class check, and a failure throws
 * IllegalStateException naming the field. Lookup order only decides which field fails first, and
 * unbind mirrors the constructor field for field.
 */
package ru.prinoto.stickman.features.editor.widgets;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lansatro.animation2.R;

public class UnitPropertiesFragment_ViewBinding implements Unbinder {
  private UnitPropertiesFragment target;

  /**
   * source must contain every id below, including both the opacity and states sub-layouts even
   * when they are hidden, since a lookup by id ignores visibility.
   */
  public UnitPropertiesFragment_ViewBinding(UnitPropertiesFragment target, View source) {
    this.target = target;

    target.mAdvanced = Utils.findRequiredViewAsType(source, R.id.prop_advanced, "field 'mAdvanced'", Button.class);
    target.mCopy = Utils.findRequiredViewAsType(source, R.id.prop_copy, "field 'mCopy'", Button.class);
    target.mTween = Utils.findRequiredViewAsType(source, R.id.prop_tween, "field 'mTween'", Button.class);
    target.mClip = Utils.findRequiredViewAsType(source, R.id.prop_clip, "field 'mClip'", Button.class);
    target.mCustomEdit = Utils.findRequiredViewAsType(source, R.id.prop_edit_custom, "field 'mCustomEdit'", Button.class);
    target.mFlip = Utils.findRequiredViewAsType(source, R.id.prop_flip, "field 'mFlip'", Button.class);
    target.mDelete = Utils.findRequiredViewAsType(source, R.id.prop_delete, "field 'mDelete'", Button.class);
    target.mDetach = Utils.findRequiredViewAsType(source, R.id.prop_detach, "field 'mDetach'", Button.class);
    target.mFace = Utils.findRequiredViewAsType(source, R.id.prop_face, "field 'mFace'", Button.class);
    target.mUp = Utils.findRequiredViewAsType(source, R.id.prop_rearrange_up, "field 'mUp'", Button.class);
    target.mDown = Utils.findRequiredViewAsType(source, R.id.prop_rearrange_down, "field 'mDown'", Button.class);
    target.mSetText = Utils.findRequiredViewAsType(source, R.id.prop_set_text, "field 'mSetText'", Button.class);
    target.mLock = Utils.findRequiredViewAsType(source, R.id.prop_lock, "field 'mLock'", Button.class);
    target.mMask = Utils.findRequiredViewAsType(source, R.id.prop_set_mask, "field 'mMask'", Button.class);
    // The opacity and states controls each come as a layout, a seek bar or list, an opener button
    // and an ok control, all separate ids that must all be present in source.
    target.mOpacityLay = Utils.findRequiredViewAsType(source, R.id.unit_props_opacity_lay, "field 'mOpacityLay'", LinearLayout.class);
    target.mOpacitySeeker = Utils.findRequiredViewAsType(source, R.id.prop_opacity_bar, "field 'mOpacitySeeker'", SeekBar.class);
    target.mOpenOpacity = Utils.findRequiredViewAsType(source, R.id.prop_set_opacity, "field 'mOpenOpacity'", Button.class);
    target.mOpacityOk = Utils.findRequiredViewAsType(source, R.id.unit_props_opacity_ok, "field 'mOpacityOk'", Button.class);
    target.mStatesLay = Utils.findRequiredViewAsType(source, R.id.unit_props_states_lay, "field 'mStatesLay'", LinearLayout.class);
    target.mStatesList = Utils.findRequiredViewAsType(source, R.id.prop_states_list, "field 'mStatesList'", ListView.class);
    target.mOpenStates = Utils.findRequiredViewAsType(source, R.id.prop_set_states, "field 'mOpenStates'", Button.class);
    // Unlike mOpacityOk, this ok control is an ImageButton, so unit_props_states_ok must be an
    // ImageButton or subclass in the layout.
    target.mStatesOk = Utils.findRequiredViewAsType(source, R.id.unit_props_states_ok, "field 'mStatesOk'", ImageButton.class);
    target.mThumb = Utils.findRequiredViewAsType(source, R.id.unit_props_thumb, "field 'mThumb'", ImageButton.class);
    // The same id, unit_props_caption, is also bound by PresentUnitsFragment_ViewBinding; each
    // binding searches only the subtree of its own source view.
    target.mCaption = Utils.findRequiredViewAsType(source, R.id.unit_props_caption, "field 'mCaption'", TextView.class);
  }

  @Override
  public void unbind() {
    UnitPropertiesFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields so a repeated unbind throws at the guard.
    this.target = null;

    // After this the fragment holds none of these views; code that reaches them later gets null.
    target.mAdvanced = null;
    target.mCopy = null;
    target.mTween = null;
    target.mClip = null;
    target.mCustomEdit = null;
    target.mFlip = null;
    target.mDelete = null;
    target.mDetach = null;
    target.mFace = null;
    target.mUp = null;
    target.mDown = null;
    target.mSetText = null;
    target.mLock = null;
    target.mMask = null;
    target.mOpacityLay = null;
    target.mOpacitySeeker = null;
    target.mOpenOpacity = null;
    target.mOpacityOk = null;
    target.mStatesLay = null;
    target.mStatesList = null;
    target.mOpenStates = null;
    target.mStatesOk = null;
    target.mThumb = null;
    target.mCaption = null;
  }
}
