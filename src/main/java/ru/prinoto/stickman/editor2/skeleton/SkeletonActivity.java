/*
 * Runs the skeleton editor screen, wiring the EditView, the bones gallery fragment, a side drawer
 * and the toolbar buttons around the shared UnitDrawingScene singleton. Button clicks go through
 * onClick, which dispatches by view id and then always redraws the editor and refreshes which
 * buttons are enabled. Saving, preview, autosave and bone reload run as RxJava chains on
 * background schedulers and deliver results on the main thread. Most of these subscriptions are
 * collected in mDisposables and cleared in onStop, which is also where EventBus unregistration
 * pairs with registration in onStart. An intent flag switches to a bitmaps-only mode that saves in
 * place and returns a result.
 */
package ru.prinoto.stickman.editor2.skeleton;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.ViewModelProviders;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.lansatro.commons.utils.CommonDialog;
import com.lansatro.commons.utils.StaticContextHolder;
import com.lansatro.commons.utils.UIUtils;
import com.lansatro.commons.utils.analytics2.Analytics2;
import com.lansatro.fingerpaint.R;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.Locale;

import javax.annotation.Nonnull;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.prinoto.stickman.editor2.AppStatic;
import ru.prinoto.stickman.editor2.BaseActivity;
import ru.prinoto.stickman.editor2.connections.SceneConnection;
import ru.prinoto.stickman.editor2.skeleton.cache.BonepicCachedEvent;
import ru.prinoto.stickman.editor2.skeleton.clips.EmbedClipsFragment;
import ru.prinoto.stickman.editor2.skeleton.data.CustomUnitIO;
import ru.prinoto.stickman.editor2.skeleton.model.EditEdge;
import ru.prinoto.stickman.editor2.skeleton.model.EditPoint;
import ru.prinoto.stickman.editor2.skeleton.model.EditUnit;
import ru.prinoto.stickman.editor2.skeleton.model.UnitDrawingScene;
import ru.prinoto.stickman.editor2.skeleton.model.UnitMeta;
import ru.prinoto.stickman.editor2.utils.SaveDialog;
import skeletonui.UpdateRunnable;
import splitting.NodeToolsState;

public class SkeletonActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "skeleton";

    /**
     * Request code for the image picker; onActivityResult matches it to route the picked file to
     * cropping.
     */
    private static final int PICK_IMG_REQUEST = 1;

    /**
     * Boolean intent extra read in onCreate; when true, the editor enters bitmaps-only mode,
     * delete and properties are hidden, and save-as writes straight back to the source unit.
     */
    public static final String EXTRA_EDIT_BITMAPS_ONLY = "bitmaps_only";
    /**
     * Result extra carrying the scene's mSrcName after a successful bitmaps-only save, set just
     * before finish().
     */
    public static final String EXTRA_EDITED_ITEM = "edited_bm";

    public EditView mEditor;
    private ImageButton mUndo;
    private ImageButton mUp;
    private ImageButton mDown;
    private ImageButton mDelete;
    private Button mSaveAs;
    private Button mSave;
    private Button mPreview;
    private Button mSettings;
    private Button mHelp;
    private ImageButton mProps;
    private Button mEmbedAnimation;
    private Button mPickImageToCrop;
    private TextView mInfo;

    /**
     * The node tools' banner (bone-create hold mode) and the split of a bone.
     */
    public TextView bannerView;
    /**
     * Built in onCreate from the editor view, the split panel and two UpdateRunnable instances
     * bound to this activity.
     */
    public NodeToolsState splitController;

    private ImageButton mOpenSidebar;

    private DrawerLayout mDrawerLayout;

    private BonesGalleryFragment mBonesFragment;

    /**
     * Save-as files, the fixed preview file and the slots dialog all use this directory;
     * mInitRODir is only handed to the slots fragment alongside it.
     */
    private File mInitDir;
    private File mInitRODir;

    private SkeletonViewModel mModel;

    /**
     * Cached singleton; other methods here also call UnitDrawingScene.getInstance() directly, so
     * both refer to the same scene.
     */
    private UnitDrawingScene mDrawingScene = UnitDrawingScene.getInstance();

    /**
     * SharedPreference key, stores first activity launch time
     */
    public static final String PREF_FIRST_LAUNCH = "SkeletonActivity.firstLaunch";
    private SharedPreferences mPreferences;
    /**
     * Set to true only on the launch where no first-launch time was stored yet.
     */
    private boolean mIsFirstLaunch = false;

    /**
     * Cleared in onStop, so callbacks of save, preview and bone-reload chains still pending at
     * that point never run.
     */
    private CompositeDisposable mDisposables = new CompositeDisposable();

    private IAssetsRepository assetsRepository() {
        return UnitDrawingScene.getInstance().assetsRepository();
    }

    private void embedAnimations() {
        EmbedClipsFragment fragment = new EmbedClipsFragment();
        fragment.show(getSupportFragmentManager(), "clips");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The ViewModel is scoped to this activity, so the same instance and its LiveData survive
        // configuration changes.
        mModel = ViewModelProviders.of(this).get(SkeletonViewModel.class);

        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        setContentView(R.layout.skeleton);
        mEditor = findViewById(R.id.editor_view);
        mOpenSidebar = findViewById(R.id.open_sidebar);
        mUndo = findViewById(R.id.editor_undo);
        mInfo = findViewById(R.id.skeleton_info);
        mUp = findViewById(R.id.editor_move_up);
        mDown = findViewById(R.id.editor_move_down);
        mDelete = findViewById(R.id.editor_delete_node);
        mSaveAs = findViewById(R.id.editor_save_as);
        mSave = findViewById(R.id.editor_save);
        mPreview = findViewById(R.id.editor_preview);
        mSettings = findViewById(R.id.editor_settings);
        mHelp = findViewById(R.id.editor_help);
        mEmbedAnimation = findViewById(R.id.editor_embed_animation);
        mPickImageToCrop = findViewById(R.id.editor_choose_img);
        mProps = findViewById(R.id.editor_node_props);

        mDrawerLayout = findViewById(R.id.editor_drawer_layout);
        bannerView = findViewById(R.id.skeleton_banner);
        // The editor view is passed twice, together with the split panel layout.
        splitController = new NodeToolsState(mEditor, mEditor, (LinearLayout) findViewById(R.id.skeleton_split_panel),
                new UpdateRunnable(this), new UpdateRunnable(this));

        mOpenSidebar.setOnClickListener(this);
        mUndo.setOnClickListener(this);
        mUp.setOnClickListener(this);
        mDown.setOnClickListener(this);
        mSaveAs.setOnClickListener(this);
        mSave.setOnClickListener(this);
        mDelete.setOnClickListener(this);
        mPreview.setOnClickListener(this);
        mProps.setOnClickListener(this);
        mSettings.setOnClickListener(this);
        mHelp.setOnClickListener(this);
        mEmbedAnimation.setOnClickListener(this);
        mPickImageToCrop.setOnClickListener(this);

        // Syncs the gallery highlight with the selection: a base point has no upper edge, so -1
        // clears the highlight; otherwise the upper edge's bone picture id is highlighted.
        mEditor.setOnSelectedCallback(new EditView.SelectedCallback() {
            @Override
            public void onSelected(EditPoint picked) {
                if (picked.isBase()) {
                    mBonesFragment.highlight(-1L);
                } else {
                    EditEdge edge = mEditor.unit().getUpperEdgeOf(picked);
                    mBonesFragment.highlight(edge.getBonePictureId());
                }
                updateButtons();
            }

            @Override
            public void onUnselected() {
                mBonesFragment.highlight(-1L);
                updateButtons();
            }
        });

        // The selection callback above reads mBonesFragment only when invoked, so it relies on no
        // selection firing before this assignment.
        mBonesFragment = (BonesGalleryFragment) getSupportFragmentManager().findFragmentById(R.id.bones_list);
        mBonesFragment.init(mEditor);
        mEditor.moveUnitToCenter();
        mEditor.invalidate();

        // swallow touches so they don't reach the editor below
        View mainControls = findViewById(R.id.editor_main_btns);
        // Returning true consumes every touch on the button bar, so taps there never reach the
        // editor view underneath.
        mainControls.setOnTouchListener((v, event) -> true);

        updateButtons();

        mInitDir = new File(AppStatic.CUSTOM_ITEMS_DIR);
        mInitRODir = new File(AppStatic.CUSTOM_ITEMS_DIR_RO);

        // Bitmaps-only mode skips the first-launch bookkeeping entirely.
        if (getIntent().getBooleanExtra(EXTRA_EDIT_BITMAPS_ONLY, false)) {
            mEditor.mEditBitmapsOnly = true;
            mBonesFragment.setBitmapsOnlyMode();
            mDelete.setVisibility(View.INVISIBLE);
            mProps.setVisibility(View.INVISIBLE);
        } else {
            // A stored value of 0 (or no value) means no first launch was recorded; the current
            // time is written once, so later launches read a nonzero value.
            long showMenuEntrances = mPreferences.getLong(PREF_FIRST_LAUNCH, 0);
            if (showMenuEntrances == 0) {
                mIsFirstLaunch = true;
                SharedPreferences.Editor e = mPreferences.edit();
                e.putLong(PREF_FIRST_LAUNCH, System.currentTimeMillis());
                e.apply();
            }
        }

        // The editor gets the same ViewModel whose showBonesInfo this activity observes below.
        mEditor.mModel = mModel;

        // An absent value or a base point hides the label; otherwise it shows length and the
        // negated angle, e.g. Info(false, 120, 30) renders 120 and -30 through the skel_info
        // format.
        mModel.showBonesInfo.observe(this, op -> {
            boolean set;
            SkeletonViewModel.Info info;

            if (op.isPresent()) {
                info = op.get();
                set = info.base;
            } else {
                info = null;
                set = true;
            }

            if (set) {
                mInfo.setVisibility(View.GONE);
            } else {
                mInfo.setVisibility(View.VISIBLE);
                String text = String.format(Locale.getDefault(), getString(R.string.skel_info),
                        info.length, -info.angle);
                mInfo.setText(text);
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Disposing pending work before unregistering means no save or reload callback touches
        // views after the activity stops.
        mDisposables.clear();

        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop limits EventBus delivery to while the
        // activity is started.
        EventBus.getDefault().register(this);
    }

    private void autosave() {
        // Nothing is autosaved until the scene has at least one edge; the thumbnail is rendered at
        // 90 on the calling thread before the chain starts.
        if (UnitDrawingScene.getInstance().hasEdges()) {
            UnitDrawingScene.getInstance().mAutosaveManager.autosave(mEditor.makeThumb(90))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            (file) -> {
                                UIUtils.niceToast(this, getString(R.string.autosaved), Toast.LENGTH_SHORT, UIUtils.TOAST_KIND.INFO);
                            }
                            , UIUtils::unknownError);
        }
    }

    private void doSaveBitmapsOnly() {
        UnitDrawingScene unit = UnitDrawingScene.getInstance();
        // Saves back to the scene's own source path and name with pack "@", overwriting the edited
        // item.
        Completable saveUnit = Completable.fromAction(() -> {
           CustomUnitIO.save(unit.mSrcPath, unit.mSrcName, "@",
                   mEditor.makeThumb(90), true, false, assetsRepository());
        });

        Completable flushCaches = SceneConnection.instance().manifest.reloadCustomItem(unit.mSrcName);

        showProgressDialog(R.string.saving);

        // concatWith runs the manifest reload only after the save completes; if either step fails,
        // the progress dialog is hidden and the error reported, and the activity stays open.
        Disposable disposable = saveUnit.concatWith(flushCaches)
                .subscribeOn(unit.assetsRepository().ioScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                () -> {
                    hideProgressDialog();
                    Intent i = new Intent();
                    i.putExtra(EXTRA_EDITED_ITEM, unit.mSrcName);
                    setResult(RESULT_OK, i);
                    finish();
                }, e -> {
                    hideProgressDialog();
                    UIUtils.unknownError(e);
                }
        );

        mDisposables.add(disposable);
    }

    private void doSave(@Nonnull SaveDialog.UiSaveConfig config, @Nonnull SlotsFragment f) {
        UnitMeta meta = UnitDrawingScene.getInstance().unit().mMeta;
        // Dialog values are written into the unit's meta before saving, so the saved file carries
        // them even if the save later fails.
        meta.author = config.author;
        meta.name = config.humanName;
        meta.pack = config.packName;
        meta.kinematicDefault = config.kinematicDefault;

        // For a sysName of "hero", this gives hero.ati inside mInitDir.
        final String finalFileName = config.sysName + ".ati";
        final String absPath = new File(mInitDir, finalFileName).getAbsolutePath();

        final Optional<String> oldName = f.getFileNameFromSlot(config.slotNumber);
        // When the chosen slot already holds a file, it is deleted first; with no file, an
        // already-complete Completable lets the save run at once.
        Completable deleteOld = oldName.isPresent() ? f.doDeleteByName(oldName.get()) : Completable.complete();

        // andThen starts the save only after the deletion succeeds; a failed deletion skips the
        // save and goes to unknownError. The thumbnail is rendered inside the callable, so on the
        // io thread.
        Disposable disposable = deleteOld.andThen(Single.fromCallable(() -> {
                    Bitmap preview = mEditor.makeThumb(90);
                    return CustomUnitIO.save(absPath, config.sysName,
                            config.packName, preview, !config.stripVector, config.useOldSvgFormat, assetsRepository());
                }))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                o -> {
                            Analytics2.userData().addItemsCreated();
                            Analytics2.event("item_created", true);

                            UIUtils.niceToast(getString(R.string.item_saved) + " " + config.humanName, UIUtils.TOAST_KIND.SUCCESS);
                            f.onSlotChanged(finalFileName);

                            // Clearing both tweaked flags stops onBackPressed from asking for
                            // confirmation until the next edit.
                            mBonesFragment.mTweaked = false;
                            mEditor.mTweaked = false;
                            mEditor.invalidate();

                            mBonesFragment.update();
                },
               UIUtils::unknownError);
        mDisposables.add(disposable);
    }

    /**
     * Only builds an explicit intent by class name in this app's package with the file path as the
     * "path" extra; the caller starts it.
     */
    private Intent launchItemPreview(@Nonnull String path) {
        Intent intent = new Intent();
        intent.setClassName(
                StaticContextHolder.mCtx.getPackageName(),
                "ru.prinoto.stickman.ItemPreview");
        intent.putExtra("path", path);

        return intent;
    }

    private void launchPreview() {
        showProgressDialog(R.string.preparing);
        Disposable disposable =
                Single.fromCallable(() -> {
                    // Every preview writes to the same ~preview.ati in mInitDir, with no thumbnail
                    // and pack "@".
                    String preview = new File(mInitDir, "~preview.ati").getAbsolutePath();
                    CustomUnitIO.save(preview, "~preview", "@", null, false, false, assetsRepository());
                    return preview;
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(absPath -> {
                    hideProgressDialog();
                    Intent intent = launchItemPreview(absPath);
                    startActivity(( intent ));
                }, e -> {
                    hideProgressDialog();
                    UIUtils.unknownError(e);
                });
        mDisposables.add(disposable);
    }

    private void editSelectedPoint() {
        EditPoint point = mEditor.getSelectedPoint();
        // With no selected point, the button does nothing; the dialog's callback redraws the
        // editor after changes.
        if (point == null) {
            return;
        }

        EditPointDialog.show(this, point, () -> mEditor.invalidate());
    }

    private void showSaveAsDialog() {
        final SlotsFragment f = SlotsFragment.instance(false);
        // Every save path from this fragment ends in doSave with this same fragment, which later
        // reads the old file name from the config's slot.
        SaveDialog.OnNameSelected onSaveNameSelected = config -> {
            doSave(config, f);
        };
        final UnitMeta meta = UnitDrawingScene.getInstance().unit().mMeta;

        final SlotsFragment.OnSlotClickListener o = new SlotsFragment.OnSlotClickListener() {
            @Override
            public void onItemClick(int slot, String name) {
                name = SlotsFragment.filenameToName(name);
                SaveDialog.confirmOverride(SkeletonActivity.this, name, () -> {
                    SaveDialog.show(SkeletonActivity.this, mInitDir, onSaveNameSelected, meta, slot, false);
                });
            }

            @Override
            public void onItemLongClick(int slot, String name, String displayName) {
                name = SlotsFragment.filenameToName(name);
                SaveDialog.confirmOverride(SkeletonActivity.this, name, () -> {
                    SaveDialog.show(SkeletonActivity.this, mInitDir, onSaveNameSelected, meta, slot, true);
                });
            }

            @Override
            public void onSlotClick(int slot) {
                SaveDialog.show(SkeletonActivity.this, mInitDir, onSaveNameSelected, meta, slot, false);
            }

            @Override
            public void onSlotLongClick(int slot) {
                SaveDialog.show(SkeletonActivity.this, mInitDir, onSaveNameSelected, meta, slot, true);
            }
        };

        f.setup(mInitDir, mInitRODir, o, false);
        f.show(getSupportFragmentManager(), "slots");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored for every request code.
        if (RESULT_OK != resultCode) {
            return;
        }

        if (requestCode == 83) {
            onBoneEdited(data);
        } else if (requestCode == PICK_IMG_REQUEST) {
            // The picker returns a path string in "file_path"; checkNotNull throws if it is
            // missing, before it is parsed as a Uri for cropping.
            String srcPath = data.getStringExtra("file_path");
            Preconditions.checkNotNull(srcPath);
            Uri uri = Uri.parse(srcPath);
            mBonesFragment.requestCropBone(uri);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EmbedClipsFragment.EmbedClipsEvent e) {
        // Replaces the whole list of clips to include with the event's clips rather than
        // appending.
        UnitDrawingScene.getInstance().mClipsToInclude.clear();
        UnitDrawingScene.getInstance().mClipsToInclude.addAll(e.mClips);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AutosaveRequestedEvent e) {
        autosave();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BonepicCachedEvent e) {
        mEditor.redraw();
    }

    /**
     * Checks if the unit can be saved. We need at least two points.
     */
    private boolean readyToSave() {
        // Save-as and preview both check this and show a toast instead when it fails.
        return UnitDrawingScene.getInstance().unit().mPoints.size() >= 2;
    }

    private void showHelp() {
        SceneConnection.instance().dialogs.showTutorialDialog(this);
    }


    private void onBoneEdited(final Intent data) {
        // -1 is the default when the "id" extra is absent, and in that case nothing is reloaded.
        final long bpicId = data.getLongExtra("id", -1);
        if (bpicId == -1) {
            return;
        }

        Disposable disposable = UnitDrawingScene.getInstance()
                .bonePictureRepository()
                .loadBonePicture(bpicId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                (bm) -> {
                    // Evicting the cached picture by its id forces the redraw to use the edited
                    // bitmap instead of the stale cached one.
                    UnitDrawingScene.getInstance().getPictureCache().evict(bm.mId);
                    mEditor.redraw();
                    mBonesFragment.update();
                }
                        , UIUtils::unknownError
        );

        mDisposables.add(disposable);
    }

    /**
     * Up and down follow canMoveOrder for the selected point's upper edge, delete is disabled for
     * the base point, and undo is enabled only while the undo manager holds snapshots.
     */
    private void updateButtons() {
        EditUnit unit = UnitDrawingScene.getInstance().unit();
        EditPoint sel = mEditor.getSelectedPoint();
        if (sel == null) {
            mUp.setEnabled(false);
            mDown.setEnabled(false);
            mDelete.setEnabled(false);
            mProps.setEnabled(false);
        } else {
            EditEdge edge = unit.getUpperEdgeOf(sel);
            mUp.setEnabled(unit.canMoveOrder(edge, true));
            mDown.setEnabled(unit.canMoveOrder(edge, false));
            mDelete.setEnabled(!sel.isBase());
            mProps.setEnabled(true);
        }

        mUndo.setEnabled(UnitDrawingScene.getInstance().undoManager().hasSnapshots());
    }

    @Override
    public void onClick(View v) {
        // Shared dispatcher for every button; after any branch, including one that only opens the
        // drawer, the editor is invalidated and the buttons are re-evaluated.
        EditUnit unit = mEditor.unit();
        if (v.getId() == R.id.open_sidebar) {
            mDrawerLayout.openDrawer(Gravity.LEFT);
        } else if (v.getId() == R.id.editor_undo) {
            // Undo goes through the scene, then the editor's selection is cleared.
            mDrawingScene.undo();
            mEditor.resetSelection();
        } else if (v.getId() == R.id.editor_move_up) {
            unit.doMoveOrder(mEditor.getActiveEdge(), true);
        } else if (v.getId() == R.id.editor_move_down) {
            unit.doMoveOrder(mEditor.getActiveEdge(), false);
        } else if (v.getId() == R.id.editor_save_as) {
            if (!readyToSave()) {
                UIUtils.niceToast(R.string.add_more_points, UIUtils.TOAST_KIND.INFO);
            } else {
                // Bitmaps-only mode saves in place without the slots dialog and finishes the
                // activity on success.
                if (mEditor.mEditBitmapsOnly) {
                    doSaveBitmapsOnly();
                } else {
                    showSaveAsDialog();
                    mDrawerLayout.closeDrawers();
                }
            }
        } else if (v.getId() == R.id.editor_delete_node) {
            mEditor.deleteSelected();
        } else if (v.getId() == R.id.editor_preview) {
            if (readyToSave()) {
                mDrawerLayout.closeDrawers();
                launchPreview();
            } else {
                UIUtils.niceToast(R.string.add_more_points, UIUtils.TOAST_KIND.INFO);
            }
        } else if (v.getId() == R.id.editor_node_props) {
            editSelectedPoint();
            mDrawerLayout.closeDrawers();
        } else if (v.getId() == R.id.editor_help) {
            showHelp();
        } else if (v.getId() == R.id.editor_embed_animation) {
            embedAnimations();
        } else if (v.getId() == R.id.editor_choose_img) {
            pickImageToCrop();
        } else if (v.getId() == R.id.editor_settings) {
            startActivity(SceneConnection.instance().settings.getSettingsIntent());
        }
        mEditor.invalidate();
        updateButtons();
    }

    public void closePopups() {
        mDrawerLayout.closeDrawers();
    }

    /**
     * Same reorder as the up and down buttons, for callers outside onClick, followed by the same
     * redraw and button refresh.
     */
    public void moveSelectedNode(boolean up) {
        mEditor.unit().doMoveOrder(mEditor.getActiveEdge(), up);
        onSkeletonChanged();
    }

    public void onSkeletonChanged() {
        mEditor.invalidate();
        updateButtons();
    }

    /**
     * The draw tools: 0 edits the selected bone's picture, 1 takes the picture off the bone, 2 makes
     * a picture from an image; 3 and 4 show and hide the free places for bones while shift is held.
     */
    public void onDrawToolCommand(int code) {
        EditEdge edge = mEditor.getActiveEdge();
        // Code 1 writes an undo snapshot before removing the picture, so undo can restore it; it
        // is refused in bitmaps-only mode and when the edge has no picture. Any code, even an
        // unknown one, still ends in onSkeletonChanged.
        if (code == 0 && edge != null && !edge.hasNoPicture()) {
            mBonesFragment.edit(edge.getBonePictureId());
        } else if (code == 1 && edge != null && !edge.hasNoPicture() && !mEditor.mEditBitmapsOnly) {
            mDrawingScene.writeUndo();
            edge.setBonePictureId(EditEdge.NO_PICTURE);
            mBonesFragment.highlight(-1L);
            // Marks the editor as changed, so going back asks for confirmation.
            mEditor.mTweaked = true;
        } else if (code == 2) {
            pickImageToCrop();
        } else if (code == 3 || code == 4) {
            mEditor.toggleVacantPoints(code == 3);
        }
        onSkeletonChanged();
    }

    private void pickImageToCrop() {
        Intent intent = new Intent();
        // Opens the file picker by class name, limited to png and jpg files; the result comes back
        // to onActivityResult under PICK_IMG_REQUEST.
        intent.setComponent(new ComponentName(getPackageName(),
                "ru.prinoto.stickman.utils.filepicker.ExFilePickerActivity"));
        intent.putExtra("pick_item_action", "image");
        intent.putExtra("extensions", new String[]{".png", ".jpg", ".jpeg"});
        startActivityForResult(intent, PICK_IMG_REQUEST);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        Intent i = new Intent();
        // The view's tag must be a Long bone id; any other tag makes this cast throw.
        long id = ((Long) v.getTag()).longValue();
        // Each menu item carries the id in its intent, so onContextItemSelected can recover which
        // bone was long-pressed.
        i.putExtra("id", id);

        // Attach (0) and copy (2) are left out in bitmaps-only mode; only edit (1) remains, and
        // these ids match the switch in onContextItemSelected.
        if (!mEditor.mEditBitmapsOnly) {
            menu.add(0, 0, 0, getString(R.string.attach_edge))
                    .setIntent(i);
        }

        menu.add(0, 1, 0, getString(R.string.edit))
                .setIntent(i);
        if (!mEditor.mEditBitmapsOnly) {
            menu.add(0, 2, 0, getString(R.string.copy))
                    .setIntent(i);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent i = item.getIntent();
        long id = i.getLongExtra("id", -1);
        // Every item added by onCreateContextMenu has an id, so a missing one is treated as a
        // broken state and throws.
        if (id == -1) {
            throw new IllegalStateException("bone id is missing");
        }

        switch (item.getItemId()) {
            case 0:
                mBonesFragment.attach(id);
                break;
            case 1:
                mBonesFragment.edit(id);
                break;
            case 2:
                mBonesFragment.copy(id);
                break;
        }

        // Returns true even for item ids outside 0 to 2, which fall through the switch without
        // action.
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

    }

    @Override
    public void onBackPressed() {
        // Asks only when the gallery or the editor reports unsaved tweaks, and closes only if the
        // confirmation helper returns false.
        if (mBonesFragment.mTweaked || mEditor.mTweaked) {
            if (!CommonDialog.askClosingConfirmation2(this, "askCloseSkeleton")) {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }
}
