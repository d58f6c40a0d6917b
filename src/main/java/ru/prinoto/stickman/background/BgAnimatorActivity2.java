/*
 * Lets the user choose and position a background for the frames of the current scene. BgAdapter
 * fills a side list with every distinct background used by the scene's frames, plus temporary ones
 * added through local broadcasts or color events. Tapping a thumbnail assigns that background to
 * the frames in the scene's selected range. Gestures on BgMovingView are copied into the
 * background move of every frame in that range, while the seek bar and the back and forward
 * buttons change the current frame and reload the view's matrix. Broadcast receivers live from
 * onCreate to onDestroy, and the EventBus subscription lives from onStart to onStop.
 */
package ru.prinoto.stickman.background;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lansatro.animation2.R;
import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.ScrProps;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import roboguice.inject.InjectView;

import ru.prinoto.stickman.BaseRoboActivity;
import ru.prinoto.stickman.IRangeDialog;
import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.editor2.events.NewColorEvent;
import ru.prinoto.stickman.editor2.holocolorpicker.PickerFragment;
import ru.prinoto.stickman.images.glide.bgs.BgDataFetcher;
import ru.prinoto.stickman.units.BackgroundData;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.widgets.SeekFramesBar;
import ru.prinoto.stickman.widgets.StickmanView;
import ru.prinoto.stickman.widgets.rangeops.VisualRangeOpsFragment;

public class BgAnimatorActivity2 extends BaseRoboActivity implements View.OnClickListener, IRangeDialog {

    /**
     * Local broadcast action that mMessageReceiver listens for; an intent with this action may
     * carry a bundle under EXTRA_BG_BUNDLE whose EXTRA_BG_STRING entry becomes a temporary list
     * entry.
     */
    public static final String ACTION_BG = "bg_changed";
    public static final String EXTRA_BG_STRING = "bg_string";
    public static final String EXTRA_FROM_SDCARD = "ext";
    public static final String ACTION_PICKED_SOLID = "bg.pick_solid";
    /**
     * Preference key for the fixed-scale checkbox; onCreate reads it into mBgView.mNoScaling and
     * the checkbox listener writes it back.
     */
    private static final String PREF_FIXED_SCALE = "bg_fixed_scale";
    public static final String EXTRA_BG_BUNDLE = "bg_changed_bundle";
    private static final String PREF_NEXT_FRAMES = "bg_apply_to_next";
    private BgAdapter mBgThumbsAdapter;
    /**
     * Rebuilds the thumbnail cells when a "bg_thumb_loaded" broadcast arrives, and skips the
     * refresh if the adapter has not been created yet.
     */
    private BroadcastReceiver mThumbLoadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mBgThumbsAdapter != null) {
                mBgThumbsAdapter.notifyDataSetChanged();
            }
        }
    };
    /**
     * Padding in pixels on each side of a thumbnail, so every cell is THUMB_SIZE + 12 wide and
     * high.
     */
    private static int THUMB_PADDING = 6;

    @InjectView(R.id.scene_view)
    public StickmanView mStickmanView;

    @InjectView(R.id.bg_fix_scale)
    private CheckBox mNoScale;

    private GlobalLayoutListener mListener;

    @InjectView(R.id.bg_choose_another)
    private Button mChooseAnother;

    @InjectView(R.id.bg_choose_reset)
    private Button mReset;

    @InjectView(R.id.open_bg_sidebar)
    private ImageButton mOpenSidebar;

    @InjectView(R.id.close_bg_sidebar)
    private ImageButton mCloseSidebar;

    @InjectView(R.id.bg_apply_to_next)
    private CheckBox mToAllFrames;

    @InjectView(R.id.frame_seekbar)
    private SeekFramesBar mSeekBar;

    @InjectView(R.id.bg_animator_sidebar)
    private LinearLayout mSidebar;

    @InjectView(R.id.bg_animator)
    private BgMovingView mBgView;

    private BgChooserFragment mChooserFrag;

    /**
     * Set to false in onCreate and afterwards mirrors the apply-to-next checkbox.
     */
    private boolean mApplyToAllFrames = true;

    @InjectView(R.id.btn_back)
    private ImageButton mPrevFrame;

    @InjectView(R.id.btn_fwd)
    private ImageButton mNextFrame;

    private SharedPreferences mPrefs;

    {
        // Instance initializer that sets the animation orientation fields inherited from the base
        // activity before the constructor body runs.
        mStartAnimOrientation = 1;
        mFinishAnimOrientation = 1;
    }

    private SceneManager mSceneManager = SceneManager.getInstance();
    /**
     * The scene reference is taken once, when the activity object is created, and every later
     * frame access goes through this field.
     */
    private Scene mCurrentScene = mSceneManager.getCurrentScene();
    private float mMultiplier = 1f;
    /**
     * Background strings shown in the list even though no frame uses them yet; being a set,
     * repeated additions of the same string collapse into one entry.
     */
    private Set<String> mTempBgs = new HashSet<>();

    /**
     * Only an ACTION_BG intent adds a background, but updateWidgets runs for every intent
     * delivered here.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_BG.equals(intent.getAction())) {
                setupBitmap(intent);
            }
            updateWidgets();
        }
    };

    private Frame frame() {
        return mCurrentScene.currentFrame();
    }

    /**
     * mListener must already exist; onCreate creates it just before calling this. The listener
     * removes itself on its first callback, so each call yields a single onGlobalLayout pass.
     */
    private void scheduleUpdateControls() {
        final ViewTreeObserver observer = findViewById(android.R.id.content).getViewTreeObserver();
        if (observer.isAlive()) {
            observer.addOnGlobalLayoutListener(mListener);
        }
    }

    /**
     * With a bundle holding the key, the string is added to the temporary set and the list is
     * rebuilt; with no bundle or no key, the view is only redrawn.
     */
    private void setupBitmap(Intent intent) {
        Bundle bgBundle = intent.getBundleExtra(EXTRA_BG_BUNDLE);
        if (bgBundle != null && bgBundle.containsKey(EXTRA_BG_STRING))
        {
            mTempBgs.add(bgBundle.getString(EXTRA_BG_STRING));
            mBgThumbsAdapter.update();
        }
        mBgView.invalidate();
    }

    /**
     * The color int becomes a "#"-prefixed hex string. For example, 0xFFFF0000 gives "#ffff0000",
     * while toHexString drops leading zeros, so 0x00FF0000 gives "#ff0000".
     */
    private void setupSolidColor(int color) {
        mBgView.reset();

        mTempBgs.add("#" + Integer.toHexString(color));
        mBgThumbsAdapter.update();

        mBgView.invalidate();
    }

    private void showHint() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.hint_bg);
        builder.setMessage(R.string.hint_bg_long_tap);
        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // do nothing
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Redraws the views and disables reset, apply-to-next and fixed-scale whenever
     * BackgroundData.isSolid reports the current frame's background as solid.
     */
    private void updateWidgets() {
        mStickmanView.invalidate();
        mBgView.invalidate();
        boolean soli = BackgroundData.isSolid(frame().getBg());
        mReset.setEnabled(!soli);
        mToAllFrames.setEnabled(!soli);
        mNoScale.setEnabled(!soli);
        mSeekBar.invalidate();
    }

    public BgAnimatorActivity2() {
    }

    @Override
    public void onClick(final View button) {
        // Whatever button was pressed, including unknown ids, the seek bar is refreshed after the
        // switch.
        switch (button.getId()) {

            case R.id.bg_choose_another:
                openBgChooser();
                break;

            // Asks for confirmation first. On OK, the scene clears its background moves and the
            // moving view reloads the current frame's move, so the picture matches the reset data.
            case R.id.bg_choose_reset:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.warning));
                builder.setMessage(getString(R.string.bg_reset_warning));
                builder.setPositiveButton(android.R.string.ok, (d, w) -> {
                    mCurrentScene.resetBackgroundMoves();
                    mStickmanView.invalidate();
                    mBgView.updateMatrix(frame().mBgMove);
                    mBgView.invalidate();
                    mSeekBar.refresh();
                });
                builder.create().show();
                break;

            case R.id.btn_back:
                int prevIndex = mCurrentScene.getCurrentIndex();
                // showPrevious reports whether the index moved, so at frame 0 the stickman view is
                // not notified.
                boolean changed = mCurrentScene.showPrevious();
                if (changed) {
                    mStickmanView.onFrameChanged(prevIndex, mCurrentScene.getCurrentIndex());
                }
                break;

            case R.id.btn_fwd:
                // Forward steps to the next frame unless the scene is at its end, where it appends
                // a frame instead.
                if (!mCurrentScene.isEnd()) {
                    int index = mCurrentScene.getCurrentIndex();
                    mCurrentScene.showNext();
                    mStickmanView.onFrameChanged(index, mCurrentScene.getCurrentIndex());
                } else {
                    // When a frame is added, the seek bar's frame list is rebuilt and the change
                    // is reported as going from i - 1 to the new current index i.
                    boolean added = mCurrentScene.addFrame();
                    if (added) {
                        mSeekBar.updateFrames();
                        int i = mCurrentScene.getCurrentIndex();
                        mStickmanView.onFrameChanged(i - 1, i);
                    }
                }
                break;

            case R.id.apply:
                // Reports RESULT_OK to the calling activity and closes this screen.
                setResult(RESULT_OK);
                finish();
                break;

            case R.id.open_bg_sidebar:
                mSidebar.setVisibility(View.VISIBLE);
                break;

            case R.id.close_bg_sidebar:
                mSidebar.setVisibility(View.GONE);
                break;

            default:
                break;
        }
        mSeekBar.refresh();
        mSeekBar.invalidate();
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The background string travels in the menu item's intent, as set up by
        // onCreateContextMenu.
        String bg = menuItem.getIntent().getStringExtra("bgString");
        Bundle args = new Bundle();
        switch (menuItem.getItemId())
        {
            // Item id 2 is the only item onCreateContextMenu adds; it opens the range dialog in
            // tween mode for that background.
            case 2:
                args.putString("what", "tween");
                args.putString("bg", bg);
                showRangeDialog(mCurrentScene, args);
                break;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bg_animator2);

        // Every transform reported during a gesture is copied into the mBgMove of each frame in
        // the selected range, so one drag moves the background across the whole range.
        mBgView.setOnTransformListener(new PictureMoverView.OnTransformListener() {
            @Override
            public void onProgress(PictureMove transformation) {
                for (Frame frame : mCurrentScene.selectedRange().frames()) {
                    frame.mBgMove.set(transformation);
                }
            }
        });

        mStickmanView.setPreviewMode(true);
        mStickmanView.setScene(mCurrentScene);

        mSeekBar.setScene(mCurrentScene);
        mSeekBar.updateFrames();
        // The listener runs for programmatic changes too. Only user changes move the scene's
        // current frame and notify the stickman view, but every change reloads the matrix and the
        // widget states.
        mSeekBar.setOnSeekListener((bar, progress, fromUser) -> {
            if (fromUser) {
                int currentIndex = mCurrentScene.getCurrentIndex();
                mCurrentScene.setFrame(progress);
                mStickmanView.onFrameChanged(currentIndex, progress);
            }
            PictureMove matrix = frame().mBgMove;
            mBgView.updateMatrix(matrix);
            updateWidgets();
        });

        // Long presses on the arrows page the seek bar instead of stepping a single frame.
        mNextFrame.setOnLongClickListener(v -> {
            mSeekBar.nextPage();
            return true;
        });

        mPrevFrame.setOnLongClickListener(v -> {
            mSeekBar.prevPage();
            return true;
        });

        mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mApplyToAllFrames = false;
        mToAllFrames.setChecked(mApplyToAllFrames);

        mToAllFrames.setOnCheckedChangeListener((button, value) -> {
                mApplyToAllFrames = value;
                mPrefs.edit().putBoolean(PREF_NEXT_FRAMES, value).apply();
                }
        );

        // Restores the fixed-scale setting into the moving view before the checkbox shows it, so
        // the view and the checkbox start in agreement.
        mBgView.mNoScaling = mPrefs.getBoolean(PREF_FIXED_SCALE, false);
        mNoScale.setChecked(mBgView.mNoScaling);
        mNoScale.setOnCheckedChangeListener((button, value) -> {
            mBgView.mNoScaling = value;
            mPrefs.edit().putBoolean(PREF_FIXED_SCALE, value).apply();
        });

        mNextFrame.setOnClickListener(this);
        mPrevFrame.setOnClickListener(this);
        mChooseAnother.setOnClickListener(this);
        mReset.setOnClickListener(this);
        mOpenSidebar.setOnClickListener(this);
        mCloseSidebar.setOnClickListener(this);
        // Both receivers stay registered until onDestroy unregisters them.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter(ACTION_BG));

        LocalBroadcastManager.getInstance(this).registerReceiver(mThumbLoadedReceiver, new IntentFilter("bg_thumb_loaded"));


        // The thumbnail list is built in code and placed into the container. The container's width
        // is one thumbnail plus padding on both sides, so the list forms a single column.
        RecyclerView recList = new RecyclerView(this);
        LinearLayoutManager llm = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recList.setLayoutManager(llm);

        FrameLayout cont = ((FrameLayout) findViewById(R.id.recycle_list_cont));
        cont.addView(recList);
        mBgThumbsAdapter = new BgAdapter();
        recList.setAdapter(mBgThumbsAdapter);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ScrProps.THUMB_SIZE + THUMB_PADDING * 2, ViewGroup.LayoutParams.WRAP_CONTENT);
        cont.setLayoutParams(lp);

        // Runs before layout, so sizes are not known yet; the viewport values reach the moving
        // view later through the global layout listener.
        updateWidgets();
        mListener = new GlobalLayoutListener();
        scheduleUpdateControls();

        if (mBgThumbsAdapter.mBgs.size() == 2 && mBgThumbsAdapter.mBgs.get(0).equals(BackgroundData.WHITE_SOLID)) {
            openBgChooser();
        }

        Analytics.screenView("bg");
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        Intent intent = new Intent();
        intent.putExtra("bgString", view.getTag().toString());
        menu.add(0, 2, 0, getString(R.string.range_tween_bg)).setIntent(intent);
    }

    /**
     * Runs after the first layout, once the stickman view has real dimensions. It removes itself
     * first so later layouts do not repeat the work, switches the stickman view to bounds-only
     * drawing with a 0.8 viewport factor, and copies that view's scale and offsets into the moving
     * view so both map scene coordinates the same way.
     */
    private class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout() {
            findViewById(android.R.id.content).getViewTreeObserver().removeGlobalOnLayoutListener(this);
            mStickmanView.mNoBackground = true;
            mStickmanView.mDrawBound = true;
            mStickmanView.mDrawBoundFrame = true;
            mStickmanView.updateViewportProps(mStickmanView.getWidth(), mStickmanView.getHeight(), 0.8f);

            BgAnimatorActivity2.this.mBgView.mScene = mCurrentScene;
            BgAnimatorActivity2.this.mBgView.mDefaultMultiplier = mStickmanView.sceneScale();
            BgAnimatorActivity2.this.mBgView.mConstantXOffset = mStickmanView.mConstantXOffset;
            BgAnimatorActivity2.this.mBgView.mConstantYOffset = mStickmanView.mConstantYOffset;
            BgAnimatorActivity2.this.mBgView.invalidate();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mThumbLoadedReceiver);
    }

    /**
     * EventBus delivery is limited to the started state; NewColorEvent handlers run on the main
     * thread.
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

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NewColorEvent event) {
        setupSolidColor(event.color);
    }

    /**
     * The "bg" tag check stops repeated taps from stacking several chooser dialogs.
     */
    public void openBgChooser() {
        if (getSupportFragmentManager().findFragmentByTag("bg") == null) {
            mChooserFrag = new BgChooserFragment();
            mChooserFrag.show(getSupportFragmentManager(), "bg");
        }
    }

    public void pickSolidColor() {
        // Opens the color picker with cyan as the initial color under the ACTION_PICKED_SOLID key.
        PickerFragment.showPicker(getSupportFragmentManager(), ACTION_PICKED_SOLID, Color.CYAN, true);
    }

    @Override
    public void showRangeDialog(final Scene scene, Bundle args) {
        // Does nothing if a range dialog is already showing or the scene has fewer than two
        // frames.
        if (getSupportFragmentManager().findFragmentByTag("range") != null
                || mCurrentScene.getFramesNumber() < 2) {
            return;
        }
        VisualRangeOpsFragment fragment = new VisualRangeOpsFragment();

        // Any mode other than "tween" only selects frames: the callback stores s..e as the scene's
        // selected range, which the drag and thumbnail handlers then act on.
        if (!"tween".equals(args.getString("what"))) {
            fragment.setup(mCurrentScene, getString(R.string.range_select_frames), "bg_range");
            // The proposed range runs from the current frame to ten frames later, and the scene's
            // frame count is passed along with it.
            fragment.setInitialRange(mCurrentScene.getCurrentIndex(),
                    mCurrentScene.getCurrentIndex() + 10,
                    scene.getFramesNumber());
            fragment.setCallback((s, e) -> {
                scene.selectedRange().set(s, e);
                updateWidgets();
                fragment.dismiss();
            });
        } else {
            fragment.setup(mCurrentScene, getString(R.string.range_tween_bg), "bg_tween");
            fragment.setInitialRange(mCurrentScene.getCurrentIndex(),
                    mCurrentScene.getCurrentIndex() + 10,
                    scene.getFramesNumber());
            fragment.setCallback((s, e) -> {
                // Example: with s = 2 and e = 6, tweeningCount is 4 and tween receives 3. Entries
                // from index 1 onward are written to frames 3, 4 and so on, and entry 0 is
                // skipped, so frame s keeps its own move. With e - s <= 1 no frame lies strictly
                // between the ends, so nothing changes.
                int tweeningCount = e - s;
                if (tweeningCount <= 1) {
                    return;
                }
                List<PictureMove> moves = PictureMove.tween(scene.getFrameByIndex(s).mBgMove,  scene.getFrameByIndex(e).mBgMove, tweeningCount - 1);
                for (int i = 1; i < moves.size(); i++) {
                    scene.getFrameByIndex(s + i).mBgMove.set(moves.get(i));
                }
            });
        }

        fragment.show(getSupportFragmentManager(), "range");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // state is deliberately not saved
    }

    /**
     * Backs the side list with plain strings. The two alias entries are drawn as buttons (view
     * type 1) and every other string as a background thumbnail (view type 0).
     */
    private class BgAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final String ALIAS_BG = "~add";
        final String ALIAS_HINT = "~hint";
        List<String> mBgs = new LinkedList<>();

        private BgAdapter() {
            super();
            update();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ImageView view = new ImageView(BgAnimatorActivity2.this);
            // Every cell has the same square size, the thumbnail plus padding on both sides,
            // whatever its view type.
            view.setLayoutParams(new ViewGroup.LayoutParams(ScrProps.THUMB_SIZE + THUMB_PADDING * 2,
                    ScrProps.THUMB_SIZE + THUMB_PADDING * 2));
            view.setPadding(THUMB_PADDING, THUMB_PADDING, THUMB_PADDING, THUMB_PADDING);
            view.setBackgroundResource(com.lansatro.commons.R.drawable.orange_flash_btn_color);
            if (viewType == 0) {
                view.setScaleType(ImageView.ScaleType.FIT_XY);
                return new BgThumbHolder(view);
            } else {
                view.setScaleType(ImageView.ScaleType.CENTER);
                return new ButtonHolder(view);
            }
        }

        /**
         * Tags the view with the background string so onCreateContextMenu can read it, and
         * registers the view before opening the menu.
         */
        private void showContextMenu(View v, String bgString) {
            v.setTag(bgString);
            registerForContextMenu(v);
            openContextMenu(v);
        }

        @Override
        public int getItemCount() {
            return mBgs.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Only the exact alias strings count as buttons; any other string, including solid
            // colors, is treated as a thumbnail.
            if (ALIAS_HINT.equals(mBgs.get(position)) || ALIAS_BG.equals(mBgs.get(position))) {
                return 1;
            } else {
                return 0;
            }
        }


        public String getItem(int pos) {
            return mBgs.get(pos);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // bgString and bgName hold the same list entry.
            String bgString = mBgs.get(position);
            String bgName = getItem(position);
            if (getItemViewType(position) == 1) {
                ButtonHolder buttonHolder = ((ButtonHolder) holder);
                ImageView mBtn = buttonHolder.mThumb;
                if (ALIAS_BG.equals(bgString)) {
                    mBtn.setImageResource(R.drawable.props_add);
                    mBtn.setOnClickListener(view -> openBgChooser());
                } else if (ALIAS_HINT.equals(bgString)) {
                    mBtn.setImageResource(R.drawable.props_hint);
                    mBtn.setOnClickListener(view -> showHint());
                }
            } else {
                ImageView thumb = ((BgThumbHolder) holder).mThumb;
                thumb.setImageBitmap(BgDataFetcher.create(bgName));
                // A tap assigns this background to each frame in the selected range, then
                // refreshes the control states and rebuilds the cells.
                thumb.setOnClickListener(view -> {
                    for (Frame frame : mCurrentScene.selectedRange().frames()) {
                        frame.setBg(bgString);
                        // putting something into frame should invalidate its background
                        // moves
                        frame.mBgMove.reset();
                    }
                    updateWidgets();
                    notifyDataSetChanged();
                });
                // A long press opens the context menu offering a background tween for this
                // thumbnail.
                thumb.setOnLongClickListener(view -> {
                    showContextMenu(thumb, bgName);
                    return true;
                });
            }
        }

        class BgThumbHolder extends RecyclerView.ViewHolder {
            ImageView mThumb;

            public BgThumbHolder(ImageView v) {
                super(v);
                mThumb = v;
            }
        }

        class ButtonHolder extends RecyclerView.ViewHolder {
            ImageView mThumb;

            public ButtonHolder(ImageView v) {
                super(v);
                mThumb = v;
            }
        }

        /**
         * Collects the distinct backgrounds of all frames plus the temporary ones. Because a
         * HashSet is used, the order of thumbnails is not kept between rebuilds, but the add and
         * hint buttons always come last. For example, frames using A, A and B with temporary C
         * give three thumbnails followed by the two buttons.
         */
        void update() {
            Set<String> bgNames = new HashSet<>();
            for (Frame frame : mCurrentScene.getFrames()) {
                bgNames.add(frame.getBg());
            }
            bgNames.addAll(mTempBgs);
            mBgs.clear();
            mBgs.addAll(bgNames);
            mBgs.add(ALIAS_BG);
            mBgs.add(ALIAS_HINT);
            notifyDataSetChanged();
        }

    }

}
