/*
 * Android panel that shows the properties of one selected unit of a StickmanView scene and applies
 * edits to it: ordering, copy, delete, detach, flip, face, opacity, states, speech-bubble text,
 * number and kinematics, and locking. init must run first, after the view exists, because nearly
 * every method goes through mUnit, and scene() and frame() both dereference it. Most edits call
 * writeUndo, then reach every unit with the same name in all active frames through
 * scene().applyOnActiveFrames, then redraw the StickmanView. Results from the color, font and
 * animation pickers come back through EventBus, registered from onStart to onStop, and through
 * local broadcasts, registered from onResume to onPause.
 */
package ru.prinoto.stickman;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.shawnlin.numberpicker.NumberPicker;
import com.lansatro.animation2.R;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.Fonts;
import com.lansatro.commons.utils.UIUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

import ru.prinoto.stickman.editor2.events.NewColorEvent;
import ru.prinoto.stickman.editor2.holocolorpicker.PickerFragment;
import ru.prinoto.stickman.images.glide.items.ItemDataFetcher;
import ru.prinoto.stickman.units.FBFAnimation;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.SceneHelper;
import ru.prinoto.stickman.units.SpeechBubble;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.widgets.FBFAnimationFragment;
import ru.prinoto.stickman.widgets.FontFragment;
import ru.prinoto.stickman.widgets.SelectFaceDialog;
import ru.prinoto.stickman.widgets.StickmanView;

/**
 * Implements OnClickListener so that a single onClick, dispatching on view id, serves every button
 * that setListeners registers.
 */
public class UnitPropertiesFragment2 extends RoboFragment implements OnClickListener{
	
	/**
	 * RoboGuice injects these views from frag_lay_unit2 once the fragment's view is created, so
	 * they are null until then and init must come after onCreateView.
	 */
	@InjectView(R.id.prop_rearrange_up)
	private Button mUp;
	
	@InjectView(R.id.prop_rearrange_down)
	private Button mDown;
	
	@InjectView(R.id.prop_copy)
	private Button mCopy;
	
	@InjectView(R.id.prop_delete)
	private Button mDelete;
	
	@InjectView(R.id.prop_detach)
	private Button mDetach;
	
	@InjectView(R.id.prop_set_text)
	private Button mSetText;
	
	@InjectView(R.id.prop_set_opacity)
	private Button mOpenOpacity;
	
	@InjectView(R.id.prop_set_states)
	private Button mOpenStates;
	
	@InjectView(R.id.prop_flip)
	private Button mFlip;
	
	@InjectView(R.id.prop_edit_custom)
	private Button mCustomEdit;
	
	@InjectView(R.id.prop_advanced)
	private Button mAdvanced;

	@InjectView(R.id.prop_lock)
	private Button mLock;
	
	@InjectView(R.id.prop_face)
	private Button mFace;
	
	@InjectView(R.id.unit_props_thumb)
	private ImageButton mThumb;
	
	@InjectView(R.id.unit_props_states_ok)
	private ImageButton mStatesOk;
	
	@InjectView(R.id.unit_props_caption)
	private TextView mCaption;
	
	@InjectView(R.id.unit_props_states_lay)
	private LinearLayout mStatesLay;
	
	@InjectView(R.id.prop_states_list)
	private ListView mStatesList;
	
	@InjectView(R.id.unit_props_opacity_lay)
	private LinearLayout mOpacityLay;
	
	@InjectView(R.id.unit_props_opacity_ok)
	private ImageButton mOpacityOk;
	
	@InjectView(R.id.prop_opacity_bar)
	private SeekBar mSeeker;
	
	/**
	 * Used both as the fragment tag of the color picker and as the broadcast action that
	 * mColorSelectedReceiver filters on.
	 */
	public static final String ACTION_PICKED_TEXT_COLOR = "main.text_color";
	
	/**
	 * The unit whose properties are shown; its name is the pattern used to reach the matching
	 * units in every active frame.
	 */
	private Unit mUnit;
	private StickmanView mSticmanView;
	
	private FontFragment mFontPicker;
	private PickerFragment mColorPicker;
	/**
	 * Created with the fragment, but its update() reads mUnit, so it is filled only from init
	 * onward.
	 */
	private StatesListAdapter mStatesAdapter = new StatesListAdapter();
	
	public UnitPropertiesFragment2() {
		super();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_lay_unit2, null);
		if (EnvUtils.isTablet()) {
			v.setBackgroundColor(getResources().getColor(com.lansatro.commons.R.color.dark_grey));
		}
		// Returning true consumes every touch on the panel, so touches never pass through to views
		// behind it.
		v.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}});
		return v;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK, including a cancelled picker, shows the error toast.
		if ( resultCode != Activity.RESULT_OK ) {
			Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
		} else {
			// Only the two face-picking requests are forwarded; other request codes are ignored.
			if (requestCode == SelectFaceDialog.REQUEST_PICK_IMG ||
					requestCode == SelectFaceDialog.REQUEST_VECTOR_CUT) {
				SelectFaceDialog.onResult(this, mUnit, requestCode, data);
			} 
		}
	}
	
	/**
	 * Entry point that binds the panel to a view and unit; updateUI may return early for units
	 * missing from the manifest, but listeners and the states list are still set up afterwards.
	 */
	public void init(StickmanView sv, Unit unit) {
		mSticmanView = sv;
		mUnit = unit;
		
		updateUI();
		setListeners();
		
		mStatesAdapter.update();
		mStatesList.setAdapter(mStatesAdapter);
		mStatesList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Items are state numbers, or ALIAS_ANIMATE for the animation entry, which opens
				// the animation dialog instead of changing state.
				int state = (Integer) parent.getAdapter().getItem(position);
				if (state == mStatesAdapter.ALIAS_ANIMATE) {
					showAnimateDialog();
				} else {
					// A state change can alter the unit's size, so each matching unit's bounding
					// box is recomputed right after setting the state.
					scene().applyOnActiveFrames(mUnit.getName(), new Scene.Action() {

						@Override
						public void doSmth(Unit unit) {
							unit.setAssetsState(state);
							unit.updateBoundingBox();
						}
						
					});
					
					mSticmanView.postInvalidate();
					// Refreshes the list so that the highlight moves to the newly chosen state.
					mStatesAdapter.notifyDataSetChanged();
				}
			}
			
		});
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		// The unit may have changed while the page was hidden, so controls are refreshed each time
		// it becomes visible.
		if (isVisibleToUser) {
			updateUI();
		}
	}
	
	public void onClose() {
		mOpacityLay.setVisibility(View.GONE);
	}
	
	/**
	 * Closes one overlay per press, opacity before states, and returns true when it consumed the
	 * press so the caller does not handle it further.
	 */
	public boolean onBackPressed() {
		if (mOpacityLay.getVisibility() == View.VISIBLE) {
			mOpacityLay.setVisibility(View.GONE);
			return true;
		} if (mStatesLay.getVisibility() == View.VISIBLE) {
			mStatesLay.setVisibility(View.GONE);
			return true;
		}
		return false;
	}
	
	/**
	 * Only reached from the text dialog, which returns early unless mUnit is a SpeechBubble, so
	 * the cast below holds; the tag lookup keeps a second picker from opening.
	 */
	private void selectColor() {
		android.support.v4.app.Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag(ACTION_PICKED_TEXT_COLOR);
		if (prev != null) {
			return;
		}

		mColorPicker = new PickerFragment();
		mColorPicker.setColor(((SpeechBubble)mUnit).getColor());
		mColorPicker.show(getActivity().getSupportFragmentManager(), ACTION_PICKED_TEXT_COLOR);
	}
		
	/**
	 * Uses the platform fragment manager, unlike selectColor, which uses the support one; the
	 * "font" tag prevents duplicates.
	 */
	private void selectFont() {
		Fragment prev = getActivity().getFragmentManager().findFragmentByTag("font");
		if (prev != null) {
			return;
		}

		mFontPicker = new FontFragment();
		mFontPicker.show(getActivity().getFragmentManager(), "font");
	}
	
	private void setListeners() {
		List<View> buttons = Arrays.asList(mCopy, mFlip, mDelete, mFace, mUp, 
				mDown, mDetach, mCustomEdit, mOpacityOk, mOpenOpacity, mSetText, 
				mThumb, mLock, mAdvanced, mOpenStates, mStatesOk);
		for (View b : buttons) {
			b.setOnClickListener(this);
		}
		
		mSeeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Programmatic changes, such as setProgress in updateUI, are ignored so that
				// refreshing the UI never rewrites the alpha.
				if (!fromUser) {
					return;
				}
				// Live preview on the selected unit only, mapping progress to alpha by dividing by
				// 100, e.g. 45 becomes 0.45.
				mUnit.setAlpha(progress/100.0f, true);
				mSticmanView.invalidate();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Writes one undo snapshot per drag, before any alpha has changed, so a single
				// undo restores the value from before the drag.
				mSticmanView.getScene().writeUndo();
				frame().updateBoundingBoxes();
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				final int progress = seekBar.getProgress();
				// On release, the final value is copied to every same-named unit in the active
				// frames, not only the one previewed.
				scene().applyOnActiveFrames(mUnit.getName(), new Scene.Action() {

					@Override
					public void doSmth(Unit asset) {
						asset.setAlpha(progress/100.0f, true);
					}
					
				});
			}
			
		});
	}
	
	public void updateUI() {
		// Alpha is scaled to progress and truncated, e.g. 0.456 gives 45.
		mSeeker.setProgress((int) (mUnit.getAlpha() * 100));
		
		Manifest.Item man = Manifest.getInstance().findItemByFullName(mUnit.getName());
		// A unit unknown to the manifest is logged and the method returns, leaving the remaining
		// controls and the states list as they were.
		if (man == null) {
			Log.e("upf2", "error: " + mUnit.getName());
			return;
		}
		

		// The thumbnail shows only on tablets; if loading it fails it is hidden rather than left
		// stale.
		if (EnvUtils.isTablet()) {
			try {
				mThumb.setImageBitmap(ItemDataFetcher.getThumb(man));
				mThumb.setVisibility(View.VISIBLE);
			} catch (IOException e) {
				e.printStackTrace();
				mThumb.setVisibility(View.GONE);
			}
		} else {
			mThumb.setVisibility(View.GONE);
			
		}
		mCustomEdit.setVisibility(Manifest.getInstance().isEditableAsCustom(man.getFullName()) ? 
				View.VISIBLE : View.GONE);
		
		UIUtils.setButtonEnabled(mUp, mUnit.getOwnFrame().canRearrange(mUnit, true));
		UIUtils.setButtonEnabled(mDown, mUnit.getOwnFrame().canRearrange(mUnit, false));
		
		// isFaceable returns an int, and any nonzero value shows the face button.
		mFace.setVisibility(mUnit.isFaceable() != 0 ? View.VISIBLE : View.GONE);
		mDetach.setVisibility(mUnit.isEnslaved() ? View.VISIBLE : View.GONE);
		mSetText.setVisibility(mUnit instanceof SpeechBubble ? View.VISIBLE : View.GONE);
		
		Set<Integer> states = mUnit.getScene().mUnitsAssets.getStates(mUnit.getName());
		// The states overlay is offered only when the unit has more than one state.
		mOpenStates.setVisibility(states.size() > 1 ? View.VISIBLE : View.GONE);
		
		// The lock button shows the unlock icon while any unit in the scene is locked, and the
		// lock icon otherwise.
		boolean locked = scene().lockedUnit().has();
		Bitmap b = BitmapFactory.decodeResource(
				getResources(),
				locked ? R.drawable.props_unlock_others : R.drawable.props_lock_others);
		Drawable d = new BitmapDrawable(getResources(), b);
		// setCompoundDrawables draws nothing without bounds, so they are set to the bitmap's size.
		d.setBounds(0, 0, b.getWidth(), b.getHeight());
		mLock.setCompoundDrawables(null, d, null, null);
		
		mCaption.setVisibility(View.VISIBLE);
		// Caption is the manifest's human name followed by the unit number, e.g. a name "Man" with
		// number 2 gives "Man(2)".
		mCaption.setText(String.format(Locale.getDefault(), "%s(%d)", man.mHumanName, mUnit.getNumber()));

		mStatesAdapter.update();
	}

	/**
	 * Switches the panel to another unit without re-registering listeners, which read mUnit when
	 * they fire.
	 */
	public void update(Unit unit) {
		mUnit = unit;
		updateUI();
	}
	
	@Override
	public void onClick(View v) {
		// Captured before the switch so that every branch targets the same name, even after
		// actions that change the selection.
		String namePattern = mUnit.getName();
		switch (v.getId()) {
		case R.id.close:
			((MainActivity2)getActivity()).hideAllFragments();
			break;
		case R.id.prop_rearrange_down:
			// Undo is written before the change so that undo returns the order as it was before
			// the click.
			mSticmanView.getScene().writeUndo();
			scene().applyOnActiveFrames(namePattern, new Scene.Action() {

				@Override
				public void doSmth(Unit unit) {
					unit.getOwnFrame().rearrange(unit, false);
				}
			});
			updateUI();
			break;
		case R.id.prop_rearrange_up:
			mSticmanView.getScene().writeUndo();
			scene().applyOnActiveFrames(namePattern, new Scene.Action() {

				@Override
				public void doSmth(Unit unit) {
					unit.getOwnFrame().rearrange(unit, true);
				}
			});
			updateUI();
			break;
		case R.id.prop_copy:
			// Copies only the selected unit into the buffer, then deselects, which closes the
			// panel's selection.
			SceneManager.getInstance().copyUnitIntoBuffer(mUnit);
			mSticmanView.selectUnit(null);
			break;
		case R.id.prop_delete:
			mSticmanView.getScene().writeUndo();
			scene().applyOnActiveFrames(namePattern, new Scene.Action() {

				@Override
				public void doSmth(Unit unit) {
					unit.deleteItself();
				}
			});
			// After deletion the lock is cleared, since the locked unit may be among those just
			// removed.
			mUnit.getScene().lockedUnit().clear();
			mSticmanView.selectUnit(null);
			break;
		case R.id.prop_detach:
			mSticmanView.getScene().writeUndo();
			
			// The lock is cleared before detaching, since detaching changes which root master the
			// lock refers to.
			mUnit.getScene().lockedUnit().clear();
			scene().applyOnActiveFrames(namePattern, new Scene.Action() {

				@Override
				public void doSmth(Unit unit) {
					unit.detach();
				}
			});
			updateUI();
			break;
		case R.id.prop_face:
			// The undo snapshot is written before the dialog opens; the chosen face arrives later
			// through onActivityResult.
			mSticmanView.getScene().writeUndo();
			SelectFaceDialog.show(this, mUnit);
			break;
		case R.id.prop_flip:
			mSticmanView.getScene().writeUndo();
			scene().applyOnActiveFrames(namePattern, new Scene.Action() {

				@Override
				public void doSmth(Unit unit) {
					unit.flip();
				}
			});
			break;
		case R.id.prop_set_opacity:
			mOpacityLay.setVisibility(View.VISIBLE);
			break;
		case R.id.prop_set_states:
			mStatesLay.setVisibility(View.VISIBLE);
			break;
		case R.id.unit_props_thumb:
			mSticmanView.selectUnit(null);
			break;
		case R.id.unit_props_opacity_ok:
			mOpacityLay.setVisibility(View.GONE);
			break;
		case R.id.unit_props_states_ok:
			mStatesLay.setVisibility(View.GONE);
			break;
		case R.id.prop_set_text:
			showTextDialog();
			break;
		case R.id.prop_edit_custom:
			((MainActivity2)getActivity()).editCustomItem(mUnit);
			break;
		case R.id.prop_advanced:
			showAdvancedDialog();
			break;
		case R.id.prop_lock:
			// Toggles the lock: when none is set it locks on the root master and selects it,
			// otherwise it clears the lock and deselects.
			if (! mUnit.getScene().lockedUnit().has()) {
				Unit master = mUnit.getRootMaster();
				mUnit.getScene().lockedUnit().lockOn(master.getName());
				mSticmanView.selectUnit(master);
			} else {
				mUnit.getScene().lockedUnit().clear();
				mSticmanView.selectUnit(null);
			}
			
			updateUI();
			break;
		}
		
		// Every click, whatever its branch, ends with a redraw.
		mSticmanView.invalidate();
	}

	private void showAdvancedDialog() {
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.unit_number_picker, null);
		((TextView)v.findViewById(R.id.advanced_num_description)).setText(
				String.format(getString(R.string.set_unit_number), mUnit.getNumber()));
		
		NumberPicker np = (NumberPicker) v.findViewById(R.id.advanced_number_picker);
		final String namePattern = mUnit.getName();
		// Base name with the number suffix removed; the new name is built from it.
		final String name = SceneHelper.removeNumber(namePattern);
		
		// Offers ten choices, the numbers 0 to 9.
		final String[] numbers = new String[10];
		for (int i = 0; i < numbers.length ; i++) {
			numbers[i] = Integer.toString(i);
		}
		np.setMinValue(0);
		np.setValue(mUnit.getNumber());
		np.setMaxValue(numbers.length - 1);
		
		final ToggleButton ikToggle = (ToggleButton) v.findViewById(R.id.advanced_ik_toggle);
		ikToggle.setChecked(mUnit.mUseKinematics);

		MaterialDialog dialog = new MaterialDialog.Builder(requireActivity())
				.customView(v, true)
				.backgroundColor(requireActivity().getResources().getColor(com.lansatro.commons.R.color.medium_grey))
				.titleColor(Color.WHITE)
				.contentColor(Color.WHITE)
				.positiveColor(requireActivity().getResources().getColor(com.lansatro.commons.R.color.bright_green))
				.positiveText(R.string.apply)
				.onPositive((dialog1, which) -> {
					final int number = Integer.parseInt(numbers[np.getValue()]);
					// Number 0 means no suffix; otherwise "#" and the number are appended, e.g.
					// base "hero" with 3 gives "hero#3".
					final String newName = name + (number == 0 ? "" : ("#" + number));
					scene().applyOnActiveFrames(UnitPropertiesFragment2.this.mUnit.getName(), unit -> {
						// A frame that already has a unit with the new name keeps the old name for
						// its unit, so names stay unique per frame.
						if (unit.getOwnFrame().findUnitByExactName(newName) == null) {
							unit.setName(newName);
						}
					});
					// Kinematics is applied by the new name, so units that already had that name
					// receive the toggle as well.
					scene().applyOnActiveFrames(newName, new Scene.Action() {

						@Override
						public void doSmth(Unit unit) {
							unit.mUseKinematics = ikToggle.isChecked();
						}
					});
				})
				.build();
		dialog.show();
	}
	
	private void showAnimateDialog() {
		FBFAnimationFragment f = new FBFAnimationFragment();
		f.setUnit(mUnit, null);
		// The tag check keeps a second animation dialog from opening while one is shown.
		if (getFragmentManager().findFragmentByTag("animate") == null) {
			f.show(getFragmentManager(), "animate");
		}
	}
	
	private void showTextDialog() {
		if ( ! (mUnit instanceof SpeechBubble)) {
			return;
		}
		
		final SpeechBubble bubble = (SpeechBubble) mUnit;
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());  

		View v = LayoutInflater.from(getActivity()).inflate(R.layout.bubble_input, null);
		
		((Button)v.findViewById(R.id.bubble_color)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				selectColor();
			}
			
		});
		
		Button btnFont = ((Button)v.findViewById(R.id.bubble_font));
		// When fonts are disabled the button is made INVISIBLE, so it keeps its place in the
		// layout.
		if (Fonts.sUseFonts) {
			btnFont.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					selectFont();
				}
				
			});
		} else {
			btnFont.setVisibility(View.INVISIBLE);
		}
		
		final EditText edittext = (EditText)v.findViewById(R.id.bubble_text);  
		edittext.setText(bubble.getText());
		
		edittext.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Each keystroke rewrites the text of every same-named unit in the active frames,
				// casting each one to SpeechBubble.
				scene().applyOnActiveFrames(mUnit.getName(), new Scene.Action() {

					@Override
					public void doSmth(Unit unit) {
						SpeechBubble sb = (SpeechBubble) unit;
						sb.setText(edittext.getText().toString());
					}
					
				});
				mSticmanView.invalidate();
			}
			
		});

		alert.setView(v);  
		
		// The OK button has no action of its own because text, color and font are applied as they
		// change.
		alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int whichButton) {  

			}  
		});  

		alert.create().show();
	}
	
	
	private class StatesListAdapter extends BaseAdapter {

		// pseudo-state that stands for the frame-by-frame animation entry
		final int ALIAS_ANIMATE = Integer.MAX_VALUE;
		
		List<Integer> mStates = new LinkedList<Integer>();
		/**
		 * Highlight color for the selected state and for an animation active at the current frame.
		 */
		int green = StickmanApp.sInstance.getResources().getColor(com.lansatro.commons.R.color.bright_green);
		@Override
		public int getCount() {
			return mStates.size();
		}

		@Override
		public Object getItem(int index) {
			return mStates.get(index);
		}

		@Override
		public long getItemId(int index) {
			return index;
		}
		
		@Override
		public int getItemViewType(int position) {
			int state = mStates.get(position);
			// View type 1 marks the animation entry and 0 a plain state.
			return ALIAS_ANIMATE == state ? 1 : 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int state = (Integer) getItem(position);
			
			View v = null;
			
			if (state == ALIAS_ANIMATE) {
				v = LayoutInflater.from(getActivity()).inflate(R.layout.unit_animation_state, null);
				FBFAnimation a = mUnit.getScene().mUnitAnimations.get(mUnit.getName());
				// The animation entry turns green when an animation exists whose range covers the
				// current frame index, and is transparent (0) otherwise.
				boolean active = a != null && a.inRange(scene().getCurrentIndex());
				v.setBackgroundColor(active ? green : 0);
			} else {
				v = LayoutInflater.from(getActivity()).inflate(R.layout.unit_select_state, null);
				TextView tv = (TextView) v.findViewById(R.id.unit_select_state_num);
				// The unit's current state gets the filled frame and green text; every other state
				// gets the empty frame and white text.
				boolean selected = mUnit.getAssetsState() == state;
				tv.setBackgroundResource(selected ? R.drawable.filled_frame : R.drawable.empty_frame);
				tv.setTextColor(selected ? green : Color.WHITE);
				tv.setText(state+"");
			}
			
			return v;
		}
		
		/**
		 * Rebuilds the list: while an animation is active at the current frame only the animation
		 * entry is listed, otherwise all states come first, followed by the animation entry.
		 */
		public void update() {
			mStates.clear();

			FBFAnimation a = mUnit.getScene().mUnitAnimations.get(mUnit.getName());
			boolean active = a != null && a.inRange(scene().getCurrentIndex());
			if (!active)
				mStates.addAll(mUnit.getScene().mUnitsAssets.getStates(mUnit.getName()));
			mStates.add(ALIAS_ANIMATE);
			
			notifyDataSetChanged();
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Registration is paired with unregistering in onStop, so color events are received only
		// while started.
		EventBus.getDefault().register(this);
	}

	/**
	 * Delivered on the main thread; it sets the color on the same-named speech bubbles and skips
	 * units that are not bubbles.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(NewColorEvent event) {
		scene().applyOnActiveFrames(mUnit.getName(), new Scene.Action() {

			@Override
			public void doSmth(Unit unit) {
				if (unit instanceof SpeechBubble) {
					SpeechBubble bubble = (SpeechBubble) unit;
					bubble.setColor(event.color);
				}
			}

		});
		mSticmanView.invalidate();
	}

	@Override
	public void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}

	private BroadcastReceiver mColorSelectedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (ACTION_PICKED_TEXT_COLOR.equals(intent.getAction())) {
				// A missing extra yields color 0.
				final int color = intent.getIntExtra("color_created", 0);

				scene().applyOnActiveFrames(mUnit.getName(), new Scene.Action() {

					@Override
					public void doSmth(Unit unit) {
						if (unit instanceof SpeechBubble) {
							SpeechBubble bubble = (SpeechBubble) unit;
							bubble.setColor(color);
						}
					}
					
				});
				mSticmanView.invalidate();
			}
		}
	};
	
    private BroadcastReceiver mFontSelectedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("action_font_selected".equals(intent.getAction())) {
				final String font = intent.getStringExtra("font");
				scene().applyOnActiveFrames(mUnit.getName(), new Scene.Action() {

					@Override
					public void doSmth(Unit unit) {
						if (unit instanceof SpeechBubble) {
							SpeechBubble bubble = (SpeechBubble) unit;
							bubble.setTypeface(font);
						}
					}
					
				});
				// Only mUnit's bounding box is recomputed after the font change, not those of the
				// other frames' units.
				mUnit.updateBoundingBox();
				mSticmanView.invalidate();
			}
		}
	};
	
	private BroadcastReceiver mAnimationReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Refreshes the states list when an animation changes, because an active animation
			// hides the plain states.
			if ("unit_animation".equals(intent.getAction())) {
				mStatesAdapter.update();
			}
		}
	};
	
	/**
	 * Both helpers depend on mUnit and fail if called before init or update sets it.
	 */
	private Scene scene() {
		return mUnit.getScene();
	}
	
	private Frame frame() {
		return mUnit.getScene().currentFrame();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Receivers are registered here and removed in onPause, so they fire only while the
		// fragment is resumed.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mColorSelectedReceiver, 
				new IntentFilter(ACTION_PICKED_TEXT_COLOR));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mFontSelectedReceiver, 
				new IntentFilter("action_font_selected"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mAnimationReceiver, 
				new IntentFilter("unit_animation"));
	}
	
	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mColorSelectedReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mFontSelectedReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mAnimationReceiver);
	}
}
