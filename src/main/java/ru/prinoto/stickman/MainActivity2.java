/*
 * Runs the editing screen for a frame-by-frame stickman scene. It routes toolbar, sidebar,
 * seek-bar and back-key input to the SceneManager's current scene, kept in mCurrentScene. Four
 * embedded panels live in mFragments, and showSingleFragment keeps at most one of them visible.
 * Range, share and settings dialogs sit on top of that, and other screens are started through
 * intents. EventBus events are received only between onStart and onStop. After the first layout,
 * GlobalLayoutListener sizes the panel container and may start the tutorial. For an empty or
 * onboarding scene it also fits the scene to the screen, and it can load a background on a worker
 * thread that reports back through BgReadyEvent.
 */
package ru.prinoto.stickman;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lansatro.animation2.R;
import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.BuildType;
import com.lansatro.commons.utils.CommonDialog;
import com.lansatro.commons.utils.DevTools;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.PrefUtils;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.commons.utils.UIUtils;
import com.lansatro.commons.utils.analytics2.Analytics2;
import com.lansatro.commons.utils.ui.FullscreenHint;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import roboguice.inject.InjectView;

import ru.prinoto.stickman.audio.SoundMakerActivity;
import ru.prinoto.stickman.background.BackgroundUtils;
import ru.prinoto.stickman.background.BgAnimatorActivity2;
import ru.prinoto.stickman.background.BgChooserFragment;
import ru.prinoto.stickman.backup.Backup;
import ru.prinoto.stickman.backup.BackupUI;
import ru.prinoto.stickman.camera.CameraAnimatorActivity;
import ru.prinoto.stickman.share.ShareFragment;
import ru.prinoto.stickman.tutorial.SeekBarHint;
import ru.prinoto.stickman.tutorial.TutorialEvent;
import ru.prinoto.stickman.units.FBFAnimation;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.SceneOps;
import ru.prinoto.stickman.units.SceneSize;
import ru.prinoto.stickman.units.SceneSizes;
import ru.prinoto.stickman.units.SpeechBubble;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.units.UnitsFactory;
import ru.prinoto.stickman.utils.AppRater2;
import ru.prinoto.stickman.utils.DialogUtils;
import ru.prinoto.stickman.utils.IntentConnections;
import ru.prinoto.stickman.widgets.ScreenFlash;
import ru.prinoto.stickman.widgets.SeekFramesBar;
import ru.prinoto.stickman.widgets.StickmanView;
import ru.prinoto.stickman.widgets.Tutorials;
import ru.prinoto.stickman.widgets.rangeops.VisualRangeOpsFragment;

/**
 * Serves as the single click listener for every toolbar and sidebar button, and implements
 * IRangeDialog through showRangeDialog.
 */
public class MainActivity2 extends BaseRoboActivity implements View.OnClickListener, IRangeDialog
{

	private static final String TAG = "MainActivity";

	/**
	 * Intent extra read at first layout: when true, MainTutorial is created and started. The
	 * play-from-hint path sets it back to false before recreating the activity.
	 */
	public static final String EXTRA_FIRST_LAUNCH = "first_launch";
	/**
	 * Intent extra checked at the end of onCreate; when true, playback starts at once with
	 * auto-exit and no-ads both set.
	 */
	public static final String EXTRA_LAUNCH_DEMO = "demo";

	/**
	 * Intent extra naming a background to load. It is read only when the scene is empty at first
	 * layout, and it is processed off the main thread.
	 */
	public static final String EXTRA_LOAD_BG = "load_bg";

	/**
	 * Carries the processed background string from the loader thread to the main-thread
	 * subscriber, which applies it to the current frame.
	 */
	public static final class BgReadyEvent {
		String bgString;
		public BgReadyEvent(String bgString) {
			this.bgString = bgString;
		}
		boolean isEmpty() {
			return TextUtils.isEmpty(bgString);
		}
	}

	/**
	 * Notifies that the selected unit changed. The subscriber refreshes widgets and, if the unit
	 * or scene panel is open, reopens the matching one. The name may be null.
	 */
	public static final class OnSelectUnitEvent {
		@Nullable
		String unitName;
		public OnSelectUnitEvent(String unitName) {
			this.unitName = unitName;
		}
		boolean isEmpty() {
			return TextUtils.isEmpty(unitName);
		}
	}

	/**
	 * Asks the activity to select a unit in the current frame by exact name. A null or empty name
	 * selects null, which clears the selection.
	 */
	public static final class DoSelectUnitEvent {
		@Nullable
		String unitName;
		public DoSelectUnitEvent(String unitName) {
			this.unitName = unitName;
		}
		boolean isEmpty() {
			return TextUtils.isEmpty(unitName);
		}
	}

	/**
	 * Carries no data; receiving it only runs updateWidgets.
	 */
	public static final class UpdateEvent { }

	@InjectView(R.id.fragment_cont)
	public FrameLayout mFragmentCont;
	/**
	 * The four embedded panels are looked up by layout id in onCreate and stored in mFragments
	 * under the tags items, unit, scene and frame.
	 */
	private ItemChooserFragment mItemsFragment;
	private UnitPropertiesFragment2 mPropsFragment;
	private PresentUnitsFragment mSceneFragment;
	private FrameOpsFragment mFrameOpsFragment;

	@InjectView(R.id.main_btn_frame)
	private Button mFrames;
	
	@InjectView(R.id.main_btn_insert)
	private Button mInsert;
	
	@InjectView(R.id.main_btn_play)
	private Button mAnimate;
	
	@InjectView(R.id.main_btn_undo)
	private Button mUndoBtn;
	
	@InjectView(R.id.main_btn_props)
	private Button mEdit;

	@InjectView(R.id.main_sidebar_bg)
	private Button mBackground;
	
	@InjectView(R.id.main_sidebar_constr)
	public Button mSidebarConstr;

	@InjectView(R.id.main_sidebar_audio)
	private Button mAddAudio;
	
	@InjectView(R.id.main_sidebar_props)
	public Button mSidebarSceneProps;
	
	@InjectView(R.id.main_sidebar_varspeeds)
	private Button mVarSpeeds;
	
	@InjectView(R.id.main_sidebar_share)
	public Button mSidebarStepShare;
	
	@InjectView(R.id.main_sidebar_save)
	public Button mSidebarSave;
	
	@InjectView(R.id.main_sidebar_settings)
	public Button mSidebarSettings;
	
	@InjectView(R.id.main_sidebar_tutorials)
	public Button mHelp;

	@InjectView(R.id.main_sidebar_camera)
	public Button mCamera;
	
	@InjectView(R.id.main_btn_nav)
	private ImageButton mNavBtn;
	
	@InjectView(R.id.controls)
	LinearLayout mControls;
	
	@InjectView(R.id.drawer_layout)
	public DrawerLayout mDrawerLayout;
	
	@InjectView(R.id.btn_fwd)
	private ImageButton mNextFrame;
	
	@InjectView(R.id.btn_back)
	private ImageButton mPrevFrame;
	
	@InjectView(R.id.frame_seekbar)
	private SeekFramesBar mSeekBar;

	@InjectView(R.id.scr_flash)
	public ScreenFlash mFlash;

	@InjectView(R.id.scene_view)
	public StickmanView mStickmanView;

	@InjectView(R.id.seekbar_margin)
	public View mFramesContainer;

	@InjectView(R.id.fs_hint)
    public FullscreenHint mFullscreenHint;

	/**
	 * Non-null only after first layout with EXTRA_FIRST_LAUNCH set; isTutorial is just this null
	 * test. It switches play to onboarding mode and changes back-key handling.
	 */
	private MainTutorial mTutorial; 

	private SharedPreferences mPrefs;
	/**
	 * Created in onCreate before scheduleUpdateControls registers it; it unregisters itself on its
	 * first callback.
	 */
	private GlobalLayoutListener mListener;

	private SceneManager mSceneManager = SceneManager.getInstance();
	/**
	 * Taken from the manager when the activity object is built. onSceneLoaded re-reads it, and
	 * every other method works on this reference.
	 */
	private Scene mCurrentScene = mSceneManager.getCurrentScene();

	/**
	 * Tag-to-fragment map. HashMap iteration order is unspecified, so getShownFragment relies on
	 * at most one fragment being unhidden at a time.
	 */
	Map<String, Fragment> mFragments = new HashMap<>();
	
	/**
	 * When true, first layout sizes the scene to the screen and fits existing content, and play
	 * runs in onboarding mode.
	 */
	private boolean mOnboardingMode = false;

	/**
	 * Two-element {start, end} frame index pair for partial playback. The first long press on play
	 * creates it, and the range dialog callback overwrites both entries.
	 */
	private int[] mLastPartialAnimationRange;

	/**
	 * Shown while an embedded background is processed; the BgReadyEvent handler dismisses it.
	 */
	ProgressDialog mProgressDialog;
	
	private void flashActiveFrame(boolean add) {
		mFlash.setVisibility(View.VISIBLE);
		int[] pos = mSeekBar.activePointPosition();
		// The flash is centred on the seek bar's active point: blue after a frame is added, red
		// before one is removed.
		mFlash.start(pos[0], pos[1], add ? ScreenFlash.TYPE.BLUE : ScreenFlash.TYPE.RED);
	}
	
	private void flashView(View butt) {
		mFlash.setVisibility(View.VISIBLE);
		int[] location = new int[2];
		butt.getLocationOnScreen(location);
		// Converts the view's top-left screen position to its centre, e.g. a 80 x 40 view at (100,
		// 400) flashes at (140, 420).
		location[0] += butt.getWidth()/2;
		location[1] += butt.getHeight()/2;
		mFlash.start(location[0], location[1], ScreenFlash.TYPE.ORANGE);
	}
	
	private Frame frame() {
		// Re-read on each call, so it always follows the scene's current index.
		return mCurrentScene.currentFrame();
	}
	
	private void framesWarning() {
		// Shown when the scene refuses another frame; its only button opens Settings, where the
		// frame limit is presumably set.
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setMessage(R.string.infinite_frames_warn);
		b.setPositiveButton(R.string.settings, (dialog, which) -> {
			Intent i = new Intent(MainActivity2.this, Settings.class);
			MainActivity2.this.startActivity(i);
		});
		b.create().show();
	}
	
	/**
	 * Reverse lookup by identity over mFragments. Null, or a fragment not in the map, yields an
	 * empty string, which matches no tag the callers test for.
	 */
	private String getFragmentTag(Fragment fragment) {
		if (fragment == null) return "";
		for (String tag: mFragments.keySet()) {
			if (mFragments.get(tag) == fragment) {
				return tag;
			}
		}
		return "";
	}

	/**
	 * Called every time a panel is shown, so it always works on current data. The item chooser
	 * gets the scene centre by integer division, e.g. a 601 x 400 scene gives (300, 200).
	 */
	private void initFragment(Fragment fragment) {
		if (fragment instanceof ItemChooserFragment) {
            UPoint position = new UPoint(mCurrentScene.mSize.w / 2,  mCurrentScene.mSize.h / 2);
            ((ItemChooserFragment) fragment).init(position);
		} else if (fragment instanceof UnitPropertiesFragment2) {
			((UnitPropertiesFragment2)fragment).init(mStickmanView, mStickmanView.getActiveUnit());
		} else if (fragment instanceof PresentUnitsFragment) {
			((PresentUnitsFragment)fragment).init(mCurrentScene);
		} else if (fragment instanceof FrameOpsFragment) {
			((FrameOpsFragment)fragment).init(mStickmanView);
		}
	}
	
	private boolean isTutorial() {
		return mTutorial != null;
	}
	
	private void onSavedSuccess(String name) {
		// Records the saved name as lastSaved and sends a local action_saved broadcast, so
		// registered receivers learn of the save.
		mPrefs.edit()
				.putString("lastSaved", name)
				.apply();

        Intent i = new Intent("action_saved");
        LocalBroadcastManager.getInstance(getApplication()).sendBroadcast(i);
		
		Toast.makeText(this, getString(R.string.scene_was_saved_as) + "  " + name, Toast.LENGTH_SHORT).show();
		Analytics2.userData().addScenesCreated();
		Analytics2.event("scene_saved", true);

		// The backup prompt is considered only when the rate dialog was not offered, so one save
		// never triggers both. It also needs collectBackupInfo to report many scenes, and oneShot
		// is keyed by backupAd.
		if (!AppRater2.maybeOffer(this)) {
			Backup.BackupInfo info = new Backup.BackupInfo();
			Backup.collectBackupInfo(info);
			if (info.isMany()) {
				DialogUtils.oneShot(this, "backupAd", () -> {
					BackupUI.showBackupAd(MainActivity2.this, true, info);
					Analytics2.event("backupAd_show");
				});
			}
		}
	}
	
	private void onSceneLoaded() {
		// Re-reads the current scene and binds the seek bar and view to it before refreshing
		// widgets. It then records the current frame in the undo manager as the starting undo
		// point.
		mCurrentScene = mSceneManager.getCurrentScene();
		mSeekBar.setScene(mCurrentScene);
		mStickmanView.setScene(mCurrentScene);
		updateWidgets();
		mCurrentScene.getUndoManager().addUndoFrame(frame());
	}
	
	
	private void scheduleUpdateControls() {
	    // View sizes are known only after layout, so sizing is deferred to mListener. If the
	    // observer is no longer alive, nothing is registered and the layout work never runs.
	    View root = findViewById(android.R.id.content);
	    ViewTreeObserver observer = root.getViewTreeObserver();
	    if (observer.isAlive()) {
	        observer.addOnGlobalLayoutListener(mListener);
	    }
	}
	
	private void setListeners() {
		mNextFrame.setOnClickListener(this);
		mPrevFrame.setOnClickListener(this);
		mUndoBtn.setOnClickListener(this);
		mInsert.setOnClickListener(this);
		mAnimate.setOnClickListener(this);
		mEdit.setOnClickListener(this);
		mNavBtn.setOnClickListener(this);
		mFrames.setOnClickListener(this);
		
		// Button extends TextView, so all ten sidebar buttons share one array and the activity's
		// onClick.
		TextView[] sidebarBtns = new TextView[] {
				mSidebarSave,
				mSidebarSceneProps,
				mSidebarSettings,
				mSidebarStepShare,
				mAddAudio,
				mBackground,
				mVarSpeeds,
                mSidebarConstr,
				mHelp,
				mCamera};
		for (TextView btn: sidebarBtns) {
			btn.setOnClickListener(this);
		}
		
		// The audio entry is hidden entirely on Amazon builds.
		mAddAudio.setVisibility(BuildType.isAmazon() ? View.GONE : View.VISIBLE);

		// A long press opens the range dialog in partial-play mode. With fewer than 3 frames a
		// warning toast is shown, but the dialog call still follows; showRangeDialog itself
		// refuses scenes with fewer than 2 frames.
		mAnimate.setOnLongClickListener(v -> {
            if (mCurrentScene.getFramesNumber() < 3) {
				showAnimationWarning();
			}
			int max = mCurrentScene.getFramesNumber() - 1;

			if (mLastPartialAnimationRange == null) {
				mLastPartialAnimationRange = new int[] {0, max};
			}

			// Clamps the remembered range to the current scene. With 5 frames max is 4: a stored
			// {2, 6} becomes start 2, end 4. A stored start of 4 resets to 0 because 4 >= 4.
			int start = mLastPartialAnimationRange[0] >= max ? 0 : mLastPartialAnimationRange[0];
			int end = mLastPartialAnimationRange[1] > max ? max : mLastPartialAnimationRange[1];

			Bundle args = new Bundle();
			args.putBoolean("partialPlay", true);
			args.putInt("start", start);
			args.putInt("end", end);
			showRangeDialog(mCurrentScene, args);

			// Returning true reports the long press as consumed.
			return true;
		});

		
		// Only user drags move the scene. Programmatic seek-bar updates return early, so
		// setActiveFrameIndex and refresh do not re-enter this path.
		mSeekBar.setOnSeekListener((sb, frame, fromUser) -> {
			if (!fromUser) return;
			
			int oldIndex = mCurrentScene.getCurrentIndex();
			mCurrentScene.setFrame(frame);
			mStickmanView.onFrameChanged(oldIndex, frame);
			updateWidgets();
			
			if (mFrameOpsFragment != null) {
				mFrameOpsFragment.updateUI();
			}
		});
	}
	
	private void setVarSpeeds() {
		// Opens the same player activity as playback, with the varspeeds flag set instead of a
		// play range.
		Intent i = new Intent(this, FullPreviewOld.class);
		i.putExtra("varspeeds", true);
		startActivity(i);
	}
	
	/**
	 * Hiding is a no-op unless this fragment is the one shown; in that case every panel is hidden.
	 * Showing makes it the only visible panel, re-initialises it and shows the container.
	 */
	private void showEmbeddedFragment(Fragment fragment, boolean show) {
		if (!show) {
			if (getShownFragment() == fragment) {
				hideAllFragments();
			}
			return;
		}
		
		showSingleFragment(fragment);
		initFragment(fragment);
		mFragmentCont.setVisibility(View.VISIBLE);
	}
	
	private void startPlay(boolean autoExit, boolean demo) {
		// Plays the whole scene, from index 0 to framesNumber - 1.
		startPlay(autoExit, demo, 0, mCurrentScene.getFramesNumber()-1);
	}

	/**
	 * start and end are inclusive frame indices handed to the player as start_index and end_index;
	 * demo maps to the no_ads extra.
	 */
	private void startPlay(boolean autoExit, boolean demo, int start, int end) {
		Intent i = new Intent(this, FullPreviewOld.class);
		i.putExtra("autoexit", autoExit);
		i.putExtra("no_ads", demo);
		i.putExtra("start_index", start);
		i.putExtra("end_index", end);
		startActivity(i);
	}

	public void addFrame() {
		// addFrame returns false when no frame may be added, and the settings warning is shown
		// instead. On success, the current index after the add is passed as both old and new
		// index.
		if (mCurrentScene.addFrame()) {
			int oldIndex = mCurrentScene.getCurrentIndex();
			mStickmanView.onFrameChanged(oldIndex, oldIndex);
			mSeekBar.updateFrames();
			flashActiveFrame(true);
		} else {
			framesWarning();
		}
	}

	public void addSound() {
		// Sound editing needs at least 2 frames. The locked unit is cleared, and the sound
		// activity starts after a 150 ms delay, with mStartAnimOrientation set to 1 only around
		// that startActivity call.
		if (mCurrentScene.getFramesNumber() < 2) {
			showAnimationWarning();
		} else {
			mCurrentScene.lockedUnit().clear();
			new Handler().postDelayed(() -> {
				mStartAnimOrientation = 1;
				startActivity(new Intent(this, SoundMakerActivity.class));
				mStartAnimOrientation = 0;
			}, 150);

		}
	}

	public void copyFrame() {
		// Copies the current frame into the manager's buffer; pasteFrame later checks
		// hasFrameToPaste before using it.
		mSceneManager.copyFrameIntoBuffer(frame());
		Toast.makeText(this, R.string.frame_into_buffer, Toast.LENGTH_SHORT).show();
	}

	public void deleteFrame() {
		if (mSceneManager.canDelete()) {
			// The flash runs before removal, so it marks the seek bar position of the frame being
			// deleted. View and seek bar are then updated for the index the scene settles on.
			flashActiveFrame(false);
			mCurrentScene.removeCurrentFrame();
			mSeekBar.updateFrames();
			int pos = mCurrentScene.getCurrentIndex();
			mStickmanView.onFrameChanged(pos, pos);
		}
	}

	public void editCustomItem(Unit unit) {
		// Opens the item editor for the unit's manifest entry. Request code 42 is the one
		// onActivityResult handles.
		String path = Manifest.getInstance().findItemByFullName(unit.getName()).getFullPath();
		Intent i = IntentConnections.itemsEditor(this, unit.getName(), path);
		startActivityForResult(i, 42);
	}

    public Fragment getFragment(String fragmentTag) {
        return mFragments.get(fragmentTag);
    }
	
	Fragment getShownFragment() {
		// A GONE container means nothing is shown, even if a fragment is not hidden. Otherwise it
		// returns the first unhidden fragment in map order, which is the only one while
		// showSingleFragment's invariant holds.
		if (mFragmentCont.getVisibility() == View.GONE) return null;
		for (String tag: mFragments.keySet()) {
				Fragment f = mFragments.get(tag);
				if (null != f && !f.isHidden()) {
					return f;
				}
		}
		return null;
	}

	public void hideAllFragments() {
		// Hides the container and every registered panel, then closes the properties panel and
		// clears all three toolbar toggles. mPropsFragment must already be set by onCreate.
		mFragmentCont.setVisibility(View.GONE);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		for (String tag: mFragments.keySet()) {
			Fragment f = mFragments.get(tag);
			if (null != f) {
				transaction.hide(f);
			}
		}
		transaction.commit();

		mPropsFragment.onClose();
		mEdit.setActivated(false);
		mFrames.setActivated(false);
		mInsert.setActivated(false);
	}

	public void insertItem() {
		// Toggles the item chooser and marks the insert button active only when the chooser ended
		// up shown.
		boolean isShown = toggleEmbeddedFragment(getFragment("items"));
		mEdit.setActivated(false);
		mFrames.setActivated(false);
		mInsert.setActivated(isShown);
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A non-OK result returns before reaching super, for every request code.
        if (resultCode != RESULT_OK) return;

        if (requestCode == 42) {
            String fullName = data.getStringExtra("edited_bm");
            mCurrentScene.reloadAssetsForUnit(fullName);
            // The editor returns the item's full name. Instances in frames are matched under the
            // same name with the "@:" prefix, and each match in every frame has its layers
            // re-sorted after the assets are reloaded.
            String genericName = "@:" + fullName;
            for (Frame f: mCurrentScene.getFrames()) {
                for (Unit u: f.findInstancesOfUnitByName(genericName)) {
                    u.sortByLayer();
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
	public void onClick(View arg0)
	{
		// Each branch only starts its action; the shared updateWidgets call after the switch
		// refreshes the view, seek bar and button states for every click.
		switch(arg0.getId()) {
		case R.id.main_btn_insert:
            insertItem();
			break;
			
		case R.id.btn_fwd:
			// Going forward from the last frame appends a new one. pos-1 is reported as the old
			// index and pos as the new one, and a refused add shows the frames warning.
			if (mCurrentScene.isEnd()) {
				if (mCurrentScene.addFrame()) {
					mSeekBar.updateFrames();
					int pos = mCurrentScene.getCurrentIndex();
					mStickmanView.onFrameChanged(pos-1, pos);
					flashActiveFrame(true);
				} else {
					framesWarning();
				}
			} else {
				int pos = mCurrentScene.getCurrentIndex();
				mCurrentScene.showNext();
				mStickmanView.onFrameChanged(pos, mCurrentScene.getCurrentIndex());
				if (isTutorial()) {
					mTutorial.onNextFrame(mCurrentScene);
				}
			}
			break;
			
		case R.id.btn_back:
			int oldPos =  mCurrentScene.getCurrentIndex();
			// showPrevious returns false at the first frame, and then the view is not told of a
			// change.
			if (mCurrentScene.showPrevious()) {
				mStickmanView.onFrameChanged(oldPos, mCurrentScene.getCurrentIndex());
			}
			break;
		
		case R.id.main_btn_play:
		{
			// Playback needs at least 2 frames. Onboarding playback, from a hint, onboarding mode
			// or the tutorial, auto-exits and has no ads.
			if (mCurrentScene.getFramesNumber() < 2) {
				showAnimationWarning();
			} else {
				// The passed_from_hint tag is set on the button elsewhere to mark a click made
				// through the hint. It is cleared right after use, so the next normal click is not
				// mistaken for one.
				boolean fromHint = "passed_from_hint".equals(arg0.getTag());

				boolean onboarding = fromHint || mOnboardingMode || isTutorial();
				startPlay(onboarding, onboarding);
				arg0.setTag(null);

				if (fromHint) {
					// One second after playback starts, the simple tutorial is marked finished and
					// the first-launch extra is cleared. The activity is then recreated, so the
					// next first layout does not start the tutorial again.
					new Handler().postDelayed(() -> {
						Analytics2.event("simple_tutorial_finished");
						PrefUtils.writeBoolean("simple_tutorial", true);
						getIntent().putExtra(EXTRA_FIRST_LAUNCH, false);
						recreate();
						}, 1000);
				} else {
                    SceneManager.getInstance().autosave(false);
                }
			}
		}
		break;
			
		case R.id.main_btn_props:
		{
			// Toggles the properties area. If either the unit or the scene panel is open,
			// everything is hidden; otherwise showProps picks the panel that fits the current
			// selection.
			String curFrTag = getFragmentTag(getShownFragment());
			if ("unit".equals(curFrTag) || "scene".equals(curFrTag)) {
				hideAllFragments();
				mEdit.setActivated(false);
				mFrames.setActivated(false);
				mInsert.setActivated(false);
			} else {
				showProps();
				mEdit.setActivated(true);
				mFrames.setActivated(false);
				mInsert.setActivated(false);
			}
			mSeekBar.updateFrames();
		}
		break;
			
		case R.id.main_btn_nav:
			mDrawerLayout.openDrawer(Gravity.LEFT);
			break;
			
		case R.id.main_sidebar_bg:
			mDrawerLayout.closeDrawer(Gravity.LEFT);
			setBackground();
			break;

        case R.id.main_sidebar_camera:
            mDrawerLayout.closeDrawer(Gravity.LEFT);
            setCamera();
            break;
            
		case R.id.main_sidebar_audio:
			mDrawerLayout.closeDrawer(Gravity.LEFT);
			addSound();
			break;
			
		case R.id.main_sidebar_save:
			save();
			break;
			
		case R.id.main_sidebar_props:
			showScenePropsDialog();
			break;
			
		case R.id.main_sidebar_settings:
			Intent i1 = new Intent(MainActivity2.this, Settings.class);
			startActivity(i1);
			break;
			
		case R.id.main_sidebar_share:
			share();
			hideAllFragments();
			break;
			
		case R.id.main_sidebar_tutorials:
			Tutorials.showDialog(this);
			break;
	
		case R.id.main_sidebar_varspeeds:
			if (mCurrentScene.getFramesNumber() < 2) {
				showAnimationWarning();
			} else {
				mDrawerLayout.closeDrawer(Gravity.LEFT);
				setVarSpeeds();
			}
			break;
		
		case R.id.main_btn_frame:
		{
			// Toggles the frame-operations panel and sets the frame button active only while it is
			// shown.
			String curFrTag = getFragmentTag(getShownFragment());
			if ("frame".equals(curFrTag)) {
				showEmbeddedFragment(mFrameOpsFragment, false);
				mEdit.setActivated(false);
				mFrames.setActivated(false);
				mInsert.setActivated(false);
			} else {
				showEmbeddedFragment(mFrameOpsFragment, true);
				mEdit.setActivated(false);
				mFrames.setActivated(true);
				mInsert.setActivated(false);
			}
		}
		break;
		
		case R.id.main_btn_undo:
		{
			// The selected unit is captured before undo and reselected by name afterwards, so the
			// selection follows the unit with that name in the restored frame. An open properties
			// panel is refreshed as well.
			Unit u = frame().getSelected();
			mCurrentScene.getUndoManager().undo();
			if (getShownFragment() == mPropsFragment) mPropsFragment.updateUI();
			if (u != null) mStickmanView.selectByName(u.getName());
			break;
		}
		
		case R.id.main_sidebar_constr:
			startActivity(IntentConnections.itemsEditor(this));
		break;
		}
		
		updateWidgets();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Order matters: the layout must be set before the scene is bound to injected views, and
		// the fragments must be registered before hideAllFragments or insertItem touch them.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SceneManager.getInstance().onEditorOpened();
		onSceneLoaded();
		setListeners();
		registerForContextMenu(mStickmanView);
				
		Fragment itemsFr = getSupportFragmentManager().findFragmentById(R.id.items_fragment);
		if (itemsFr != null) {
			mItemsFragment = (ItemChooserFragment) itemsFr;
		}

		Fragment propsFr = getSupportFragmentManager().findFragmentById(R.id.props_fragment);
		if (propsFr != null) {
			mPropsFragment = (UnitPropertiesFragment2) propsFr;
		}

		Fragment sceneFr = getSupportFragmentManager().findFragmentById(R.id.scene_fragment);
		if (sceneFr != null) {
			mSceneFragment = (PresentUnitsFragment) sceneFr;
		}

		Fragment frameOpsFr = getSupportFragmentManager().findFragmentById(R.id.frame_ops_fragment);
		if (frameOpsFr != null) {
			mFrameOpsFragment = (FrameOpsFragment) frameOpsFr;
		}

		mFragments.put("items", mItemsFragment);
		mFragments.put("unit", mPropsFragment);
		mFragments.put("scene", mSceneFragment);
		mFragments.put("frame", mFrameOpsFragment);

        // Created before the layout listener is registered, because the first layout may show it
        // while a background loads.
        mProgressDialog = new ProgressDialog(this);
		
		mListener = new GlobalLayoutListener();
		scheduleUpdateControls();

        // On a tablet, an empty scene opens with the item chooser; in every other case all panels
        // start hidden.
        if (EnvUtils.isTablet() && mCurrentScene.isEmpty()) {
        	insertItem();
		} else {
			hideAllFragments();
		}

		if (getIntent().getBooleanExtra(EXTRA_LAUNCH_DEMO, false)) {
			startPlay(true, true);
		}

        mFullscreenHint.mDoNotShow.setText(R.string.do_not_show_tutorial);
        mFullscreenHint.mDoNotShow.setOnClickListener(v -> {
            mFullscreenHint.setVisibility(View.GONE);
            TipsList.turnOff();
        });
		
		// Moves the scene to its start after all set-up has run.
		mCurrentScene.ffToStart();
		Analytics.screenView("main");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is handled in priority order: tutorial skip, open hint, open drawer, the
		// chooser's or props panel's own back handling, any other open panel, then a close
		// confirmation for scenes of more than 3 frames. Anything left goes to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isTutorial()) {
				Analytics2.event("simple_tutorial_skipped");
				PrefUtils.writeBoolean("simple_tutorial", false);
				return super.onKeyDown(keyCode, event);
			} else if (mFullscreenHint.getVisibility() == View.VISIBLE) {
				mFullscreenHint.setVisibility(View.GONE);
				return true;
			} else if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
				mDrawerLayout.closeDrawer(Gravity.LEFT);
				return true;
			} else if (mItemsFragment == getShownFragment() && 
					mItemsFragment.onBackPressed()) {
				return true;
			} else if (mPropsFragment == getShownFragment() && 
					mPropsFragment.onBackPressed()) {
				return true;
			} else if (getShownFragment() != null) {
				hideAllFragments();
				return true;
			} else if (mCurrentScene.getFramesNumber() > 3 &&
					CommonDialog.askClosingConfirmation2(this, "askCloseMain")) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	@SuppressLint("MissingSuperCall")
	protected void onSaveInstanceState(Bundle state) {
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		updateWidgets();
	}

	@Override
	protected void onStart() {
		// Clears the selected frame range and syncs the view's selection with the frame before
		// registering for events. Events are received only until onStop unregisters.
		super.onStart();
		
		mCurrentScene.selectedRange().clear();
		updateWidgets();

        mStickmanView.selectUnit(frame().getSelected());

        EventBus.getDefault().register(this);
	}

	@Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// Full-screen mode is reapplied on every focus change, but only when the setting is on.
		if (StickmanApp.getSettings().mFullScreen) {
			UIUtils.makeFullScreen(hasFocus, this);
		}
	}

	public void pasteFrame() {
		// Does nothing when the buffer is empty. Otherwise the view is refreshed in place at the
		// resulting current index and a blue flash marks it.
		if (!SceneManager.getInstance().hasFrameToPaste()) return;

		SceneManager.getInstance().pasteFrameIntoScene(mCurrentScene);
		int pos = mCurrentScene.getCurrentIndex();
		mStickmanView.onFrameChanged(pos, pos);
		updateWidgets();
		flashActiveFrame(true);
	}

	public void pasteUnit() {
		// Does nothing when nothing is buffered; otherwise the buffered unit is pasted into every
		// frame of the selected range.
		if (!SceneManager.getInstance().hasUnitToPaste()) return;
		
		for (Frame fr: mCurrentScene.selectedRange().frames()) {
			SceneManager.getInstance().pasteUnitIntoFrame(fr);
		}
		updateWidgets();
	}
	
	protected void save() {
		// The dialog is prefilled with the last name the scene was saved under, or with a
		// generated name if it has not been saved.
		final String defaultName = null != mCurrentScene.mLastSavedName ? mCurrentScene.mLastSavedName : SceneManager.generateSaveName();
		CommonDialog.askForInput2(this, getString(R.string.saving_file), defaultName, s -> {
			// The validator returns an error message for a name FileUtils rejects and null to
			// accept it.
			if (!FileUtils.isGoodFileName(s)) return getString(com.lansatro.commons.R.string.illegal_symbols);
			return null;
		}, s -> {
			try {
				// Name and creation time are written into the scene before doSave, so they are
				// stored in the saved file. Any exception is reported, a toast is shown and false
				// is returned instead of true.
				mCurrentScene.mLastSavedName = s;
				mCurrentScene.mMetadata.mName = s;
				mCurrentScene.mMetadata.mCreatedAt = System.currentTimeMillis();
				SceneManager.doSave(s, this);
				onSavedSuccess(s);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				DevTools.sendStacktrace(this, e);
				Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
				return false;
			}
		});
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(BgReadyEvent event) {
		// Runs on the main thread although the event is posted from the loader thread. It
		// dismisses the progress dialog and applies the background to the current frame before the
		// viewport is recalculated.
		if (mProgressDialog.isShowing()) mProgressDialog.dismiss();
		frame().setBg(event.bgString);
		BackgroundUtils.sAsyncThumbsCache.get(event.bgString);
		mStickmanView.updateViewportProps();
		mStickmanView.invalidate();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(DoSelectUnitEvent event) {
		// A null or empty name leaves u null, so the view deselects.
		Unit u = null;
		if (!event.isEmpty()) {
			u = frame().findUnitByExactName(event.unitName);
		}
		mStickmanView.selectUnit(u);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnSelectUnitEvent event) {
		// If the unit or scene panel is open, showProps reopens whichever one matches the new
		// selection.
		updateWidgets();

		String tag = getFragmentTag(getShownFragment());
		if ("unit".equals(tag) || "scene".equals(tag)) {
			showProps();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(UpdateEvent event) {
		updateWidgets();
    }

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(TutorialEvent event) {
		// Only tutorial id 0 is handled; it shows the seek-bar hint.
		if (event.tutorialId == 0) {
			new SeekBarHint().setup(mSeekBar).show(this);
        }
    }

	public void setBackground() {
		Intent i = new Intent(MainActivity2.this, BgAnimatorActivity2.class);
		// mStartAnimOrientation is 1 only for the duration of this startActivity call, as in
		// setCamera and addSound.
		mStartAnimOrientation = 1;
		startActivity(i);
		mStartAnimOrientation = 0;
	}

    public void setCamera() {
        Intent i = new Intent(this, CameraAnimatorActivity.class);
        mStartAnimOrientation = 1;
        startActivity(i);
        mStartAnimOrientation = 0;
    }
	
	public void share() {
		// Exactly one frame only shows the warning. The tag check keeps a second share dialog from
		// stacking on one that is already open.
		if (mCurrentScene.getFramesNumber() == 1) {
			showAnimationWarning();
			return;
		}
		
		if (getSupportFragmentManager().findFragmentByTag("share") == null) {
			ShareFragment.newInstance().show(getSupportFragmentManager(), "share");
		}
	}
	
	void showAnimationWarning() {
		Toast.makeText(this, R.string.warning_add_more_frames, Toast.LENGTH_SHORT).show();
	}
	
	public void showProps() {
		// The scene panel is shown when no unit is active and the unit panel otherwise; the edit
		// toggle is set active in both cases.
		if (mStickmanView.getActiveUnit() == null) {
			showEmbeddedFragment(mSceneFragment, true);
		} else {
			showEmbeddedFragment(mPropsFragment, true);
		}
		mEdit.setActivated(true);
		mFrames.setActivated(false);
		mInsert.setActivated(false);
	}

	@Override
	public void showRangeDialog(Scene scene, Bundle args) {
		// Returns early when a range dialog is already open or the scene has fewer than 2 frames.
		// Otherwise args pick one of three modes: unit animation, partial play, or frame
		// selection.
		if (getSupportFragmentManager().findFragmentByTag("range") != null) return;
		if (mCurrentScene.getFramesNumber() < 2) return;

		VisualRangeOpsFragment f = new VisualRangeOpsFragment();

		// start perform animation
		if (args != null && args.containsKey("animation")) {
			// A -1 start or end means open-ended. With 8 frames, startFrame -1 and endFrame 5 give
			// {0, 5}, and both -1 give {0, 7}. The chosen range is written back into the animation
			// and broadcast as unit_animation_range.
			FBFAnimation a = StickmanApp.sGson.fromJson(args.getString("animation"), FBFAnimation.class);
			final int[] selectedRange = new int[] {
					a.startFrame == -1 ? 0 : a.startFrame,
					a.endFrame == -1 ? scene.getFramesNumber() - 1 : a.endFrame};
			final FBFAnimation fAnim = a;

			f.setup(mCurrentScene, getString(R.string.range_unit_frames), "fbf");
			f.setCallback((start, end) -> {
				fAnim.startFrame = start;
				fAnim.endFrame = end;
				Intent perform = new Intent("unit_animation_range");
				perform.putExtra("animation", fAnim.toString());
				LocalBroadcastManager.getInstance(MainActivity2.this).sendBroadcast(perform);
				f.dismiss();
			});
			f.setInitialRange(selectedRange[0], selectedRange[1], scene.getFramesNumber());

			// partial play
		} else if (args != null && args.containsKey("partialPlay")) {
			// The args come from the play button's long press, which creates
			// mLastPartialAnimationRange before calling here. The callback can therefore store the
			// chosen range in it after starting playback.
			int max = scene.getFramesNumber();
			f.setup(mCurrentScene, getString(R.string.range_part), "play");
			f.setCallback((start, end) -> {
					MainActivity2.this.startPlay(false, false, start, end);
					mLastPartialAnimationRange[0] = start;
					mLastPartialAnimationRange[1] = end;
					f.dismiss();
			});
			f.setInitialRange(args.getInt("start", 0), args.getInt("end", max), max);

			// global range
		} else {
			// The chosen range becomes the scene's selection and the current index moves to its
			// start.
			f.setup(mCurrentScene, getString(R.string.range_bw_frames), "select");
			f.setCallback((start, end) -> {
				scene.selectedRange().set(start, end);
				scene.setCurrentIndex(start);
				updateWidgets();
				f.dismiss();
			});

			Scene.SelectedRange selectedRange = scene.selectedRange();
			if (selectedRange.isEmpty()) {
				// With no selection yet, the initial range is built by pad around the current
				// index with 10.
				int[] range = selectedRange.pad(scene.getCurrentIndex(), 10);
				f.setInitialRange(range[0], range[1]);
			} else {
				f.setInitialRange(selectedRange.start, selectedRange.end);
			}
		}

		f.show(getSupportFragmentManager(), "range");
	}

	void showScenePropsDialog()
	{
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		if (EnvUtils.isTablet()) b.setTitle(getString(R.string.edit_scene));
		View content = LayoutInflater.from(this).inflate(R.layout.scene_props_dialog, null);
		
		// ids of the scene sizes offered in the spinner
		final int[] mSizes = new int[] { 9, 7, 6, 5, 8, 10 };
		// The size adapter stays empty: getCount and getItem are overridden to read from mSizes,
		// so positions map straight to the ids in that array.
		final Spinner s = (Spinner) content.findViewById(R.id.scene_props_size);
		final ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(this, android.R.layout.simple_spinner_item) {				
			private View initView(int position, View convertView) {
				if (convertView == null)
				{			
					convertView = View.inflate(getContext(), android.R.layout.simple_list_item_2, null);
				}
				SceneSize size = SceneSizes.findById(getItem(position));
				((TextView)convertView.findViewById(android.R.id.text1))
					.setText(getResources().getString(R.string.scene_size));
				((TextView)convertView.findViewById(android.R.id.text2))
					.setText(size.mName);
				return convertView;
			}
			
			@Override
			public int getCount() {
				return mSizes.length;
			}
			
			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				SceneSize size = SceneSizes.findById(getItem(position));

				View v = super.getDropDownView(position, convertView, parent);
				String item1 = String.format(Locale.getDefault(), "%s (%d x %d)", size.mName, size.w, size.h);
				((TextView)v.findViewById(android.R.id.text1)).setText(item1);
				return v;
			}

			@Override
			public Integer getItem(int position) {
				return mSizes[position];
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return initView(position, convertView);
			}
		};
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		s.setAdapter(adapter);
		// Starts at position 0 without animation, then moves to the entry whose id matches the
		// scene's size. If no id matches, position 0 stays selected.
		s.setSelection(0, false);
		for (int ii=0; ii<mSizes.length; ii++) {
			if (mSizes[ii] == mCurrentScene.mSize.id) {
				s.setSelection(ii);
			}
		}
			
		final Spinner s1 = (Spinner) content.findViewById(R.id.scene_props_speed);
		// This adapter holds positions 0 to n-1 into INTERFRAMES_NUMBER and mSpeedNames, so item
		// ii is shown with mSpeedNames[ii].
		final ArrayAdapter<Integer> adapter1 = new ArrayAdapter<Integer>(this, android.R.layout.simple_spinner_item) {
			
			private View initView(int position, View convertView) {
				if (convertView == null)
				{
					convertView = View.inflate(getContext(), android.R.layout.simple_list_item_2, null);
				}
				final String item = StickmanApp.getSettings().mSpeedNames[position];
				((TextView)convertView.findViewById(android.R.id.text1))
					.setText(getResources().getString(R.string.scene_sp));
				((TextView)convertView.findViewById(android.R.id.text2))
					.setText(item);
				return convertView;
			}

			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				final int num = StickmanApp.getSettings().INTERFRAMES_NUMBER[position];
				final String item = StickmanApp.getSettings().mSpeedNames[position];
				View v = super.getDropDownView(position, convertView, parent);
				((TextView)v.findViewById(android.R.id.text1)).setText(item);
				return v;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return initView(position, convertView);
			}
		};
		for (int ii=0; ii<StickmanApp.getSettings().INTERFRAMES_NUMBER.length; ii++) {
			adapter1.add(ii);
		}
		
		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		s1.setAdapter(adapter1);
		// Preselects the speed whose interframe count equals the scene's current one.
		for (int ii=0; ii<StickmanApp.getSettings().INTERFRAMES_NUMBER.length; ii++) {
			if (StickmanApp.getSettings().INTERFRAMES_NUMBER[ii] == mCurrentScene.mInterframesNum) {
				s1.setSelection(ii);
			}
		}

		b.setView(content);
		b.setPositiveButton(getString(android.R.string.ok), (dialog, which) -> {
			// Size and speed are applied only on OK. The speed spinner's selected index is mapped
			// back through INTERFRAMES_NUMBER, and the viewport is then recalculated for the new
			// size.
			mCurrentScene.mSize = SceneSizes.findById((Integer) s.getSelectedItem());

			mCurrentScene.mInterframesNum = StickmanApp.getSettings().INTERFRAMES_NUMBER[(Integer) s1.getSelectedItem()];

			updateWidgets();
			mStickmanView.updateViewportProps();
		});
		
		b.setNegativeButton(getString(android.R.string.cancel), (dialog, which) -> {
			// do nothing
		});
		
		b.create().show();
	}	
	
	/**
	 * Makes only 1 fragment visible
	 * @param fragment - fragment to show
	 */
	void showSingleFragment(Fragment fragment) {
		mFragmentCont.setVisibility(View.VISIBLE);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		for (String tag: mFragments.keySet()) {
			Fragment f1 = mFragments.get(tag);
			if (null != f1) {
				if (f1 == fragment) continue;
				transaction.hide(f1);
			}
		}
	    // The requested fragment is shown even if it is not in mFragments. commitAllowingStateLoss
	    // lets the transaction commit even after state has been saved.
	    transaction.show(fragment);
	    transaction.commitAllowingStateLoss();
	}
	
	/**
	 * Hides the fragment if visible and vice versa
	 * @param f - fragment
	 * @return true if shown, false if hidden
	 */
	boolean toggleEmbeddedFragment(Fragment f) {
		boolean show;
		// The fragment is shown unless it is the one currently visible. So a different open panel
		// is replaced, not toggled off.
		if (getShownFragment() != f) {
			show = true;
		} else {
			show = false;
		}
		showEmbeddedFragment(f, show);
		return show;
	}

	public void triggerHint(final int code) {
        // The code is reported to TipsList before its hint is displayed. The next-frame hint is
        // delayed 200 ms. The properties hint waits 1000 ms, then selects a unit by exact name
        // before pointing at the edit button. Unknown codes are only reported.
        TipsList.onShown(code);

        switch (code) {
            case 1001:
                new Handler().postDelayed(() -> {
                    mFullscreenHint.setContent(MainActivity2.this.getString(R.string.tips_select_next_frame), 0);
                    mFullscreenHint.show(mNextFrame);
                }, 200);
                break;

            case 1003:
                mFullscreenHint.setContent(MainActivity2.this.getString(R.string.tips_add_chars), 0);
                mFullscreenHint.show(mInsert);
                break;

            case 1002:
                mFullscreenHint.setContent(MainActivity2.this.getString(R.string.tips_watch_cartoon), 0);
                mFullscreenHint.show(mAnimate);
                break;

            case 1004:
                new Handler().postDelayed(() -> {
                    final Unit piratUnit = frame().findUnitByExactName("jungle:pirat");
                    mStickmanView.selectUnit(piratUnit);
                    mFullscreenHint.setContent(MainActivity2.this.getString(R.string.tips_props_chars), 0);
                    mFullscreenHint.show(mEdit);
                }, 1000);
                break;
        }
    }

	void updateWidgets() {
		// The undo button is enabled only while undo is available. Play is disabled only when the
		// scene has exactly one frame.
		mStickmanView.update();
		mSeekBar.refresh();
		mSeekBar.invalidate();
		UIUtils.setButtonEnabled(mUndoBtn, mCurrentScene.getUndoManager().isUndoAvailable());
		UIUtils.setButtonEnabled(mAnimate, mCurrentScene.getFramesNumber() != 1);
		mStickmanView.requestFocus();
	}

	/**
	 * Runs the one-time layout work that needs measured view sizes.
	 */
	private class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

	    @Override
	    public void onGlobalLayout() {
	        View root = findViewById(android.R.id.content);
	        // Unregisters itself at once, so this body runs a single time for each registration.
	        root.getViewTreeObserver().removeGlobalOnLayoutListener(this);

	        // on portrait phones the fragment container is fitted between the controls and the seek bar
	        if (!EnvUtils.isTablet() && !EnvUtils.isLandscape(MainActivity2.this)) {
				// On portrait phones the panel container fills the height between the controls and
				// the seek bar, with 10 px extra space at each end, and is aligned to the right.
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				lp.setMargins(0, mControls.getHeight() + 10, 0, mSeekBar.getHeight() + 10);
				lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        		mFragmentCont.setLayoutParams(lp);
	        }
	        
	        if (getIntent().getBooleanExtra(EXTRA_FIRST_LAUNCH, false)) {
	        	mTutorial = new MainTutorial(MainActivity2.this);
	        	mTutorial.start();
	        } 
	        
	        final boolean isEmpty = mCurrentScene.isEmpty();
	        // Sizes the scene from the screen width left over beside the controls and frames
	        // strip, each widened by a scaled margin. E.g. screen 1280, controls 150, frames 130,
	        // multiplier 2 gives w = 500 and h = 2 * (500 / 3) = 332 with integer division.
	        if (mOnboardingMode || isEmpty) {
	        	int margin = ScrProps.scale(10);
				int controlsWidth = mControls.getWidth() + margin;
				int framesPlaceWidth = mFramesContainer.getWidth() + margin;

				mCurrentScene.mSize = SceneSizes.findById(9);
				mCurrentScene.mSize.w = (int) ((ScrProps.screenWidth -
						controlsWidth -
						framesPlaceWidth  ) / ScrProps.getMultiplier());
				mCurrentScene.mSize.h = 2 * (mCurrentScene.mSize.w / 3);
	        }
	        
	        if (isEmpty) {
	        	final String path = getIntent().getStringExtra(EXTRA_LOAD_BG);
				if (!TextUtils.isEmpty(path)) {
					mProgressDialog.setMessage(getString(R.string.loading));
					mProgressDialog.show();

					// Background processing runs off the main thread using the new scene size. The
					// result comes back as a BgReadyEvent, which reaches the main thread only if
					// the activity is registered with EventBus at that time.
					new Thread(() -> {
						String processed = BgChooserFragment.processEmbeddedBg(getIntent().getStringExtra(EXTRA_LOAD_BG),
								mCurrentScene.mSize.w,
								mCurrentScene.mSize.h);
						EventBus.getDefault().post(new BgReadyEvent(processed));
					}).start();
				}
	        } else if (mOnboardingMode) {
            	// Scales the frame's joined bounding box about its centre so its height becomes
            	// two thirds of the scene height. E.g. h 332 and box height 100 give scale 332 /
            	// 1.5 / 100 ≈ 2.21. The content is then shifted so its right and bottom edges meet
            	// the scene's.
            	RectF bb = frame().joinedBB();
            	float[] anchor = new float[] { bb.centerX(), bb.centerY() };
            	float scale = mCurrentScene.mSize.h / 1.5f / bb.height();
            	SceneOps.scale(mCurrentScene, scale, anchor);

				RectF bbAfterScale = frame().joinedBB();
            	float shiftX = mCurrentScene.mSize.w - bbAfterScale.right;
            	float shiftY = mCurrentScene.mSize.h - bbAfterScale.bottom;
				SceneOps.moveBy(mCurrentScene, shiftX, shiftY);

				String text = MainActivity2.this.getString(R.string.press_blue);
            	// Every speech bubble in every frame gets the press_blue text.
            	for (Frame frame: mCurrentScene.getFrames()) {
            		for (Unit unit: frame.getUnits()) {
            			if (unit.getType() == UnitsFactory.TYPE.SPEECH_BUBBLE) {
            				((SpeechBubble)unit).setText(text);
            			}
					}
				}
			}

	        // Puts the seek bar on the start of the selected range without treating the change as
	        // user input, then recalculates and redraws the viewport.
	        mSeekBar.setActiveFrameIndex(mCurrentScene.selectedRange().start, false);
	        mStickmanView.updateViewportProps();
            mStickmanView.invalidate();
	    }

	}
}
