/*
 * Runs the screen where the user gives backgrounds to a selected range of frames in the current
 * scene, drags each background into place, tweens background moves between two frames and undoes
 * such changes. onCreate binds the views and wires the transform listener, the thumbnail list, the
 * range bar and the frame bar. All of these read and write the one Scene held in mCurrentScene,
 * and each change ends by calling updateWidgets to redraw. Chosen backgrounds, colours, undo state
 * and tutorial triggers come in as EventBus events, which arrive only between onStart and onStop.
 * Background edits are snapshotted in the scene's undo manager under WHAT.BGS before they are
 * made, and that category is rolled back when Back is pressed.
 */
package ru.prinoto.stickman.features.background;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.common.collect.FluentIterable;
import com.lansatro.animation2.R;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.commons.utils.UIUtils;
import com.lansatro.commons.utils.ZipUtils;

import io.reactivex.Observable;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.prinoto.stickman.IRangeDialog;
import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.core.PictureMove;
import ru.prinoto.stickman.editor2.BaseActivity;
import ru.prinoto.stickman.editor2.events.NewColorEvent;
import ru.prinoto.stickman.editor2.events.UndoEvent;
import ru.prinoto.stickman.editor2.help.TipsList;
import ru.prinoto.stickman.editor2.holocolorpicker.PickerFragment;
import ru.prinoto.stickman.features.background.chooser.BgChooserFragment;
import ru.prinoto.stickman.features.background.event.BgLoadedEvent;
import ru.prinoto.stickman.features.editor.widgets.StickmanView;
import ru.prinoto.stickman.features.editor.widgets.presenters.DrawingConfig;
import ru.prinoto.stickman.features.editor.widgets.presenters.NavigablePresenter;
import ru.prinoto.stickman.features.editor.widgets.presenters.SVPresenter;
import ru.prinoto.stickman.generator.interpolator.ConstantLengthInterpolator;
import ru.prinoto.stickman.generator.interpolator.Easing;
import ru.prinoto.stickman.images.glide.bgs.BgDataFetcher;
import ru.prinoto.stickman.tutorial.Levels;
import ru.prinoto.stickman.tutorial.TutorialEvent;
import ru.prinoto.stickman.units.BackgroundData;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.FramesSelectionRange;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.SceneUndoManager;
import ru.prinoto.stickman.utils.IntentConnections;
import ru.prinoto.stickman.widgets.DualNavigation;
import ru.prinoto.stickman.widgets.rangeops.EasingChoiceFragment;
import ru.prinoto.stickman.widgets.rangeops.VisualRangeOpsFragment;

import verticalrangebar.Bar;

public class BgAnimatorActivity2 extends BaseActivity implements View.OnClickListener, IRangeDialog {

	/**
	 * Passed to PickerFragment.showPicker as the action under which the solid-colour picker is
	 * shown.
	 */
	public static final String ACTION_PICKED_SOLID    = "bg.pick_solid";
	private static final String TAG = "bgAnimator";
	@BindView(R.id.bg_btn_add)	public Button mAddBg;
	@BindView(R.id.bg_animator)	public BgMovingView mBgView;
	@BindView(R.id.bg_btn_tween)	public Button	mTween;
	@BindView(R.id.bg_btn_edit)	public Button	mEdit;
	@BindView(R.id.bg_btn_undo)	public Button 	mUndo;
	@BindView(R.id.scene_view)	public StickmanView mStickmanView;
	@BindView(R.id.dual_nav)	public DualNavigation mDualNav;
	private SVPresenter mSVPresenter;

	private BgAdapter mBgThumbsAdapter;

	/**
	 * Read once, when the activity object is constructed and before onCreate, so the screen keeps
	 * working on whichever scene SceneManager held at that moment.
	 */
	private Scene mCurrentScene = SceneManager.getInstance().getCurrentScene();
	
	/**
	 * Holds backgrounds picked in this session, as file paths or "#"-prefixed colour strings, that
	 * may not yet belong to any frame. The shown code only appends to it, and BgAdapter.reset
	 * merges it into the thumbnail list.
	 */
	private List<String> mTempBgs = new LinkedList<>();


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bg_animator);
		ButterKnife.bind(this);

		// onStart snapshots the background state before the gesture changes anything, so undo
		// returns to the pre-drag placement. onProgress then copies the same move into every frame
		// of the selected range, so the whole range shares one placement.
		mBgView.setOnTransformListener(new PictureMoverView.OnTransformListener() {
			@Override
			public void onStart() {
				mCurrentScene.getUndoManager().commitThrottled(SceneUndoManager.WHAT.BGS, true);
			}

			@Override
			public void onProgress(final PictureMove move) {
				for (Frame f : mCurrentScene.selectedRange().frames()) {
					f.mBgMove.set(move);
				}
			}
		});

		// The presenter draws in preview mode without clipping to the movie area, so the parts of
		// a background outside the frame stay visible.
		mSVPresenter = SVPresenter.fromScene(mCurrentScene, ScrProps::getDensity);
		mSVPresenter.getDrawingConfig().mIsPreview = true;
		mSVPresenter.getDrawingConfig().mClipMovieArea = false;

		mStickmanView.setupPresenter(mSVPresenter);

		mAddBg.setOnClickListener(this);
		mTween.setOnClickListener(this);
		mEdit.setOnClickListener(this);
		mUndo.setOnClickListener(this);

		// Stays disabled until an UndoEvent reports at least one snapshot.
		UIUtils.setButtonEnabled(mUndo, false);
		
		// Refreshes the thumbnails whenever a "bg_thumb_loaded" local broadcast arrives. The
		// receiver is unregistered in onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(mThumbLoadedReceiver,
				new IntentFilter("bg_thumb_loaded"));

		// The presenter's scale and offsets are read only once layout has run, because the views
		// have no size yet in onCreate.
		ViewTreeObserver observer = findViewById(android.R.id.content).getViewTreeObserver();
		if (observer.isAlive()) {
			observer.addOnGlobalLayoutListener(new GlobalLayoutListener());
		}

		// The range bar's colour callback reads mBgThumbsAdapter.mBgs, so the adapter is built
		// here before the bar is set up.
		setupBgList();
		setupRangeBar();
		setupFramesBar();
		updateWidgets();
		mDualNav.initNavType(mCurrentScene, "bg");

		// gesture hints
		if (Levels.recordVisit("bgs") >= 3 && DualNavigation.enoughFramesForRange(mCurrentScene)
				&& mDualNav.getNavType() == DualNavigation.NAV_TYPE.FRAMES
				&& TipsList.shouldShow(1008)) {
			// Runs only when the "bgs" visit count returned is at least 3, the scene has enough
			// frames for a range, frame navigation is active and tip 1008 is still due. After 1.5
			// s the posted TutorialEvent(0) reaches onMessageEvent(TutorialEvent), which shows the
			// seek-bar hint.
			new Handler().postDelayed(() -> {
				TipsList.onShown(1008);
				EventBus.getDefault().post(new TutorialEvent(0));
			}, 1500);
		}
	}


	/**
	 * Builds the vertical thumbnail list in code and puts it into the recycle_list_cont container.
	 */
	private void setupBgList() {

		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

		RecyclerView rv = new RecyclerView(this);
		rv.setLayoutManager(linearLayoutManager);
		
		FrameLayout cont = findViewById(R.id.recycle_list_cont);
		cont.addView(rv);

		mBgThumbsAdapter = new BgAdapter();
		rv.setAdapter(mBgThumbsAdapter);
	}

	public void openBgChooser() {
		// A fragment tagged "bg" means the chooser is already open, so repeated taps don't stack a
		// second copy. The chooser gets a supplier of the scene's current scale, not a fixed
		// value.
		if (getSupportFragmentManager().findFragmentByTag("bg") == null) {
			BgChooserFragment bgChooser = new BgChooserFragment();
			bgChooser.mPresenter.setSceneScaleProvider(() -> mSVPresenter.navigablePresenter().scale());
			bgChooser.show(getSupportFragmentManager(), "bg");
		}
	}

	/**
	 * Does nothing for backgrounds that isBgEditable rejects. Otherwise it opens the background
	 * editor on the user-made file, with request code 4.
	 */
	private void edit(Activity act, String bg) {
		if (!isBgEditable(bg)) {
			return;
		}

		Intent intent = IntentConnections.editBackground(act, Scene.extractOwnName(bg),
				BackgroundData.makePathToUsermade(bg));
		act.startActivityForResult(intent, 4);
	}

	/**
	 * Returns true only for a BG_USER_MADE background whose archive has no ".jpg" entry. Other
	 * types, archives with a ".jpg", and I/O failures all return false.
	 */
	public static boolean isBgEditable(String bg) {
		if (BackgroundData.getBgType(bg) == BackgroundData.BG_TYPE.BG_USER_MADE) {

			String pathToBg = BackgroundData.makePathToUsermade(bg);

			try {
				if (ZipUtils.findWithExtension(pathToBg, ".jpg").isEmpty()) {
					return true;
				}
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(UndoEvent event) {
		// The undo button is enabled only while the undo manager reports at least one stored
		// snapshot.
		UIUtils.setButtonEnabled(mUndo, event.snapshotsNum > 0);
	}

	private BroadcastReceiver mThumbLoadedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mBgThumbsAdapter != null) {
				mBgThumbsAdapter.notifyDataSetChanged();
			}
		}
	};


	public void pickSolidColor() {
		PickerFragment.showPicker(getSupportFragmentManager(),
				ACTION_PICKED_SOLID, Color.CYAN, true);
	}

	/**
	 * Stores the colour as "#" plus the hex of its ARGB int, so opaque red 0xFFFF0000 becomes
	 * "#ffff0000". The leading "#" is what the adapter and the range bar test to treat an entry as
	 * a solid colour.
	 */
	private void setupSolidColor(int color) {
		mBgView.reset();
		mTempBgs.add("#" + Integer.toHexString(color));
		mBgThumbsAdapter.reset();
		mBgView.invalidate();
	}


	@Override
	public void onStart() {
		super.onStart();
		// Paired with unregister in onStop, so the handlers below only run while the screen is
		// started.
		EventBus.getDefault().register(this);
	}


	@Override
	public void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}


	/**
	 * Carries a background path to onMessageEvent(BgSelectedEvent), which adds it to the list
	 * through setupBitmap.
	 */
	public static class BgSelectedEvent {
		String mBg;
		public BgSelectedEvent(String bg) {
			mBg = bg;
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(BgSelectedEvent event) {
		setupBitmap(event.mBg);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(NewColorEvent event) {
		setupSolidColor(event.color);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(TutorialEvent event) {
		if (event.tutorialId == 0) {
			showSeekbarHint();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent (BgLoadedEvent event) {
		mBgView.invalidate();
	}

	/**
	 * Only lists the background as a thumbnail; no frame uses it until the user taps that
	 * thumbnail.
	 */
	private void setupBitmap(String path) {
		mTempBgs.add(path);
		mBgThumbsAdapter.reset();
		mBgView.invalidate();
		updateWidgets();
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Runs after super, so the BGS rollback happens even though the activity is already
		// finishing.
		mCurrentScene.getUndoManager().rollback(SceneUndoManager.WHAT.BGS);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bg_btn_add:
			openBgChooser();
			break;
		case R.id.bg_btn_tween:
			tween(frame().mBgName);
			break;
		case R.id.bg_btn_undo:
			onUndoClicked();
			updateWidgets();
			break;
		// Once confirmed, clears every background move in the scene and resyncs the background
		// view's matrix with the current frame's now-reset move.
		case R.id.bg_choose_reset:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.warning));
			builder.setMessage(getString(R.string.bg_reset_warning));
			builder.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
				mCurrentScene.resetBackgroundMoves();
				mStickmanView.invalidate();
				mBgView.updateMatrix(frame().mBgMove);
				mBgView.invalidate();
			});
			AlertDialog dialog = builder.create();
			dialog.show();
			break;
		default:
			break;
		}
	}
	
	/**
	 * The tag holds the background string set by showContextMenu. It travels in the "bgString"
	 * extra to onContextItemSelected, which passes it to edit.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		Intent intent = new Intent();
		intent.putExtra("bgString", v.getTag().toString());
		menu.add(0, 0, 0, getString(R.string.edit)).setIntent(intent);
	}

	private Frame frame() {
		return mCurrentScene.currentFrame();
	}

	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		edit(this, item.getIntent().getStringExtra("bgString"));
		return true;
	}
	
	/**
	 * The body is empty and super is not called, so nothing is written to the bundle.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		
	}

	private void onUndoClicked() {
		// Restores only when the undo manager holds a BGS snapshot; otherwise the tap changes
		// nothing.
		if (mCurrentScene.getUndoManager().hasToRestore(SceneUndoManager.WHAT.BGS)) {
			mCurrentScene.getUndoManager().restore();
		}
	}

	/**
	 * Shows one thumbnail per distinct background, whether used by a frame or picked earlier in
	 * this session. Tapping applies it to the selected range, and a long press opens the edit
	 * menu.
	 */
	private class BgAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		class BgThumbHolder extends RecyclerView.ViewHolder {

			ImageView mThumb;

			public BgThumbHolder(ImageView view) {
				super(view);
				mThumb = view;
			}
		}

		List<String> mBgs = new LinkedList<>();

		public BgAdapter() {
			reset();
		}

		private void showContextMenu(View thumbView, String bg) {
			thumbView.setTag(bg);
			// The view is registered just before opening the menu, because a thumbnail view may
			// have been recycled from another position.
			BgAnimatorActivity2.this.registerForContextMenu(thumbView);
			BgAnimatorActivity2.this.openContextMenu(thumbView);
		}

		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

			final String bg = mBgs.get(position);

			final String item = getItem(position);

			ImageView thumb = ((BgThumbHolder)holder).mThumb;

			Bitmap bgdata = BgDataFetcher.create(item);

			thumb.setImageBitmap(bgdata);
			// Solid colours get a dark-grey frame. Other backgrounds get the colour the range bar
			// uses for them, so each thumbnail matches its segments on the bar.
			thumb.setBackgroundColor(item.startsWith(("#")) ? Color.DKGRAY : mDualNav.mRangeBar.getBgStyle().color(item));

			thumb.setOnClickListener(view1 -> {
				// The snapshot comes before any frame changes, so one undo restores the previous
				// backgrounds of the whole range.
				mCurrentScene.getUndoManager().commit(SceneUndoManager.WHAT.BGS);

				FramesSelectionRange range = mCurrentScene.selectedRange();

				for (Frame f : range.frames()) {
					f.setBg(bg);
					// The old placement belonged to the previous background, so each newly
					// assigned frame starts from a reset move.
					f.mBgMove.reset();
				}
				updateWidgets();
				notifyDataSetChanged(); // update selection, because selected range has changed

				// For example, applying "#ff0000ff" to range 2..5 logs "Applied #ff0000ff to
				// frames 2-5".
				String msg = String.format(Locale.getDefault(), "Applied %s to frames %d-%d", item, range.start, range.end);
				showLog(msg);
			});


			thumb.setOnLongClickListener(view -> {
				showContextMenu(view, bg);
				return true;
			});
		}

		public String getItem(int index) {
			return mBgs.get(index);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			ImageView v = new ImageView(BgAnimatorActivity2.this);
			// Each cell is THUMB_SIZE + 12 pixels square, and 6 pixels of padding on every side
			// leave exactly THUMB_SIZE for the image.
			v.setLayoutParams(new ViewGroup.LayoutParams(ScrProps.THUMB_SIZE + 12, ScrProps.THUMB_SIZE + 12));
			v.setPadding(6, 6, 6, 6);
			v.setScaleType(ImageView.ScaleType.FIT_XY);
			return new BgThumbHolder(v);
		}

		@Override
		public int getItemCount() {
			return mBgs.size();
		}

		/**
		 * Frame backgrounds in frame order are followed by the session backgrounds. The
		 * LinkedHashSet keeps the first occurrence of each, so frames [a, a, b] with temp [c, a]
		 * give [a, b, c]. fromIterable without a scheduler emits during subscribe, so mBgs is
		 * filled before dispose and before notifyDataSetChanged.
		 */
		void reset() {
			mBgs.clear();

			Observable.fromIterable(mCurrentScene.getFrames())
					.map(Frame::getBg)
					.concatWith(Observable.fromIterable(mTempBgs))
					.collectInto(new LinkedHashSet<String>(), Set::add)
					.subscribe(backgrounds -> {
						mBgs.clear();
						mBgs.addAll(backgrounds);
					}).dispose();

			notifyDataSetChanged();
		}

	}

	/**
	 * Brings the background view's matrix in line with the current frame's move, then redraws the
	 * scene, the background and the range bar.
	 */
	private void updateWidgets() {
		mStickmanView.invalidate();
		mBgView.updateMatrix(frame().mBgMove);
		mBgView.invalidate();

		mDualNav.mRangeBar.invalidate();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Attached and detached in step with resume and pause, so the presenter only drives the
		// view while it is in the foreground.
		mSVPresenter.onViewAttached(mStickmanView);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mSVPresenter.onViewDetach();
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mThumbLoadedReceiver);
		super.onDestroy();
	}

	/**
	 * Sets up the range bar, coloring it by the backgrounds of the frames.
	 */
	public DualNavigation setupRangeBar() {

		// Palette parsed from the bg_thumbs colour strings. Each non-solid background takes the
		// entry at its thumbnail index modulo the palette size, so with 4 colours index 5 gets
		// colours[1].
		final List<Integer> colors = FluentIterable.from(
				getResources().getStringArray(R.array.bg_thumbs)).transform(s -> Color.parseColor(s)).toList();

		// Dragging the range handles rewrites the scene's selected range in place, and that range
		// is where later transforms and thumbnail taps apply.
		mDualNav.setupRangeBar(mCurrentScene, (start, end) -> {
			final FramesSelectionRange range = mCurrentScene.selectedRange();
			range.set(start, end);
			showLog(range.toString());

			updateWidgets();

		}, (fromUser, current) -> mStickmanView.onFrameChanged(current, current), new Bar.IBgStyle() {

					@Override
					public int color(String bg) {
						if (bg.startsWith("#")) {
							return BackgroundData.getSolid(bg);
						} else {
							int index = mBgThumbsAdapter.mBgs.indexOf(bg);
							if (index == -1) {
								// Red marks a background that is not in the thumbnail list.
								return Color.RED;
							} else {
								return colors.get(index % colors.size());
							}
						}
					}

					@Override
					public int color(int pos) {
						// The bar position goes through pinToFrame before lookup, so the colour
						// comes from a valid frame index.
						Frame f = mCurrentScene.getFrameByIndex(DualNavigation.pinToFrame(mCurrentScene, pos));
						return color(f.mBgName);
					}

					@Override
					public boolean isSelected(int frame) {
						Frame f = mCurrentScene.getFrameByIndex(DualNavigation.pinToFrame(mCurrentScene, frame));
						return mCurrentScene.selectedRange().contains(f);
					}

				});

		return mDualNav;
	}
	
	private DualNavigation setupFramesBar() {
		mDualNav.setupFramesBar(mCurrentScene, (fromUser, position) -> {
            // Only user-driven changes move the scene's current frame. Programmatic updates just
            // resync the background view with whatever frame is current.
            if (fromUser) {
                int oldFrame = mCurrentScene.getCurrentIndex();
                mCurrentScene.setFrame(position);
                mStickmanView.onFrameChanged(oldFrame, position);
            }
            PictureMove move = frame().mBgMove;
            mBgView.updateMatrix(move);
            updateWidgets();

        }, () -> {
			if (!mCurrentScene.isEnd()) {
				int oldFrame = mCurrentScene.getCurrentIndex();
				mCurrentScene.showNext();
				mStickmanView.onFrameChanged(oldFrame, mCurrentScene.getCurrentIndex());

			} else {
				mCurrentScene.addFrame();
				int oldFrame = mCurrentScene.getCurrentIndex();
				mStickmanView.onFrameChanged(oldFrame - 1, oldFrame);
			}
			PictureMove move = frame().mBgMove;
			mBgView.updateMatrix(move);
			updateWidgets();
		}, () -> {
			int oldFrame = mCurrentScene.getCurrentIndex();
			// The view is told of a change only when showPrevious returns true.
			if (mCurrentScene.showPrevious()) {
				mStickmanView.onFrameChanged(oldFrame, mCurrentScene.getCurrentIndex());
			}

			PictureMove move = frame().mBgMove;
			mBgView.updateMatrix(move);
			updateWidgets();
		});

		return mDualNav;
	}


	private class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		@Override
		public void onGlobalLayout() {
			// Removed first thing, so this setup runs once, after the first layout pass.
			findViewById(android.R.id.content).getViewTreeObserver()
					.removeOnGlobalLayoutListener(this);

			DrawingConfig drawingConfig = mStickmanView.mStickmanPresenter.getDrawingConfig();
			// The stickman view skips drawing the background because mBgView draws it underneath.
			// Bounds are drawn in bold to show where the frame lies over the background.
			drawingConfig.mNoBackground = true;
			drawingConfig.mDrawBound = true;
			drawingConfig.mDrawBoundFrame = true;
			drawingConfig.mBoldBoundFrame = true;
			drawingConfig.mRestrictDrawAreaByCamera = false;
			mStickmanView.updateViewportProps(0.8f); // zoom out a bit to view backgrounds easier
			mBgView.mScene = mCurrentScene;

			NavigablePresenter presenter = mSVPresenter.navigablePresenter();
			// Copies the scene presenter's scale and offsets into the background view, so the
			// background is drawn in the same coordinates as the zoomed-out scene.
			mBgView.mDefaultMultiplier = presenter.scale();
			mBgView.mConstantXOffset = presenter.xOffset();
			mBgView.mConstantYOffset = presenter.yOffset();

			mBgView.invalidate();
		}
	}


	public void showSeekbarHint() {
		PopupWindow pw = new PopupWindow(this);

		final View menuView = LayoutInflater.from(this).inflate(R.layout.hint_popup, null);
		TextView hint = (TextView) menuView.findViewById(R.id.hint_text);
		hint.setText(getString(R.string.hint_seekbar_range));
		hint.setOnClickListener(v -> pw.dismiss());

		float w = getResources().getDimension(R.dimen.hint_width);

		pw.setWidth((int)w);
		pw.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		pw.setOutsideTouchable(true);
		pw.setContentView(menuView);

        View rangeBar = mDualNav.mSeekBar;
        // Places the popup left of the seek bar by its left edge plus the popup width, so with
        // left 40 and width 300 the x offset is -340. The y offset moves it up by the bar's
        // height, then down by a sixth of the screen height.
        int xOffset = -rangeBar.getLeft() - (int)w;
        int yOffset = -rangeBar.getHeight() + ScrProps.screenHeight / 6;

		pw.showAsDropDown(mDualNav.mSeekBar, xOffset, yOffset, Gravity.LEFT);
	}

    @Override
    public void showRangeDialog(Scene scene, Bundle bundle) {
        // Opens only if no "range" dialog is already shown and the scene has at least two frames.
        // The initial range runs from the current frame to ten past it, and the frame count is
        // passed alongside.
        if (getSupportFragmentManager().findFragmentByTag("range") == null
                && mCurrentScene.getFramesNumber() >= 2) {
            VisualRangeOpsFragment rangeOpsFragment = new VisualRangeOpsFragment();
            String what = bundle.getString("what");
            // In "tween" mode, applying the range leads to the easing choice. Otherwise it simply
            // becomes the selected range.
            if ("tween".equals(what)) {
                rangeOpsFragment.setup(mCurrentScene, getString(R.string.range_tween_bg),
                        "bg_tween");
                rangeOpsFragment.setInitialRange(mCurrentScene.getCurrentIndex(), mCurrentScene.getCurrentIndex() + 10, scene.getFramesNumber());

                rangeOpsFragment.setApplyCallback((start, end) -> {
                    showEasingOptions(start, end);
                    return true;
                });
            } else {
                rangeOpsFragment.setup(mCurrentScene, getString(R.string.range_select_frames), "bg_range");
                rangeOpsFragment.setInitialRange(mCurrentScene.getCurrentIndex(), mCurrentScene.getCurrentIndex() + 10, scene.getFramesNumber());

                rangeOpsFragment.setApplyCallback((start, end) -> {
                    scene.selectedRange().set(start, end);
                    updateWidgets();
                    return true;
                });
            }

            rangeOpsFragment.show(getSupportFragmentManager(), "range");
        }
    }


    private void tween(String bgName) {
        Bundle b = new Bundle();
        b.putString("what", "tween");
        b.putString("bg", bgName);
        showRangeDialog(mCurrentScene, b);
    }

    /**
     * Picking an easing runs doTween over the chosen range.
     */
    private void showEasingOptions(int start, int end) {

        EasingChoiceFragment there = new EasingChoiceFragment();
        there.setCallback((easing) -> doTween(start, end, easing));
        there.show(getSupportFragmentManager(), "easing");
    }

    private void showLog(String s) {
        Log.d(TAG, s);
    }

    /**
     * A range of 1 or less has no in-between frame, so nothing is written. Element 0 of the result
     * is skipped so the start frame keeps its move, and element i goes to frame start+i. With
     * start 3 and end 7, a list of five moves rewrites frames 4 through 7.
     */
    private void doTween(int start, int end, Easing.EASING easing) {
        int range = end - start;
	    if (range <= 1)
	        return;
        List<PictureMove> moves =
                ConstantLengthInterpolator.tween(mCurrentScene.getFrameByIndex(start).mBgMove,
                mCurrentScene.getFrameByIndex(end).mBgMove, range, easing);

        for (int i = 1; i < moves.size(); ++i) {
            mCurrentScene.getFrameByIndex(start + i).mBgMove.set(moves.get(i));
        }
    }
}
