/*
 * A file browser activity that lists one directory at a time, filtered by the extensions passed in
 * the launching Intent, and acts on a tapped file according to the pick-mode extra. In audio and
 * image modes the chosen path is returned as the activity result. Other modes open items, packs,
 * saves and backups in place through EntryActivity or the backup fragment. Nothing is built until
 * the write-storage permission is held; then init builds the views, reads the start directory and
 * attaches the backup fragment. mCurrentDir and mFilesList hold the browsing state, which the
 * adapter renders and backup events refresh.
 */
package ru.prinoto.stickman.utils.filepicker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.lansatro.animation2.R;
import com.lansatro.commons.utils.UIUtils;
import com.lansatro.commons.utils.Zip4JTools;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pub.devrel.easypermissions.EasyPermissions;

import ru.prinoto.stickman.EntryActivity;
import ru.prinoto.stickman.ExternalPack;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.features.backup.BackupProgressFragment;
import ru.prinoto.stickman.features.backup.OnBackupCreatedEvent;
import ru.prinoto.stickman.features.packcreator.PackBuilder;

public class ExFilePickerActivity extends FragmentActivity implements EasyPermissions.PermissionCallbacks {
    private static final String TAG = "filepicker";
    /**
     * Values for EXTRA_PICK_MODE. NOTHING shows the list without click handling, AUDIO and IMAGE
     * return a result, and any other value opens the tapped file in place.
     */
    public static final String NOTHING = "nothing";
    public static final String ITEM = "item";
    public static final String AUDIO = "audio";
    public static final String IMAGE = "image";
    public static final String BACKUP = "zip";
    public static final String RESTORE = "restore_backup";
    public static final String PACK = "pack";
    public static final String DIR = "dir";

    /**
     * The path extra is set in both audio and image modes; the name extra is set only in audio
     * mode.
     */
    public static final String EXTRA_RESULT_FILE_NAME = "file_name";
    public static final String EXTRA_RESULT_FILE_PATH = "file_path";

    public static final String EXTRA_EXTENSIONS = "extensions";

    public static final String EXTRA_SET_START_DIRECTORY = "start_dir";

    /**
     * Both flags are read only for presence: restore mode hides directories, and make-backup asks
     * for confirmation as soon as the picker starts.
     */
    public static final String EXTRA_RESTORE_BACKUP = "restore_backup";

    public static final String EXTRA_MAKE_BACKUP = "make_backup";

    public static final String EXTRA_PICK_MODE = "pick_item_action";

    /**
     * The request code handed to EasyPermissions for the storage permission.
     */
    private static final int PERM_REQUEST = 888;

    /**
     * Entries must be lowercase and include the dot, such as ".ati", because they are compared
     * with the lowercased result of getFileExtension.
     */
    private List<String> mFormatsList = new LinkedList<>();
    /**
     * Backs the adapter and is cleared and refilled each time a directory is listed.
     */
    private ArrayList<File> mFilesList = new ArrayList<>();
    private File mCurrentDir;
    private FilesListAdapter mAdapter;
    private AbsListView mListView;
    private TextView mHeaderTitle;
    private View mEmptyView;

    private BackupProgressFragment mBackupFragment;

    /**
     * The name of the last tapped file, relative to mCurrentDir.
     */
    private String mSelected;

    /**
     * With no selection this sets RESULT_CANCELED but does not finish the activity. Only the audio
     * and image branches finish; the other modes leave the picker open.
     */
    private void complete() {
        if (mSelected == null) {
            setResult(RESULT_CANCELED);
            return;
        }

        if (NOTHING.equals(getIntent().getStringExtra(EXTRA_PICK_MODE))) {
            return;
        }

        final File f = new File(mCurrentDir, mSelected);
        String fullPath = f.getAbsolutePath();
        // Strips any leading dots from the name: "..clip.ogg" becomes "clip.ogg", and "clip.ogg"
        // is left unchanged.
        String filename = mSelected.replaceFirst("\\.*+", "");

        if (ExFilePickerActivity.AUDIO.equals(getIntent().getStringExtra(EXTRA_PICK_MODE))) {
            Intent i = new Intent();
            i.putExtra(EXTRA_RESULT_FILE_PATH, fullPath);
            i.putExtra(EXTRA_RESULT_FILE_NAME, filename);

            setResult(RESULT_OK, i);
            finish();
        } else if (ExFilePickerActivity.IMAGE.equals(getIntent().getStringExtra(EXTRA_PICK_MODE))) {
            Intent i = new Intent();
            i.putExtra(EXTRA_RESULT_FILE_PATH, fullPath);
            setResult(RESULT_OK, i);
            finish();
        } else {

            // All other modes handle the file in place by its suffix and leave the picker open.
            // Suffix matching here ignores case, like the extension filter.
            String lowerName = filename.toLowerCase(Locale.getDefault());
            try {
                if (lowerName.endsWith(".ati")) {
                    EntryActivity.processItem(ExFilePickerActivity.this, f);
                } else if (lowerName.endsWith(".atp")) {
                    // The password for an encrypted pack is derived from the device's Android ID
                    // through PackBuilder.
                    if (Zip4JTools.isEncrypted(fullPath)) {
                        Log.e(TAG, "processing enc pack - " + fullPath);
                        String encPass = PackBuilder.makePassword(StickmanApp.sAndroidId);
                        EntryActivity.processEncryptedPack(ExFilePickerActivity.this, new File(fullPath), encPass);
                    } else {
                        EntryActivity.processPack(ExFilePickerActivity.this, new File(fullPath));
                    }
                } else if (lowerName.endsWith(".obb")) {
                    // The name must be exactly main.<digits>.<package name>.obb. \Q…\E quotes the
                    // package name so its dots match literally: for package a.b, "main.12.a.b.obb"
                    // matches and "main.x.a.b.obb" does not.
                    Pattern packPattern = Pattern.compile("main\\.(\\d+)\\.\\Q"+getPackageName()+".obb\\E");
                    String filepath = new File(fullPath).getName();
                    Matcher matcher = packPattern.matcher(filepath);
                    if (!matcher.matches()) {
                        Toast.makeText(ExFilePickerActivity.this, "Invalid file name: " + filepath, Toast.LENGTH_LONG).show();
                    } else {
                        Integer.parseInt(matcher.group(1));
                        Toast.makeText(ExFilePickerActivity.this, "Unpacked: " + filepath, Toast.LENGTH_LONG).show();
                    }
                } else if (lowerName.endsWith(".zip") || lowerName.endsWith(".backup")) {
                    // Both .zip and .backup files go to a restore confirmation dialog, not
                    // straight to a restore.
                    restoreBackup(new File(fullPath));
                } else if (lowerName.endsWith(".ats")) {
                    EntryActivity.processSaved(ExFilePickerActivity.this, f);
                }

            } catch (Exception e) {
                e.printStackTrace();
                if (!TextUtils.isEmpty(e.getMessage()) && e.getMessage().contains("Password")) {
                    Toast.makeText(ExFilePickerActivity.this, getString(R.string.wrong_password) + filename, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(ExFilePickerActivity.this, getString(R.string.cannot_open_file) + filename, Toast.LENGTH_SHORT).show();
                }
            }
        }

    }

    /**
     * Returns everything from the last dot on, lowercased: "Photo.JPG" gives ".jpg", "a.tar.gz"
     * gives ".gz", and "README" gives "".
     */
    private String getFileExtension(String filename) {
        String result = "";
        int lastPoint = filename.lastIndexOf(".");
        if (lastPoint != -1) {
            result = filename.substring(lastPoint);
        }
        return result.toLowerCase(Locale.getDefault());
    }


    private void init() {
        // EXTRA_EXTENSIONS must be supplied; a null array makes Arrays.asList throw before any
        // view is built.
        String[] exts = getIntent().getStringArrayExtra(EXTRA_EXTENSIONS);
        mFormatsList.addAll(Arrays.asList(exts));

        setContentView(R.layout.ex_file_picker);
        LayoutInflater inflater = getLayoutInflater();
        // The empty view is inflated and added over the content here because setupList hands it to
        // the list, so this step has to come first.
        mEmptyView = inflater.inflate(R.layout.efp_empty, null);
        this.addContentView(mEmptyView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Must run before readDirectory, since updateCurrentDir notifies mAdapter, which is
        // created in setupList.
        setupList();

        File root;
        // The start directory is used only if it is non-empty, exists and is a directory;
        // otherwise browsing starts at the external storage root.
        if (getIntent().hasExtra(EXTRA_SET_START_DIRECTORY) &&
                !(getIntent().getStringExtra(EXTRA_SET_START_DIRECTORY) == null ||
                        getIntent().getStringExtra(EXTRA_SET_START_DIRECTORY).length() <= 0) &&
                new File(getIntent().getStringExtra(EXTRA_SET_START_DIRECTORY)).exists() &&
                new File(getIntent().getStringExtra(EXTRA_SET_START_DIRECTORY)).isDirectory()) {

            root = new File(getIntent().getStringExtra(EXTRA_SET_START_DIRECTORY));
        } else {
            root = Environment.getExternalStorageDirectory();
        }

        readDirectory(root);

        // Runs after readDirectory, because updateTitle reads mCurrentDir.
        mHeaderTitle = findViewById(R.id.title);
        updateTitle();

        mBackupFragment = new BackupProgressFragment();
        getSupportFragmentManager().beginTransaction()
            .replace(R.id.backup_cont, mBackupFragment)
            .commit();

        // The make-backup confirmation is given the starting directory, not the directory the user
        // later navigates to.
        if (getIntent().hasExtra(EXTRA_MAKE_BACKUP)) {
            mBackupFragment.askForMakeConfirmation(ExFilePickerActivity.this, root);
        }
    }

    private void readDirectory(File dir) {
        mCurrentDir = dir;
        updateCurrentDir();
    }

    private void restoreBackup(final File backupFile) {
        mBackupFragment.askForRestoreConfirmation(ExFilePickerActivity.this, backupFile);
    }

    /**
     * In NOTHING mode no click listener is registered, so entries can be seen but not opened.
     */
    private void setupList() {
        boolean mNothing = false;
        if (NOTHING.equals(getIntent().getStringExtra(EXTRA_PICK_MODE))) {
            mNothing = true;
        }

        mListView = (AbsListView) findViewById(R.id.gridview);

        mAdapter = new FilesListAdapter(ExFilePickerActivity.this, R.layout.filepicker_grid_item);
        mListView.setAdapter(mAdapter);
        mListView.setEmptyView(mEmptyView);


        if (!mNothing) {
            mListView.setOnItemClickListener((arg0, selectedView, position, id) -> {
                // Positions outside the current list are ignored.
                if (position >= mFilesList.size()) {
                    return;
                }
                File file = (File) mFilesList.get(position);
                // Tapping a directory lists it, updates the title and scrolls back to the top.
                // Tapping a file records its name and runs complete().
                if (file.isDirectory()) {
                    readDirectory(file);
                    updateTitle();
                    mListView.setSelection(0);
                } else {
                    // Saving selected file
                    mSelected = file.getName();

                    // Complete action
                    complete();
                }

            });
        }
        mListView.setVisibility(View.VISIBLE);
    }

    /**
     * Puts directories first, then orders by lowercased name: [b.ati, Docs/, A.ati] becomes
     * [Docs/, A.ati, b.ati].
     */
    private void sort() {
        Collections.sort(mFilesList, (f1, f2) -> {
            boolean firstDirectory = f1.isDirectory();
            boolean secondDirectory = f2.isDirectory();

            if (firstDirectory && !secondDirectory) {
                return -1;
            }
            if (!firstDirectory && secondDirectory) {
                return 1;
            }
            return f1.getName().toLowerCase(Locale.getDefault()).compareTo(f2.getName().toLowerCase(Locale.getDefault()));
        });
        ((BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Rebuilds the list from disk. Restore mode hides directories, which stops navigation below
     * the start directory. A file is kept only if its lowercased extension is in mFormatsList.
     */
    private void updateCurrentDir() {
        boolean isRestoreMode = getIntent().hasExtra(EXTRA_RESTORE_BACKUP);
        mFilesList.clear();
        File[] filesList = mCurrentDir.listFiles(file -> {
            if (file.isDirectory()) { // hide dirs in restore mode
                return !isRestoreMode;
            }
            String extension = getFileExtension(file.getName());
            if (mFilesList != null && !mFormatsList.contains(extension)) {
                return false;
            }
            return true;
        });
        // listFiles returns null when the directory cannot be read; the list has already been
        // cleared, so the view shows its empty state.
        if (filesList == null) {
            UIUtils.niceToast("Can't access storage", UIUtils.TOAST_KIND.ERROR);
            return;
        }
        mFilesList.addAll(Arrays.asList(filesList));

        sort();

        mAdapter.notifyDataSetChanged();
    }

    private void updateTitle() {
        // The string resource is a format with one placeholder, filled with the current
        // directory's name.
        String localized = String.format(Locale.getDefault(), getString(R.string.current_dir_is), mCurrentDir.getName());
        mHeaderTitle.setText(localized);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UIUtils.basicWindowSetup(this);

        // Without the permission, the request result comes back through
        // onRequestPermissionsResult, which EasyPermissions turns into onPermissionsGranted or
        // onPermissionsDenied.
        if (EasyPermissions.hasPermissions(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            init();
        } else {
            EasyPermissions.requestPermissions(this, "Permission needed to access items on SD card", PERM_REQUEST, "android.permission.WRITE_EXTERNAL_STORAGE");
        }
    }

    /**
     * Delivered on the main thread, and only between onStart and onStop while the activity is
     * registered.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ExternalPack.PackError e) {
        UIUtils.niceToast(String.format(Locale.getDefault(), getString(R.string.faulty_pack), e.mFaultyPack), UIUtils.TOAST_KIND.ERROR);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnBackupCreatedEvent e) {
        // Lists the directory again so that a freshly written backup file appears.
        updateCurrentDir();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Closes the picker without setting a result.
        finish();
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        init();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions,
                grantResults, this);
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
     * Reads the outer mFilesList directly, so after every clear and refill it only needs a
     * notifyDataSetChanged call.
     */
    class FilesListAdapter extends BaseAdapter {
        private Context mContext;
        private int mResource;

        public FilesListAdapter(Context context, int resource) {
            mContext = context;
            mResource = resource;
        }

        @Override
        public int getCount() {
            return mFilesList.size();
        }

        /**
         * Picks the largest unit whose power of 1024 fits the size. With at least two units, 1536
         * matches i=1 and rounds 1.5 to "2 " followed by units[1]. A size of 0 fails every test
         * and falls back to units[0].
         */
        String getHumanFileSize(long size) {
            String[] units = getResources().getStringArray(R.array.efp_size_units);
            for (int i = units.length - 1; i >= 0; i--) {
                if (size >= Math.pow(1024, i)) {
                    return Math.round(size / Math.pow(1024, i)) + " " + units[i];
                }
            }
            return size + " " + units[0];
        }

        public Object getItem(int position) {
            return mFilesList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView when one is given. The icon depends on whether the entry is a
         * directory, then on the pick mode and the file name's suffix. These suffix checks are
         * case-sensitive, unlike the extension filter used for listing.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            File f = mFilesList.get(position);

            View view = convertView;
            if (null == convertView) {
                view = LayoutInflater.from(mContext).inflate(mResource, parent, false);
            }

            ImageView thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
            if (f.isDirectory()) {
                thumbnail.setImageResource(R.drawable.dir2);
            } else {
                String action = getIntent().getStringExtra(EXTRA_PICK_MODE);
                if (ExFilePickerActivity.AUDIO.equals(action)) {
                    thumbnail.setImageResource(R.drawable.browse_audio_icon);
                } else if (ExFilePickerActivity.ITEM.equals(action) ||
                        ExFilePickerActivity.BACKUP.equals(action) ||
                        ExFilePickerActivity.RESTORE.equals(action)) {
                    String fn = f.getName();
                    if (fn.endsWith(".ati")) {
                        thumbnail.setImageResource(R.drawable.browse_item_icon);
                    } else if (fn.endsWith(".atp")) {
                        thumbnail.setImageResource(R.drawable.browse_pack_icon);
                    } else if (fn.endsWith(".obb") || fn.endsWith(".backup") || fn.endsWith(".zip") || fn.endsWith(".ats")) {
                        thumbnail.setImageResource(R.drawable.cog);
                    }

                } else if (IMAGE.equals(action)) {
                    String fn = f.getName();
                    if (fn.endsWith(".png") || fn.endsWith(".jpg") || fn.endsWith(".jpeg")) {
                        thumbnail.setImageResource(R.drawable.cog);
                    }
                }
            }

            TextView filename = (TextView) view.findViewById(R.id.filename);
            filename.setText(f.getName());

            return view;
        }
    }


}
