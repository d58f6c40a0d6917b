/*
 * Shows the unit item files of one directory as a one-column list of numbered slots in a dialog,
 * and offers copy, delete and share on them. The host calls setup with the item directory, an
 * optional backup directory, a click callback and the mode; each reload rebuilds the slot list
 * from disk, sorts it by file time and redraws it. Clicks on empty or filled rows go to the
 * callback, while locked rows, missing free slots and the make-slot button open the purchase
 * screen instead. Read mode widens the rows, disables empty slots and shows the per-item menu
 * button; write mode may add one spare empty slot. After copy or delete, onSlotChanged reloads the
 * list and asks the shared scene interface to refresh its custom items.
 */
package ru.prinoto.stickman.editor2.skeleton;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.FileProvider;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.BuildType;
import com.lansatro.commons.utils.CommonDialog;
import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.StaticContextHolder;
import com.lansatro.commons.utils.Stuff;
import com.lansatro.fingerpaint.R;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import ru.prinoto.stickman.editor2.AppStatic;
import ru.prinoto.stickman.editor2.images.TimestampSignature;
import ru.prinoto.stickman.editor2.skeleton.data.CustomUnitIO;
import ru.prinoto.stickman.editor2.skeleton.landing.EditorLandingActivity;
import ru.prinoto.stickman.editor2.skeleton.model.UnitDrawingScene;
import ru.prinoto.stickman.editor2.skeleton.model.UnitMeta;
import ru.prinoto.stickman.editor2.skeleton.slots.Slot;

@SuppressWarnings("unchecked")
public class SlotsFragment2 extends DialogFragment {

    public static final int ACTION_DELETE = 0;
    public static final int ACTION_COPY = 1;
    public static final int ACTION_SHARE = 2;
    public static final int ACTION_RENAME = 3;

    private static final String TAG = "SlotsFragment2";

    /**
     * Request code for the storage permission; EasyPermissions routes a grant with this code to
     * perform().
     */
    private static final int STORAGE_REQUEST = 1;
    /**
     * Minimum number of slots always shown, and how many list positions stay usable while
     * purchases are locked.
     */
    private static final int FREE_SLOTS_NUMBER = 4;
    /**
     * The sort toggle appears only when there are more slots than this.
     */
    private static final int SORT_BTN_THRESHOLD = 4;

    public interface OnSlotClickListener {
        public void onSlotClick(int slotNum);
        public void onItemClick(int slotNum, String name);
        public void onSlotLongClick(int slotNum);
        void onItemLongClick(int slotNum, String name, String xData);
    }

    private OnSlotClickListener mCallback;
    private RecyclerView mGrid;
    /**
     * Created with the fragment itself, before any context is attached, so the adapter reads
     * preferences through StaticContextHolder instead of the fragment.
     */
    SlotsAdapter mAdapter = new SlotsAdapter();

    /**
     * Directory whose item files fill the slots; setup must set it before any reload, copy, delete
     * or share.
     */
    File mInitDir;
    /**
     * Optional directory that receives a copy of an item that is still in use before it is
     * deleted.
     */
    private File mInitRODir;

    private boolean mReadMode;
    private Button mSortToggle;

    public String PREF_SLOTS_CONFIG_SORT_ORDER = "slots_config_sort_order";
    /**
     * True means newest first, which both setup in write mode and onViewCreated in read mode store
     * as the sort order.
     */
    private boolean DEFAULT_ORDER = true;

    /**
     * Starts unlocked and stays so unless the purchases interface exists and reports otherwise.
     */
    private boolean mUnlocked = true;

    public SlotsFragment2() {
        // Reads the purchase state as early as possible, so mUnlocked is right even before
        // onCreate.
        updatePurchasesState();
    }

    /**
     * Copies the named item from mInitDir into the external util directory and shares the copy
     * through a FileProvider content URI as a zip, via the system chooser. Any failure is thrown
     * to share(), which shows an error toast.
     */
    private void doShare(String s) throws Exception {
        File srcZip = new File(mInitDir, s);

        File dstFile = new File(AppStatic.EXTERNAL_UTIL_DIR, s);

        UnitDrawingScene.copyItem(srcZip, dstFile, true, null);

        // The FileProvider authority depends on the build type and must match the provider
        // declared for that build, or getUriForFile throws.
        Uri u = FileProvider.getUriForFile(requireContext(),
                BuildType.isGPlayPaid() ? "com.lansatro.animation.fileprovider" : "com.lansatro.animation2.fileprovider",
                dstFile);

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_STREAM, u);
        sendIntent.setType("application/zip");

        startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.share)));
    }

    /**
     * Factory that stores the mode in the arguments; onCreate reads it back under the "mode" key.
     */
    public static SlotsFragment2 instance(boolean readMode) {
        SlotsFragment2 f = new SlotsFragment2();
        Bundle b = new Bundle();
        b.putBoolean("mode", readMode);
        f.setArguments(b);
        return f;
    }

    /**
     * Holds the slots in display order and turns them into rows. A slot's mIndex is its number and
     * is fixed when the list is built, while its position changes with sorting, so lookups by
     * number search the list.
     */
    class SlotsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final static int TYPE_FULL = 0;
        private final static int TYPE_EMPTY = 1;

        private List<Slot> mSlots = new LinkedList<>();

        private SharedPreferences mPrefs;

        private SlotsAdapter() {
            // The application context is used because this adapter is built before the fragment is
            // attached.
            mPrefs = PreferenceManager.getDefaultSharedPreferences(StaticContextHolder.mCtx);
        }

        /**
         * Linear search by slot number; throws when no slot has that number instead of returning
         * null.
         */
        Slot findSlot(int n) {
            for (Slot s : mSlots) {
                if (s.mIndex == n) {
                    return s;
                }
            }
            throw new IllegalStateException("No slot with index " + n);
        }

        /**
         * Appends a slot named "-" at the end of the list, whatever the current sort.
         */
        Slot addEmptySlot(int n) {
            Slot s = new Slot(n, "-");
            mSlots.add(s);
            return s;
        }

        /**
         * Numbers a new slot one above the highest existing number; with numbers 0 to 5 in the
         * list, the new slot gets 6.
         */
        private Slot addSlot() {
            int max = maxIndex();
            return addEmptySlot(max+1);
        }

        /**
         * Returns the first empty slot in display order, or null when all are filled.
         */
        private Slot findVacantSlot() {
            for (Slot s : mSlots) {
                if (s.isEmpty()) {
                    return s;
                }
            }
            return null;
        }

        private List<Slot> getFilledSlots() {
            List<Slot> slots = new LinkedList<>();
            for (Slot s : mSlots) {
                if (!s.isEmpty()) {
                    slots.add(s);
                }
            }
            return slots;
        }

        /**
         * Sorts using the stored preference; reloadAll uses the overload with an explicit flag
         * instead.
         */
        private void sortByTimestamp() {
            Comparator<Slot> comp = new TimestampComparator();
            if (getSortOrder()) { // newest first
                comp = Collections.reverseOrder(comp);
            }

            Collections.sort(mSlots, comp);
        }

        private void sortByTimestamp(boolean newestFirst) {
            Comparator<Slot> comp = new TimestampComparator();
            if (newestFirst) { // newest first
                comp = Collections.reverseOrder(comp);
            }

            Collections.sort(mSlots, comp);
        }

        /**
         * Reads the stored order, falling back to DEFAULT_ORDER (newest first) when nothing is
         * stored.
         */
        private boolean getSortOrder() {
            return mPrefs.getBoolean(PREF_SLOTS_CONFIG_SORT_ORDER, DEFAULT_ORDER);
        }

        private void writeSortOrder(boolean o) {
            mPrefs.edit().putBoolean(PREF_SLOTS_CONFIG_SORT_ORDER, o).apply();
        }

        void clearSlots() {
            mSlots.clear();
        }

        /**
         * Orders by file modification time, with empty slots treated as the latest possible time.
         * For files at times 100 and 200 plus one empty slot, the ascending order is 100, 200,
         * empty, and the reversed newest-first order is empty, 200, 100, so empty slots lead in
         * the default order.
         */
        class TimestampComparator implements Comparator<Slot> {
            @Override
            public int compare(Slot o1, Slot o2) {
                // File.lastModified gives 0 for a file that does not exist, so a vanished file
                // sorts as the oldest.
                long lastModified1 = o1.isEmpty() ? Long.MAX_VALUE : new File(mInitDir, o1.mName).lastModified();
                long lastModified2 = o2.isEmpty() ? Long.MAX_VALUE : new File(mInitDir, o2.mName).lastModified();
                return Long.compare(lastModified1, lastModified2);
            }
        }

        /**
         * Starts from 0, so on an empty list the next slot added by addSlot would get number 1,
         * not 0.
         */
        private int maxIndex() {
            int max = 0;
            for (Slot s : mSlots) {
                if (max < s.mIndex) {
                    max = s.mIndex;
                }
            }
            return max;
        }

        /**
         * Returns the slot number for a file name, or -1 when no slot holds it.
         */
        int findByName(String name) {
            for (Slot s : mSlots) {
                if (s.mName.equals(name)) {
                    return s.mIndex;
                }
            }
            return -1;
        }

        void populateSlot(int n, String name) {
            Slot s = findSlot(n);
            s.mName = name;
        }

        /**
         * Rebuilds all slots from the directory listing. Slot numbers follow the listing order,
         * which File.list does not define, and the caller sorts afterwards. With 2 files there are
         * 4 slots, numbers 0 and 1 filled and 2 and 3 empty. With 6 files there are 6 filled
         * slots, and addOneIfNeeded then appends an empty slot 6.
         */
        private void readSlotsFromInitDir(boolean addOneIfNeeded) {
            // A missing directory returns before clearSlots, so the previous slots stay as they
            // were.
            if (!mInitDir.exists() || !mInitDir.isDirectory()) {
                return;
            }
            clearSlots();
            List<String> files = readFiles();

            // At least FREE_SLOTS_NUMBER slots, and one for every file beyond that.
            int toAdd = Math.max(FREE_SLOTS_NUMBER, files.size());

            for (int i = 0; i < toAdd; i++) {
                Slot s = addEmptySlot(i);
                if (i < files.size()) {
                    populateSlot(s.mIndex, files.get(i));
                }
            }

            // Adds a spare only when every slot is filled, so there is at most one extra.
            if (addOneIfNeeded && findVacantSlot() == null) {
                addSlot();
            }
        }

        List<String> readFiles() {
            List<String> l = new LinkedList<>();
            // File.list returns null when the directory cannot be read, which gives an empty list
            // here.
            String[] files = mInitDir.list(new ItemsFilenameFilter());
            if (files != null) {
                l.addAll(Arrays.asList(files));
            }
            return l;
        }

        @Override
        public 	RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Read mode stretches rows to full width, while write mode uses the fixed slot width.
            // The params are set by hand because the views are inflated without a parent.
            ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(mReadMode ? ViewGroup.LayoutParams.MATCH_PARENT : (int) getResources().getDimension(R.dimen.slots_width), ViewGroup.LayoutParams.WRAP_CONTENT);

            LayoutInflater inflater = LayoutInflater.from(getActivity());
            if (viewType == TYPE_FULL) {
                View v = inflater.inflate(R.layout.saved_slot_items, null);
                v.setLayoutParams(lp);
                FullViewHolder vh = new FullViewHolder(v);
                vh.mLabel = (TextView) v.findViewById(R.id.saved_label);
                vh.mModified = (TextView) v.findViewById(R.id.modified);
                vh.mThumb = (ImageView) v.findViewById(R.id.save_thumb);
                vh.mMore = (ImageButton) v.findViewById(R.id.item_more);
                return vh;
            } else {
                View v = inflater.inflate(R.layout.empty_slot, null);
                v.setLayoutParams(lp);
                Button btn = (Button) v.findViewById(R.id.empty_slot_btn);
                // In read mode an empty slot has nothing to open, so its button is dimmed and
                // disabled when it is created.
                if (mReadMode) {
                    btn.setAlpha(0.4f);
                    btn.setEnabled(false);
                }
                EmptyViewHolder vh = new EmptyViewHolder(v);
                vh.mBtn = btn;
                return vh;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final Slot s = mSlots.get(position);
            if (holder instanceof EmptyViewHolder) {
                EmptyViewHolder emptyViewHolder = (EmptyViewHolder)holder;
                // Shows the slot number counted from 1, so slot 0 reads "-- 1 --".
                emptyViewHolder.mBtn.setText(String.format(Locale.getDefault(), "-- %d --", s.mIndex + 1));
                emptyViewHolder.mBtn.setOnClickListener(v -> {
                    if (mCallback != null) {
                        mCallback.onSlotClick(s.mIndex);
                    }
                });

                emptyViewHolder.mBtn.setOnLongClickListener(v -> {
                    if (mCallback != null) {
                        mCallback.onSlotLongClick(s.mIndex);
                    }
                    return true;
                });
            } else if (holder instanceof FullViewHolder) {
                String name = s.mName;
                FullViewHolder fullViewHolder = (FullViewHolder)holder;
                File f = new File(mInitDir, s.mName);
                // Loads the thumbnail from the file path with the "fitem:" prefix, and uses a
                // signature built from the file as the cache key part so Glide can tell changed
                // files apart.
                Glide.with(SlotsFragment2.this.getActivity())
                        .load("fitem:" + f.getAbsolutePath())
                        .apply(new RequestOptions().signature(new TimestampSignature(f)))
                        .transition(DrawableTransitionOptions.withCrossFade(100))
                        .into(fullViewHolder.mThumb);

                Date lm = new Date(f.lastModified());
                String format = DateFormat.getDateFormat(StaticContextHolder.mCtx).format(lm);
                // The saved date is set first and is replaced below by the author line when the
                // item has an author.
                fullViewHolder.mModified.setText(getString(R.string.saved_date) + " " + format);

                String unitFullPath = f.getAbsolutePath();
                UnitMeta meta = CustomUnitIO.loadMeta(unitFullPath);
                // Prefers the name stored in the item's metadata and falls back to the file name
                // without ".ati".
                String s1 = TextUtils.isEmpty(meta.name) ? name.replace(".ati", "") : meta.name;
                int color = Color.WHITE;
                // A pack other than empty or "@" is shown as a green prefix; pack "farm" with name
                // "cow" reads "farm:cow".
                if (!"@".equals(meta.pack) && !TextUtils.isEmpty(meta.pack)) {
                    s1 = meta.pack + ":" + s1;
                    color = Color.GREEN;
                }
                fullViewHolder.mLabel.setTextColor(color);
                fullViewHolder.mLabel.setText(s1);

                if (!TextUtils.isEmpty(meta.author)) {
                    fullViewHolder.mModified.setText(String.format(getString(R.string.author) + ": %s %s", meta.author, ""));
                }

                // Locking goes by display position, not slot number, so while locked only the
                // first FREE_SLOTS_NUMBER rows of the current sort stay usable.
                boolean lockedRow = !mUnlocked && position >= FREE_SLOTS_NUMBER;
                if (lockedRow) {
                    // Locked rows get a faint red background, lose the menu button and open the
                    // purchase screen when tapped.
                    fullViewHolder.itemView.setBackgroundColor(ColorUtils.setAlphaComponent(getResources().getColor(R.color.pale_red), 50));
                    fullViewHolder.mMore.setVisibility(View.GONE);
                    fullViewHolder.itemView.setOnClickListener(v -> purchase());
                } else {
                    fullViewHolder.itemView.setBackgroundColor(Color.TRANSPARENT);
                    final String finalName = name;
                    final String author = meta.author;
                    fullViewHolder.itemView.setOnClickListener(v -> {
                        if (mCallback != null) {
                            mCallback.onItemClick(s.mIndex, s.mName);
                        }
                    });
                    fullViewHolder.itemView.setOnLongClickListener(v -> {
                        if (mCallback != null) {
                            // The long click passes the metadata author as the third callback
                            // argument.
                            mCallback.onItemLongClick(s.mIndex, s.mName, author);
                        }
                        return true;
                    });

                    // The menu button is made visible and then hidden again outside read mode, so
                    // only read mode shows it.
                    fullViewHolder.mMore.setVisibility(View.VISIBLE);
                    if (mReadMode) {
                        fullViewHolder.mMore.setOnClickListener(view -> showMoreContextMenu(fullViewHolder.mMore, finalName, s.mIndex));
                    } else {
                        fullViewHolder.mMore.setVisibility(View.GONE);
                    }
                }
            }
        }

        /**
         * Stores the file name as the view's tag, then registers the view for the activity's
         * context menu and opens that menu on it.
         */
        private void showMoreContextMenu(View view, String name, int slot) {
            view.setTag(name);
            SlotsFragment2.this.requireActivity().registerForContextMenu(view);
            SlotsFragment2.this.requireActivity().openContextMenu(view);
        }

        public int getItemCount() {
            return mSlots.size();
        }

        public int getItemViewType(int position) {
            // The view type follows Slot.isEmpty, which decides whether onCreateViewHolder builds
            // an empty or a full row.
            return mSlots.get(position).isEmpty() ? TYPE_EMPTY : TYPE_FULL;
        }

        class FullViewHolder extends RecyclerView.ViewHolder {
            ImageButton mMore;
            TextView mModified;
            TextView mLabel;
            ImageView mThumb;

            FullViewHolder(View v) {
                super(v);
            }
        }

        class EmptyViewHolder extends RecyclerView.ViewHolder {
            Button mBtn;

            EmptyViewHolder(View v) {
                super(v);
            }
        }

        public int size() {
            return mSlots.size();
        }

        /**
         * Inverts the stored order, sorts, saves the new order and redraws; returns true when the
         * list is now newest first.
         */
        boolean flipSortOrder() {
            boolean order = !getSortOrder();
            sortByTimestamp(order);
            writeSortOrder(order);
            notifyDataSetChanged();
            return order;
        }

        /**
         * Rebuilds from disk, sorts by the stored order and redraws everything; the slot numbers
         * are freshly assigned on each call.
         */
        public void reloadAll() {
            // A spare slot is only appended when writing, when unlocked, and when the reloaded
            // list has no empty slot.
            boolean plusOne = !mReadMode && mUnlocked;
            readSlotsFromInitDir(plusOne);
            sortByTimestamp(getSortOrder());
            notifyDataSetChanged();
        }

        /**
         * Прямого соответствия в виде i -> slot(i) нет,
         * поэтому, чтобы дотянуться до элемента по индексу, нужно его найти.
         *
         * @return имя слота
         */
        public String getFileNameFromSlot(int n) {
            for (Slot s : mSlots) {
                if (n == s.mIndex) {
                    return s.mName;
                }
            }
            throw new IllegalStateException(""+ n);
        }

        private class ItemsFilenameFilter implements FilenameFilter {

            @Override
            public boolean accept(File file, String s) {
                // Only names ending in ".ati" count as items, and names starting with "~" are
                // skipped.
                return s.endsWith(".ati") && !s.startsWith("~");
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog d = super.onCreateDialog(savedInstanceState);
        // Sets the dialog title when the fragment is shown as a dialog.
        d.setTitle(R.string.choose_slot);
        return d;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout must contain rv_container, slots_sort and slots_make_slot, which
        // onViewCreated looks up.
        View rearrangeDialog = LayoutInflater.from(getActivity()).inflate(R.layout.slots_save_dialog, null);

        return rearrangeDialog;
    }

    @Override
    public void onActivityResult(int arg0, int arg1, Intent i) {
        // Refreshes mUnlocked after any activity result, whatever its request code.
        updatePurchasesState();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updatePurchasesState();

        Bundle b = getArguments();
        // Without arguments, or without the "mode" key, the fragment starts in read mode; setup
        // can later change this.
        mReadMode = b == null || b.getBoolean("mode", true);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The list view is created in code and placed in the container of the inflated layout,
        // filling it.
        mGrid = new RecyclerView(getActivity());
        mGrid.setAdapter(mAdapter);

        GridLayoutManager lm = new GridLayoutManager(getActivity(), 1, GridLayoutManager.VERTICAL, false);

        mGrid.setLayoutManager(lm);

        ((FrameLayout)view.findViewById(R.id.rv_container)).addView(mGrid, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        mSortToggle = view.findViewById(R.id.slots_sort);
        Button makeSlot = view.findViewById(R.id.slots_make_slot);
        // The make-slot button is shown only when writing while locked, and then opens the
        // purchase screen.
        if (!mReadMode && !mUnlocked) {
            makeSlot.setOnClickListener(v -> purchase());
        } else {
            makeSlot.setVisibility(View.GONE);
        }

        if (mReadMode) {
            // Opening in read mode always resets the stored order to newest first.
            mAdapter.writeSortOrder(DEFAULT_ORDER);
        }

    }

    private void purchase() {
        // Logs which screen led to the purchase screen before opening it.
        Analytics.event("purchase", "purchase_screen_opened", mReadMode ? "from_open_slots" : "from_save_slots");
        EditorLandingActivity.purchase(requireActivity());
    }

    void onSlotsNumberChanged(int n) {
        updateSortToggleButton();
    }

    /**
     * Does nothing before onViewCreated has found the toggle. Above SORT_BTN_THRESHOLD slots, the
     * toggle flips the order and scrolls to the top so the first item of the new order is visible.
     */
    private void updateSortToggleButton() {
        if (mSortToggle == null || mAdapter == null)
            return;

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

    @Override
    public void onStart() {
        super.onStart();
        // Updates the sort toggle once the slot count is known; this call already updates it, and
        // the next line updates it again.
        onSlotsNumberChanged(mAdapter.size());
        updateSortToggleButton();
    }

    void debugLoadFrom() {
        // Reads slots from the external storage root without a spare slot and without sorting or
        // redrawing.
        mInitDir = Environment.getExternalStorageDirectory();
        mAdapter.readSlotsFromInitDir(false);
    }

    /**
     * Returns true only when write storage access is already granted; otherwise it starts the
     * request and returns false at once.
     */
    private boolean wasPermissionGranted() {
        if (EasyPermissions.hasPermissions(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return true;
        } else {
            // Ask for one permission
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_REQUEST);
            return false;
        }
    }

    /**
     * Without the permission, this call only starts the request and shares nothing, so the user
     * must ask to share again. Errors while copying or sending are shown as a generic error toast.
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

    @AfterPermissionGranted(STORAGE_REQUEST)
    public void perform() {
        Toast.makeText(getActivity(), "Permission granted", Toast.LENGTH_SHORT).show();
    }

    /**
     * Copies an item into a new file under a name the user types. The target slot is the first
     * empty one; if none exists, a locked user is sent to the purchase screen and an unlocked one
     * gets a new slot.
     */
    public void copy(String name) {
        // ищем свободный слот
        Slot s = mAdapter.findVacantSlot();

        if (s == null) {
            if (!mUnlocked) {
                purchase();
                return;
            }

            s = mAdapter.addSlot();
        }

        final int newSlot = s.mIndex;
        final String fileNameWithoutEx = name.replace(".ati", "");

        // The metadata for the suggested name is read from CUSTOM_ITEMS_DIR, while the copy itself
        // is taken from mInitDir.
        File meta = new File(AppStatic.CUSTOM_ITEMS_DIR, name);
        UnitMeta unitMeta = CustomUnitIO.loadMeta(meta.getAbsolutePath());

        // With no metadata name, "robot.ati" suggests "robot_copy".
        String suggested = TextUtils.isEmpty(unitMeta.name) ? fileNameWithoutEx : unitMeta.name;
        suggested += "_copy";

        CommonDialog.askForInput2(getActivity(), getString(R.string.copy), suggested, validationString -> {
            // The dialog shows the returned text as the error; null accepts the input.
            if (!FileUtils.isGoodFileName(validationString)) {
                return getString(R.string.illegal_symbols);
            } else {
                return null;
            }
        }, suggested12 -> {
            File srcFile = new File(mInitDir, name);
            // The new file name comes from the current time in milliseconds, and the typed text
            // goes only to copyItem as its last argument.
            String fileName = "item_" + System.currentTimeMillis();
            File dstFile = new File(mInitDir, fileName + ".ati");
            try {
                UnitDrawingScene.copyItem(srcFile, dstFile, true, suggested12);
                onSlotChanged(newSlot, dstFile.getName());
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
                // After a failed copy, the reload removes any extra slot from the list and shows
                // whatever is on disk.
                reloadAll();
            }
        });
    }

    /**
     * Deletes an item by file name. A file that is already gone only triggers a reload, which
     * removes it from the list.
     */
    public void delete(String mMoreMenuItem) {
        File toDelete = new File(mInitDir, mMoreMenuItem);
        if (!toDelete.exists()) {
            Log.d(TAG, "no such file: " + mMoreMenuItem);
            onSlotChanged(mAdapter.findByName(mMoreMenuItem), "-");
            return;
        }

        UnitMeta targetMeta = CustomUnitIO.loadMeta(toDelete.getAbsolutePath());
        // Builds the scene's name for the item as "@:" plus the metadata name or the file name
        // without ".ati", e.g. "@:robot".
        String itemName = "@:" + (TextUtils.isEmpty(targetMeta.name) ? mMoreMenuItem.replace(".ati", "") : targetMeta.name);
        Log.w(TAG, "Deleting " + itemName);

        boolean isItemInUse = Stuff.sSceneInterface != null && Stuff.sSceneInterface.isItemInUse(itemName);

        // An item the scene still uses is first copied to the backup directory, but only when one
        // was given to setup.
        if (isItemInUse && mInitRODir != null) {
            Log.w(TAG, "Item " + itemName + " is in use");
            // если используется - надо в бекап переложить
            File initROFile = new File(mInitRODir, mMoreMenuItem);
            try {
                FileUtils.copyFile(new File(mInitDir, mMoreMenuItem), initROFile, true);
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
                // If the backup copy fails, the item is not deleted and the list is left
                // unchanged.
                return;
            }
        }

        // The result of delete is not checked; the reload that follows shows what is actually left
        // on disk.
        toDelete.delete();

        int i = mAdapter.findByName(mMoreMenuItem);

        onSlotChanged(i, "-");
        onSlotsNumberChanged(mAdapter.size());
    }

    /**
     * Leaves mUnlocked as it is when no purchases interface has been registered.
     */
    public void updatePurchasesState() {
        if (Stuff.sPurchasesInterface != null) {
            mUnlocked = Stuff.sPurchasesInterface.isUnlocked("all");
        }
    }

    /**
     * Returns the files of all filled slots in the current display order.
     */
    public List<File> getAllFiles() {
        List<File> files = new LinkedList<>();
        List<Slot> slots = mAdapter.getFilledSlots();
        for (Slot s : slots) {
            files.add(new File(mInitDir, s.mName));
        }
        return files;
    }

    public String getFileNameFromSlot(int n) {
        return mAdapter.getFileNameFromSlot(n);
    }

    public void reloadAll() {
        if (mAdapter != null) {
            mAdapter.reloadAll();
        }
    }

    /** Вызывается, когда меняется содержимое слота
     *
     * @param slot номер слота
     * @param name новый файл
     */
    public void onSlotChanged(int slot, String name) {
        // Only reloads the whole list from disk; the slot number and name passed in are not read
        // here.
        reloadAll();
        if (Stuff.sSceneInterface != null) {
            Stuff.sSceneInterface.updateCustomItems();
        }
    }

    /**
     * Must run before the list is used, since it gives mInitDir and the callback. In write mode
     * the stored order is reset to newest first; the reload at the end fills and sorts the slots.
     */
    public void setup(File initDir, @Nullable File initROFile, OnSlotClickListener callback, boolean readMode) {
        mCallback = callback;
        mInitDir = initDir;
        mInitRODir = initROFile;
        mReadMode = readMode;
        if (!mReadMode) {
            mAdapter.writeSortOrder(DEFAULT_ORDER);
        }
        reloadAll();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Hands the result to EasyPermissions, which calls perform() when the storage request is
        // granted.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
}
