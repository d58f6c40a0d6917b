/*
 * Shows the item archive files (.ati) of one directory as a vertical list of numbered slots, used
 * either to open existing items or to pick a slot to save into. setup supplies the directory, an
 * optional read-only directory and a click listener, then asks the inner adapter to reload. The
 * reload reads the file names, pads the list to at least four slots, may add a vacant one, sorts
 * by file modification time and redraws. The slot list lives in the adapter and is shared with the
 * outer copy, delete and file-listing helpers. The unlocked flag from the purchase connection
 * decides whether slots can be added and whether rows past the first four are locked.
 */
package ru.prinoto.stickman.editor2.skeleton;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.common.base.Optional;
import com.google.common.collect.Iterables;
import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.BuildType;
import com.lansatro.commons.utils.CommonDialog;
import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.StaticContextHolder;
import com.lansatro.commons.utils.UIUtils;
import com.lansatro.fingerpaint.R;

import io.reactivex.Completable;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import ru.prinoto.stickman.editor2.AppStatic;
import ru.prinoto.stickman.editor2.connections.SceneConnection;
import ru.prinoto.stickman.editor2.images.TimestampSignature;
import ru.prinoto.stickman.editor2.skeleton.data.CustomUnitIO;
import ru.prinoto.stickman.editor2.skeleton.landing.EditorLandingActivity;
import ru.prinoto.stickman.editor2.skeleton.model.UnitDrawingScene;
import ru.prinoto.stickman.editor2.skeleton.model.UnitMeta;
import ru.prinoto.stickman.editor2.skeleton.slots.Slot;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * setup must run before any reload, because readSlotsFromInitDir dereferences mInitDir without a
 * null check.
 */
public class SlotsFragment extends DialogFragment {

    public static final int ACTION_DELETE = 0;
    public static final int ACTION_COPY = 1;
    public static final int ACTION_SHARE = 2;
    public static final int ACTION_RENAME = 3;

    private static final String TAG = "SlotsFragment2";

    private static final int STORAGE_REQUEST = 1;
    /**
     * The sort toggle appears only when the slot count is above this value: 5 slots show it, 4
     * hide it.
     */
    private static final int SORT_BTN_THRESHOLD = 4;
    /**
     * Minimum number of slots listed even when the directory has fewer files. Without unlock, rows
     * at list position 4 and later are drawn locked: with 6 files, positions 4 and 5 are locked.
     */
    private static final int FREE_SLOTS_NUMBER = 4;
    /**
     * Directory whose .ati files fill the slots; assigned in setup or debugLoadFrom.
     */
    public File mInitDir;

    /**
     * When not null, receives a copy of a deleted item that the current scene still uses; when
     * null, no copy is made.
     */
    private File mInitRODir;

    private OnSlotClickListener mCallback;

    /**
     * Created with the fragment so that setup can reload slots before the view exists;
     * onViewCreated attaches it to the grid later.
     */
    SlotsAdapter mAdapter = new SlotsAdapter();
    
    public String PREF_SLOTS_CONFIG_SORT_ORDER = "slots_config_sort_order";
    /**
     * Used as the sort flag, true sorts by descending modification time. Since empty slots count
     * as the largest timestamp, they come first in that order.
     */
    private boolean DEFAULT_ORDER = true;

    /**
     * Refreshed from the purchase connection in the constructor, onCreate and onActivityResult.
     */
    private boolean mUnlocked = true;
    private Button mSortToggle;
    private RecyclerView mGrid;
    private boolean mReadMode;

    /**
     * Item file name to the directory it goes into, shared with the screen that shows the list.
     */
    public Map itemSets;

    /**
     * The unlock flag is read here, so the purchase connection must be available whenever the
     * fragment is instantiated, including on re-creation by the system.
     */
    public SlotsFragment() {
        updatePurchasesState();
    }

    /**
     * readMode true opens items, false picks a slot to save into.
     */
    public static SlotsFragment instance(boolean readMode) {
        SlotsFragment f = new SlotsFragment();
        Bundle b = new Bundle();
        b.putBoolean("mode", readMode);
        f.setArguments(b);
        return f;
    }

    /**
     * Removes every ".ati" occurrence, not only the suffix: "robot.ati" gives "robot".
     */
    public static String filenameToName(@Nonnull String filename) {
        return filename.replace(".ati", "");
    }

    @AfterPermissionGranted(STORAGE_REQUEST)
    public void perform() {
        Toast.makeText(getActivity(), "Permission granted", Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Returns true only when the permission is already held; otherwise it starts the system
     * request and returns false so the caller stops.
     */
    private boolean wasPermissionGranted() {
        // Have permissions, do the thing!
    	if (EasyPermissions.hasPermissions(requireActivity(), WRITE_EXTERNAL_STORAGE)) {
            return true;
        }
    	
    	requestPermissions(new String[] {WRITE_EXTERNAL_STORAGE}, STORAGE_REQUEST);
    	return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        updatePurchasesState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updatePurchasesState();
        // Without arguments the fragment defaults to read mode.
        mReadMode = getArguments() == null || getArguments().getBoolean("mode", true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(R.string.choose_slot);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the container argument is not used.
        LayoutInflater li = LayoutInflater.from(getActivity());
        View view = li.inflate(R.layout.slots_save_dialog, null);
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwarding to EasyPermissions lets it call the annotated perform method when the request
        // code is STORAGE_REQUEST and the permission was granted.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Re-reads the slot list, then has the scene manifest reload the item under its name without
     * the extension.
     */
    public void onSlotChanged(String pickedItemFileName) {
        reloadAllSlots();
        SceneConnection.instance().manifest.reloadCustomItem(filenameToName(pickedItemFileName));
    }

    /**
     * The count argument is not used; visibility is decided from the adapter size.
     */
    void onSlotsNumberChanged(int number) {
        updateSortToggleButton();
    }

    @Override
    public void onStart() {
        super.onStart();
        onSlotsNumberChanged(mAdapter.size());
        updateSortToggleButton();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The grid is built in code as a single vertical column and fills rv_container.
        mGrid = new RecyclerView(requireActivity());
        mGrid.setAdapter(mAdapter);
        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 1, GridLayoutManager.VERTICAL, false);
        mGrid.setLayoutManager(layoutManager);
        final FrameLayout slotsContainer = view.findViewById(R.id.rv_container);
        slotsContainer.addView(mGrid, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        mSortToggle = view.findViewById(R.id.slots_sort);
        final Button makeSlotBtn = view.findViewById(R.id.slots_make_slot);

        // The make-slot button shows only in save mode while locked, and it opens the purchase
        // screen.
        if (mReadMode || mUnlocked) {
            makeSlotBtn.setVisibility(View.GONE);
        } else {
            makeSlotBtn.setOnClickListener(v -> purchase());
        }

        // In read mode the stored sort order is reset to the default each time the view is
        // created, so a flipped order lasts only until the list is opened again.
        if (mReadMode) {
            mAdapter.writeSortOrder(DEFAULT_ORDER);
        }
    }

    /**
     * Needs both the view and the adapter. A click flips the stored order, re-sorts and scrolls
     * back to the first row.
     */
    private void updateSortToggleButton() {
        if (mSortToggle != null && mAdapter != null) {

            if (mAdapter.size() > SORT_BTN_THRESHOLD) {
                mSortToggle.setVisibility(View.VISIBLE);
                mSortToggle.setOnClickListener(v -> {
                    mAdapter.flipSortOrder();
                    mGrid.scrollToPosition(0);
                });
            } else {
                mSortToggle.setVisibility(View.GONE);
            }
        }
    }

    public void updatePurchasesState() {
        mUnlocked = SceneConnection.instance().purchase.isUnlocked();
    }

    private void purchase() {
        // The analytics label records whether the purchase screen was opened from read mode or
        // save mode.
        Analytics.event("purchase", "purchase_screen_opened", mReadMode ? "from_open_slots" : "from_save_slots");
        EditorLandingActivity.purchase(requireActivity());
    }

    /**
     * Slot arguments are Slot.mIndex values, not list positions, which differ once the list is
     * sorted.
     */
    public interface OnSlotClickListener {
        void onSlotClick(int slot);
        void onItemClick(int slot, String name);
        void onSlotLongClick(int slot);
        void onItemLongClick(int slot, String name, String author);
    }

    public void reloadAllSlots() {
        if (mAdapter != null) {
            mAdapter.reloadAll();
        }
    }

    /**
     * In save mode the sort order is reset to the default before the directory is read.
     */
    public void setup(File initDir, @Nullable File initRODir, OnSlotClickListener callback, boolean readMode) {
        mCallback = callback;
        mInitDir = initDir;
        mInitRODir = initRODir;
        mReadMode = readMode;
        if (!readMode) {
            mAdapter.writeSortOrder(DEFAULT_ORDER);
        }
        reloadAllSlots();
    }

    /**
     * Uses the first empty slot. If there is none, a locked user is sent to purchase and nothing
     * is copied, while an unlocked user gets a new slot.
     */
    public void copy(String name) {
        Slot slot = mAdapter.findVacantSlot();
        if (slot == null) {
            if (!mUnlocked) {
                purchase();
                return;
            } else {
                slot = mAdapter.addSlot();
            }
        }
        final int targetSlot = slot.mIndex;

        String pureName = name.replace(".ati", "");

        final UnitMeta meta = CustomUnitIO.loadMetaFromArchive(new File(AppStatic.CUSTOM_ITEMS_DIR, name).getAbsolutePath()).or(new UnitMeta());
        // The default copy name is the stored display name, or the file name without extension,
        // plus "_copy": "robot.ati" with no stored name gives "robot_copy".
        String newName = !TextUtils.isEmpty(meta.name) ? meta.name : pureName;
        String defaultName = newName + "_copy";

        CommonDialog.askForInput2(getActivity(),
                getString(R.string.copy), defaultName,
                (input) -> {
                    // The validator returns error text to reject the input or null to accept it.
                    if (!FileUtils.isGoodFileName(input)) {
                        return getString(R.string.illegal_symbols);
                    }
                    return null;
                },
                (copyName) -> {
                    File srcFile = new File(mInitDir, name);
                    // The file name comes from the current time in milliseconds, independent of
                    // the typed display name, so two copies with the same display name get
                    // different files.
                    String copyFileName = "item_" + System.currentTimeMillis();
                    File newFile = new File(mInitDir, copyFileName + ".ati");
                    try {
                        // The typed name goes to copyItem. On failure the trace is printed and the
                        // list is not reloaded.
                        UnitDrawingScene.copyItem(srcFile, newFile, true, copyName);
                        onSlotChanged(newFile.getName());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
    }

    /**
     * Without the storage permission, a request is started and nothing is shared during this call;
     * other failures show an error toast.
     */
    public void share(String name) {
        if (wasPermissionGranted()) {
            try {
                doShare(name);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void doShare(String name) throws Exception {
        File oldFile = new File(mInitDir, name);
        // The archive is copied into the external utility directory, and that copy is what the
        // chooser shares.
        File file = new File(AppStatic.EXTERNAL_UTIL_DIR, name);
        FileUtils.copyFile(oldFile, file, true);

        File copyTargetDir = new File(AppStatic.EXTERNAL_UTIL_DIR);

        // The toast shows only the last two path components: for a directory ".../Foo/Bar" it
        // shows "Foo/Bar".
        String actualPath = copyTargetDir.getParentFile().getName() + "/" + copyTargetDir.getName();

        UIUtils.niceToast(String.format(getString(R.string.item_copied_to), actualPath), UIUtils.TOAST_KIND.INFO);

        // FileProvider needs an authority that matches a provider declared in the manifest; the
        // build type picks one of two.
        Uri contentUri = FileProvider.getUriForFile(requireContext(),
                BuildType.isGPlayPaid() ? "com.lansatro.animation.fileprovider"
                        : "com.lansatro.animation2.fileprovider",
                file);

        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_STREAM, contentUri);
        share.setType("application/zip");
        startActivity(Intent.createChooser(share, getResources().getText(R.string.share)));
    }

    /**
     * A missing file gives an already completed Completable. Otherwise the work runs only when
     * subscribed, and the slot list is not reloaded here.
     */
    public Completable doDeleteByName(@Nonnull String name) {
        File file = new File(mInitDir, name);
        if (!file.exists()) {
            Log.w(TAG, "no such file: " + name);
            return Completable.complete();
        }

        return Completable.fromCallable(() -> {
            final UnitMeta meta = CustomUnitIO.loadMetaFromArchive(file.getAbsolutePath()).or(new UnitMeta());
            // The scene lookup key joins "@" and the display name: "robot.ati" without a stored
            // name gives "@:robot".
            final String fullName = makeFullName("@", TextUtils.isEmpty(meta.name) ? filenameToName(name) : meta.name);

            Log.w(TAG, "Deleting " + fullName);

            // An item the current scene uses is first copied into the read-only directory, so a
            // copy survives the delete.
            if (SceneConnection.instance().currentScene.isItemInUse(fullName) && mInitRODir != null) {
                Log.w(TAG, "Item " + fullName + " is in use. Making it read only..");
                File roFile = new File(mInitRODir, name);
                FileUtils.copyFile(file, roFile, true);
            }
            file.delete();
            // Drops the deleted file from the shared map when the map has been supplied.
            if (itemSets != null) {
                itemSets.remove(name);
            }
            return null;
        });
    }

    /**
     * Joins pack and name with a colon, as in "@:robot".
     */
    private static String makeFullName(@Nonnull String pack, @Nonnull String name) {
        return String.format(Locale.getDefault(), "%s:%s", pack, name);
    }

    /**
     * Returns one File per filled slot, in current display order.
     */
    public List<File> getAllFiles() {
        List<File> files = new LinkedList<>();
        for (Slot slot : mAdapter.getFilledSlots()) {
            files.add(new File(mInitDir, slot.mName));
        }
        return files;
    }

    Optional<String> getFileNameFromSlot(int number) {
        return mAdapter.getFileNameFromSlot(number);
    }

    /**
     * Re-reads from the external storage root without a vacant slot, and without sorting or
     * redrawing the list.
     */
    public void debugLoadFrom() {
        mInitDir = Environment.getExternalStorageDirectory();
        mAdapter.readSlotsFromInitDir(false);
    }

    private class SlotsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final int TYPE_FULL = 0;
        private static final int TYPE_EMPTY = 1;

        /**
         * List order is display order; mIndex is the slot number shown to the user and passed to
         * callbacks.
         */
        private List<Slot> mSlots = new LinkedList<>();
        /**
         * Preferences come from a static context so the adapter can be built in the field
         * initializer, before the fragment is attached.
         */
        private SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(StaticContextHolder.mCtx);

        private class ItemsFilenameFilter implements FilenameFilter {

            @Override
            public boolean accept(File dir, String name) {
                // Accepts names ending in ".ati" unless they start with "~".
                return (name.endsWith(".ati") && !name.startsWith("~"));
            }
        }

        /**
         * A missing or non-directory path leaves the current slots untouched. Otherwise slots get
         * indices 0..n-1 in File.list order. With 2 files that is 4 slots: indices 0 and 1 filled,
         * 2 and 3 empty. With 6 files it is 6 slots.
         */
        private void readSlotsFromInitDir(boolean addVacant) {
            if (!mInitDir.exists() || !mInitDir.isDirectory()) {
                return;
            }
            clearSlots();

            List<String> files = readFiles();

            int slotsCount = Math.max(FREE_SLOTS_NUMBER, files.size());

            for (int i = 0; i < slotsCount; i++) {
                Slot slot = addEmptySlot(i);
                if (i < files.size()) {
                    populateSlot(slot.mIndex, files.get(i));
                }
            }

            if (addVacant) {
                addSlot();
            }
        }

        void clearSlots() {
            mSlots.clear();
        }

        Slot addEmptySlot(int index) {
            // The name "-" marks an empty slot, the same placeholder getFileNameFromSlot excludes.
            Slot slot = new Slot(index, "-");
            mSlots.add(slot);
            return slot;
        }

        private Slot addSlot() {
            // The next index is one past the largest; maxIndex starts at 0, so on an empty list
            // the new slot gets index 1.
            int index = maxIndex() + 1;
            return addEmptySlot(index);
        }

        void populateSlot(int index, String name) {
            Slot slot = findSlot(index);
            slot.mName = name;
        }

        /**
         * Returns -1 when no slot holds that file name.
         */
        int findByName(String name) {
            for (Slot slot : mSlots) {
                if (slot.mName.equals(name)) {
                    return slot.mIndex;
                }
            }
            return -1;
        }

        List<String> readFiles() {
            List<String> result = new LinkedList<>();
            // File.list returns null on an I/O error, which yields an empty list here.
            String[] files = mInitDir.list(new ItemsFilenameFilter());
            if (files != null) {
                result.addAll(Arrays.asList(files));
            }
            return result;
        }

        /**
         * Throws when no slot has the index, so callers must pass an index that was added earlier.
         */
        Slot findSlot(int index) {
            for (Slot slot : mSlots) {
                if (slot.mIndex == index) {
                    return slot;
                }
            }
            throw new IllegalStateException("No slot with index " + index);
        }
        
        private int maxIndex() {
            int maxIndex = 0;
            for (Slot slot : mSlots) {
                if (maxIndex < slot.mIndex) {
                    maxIndex = slot.mIndex;
                }
            }
            return maxIndex;
        }

        private boolean getSortOrder() {
            return mPrefs.getBoolean(PREF_SLOTS_CONFIG_SORT_ORDER, DEFAULT_ORDER);
        }

        private void writeSortOrder(boolean asc) {
            mPrefs.edit().putBoolean(PREF_SLOTS_CONFIG_SORT_ORDER, asc).apply();
        }

        /**
         * Order of steps: sort with the flipped flag, store it, redraw; returns the new flag.
         */
        boolean flipSortOrder() {
            boolean newOrderAsc = !getSortOrder();
            sortByTimestamp(newOrderAsc);
            writeSortOrder(newOrderAsc);
            notifyDataSetChanged();
            return newOrderAsc;
        }

        class TimestampComparator implements Comparator<Slot> {

            @Override
            public int compare(Slot o1, Slot o2) {
                // Empty slots take Long.MAX_VALUE, so they sort after filled ones in ascending
                // order and before them when reversed. A missing file has a lastModified of 0 and
                // sorts as the oldest.
                long first = o1.isEmpty() ? Long.MAX_VALUE : new File(mInitDir, o1.mName).lastModified();
                long second = o2.isEmpty() ? Long.MAX_VALUE : new File(mInitDir, o2.mName).lastModified();
                return Long.compare(first, second);
            }
        }

        private void sortByTimestamp(boolean reversed) {

            TimestampComparator c = new TimestampComparator();

            // Collections.sort is stable, so slots with equal timestamps keep their read order.
            Collections.sort(mSlots, reversed ? Collections.reverseOrder(c) : c);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final Slot slot = mSlots.get(position);

            if (holder instanceof EmptyViewHolder) {
                EmptyViewHolder emptyViewHolder = (EmptyViewHolder) holder;
                // The label shows the index plus one: index 2 reads "-- 3 --".
                emptyViewHolder.mBtn.setText(String.format(Locale.getDefault(), "-- %d --", slot.mIndex+1));
                emptyViewHolder.mBtn.setOnClickListener(v -> {
                    if (mCallback != null) {
                        mCallback.onSlotClick(slot.mIndex);
                    }
                });
                emptyViewHolder.mBtn.setOnLongClickListener(v -> {
                    if (mCallback != null) {
                        mCallback.onSlotLongClick(slot.mIndex);
                    }
                    return true;
                });
            } else if (holder instanceof FullViewHolder) {

                String name = slot.mName;
                final FullViewHolder vh = (FullViewHolder) holder;
                File itemFile  = new File(mInitDir, slot.mName);

                // Thumbnails load through a "fitem:" model string, and the file-based
                // TimestampSignature becomes part of the cache key.
                Glide.with(requireContext())
                        .load("fitem:" + itemFile.getAbsolutePath())
                        .apply(new RequestOptions()
                                .signature(new TimestampSignature(itemFile)))
                        .transition(DrawableTransitionOptions.withCrossFade(100))
                        .into(vh.mThumb);

                Date modDate = new Date(itemFile.lastModified());
                String dateString = DateFormat.getDateFormat(StaticContextHolder.mCtx).format(modDate);
                // This date line is replaced by the author line below when the item has an author.
                vh.mModified.setText(getString(R.string.saved_date) + " " + dateString);

                final UnitMeta meta = CustomUnitIO.loadMetaFromArchive(itemFile.getAbsolutePath()).or(new UnitMeta());
                String localName = TextUtils.isEmpty(meta.name) ? name.replace(".ati", "") : meta.name;
                String itemName = localName;
                int itemColor = Color.WHITE;
                // A pack other than "@" or empty is shown as a green prefix: pack "animals" with
                // name "cat" shows "animals:cat".
                if (!"@".equals(meta.pack) && !TextUtils.isEmpty(meta.pack)) {
                    itemName = meta.pack + ":" + localName;
                    itemColor = Color.GREEN;
                }
                vh.mLabel.setTextColor(itemColor);
                vh.mLabel.setText(itemName);
                if (!TextUtils.isEmpty(meta.author)) {
                    vh.mModified.setText(String.format(getString(R.string.author) + ": %s %s", meta.author, ""));
                }

                // Items not available in free version
                boolean locked = !mUnlocked && position >= FREE_SLOTS_NUMBER;
                if (locked) {
                    int color = getResources().getColor(R.color.pale_red);
                    // Alpha 50 out of 255 gives a faint red tint.
                    int finalColor = ColorUtils.setAlphaComponent(color, 50);
                    vh.itemView.setBackgroundColor(finalColor);
                    vh.mMore.setVisibility(View.GONE);
                    // A click on a locked row opens the purchase screen instead of the item.
                    vh.itemView.setOnClickListener(v1 -> {
                        purchase();
                    });
                } else {
                    vh.itemView.setBackgroundColor(Color.TRANSPARENT);

                    String author = meta.author;
                    vh.itemView.setOnClickListener(v -> {
                        if (mCallback != null) {
                            mCallback.onItemClick(slot.mIndex, slot.mName);
                        }
                    });
                    vh.itemView.setOnLongClickListener(v -> {
                        if (mCallback != null) {
                            mCallback.onItemLongClick(slot.mIndex, slot.mName, author);
                        }
                        return true;
                    });
                    // The "more" button appears only in read mode.
                    if (mReadMode) {
                        vh.mMore.setVisibility(View.VISIBLE);
                        vh.mMore.setOnClickListener(v -> {
                            showMoreContextMenu(vh.mMore, name, slot.mIndex);
                        });
                    } else {
                        vh.mMore.setVisibility(View.GONE);
                    }
                }
            }
        }

        private void showMoreContextMenu(View anchor, String filename, int index) {
            // The file name travels in the anchor's tag, so the activity's context menu handler
            // can find which item was chosen.
            anchor.setTag(filename);
            requireActivity().registerForContextMenu(anchor);
            requireActivity().openContextMenu(anchor);
        }

        public int size() {
            return mSlots.size();
        }

        @Override
        public int getItemCount() {
            return mSlots.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Empty slots and filled slots use different layouts and holders.
            return mSlots.get(position).isEmpty() ? TYPE_EMPTY : TYPE_FULL;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Rows span the width in read mode and use a fixed width in save mode.
            ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(
                    mReadMode ? ViewGroup.LayoutParams.MATCH_PARENT : (int) getResources().getDimension(R.dimen.slots_width), ViewGroup.LayoutParams.WRAP_CONTENT);
            LayoutInflater li = LayoutInflater.from(getActivity());

            if (viewType == TYPE_FULL) {
                View slotView = li.inflate(R.layout.saved_slot_items, null);

                slotView.setLayoutParams(lp);

                final FullViewHolder viewHolder = new FullViewHolder(slotView);
                viewHolder.mLabel = slotView.findViewById(R.id.saved_label);
                viewHolder.mModified = slotView.findViewById(R.id.modified);
                viewHolder.mThumb = slotView.findViewById(R.id.save_thumb);
                viewHolder.mMore = slotView.findViewById(R.id.item_more);
                return viewHolder;
            } else {
                View view = li.inflate(R.layout.empty_slot, null);
                view.setLayoutParams(lp);
                Button btn = view.findViewById(R.id.empty_slot_btn);
                // In read mode empty slots can't be picked, so their button is disabled and dimmed
                // to 40% opacity.
                if (mReadMode) {
                    btn.setAlpha(0.4f);
                    btn.setEnabled(false);
                }
                EmptyViewHolder vh = new EmptyViewHolder(view);
                vh.mBtn = btn;
                return vh;
            }
        }

        public void reloadAll() {
            // The vacant-slot decision uses the list as it was before this re-read: only in save
            // mode, while unlocked, and when the old list had no empty slot.
            boolean addEmptySlot = !mReadMode && mUnlocked && mAdapter.findVacantSlot() == null;
            readSlotsFromInitDir(addEmptySlot);
            sortByTimestamp(getSortOrder());
            notifyDataSetChanged();
        }

        private Slot findVacantSlot() {
            for (Slot slot : mSlots) {
                if (slot.isEmpty()) {
                    return slot;
                }
            }
            return null;
        }

        private List<Slot> getFilledSlots() {
            final List<Slot> slots = new LinkedList<>();
            for (Slot slot : mSlots) {
                if (!slot.isEmpty()) {
                    slots.add(slot);
                }
            }
            return slots;
        }

        Optional<String> getFileNameFromSlot(int number) {
            // Matches by mIndex, not position, and yields absent for an empty or unknown slot.
            return Iterables.tryFind(mSlots, slot -> slot.mIndex == number && !"-".equals(slot.mName)).transform(slot -> slot.mName);
        }

        class EmptyViewHolder extends RecyclerView.ViewHolder {
            EmptyViewHolder(View itemView) {
                super(itemView);
            }

            Button mBtn;
        }

        /**
         * Child views are looked up once in onCreateViewHolder and reused on each bind.
         */
        class FullViewHolder extends RecyclerView.ViewHolder {
            FullViewHolder(View itemView) {
                super(itemView);
            }

            ImageView mThumb;
            TextView mLabel;
            TextView mModified;
            ImageButton mMore;
        }
    }
}
