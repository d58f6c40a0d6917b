/*
 * Shows a grid of library images and sound effects, and imports media that the user picks or that
 * other apps share. onCreate reads the launch extras to set pick mode, crop-rectangle-only mode
 * and the starting category, wires the tabs, and then routes any incoming share intent: sound
 * files first, then image types, and anything else is rejected with a toast and finish. Every
 * import, load or delete runs as a Single made by Single.fromCallable, works on the IO
 * scheduler and is observed on the main thread. Its observer is added to the shared disposables,
 * which onDestroy clears. The category field picks the adapter, tab highlight and loader, so
 * updateTabs must run whenever it changes.
 */
package ru.prinoto.stickman.features.assetslibrary;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.internal.observers.ConsumerSingleObserver;

import work.ImageImportTask;
import work.ValueSupplier;

import com.lansatro.animation2.R;

import listeners.PreDrawListener;

import assetlib.CroppedImageLoader;
import assetlib.ImageFiles;
import assetlib.ImageItem;
import assetlib.ImageListAdapter;
import assetlib.ImportCallback;
import assetlib.ItemMenuCallback;
import assetlib.LibraryItem;
import assetlib.TabClickListener;
import assetlib.UriLoader;

import loaders.ItemsLoader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.Single;

import io.reactivex.android.schedulers.AndroidSchedulers;

import ru.prinoto.stickman.editor2.BaseActivity;
import ru.prinoto.stickman.editor2.crop.VectorCropActivity2;

import io.reactivex.disposables.CompositeDisposable;

import appcore.AppContext;
import utils.DimenUtils;

import sounds.SoundItem;

/**
 * Image and sound library. Also handles ACTION_SEND / ACTION_SEND_MULTIPLE / ACTION_VIEW
 * intents shared from other apps.
 */
public class AssetsLibraryActivity extends BaseActivity {

    /**
     * Builds an intent that opens the library on the images tab in pick mode. onCreate reads these
     * same three extra keys, so renaming a key must be done in both places.
     */
    public static Intent createPickIntent(Context context, boolean addCropRectangleOnly) {
        Intent intent = new Intent(context, AssetsLibraryActivity.class);
        intent.putExtra("pick_mode", true);
        intent.putExtra("add_crop_rectangle_only", addCropRectangleOnly);
        intent.putExtra("category", "images");
        return intent;
    }

    /**
     * Set once in onCreate to 120 dp converted to pixels.
     */
    public int thumbSize;

    /**
     * Passed as a fixed argument to CropActivity.createIntent in cropImage.
     */
    public static final int ZERO = 0;

    /**
     * Read from the pick_mode extra in onCreate, where it selects the screen title.
     */
    public boolean pickMode;

    /** Whether the intent is a share or view intent. */
    public static boolean isShareIntent(Intent intent) {
        // Calling equals on the constant makes a null action return false instead of throwing.
        String action = intent.getAction();
        return Intent.ACTION_SEND.equals(action)
                || Intent.ACTION_SEND_MULTIPLE.equals(action)
                || Intent.ACTION_VIEW.equals(action);
    }

    /**
     * Prefers ClipData, which carries multi-select results, and falls back to getData only when
     * there is no clip. Clip items without a URI are skipped, and the result is never null. For
     * example, a clip of three items where one has no URI gives a list of two.
     */
    public static ArrayList<Uri> extractUris(Intent data) {
        ArrayList<Uri> out = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                Uri uri = clip.getItemAt(i).getUri();
                if (uri != null) {
                    out.add(uri);
                }
            }
        } else if (data.getData() != null) {
            out.add(data.getData());
        }
        return out;
    }

    public RecyclerView assetsList;
    public TextView emptyView;
    public TextView captionView;
    public TextView imagesTab;
    public TextView soundsTab;
    /**
     * updateTabs attaches one of these two adapters at a time. The context-menu code casts
     * imageAdapter items to LibraryItem and soundAdapter items to SoundItem.
     */
    public final ImageListAdapter imageAdapter = new ImageListAdapter(this, 0);
    public final ImageListAdapter soundAdapter = new ImageListAdapter(this, 1);
    public GridLayoutManager gridLayoutManager;
    /**
     * Holds every observer this activity subscribes. onDestroy clears it before releasing
     * resources.
     */
    public final CompositeDisposable disposables = new CompositeDisposable();

    /** Whether the caller asked to add only a crop rectangle. */
    public boolean cropRectangleOnly = false;

    /** Selected category - Images (1) or Sound effects (2) */
    public int category = 1;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing extras default to false, so a plain launch is neither pick mode nor
        // crop-rectangle-only.
        pickMode = getIntent().getBooleanExtra("pick_mode", false);
        cropRectangleOnly = getIntent().getBooleanExtra("add_crop_rectangle_only", false);
        String cat = getIntent().getStringExtra("category");
        // Any category value other than "sound_effects", including null, selects images (1).
        category = "sound_effects".equals(cat) ? 2 : 1;
        if (pickMode) {
            setTitle(R.string.bg_pick_image);
        } else {
            setTitle("");
        }
        setContentView(R.layout.assets_library_activity);
        thumbSize = DimenUtils.dp(120);
        assetsList = findViewById(R.id.assets_library_list);
        emptyView = findViewById(R.id.assets_library_empty);
        captionView = findViewById(R.id.assets_library_caption);
        imagesTab = findViewById(R.id.assets_library_cat_images);
        soundsTab = findViewById(R.id.assets_library_cat_sound_effects);
        View rail = findViewById(R.id.assets_library_rail);
        rail.setVisibility(View.GONE);

        // A single-column grid. The list adapter itself is set later by updateTabs.
        gridLayoutManager = new GridLayoutManager(this, 1);
        assetsList.setLayoutManager(gridLayoutManager);
        assetsList.getViewTreeObserver().addOnPreDrawListener(new PreDrawListener(this, 1));

        imagesTab.setOnClickListener(new TabClickListener(this, 0));
        soundsTab.setOnClickListener(new TabClickListener(this, 1));
        findViewById(R.id.assets_library_add_btn).setOnClickListener(new TabClickListener(this, 2));

        // Must run after the findViewById calls above, because updateTabs writes to the tab,
        // caption, empty and list views.
        updateTabs();

        // Shared sound files
        Intent incoming = getIntent();
        List<Uri> soundShareUris;
        // A null intent gives an empty list, so the sound branch is skipped.
        if (incoming == null) {
            soundShareUris = Collections.emptyList();
        } else {
            String soundAction = incoming.getAction();
            String soundType = incoming.getType();
            boolean isSound = false;
            if (soundType != null) {
                // Lower-casing with Locale.US lets a type such as "Audio/MPEG" match. These are
                // the MIME types treated as sound.
                switch (soundType.toLowerCase(Locale.US)) {
                    case "application/ogg":
                    case "audio/x-m4a":
                    case "audio/x-wav":
                    case "audio/aac":
                    case "audio/m4a":
                    case "audio/mp3":
                    case "audio/mp4":
                    case "audio/ogg":
                    case "audio/wav":
                    case "audio/mpeg":
                    case "audio/wave":
                        isSound = true;
                        break;
                    default:
                        break;
                }
            }
            if (!isSound) {
                Uri data = incoming.getData();
                if (data == null) {
                    Parcelable stream = incoming.getParcelableExtra(Intent.EXTRA_STREAM);
                    if (stream instanceof Uri) {
                        data = (Uri) stream;
                    }
                }
                if (data != null) {
                    String lastSegment = data.getLastPathSegment();
                    String name = (lastSegment == null ? data.toString() : lastSegment).toLowerCase(Locale.US);
                    isSound = name.endsWith(".wav") || name.endsWith(".mp3") || name.endsWith(".m4a")
                            || name.endsWith(".ogg");
                }
            }
            soundShareUris = isSound ? AppContext.urisFrom(incoming, soundAction) : Collections.emptyList();
        }
        // A sound share switches to the sounds tab, imports the URIs and returns, so the image
        // handling below never sees it.
        if (!soundShareUris.isEmpty()) {
            category = 2;
            updateTabs();
            importUris(soundShareUris);
            return;
        }
        // Reaching this point means no sound URIs were found. A share whose type is still audio is
        // therefore rejected here instead of being tried as an image.
        if (isShareIntent(incoming)) {
            String type = incoming.getType();
            if (type != null) {
                switch (type.toLowerCase(Locale.US)) {
                    case "application/ogg":
                    case "audio/x-m4a":
                    case "audio/x-wav":
                    case "audio/aac":
                    case "audio/m4a":
                    case "audio/mp3":
                    case "audio/mp4":
                    case "audio/ogg":
                    case "audio/wav":
                    case "audio/mpeg":
                    case "audio/wave":
                        Toast.makeText(this, R.string.assets_library_sound_unsupported, Toast.LENGTH_SHORT).show();
                        finish();
                        return;
                    default:
                        break;
                }
            }
        }

        // Shared images
        String shareAction = incoming.getAction();
        String shareType = incoming.getType();
        List<Uri> shareUris = shareType != null && shareType.startsWith("image/")
                ? AppContext.urisFrom(incoming, shareAction)
                : Collections.emptyList();
        if (!shareUris.isEmpty()) {
            category = 1;
            updateTabs();
            // One image goes through importImage. Several images are accepted only if all of them
            // are PNG.
            if (shareUris.size() == 1) {
                importImage(shareUris.get(0));
            } else {
                // Each URI is checked by its resolver MIME type, or by the ".png" suffix of the
                // URI string when the type is unknown. The first failure stops the loop. For
                // [a.png, b.jpg], b fails, a toast is shown and nothing is imported.
                boolean allPng = true;
                for (Uri uri : shareUris) {
                    String mt = getContentResolver().getType(uri);
                    if (mt != null) {
                        if (!"image/png".equalsIgnoreCase(mt)) {
                            allPng = false;
                            break;
                        }
                    } else {
                        String path = uri.toString().toLowerCase(Locale.US);
                        if (!path.endsWith(".png")) {
                            allPng = false;
                            break;
                        }
                    }
                }
                if (!allPng) {
                    Toast.makeText(this, R.string.image_library_multi_share_png_only, Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                // The dialog is handed to both callbacks. It cannot be dismissed by an outside tap
                // while the import runs.
                final ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.loading));
                pd.setCanceledOnTouchOutside(false);
                pd.show();
                // The work runs on the IO scheduler and results are delivered on the main thread,
                // so the callbacks can touch the dialog and views.
                Single task = Single.fromCallable(new ImageImportTask(7, this, shareUris))
                        .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
                ConsumerSingleObserver observer = new ConsumerSingleObserver(new ImportCallback(this, pd, 10),
                        new ImportCallback(this, pd, 11));
                task.subscribe(observer);
                // Adding the observer to the bag ties the task to this activity's lifetime, which
                // ends in onDestroy.
                disposables.add(observer);
            }
            return;
        }
        // A multi-share without an image type gets the PNG-only message and closes.
        if (Intent.ACTION_SEND_MULTIPLE.equals(incoming.getAction())) {
            Toast.makeText(this, R.string.image_library_multi_share_png_only, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Any other send or view intent of an unhandled type closes with an error. A normal launch
        // falls through and stays open.
        if (isShareIntent(incoming)) {
            Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Reloads on every resume using the current category, so the list reflects changes made by
        // crops and imports.
        loadItems();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 3 passes every returned URI straight to importUris, with no type checks.
        if (requestCode == 3) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                List<Uri> uris = extractUris(data);
                if (!uris.isEmpty()) {
                    importUris(uris);
                }
            }
            return;
        }
        // Request 1 decides in order: a single zip is imported as an archive (refused in
        // crop-rectangle-only mode), a single other URI goes to importImage, and several URIs are
        // refused in crop-rectangle-only mode or else cropped as a batch.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                List<Uri> stickUris = extractUris(data);
                if (stickUris.isEmpty()) {
                    return;
                }
                if (stickUris.size() == 1 && isZipUri(stickUris.get(0))) {
                    if (cropRectangleOnly) {
                        Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Uri zipUri = stickUris.get(0);
                    final ProgressDialog pd = new ProgressDialog(this);
                    pd.setMessage(getString(R.string.loading));
                    pd.setCanceledOnTouchOutside(false);
                    pd.show();
                    Single task = Single.fromCallable(new UriLoader(zipUri, 0))
                            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
                    ConsumerSingleObserver observer = new ConsumerSingleObserver(new ImportCallback(this, pd, 7),
                            new ImportCallback(this, pd, 8));
                    task.subscribe(observer);
                    disposables.add(observer);
                    return;
                }
                if (stickUris.size() == 1) {
                    importImage(stickUris.get(0));
                    return;
                }
                if (cropRectangleOnly) {
                    Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
                    return;
                }
                // One zip among several URIs aborts the whole batch before any dialog is shown.
                for (Uri uri : stickUris) {
                    if (isZipUri(uri)) {
                        Toast.makeText(this, R.string.image_library_zip_failed, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                final ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.loading));
                pd.setCanceledOnTouchOutside(false);
                pd.show();
                Single task = Single.fromCallable(new ImageImportTask(6, this, stickUris))
                        .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
                ConsumerSingleObserver observer = new ConsumerSingleObserver(new ImportCallback(this, pd, 2),
                        new ImportCallback(this, pd, 3));
                task.subscribe(observer);
                disposables.add(observer);
            }
        } else if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                String croppedPath = data.getStringExtra("cropped_png_path");
                if (croppedPath != null) {
                    File croppedFile = new File(croppedPath);
                    verifyImageFile(croppedFile);
                    final ProgressDialog pd = new ProgressDialog(this);
                    pd.setMessage(getString(R.string.loading));
                    pd.setCanceledOnTouchOutside(false);
                    pd.show();
                    Single task = Single.fromCallable(new CroppedImageLoader(croppedFile, 0))
                            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
                    ConsumerSingleObserver observer = new ConsumerSingleObserver(new ImportCallback(this, pd, 0),
                            new ImportCallback(this, pd, 1));
                    task.subscribe(observer);
                    disposables.add(observer);
                }
            }
        }
    }

    @Override
    public final void onDestroy() {
        // Disposables are cleared first, then resources are released, then the superclass runs.
        disposables.clear();
        releaseResources();
        super.onDestroy();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Each list item view carries its adapter position as an Integer tag. Views without one
        // get no menu. The position becomes the menu group id, with item id 1 for delete and 2 for
        // cut.
        Object tag = v.getTag();
        if (!(tag instanceof Integer)) {
            return;
        }
        int position = (Integer) tag;
        if (category == 2) {
            // An out-of-range position yields null, and then no menu items are added.
            SoundItem soundItem = (position >= 0 && position < soundAdapter.items.size())
                    ? (SoundItem) soundAdapter.items.get(position) : null;
            if (soundItem != null) {
                menu.add(position, 1, 1, getString(R.string.delete));
            }
        } else {
            LibraryItem item = (position >= 0 && position < imageAdapter.items.size())
                    ? (LibraryItem) imageAdapter.items.get(position) : null;
            if (item != null) {
                // Locked items offer only delete. Cut is added only when the item is not locked.
                if (!item.isLocked()) {
                    menu.add(position, 2, 0, getString(R.string.image_library_cut));
                }
                menu.add(position, 1, 1, getString(R.string.delete));
            }
        }
    }

    @Override
    public final boolean onContextItemSelected(MenuItem item) {
        // Ids other than delete (1) and cut (2) are passed to the superclass.
        if (item.getItemId() != 1 && item.getItemId() != 2) {
            return super.onContextItemSelected(item);
        }
        if (category == 2) {
            // The position comes back from the group id that onCreateContextMenu assigned.
            int position = item.getGroupId();
            SoundItem soundItem = (position >= 0 && position < soundAdapter.items.size())
                    ? (SoundItem) soundAdapter.items.get(position) : null;
            if (soundItem != null && item.getItemId() == 1) {
                Single task = Single.fromCallable(new ValueSupplier(soundItem, 7))
                        .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
                ConsumerSingleObserver observer = new ConsumerSingleObserver(new ItemMenuCallback(this, 2),
                        new ItemMenuCallback(this, 3));
                task.subscribe(observer);
                disposables.add(observer);
                return true;
            }
        } else {
            int position = item.getGroupId();
            LibraryItem target = (position >= 0 && position < imageAdapter.items.size())
                    ? (LibraryItem) imageAdapter.items.get(position) : null;
            if (target != null) {
                // Cut works only on ImageItem. It opens the cropper on the item's file, and the
                // crop result returns as request 2.
                if (item.getItemId() == 2 && target instanceof ImageItem) {
                    ImageItem imgItem = (ImageItem) target;
                    cropImage(Uri.fromFile(imgItem.file));
                    return true;
                }
                if (item.getItemId() == 1) {
                    Single task = Single.fromCallable(new ValueSupplier(target, 8))
                            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
                    ConsumerSingleObserver observer = new ConsumerSingleObserver(new ItemMenuCallback(this, 0),
                            new ItemMenuCallback(this, 1));
                    task.subscribe(observer);
                    disposables.add(observer);
                    return true;
                }
            }
        }
        // Returns true even when no item matched, so the selection is always consumed here.
        return true;
    }

    public final void updateTabs() {
        // Any category other than 1 is shown as sounds. Swapping the adapter changes what is
        // displayed, but fresh items come only from loadItems.
        boolean photos = category == 1;
        imagesTab.setBackgroundColor(photos ? getResources().getColor(R.color.bright_yellow) : Color.TRANSPARENT);
        soundsTab.setBackgroundColor(photos ? Color.TRANSPARENT : getResources().getColor(R.color.bright_yellow));
        captionView.setText(photos ? R.string.image_library_caption : R.string.assets_library_sound_caption);
        emptyView.setText(photos ? R.string.image_library_empty : R.string.assets_library_sound_empty);
        assetsList.setAdapter(photos ? imageAdapter : soundAdapter);
    }

    // --- Helpers ---

    public final boolean isZipUri(Uri uri) {
        String mt = getContentResolver().getType(uri);
        if (mt != null) {
            String mime = mt.toLowerCase(Locale.US);
            if ("application/zip".equals(mime) || "application/x-zip-compressed".equals(mime)) {
                return true;
            }
        }
        String seg = uri.getLastPathSegment();
        if (seg != null && seg.toLowerCase(Locale.US).endsWith(".zip")) {
            return true;
        }
        String uriToString = uri.toString().toLowerCase(Locale.US);
        return uriToString.endsWith(".zip");
    }

    /**
     * The bounds are probed first. The output limit is the larger screen dimension, so a 1080x2340
     * screen gives 2340. Request code 2 matches the crop branch of onActivityResult.
     */
    public final void cropImage(Uri uri) {
        probeImageBounds(uri);
        int maxOut = Math.max(DimenUtils.screenWidth, DimenUtils.screenHeight);
        AppContext.startForResult(this, VectorCropActivity2.launchIntent(this, uri, maxOut, null, ZERO, 1.0f), 2);
    }

    /**
     * Imports one image through an ImageImportTask. It is used for single shares and single picks.
     */
    public final void importImage(Uri uri) {
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.loading));
        pd.setCanceledOnTouchOutside(false);
        pd.show();
        Single task = Single.fromCallable(new ImageImportTask(5, this, uri))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
        ConsumerSingleObserver observer = new ConsumerSingleObserver(new ImportCallback(this, pd, 5),
                new ImportCallback(this, pd, 9));
        task.subscribe(observer);
        disposables.add(observer);
    }

    /**
     * Imports a list of URIs. It is used for sound shares and request 3 results.
     */
    public final void importUris(List<Uri> uris) {
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.loading));
        pd.setCanceledOnTouchOutside(false);
        pd.show();
        Single task = Single.fromCallable(new ValueSupplier(uris, 6))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
        ConsumerSingleObserver observer = new ConsumerSingleObserver(new ImportCallback(this, pd, 4),
                new ImportCallback(this, pd, 6));
        task.subscribe(observer);
        disposables.add(observer);
    }

    /**
     * Returns the image id to the caller through the result_image_id extra with RESULT_OK, then
     * closes.
     */
    public final void finishWithImage(String id) {
        File fileById = ImageFiles.fileFor(id);
        if (cropRectangleOnly) {
            verifyImageFile(fileById);
        } else {
            verifyImageFile(fileById);
        }
        Intent result = new Intent();
        result.putExtra("result_image_id", id);
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    /**
     * With inJustDecodeBounds set, only the dimensions are read and no pixels are allocated.
     * Non-positive dimensions mean the file could not be decoded.
     */
    public final void verifyImageFile(File file) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            file.getAbsolutePath();
            return;
        }
        if (!cropRectangleOnly) {
            file.getName();
        }
    }

    /** Decodes only the bounds of the image at the given uri. */
    public final void probeImageBounds(Uri uri) {
        // Try-with-resources closes the stream. A null stream or an IOException returns early, so
        // cropImage still starts the cropper.
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        try (InputStream is = getContentResolver().openInputStream(uri)) {
            if (is == null) {
                Objects.toString(uri);
                return;
            }
            BitmapFactory.decodeStream(is, null, opt);
        } catch (IOException e) {
            Objects.toString(uri);
        }
    }

    /**
     * Sounds (category 2) and images use different ItemsLoader arguments and callback pairs. Each
     * call subscribes a new observer into the bag.
     */
    public final void loadItems() {
        if (category == 2) {
            Single task = Single.fromCallable(new ItemsLoader(2))
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
            ConsumerSingleObserver observer = new ConsumerSingleObserver(new ItemMenuCallback(this, 4),
                    new ItemMenuCallback(this, 5));
            task.subscribe(observer);
            disposables.add(observer);
            return;
        }
        Single task = Single.fromCallable(new ItemsLoader(3))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
        ConsumerSingleObserver observer = new ConsumerSingleObserver(new ItemMenuCallback(this, 6),
                new ItemMenuCallback(this, 7));
        task.subscribe(observer);
        disposables.add(observer);
    }

    public final void releaseResources() {
        imageAdapter.setItems(Collections.emptyList());
        soundAdapter.setItems(Collections.emptyList());
    }
}
