/*
 * Connects MainEditor's view fields to views in its layout, then clears them again. The
 * constructor finds each view by resource id, checks its class and assigns it directly into the
 * target's fields, so those fields cannot be private. unbind drops the target and nulls the same
 * fields. Each field set in the constructor is reset in unbind, so the two lists must change
 * together. A binder binds once, and unbind may be called only once.
 */
package ru.prinoto.stickman.features.editor;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import androidx.drawerlayout.widget.DrawerLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lansatro.commons.utils.ui.FullscreenHint;
import ru.prinoto.stickman.features.editor.widgets.StickmanView;
import ru.prinoto.stickman.features.editor.widgets.chunks.ChunksWidget;
import ru.prinoto.stickman.widgets.DualNavigation;
import ru.prinoto.stickman.widgets.SaleOfferButton;
import ru.prinoto.stickman.widgets.ScreenFlash;
import com.lansatro.animation2.R;

public class MainEditor_ViewBinding implements Unbinder {
  /**
   * Set from construction until unbind; null afterwards means the bindings are already cleared.
   */
  private MainEditor target;

  /**
   * Searches the whole window's view tree from the decor view, so the layout must already be set
   * on the window; otherwise the first lookup finds nothing and throws.
   */
  public MainEditor_ViewBinding(MainEditor target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * A missing id, or a view of another class, makes findRequiredViewAsType throw
   * IllegalStateException whose message names the field from its description string; fields bound
   * before the failing one stay set on the target, and no binder is returned, so there is nothing
   * to unbind.
   */
  public MainEditor_ViewBinding(MainEditor target, View source) {
    this.target = target;

    target.mPanels = Utils.findRequiredViewAsType(source, R.id.main_tools, "field 'mPanels'", Panels.class);
    // The view under each id must be the named class or a subclass; for example, scene_view has to
    // be a StickmanView, and a plain View there fails the check.
    target.mStickmanView = Utils.findRequiredViewAsType(source, R.id.scene_view, "field 'mStickmanView'", StickmanView.class);
    target.mFragmentCont = Utils.findRequiredViewAsType(source, R.id.fragment_cont, "field 'mFragmentCont'", FrameLayout.class);
    target.mDrawerLayout = Utils.findRequiredViewAsType(source, R.id.drawer_layout, "field 'mDrawerLayout'", DrawerLayout.class);
    target.mControls = Utils.findRequiredViewAsType(source, R.id.controls, "field 'mControls'", LinearLayout.class);
    target.mUndoBtn = Utils.findRequiredViewAsType(source, R.id.main_btn_undo, "field 'mUndoBtn'", Button.class);
    target.mInsert = Utils.findRequiredViewAsType(source, R.id.main_btn_insert, "field 'mInsert'", Button.class);
    target.mAnimate = Utils.findRequiredViewAsType(source, R.id.main_btn_play, "field 'mAnimate'", Button.class);
    target.mEdit = Utils.findRequiredViewAsType(source, R.id.main_btn_props, "field 'mEdit'", Button.class);
    target.mFrames = Utils.findRequiredViewAsType(source, R.id.main_btn_frame, "field 'mFrames'", Button.class);
    target.mNavBtn = Utils.findRequiredViewAsType(source, R.id.main_btn_nav, "field 'mNavBtn'", ImageButton.class);
    target.mDualNav = Utils.findRequiredViewAsType(source, R.id.dual_nav, "field 'mDualNav'", DualNavigation.class);
    target.mFullscreenHint = Utils.findRequiredViewAsType(source, R.id.fs_hint, "field 'mFullscreenHint'", FullscreenHint.class);
    target.mSidebarSave = Utils.findRequiredViewAsType(source, R.id.main_sidebar_save, "field 'mSidebarSave'", Button.class);
    target.mSidebarSceneProps = Utils.findRequiredViewAsType(source, R.id.main_sidebar_props, "field 'mSidebarSceneProps'", Button.class);
    target.mSidebarSettings = Utils.findRequiredViewAsType(source, R.id.main_sidebar_settings, "field 'mSidebarSettings'", Button.class);
    // Field names need not match ids: mSidebarStepShare comes from main_sidebar_export and mHelp
    // from main_sidebar_tutorials, so trace a layout change by id rather than by field name.
    target.mSidebarStepShare = Utils.findRequiredViewAsType(source, R.id.main_sidebar_export, "field 'mSidebarStepShare'", Button.class);
    target.mAddAudio = Utils.findRequiredViewAsType(source, R.id.main_sidebar_audio, "field 'mAddAudio'", Button.class);
    target.mBackground = Utils.findRequiredViewAsType(source, R.id.main_sidebar_bg, "field 'mBackground'", Button.class);
    target.mCamera = Utils.findRequiredViewAsType(source, R.id.main_sidebar_camera, "field 'mCamera'", Button.class);
    target.mVarSpeeds = Utils.findRequiredViewAsType(source, R.id.main_sidebar_varspeeds, "field 'mVarSpeeds'", Button.class);
    target.mSidebarConstr = Utils.findRequiredViewAsType(source, R.id.main_sidebar_constr, "field 'mSidebarConstr'", Button.class);
    target.mHelp = Utils.findRequiredViewAsType(source, R.id.main_sidebar_tutorials, "field 'mHelp'", Button.class);
    target.mChunksWidget = Utils.findRequiredViewAsType(source, R.id.main_chunks, "field 'mChunksWidget'", ChunksWidget.class);
    target.mPromo = Utils.findRequiredViewAsType(source, R.id.main_sidebar_promo, "field 'mPromo'", SaleOfferButton.class);
    target.mBuy = Utils.findRequiredViewAsType(source, R.id.main_sidebar_buy, "field 'mBuy'", Button.class);
    target.mChunksDebug = Utils.findRequiredViewAsType(source, R.id.main_sidebar_chunks, "field 'mChunksDebug'", Button.class);
    target.mFlash = Utils.findRequiredViewAsType(source, R.id.scr_flash, "field 'mFlash'", ScreenFlash.class);
    // Typed as plain View, so any view class under seekbar_margin passes the type check.
    target.mFramesContainer = Utils.findRequiredViewAsType(source, R.id.seekbar_margin, "field 'mFramesContainer'", View.class);
  }

  @Override
  public void unbind() {
    // The target is copied to a local and this.target is cleared before any field is touched, so a
    // second call stops at the guard instead of running again.
    MainEditor target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // From here on the activity holds none of these views; code that reaches them after unbind
    // gets null.
    target.mPanels = null;
    target.mStickmanView = null;
    target.mFragmentCont = null;
    target.mDrawerLayout = null;
    target.mControls = null;
    target.mUndoBtn = null;
    target.mInsert = null;
    target.mAnimate = null;
    target.mEdit = null;
    target.mFrames = null;
    target.mNavBtn = null;
    target.mDualNav = null;
    target.mFullscreenHint = null;
    target.mSidebarSave = null;
    target.mSidebarSceneProps = null;
    target.mSidebarSettings = null;
    target.mSidebarStepShare = null;
    target.mAddAudio = null;
    target.mBackground = null;
    target.mCamera = null;
    target.mVarSpeeds = null;
    target.mSidebarConstr = null;
    target.mHelp = null;
    target.mChunksWidget = null;
    target.mPromo = null;
    target.mBuy = null;
    target.mChunksDebug = null;
    target.mFlash = null;
    target.mFramesContainer = null;
  }
}
