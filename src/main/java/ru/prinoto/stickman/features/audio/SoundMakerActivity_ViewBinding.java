/*
 * Looks up nine views of SoundMakerActivity by id and stores them in the activity's fields; unbind
 * sets those fields back to null. The one-argument constructor searches the window's decor view,
 * so the activity's layout must already be set. A binding can be unbound only once.
 */
package ru.prinoto.stickman.features.audio;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lansatro.animation2.R;

import ru.prinoto.stickman.features.editor.widgets.StickmanView;

/**
 * Binds SoundMakerActivity's view fields and clears them on unbind.
 */
public class SoundMakerActivity_ViewBinding implements Unbinder {
  private SoundMakerActivity target;

  public SoundMakerActivity_ViewBinding(SoundMakerActivity target) {
    // The decor view is the search root, so the lookups below fail if the content view has not
    // been set yet.
    this(target, target.getWindow().getDecorView());
  }

  public SoundMakerActivity_ViewBinding(SoundMakerActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws when the id is absent or the view has another type; the quoted
    // field name goes into that error message.
    target.mApply = Utils.findRequiredViewAsType(source, R.id.audio_apply, "field 'mApply'", ImageButton.class);
    target.mSelect = Utils.findRequiredViewAsType(source, R.id.audio_select_btn, "field 'mSelect'", ImageButton.class);
    target.mRecordButton = Utils.findRequiredViewAsType(source, R.id.recaudio, "field 'mRecordButton'", ImageButton.class);
    target.mStopButton = Utils.findRequiredViewAsType(source, R.id.stopaudio, "field 'mStopButton'", ImageButton.class);
    target.mPlayButton = Utils.findRequiredViewAsType(source, R.id.playaudio, "field 'mPlayButton'", ImageButton.class);
    target.mDashboard = Utils.findRequiredViewAsType(source, R.id.rec_lay, "field 'mDashboard'", FrameLayout.class);
    target.mSeeker = Utils.findRequiredViewAsType(source, R.id.audioseek, "field 'mSeeker'", SeekBar.class);
    target.mPrepareLab = Utils.findRequiredViewAsType(source, R.id.sound_prepare_lab, "field 'mPrepareLab'", TextView.class);
    target.mPreviewWidget = Utils.findRequiredViewAsType(source, R.id.scene_preview, "field 'mPreviewWidget'", StickmanView.class);
  }

  @Override
  public void unbind() {
    SoundMakerActivity target = this.target;
    // A second unbind call fails here instead of clearing fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The reference is dropped first, so this binding no longer keeps the activity alive.
    this.target = null;

    target.mApply = null;
    target.mSelect = null;
    target.mRecordButton = null;
    target.mStopButton = null;
    target.mPlayButton = null;
    target.mDashboard = null;
    target.mSeeker = null;
    target.mPrepareLab = null;
    target.mPreviewWidget = null;
  }
}
