/*
 * Runs the screen where sound effects are placed on the frames of the current stickman animation.
 * The screen also manages a palette of imported sounds, voice recordings and short previews of
 * clips. `onCreate` binds the layout views, sets up the scene presenter and navigation, and then
 * builds the chips for the current frame. Every change to the shared `SfxStore`, whether it comes
 * from adding a chip, undoing or importing, is followed by `refreshSfxChips`. That call also
 * rebuilds the palette and refreshes the frame list. The preview fields, the record handlers and
 * the single IO thread are shared state, and they are torn down in `onPause` and `onDestroy`.
 */
package ru.prinoto.stickman.features.audio;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lansatro.animation2.R;
import com.lansatro.commons.utils.Analytics;

import pub.devrel.easypermissions.EasyPermissions;

import crop.PaletteSoundClickListener;

import voice.VoiceSaveTask;

import permissions.PermissionCallback;

import sounds.SoundItem;

import sounds.SoundRegistry;

import sfx.SfxStore;

import audioclips.AudioTask;
import audioclips.AudioDragListener;
import audioclips.FrameColorProvider;
import audioclips.PaletteItem;
import audioclips.PaletteTouchListener;
import audioclips.PreviewCompletionListener;
import audioclips.SfxChipClickListener;
import audioclips.SfxChipLongClickListener;
import audioclips.SfxEntry;
import audioclips.UndoHistory;
import audioclips.VoiceRecorder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import appcore.AppContext;

import androidx.viewbinding.ViewBindings;

import helpers.ActivityHelpers;

import ru.prinoto.stickman.features.editor.widgets.presenters.SVPresenter;

import lipsync.LipsyncHelper;

import palette.PaletteStore;

import clips.ClipStore;

import layout.GlobalLayoutListener;

import ru.prinoto.stickman.AppComponent;
import ru.prinoto.stickman.editor2.BaseActivity;
import ru.prinoto.stickman.features.assetslibrary.AssetsLibraryActivity;
import ru.prinoto.stickman.features.editor.widgets.StickmanView;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.utils.AudioUtils;
import ru.prinoto.stickman.utils.IntentConnections;
import ru.prinoto.stickman.widgets.ContextPanelLayout;
import ru.prinoto.stickman.widgets.DualNavigation;

/**
 * Handles clicks itself for play, undo, palette toggle and add. It receives permission results
 * through `PermissionCallback`, and only request code 2 (recording) gets any reaction.
 */
public class AudioActivity extends BaseActivity implements View.OnClickListener, PermissionCallback {
    /**
     * `CHIP_COLORS` holds exactly four entries, and `getChipColor` indexes it with an entry's
     * `colorIndex`. Any index outside 0..3 is rejected there rather than read out of bounds.
     */
    public static final String[] RECORD_AUDIO_PERMISSIONS = {"android.permission.RECORD_AUDIO"}; public static final int[] CHIP_COLORS = {
            R.color.cam_chip_03, R.color.cam_chip_07, R.color.cam_chip_04, R.color.cam_chip_09};
    public StickmanView sceneView;
    public DualNavigation navigation;
    public Button playButton;
    public Button undoButton;
    public Button paletteButton;
    public Button recordButton;
    public ContextPanelLayout paletteColumn;
    public ImageButton addButton;
    public LinearLayout paletteList;
    public LinearLayout sfxChips;
    public FrameLayout recordOverlay;
    public FrameLayout countdownCircle;
    public TextView countdownLabel;

    /**
     * Main-looper handler that schedules the automatic end of a preview. `stopPreview` removes
     * `stopPreviewTask` from it before anything else.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Preview state: `previewPlayer` is the live player. `previewClip` marks the chip being played
     * and `previewId` marks the palette item being played. `stopPreview` clears all three, so a
     * non-null `previewClip` or `previewId` means a preview started by `playPreview` has not been
     * stopped yet.
     */
    public MediaPlayer previewPlayer;
    public SfxEntry previewClip;
    public String previewId;

    /**
     * Posted by `playPreview` with the clip's duration as its delay, and cancelled by
     * `stopPreview`.
     */
    public final AudioTask stopPreviewTask = new AudioTask(this, 3);

    public boolean hasPendingChange;
    public int lastSfxCount;

    public final Scene stickmanModel = AppComponent.get().stores.stickmanModel;
    public final SfxStore sfxStore = AppComponent.get().stores.sfxStore;

    /**
     * Stack of earlier copies of `sfxStore.entries`. `saveUndoState` pushes a copy and the undo
     * button pops the newest one back.
     */
    public final UndoHistory undoHistory = new UndoHistory();

    /**
     * Only ever cleared as a whole in `onDestroy`, so nothing posted here runs after the activity
     * is gone.
     */
    public final Handler delayedHandler = new Handler(Looper.getMainLooper());

    /**
     * `recordHoldTask` is posted on `recordHandler`, and `onPause`, `onDestroy` and
     * `finishRecording` all remove it before touching the recorder.
     */
    public final VoiceRecorder recorder = new VoiceRecorder();
    public final Handler recordHandler = new Handler(Looper.getMainLooper());
    public final AudioTask recordHoldTask = new AudioTask(this, 4);

    /**
     * A single worker thread, so saves of recordings run one after another. `onDestroy` shuts it
     * down with `shutdownNow`, which interrupts a save still in progress.
     */
    public final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    /**
     * Set when a finished recording is handed to the IO thread, at the same moment the record
     * button is disabled.
     */
    public boolean isSavingRecording;

    /**
     * `onPause` and `onDestroy` clear this flag together with removing `countdownTask` from
     * `recordHandler`, so a pending countdown step is both cancelled and flagged as stopped.
     */
    public boolean isCountdownRunning;
    public final AudioTask countdownTask = new AudioTask(this, 5);

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        final View root = this.getLayoutInflater().inflate(R.layout.audio_activity, null, false);
        // Every view of the layout must be present; a missing one fails with its resource name
        int missingId = R.id.audio_controls;
        rootLookup: {
            final View controls = ViewBindings.findChildViewById(root, R.id.audio_controls);
            if (controls == null) {
                break rootLookup;
            }
            int missingControlId = R.id.audio_btn_palette;
            controlsLookup: {
                final Button paletteBtn = ViewBindings.findChildViewById(controls, R.id.audio_btn_palette);
                if (paletteBtn == null) {
                    break controlsLookup;
                }
                missingControlId = R.id.audio_btn_play;
                final Button playBtn = ViewBindings.findChildViewById(controls, R.id.audio_btn_play);
                if (playBtn == null) {
                    break controlsLookup;
                }
                missingControlId = R.id.audio_btn_record;
                final Button recordBtn = ViewBindings.findChildViewById(controls, R.id.audio_btn_record);
                if (recordBtn == null) {
                    break controlsLookup;
                }
                missingControlId = R.id.audio_btn_undo;
                final Button undoBtn = ViewBindings.findChildViewById(controls, R.id.audio_btn_undo);
                if (undoBtn == null) {
                    break controlsLookup;
                }
                missingControlId = R.id.audio_palette_add;
                final ImageButton addBtn = ViewBindings.findChildViewById(controls, R.id.audio_palette_add);
                if (addBtn == null) {
                    break controlsLookup;
                }
                missingControlId = R.id.audio_palette_column;
                final ContextPanelLayout column = ViewBindings.findChildViewById(controls, R.id.audio_palette_column);
                if (column == null) {
                    break controlsLookup;
                }
                missingControlId = R.id.audio_palette_list;
                final LinearLayout list = ViewBindings.findChildViewById(controls, R.id.audio_palette_list);
                if (list == null) {
                    break controlsLookup;
                }
                // `controls` and `controls_scroll` are only checked for presence and are never
                // stored.
                missingControlId = R.id.controls;
                if (ViewBindings.findChildViewById(controls, R.id.controls) == null) {
                    break controlsLookup;
                }
                missingControlId = R.id.controls_scroll;
                if (ViewBindings.findChildViewById(controls, R.id.controls_scroll) == null) {
                    break controlsLookup;
                }
                // From here on lookups start from `root` again. A failure therefore leaves through
                // `rootLookup` and is reported with `missingId`, not `missingControlId`.
                missingId = R.id.audio_record_countdown_circle;
                final FrameLayout circle = ViewBindings.findChildViewById(root, R.id.audio_record_countdown_circle);
                if (circle == null) {
                    break rootLookup;
                }
                missingId = R.id.audio_record_countdown_label;
                final TextView label = ViewBindings.findChildViewById(root, R.id.audio_record_countdown_label);
                if (label == null) {
                    break rootLookup;
                }
                missingId = R.id.audio_record_overlay;
                final FrameLayout overlay = ViewBindings.findChildViewById(root, R.id.audio_record_overlay);
                if (overlay == null) {
                    break rootLookup;
                }
                missingId = R.id.audio_sfx_chips;
                final View chipsView = ViewBindings.findChildViewById(root, R.id.audio_sfx_chips);
                if (chipsView == null) {
                    break rootLookup;
                }
                final LinearLayout chips = (LinearLayout) chipsView;
                missingId = R.id.dual_nav;
                final DualNavigation dualNav = ViewBindings.findChildViewById(root, R.id.dual_nav);
                if (dualNav == null) {
                    break rootLookup;
                }
                missingId = R.id.scene_view;
                final StickmanView scene = ViewBindings.findChildViewById(root, R.id.scene_view);
                if (scene == null) {
                    break rootLookup;
                }
                // The content view and fields are set only after every lookup has succeeded. A
                // layout with a missing view therefore never shows a half-bound screen.
                setContentView((FrameLayout) root);
                this.sceneView = scene;
                this.navigation = dualNav;

                this.playButton = playBtn;
                this.undoButton = undoBtn;
                this.paletteButton = paletteBtn;
                this.recordButton = recordBtn;
                this.paletteColumn = column;
                this.addButton = addBtn;
                this.paletteList = list;
                this.sfxChips = chips;
                this.recordOverlay = overlay;
                this.countdownCircle = circle;
                this.countdownLabel = label;
                final Scene stickmanModel = this.stickmanModel;
                final SVPresenter presenter = SVPresenter.fromScene(stickmanModel);
                // The presenter draws the scene (`enabled`) but without animation. The setting is
                // applied before `setupPresenter` hands it to the view.
                presenter.getDrawingConfig().mIsPreview = true;
                presenter.getDrawingConfig().mUseHandlers = false;
                this.sceneView.setupPresenter(presenter);
                this.playButton.setOnClickListener(this);
                this.undoButton.setOnClickListener(this);
                this.paletteButton.setOnClickListener(this);
                this.addButton.setOnClickListener(this);
                // Recording is driven by touches, not clicks, so press and release on the record
                // button can be handled separately.
                recordButton.setOnTouchListener((v, event) -> {
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        if (!EasyPermissions.hasPermissions(this, RECORD_AUDIO_PERMISSIONS)) {
                            requestPermissions(RECORD_AUDIO_PERMISSIONS, 2);
                        } else if (!isSavingRecording) {
                            setRecordButtonActive(true);
                            recordHandler.postDelayed(recordHoldTask, ViewConfiguration.getLongPressTimeout());
                        }
                    } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                        finishRecording();
                    }
                    return true;
                });
                // Playback only makes sense with at least two frames. With a single frame, `size()
                // > 1` is false and the play button starts disabled.
                AppContext.setViewEnabled(playButton, stickmanModel.getFramesNumber() > 1);
                // Undo starts disabled because the history is empty until `saveUndoState` or undo
                // updates the button.
                AppContext.setViewEnabled(undoButton, false);
                this.sceneView.setOnDragListener(new AudioDragListener(this));
                final ViewTreeObserver viewTreeObserver = this.findViewById(android.R.id.content).getViewTreeObserver();
                // `addOnGlobalLayoutListener` may only be called on a live observer, so a dead
                // observer simply gets no listener.
                if (viewTreeObserver.isAlive()) {
                    viewTreeObserver.addOnGlobalLayoutListener(new GlobalLayoutListener(this, 2));
                }
                // The two `AudioTask` instances with codes 0 and 1 are callbacks handed to the
                // navigation. Codes 3, 4 and 5 are the other tasks declared on this activity.
                this.navigation.setupFramesBar(stickmanModel, (fromUser, index) -> {
                    if (fromUser) {
                        final int old = stickmanModel.getCurrentIndex();
                        stickmanModel.setFrame(index);
                        this.sceneView.onFrameChanged(old, index);
                    }
                    this.refreshSfxChips();
                }, new AudioTask(this, 0), new AudioTask(this, 1));
                this.navigation.mTag = "audio";
                this.navigation.switchNavType(stickmanModel, DualNavigation.NAV_TYPE.FRAMES);
                this.navigation.update(stickmanModel);
                // The frame list asks this activity for frame colours. `refreshSfxChips` later
                // calls `frameList.refresh()` so those colours follow edits.
                this.navigation.mSeekBar.setFrameColorProvider(new FrameColorProvider(this));
                this.refreshSfxChips();
                Analytics.event("audio", "audio_activity_opened", "");
                // Returning here skips both throws below, which are reached only by breaking out
                // of a lookup block.
                return;
            }
            // Resolves the failed ID to its resource name through `controls`, because
            // `missingControlId` was searched inside that view.
            throw new NullPointerException("Missing required view with ID: ".concat(controls.getResources().getResourceName(missingControlId)));
        }
        throw new NullPointerException("Missing required view with ID: ".concat(root.getResources().getResourceName(missingId)));
    }

    @Override
    public final void onDestroy() {
        // Pending callbacks are removed and the countdown flag cleared before the overlay is
        // hidden, so no late task can show it again. The recorder is discarded only if it is still
        // recording, and the preview player is released last, before the base class is destroyed.
        this.delayedHandler.removeCallbacksAndMessages(null);
        this.recordHandler.removeCallbacks(this.recordHoldTask);
        this.isCountdownRunning = false;
        this.recordHandler.removeCallbacks(this.countdownTask);
        this.hideRecordOverlay();
        this.ioExecutor.shutdownNow();
        if (this.recorder.recording) {
            this.recorder.discard();
        }
        this.setRecordButtonActive(false);
        this.stopPreview();
        super.onDestroy();
    }

    @Override
    public void onClick(final View view) {
        final int id = view.getId();
        if (id == R.id.audio_btn_play) {
            // Plays the whole animation, from frame 0 to the last index. With 5 frames the range
            // is 0..4.
            this.startActivity(IntentConnections.play(this, false, false, 0, this.stickmanModel.getFramesNumber() - 1));
        } else if (view.getId() == R.id.audio_btn_undo) {
            final UndoHistory undoStack = this.undoHistory;
            // The popped list replaces the store's entries in place, which keeps the `entries`
            // list object the same. Any preview is stopped, the button is re-enabled from
            // `canUndo()`, and the chips are redrawn.
            if (undoStack.canUndo()) {
                final List pop = undoStack.pop();
                if (pop != null) {
                    final ArrayList entries = this.sfxStore.entries;
                    entries.clear();
                    entries.addAll(pop);
                    this.stopPreview();
                    AppContext.setViewEnabled(this.undoButton, undoStack.canUndo());
                    this.refreshSfxChips();
                }
            }
        } else if (view.getId() == R.id.audio_btn_palette) {
            // Opening the palette rebuilds its list. Closing it stops any preview, because
            // palette items can be what is playing.
            if (this.paletteColumn.getVisibility() != View.VISIBLE) {
                this.paletteColumn.setVisibility(View.VISIBLE);
                this.paletteButton.setActivated(true);
                this.refreshPaletteList();
            } else {
                this.paletteColumn.setVisibility(View.GONE);
                this.paletteButton.setActivated(false);
                final boolean wasPreviewing = this.previewClip != null || this.previewId != null;
                this.stopPreview();
                if (wasPreviewing) {
                    this.refreshSfxChips();
                }
            }
        } else if (view.getId() == R.id.audio_palette_add) {
            // Request code 1 must match the check in `onActivityResult`. The extras ask the
            // library to return a single pick from the sound effects category.
            final Intent intent = new Intent(this, AssetsLibraryActivity.class);
            intent.putExtra("pick_mode", true);
            intent.putExtra("category", "sound_effects");
            AppContext.startForResult(this, intent, 1);
        }
    }

    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Handles only request 1 with `RESULT_OK` and a non-null intent. Cancelled picks and
        // picks without `result_sound_id` change nothing.
        if (requestCode == 1 && resultCode == RESULT_OK && intent != null) {
            final String soundId = intent.getStringExtra("result_sound_id");
            if (soundId != null) {
                this.addSoundClip(soundId);
            }
        }
    }

    @Override
    public final void onPause() {
        // Stops any hold or countdown in progress and throws away an unfinished recording, so
        // nothing keeps recording in the background.
        this.recordHandler.removeCallbacks(this.recordHoldTask);
        this.isCountdownRunning = false;
        this.recordHandler.removeCallbacks(this.countdownTask);
        this.hideRecordOverlay();
        if (this.recorder.recording) {
            this.recorder.discard();
            this.setRecordButtonActive(false);
        }
        // Must be read before `stopPreview`, which nulls both fields. Chips are redrawn only while
        // the activity stays alive, to clear the playing label.
        final boolean wasPreviewing = this.previewClip != null || this.previewId != null;
        this.stopPreview();
        super.onPause();
        if (wasPreviewing && !this.isFinishing()) {
            this.refreshSfxChips();
        }
    }

    @Override
    public final void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Routes the result to this activity's `onPermissionsGranted` and `onPermissionsDenied`
        // callbacks.
        ActivityHelpers.dispatchPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public final void onPermissionsGranted(final int requestCode) {
    }

    @Override
    public final void onPermissionsDenied(final int requestCode, final List deniedPermissions) {
        // Only the record-audio request (code 2) tells the user about a denial. Denials for other
        // codes are ignored.
        if (requestCode == 2) {
            Toast.makeText(this, R.string.audio_record_permission_denied, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Rebuilds the chip row for the current frame from scratch. At most the first four entries are
     * shown, and an empty frame hides the row. It always ends by rebuilding the palette and
     * refreshing the frame list, so every caller gets a full redraw.
     */
    public final void refreshSfxChips() {
        final Scene stickmanModel = this.stickmanModel;
        final int currentFrame = stickmanModel.getCurrentIndex();
        final ArrayList entries = this.sfxStore.entriesFor(stickmanModel, currentFrame);
        final int chipCount = Math.min(entries.size(), 4);
        this.sfxChips.removeAllViews();
        if (chipCount == 0) {
            this.sfxChips.setVisibility(View.GONE);
        } else {
            this.sfxChips.setVisibility(View.VISIBLE);
            final LayoutInflater inflater = LayoutInflater.from(this);
            for (int i = 0; i < chipCount; ++i) {
                final SfxEntry sfxEntry = (SfxEntry) entries.get(i);
                final View chip = inflater.inflate(R.layout.audio_sfx_chip, this.sfxChips, false);
                final TextView textView = chip.findViewById(R.id.audio_sfx_chip_label);
                final ImageButton imageButton = chip.findViewById(R.id.audio_sfx_chip_delete);
                final SoundItem sound = SoundRegistry.find(sfxEntry.soundId);
                String label = stripAudioExtension(sfxEntry.soundId, sound);
                final boolean playing = this.previewClip == sfxEntry;
                // A chip that is being previewed shows its duration in seconds instead of its
                // name. For example, 2500 ms is formatted as 2.5.
                if (playing) {
                    label = this.getString(R.string.audio_palette_playing_dur, new Object[]{sfxEntry.durationMs / 1000.0f});
                }
                textView.setText(label);
                final int chipColor = this.getChipColor(sfxEntry);
                final float density = this.getResources().getDisplayMetrics().density;
                final int outlineColor = this.getResources().getColor(playing ? R.color.audio_sfx_chip_outline_playing : R.color.audio_sfx_chip_outline);
                // The radii array holds x/y pairs for top-left, top-right, bottom-right and
                // bottom-left. The left corners stay square while the right ones get a radius far
                // larger than any chip, which gives a fully rounded right end. The 1.5 dp stroke
                // becomes 3 px at density 2.
                final float radius = 999.0f * density;
                final GradientDrawable background = new GradientDrawable();
                background.setShape(GradientDrawable.RECTANGLE);
                background.setColor(chipColor);
                background.setCornerRadii(new float[]{0.0f, 0.0f, radius, radius, radius, radius, 0.0f, 0.0f});
                background.setStroke(Math.round(1.5f * density), outlineColor);
                chip.setBackground(background);
                final float volume = sfxEntry.volume;
                final View spacer = chip.findViewById(R.id.audio_sfx_chip_volume_spacer);
                final View fill = chip.findViewById(R.id.audio_sfx_chip_volume_fill);
                // The curved volume splits the chip between the spacer (weight 1 - c) and the fill
                // (weight c). A curved value of 0.25 fills a quarter of the width.
                final float curvedVolume = SfxEntry.curve(volume);
                final LinearLayout.LayoutParams spacerParams = (LinearLayout.LayoutParams) spacer.getLayoutParams();
                final LinearLayout.LayoutParams fillParams = (LinearLayout.LayoutParams) fill.getLayoutParams();
                spacerParams.weight = 1.0f - curvedVolume;
                fillParams.weight = curvedVolume;
                spacer.setLayoutParams(spacerParams);
                fill.setLayoutParams(fillParams);
                // The colour band uses the same curved value as the fill. It is rounded to a
                // percentage: below 30 is low, below 70 is mid, anything else is high. If the
                // curved value were 0.5, it would round to 50 and give the mid colour.
                final int percent = Math.round(curvedVolume * 100.0f);
                int volumeColor;
                if (percent < 30) {
                    volumeColor = this.getResources().getColor(R.color.audio_sfx_chip_volume_low);
                } else if (percent < 70) {
                    volumeColor = this.getResources().getColor(R.color.audio_sfx_chip_volume_mid);
                } else {
                    volumeColor = this.getResources().getColor(R.color.audio_sfx_chip_volume_high);
                }
                fill.setBackgroundColor(volumeColor);
                // The chip body and its delete button share `SfxChipClickListener` but pass
                // different modes (0 and 1). A long press gets its own listener.
                chip.setOnClickListener(new SfxChipClickListener(this, sfxEntry, 0));
                chip.setOnLongClickListener(new SfxChipLongClickListener(0, this, sfxEntry));
                imageButton.setOnClickListener(new SfxChipClickListener(this, sfxEntry, 1));
                this.sfxChips.addView(chip);
            }
        }
        this.refreshPaletteList();
        this.navigation.mSeekBar.refresh();
    }

    /**
     * Rebuilds one view per palette item each time, with no reuse. The background is chosen in
     * order: the sound's `blackBackground` flag, or for unregistered ids `hasLipsync`; then the
     * registered colour; then a hue derived from the display name.
     */
    public final void refreshPaletteList() {
        this.paletteList.removeAllViews();
        final LayoutInflater inflater = LayoutInflater.from(this);
        final Iterator iterator = Collections.unmodifiableList(this.sfxStore.palette.items).iterator();
        while (iterator.hasNext()) {
            final PaletteItem paletteItem = (PaletteItem) iterator.next();
            final View item = inflater.inflate(R.layout.audio_palette_item, this.paletteList, false);
            final TextView textView = item.findViewById(R.id.audio_palette_item_label);
            final String id = paletteItem.id;
            final SoundItem sound = SoundRegistry.find(id);
            final String name = stripAudioExtension(id, sound);
            final boolean blackBackground = (sound != null) ? sound.blackBackground : SoundRegistry.hasLipsync(id);
            int itemColor;
            if (blackBackground) {
                itemColor = Color.BLACK;
            } else if (sound != null) {
                itemColor = sound.color;
            } else {
                // Masking the hash to its low 16 bits keeps it non-negative, and the result is
                // scaled to 0..360 degrees. A low half of 32768 gives a hue of about 180 at
                // saturation 0.55 and value 0.9.
                itemColor = Color.HSVToColor(new float[]{(name.hashCode() & 0xFFFF) / 65535.0f * 360.0f, 0.55f, 0.9f});
            }
            // A palette item counts as playing when its id equals `previewId`. `equals` is false
            // while `previewId` is null.
            final boolean playing = id.equals(this.previewId);
            String label;
            if (playing) {
                label = this.getString(R.string.audio_palette_playing_dur, new Object[]{paletteItem.durationMs / 1000.0f});
            } else {
                label = name;
            }
            textView.setText(label);
            final float density = this.getResources().getDisplayMetrics().density;
            final int outlineColor = this.getResources().getColor(playing ? R.color.audio_sfx_chip_outline_playing : R.color.audio_sfx_chip_outline);
            final GradientDrawable background = new GradientDrawable();
            background.setShape(GradientDrawable.RECTANGLE);
            background.setColor(itemColor);
            // Unlike chips, the rounded 6 dp background with its 2 dp outline is put on the label,
            // not on the whole item.
            background.setCornerRadius(6.0f * density);
            background.setStroke(Math.round(2.0f * density), outlineColor);
            textView.setBackground(background);
            item.setOnClickListener(new PaletteSoundClickListener(7, this, id));
            // The one-element arrays let the touch listener and `pressRunnable` share and change
            // the same flags and position, which locals captured by those objects could not do.
            final int scaledTouchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
            final int[] downPosition = new int[2];
            final boolean[] dragStarted = {false};
            final boolean[] trackingPosition = {false};
            final Runnable pressRunnable = () -> {
                dragStarted[0] = true;
                item.startDragAndDrop(ClipData.newPlainText("sfx", id), new View.DragShadowBuilder(item), id, 0);
            };
            item.setOnTouchListener(new PaletteTouchListener(this, downPosition, dragStarted, trackingPosition, pressRunnable, scaledTouchSlop, id));
            this.paletteList.addView(item);
        }
    }

    /**
     * Imports a sound picked from the library into the palette. It fails loudly if the id is
     * unknown or the file is absent. A sound already in the palette only shows a toast and changes
     * nothing.
     */
    public final void addSoundClip(final String soundId) {
        final SoundItem sound = SoundRegistry.find(soundId);
        if (sound == null) {
            throw new IllegalStateException("Unknown sound id: " + soundId);
        }
        final File file = sound.file;
        if (!file.exists()) {
            throw new IllegalStateException("Sound file missing: " + file.getAbsolutePath());
        }
        final SfxStore sfxStore = this.sfxStore;
        if (sfxStore.palette.contains(soundId)) {
            Toast.makeText(this, R.string.audio_palette_already, Toast.LENGTH_SHORT).show();
            return;
        }
        sfxStore.dirty = false;
        final PaletteStore palette = sfxStore.palette;
        final ClipStore clips = sfxStore.clips;
        long durationOf = 0L;
        if (palette.contains(soundId)) {
            clips.put(file, soundId);
        } else {
            // The duration is measured before the clip is stored. The put is then checked by
            // reading the clip back, and only after that check is the palette item appended, so a
            // failed put leaves the palette unchanged.
            durationOf = AudioUtils.durationOf(file);
            clips.put(file, soundId);
            if (clips.get(soundId) == null) {
                throw new IllegalStateException("Clip file missing after put: ".concat(soundId));
            }
            palette.items.add(new PaletteItem(soundId, durationOf));
        }
        this.refreshSfxChips();
    }

    /**
     * The circle is an oval. The outline width scales with density, so 5 dp becomes 15 px at density
     * 3.
     */
    public final void setCountdownCircleColor(final int color) {
        final GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(color);
        circle.setStroke(Math.round(this.getResources().getDisplayMetrics().density * 5.0f), Color.BLACK);
        this.countdownCircle.setBackground(circle);
    }

    /**
     * Adds a chip for the sound to the current frame, up to four per frame; a fifth only gets a
     * toast. The undo copy is saved before the store changes, so undo returns to the list without
     * the new chip.
     */
    public final void addSfxChip(final String soundId) {
        final int currentFrame = this.stickmanModel.getCurrentIndex();
        final SfxStore sfxStore = this.sfxStore;
        if (sfxStore.entriesFor(currentFrame).size() >= 4) {
            Toast.makeText(this, this.getString(R.string.audio_sfx_max_per_frame, new Object[]{4}), Toast.LENGTH_SHORT).show();
            return;
        }
        this.saveUndoState();
        sfxStore.dirty = false;
        sfxStore.addEntry(currentFrame, sfxStore.palette.durationFor(soundId), soundId);
        this.attachLipsync(currentFrame, soundId);
        Analytics.event("audio", "audio_chip_created", "");
        this.refreshSfxChips();
        this.sceneView.invalidate();
    }

    /**
     * Lipsync is attached only when the sound carries lipsync data and the target frame supports
     * it. In that case missing bits or a missing entry are treated as errors rather than skipped.
     */
    public final void attachLipsync(final int frameIndex, final String soundId) {
        if (SoundRegistry.hasLipsync(soundId)) {
            final Scene stickmanModel = this.stickmanModel;
            if (LipsyncHelper.supports(stickmanModel.getFrameByIndex(frameIndex))) {
                final List lipsyncBits = SoundRegistry.lipsyncBits(soundId);
                if (lipsyncBits == null || lipsyncBits.isEmpty()) {
                    throw new IllegalStateException("Lipsync bits missing for " + soundId);
                }
                final SfxStore sfxStore = this.sfxStore;
                SfxEntry sfxEntry = null;
                // The loop keeps the last entry in the frame whose `soundId` matches, so with
                // duplicates the later one gets the lipsync.
                for (final SfxEntry entry : sfxStore.entriesFor(frameIndex)) {
                    if (soundId.equals(entry.soundId)) {
                        sfxEntry = entry;
                    }
                }
                if (sfxEntry == null) {
                    throw new IllegalStateException("Clip point missing after attach: " + soundId);
                }
                LipsyncHelper.attach(stickmanModel, sfxStore, sfxEntry, lipsyncBits);
            }
        }
    }

    /**
     * Maps an entry's `colorIndex` to one of the four chip colours. An index of 4 or -1 throws
     * `IllegalStateException` instead of picking a colour.
     */
    public final int getChipColor(final SfxEntry sfxEntry) {
        final int colorIndex = sfxEntry.colorIndex;
        if (colorIndex < 0 || colorIndex >= 4) {
            throw new IllegalStateException("Invalid clip colorIndex: " + colorIndex);
        }
        return this.getResources().getColor(AudioActivity.CHIP_COLORS[colorIndex]);
    }

    public final void saveUndoState() {
        final UndoHistory undoStack = this.undoHistory;
        // Pushes a new list holding the same entry objects. Replacing entries in the store does
        // not touch this copy, but changing an entry object would.
        undoStack.push(new ArrayList<>(this.sfxStore.entries));
        AppContext.setViewEnabled(this.undoButton, undoStack.canUndo());
    }

    /**
     * Uses the registered name when there is one, and drops only a known audio extension, matched
     * without regard to case. `Boom.MP3` becomes `Boom`, and `notes.txt` stays as it is. A name
     * that starts with its only dot, such as `.mp3`, has `lastIndex` 0 and is
     * kept whole.
     */
    public static String stripAudioExtension(String name, final SoundItem soundItem) {
        if (soundItem != null) {
            name = soundItem.name;
        }
        int lastIndex = name.lastIndexOf('.');
        if (lastIndex > 0) {
            String substring = name.substring(lastIndex);
            String lowercase = substring.toLowerCase();
            if (!lowercase.equals(".mp3") && !lowercase.equals(".ogg") && !lowercase.equals(".wav") && !lowercase.equals(".uaudio")) {
                substring = "";
            }
            if (!substring.isEmpty()) {
                name = name.substring(0, lastIndex);
            }
        }
        return name;
    }

    /**
     * Ends a hold-to-record. The overlay and button are reset on every path. `stop()` throwing, a
     * missing output file or a value under 1000 all count as too short, and in the last case the
     * file is deleted. Otherwise saving moves to the IO thread.
     */
    public final void finishRecording() {
        this.recordHandler.removeCallbacks(this.recordHoldTask);
        final VoiceRecorder recorder = this.recorder;
        if (!recorder.recording) {
            this.hideRecordOverlay();
            this.setRecordButtonActive(false);
            return;
        }
        long durationMs;
        try {
            durationMs = recorder.stop();
        } catch (final IllegalStateException ex) {
            this.hideRecordOverlay();
            this.setRecordButtonActive(false);
            Toast.makeText(this, R.string.audio_record_hold_longer, Toast.LENGTH_SHORT).show();
            return;
        }
        this.hideRecordOverlay();
        this.setRecordButtonActive(false);
        final File outputFile = recorder.outputFile;
        if (outputFile == null || !outputFile.exists()) {
            Toast.makeText(this, R.string.audio_record_hold_longer, Toast.LENGTH_SHORT).show();
            return;
        }
        if (durationMs < 1000L) {
            outputFile.delete();
            Toast.makeText(this, R.string.audio_record_hold_longer, Toast.LENGTH_SHORT).show();
            return;
        }
        this.isSavingRecording = true;
        this.recordButton.setEnabled(false);
        final Context applicationContext = this.getApplicationContext();
        // The record button stays disabled while the save runs. The clip is named from the local
        // time in US digits, for example `Voice 14:05:09`.
        this.ioExecutor.execute(new VoiceSaveTask(this, outputFile, applicationContext, "Voice " + new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()), 23));
    }

    public final void hideRecordOverlay() {
        this.recordOverlay.setVisibility(View.GONE);
    }

    public final void setRecordButtonActive(final boolean active) {
        this.recordButton.setActivated(active);
        this.recordButton.setPressed(active);
    }

    /**
     * Before the overlay has been laid out its size is 0, so the screen size is used instead. The
     * circle takes 72% of the shorter side: 1080 by 1920 gives 778 px.
     */
    public final void resizeCountdownCircle() {
        int width = this.recordOverlay.getWidth();
        int height = this.recordOverlay.getHeight();
        if (width <= 0 || height <= 0) {
            width = this.getResources().getDisplayMetrics().widthPixels;
            height = this.getResources().getDisplayMetrics().heightPixels;
        }
        final int size = Math.round(Math.min(width, height) * 0.72f);
        final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.countdownCircle.getLayoutParams();
        layoutParams.width = size;
        layoutParams.height = size;
        this.countdownCircle.setLayoutParams(layoutParams);
    }

    /**
     * Always stops the current preview first, so only one player exists at a time. `prepare()`
     * runs synchronously on this thread. The fields are assigned only after `start()` succeeds; on
     * any failure the new player is released and the error is rethrown with the file path.
     */
    public final void playPreview(final File file, final SfxEntry previewClip, final String previewId) {
        this.stopPreview();
        final MediaPlayer previewPlayer = new MediaPlayer();
        try {
            previewPlayer.setDataSource(file.getAbsolutePath());
            previewPlayer.setOnCompletionListener(new PreviewCompletionListener(this));
            previewPlayer.prepare();
            if (previewClip != null) {
                final float volume = previewClip.volume;
                previewPlayer.setVolume(volume, volume);
            }
            previewPlayer.start();
            // Chip previews are cut off after the clip's duration. A duration of 0 is raised to 1
            // ms before posting. A negative duration posts nothing, so playback then ends only at
            // the media's own completion.
            if (previewClip != null) {
                final long durationMs = previewClip.durationMs;
                if (durationMs >= 0L) {
                    long delay = durationMs;
                    if (delay == 0L) {
                        delay = 1L;
                    }
                    this.mainHandler.postDelayed(this.stopPreviewTask, delay);
                }
            }
        }
        catch (Exception ex) {
            previewPlayer.release();
            throw new IllegalStateException("Failed to preview: " + file.getAbsolutePath(), ex);
        }
        this.previewPlayer = previewPlayer;
        this.previewClip = previewClip;
        this.previewId = previewId;
        this.refreshSfxChips();
    }

    /**
     * The completion listener is removed first so it cannot fire during teardown. `isPlaying()` or
     * `stop()` throwing `IllegalStateException` is ignored, so the player is still released and
     * nulled. The UI is not refreshed here; callers that need the playing label gone redraw
     * afterwards.
     */
    public final void stopPreview() {
        this.mainHandler.removeCallbacks(this.stopPreviewTask);
        if (this.previewPlayer != null) {
            this.previewPlayer.setOnCompletionListener(null);
            try {
                if (this.previewPlayer.isPlaying()) {
                    this.previewPlayer.stop();
                }
            } catch (IllegalStateException ex) {
            }
            this.previewPlayer.release();
            this.previewPlayer = null;
        }
        this.previewClip = null;
        this.previewId = null;
    }
}
