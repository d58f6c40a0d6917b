/*
 * Runs a full-screen drawing editor for one bone picture. onCreate checks the intent extras,
 * inflates the layout and connects views to their handlers through initViews. It then gets a
 * document in one of four ways: from a retained RestoredState, from a background-mode load, by
 * creating a new document, or by loading a saved one off the main thread and delivering it on the
 * main thread. The flags loading and restoredFromState, the document and the canvas selection and
 * transform state decide what updateControls, onBackPressed and isEditable allow. Async
 * subscriptions go into disposables so onDestroy can cancel them before it frees bitmaps and the
 * document.
 */
package ru.prinoto.stickman.editor2.bonepaper;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lansatro.animation2.R;

import cw.SeekListener;

import cx.TrackListener;

import assetlib.ImageFiles;


import java.io.File;
import java.util.ArrayList;

import ju.OnionLoader;

import kv.OnionMode;

import lb.BitmapHolder;

import org.greenrobot.eventbus.ThreadMode;

import ou.BonePaperDocument;
import ou.PictureTooBigException;

import frames.FrameModel;
import pu.PaperConfig;
import pu.PaperHost;
import pu.RestoredState;
import pu.ResultLogger;

import io.reactivex.Single;

import qu.BoneLoader;

import ru.ZoomBarController;
import ru.prinoto.stickman.editor2.BaseActivity;
import ru.prinoto.stickman.editor2.bonepaper.canvas.BonePaperCanvas;
import ru.prinoto.stickman.editor2.bonepaper.ui.BonePaperFramesPanel;
import ru.prinoto.stickman.editor2.bonepaper.ui.BonePaperTrackOverlay;

import io.reactivex.disposables.CompositeDisposable;

import tu.ImageLibrary;

import xu.DocumentRepository;

import b8.ActionHandler;
import bv.OnionHandler;
import bv.OpenHandler;
import work.ValueSupplier;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.internal.observers.ConsumerSingleObserver;
import mu.ClickHandler;
import mu.EditorHost;
import panels.PanelCallback;
import gj.StrokeSink;
import widgetutil.ConsumeClickListener;
import ru.prinoto.stickman.editor2.events.ColorEvent;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import appcore.AppContext;

/**
 * Most state is public because helper objects built with a reference to this activity read and
 * change it directly; onBackPressed, for example, casts ActionHandler's host back to this class.
 */
public class BonePaperActivity extends BaseActivity implements PaperHost {

    public static final int DEFAULT_FLAG = 0;

    public BonePaperCanvas canvas;
    public ZoomBarController overlayController;
    public BonePaperFramesPanel framesPanel;
    public ImageButton menuButton;
    public ImageButton placementCancelButton;
    public View sideMenuOverlay;
    public View sideMenuPanel;
    public CheckBox framesCheckBox;
    public View fillingView;
    public TextView blockingLabel;
    public View applyButton;
    public View errorStripeTop;
    public View errorStripeBottom;
    public View colorsScroll;
    public View toolsScroll;
    public View paletteTopActions;
    public View menuMask;
    public ImageView menuMaskIcon;
    public TextView menuMaskLabel;
    public View menuOnion;
    public ImageView menuOnionIcon;
    public TextView menuOnionLabel;
    public SeekBar brushOffsetSeek;
    /**
     * Cancelled and cleared in onDestroy, so a running animation does not outlive the activity.
     */
    public ValueAnimator animator;

    /**
     * Kept in a final field so onDestroy can remove this same instance from the canvas's pending
     * callbacks.
     */
    public final Runnable hideTipRunnable = () -> { errorStripeTop.setVisibility(View.GONE); errorStripeBottom.setVisibility(View.GONE); };
    /**
     * Holds the onion settings and the onion bitmaps; onDestroy recycles those bitmaps and clears
     * the references.
     */
    public final PaperConfig paperConfig = new PaperConfig();
    public final PanelCallback frameChangeListener = new PanelCallback(this, 27);
    /**
     * Every async subscription made here is added to this set, and onDestroy disposes of it first.
     */
    public final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Stays -1 unless a new bone is created, in which case it takes the bonepic_id extra.
     */
    public long boneOpenedId = -1;
    /**
     * NaN until onCreate reads the extra; outside background mode it must end up finite and
     * positive.
     */
    public float boneHintLength = Float.NaN;
    public boolean newBone;

    /**
     * Reset to false in initViews; refreshPanelIfChanged only syncs the frames panel while it is
     * true.
     */
    public boolean documentChanged = false;
    public boolean backgroundMode;

    /**
     * Mirrors whether the side menu overlay is shown; only setSideMenuVisible changes it.
     */
    public boolean maskMode = false;
    /**
     * True from construction until a document is ready or an open fails; while it is set,
     * updateControls shows the blocking overlay and onBackPressed does nothing.
     */
    public boolean loading = true;
    public ActionHandler actionHandler;

    /**
     * Set when onCreate received a retained RestoredState. It keeps the blocking label on its
     * preparing text, makes back presses do nothing, stops onDestroy from releasing the document
     * and history, and is the only case in which the state is retained again.
     */
    public boolean restoredFromState;
    public DocumentRepository documentLoader;
    public BonePaperDocument document;
    /**
     * Attached to a new document, synced from the document in refreshPanelIfChanged, and released
     * in onDestroy unless the state was restored.
     */
    public FrameModel paperHistory = new FrameModel();
    public RestoredState restoredState;
    public View leftHost;
    public View undoButton;
    public View redoButton;

    public int layoutLeft;
    public int layoutTop;
    public int layoutRight;
    public int lastFrameIndex = -1;

    /**
     * Onion defaults are set before onCreate, because initViews calls updateOnionColors, which
     * reads onionMode.
     */
    public BonePaperActivity() {
        paperConfig.onionMode = OnionMode.PARTS;
        paperConfig.onionEnabled = false;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // This returns what the previous instance gave back from
        // onRetainCustomNonConfigurationInstance; any object that is not a RestoredState is
        // ignored.
        Object retained = getLastCustomNonConfigurationInstance();
        if (retained instanceof RestoredState) {
            restoredState = (RestoredState) retained;
        }
        backgroundMode = intent.getBooleanExtra("background_mode", false);
        // Outside background mode all three extras are required, and a missing one stops creation
        // with an exception instead of opening with defaults.
        if (!backgroundMode && (!intent.hasExtra("bonepic_id")
                || !intent.hasExtra("state")
                || !intent.hasExtra("bone_hint_length"))) {
            throw new IllegalStateException("BonePaperActivity requires bonepic_id, state, and bone_hint_length");
        }
        boneHintLength = intent.getFloatExtra("bone_hint_length", Float.NaN);
        newBone = intent.getBooleanExtra("new_bone", false);
        // hasExtra cannot reject an extra that is present but unusable. This check rejects 0,
        // negative values, NaN and infinity.
        if (!backgroundMode && (!Float.isFinite(boneHintLength) || boneHintLength <= 0)) {
            throw new IllegalStateException("Invalid BonePaper bone_hint_length=" + boneHintLength);
        }
        // The layout must be inflated before initViews looks up its views.
        setContentView(R.layout.bone_paper);
        documentLoader = new DocumentRepository(this);
        // The handler shares this activity's disposables, so its async work is cancelled with the
        // rest in onDestroy.
        actionHandler = new ActionHandler();
        actionHandler.activity = this;
        actionHandler.disposables = disposables;
        actionHandler.host = this;

        // Must run before the branches below, because they use canvas and framesPanel.
        initViews(intent);

        RestoredState restored = restoredState;
        // No load is started for a restored state: loading is cleared, restoredFromState keeps the
        // overlay up, and the state is attached at the end of onCreate.
        if (restored != null) {
            loading = false;
            restoredFromState = true;
        } else if (backgroundMode) {
            // In background mode the document comes from a ValueSupplier run on a background
            // scheduler. Success and failure reach two EditorHost callbacks on the main thread.
            Single backgroundTask = Single.fromCallable(new ValueSupplier(this, 16))
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
            ConsumerSingleObserver loadObserver = new ConsumerSingleObserver(new EditorHost(this, 2), new EditorHost(this, 1));
            backgroundTask.subscribe(loadObserver);
            disposables.add(loadObserver);
        } else {
            long pictureId = intent.getLongExtra("bonepic_id", -1);
            int state = intent.getIntExtra("state", -1);
            float loadTargetLength = boneHintLength;
            // A new bone is built synchronously with the hint length. It is attached to the
            // history before the canvas sees it. Any RuntimeException or Error goes to
            // showOpenError, which finishes the activity.
            if (newBone) {
                try {
                    BonePaperDocument newDoc = BonePaperDocument.create(loadTargetLength);
                    paperHistory.attach(newDoc);
                    boneOpenedId = pictureId;
                    document = newDoc;
                    canvas.setDocument(newDoc);
                    // Installs the same stroke sink that reloadDocument installs, so both open
                    // paths leave the document set up alike.
                    document.strokeSink = new StrokeSink(this, 28);
                    framesPanel.onItemsChanged();
                    paperConfig.bind(canvas, paperHistory, backgroundMode);
                    loading = false;
                    updateControls();
                } catch (RuntimeException | Error e) {
                    showOpenError(e);
                }
            } else {
                // A saved picture is loaded by BoneLoader from the repository by id and state. The
                // result is mapped through an EditorHost on the background thread, then handed to
                // OpenHandler with the target length on the main thread.
                Single stage = Single.fromCallable(new BoneLoader(documentLoader, pictureId, state));
                EditorHost onSuccess = new EditorHost(this, 0);
                Single async = stage.map(onSuccess)
                        .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
                OpenHandler openCallback = new OpenHandler(this, loadTargetLength);
                EditorHost onError = new EditorHost(this, 1);
                ConsumerSingleObserver openObserver = new ConsumerSingleObserver(openCallback, onError);
                async.subscribe(openObserver);
                disposables.add(openObserver);
            }
        }

        // Load the onion skin of the given picture in the background
        ConsumerSingleObserver onionObserver = null;
        // The onion source is loaded only outside background mode and only when onion_id is not
        // -1. OnionHandler receives the config, canvas and history so it can install the result.
        if (!backgroundMode) {
            long onionId = intent.getLongExtra("onion_id", -1L);
            if (onionId != -1L) {
                Context applicationContext = getApplicationContext();
                OnionLoader onionSource = new OnionLoader(applicationContext, onionId, 4);
                Single onionTask = Single.fromCallable(onionSource)
                        .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
                OnionHandler onionHandler = new OnionHandler(paperConfig, canvas, paperHistory, 23);
                onionObserver = new ConsumerSingleObserver(onionHandler, new ResultLogger(0));
                onionTask.subscribe(onionObserver);
            }
        }
        // The observer is added to disposables only when an onion load was actually started.
        if (onionObserver != null) {
            disposables.add(onionObserver);
        }
        RestoredState savedState = this.restoredState;
        // The state is attached only after all views exist. The updateControls call that follows
        // then reflects the restored document.
        if (savedState != null) {
            savedState.attach(this);
            updateControls();
        }
    }

    /**
     * Requires setContentView to have run. The onion, mask and transform menu items are checked
     * for null, but the add-image and vector-editor items and the other views are used as found.
     */
    private void initViews(Intent intent) {

        View decorView = this.findViewById(android.R.id.content);

        canvas = (BonePaperCanvas) this.findViewById(R.id.bone_paper_canvas);
        // Uses an angle of 0 when the extra is missing.
        canvas.setBoneAngle(intent.getFloatExtra("bone_angle", 0));
        fillingView = this.findViewById(R.id.bone_paper_filling);
        blockingLabel = this.findViewById(R.id.bone_paper_blocking_label);
        applyButton = this.findViewById(R.id.bone_paper_apply);
        errorStripeTop = this.findViewById(R.id.bone_paper_error_stripe_top);
        errorStripeBottom = this.findViewById(R.id.bone_paper_error_stripe_bottom);
        colorsScroll = this.findViewById(R.id.bone_paper_colors_scroll);
        toolsScroll = this.findViewById(R.id.bone_paper_tools_scroll);
        paletteTopActions = this.findViewById(R.id.bone_paper_palette_top_actions);
        placementCancelButton = this.findViewById(R.id.bone_paper_placement_cancel);
        placementCancelButton.setOnClickListener(new ClickHandler(this, 0));
        BonePaperTrackOverlay trackOverlay = this.findViewById(R.id.bone_paper_track);
        overlayController = new ZoomBarController(decorView, canvas, trackOverlay, backgroundMode, new TrackListener(this, 5));
        leftHost = this.findViewById(R.id.bone_paper_left_host);
        framesPanel = this.findViewById(R.id.bone_paper_frames_panel);
        menuButton = this.findViewById(R.id.bone_paper_menu_btn);
        sideMenuOverlay = this.findViewById(R.id.bone_paper_side_menu_overlay);
        sideMenuPanel = this.findViewById(R.id.bone_paper_side_menu_panel);
        framesCheckBox = this.findViewById(R.id.bone_paper_menu_frames_checkbox);
        menuMask = this.findViewById(R.id.bone_paper_menu_mask);
        menuMaskIcon = this.findViewById(R.id.bone_paper_menu_mask_icon);
        menuMaskLabel = this.findViewById(R.id.bone_paper_menu_mask_label);
        menuOnion = this.findViewById(R.id.bone_paper_menu_onion);
        menuOnionIcon = this.findViewById(R.id.bone_paper_menu_onion_icon);
        menuOnionLabel = this.findViewById(R.id.bone_paper_menu_onion_label);
        if (menuOnion != null) {
            menuOnion.setOnClickListener(new ClickHandler(this, 11));
        }
        paperConfig.onStateChanged = this::updateOnionColors;
        // Runs right away so the onion menu colors match the mode the constructor set.
        updateOnionColors();
        if (menuMask != null) {
            menuMask.setOnClickListener(new ClickHandler(this, 1));
        }
        brushOffsetSeek = this.findViewById(R.id.bone_paper_menu_brush_offset_seek);
        View vectorTransform = this.findViewById(R.id.bone_paper_menu_transform);
        if (vectorTransform != null) {
            vectorTransform.setOnClickListener(new ClickHandler(this, 2));
        }
        View menuAddImage = this.findViewById(R.id.bone_paper_menu_add_image);
        View menuFramesDivider = this.findViewById(R.id.bone_paper_menu_frames_divider);
        menuAddImage.setOnClickListener(new ClickHandler(this, 3));
        View menuVectorEditor = this.findViewById(R.id.bone_paper_menu_vector_editor);
        menuVectorEditor.setOnClickListener(new ClickHandler(this, 4));

        // The frames panel always starts hidden, and the document is marked unchanged.
        framesPanel.setVisibility(View.GONE);
        documentChanged = false;

        // Background mode hides the frames toggle and its divider and never attaches a click
        // listener to it.
        if (backgroundMode) {
            framesCheckBox.setVisibility(View.GONE);
            menuFramesDivider.setVisibility(View.GONE);
        } else {
            framesCheckBox.setChecked(false);
            framesCheckBox.setOnClickListener(new ClickHandler(this, 5));
        }

        leftHost.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> { layoutLeft = l; layoutTop = t; layoutRight = r; });

        menuButton.setOnClickListener(new ClickHandler(this, 6));
        sideMenuOverlay.setOnClickListener(new ClickHandler(this, 7));
        sideMenuPanel.setOnClickListener(new ConsumeClickListener(10));
        // Progress runs from 0 to 7, and each step stands for 10 units of the stored offset range
        // 0..70.
        brushOffsetSeek.setMax(7);
        // The stored offset is clamped to [0, 70] and rounded to a multiple of 10
        int brushOffset = Math.max(0, Math.min(70,
                PreferenceManager.getDefaultSharedPreferences(this).getInt("paper_draw_brush_offset", 0)));
        // Example: a stored value of 34 gives 3.4, which rounds to 3, then 30, then progress 3. A
        // stored 95 is clamped to 70 and gives progress 7. A negative value gives 0.
        brushOffsetSeek.setProgress(Math.max(0, Math.min(70, Math.round(brushOffset / 10.0F) * 10))
                / 10);
        brushOffsetSeek.setOnSeekBarChangeListener(new SeekListener(this, 6));
        // Only outside background mode does the panel get the history and the frame-change
        // callback it reloads from.
        if (!backgroundMode) {
            framesPanel.frameModel = paperHistory;
            framesPanel.panelCallback = frameChangeListener;
            framesPanel.onItemsChanged();
        }

        canvas.setCanvasTransformListener(new EditorHost(this, 4));
        canvas.setCommitStrokeListener(new EditorHost(this, 5));
        undoButton = this.findViewById(R.id.bone_paper_undo);
        redoButton = this.findViewById(R.id.bone_paper_redo);
        undoButton.setOnClickListener(new ClickHandler(this, 8));
        redoButton.setOnClickListener(new ClickHandler(this, 9));
        applyButton.setOnClickListener(new ClickHandler(this, 10));
        // Called at the end so the initial state, with loading true, shows the blocking overlay at
        // once.
        updateControls();
    }

    @Override
    public final void onDestroy() {
        // Disposing first stops late async callbacks from reaching views and fields that are torn
        // down below.
        disposables.dispose();
        RestoredState savedState = this.restoredState;
        if (savedState != null) {
            // The back reference is cleared only if it still points at this activity, so a
            // reference set by another instance is left alone.
            synchronized (savedState) {
                if (savedState.activity == this) {
                    savedState.activity = null;
                }
            }
        }

        if (this.actionHandler != null) {
            this.actionHandler.pendingPick = null;
        }

        // The canvas drops its selection, underlay, reference underlay and document so it keeps no
        // pointers into the released data.
        if (this.canvas != null) {
            this.canvas.removeCallbacks(hideTipRunnable);
            this.canvas.clearTransformOverlay();

            this.canvas.clearSelection();
            this.canvas.partsBitmap = null;
            this.canvas.partsOffsetX = 0.0F;
            this.canvas.partsOffsetY = 0.0F;
            this.canvas.invalidate();
            this.canvas.setReferenceUnderlay(null);
            this.canvas.setDocument(null);
        }
        if (this.overlayController != null) {
            View overlayView = this.overlayController.overlayView;
            overlayView.removeCallbacks(this.overlayController.hideRunnable);
            overlayView.setVisibility(View.GONE);
        }

        if (this.animator != null) {
            this.animator.cancel();
            this.animator = null;
        }
        // The onion bitmap is recycled only if it is not recycled already, and the field is
        // cleared in either case.
        Bitmap onionBitmap = this.paperConfig.onionBitmap;
        if (onionBitmap != null && !onionBitmap.isRecycled()) {
            this.paperConfig.onionBitmap.recycle();
        }
        this.paperConfig.onionBitmap = null;
        BitmapHolder onionParts = this.paperConfig.onionParts;
        if (onionParts != null) {
            // The value held by onionParts is cast to a Bitmap and passed to FrameModel.recycle
            // before the holder is dropped.
            FrameModel.recycle((Bitmap) onionParts.value);
            this.paperConfig.onionParts = null;
        }
        // A restored instance leaves the document and history in place; this matches
        // onRetainCustomNonConfigurationInstance, which passes the state on only in that case.
        if (!restoredFromState) {
            this.releaseDocument();
            if (this.paperHistory != null) {
                this.paperHistory.release();
            }
        }

        super.onDestroy();
    }

    /**
     * Detaches the document from the canvas first, so the canvas does not keep a closed document,
     * then closes it and clears the field. A second call only repeats setDocument(null).
     */
    public final void releaseDocument() {
        if (canvas != null) {
            this.canvas.setDocument(null);
        }

        if (document != null) {
            this.document.close();
            document = null;
        }
    }

    /**
     * Delivered on the main thread, and only between onStart and onStop while registered with the
     * event hub.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNewColor(ColorEvent e) {
        overlayController.setColor(e.color);
    }

    @Override
    public final void onPause() {
        final ZoomBarController scroll = overlayController;

        if (scroll != null) {
            // save brush settings
            AppContext.putPrefInt(Float.floatToIntBits(scroll.brushSize), "bonepaper_brush_size");
            AppContext.putPrefInt(Float.floatToIntBits(scroll.eraserSize), "bonepaper_eraser_size");
            AppContext.putPrefInt(Float.floatToIntBits(scroll.opacity), "bonepaper_opacity");
            AppContext.putPrefInt(scroll.color, "bonepaper_color");
        }

        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (canvas != null) {
            // The theme is reapplied and the canvas redrawn only when the current theme flag
            // differs from the one the canvas last used.
            boolean darkTheme = (canvas.getContext().getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES;
            if (canvas.darkTheme != darkTheme) {
                canvas.applyTheme(darkTheme);
                canvas.invalidate();
            }
        }
    }

    @Override
    public final Object onRetainCustomNonConfigurationInstance() {
        if (restoredFromState) {
            return this.restoredState;
        }
        return null;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ActionHandler handler = actionHandler;
        boolean background = backgroundMode;
        // Result of the image picker
        if (requestCode != 4102 || resultCode != RESULT_OK || data == null) {
            return;
        }
        // Throws if no image library connection is set, before either extra is read.
        if (ImageLibrary.INSTANCE.connection == null) {
            throw new IllegalStateException("Image library connection is not configured");
        }
        // A single image id takes priority; the sequence id is only looked at when no image id was
        // returned.
        String imageId = data.getStringExtra("result_image_id");
        if (imageId != null) {
            Uri uri = Uri.fromFile(ImageFiles.fileFor(imageId));
            if (uri != null && uri.getPath() != null) {
                handler.importImage(new File(uri.getPath()), null, background);
                return;
            }
            AppContext.showError();
            return;
        }
        String sequenceId = data.getStringExtra("result_sequence_id");
        if (sequenceId != null) {
            // Uris that are null or have no path are skipped; if none remain, an error is shown.
            ArrayList<Uri> uris = ImageLibrary.INSTANCE.sequenceUris(sequenceId);
            ArrayList<File> files = new ArrayList<>(uris.size());
            for (Uri uri : uris) {
                if (uri != null && uri.getPath() != null) {
                    files.add(new File(uri.getPath()));
                }
            }
            if (files.isEmpty()) {
                AppContext.showError();
                return;
            }
            // Example: outside background mode, 3 files import the first with the full list of 3.
            // One file, or background mode with any count, imports only the first file with no
            // list.
            if (!background && files.size() != 1) {
                handler.importImage(files.get(0), files, false);
                return;
            }
            handler.importImage(files.get(0), null, background);
            return;
        }
        // Reached when the result carries neither an image id nor a sequence id.
        AppContext.showError();
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Registration spans onStart to onStop, so color events are not received while the
        // activity is stopped.
        EventBus.getDefault().register(this);
    }

    @Override
    public final void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public final void onBackPressed() {
        // Back does nothing while loading, for a restored instance, or for a read-only document.
        if (loading || restoredFromState) {
            return;
        }
        if (this.document != null && this.document.readOnly) return;
        // Order of handling: clear a transform, then a selection, then close the side menu in mask
        // mode, then cancel a frame rearrange, and only then the default back action.
        if (this.canvas != null && this.canvas.hasTransform()) {
            this.canvas.clearTransformOverlay();
            this.updateControls();
        } else if (this.canvas != null && this.canvas.hasSelection()) {
            this.actionHandler.pendingPick = null;
            if (canvas != null && canvas.hasSelection()) {
                canvas.clearSelection();
                ((BonePaperActivity) actionHandler.host).updateControls();
            }
        }
        else if (maskMode) {
            setSideMenuVisible(false);
        } else if (framesPanel != null && framesPanel.rearranging) {
            framesPanel.cancelRearrange();
        }
        else
            super.onBackPressed();
    }

    /**
     * A null canvas counts as editable. Otherwise editing needs a writable document and a canvas
     * with no selection and no transform.
     */
    public static boolean isEditable(BonePaperActivity activity) {
        return activity.document != null && !activity.document.readOnly
                && (activity.canvas == null || (!activity.canvas.hasSelection() && !activity.canvas.hasTransform()));
    }

    /**
     * Walks the whole cause chain. For example, a RuntimeException wrapping a
     * PictureTooBigException gets the too-big toast. Any other failure gets the generic error, and
     * the activity finishes in both cases.
     */
    public final void showOpenError(Throwable throwable) {
        Log.e("BonePaperActivity", "Failed to open BonePaper document", throwable);
        loading = false;
        for (Throwable current = throwable; current != null; current = current.getCause()) {
            if (current instanceof PictureTooBigException) {
                AppContext.showToast(R.string.error_picture_is_too_big, 3);
                finish();
                return;
            }
        }
        AppContext.showError();
        finish();
    }

    /**
     * Returns early if the activity was destroyed before an async open completed. Otherwise it
     * repeats the set-up the new-bone path does: stroke sink, panel reload, config bind and
     * control refresh.
     */
    public final void reloadDocument() {
        if (isDestroyed()) {
            return;
        }
        if (this.document != null) {
            this.document.strokeSink = new StrokeSink(this, 28);
        }
        loading = false;
        if (this.framesPanel != null) {
            this.framesPanel.onItemsChanged();
        }
        paperConfig.bind(canvas, paperHistory, backgroundMode);
        updateControls();
        this.canvas.invalidate();
    }

    /**
     * Syncs the history from the document and reloads the panel only outside background mode,
     * after a change, and once a document and panel exist.
     */
    public final void refreshPanelIfChanged() {
        if (!backgroundMode && documentChanged && document != null && framesPanel != null) {
            paperHistory.sync(document);
            framesPanel.onItemsChanged();
        }
    }

    /**
     * The mask label is refreshed only when the menu opens; closing it just hides the overlay and
     * resets the button background.
     */
    public final void setSideMenuVisible(boolean visible) {
        maskMode = visible;
        if (visible) {
            updateMaskLabel();
        }
        if (sideMenuOverlay != null) {
            sideMenuOverlay.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (menuButton != null) {
            menuButton.setBackgroundColor(visible ? 0xff383a4a : Color.TRANSPARENT);
        }
    }

    public final void updateControls() {
        // A selection or a transform on the canvas puts the screen in transform mode: the cancel
        // button shows, the menu button is hidden and disabled, and the palettes and frames panel
        // are dimmed and disabled.
        boolean transformActive = canvas != null && (canvas.hasSelection() || canvas.hasTransform());
        if (placementCancelButton != null) {
            placementCancelButton.setVisibility(transformActive ? View.VISIBLE : View.GONE);
        }
        if (menuButton != null) {
            menuButton.setVisibility(transformActive ? View.INVISIBLE : View.VISIBLE);
            menuButton.setEnabled(!transformActive);
        }
        float paletteAlpha = transformActive ? 0.25f : 1f;
        boolean paletteEnabled = !transformActive;
        if (toolsScroll != null) {
            toolsScroll.setAlpha(paletteAlpha);
            setViewTreeEnabled(toolsScroll, paletteEnabled);
        }
        // The zoom bar controller is refreshed only when no selection or transform is active.
        if (!transformActive && overlayController != null) {
            overlayController.refresh();
        }
        if (colorsScroll != null) {
            colorsScroll.setAlpha(paletteAlpha);
            setViewTreeEnabled(colorsScroll, paletteEnabled);
        }
        if (paletteTopActions != null) {
            paletteTopActions.setAlpha(paletteAlpha);
            setViewTreeEnabled(paletteTopActions, paletteEnabled);
        }
        if (framesPanel != null) {
            framesPanel.setEnabled(paletteEnabled);
            framesPanel.setAlpha(paletteAlpha);
        }

        // Undo and redo need an idle canvas and non-empty stacks. Their alpha is 0.25 during a
        // transform, 1 when available and 0.35 otherwise.
        boolean canUndo = !transformActive && document != null && !document.undoStack.isEmpty();
        boolean canRedo = !transformActive && document != null && !document.redoStack.isEmpty();
        if (undoButton != null) {
            undoButton.setEnabled(canUndo);
            undoButton.setAlpha(transformActive ? 0.25f : (canUndo ? 1f : 0.35f));
        }
        if (redoButton != null) {
            redoButton.setEnabled(canRedo);
            redoButton.setAlpha(transformActive ? 0.25f : (canRedo ? 1f : 0.35f));
        }

        // While preparing, the overlay shows the loading or preparing text. Once ready it is
        // hidden unless the document is read-only, in which case its visibility is left as it was.
        boolean readOnly = document != null && document.readOnly;
        boolean preparing = loading || restoredFromState;
        if (preparing) {
            blockingLabel.setText(loading ? R.string.loading : R.string.preparing);
            fillingView.setVisibility(View.VISIBLE);
        } else if (!readOnly) {
            fillingView.setVisibility(View.GONE);
        }
        if (canvas != null) {
            canvas.setEnabled(!preparing);
        }
        // Apply needs a loaded, writable document and no preparation in progress.
        boolean applyEnabled = !preparing && !readOnly && document != null;
        if (applyButton != null) {
            applyButton.setEnabled(applyEnabled);
            applyButton.setAlpha(applyEnabled ? 1f : 0.35f);
        }
    }

    /**
     * Walks the view tree depth-first, so every nested child gets the same enabled state as the
     * root.
     */
    public static void setViewTreeEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (!(view instanceof ViewGroup)) {
            return;
        }
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            setViewTreeEnabled(group.getChildAt(i), enabled);
        }
    }

    /**
     * Does nothing until both onion views exist. After paperConfig.refresh, the mode's ordinal
     * picks one of three colors: 0, 1, or anything else. SRC_IN tints the icon while keeping its
     * alpha.
     */
    public final void updateOnionColors() {
        if (menuOnionIcon == null || menuOnionLabel == null) {
            return;
        }
        paperConfig.refresh();
        int color;
        switch (paperConfig.onionMode.ordinal()) {
            case 0:
                color = 0xffffffff;
                break;
            case 1:
                color = 0xffff85b9;
                break;
            default:
                color = 0xff9c6dff;
                break;
        }
        menuOnionIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        menuOnionLabel.setTextColor(color);
    }

    /**
     * When the document has a mask, the item shows the clear-mask label in the highlight color;
     * otherwise it shows the mask label in the neutral color.
     */
    public final void updateMaskLabel() {
        if (menuMaskIcon == null || menuMaskLabel == null) {
            return;
        }
        boolean hasMask = document != null && document.mask != null;
        int color = hasMask ? 0xff4596ff : 0xffd9d9d9;
        int labelRes = hasMask ? R.string.bone_paper_clear_mask : R.string.bone_paper_mask;
        menuMaskLabel.setText(labelRes);
        menuMaskLabel.setTextColor(color);
        menuMaskIcon.setColorFilter(color);
    }

    /**
     * Ignores null and already-recycled bitmaps, so it may be called more than once on the same
     * bitmap.
     */
    public static void recycleBitmap(Bitmap b) {
        if (b != null && !b.isRecycled()) {
            b.recycle();
        }
    }
}
