/*
 * Builds the editor panel that shows and changes the properties of the single unit passed to init,
 * which must run before the panel's buttons do anything. A tap usually applies an edit to every
 * frame of the scene's selected range, often commits an undo snapshot first, and ends by posting a
 * redraw event. A long-press often asks for an explicit frame range through a batch dialog
 * instead. updateUI rebuilds button visibility, icons, caption and the states list from the unit,
 * its manifest item and the scene's masks and latch. Results from child dialogs come back as local
 * broadcasts between resume and pause, as EventBus events between start and stop, and as activity
 * results.
 */
package ru.prinoto.stickman.features.editor.widgets;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.common.base.Optional;
import com.lansatro.animation2.R;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.Fonts;
import com.lansatro.commons.utils.UIUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.prinoto.stickman.IRangeDialog;
import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.editor2.events.NewColorEvent;
import ru.prinoto.stickman.editor2.holocolorpicker.PickerFragment;
import ru.prinoto.stickman.features.editor.EditorDialogs;
import ru.prinoto.stickman.features.editor.MainEditor;
import ru.prinoto.stickman.generator.interpolator.Easing;
import ru.prinoto.stickman.images.glide.items.ItemDataFetcher;
import ru.prinoto.stickman.units.FBFAnimation;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.FramesSelectionRange;
import ru.prinoto.stickman.units.Masks;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.SceneUndoManager;
import ru.prinoto.stickman.units.SpeechBubble;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.units.clip.ClipHelper;
import ru.prinoto.stickman.units.clip.Inbetweener;
import ru.prinoto.stickman.units.clip.SimpleClip;
import ru.prinoto.stickman.units.manifest.Item;
import ru.prinoto.stickman.units.manifest.ItemInformation;
import ru.prinoto.stickman.units.manifest.Manifest;
import ru.prinoto.stickman.utils.IntentConnections;
import ru.prinoto.stickman.widgets.SelectFaceDialog;
import ru.prinoto.stickman.widgets.rangeops.EasingChoiceFragment;
import ru.prinoto.stickman.widgets.rangeops.IRangeCallback;

/**
 * Panel fragment that acts as its own click and long-click listener, dispatching on view id, and
 * implements IUpdatable so a caller can ask it to refresh.
 */
public class UnitPropertiesFragment extends Fragment implements View.OnClickListener, IUpdatable, View.OnLongClickListener {

    /**
     * Log tag for the missing-manifest-item error in updateUI.
     */
    private static final String TAG = "Unit_props";

    /**
     * Serves both as the broadcast action the color receiver listens for and as the tag under
     * which selectColor looks up and shows the color picker.
     */
    public static final String ACTION_PICKED_TEXT_COLOR = "main.text_color";


    /**
     * Views bound by ButterKnife in onCreateView; they are null until then, so setListeners and
     * updateUI must run after the view exists.
     */
    @BindView(R.id.prop_advanced) Button mAdvanced;
    @BindView(R.id.prop_copy) Button mCopy;

    @BindView(R.id.prop_tween) Button mTween;
    @BindView(R.id.prop_clip) Button mClip;

    @BindView(R.id.prop_edit_custom) Button mCustomEdit;
    @BindView(R.id.prop_flip) Button mFlip;
    @BindView(R.id.prop_delete) Button mDelete;
    @BindView(R.id.prop_detach) Button mDetach;
    @BindView(R.id.prop_face) Button mFace;
    @BindView(R.id.prop_rearrange_up) Button mUp;
    @BindView(R.id.prop_rearrange_down) Button mDown;
    @BindView(R.id.prop_set_text) Button mSetText;
    @BindView(R.id.prop_lock) Button mLock;
    @BindView(R.id.prop_set_mask) Button mMask;

    /**
     * Opacity sub-panel with a slider and an OK button; OK or a back press hides it.
     */
    @BindView(R.id.unit_props_opacity_lay) LinearLayout mOpacityLay;
    @BindView(R.id.prop_opacity_bar) SeekBar mOpacitySeeker;
    @BindView(R.id.prop_set_opacity) Button mOpenOpacity;
    @BindView(R.id.unit_props_opacity_ok) Button mOpacityOk;

    /**
     * Asset-states sub-panel listing the unit's state numbers and the animation entry.
     */
    @BindView(R.id.unit_props_states_lay) LinearLayout mStatesLay;
    @BindView(R.id.prop_states_list) ListView mStatesList;
    @BindView(R.id.prop_set_states) Button mOpenStates;
    @BindView(R.id.unit_props_states_ok) ImageButton mStatesOk;

    /**
     * Thumbnail shown only on tablets; tapping it clears the selection.
     */
    @BindView(R.id.unit_props_thumb) ImageButton mThumb;
    @BindView(R.id.unit_props_caption) TextView mCaption;

    /**
     * Created with the fragment, but its list stays empty until update runs, which needs mUnit to
     * be set.
     */
    private StatesListAdapter mStatesAdapter = new StatesListAdapter();

    /**
     * Unit whose properties are shown. It is null before init or after init(null); updateUI then
     * hides the panel, and the click handlers return early.
     */
    private Unit mUnit;

    /**
     * Flipper view inside the inflated layout; the panel is shown or hidden through its
     * visibility.
     */
    View mRoot;

    /**
     * Writes the picked text color to every speech bubble with this unit's name across the
     * selected range; other unit types in the range are skipped.
     */
    private BroadcastReceiver mColorSelectedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_PICKED_TEXT_COLOR.equals(intent.getAction())) {
                int color = intent.getIntExtra("color_created", 0);
                scene().selectedRange().apply(mUnit.getName(), unit -> {
                    if (unit instanceof SpeechBubble) {
                        SpeechBubble bubble = (SpeechBubble) unit;
                        bubble.setColor(color);
                    }
                });

                invalidate();
            }
        }
    };

    /**
     * Applies the chosen typeface name to matching bubbles in the selected range, then recomputes
     * the bounding box of mUnit only, not of the instances on other frames.
     */
    private BroadcastReceiver mFontSelectedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action_font_selected".equals(intent.getAction())) {
                String font = intent.getStringExtra("font");

                scene().selectedRange().apply(mUnit.getName(), unit -> {
                    if (unit instanceof SpeechBubble) {
                        SpeechBubble bubble = (SpeechBubble) unit;
                        bubble.setTypeface(font);
                    }
                });

                mUnit.updateBoundingBox();
                invalidate();
            }
        }
    };

    /**
     * Rebuilds the states list when an animation broadcast arrives, so the list shows whether an
     * animation now covers the current frame.
     */
    private BroadcastReceiver mAnimationReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("unit_animation".equals(intent.getAction())) {
                mStatesAdapter.update();
            }
        }
    };

    /**
     * Both helpers dereference mUnit, so callers need init to have received a non-null unit.
     */
    private Scene scene() {
        return mUnit.getScene();
    }

    private Frame frame() {
        return mUnit.getScene().currentFrame();
    }

    /**
     * Hides only the opacity sub-panel on close; the states sub-panel keeps its visibility.
     */
    public void onClose() {
        mOpacityLay.setVisibility(View.GONE);
    }

    /**
     * Closes one open sub-panel per back press, opacity before states, and returns true when it
     * did; false lets the caller handle back normally.
     */
    public boolean onBackPressed() {
        if (mOpacityLay.getVisibility() == View.VISIBLE) {
            mOpacityLay.setVisibility(View.GONE);
            return true;
        }

        if (mStatesLay.getVisibility() == View.VISIBLE) {
            mStatesLay.setVisibility(View.GONE);
            return true;
        }

        return false;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_lay_unit, null);
        mRoot = view.findViewById(R.id.unit_props_flipper);

        // Views are bound within the flipper rather than the whole inflated layout, so every bound
        // id must live inside it.
        ButterKnife.bind(this, mRoot);
        // Consumes every touch on the panel so that touches do not fall through to views behind
        // it.
        mRoot.setOnTouchListener((v, event) -> true);

        return view;
    }

    /**
     * Registers tap handling for every button and long-press handling for a subset. It runs from
     * init, so each init sets the same listeners again.
     */
    private void setListeners() {
        View[] all = new View[] {
                mCopy, mFlip, mDelete, mFace, mUp, mDown, mDetach, mCustomEdit, mOpacityOk, mOpenOpacity, mSetText, mThumb, mLock, mAdvanced, mOpenStates, mStatesOk, mMask,
                mTween, mClip
        };

        for (View v : all) {
            v.setOnClickListener(this);
        }

        View[] someLong = new View[] {
                mMask, mCopy, mOpenOpacity, mFlip, mDelete, mFace, mSetText, mTween
        };

        for (View v : someLong) {
            v.setOnLongClickListener(this);
        }

        // Replaces the long-click listener the loop just set on the mask button, since a view
        // keeps only one. If the unit has no mask mode and its frame has no mask yet, the unit
        // first becomes a hide-below mask; the mask dialog then opens in both cases.
        mMask.setOnLongClickListener(v -> {
            Masks masks = scene().mMasks;
            if (masks.getMode(mUnit) == Masks.MODE.NO && masks.findMaskOnFrame(mUnit.getOwnFrame()) == null) { //make mask
                masks.setMode(mUnit, Masks.MODE.HIDE_BELOW);
                updateUI();
            }
            AdvancedUnitProperties.showMaskDialog(requireActivity(), mUnit);
            return true;
        });

        // Dragging changes only mUnit as a live preview; releasing applies the final value to
        // every unit in the selected range. Progress maps to alpha by dividing by 100, so 40 gives
        // 0.4.
        mOpacitySeeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Ignores programmatic changes such as updateUI's setProgress, so refreshing the
                // panel does not rewrite the alpha.
                if (!fromUser) {
                    return;
                }
                mUnit.setAlpha(progress / 100f, true);
                invalidate();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // The undo snapshot is taken when the drag starts, so undo reverts the whole drag
                // as one step.
                scene().getUndoManager().commit(SceneUndoManager.WHAT.SELECTION);
                frame().updateBoundingBoxes();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                scene().selectedRange().apply(mUnit.getName(), unit -> {
                    unit.setAlpha(seekBar.getProgress() / 100f, true);
                });
            }
        });
    }

    /**
     * Snapshots the selection before a change so that the change can be undone.
     */
    private void commitUndo() {
        scene().getUndoManager().commit(SceneUndoManager.WHAT.SELECTION);
    }

    /**
     * Opens the clip paste dialog for this unit; the chosen clip comes back as a SimpleClipEvent.
     */
    private void pasteClip() {
        PasteClipFragment.makeDialog(requireActivity(), mUnit.getName()).show(getChildFragmentManager(), "clip_paste");
    }

    /**
     * Binds the panel to a unit. A null unit hides the panel and skips listener setup; otherwise
     * the UI is refreshed, listeners are set, and the states list is filled before it is attached.
     */
    public void init(final Unit unit) {
        mUnit = unit;
        if (mUnit == null) {
            mRoot.setVisibility(View.GONE);
            return;
        }

        updateUI();
        setListeners();

        mStatesAdapter.update();
        mStatesList.setAdapter(mStatesAdapter);
        // Tapping the sentinel entry opens the frame animation dialog. Tapping a state number sets
        // that asset state on every instance in the selected range and recomputes their bounds.
        mStatesList.setOnItemClickListener((parent, view, position, id) -> {
            int state = (Integer) parent.getAdapter().getItem(position);
            if (state == mStatesAdapter.ALIAS_ANIMATE) {
                showAnimateDialog();
            } else {
                scene().selectedRange().apply(mUnit.getName(), u -> {
                    u.setAssetsState(state);
                    u.updateBoundingBox();
                });

                invalidate();
                mStatesAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Any non-OK result shows an error toast. OK results are forwarded only for the two face
     * request codes, so an OK result for request code 42 from the custom editor gets no handling
     * here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode != Activity.RESULT_OK) {
            Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
            return;
        }

        if (requestCode == SelectFaceDialog.REQUEST_PICK_IMG || requestCode == SelectFaceDialog.REQUEST_VECTOR_CUT) {
            SelectFaceDialog.onResult(this, mUnit, requestCode, intent);
        }
    }


    /**
     * Holds the subscriptions for the custom-editor intent and for clip pasting; onDestroy clears
     * them.
     */
    private CompositeDisposable mDisposables = new CompositeDisposable();

    @Override
    public void onClick(View v) {
        // Does nothing unless a unit with exactly this name is on the current frame.
        if (mUnit == null || !frame().findUnitByExactName(mUnit.getName()).isPresent())
            return;

        // The name is captured once, so every range operation below targets the same name.
        final String unitName = mUnit.getName();

        switch (v.getId()) {
            case R.id.prop_advanced:
                AdvancedUnitProperties.showAdvancedDialog(requireActivity(), mUnit);
                break;
            case R.id.prop_tween:
                showTweenDialog();
                break;
            case R.id.prop_clip:
                showClipDialog();
                break;
            case R.id.prop_copy:
                // Copies the unit together with all its connected units into the clipboard buffer,
                // then clears the selection.
                SceneManager.getInstance().mCPBuffer.copyUnits(mUnit.getAllConnected());
                selectUnitByName(null);
                break;
            case R.id.prop_detach:
                commitUndo();
                // Releases any lock before detaching across the selected range.
                mUnit.getScene().getUnitLatch().clear();
                scene().selectedRange().apply(unitName, Unit::detach);
                updateUI();

                break;

            case R.id.prop_flip:
                commitUndo();
                doFlip(unitName, scene().selectedRange());
                break;
            case R.id.prop_delete:
                commitUndo();
                // Deletes every instance of this name in the selected range, then releases the
                // lock and clears the selection.
                deleteFromRange(unitName, scene().selectedRange());
                mUnit.getScene().getUnitLatch().clear();
                selectUnitByName(null);
                break;
            case R.id.prop_face:
                commitUndo();
                SelectFaceDialog.show(this, mUnit);
                break;
            case R.id.prop_rearrange_up:
                commitUndo();
                // Moves each instance one step up in its own frame's order; updateUI then checks
                // again whether further moves are possible.
                scene().selectedRange().apply(unitName, u -> {
                    u.getOwnFrame().rearrange(u, true);
                });

                updateUI();

                break;
            case R.id.prop_rearrange_down:
                commitUndo();
                scene().selectedRange().apply(unitName, u -> {
                    u.getOwnFrame().rearrange(u, false);
                });

                updateUI();
                break;
            case R.id.prop_set_opacity:
                mOpacityLay.setVisibility(View.VISIBLE);
                break;
            case R.id.unit_props_opacity_ok:
                mOpacityLay.setVisibility(View.GONE);
                break;
            case R.id.prop_set_states:
                mStatesLay.setVisibility(View.VISIBLE);
                break;
            case R.id.unit_props_states_ok:
                mStatesLay.setVisibility(View.GONE);
                break;
            case R.id.prop_set_text:
                setupTextUnit(scene().selectedRange());
                break;
            case R.id.prop_edit_custom:
                // Resolves the custom item's file, builds the editor intent on the io scheduler
                // and starts it on the main thread; errors go to the generic error handler.
                Item item = Manifest.getInstance().findItemByFullName(mUnit.getName());
                String str = Manifest.getInstance().itemsRepository().getCustomItemFile(item).getAbsolutePath();
                Disposable disposable = IntentConnections.itemsEditor(requireActivity(), mUnit.getName(), str)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(intent -> {
                            startActivityForResult(intent, 42);
                        }, UIUtils::unknownError);
                mDisposables.add(disposable);
                break;
            case R.id.unit_props_thumb:
                selectUnitByName(null);
                break;
            case R.id.prop_lock:
                // Without a lock, it latches onto this unit and selects the unit's root master;
                // with one, it releases the lock and clears the selection. updateUI then swaps the
                // lock icon to match.
                if (!mUnit.getScene().getUnitLatch().has()) {
                    mUnit.getScene().getUnitLatch().latchOn(mUnit.getName());
                    selectUnitByName(mUnit.getRootMaster().getName());
                } else {
                    mUnit.getScene().getUnitLatch().clear();
                    selectUnitByName(null);
                }

                updateUI();

                break;
            case R.id.prop_set_mask:
                Masks masks = scene().mMasks;
                // Toggles between no mask and a hide-below mask. Turning the mask on is refused
                // with a toast while another mask exists on the unit's frame.
                if (masks.getMode(mUnit) == Masks.MODE.NO) {
                    if (masks.findMaskOnFrame(mUnit.getOwnFrame()) != null) {
                        Toast.makeText(requireActivity(), "Only one mask on frame", Toast.LENGTH_LONG).show();
                    } else {
                        masks.setMode(mUnit, Masks.MODE.HIDE_BELOW);
                    }
                } else {
                    masks.setMode(mUnit, Masks.MODE.NO);
                }

                updateUI();

                break;
            case R.id.close:
                ((MainEditor)requireActivity()).mPanels.hideAll();
                break;
            default:
                break;
        }

        // Every id, handled or not, ends with a redraw request unless the guard above returned.
        invalidate();
    }

    /**
     * Interpolates the unit from startRange to endRange with the given easing; the caller shows a
     * Conflict toast when this returns false.
     */
    private static boolean doTween(Scene s, Unit unit, int startRange, int endRange, Easing.EASING easing) {
        return Inbetweener.propagateTo(s, unit, startRange, endRange, easing);
    }

    private void doFlip(String name, FramesSelectionRange range) {
        range.apply(name, Unit::flip);
    }

    /**
     * Deletes by name through each unit's own frame, so it acts on whichever frames the range
     * covers.
     */
    private void deleteFromRange(String name, FramesSelectionRange range) {
        range.apply(name, u -> u.getOwnFrame().tryDeleteUnit(name));
    }

    private void detachFromRange(String name, FramesSelectionRange range) {
        range.apply(name, Unit::detach);
    }

    /**
     * Loads the clip embedded in the unit's manifest item and checks it against the instance on
     * the start frame. Only then does it propagate the clip from startIndex to endIndex, so a
     * failed check leaves every frame untouched.
     */
    private void doInsertClip(String unitName, String path, int startIndex, int endIndex) throws Exception {
        Item item = Manifest.getInstance().findItemByFullName(unitName);
        SimpleClip c = ClipHelper.loadEmbeddedClip(item, path);
        Unit u = scene().getFrameByIndex(startIndex).findUnitByExactName(unitName).get();

        if (!c.checkIntegrity(u)) {
            throw new IllegalStateException("Unit hashes don't match");
        }
        c.propagate(scene(), unitName, startIndex, endIndex);
    }

    /**
     * Opens the bubble text dialog for the given range; units that are not bubbles are ignored.
     * Each text change writes the whole current text to every bubble with this name in the range,
     * so edits show live.
     */
    private void setupTextUnit(FramesSelectionRange range) {
        if (!(mUnit instanceof SpeechBubble)) {
            return;
        }

        final SpeechBubble bubble = (SpeechBubble) mUnit;

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View v = inflater.inflate(R.layout.bubble_input, null);

        Button colorButton = (Button) v.findViewById(R.id.bubble_color);
        colorButton.setOnClickListener(v1 -> selectColor());

        Button fontButton = (Button) v.findViewById(R.id.bubble_font);
        // When fonts are disabled, the font button becomes invisible but keeps its space in the
        // layout.
        if (Fonts.sUseFonts)
            fontButton.setOnClickListener(v12 -> selectFont());
        else
            fontButton.setVisibility(View.INVISIBLE);

        final EditText editText = (EditText) v.findViewById(R.id.bubble_text);
        editText.setText(bubble.getText());
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                range.apply(mUnit.getName(),
                        unit -> ((SpeechBubble) unit).setText(editText.getText().toString()));
                invalidate();
            }
        });

        // OK writes the final text once more over the same range.
        MaterialDialog.SingleButtonCallback okCallback = (dialog, which) -> {
            range.apply(mUnit.getName(), unit ->
                    ((SpeechBubble) unit).setText(editText.getText().toString()));
            invalidate();
        };

        new MaterialDialog.Builder(requireContext())
                .customView(v, false)
                .onPositive(okCallback)
                .positiveColor(requireActivity().getResources().getColor(R.color.bright_green))
                .backgroundColor(requireActivity().getResources().getColor(com.lansatro.commons.R.color.medium_grey))
                .positiveText(android.R.string.ok)
                .build()
                .show();
    }

    /**
     * Asks the activity, which must implement IRangeDialog, for a range dialog from the current
     * frame to the last frame. With 10 frames and current index 3, start is 3 and end is 9.
     */
    private void showClipDialog() {
        Bundle args = new Bundle();
        args.putBoolean("copySrc", true);
        args.putInt("start", scene().getCurrentIndex());
        args.putInt("end", scene().getFramesNumber() - 1);

        ((IRangeDialog) requireActivity()).showRangeDialog(scene(), args);
    }

    /**
     * Lets the user pick an easing and then tweens with it; a false result from doTween shows a
     * Conflict toast.
     */
    private void showEasingOptions(Unit unit, int start, int end) {
        EasingChoiceFragment fragment = new EasingChoiceFragment();
        fragment.setCallback((easing) -> {
            if (!doTween(scene(), unit, start, end, easing))
                Toast.makeText(requireContext(), "Conflict", Toast.LENGTH_SHORT).show();
        });

        fragment.show(getParentFragmentManager(), "easing");
    }

    /**
     * Shows the dialog only when none tagged animate is already present, so repeated taps do not
     * stack dialogs.
     */
    private void showAnimateDialog() {
        FBFAnimationFragment f = new FBFAnimationFragment();
        f.setUnit(mUnit);
        if (getParentFragmentManager().findFragmentByTag("animate") == null) {
            f.show(getParentFragmentManager(), "animate");
        }
    }

    /**
     * Needs more than two frames; with two or fewer it returns without feedback. The chosen range
     * tweens the root master rather than the tapped part.
     */
    private void showTweenDialog() {
        if (scene().getFramesNumber() <= 2) {
            return;
        }

        IRangeCallback callback = (start, end) -> {
            onTweeningRequested(mUnit.getRootMaster(), start, end);
            return true;
        };

        EditorDialogs.tweenUnit(scene(), callback, "Tweening").show(getParentFragmentManager(), "tween");
    }

    /**
     * Takes an undo snapshot of all frames before touching the range. If the master exists on both
     * end frames, it is interpolated after an easing is chosen; otherwise its structure is
     * extended across the range.
     */
    private void onTweeningRequested(@Nonnull Unit master, int start, int end) {
        scene().getUndoManager().commit(SceneUndoManager.WHAT.ALL_FRAMES);
        Frame startFrame = scene().getFrameByIndex(start);
        Frame endFrame = scene().getFrameByIndex(end);

        //can we interpolate or should do extend?
        Optional<Unit> startInstance = startFrame.findUnitByExactName(master.getName());
        Optional<Unit> endInstance = endFrame.findUnitByExactName(master.getName());

        if (startInstance.isPresent() && endInstance.isPresent()) {
            showEasingOptions(master, start, end);
        } else {
            doExtend(scene(), master, start, end);
        }
    }

    /**
     * Shows a Conflict toast when the extension returns a non-empty list.
     */
    private void doExtend(Scene scene, Unit master, int startRange, int endRange) {
        if (!Inbetweener.ensureStructureOnRange(scene, master, startRange, endRange).isEmpty()) {
            Toast.makeText(requireContext(), "Conflict", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a clip of this unit from the given frame range and saves it; a
     * NotImplementedException shows its own message in a toast.
     */
    private void makeClip(FramesSelectionRange range) {
         // The clip file name derives from the unit's own name. An IOException is logged and
         // reported with an error toast.
         try {
             SimpleClip clip = SimpleClip.makeFromScene(mUnit.getName(), range);
             File clipFile = ClipHelper.fileFor(Scene.extractOwnName(mUnit.getName()));
             ClipHelper.performSaveClip(clip, clipFile);

             String filename = clipFile.getName();
             UIUtils.niceToast("Clip saved as " + filename, UIUtils.TOAST_KIND.SUCCESS);
         } catch (MainEditor.NotImplementedException e) {
             Toast.makeText(requireContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
             e.printStackTrace();
         } catch (IOException e) {
            Toast.makeText(requireContext(), R.string.error, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
         }
    }


    /**
     * Requests a redraw by posting an event on the default EventBus.
     */
    private void invalidate() {
        EventBus.getDefault().post(new MainEditor.RedrawRequestedEvent());
    }

    /**
     * Opens the color picker seeded with the bubble's current color, but only when no fragment
     * with the picker tag is found. It is reached only from the text dialog, which returns early
     * for units that are not bubbles, so the cast holds.
     */
    private void selectColor() {
        FragmentManager fm = requireActivity().getSupportFragmentManager();
        Fragment frag = fm.findFragmentByTag(ACTION_PICKED_TEXT_COLOR);

        if (frag == null) {
            PickerFragment colorFrag = new PickerFragment();
            SpeechBubble unit = (SpeechBubble) mUnit;
            colorFrag.setColor(unit.getColor());
            colorFrag.show(getParentFragmentManager(), ACTION_PICKED_TEXT_COLOR);
        }
    }

    /**
     * Opens the font chooser unless a fragment tagged font already exists in the activity's
     * fragment manager.
     */
    private void selectFont() {
        FragmentManager fm = requireActivity().getSupportFragmentManager();
        Fragment frag = fm.findFragmentByTag("font");

        if (frag == null) {
            FontFragment fragment = new FontFragment();
            fragment.show(requireActivity().getSupportFragmentManager(), "font");
        }
    }

    /**
     * Adapter for the states list: plain asset state numbers followed by one sentinel entry for
     * frame-by-frame animation.
     */
    private class StatesListAdapter extends BaseAdapter {

        /**
         * Sentinel for the animate entry; every row and click handler compares entries against it
         * to tell it from a state number.
         */
        final int ALIAS_ANIMATE = Integer.MAX_VALUE;
        /**
         * Highlight color for the current state and for an active animation, read once from the
         * app's resources.
         */
        int green;
        List<Integer> mStates;

        private StatesListAdapter() {
            super();

            green = StickmanApp.sInstance.getResources().getColor(R.color.bright_green);
            mStates = new LinkedList<>();
        }

        @Override
        public int getCount() {
            return mStates.size();
        }

        @Override
        public Object getItem(int position) {
            return mStates.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Type 1 marks the animate entry and type 0 marks a state number.
         */
        @Override
        public int getItemViewType(int position) {
            if (ALIAS_ANIMATE == mStates.get(position)) {
                return 1;
            }

            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int state = (Integer) getItem(position);
            if (state == ALIAS_ANIMATE) {
                View v = LayoutInflater.from(getActivity()).inflate(R.layout.unit_animation_state, null);
                FBFAnimation a = mUnit.getScene().mUnitAnimations.get(mUnit.getName());
                // The animate row turns green when an animation for this unit covers the current
                // frame; otherwise its background is 0, which is transparent.
                boolean inRange = a != null && a.inRange(scene(), scene().getCurrentIndex());
                v.setBackgroundColor(inRange ? green : 0);
                return v;
            } else {
                View v = LayoutInflater.from(getActivity()).inflate(R.layout.unit_select_state, null);

                TextView label = (TextView) v.findViewById(R.id.unit_select_state_num);

                // The current state gets a filled frame and green text; other states get an empty
                // frame and white text.
                boolean isCurrent = mUnit.getAssetsState() == state;
                label.setBackgroundResource(isCurrent ? R.drawable.filled_frame : R.drawable.empty_frame);
                label.setTextColor(isCurrent ? green : Color.WHITE);
                label.setText("" + state);

                return v;
            }
        }

        /**
         * Rebuilds the list from scratch. State numbers are listed only when no animation for this
         * unit covers the current frame, and the animate entry is always added last. With three
         * states and no animation, the list holds those three states and then the sentinel; with
         * an animation in range, only the sentinel remains.
         */
        public void update() {
            mStates.clear();
            FBFAnimation a = mUnit.getScene().mUnitAnimations.get(mUnit.getName());
            boolean inRange = a != null && a.inRange(scene(), scene().getCurrentIndex());
            if (!(inRange)) {
                mStates.addAll(mUnit.getScene().mUnitsAssets.getStates(mUnit.getName()));
            }
            mStates.add(ALIAS_ANIMATE);
            notifyDataSetChanged();
        }
    }


    /**
     * Applies a color delivered over EventBus to the bubbles in the selected range, the same way
     * the color broadcast does.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NewColorEvent event) {
        scene().selectedRange().apply(mUnit.getName(), unit -> {
            if (unit instanceof SpeechBubble) {
                SpeechBubble bubble = (SpeechBubble) unit;
                bubble.setColor(event.color);
            }
        });

        invalidate();
    }


    /**
     * Only the simple_clip key, which the long-press copy dialog uses, saves a clip; every event
     * still triggers a redraw.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EditorDialogs.SelectedRangeEvent event) {
        if ("simple_clip".equals(event.what)) {
            makeClip(FramesSelectionRange.fromRange(scene(), event.startIndex, event.endIndex));
        }

        invalidate();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PasteClipFragment.SimpleClipEvent event) {
        // The undo commit, the clip insertion and the toasts all run on the main thread. An absent
        // unit on the start frame or a failed integrity check ends in the error toast.
        Disposable disposable = Observable.fromCallable(() -> {
            commitUndo();
            doInsertClip(event.unitName, event.clipName, event.start, event.end);
            return true;

        }).subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    invalidate();
                    String message = String.format(Locale.getDefault(), "Pasted on frames %d - %d", event.start, event.end);
                    UIUtils.niceToast(message, UIUtils.TOAST_KIND.INFO);
                }, error -> {
                    String message = TextUtils.isEmpty(error.getMessage()) ? getString(R.string.error) : error.getMessage();
                    UIUtils.niceToast(message, UIUtils.TOAST_KIND.INFO);
                    error.printStackTrace();
                });

        mDisposables.add(disposable);

        // This redraw does not wait for the insertion, which is posted to the main thread; the
        // success callback redraws again afterwards.
        invalidate();
    }

    /**
     * The local receivers are active only between resume and pause.
     */
    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(mColorSelectedReceiver);
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(mFontSelectedReceiver);
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(mAnimationReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(mColorSelectedReceiver, new IntentFilter(ACTION_PICKED_TEXT_COLOR));
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(mFontSelectedReceiver, new IntentFilter("action_font_selected"));
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(mAnimationReceiver, new IntentFilter("unit_animation"));
    }

    /**
     * EventBus handlers receive events only between start and stop.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Disposes pending editor and paste subscriptions before the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        mDisposables.clear();
        super.onDestroy();
    }

    /**
     * Refreshes the panel when the fragment becomes visible to the user.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            updateUI();
        }
    }

    /**
     * IUpdatable hook that delegates to updateUI.
     */
    @Override
    public void update() {
        updateUI();
    }

    /**
     * Hides the panel when there is no unit, when the unit is not on a frame, or when its manifest
     * item is missing; otherwise rebuilds the controls from the current state.
     */
    public void updateUI() {
        if (mUnit == null || !mUnit.isOnFrame()) {
            mRoot.setVisibility(View.GONE);
            return;
        }

        Item item = Manifest.getInstance().findItemByFullName(mUnit.getName());
        if (item == null) {
            mRoot.setVisibility(View.GONE);
            Log.e(TAG, "No item " + mUnit.getName());
            return;
        }

        mRoot.setVisibility(View.VISIBLE);
        // The cast truncates, so alpha 0.375 becomes progress 37.
        mOpacitySeeker.setProgress((int) (mUnit.getAlpha() * 100f));

        if (EnvUtils.isTablet()) {
            mThumb.setVisibility(View.VISIBLE);
            mThumb.setImageBitmap(ItemDataFetcher.getThumb(item));
        } else {
            mThumb.setVisibility(View.GONE);
        }

        int visible = ItemInformation.isEditableAsCustom(item.getFullName()) ? View.VISIBLE : View.GONE;
        mCustomEdit.setVisibility(visible);

        UIUtils.setButtonEnabled(mUp, mUnit.getOwnFrame().canRearrange(mUnit, true));
        UIUtils.setButtonEnabled(mDown, mUnit.getOwnFrame().canRearrange(mUnit, false));
        mFace.setVisibility(ItemInformation.findFaceableEdge(item).isPresent() ? View.VISIBLE : View.GONE);

        mDetach.setVisibility(mUnit.isEnslaved() ? View.VISIBLE : View.GONE);
        mSetText.setVisibility(mUnit instanceof SpeechBubble ? View.VISIBLE : View.GONE);

        // Copy and opacity are disabled while the unit has any mask mode other than NO.
        boolean blocked = !(scene().mMasks.getMode(mUnit) == Masks.MODE.NO);
        UIUtils.setButtonEnabled(mCopy, !blocked);
        UIUtils.setButtonEnabled(mOpenOpacity, !blocked);

        Set<Integer> states = mUnit.getScene().mUnitsAssets.getStates(mUnit.getName());
        // The states button appears only when there is more than one state to choose from.
        mOpenStates.setVisibility(states.size() > 1 ? View.VISIBLE : View.GONE);

        // While a lock is held the icon offers unlocking; without one it offers locking others.
        boolean freeLock = scene().getUnitLatch().has();
        int resId = freeLock ? R.drawable.props_unlock_others : R.drawable.props_lock_others;
        // Bounds are set explicitly because setCompoundDrawables uses the drawable's bounds as
        // given, unlike the variant that takes intrinsic bounds.
        Bitmap b = BitmapFactory.decodeResource(getResources(), resId);
        Drawable d = new BitmapDrawable(getResources(), b);
        d.setBounds(0, 0, b.getWidth(), b.getHeight());
        mLock.setCompoundDrawables(null, d, null, null);

        // The mask button is hidden when the scene does not allow converting this unit; otherwise
        // its icon shows whether the unit is the active mask.
        if (!scene().mMasks.isConvertingToMaskAllowed(mUnit.getName())) {
            mMask.setVisibility(View.GONE);
        } else {
            mMask.setVisibility(View.VISIBLE);
            boolean mask = scene().mMasks.isUnitActiveMask(mUnit);
            b = BitmapFactory.decodeResource(getResources(),
                    mask ? R.drawable.props_mask_sel : R.drawable.props_mask_unselected);
            d = new BitmapDrawable(getResources(), b);
            d.setBounds(0, 0, b.getWidth(), b.getHeight());
            mMask.setCompoundDrawables(null, d, null, null);
        }

        mCaption.setVisibility(View.VISIBLE);

        // Shows the plain name for number 0 with a single instance on the current frame; otherwise
        // it appends the number, as in Name(2).
        boolean uniqueOnScene = mUnit.getNumber() == 0
                && frame().findInstancesOfUnitByName(mUnit.getName()).size() == 1;

        if (uniqueOnScene) {
            mCaption.setText(item.mHumanName);
        } else {
            mCaption.setText(String.format(Locale.getDefault(), "%s(%d)", item.mHumanName, mUnit.getNumber()));
        }

        mStatesAdapter.update();
    }

    /**
     * Selection changes go through an EventBus event; null clears the selection.
     */
    private void selectUnitByName(@Nullable String newSelection) {
        EventBus.getDefault().post(new MainEditor.DoSelectUnitEvent(newSelection));
    }


    /**
     * Returns false, leaving the press unhandled, when the unit is not on the current frame;
     * otherwise every long press counts as consumed.
     */
    @Override
    public boolean onLongClick(View v) {
        if (mUnit == null || !frame().findUnitByExactName(mUnit.getName()).isPresent())
            return false;

        final String unitName = mUnit.getName();


        switch (v.getId()) {
            case R.id.prop_set_opacity:
                mOpacityLay.setVisibility(View.VISIBLE);
                break;

            case R.id.prop_tween:
                // A long-press on tween pastes a clip instead and needs at least two frames; with
                // fewer it shows a warning.
                if (scene().getFramesNumber() >= 2) {
                    pasteClip();
                } else {
                    UIUtils.niceToast(R.string.warning_add_more_frames, UIUtils.TOAST_KIND.INFO);
                }
                break;

            case R.id.prop_clip:
                showClipDialog();
                break;

            case R.id.prop_copy:
                // Asks for a frame range; the result comes back as a SelectedRangeEvent keyed
                // simple_clip and is saved as a clip.
                EditorDialogs.simpleClipRange(scene(), unitName, "simple_clip")
                        .show(getChildFragmentManager(), "simple_clip");

                break;
            case R.id.prop_rearrange_up:
                commitUndo();

                scene().selectedRange().apply(unitName, u -> {
                    u.getOwnFrame().rearrange(u, true);
                });

                updateUI();
                break;
            case R.id.prop_rearrange_down:
                commitUndo();

                scene().selectedRange().apply(unitName, u -> {
                    u.getOwnFrame().rearrange(u, false);
                });

                updateUI();
                break;
            // For flip, delete and detach, the undo commit runs only after the user confirms a
            // range in the batch dialog.
            case R.id.prop_flip:
                simpleBatchOperation((start, end) -> {
                    commitUndo();
                    doFlip(unitName, FramesSelectionRange.fromRange(scene(), start, end));
                    return true;
                });
                break;
            case R.id.prop_delete:
                simpleBatchOperation((start, end) -> {
                    commitUndo();
                    deleteFromRange(unitName,
                            FramesSelectionRange.fromRange(scene(), start, end));

                    // Deleting across a chosen range releases the lock and clears the selection,
                    // just as a tap does.
                    mUnit.getScene().getUnitLatch().clear();
                    selectUnitByName(null);
                    return true;
                });
                break;
            case R.id.prop_detach:
                simpleBatchOperation((start, end) -> {
                    commitUndo();
                    detachFromRange(unitName,
                            FramesSelectionRange.fromRange(scene(), start, end));

                    mUnit.getScene().getUnitLatch().clear();
                    selectUnitByName(null);
                    return true;
                });
                break;
            case R.id.prop_face:
                commitUndo();
                SelectFaceDialog.show(this, mUnit);
                break;
            case R.id.prop_set_text:
                simpleBatchOperation((start, end) -> {
                    setupTextUnit(FramesSelectionRange.fromRange(scene(), start, end));
                    return true;
                });
                break;

            default:
                break;
        }

        invalidate();
        return true;
    }

    /**
     * Shows the batch range dialog, runs the callback and then refreshes the panel, passing the
     * callback's result back to the dialog.
     */
    private void simpleBatchOperation(final IRangeCallback callback) {
        EditorDialogs.simpleBatchDialog(scene(), requireActivity(), R.string.apply, (s, e) -> {
            boolean result = callback.onRangeSelected(s, e);
            updateUI();
            return result;
        }, null).show(requireActivity().getSupportFragmentManager(), "batch");
    }
}
