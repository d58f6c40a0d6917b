/*
 * Runs a drawing screen that edits either a bone picture made of frames ("states") or a
 * background, both held in a BonePainterPresenter and shown by a FingerDrawView. onCreate picks a
 * loading path from the intent action. Each path builds or loads a BonePicture on the io scheduler
 * and passes it, on the main thread, to onBonePictureLoaded, which connects the presenter to the
 * view and the states list. Tool clicks, seek bars, palette events and EventBus messages then
 * change the view's mode and brush, and crop results come back as bitmap commands. onClickApply
 * saves the work and returns its path or id as the activity result, and every Rx subscription goes
 * into one CompositeDisposable that onDestroy clears.
 */
package ru.prinoto.stickman.editor2.fingerpaint;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteBlobTooBigException;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.caverock.androidsvg.SVGHelper;
import com.google.common.base.Preconditions;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.PrefUtils;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.commons.utils.StaticContextHolder;
import com.lansatro.commons.utils.UIUtils;
import com.lansatro.commons.utils.ui.FullscreenHint;
import com.lansatro.fingerpaint.R;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.prinoto.stickman.editor2.BaseActivity;
import ru.prinoto.stickman.editor2.connections.CheckConnection;
import ru.prinoto.stickman.editor2.crop.VectorCropActivity2;
import ru.prinoto.stickman.editor2.data.BonePictureRepositoryImpl;
import ru.prinoto.stickman.editor2.data.OnionRepositoryImpl;
import ru.prinoto.stickman.editor2.data.assets.BmCommandsConverters;
import ru.prinoto.stickman.editor2.events.ColorEvent;
import ru.prinoto.stickman.editor2.fingerpaint.cache.BitmapLoadedEvent;
import ru.prinoto.stickman.editor2.fingerpaint.commands.CachedBitmapCommand;
import ru.prinoto.stickman.editor2.fingerpaint.commands.PathCommand;
import ru.prinoto.stickman.editor2.fingerpaint.event.StateSelectedEvent;
import ru.prinoto.stickman.editor2.fingerpaint.model.BonePainterPresenter;
import ru.prinoto.stickman.editor2.fingerpaint.model.BonePicture;
import ru.prinoto.stickman.editor2.fingerpaint.model.BonePictureFactory;
import ru.prinoto.stickman.editor2.fingerpaint.model.PictureFrame;
import ru.prinoto.stickman.editor2.fingerpaint.states.StatesFragment;
import ru.prinoto.stickman.editor2.holocolorpicker.PaletteFragment;
import ru.prinoto.stickman.editor2.holocolorpicker.PickerFragment;
import ru.prinoto.stickman.editor2.skeleton.IAssetsRepository;
import ru.prinoto.stickman.editor2.skeleton.IBonePictureRepository;
import ru.prinoto.stickman.editor2.skeleton.IOnionRepository;
import ru.prinoto.stickman.editor2.skeleton.model.UnitDrawingScene;

public class FingerPaint extends BaseActivity {

    private static final String TAG = "FingerpaintActivity";

    /**
     * Request code for the image pick started by startCuttingFlow. REQUEST_VECTOR_CUT is derived
     * from it as 21 + 1 = 22, so the two codes stay distinct in onActivityResult.
     */
    public static int REQUEST_PICK_IMG = 21;

    public static int REQUEST_VECTOR_CUT = REQUEST_PICK_IMG + 1;

    /**
     * Request code whose result carries an "svg" string with one curve plus "srcX"/"srcY" floats,
     * handled at the end of onActivityResult.
     */
    public static int REQUEST_KURWA = 81;

    // intent actions
    public static final String ACTION_NEW_PICTURE = "new_picture";
    public static final String ACTION_NEW_PICTURE_CROP = "new_picture_crop";
    public static final String ACTION_STATE_CHANGED = "pic_state_changed";
    public static final String ACTION_EDIT_PICTURE = "edit_picture";
    public static final String ACTION_VECTOR_CUT = "vector_cut";
    public static final String ACTION_NEW_BG = "new_bg";
    public static final String ACTION_EDIT_BG = "edit_bg";
    public static final String ACTION_BG_COLOR = "bg_color";
    public static final String ACTION_COLOR_CHANGED = "color_changed";

    public static final String EXTRA_XPAD = "xpad";
    public static final String EXTRA_YPAD = "ypad";
    public static final String EXTRA_BONEPIC_ID = "edge_id";
    public static final String EXTRA_BONEPIC_LENGTH = "edge_length";
    public static final String EXTRA_ONION_ID = "onion_id";
    public static final String EXTRA_PICTURE_ARCHIVE = "pic_archive";
    public static final String EXTRA_PATH = "path";
    public static final String EXTRA_URI = "pic_uri";
    public static final String EXTRA_MULTI_URI = "pic_uri_multi";
    public static final String EXTRA_META = "meta";
    public static final String EXTRA_EDGE_BUNDLE  = "edge_bundle";
    public static final String EXTRA_EDIT_BG_PATH = "edit_bg_path";
    public static final String EXTRA_EDIT_BG_NAME = "edit_bg_name";
    public static final String EXTRA_TARGET_BG_DIR = "target_bg_dir";
    public static final String EXTRA_CROP_IMG_URI = "picture_uri";
    public static final String EXTRA_CROP_COMMAND_ID = "crop_command";
    public static final String EXTRA_CROP_COMMAND_MULTI_ID = "crop_command_multi";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_BG_COLOR = "bg_color_extra";
    public static final String EXTRA_COLOR_CHANGED = "color_changed_extra";
    /**
     * Key in the default preferences for the brush offset that onCreate reads into the view, with
     * 0 when unset.
     */
    public static final String CURRENT_BRUSH_OFFSET = "last_brush_offset";
    public static final String EXTRA_RETURN_SCALE = "return_scale";

    /**
     * Keys for the last colour, opacity and width. onCreate reads them back to restore the brush;
     * colour is written on every change, opacity and width only when a seek bar is released.
     */
    private static final String CURRENT_COLOR_PREFS = "last_color";
    private static final String CURRENT_OPACITY_PREFS = "last_opacity";
    private static final String CURRENT_WIDTH_PREFS = "last_width";

    /**
     * Tool modes stored in mDrawView.mMode by the onClick handlers below; updateBrushPanel treats
     * ERASE differently from all the others.
     */
    public enum DRAW_MODE {
        BRUSH, FILL, ERASE, SQUARE, CIRCLE, LINE, MOVE, BITMAP, CPICKER, TEMP_EDITOR
    }

    private String mMeta;
    private BonePainterPresenter mPresenter;
    private FingerDrawView mDrawView;

    private SeekBar mSeekBorder;
    private SeekBar mSeekOpacity;
    private ControlsWidget mControls;
    private FullscreenHint mHint;
    private PaletteFragment mPaletteFragment;

    private PickerFragment mPickerFragment;
    private RelativeLayout mColorContainer;
    private LinearLayout mPaletteContainer;
    private FrameLayout mStatesContainer;
    private StatesFragment mStatesFragment;

    private SharedPreferences mPrefs;

    private ImageButton mToggleBrushSettings;
    private ImageButton mToggleStatesSettings;

    /**
     * The empty body, with no super call, writes nothing into outState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Reacts only to ACTION_BG_COLOR, passing the "color_created" int to the view. When that extra
     * is absent the value is -1, which as an ARGB int is opaque white.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_BG_COLOR.equals(intent.getAction())) {
                int newColor = intent.getIntExtra("color_created", -1);
                mDrawView.updateBgColor(newColor);
            }
        }
    };
    /**
     * Both repositories are built at field initialisation, before onCreate, from the static
     * application context rather than this activity.
     */
    private IBonePictureRepository mBonesRepo = new BonePictureRepositoryImpl(StaticContextHolder.mCtx);
    private IOnionRepository mOnionRepo = new OnionRepositoryImpl(StaticContextHolder.mCtx);

    /**
     * Collects every subscription made in this class so onDestroy can drop them together.
     */
    private CompositeDisposable mDisposables = new CompositeDisposable();

    /**
     * Setup order matters here: views must exist before the loaders run, mPrefs must exist before
     * onColorChanged writes to it, and saved brush values are applied last.
     */
    @Override
    protected void onCreate(Bundle cic) {
        super.onCreate(cic);

        // When the check fails the activity finishes before any view, presenter or receiver is set
        // up, so none of the later steps run.
        if (!CheckConnection.check()) {
            Log.w(TAG, "App is not ready");
            finish();
            return;
        }

        // Fills ScrProps, whose screen width and height are used later to rasterise a background
        // in onClickApply.
        ScrProps.initialize(this);

        UIUtils.basicWindowSetup(this);

        mPresenter = BonePainterPresenter.create(this);

        // If the layout fails to inflate, the activity finishes instead of crashing, because every
        // findViewById below depends on it.
        try {
            setContentView(R.layout.fingerpaint);
        } catch (Throwable t) {
            t.printStackTrace();
            finish();
            return;
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_BG_COLOR);
        filter.addAction(ACTION_VECTOR_CUT);
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, filter);

        // The draw view is created in code and fills raster_frame. It gets the same presenter the
        // activity drives, so both work on one picture.
        mDrawView = new FingerDrawView(this);
        mDrawView.mPresenter = mPresenter;
        FrameLayout raster = (FrameLayout) findViewById(R.id.raster_frame);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        raster.addView(mDrawView, lp);

        mControls = (ControlsWidget) findViewById(R.id.finger_controls);
        mControls.mFingerpaint = this;

        mColorContainer = (RelativeLayout) findViewById(R.id.drawing_settings_container);
        mPaletteContainer = (LinearLayout) findViewById(R.id.palette_cont);

        mStatesContainer = (FrameLayout) findViewById(R.id.states_cont);

        mToggleBrushSettings = (ImageButton) findViewById(R.id.toggle_brush_sett);
        // The two panel buttons keep at most one panel open: opening one first closes the other.
        // Opening the brush panel also refreshes which controls it shows for the current mode.
        mToggleBrushSettings.setOnClickListener(v -> {
            if (mColorContainer.getVisibility() == View.GONE) {
                toggleStatesPanel(false);
                toggleBrushPanel(true);
                updateBrushPanel();
            } else {
                toggleBrushPanel(false);
            }
        });

        mToggleStatesSettings = (ImageButton) findViewById(R.id.toggle_states_sett);
        mToggleStatesSettings.setOnClickListener(v -> {
            if (mStatesContainer.getVisibility() == View.GONE) {
                toggleBrushPanel(false);
                toggleStatesPanel(true);
            } else {
                toggleStatesPanel(false);
            }
        });

        mHint = (FullscreenHint) findViewById(R.id.fs_hint);
        mStatesFragment = new StatesFragment();

        // Dispatches on the intent action; a missing or unknown action falls back to a new
        // background. Only exceptions thrown synchronously, such as the precondition and "no bone
        // id" checks, reach this catch. Errors from the Rx loads go to their own subscribers.
        try {
            if (ACTION_NEW_PICTURE.equals(getIntent().getAction())) {
                processNewPicture(null);
            } else if (ACTION_NEW_PICTURE_CROP.equals(getIntent().getAction())) {
                // The cutting flow is passed in as a callback so it starts only after the empty
                // picture has loaded, because launchCutActivity reads the picture id and the
                // scaled edge length.
                processNewPicture(() -> startCuttingFlow(false));
            } else if (ACTION_EDIT_PICTURE.equals(getIntent().getAction())) {
                processEditPicture(getIntent());
            } else if (ACTION_EDIT_BG.equals(getIntent().getAction())) {
                processEditBg();
            } else if (ACTION_NEW_BG.equals(getIntent().getAction())) {
                processNewBg();
            } else {
                processNewBg();
            }
        } catch (Exception e) {
            e.printStackTrace();
            finish();
            return;
        }

        // The states fragment is added here, but its presenter is set only when a picture arrives
        // in onBonePictureLoaded, which runs later on the main thread.
        getSupportFragmentManager().beginTransaction().add(R.id.states_cont, mStatesFragment).commit();

        mMeta = getIntent().getStringExtra(EXTRA_META);

        mPaletteFragment = new PaletteFragment();
        mPickerFragment = new PickerFragment();

        getSupportFragmentManager().beginTransaction().add(R.id.color_frag, mPaletteFragment).commit();

        mSeekBorder = (SeekBar) findViewById(R.id.seek_brush_width);

        // While a bar is being dragged, the view shows a demo line labelled with that bar's name.
        // Each progress change reaches the view at once, but the value is saved only on release.
        mSeekBorder.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mDrawView.mDrawDemoLine = false;
                mDrawView.invalidate();
                mPrefs.edit().putInt(CURRENT_WIDTH_PREFS, seekBar.getProgress()).apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mDrawView.mDemoText = getString(R.string.brush_size);
                mDrawView.mDrawDemoLine = true;
                mDrawView.invalidate();
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                onWidthChanged(progress);
            }
        });

        mSeekOpacity = (SeekBar) findViewById(R.id.seek_brush_opacity);

        mSeekOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mDrawView.mDrawDemoLine = false;
                mDrawView.invalidate();
                mPrefs.edit().putInt(CURRENT_OPACITY_PREFS, seekBar.getProgress()).apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mDrawView.mDemoText = getString(R.string.brush_opacity);
                mDrawView.mDrawDemoLine = true;
                mDrawView.invalidate();
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                onOpacityChanged(progress);
            }
        });

        mControls.init();

        // Must come before onColorChanged below, which writes the colour into mPrefs. The seek bar
        // listeners use it only on a later touch release.
        mPrefs = PreferenceManager.getDefaultSharedPreferences(StaticContextHolder.mCtx);

        int prefColor = mPrefs.getInt(CURRENT_COLOR_PREFS, Color.parseColor("#ff9a10"));
        mPaletteFragment.setCurrentColor(prefColor);
        onColorChanged(prefColor);

        // SeekBar.setProgress notifies the listener only when the value actually changes, so the
        // change handlers are also called directly to apply the saved value in every case. With a
        // max of 100 the default is 100 / 3 = 33.
        int savedBorder = mPrefs.getInt(CURRENT_WIDTH_PREFS, mSeekBorder.getMax() / 3); // 1/3 of space
        mSeekBorder.setProgress(savedBorder);
        onWidthChanged(savedBorder);

        // Opacity defaults to the bar's maximum.
        int savedOpacity = mPrefs.getInt(CURRENT_OPACITY_PREFS, mSeekOpacity.getMax());
        mSeekOpacity.setProgress(savedOpacity);
        onOpacityChanged(savedOpacity);

        mDrawView.mBrushOffset = mPrefs.getInt(CURRENT_BRUSH_OFFSET, 0);

        // Both side panels start hidden, which also gives both toggle buttons their closed colour.
        toggleBrushPanel(false);
        toggleStatesPanel(false);

        if (!PrefUtils.isCancelled("fingerpaint.tools"))
            PrefUtils.increment("fingerpaint.tools");

    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Starts an empty picture in background mode with edge length 0 and hides the states button.
     * onBonePictureLoaded later sets mHideBgBtn to !mBackgroundMode, which is also false here.
     */
    private void processNewBg() {
        mPresenter.mBackgroundMode = true;
        mControls.mHideBgBtn = false;

        mToggleStatesSettings.setVisibility(View.GONE);

        Disposable d = new BonePictureFactory(mBonesRepo)
                .createEmpty()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bp -> {
                    mPresenter.setEdgeLength(0f);
                    onBonePictureLoaded(bp);
                });

        mDisposables.add(d);
    }

    /**
     * Creates an empty bone picture whose edge length comes from EXTRA_BONEPIC_LENGTH, or 200 when
     * that extra is absent. doAfter runs only after a successful load.
     */
    private void processNewPicture(@Nullable Runnable doAfter) {
        Disposable d = new BonePictureFactory(mBonesRepo)
                .createEmpty()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bp -> {
                    mPresenter.setEdgeLength(getIntent().getFloatExtra(EXTRA_BONEPIC_LENGTH, 200f));
                    onBonePictureLoaded(bp);
                    if (doAfter != null) {
                        doAfter.run();
                    }
                });

        mDisposables.add(d);
    }

    /**
     * Requires a non-empty EXTRA_EDIT_BG_PATH; an empty one throws IllegalStateException into
     * onCreate's catch, which finishes the activity. The background file and an empty picture are
     * loaded on io and zipped once both succeed.
     */
    private void processEditBg() {
        mPresenter.mBackgroundMode = true;

        mToggleStatesSettings.setVisibility(View.GONE);
        String path = getIntent().getStringExtra(EXTRA_EDIT_BG_PATH);
        Preconditions.checkState(!TextUtils.isEmpty(path));

        Single<BonePicture> fromRepo = new BonePictureFactory(mBonesRepo).createEmpty().subscribeOn(Schedulers.io());

        IAssetsRepository assetsRepository = UnitDrawingScene.getInstance().assetsRepository();

        Disposable d = Single.fromCallable(() -> assetsRepository.loadBackground(new File(path)))
                .subscribeOn(Schedulers.io())
                .zipWith(fromRepo, (background, front) -> {
                    //no commands caching here, work directly with Background object
                    front.frontFrame().mCommands = background.mCommands;
                    // The front frame now holds the same list object as the background, so drawing
                    // on the frame changes that list directly.
                    return front;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(front -> {
                    mPresenter.setEdgeLength(0f);
                    onBonePictureLoaded(front);
                    // Set after onBonePictureLoaded, which leaves it false in background mode.
                    mControls.mHideBgBtn = true;
                }, e -> UIUtils.unknownError(e));

        mDisposables.add(d);
    }

    /**
     * The edge length is set before the load starts. A missing EXTRA_BONEPIC_ID arrives as -1 and
     * throws, which onCreate's catch turns into finish().
     */
    private void processEditPicture(Intent in) {
        mPresenter.setEdgeLength(in.getFloatExtra(EXTRA_BONEPIC_LENGTH, 200f));

        long picId = in.getLongExtra(EXTRA_BONEPIC_ID, -1);
        if (picId == -1) {
            throw new IllegalStateException("no bone id");
        }

        long onionId = in.getLongExtra(EXTRA_ONION_ID, -1);

        Disposable d = mBonesRepo.loadBonePicture(picId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(picture -> {
                onBonePictureLoaded(picture);
                // The onion is requested only after the picture is in the view, and only when
                // EXTRA_ONION_ID was supplied.
                if (onionId != -1)
                    loadOnion(onionId);
            }, this::defaultErrorHandler);

        mDisposables.add(d);
    }

    /**
     * Maybe.fromCallable completes empty when loadOnion returns null. That case is only logged,
     * not treated as an error.
     */
    private void loadOnion(long onionId) {
        Disposable d = Maybe.fromCallable(() -> mOnionRepo.loadOnion(onionId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onion -> {
                    mDrawView.onOnionSet(onion);
                }, this::defaultErrorHandler, () -> {
                    Log.w(TAG, "No onion");
                });
        mDisposables.add(d);
    }

    /**
     * Order matters. The presenter holds the picture before the view and the states fragment are
     * notified. The first state is selected before the fragment refreshes, and the full redraw
     * comes last so it draws the selected state.
     */
    private void onBonePictureLoaded(@Nonnull BonePicture bp) {
        mPresenter.set(bp);
        mDrawView.onPresenterSet();
        mControls.mHideBgBtn = !mPresenter.mBackgroundMode;

        mStatesFragment.setPresenter(mPresenter);
        mPresenter.onStateSelected(bp.firstState());
        mStatesFragment.update();

        mDrawView.fullRedraw();
    }

    /**
     * Requires EXTRA_CROP_COMMAND_ID. It loads that embedded bitmap, stores it as a cached bitmap
     * command and shifts it by the negated pads; for example, xpad 12 and ypad 4 move it by (-12,
     * -4).
     */
    private void processVectorCut(Intent in) {

        String commandId = in.getStringExtra(EXTRA_CROP_COMMAND_ID);
        Preconditions.checkState(!TextUtils.isEmpty(commandId));

        float xpad = in.getFloatExtra(EXTRA_XPAD, 0);
        float ypad = in.getFloatExtra(EXTRA_YPAD, 0);

        Disposable d = Single.fromCallable(() -> mPresenter.svgRepo().loadEmbeddedBitmap(commandId))
                .map(bm -> {
                    CachedBitmapCommand cbc = BmCommandsConverters.store(bm, mPresenter.svgRepo());
                    cbc.offset(-xpad, -ypad);
                    return cbc;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(cbc -> {
                    // The command is added to whichever frame is current when the result arrives,
                    // and then the view is told its commands changed.
                    mPresenter.currentFrame().mCommands.add(cbc);
                    mDrawView.onCommandsUpdated();
                }, e -> {
                    // A bitmap too large for a SQLite blob gets its own message; any other failure
                    // gets the generic error.
                    if (e instanceof SQLiteBlobTooBigException) {
                        UIUtils.niceToast(R.string.pic_too_big, UIUtils.TOAST_KIND.ERROR);
                    } else {
                        UIUtils.unknownError();
                    }
                });
        mDisposables.add(d);
    }

    /**
     * The frames from padFramesNumberTo, called with the id count, are paired in order with the
     * cut ids through zip. With three ids, three frames each get one command; zip stops at the
     * shorter source.
     */
    private void processVectorCutMulti(Intent in) {
        final float xpad = in.getFloatExtra(EXTRA_XPAD, 0);
        final float ypad = in.getFloatExtra(EXTRA_YPAD, 0);
        final List<String> ids = Arrays.asList(in.getStringArrayExtra(EXTRA_CROP_COMMAND_MULTI_ID));

        final Observable<PictureFrame> framesNumb = mPresenter.padFramesNumberTo(ids.size());

        Observable<CachedBitmapCommand> cbc =
                Observable.fromIterable(ids)
                        .map(id -> mPresenter.svgRepo().loadEmbeddedBitmap(id))
                        .map(bm -> {
                            CachedBitmapCommand c = BmCommandsConverters.store(bm, mPresenter.svgRepo());
                            c.offset(-xpad, -ypad);
                            return c;
                        });

        // The combiner changes the frame's command list before observeOn switches to the main
        // thread. It returns the frame's state only so it can be logged.
        Disposable d = Observable.zip(framesNumb, cbc, (frame, c) -> {
                    frame.mCommands.add(c);
                    return frame.mState;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(s -> {
                    Log.d(TAG, "pasted on frame " + String.valueOf(s));
                }, e -> {
                    UIUtils.niceToast(getString(R.string.error_picture_is_too_big), UIUtils.TOAST_KIND.ERROR);
                    Log.e(TAG, "processVectorCutMulti: ", e);
                }, () -> {
                    mDrawView.onCommandsUpdated();
                    mStatesFragment.update();
                });
        mDisposables.add(d);
    }

    /**
     * The undo state is committed after the erase, so the erased picture is the state recorded.
     */
    public void onClickEraseAll() {
        mDrawView.eraseAllCommand();
        mPresenter.commitUndoState();
    }

    /**
     * Opens the picker with ACTION_BG_COLOR, the action mMessageReceiver handles, and the current
     * brush colour as the starting value.
     */
    public void onClickBg() {
        PickerFragment.showPicker(getSupportFragmentManager(), ACTION_BG_COLOR, mDrawView.mBrushColor, true);
    }

    /**
     * Fill, brush and the shape tools reset the paint colour to mBrushColor. Erase, colour picker,
     * move and temp editor leave the paint as it is.
     */
    public void onClickFill() {
        mDrawView.mMode = DRAW_MODE.FILL;
        mDrawView.mPaint.setColor(mDrawView.mBrushColor);
        updateBrushPanel();
    }

    public void onClickBrush() {
        mDrawView.mMode = DRAW_MODE.BRUSH;
        mDrawView.mPaint.setColor(mDrawView.mBrushColor);
        updateBrushPanel();
    }

    public void onClickColorPicker() {
        mDrawView.mMode = DRAW_MODE.CPICKER;
        updateBrushPanel();
    }

    /**
     * Temp editor and move do not call updateBrushPanel, so the panel keeps its layout from the
     * previous mode.
     */
    public void onClickTempEditor() {
        mDrawView.mMode = DRAW_MODE.TEMP_EDITOR;
    }

    public void onClickErase() {
        mDrawView.mMode = DRAW_MODE.ERASE;
        updateBrushPanel();
    }

    public void onClickMove() {
        mDrawView.mMode = DRAW_MODE.MOVE;
    }

    public void onClickSquare() {
        mDrawView.mMode = DRAW_MODE.SQUARE;
        mDrawView.mPaint.setColor(mDrawView.mBrushColor);
        updateBrushPanel();
    }

    public void onClickCircle() {
        mDrawView.mMode = DRAW_MODE.CIRCLE;
        mDrawView.mPaint.setColor(mDrawView.mBrushColor);
        updateBrushPanel();
    }

    public void onClickLine() {
        mDrawView.mMode = DRAW_MODE.LINE;
        mDrawView.mPaint.setColor(mDrawView.mBrushColor);
        updateBrushPanel();
    }

    /**
     * Shows progress, then saves either the background or the bone picture and finishes with
     * RESULT_OK. On an error the dialog is hidden and the activity stays open.
     */
    public void onClickApply() {
        showProgressDialog(R.string.saving);

        Disposable d = null;

        if (mPresenter.mBackgroundMode) {
            final File toSave;
            String name;

            String fromPath = getIntent().getStringExtra(EXTRA_EDIT_BG_PATH);
            String targetBgDir = getIntent().getStringExtra(EXTRA_TARGET_BG_DIR);

            // With a target directory, a new file named bg_ plus the current millis plus .zip is
            // created there, for example bg_12345.zip. Without one, the existing file at
            // EXTRA_EDIT_BG_PATH is overwritten and must already be a file with a non-empty name.
            if (!TextUtils.isEmpty(targetBgDir)) { // create a new background file
                name = "bg_" + System.currentTimeMillis();

                File dir = new File(targetBgDir);
                dir.mkdirs();

                toSave = new File(dir, name + ".zip");
            } else {
                name = getIntent().getStringExtra(EXTRA_EDIT_BG_NAME);
                Preconditions.checkState(!TextUtils.isEmpty(name));
                Preconditions.checkState(!TextUtils.isEmpty(fromPath));

                toSave = new File(fromPath);
                Preconditions.checkState(toSave.exists() && toSave.isFile());
            }

            final String finalName = name;

            // subscribeOn puts the callable on the main thread, so getBgResult reads the view
            // there. Rasterising at screen size and saving then run on io, and the result comes
            // back on main.
            d = Single.fromCallable(() -> mDrawView.getBgResult(true, true))
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .observeOn(Schedulers.io())
                    .map(bg -> {
                        Rasterization.rasterizeBackground(bg, new RectF(0, 0,
                                        ScrProps.screenWidth, ScrProps.screenHeight),
                                mPresenter.svgRepo());

                        UnitDrawingScene.getInstance().assetsRepository().saveBackground(bg, toSave);
                        Pair<String, String> pathAndName = new Pair<>(toSave.getAbsolutePath(), finalName);
                        return pathAndName;
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(pathName -> {
                        hideProgressDialog();
                        Intent res = new Intent();
                        // Returns the saved file's absolute path under EXTRA_PATH and the name
                        // under EXTRA_NAME.
                        res.putExtra(EXTRA_PATH, pathName.first);
                        res.putExtra(EXTRA_NAME, pathName.second);
                        setResult(RESULT_OK, res);
                        finish();
                    }, e -> {
                        hideProgressDialog();
                        UIUtils.unknownError(e);
                    });
        } else {
            d = SaveTools.saveBonePicture(getBonePic(), mPresenter)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(bp -> {
                        hideProgressDialog();
                        Intent in = new Intent();
                        // The id extra is the picture's mId widened to long. EXTRA_META is
                        // returned only when the launching intent carried a non-empty value.
                        in.putExtra("id", (long) getBonePic().mId);
                        if (!TextUtils.isEmpty(mMeta))
                            in.putExtra(EXTRA_META, mMeta);
                        setResult(RESULT_OK, in);
                        finish();
                    }, e -> {
                        hideProgressDialog();
                        UIUtils.unknownError(e);
                    });
        }

        if (d != null)
            mDisposables.add(d);
    }

    /**
     * Undo changes the presenter's commands, so the view has to be told to rebuild from them.
     */
    public void onClickUndo() {
        mPresenter.undo();
        mDrawView.onCommandsUpdated();
    }

    public void onClickCut(boolean multiple) {
        startCuttingFlow(multiple);
    }

    private BonePicture getBonePic() {
        return mPresenter.getPicture();
    }

    // callbacks

    public void setBrushOffset(int offset) {
        // Only updates the view. The value restored in onCreate comes from CURRENT_BRUSH_OFFSET in
        // preferences.
        mDrawView.mBrushOffset = offset;
    }

    public void onOpacityChanged(int progress) {
        // The progress is used directly as the paint alpha, which Paint reads in the range 0 to
        // 255, so the bar's maximum sets the top opacity.
        mDrawView.mBrushOpacity = progress;
        mDrawView.mPaint.setAlpha(progress);
        mDrawView.invalidate();
    }

    public void onWidthChanged(int progress) {
        // Maps progress to a stroke width that is never below 2, truncated to int: progress 0
        // gives 2.4, stored as 2, and progress 10 gives 14.4, stored as 14.
        mDrawView.mBrushWidth = (int) ((progress + 2) * 1.2);
        mDrawView.mPaint.setStrokeWidth(mDrawView.mBrushWidth);

        mDrawView.invalidate();
    }

    public void onColorChanged(int newColor) {
        mDrawView.mBrushColor = newColor;
        mDrawView.mPaint.setColor(newColor);
        mDrawView.invalidate();

        // Saved on every change, including the restore in onCreate and palette events, so the next
        // launch starts with the last colour.
        mPrefs.edit().putInt(CURRENT_COLOR_PREFS, newColor).apply();
    }

    // other

    public void updateBrushPanel() {
        // Erasing needs no colour or opacity, so the palette and the opacity bar are hidden only
        // in ERASE mode.
        if (mDrawView.mMode == DRAW_MODE.ERASE) {
            mPaletteContainer.setVisibility(View.GONE);
            mSeekOpacity.setVisibility(View.GONE);
        } else {
            mPaletteContainer.setVisibility(View.VISIBLE);
            mSeekOpacity.setVisibility(View.VISIBLE);
        }
    }

    public void toggleBrushPanel(boolean visible) {
        // An open panel gives its toggle button dark grey; a closed one shows the button's own
        // colour.
        mToggleBrushSettings.setBackgroundColor(getResources().getColor(
                visible ? com.lansatro.commons.R.color.dark_grey : com.lansatro.commons.R.color.bright_orange));
        mColorContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void toggleStatesPanel(boolean visible) {
        mToggleStatesSettings.setBackgroundColor(getResources().getColor(
                visible ? com.lansatro.commons.R.color.dark_grey : com.lansatro.commons.R.color.bright_green));
        mStatesContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Back closes one layer at a time in a fixed priority: the hint, the brush panel (closing
        // both panels), the states panel, the open controls, and only then the default back
        // action.
        if (mHint.getVisibility() == View.VISIBLE) {
            mHint.hide();
        } else if (mColorContainer.getVisibility() == View.VISIBLE) {
            toggleBrushPanel(false);
            toggleStatesPanel(false);
        } else if (mStatesContainer.getVisibility() == View.VISIBLE) {
            toggleStatesPanel(false);
        } else if (mControls.isOpen()) {
            mControls.close();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        // clear() cancels in-flight loads and saves when the activity is destroyed.
        mDisposables.clear();
        super.onDestroy();
    }

    public static void broadcastColorSelected(int newColor) {
        // Static, so any code can send it. It goes through LocalBroadcastManager with the static
        // context, with the colour under EXTRA_COLOR_CHANGED.
        Intent i = new Intent(ACTION_COLOR_CHANGED);
        i.putExtra(EXTRA_COLOR_CHANGED, newColor);
        LocalBroadcastManager.getInstance(StaticContextHolder.mCtx).sendBroadcast(i);
    }

    public void triggerHint() {
        int hintLoc[] = new int[2];
        View toolsImg = mControls.findViewById(R.id.tools_string);

        // Half the height is added to both screen coordinates. A view at (100, 300) with height 40
        // gives the hint point (120, 320).
        int halfHeight = toolsImg.getHeight() / 2;
        toolsImg.getLocationOnScreen(hintLoc);
        hintLoc[0] += halfHeight;
        hintLoc[1] += halfHeight;

        mHint.show(hintLoc);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The clicked view's tag must be an Integer state index. Both items carry the same intent
        // with that index; item 1 is delete and item 2 is copy.
        Intent intent = new Intent();
        intent.putExtra("state", ((Integer) v.getTag()).intValue());
        menu.add(0, 1, 0, getString(R.string.delete)).setIntent(intent);
        menu.add(0, 2, 0, getString(R.string.copy)).setIntent(intent);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The state index falls back to 0 if the extra is missing. Delete refreshes the states
        // list when it completes, and copy selects the index that is emitted. The method always
        // returns true, so the selection is consumed.
        int fromState = item.getIntent().getIntExtra("state", 0);

        Disposable d = null;

        switch (item.getItemId()) {
            case 1: //Delete
                d = mPresenter.onDeleteStateRequested(fromState)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> mStatesFragment.update(),
                    e -> UIUtils.unknownError(e));

                break;

            case 2: //Copy
                d = mPresenter.onCopyFrameRequested(fromState)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(i -> mPresenter.onStateSelected(i),
                    e -> UIUtils.unknownError(e));
                break;

            default: ;
        }

        if (d != null)
            mDisposables.add(d);

        return true;
    }

    private void startCuttingFlow(boolean multiple) {
        Bundle bundle = getIntent().getBundleExtra(EXTRA_PICTURE_ARCHIVE);
        if (bundle != null && bundle.containsKey(EXTRA_CROP_IMG_URI)) {
            launchCutActivity(Collections.singletonList(Uri.parse(bundle.getString(EXTRA_CROP_IMG_URI))));
        } else {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
            EnvUtils.startActivityForResultSafely(FingerPaint.this, intent, REQUEST_PICK_IMG); // start gallery
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent in) {
        // Any result other than RESULT_OK is ignored, so `in` is used only for successful results.
        super.onActivityResult(requestCode, resultCode, in);

        if (resultCode != RESULT_OK)
            return;

        if (requestCode == REQUEST_VECTOR_CUT) {
            // The multi-id extra is checked first, so an intent carrying both extras takes the
            // multi path.
            if (in.hasExtra(FingerPaint.EXTRA_CROP_COMMAND_MULTI_ID)) {
                processVectorCutMulti(in);
            } else if (in.hasExtra(FingerPaint.EXTRA_CROP_COMMAND_ID)) {
                processVectorCut(in);
            }
            mControls.init();
            // Removing the archive bundle makes later cuts in startCuttingFlow go to the gallery
            // instead of reusing the same URI.
            getIntent().removeExtra(FingerPaint.EXTRA_PICTURE_ARCHIVE);
            return;
        }

        if (requestCode == REQUEST_PICK_IMG) { // select image result
            // Multiple selections arrive in ClipData and a single one in getData; with neither,
            // the array stays empty and nothing is launched.
            Uri[] uris = new Uri[0];
            if (in.getClipData() != null) {
                uris = new Uri[in.getClipData().getItemCount()];
                for (int i = 0; i < uris.length; i++) {
                    uris[i] = in.getClipData().getItemAt(i).getUri();
                }
            } else if (in.getData() != null) {
                uris = new Uri[]{in.getData()};
            }

            if (uris.length != 0) {
                launchCutActivity(Arrays.asList(uris));
            }

            return;
        }

        if (requestCode == REQUEST_KURWA) { // edit one curve
            final String result = in.getStringExtra("svg");
            try {
                // Only the first parsed command is used, and it must be a PathCommand. Any parse
                // or cast failure is printed and the result is dropped.
                PathCommand pc = (PathCommand) SVGHelper.readCommandsFromString(result).mList.getFirst();

                mDrawView.onCurveEdited(in.getFloatExtra("srcX", 0),
                        in.getFloatExtra("srcY", 0), pc.mBezierCurve);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    private void launchCutActivity(List<Uri> toCrop) {
        // Only the first URI in the list is passed to the crop screen, along with the scaled edge
        // length, the picture id and a scale of 1.
        Intent cutIntent = VectorCropActivity2.launchIntent(this, toCrop.get(0),
                mPresenter.getScaledEdgeLength(), null, getBonePic().mId, 1f);

        EnvUtils.startActivityForResultSafely(FingerPaint.this, cutIntent, REQUEST_VECTOR_CUT);
    }

    // listeners


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PaletteFragment.ShowColorPickerEvent e) {
        // The fragment lookup by tag keeps a second picker from being shown while one is already
        // present.
        if (mPickerFragment == null)
            mPickerFragment = new PickerFragment();

        if (getSupportFragmentManager().findFragmentByTag("color_picker") == null) {
            mPickerFragment.show(getSupportFragmentManager(), "color_picker");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ColorEvent e) {
        // Goes through onColorChanged, so a palette selection also updates the paint and is saved.
        onColorChanged(e.color);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BitmapLoadedEvent e) {
        // A finished bitmap load changes what frames can draw, so the whole view is redrawn.
        mDrawView.fullRedraw();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(StateSelectedEvent e) {
        // Selecting another state changes the visible frame, so the whole view is redrawn.
        mDrawView.fullRedraw();
    }

    private void defaultErrorHandler(Throwable e) {
        // Shared error handler for the picture and onion loads: it logs the throwable and shows
        // the generic error toast.
        Log.e(TAG, " " + e.getMessage(), e);
        UIUtils.niceToast(com.lansatro.commons.R.string.error, UIUtils.TOAST_KIND.ERROR);
    }

}
