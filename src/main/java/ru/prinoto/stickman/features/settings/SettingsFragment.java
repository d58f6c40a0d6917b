/*
 * Builds the settings screen from a preference XML resource and copies user edits into the shared
 * object returned by StickmanApp.getSettings(). Checkbox changes go through onPreferenceChange,
 * which stores each new value in that object and logs an analytics event. Click-only entries open
 * other screens, the color picker, a backup dialog or a context menu. The chosen skeleton color
 * arrives later as a NewColorEvent on the EventBus, so the fragment is registered only between
 * onStart and onStop. Local backup first needs storage permission, and EasyPermissions sends a
 * grant back to the same backup dialog.
 */
package ru.prinoto.stickman.features.settings;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lansatro.commons.R;
import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.BuildType;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.PrefUtils;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pub.devrel.easypermissions.EasyPermissions;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.editor2.events.NewColorEvent;
import ru.prinoto.stickman.editor2.holocolorpicker.PickerFragment;
import ru.prinoto.stickman.features.share.YoutubeProcessor;
import ru.prinoto.stickman.utils.IntentConnections;
import ru.prinoto.stickman.utils.filepicker.ExFilePickerActivity;
import ru.prinoto.stickman.widgets.AgeDialog;

public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener, EasyPermissions.PermissionCallbacks {

    /**
     * Item id given to the single context-menu entry; the menu listener compares clicked items
     * against it.
     */
    private static final int REVOKE_YT = 0;
    /**
     * Action string passed to PickerFragment.showPicker when the skeleton color picker is opened.
     */
    private static final String COLOR_PICKER_ACTION = "settings.skeleton";
    /**
     * Request code shared by the storage permission request and onPermissionsGranted, so that a
     * later grant opens the backup dialog.
     */
    private static final int REQUEST_STORAGE = 2;
    private String[] mStoragePermission =
            {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
            };

    /**
     * Shows a two-button dialog whose buttons both launch the file picker, limited to ".backup"
     * files and starting in the backup directory. The two buttons differ only in the extras they
     * add. Outside touches do not close the dialog, so a choice has to be made there.
     */
    private void localBackupWhatToDo() {
        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .customView(com.lansatro.animation2.R.layout.backup_what, false)
                .canceledOnTouchOutside(false)
                .backgroundColor(getResources().getColor(R.color.medium_grey))
                .titleColor(Color.WHITE)
                .contentColor(Color.WHITE)
                .show();
        View c = dialog.getCustomView();

        // One intent object is built here and shared by both listeners; each listener adds its own
        // extras just before starting it.
        final Intent intent = new Intent(getActivity(), ExFilePickerActivity.class);
        intent.putExtra("extensions", new String[] { ".backup" });

        intent.putExtra("start_dir", StickmanApp.BACKUP_SAVED_DIR);

        c.findViewById(com.lansatro.animation2.R.id.backup_what_create).setOnClickListener(v -> {
            // Create mode: picking an item does nothing, and the picker is asked to make a backup.
            intent.putExtra("pick_item_action", "nothing");
            intent.putExtra("make_backup", true);
            startActivity(intent);
            dialog.dismiss();
        });
        c.findViewById(com.lansatro.animation2.R.id.backup_what_restore).setOnClickListener(v -> {
            // Restore mode: picking an item restores that backup file.
            intent.putExtra("pick_item_action", "restore_backup");
            intent.putExtra("restore_backup", true);
            startActivity(intent);
            dialog.dismiss();
        });

    }

    /**
     * Returns true when every permission is already held. Otherwise it starts the system request
     * and returns false, and the follow-up arrives through onRequestPermissionsResult and
     * onPermissionsGranted.
     */
    @SuppressWarnings("SameParameterValue")
    private boolean requirePermission(String[] permission, int requestCode) {
        if (!EasyPermissions.hasPermissions(getActivity(),  permission)) {
            requestPermissions(permission, requestCode);
            return false;
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every findPreference lookup below depends on this hierarchy being inflated first.
        addPreferencesFromResource(com.lansatro.animation2.R.xml.prefs);

        CheckBoxPreference showBgPref = (CheckBoxPreference) findPreference("showbgPref");
        showBgPref.setOnPreferenceChangeListener(this);

        CheckBoxPreference showGrid = (CheckBoxPreference) findPreference("showGridPref");
        showGrid.setOnPreferenceChangeListener(this);

        CheckBoxPreference showCamera = (CheckBoxPreference) findPreference("showCamera");
        showCamera.setOnPreferenceChangeListener(this);

        CheckBoxPreference showChunks = (CheckBoxPreference) findPreference("show_chunks");
        // Unlike the other boxes, this one gets no change listener; its checked state is only
        // seeded from the in-memory settings.
        showChunks.setChecked(StickmanApp.getSettings().mShowChunks);

        CheckBoxPreference showTips = (CheckBoxPreference) findPreference("show_tips");
        showTips.setOnPreferenceChangeListener(this);
        
        CheckBoxPreference hqPref = (CheckBoxPreference) findPreference("high_video_quality");
        hqPref.setOnPreferenceChangeListener(this);

        CheckBoxPreference vibroPref = (CheckBoxPreference) findPreference("vibroPref");
        vibroPref.setOnPreferenceChangeListener(this);
        // Without a vibrator the option is forced off and greyed out, so the setting cannot remain
        // on.
        if (!EnvUtils.hasVibrator()) {
            vibroPref.setChecked(false);
            vibroPref.setEnabled(false);
        }

        CheckBoxPreference fsPref = (CheckBoxPreference) findPreference("fullScreen");
        fsPref.setOnPreferenceChangeListener(this);
        // Below API 19 (KitKat) full screen is forced off and the option is disabled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            fsPref.setChecked(false);
            fsPref.setEnabled(false);
        }

        Preference skelPref = (Preference) findPreference("skeletonPref");
        // Opens the color picker seeded with the current skeleton color; the chosen color comes
        // back through onMessageEvent, not through this listener.
        skelPref.setOnPreferenceClickListener(preference -> {
                PickerFragment.showPicker((((FragmentActivity) getActivity()).getSupportFragmentManager()),
                        COLOR_PICKER_ACTION, StickmanApp.getSettings().mSkeletonColor, false);
            return false;
        });

        Preference about = findPreference("about");
        about.setOnPreferenceClickListener(preference -> {
            Intent i = new Intent(getActivity(), About.class);
            startActivity(i);
            return true;
        });

        Preference subscriptions = findPreference("subscriptions");
        subscriptions.setOnPreferenceClickListener(preference -> {
            final Intent myIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/account/subscriptions"));
            EnvUtils.startActivitySafely(getActivity(), myIntent);
            return true;
        });

        Preference policy = findPreference("privacy_policy");
        policy.setOnPreferenceClickListener(preference -> {
            IntentConnections.showPrivacyPolicy(getActivity());
            return true;
        });

        Preference items = findPreference("settings_items");
        items.setOnPreferenceClickListener(preference -> {
            Intent i = new Intent(getActivity(), Settings.class);
            i.putExtra("sub_items", true);
            startActivity(i);
            return true;
        });

        
        Preference lback = findPreference("local_backup");
        lback.setOnPreferenceClickListener(preference -> {
            // When permission is missing, the dialog is not shown here; it appears from
            // onPermissionsGranted once access is granted.
            if (requirePermission(mStoragePermission, REQUEST_STORAGE)) {
                localBackupWhatToDo();
            }
            return true;
        });

        Preference revoke = findPreference("revoke_token");
        // In isHuaweiFree builds the revoke and age entries are disabled instead of wired, and the
        // "removable1" category is emptied at the end.
        if (BuildType.isHuaweiFree()) {
            revoke.setEnabled(false);
        } else {
            revoke.setOnPreferenceClickListener(preference -> {
                // The fragment's root view is registered with the activity as a context-menu
                // anchor and opened at once, so a context menu appears for it right away.
                View anchor = getView();
                getActivity().registerForContextMenu(anchor);
                getActivity().openContextMenu(anchor);
                return true;
            });
        }

        Preference age = findPreference("user_age");
        if (BuildType.isHuaweiFree()) {
            age.setEnabled(false);
        } else {
            age.setOnPreferenceClickListener(preference -> {
                AgeDialog.setBirthday(getActivity(), null);
                return true;
            });
        }

        if (BuildType.isHuaweiFree()) {
            PreferenceCategory cat = (PreferenceCategory) findPreference("removable1");
            cat.removeAll();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Adds one entry with group 0, id 0 and order 0; the id must stay equal to REVOKE_YT for
        // the listener check to match.
        menu.add(0, 0, 0, com.lansatro.animation2.R.string.revoke_youtube);

        MenuItem.OnMenuItemClickListener listener = item -> {
            if (item.getItemId() == REVOKE_YT) {
                YoutubeProcessor.revokeYTToken(getActivity());
            }
            return true;
        };

        // The same listener is attached to every item in the menu. Only the REVOKE_YT id triggers
        // an action, but every click is reported as handled.
        int size = menu.size();
        for (int i = 0 ; i < size ; i++ ) {
            menu.getItem(i).setOnMenuItemClickListener(listener);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NewColorEvent colorEvent) {
        // A color of 0 is ignored, so fully transparent black is never saved. Any other value is
        // stored as its decimal string; for example, opaque white 0xFFFFFFFF is written as "-1".
        // After that, updateSettings is called on the app instance.
        if (colorEvent.color == 0) {
            return;
        }

        PrefUtils.writeString("skeletonPref", colorEvent.color + "");
        StickmanApp.sInstance.updateSettings();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Handle permission denials here.
        StringBuilder sb = new StringBuilder();
        // Builds one toast that lists each denied permission on its own line; the backup dialog is
        // not opened.
        sb.append("Permission denied: ");
        for (String s : perms) {
            sb.append(s);
            sb.append("\n");
        }
        Toast.makeText(getActivity(), sb, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // All storage permissions are checked again, because this callback can fire when only part
        // of a request was granted.
        if (requestCode == REQUEST_STORAGE && EasyPermissions.hasPermissions(getActivity(), mStoragePermission)) {
            localBackupWhatToDo();
        }
    }

    /**
     * Called when a Preference has been changed by the user. This is
     * called before the state of the Preference is about to be updated
     * and before the state is persisted.
     *
     * @param preference The changed Preference.
     * @param newValue   The new value of the Preference.
     * @return True to update the state of the Preference with the new value.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Maps each known key to its field in the shared settings object; other keys are only
        // logged. Values are cast to Boolean, except skeletonPref, which is parsed from its string
        // (a non-numeric string throws NumberFormatException), and onion, which is kept as a
        // String.
        if ("showbgPref".equals(preference.getKey())) {
            StickmanApp.getSettings().mShowBg = (Boolean) newValue;
        } else if ("showGridPref".equals(preference.getKey())) {
            StickmanApp.getSettings().mShowGrid = (Boolean) newValue;
        } else if ("skeletonPref".equals(preference.getKey())) {
            StickmanApp.getSettings().mSkeletonColor = Integer.parseInt(newValue.toString());
        } else if ("vibroPref".equals(preference.getKey())) {
            StickmanApp.getSettings().mVibrate = (Boolean) newValue;
        } else if ("bbPref".equals(preference.getKey())) {
            StickmanApp.getSettings().mBb = (Boolean) newValue;
        } else if ("fullScreen".equals(preference.getKey())) {
            StickmanApp.getSettings().mFullScreen = (Boolean) newValue;
        } else if ("onion".equals(preference.getKey())) {
            StickmanApp.getSettings().mOnion = (String) newValue;
        } else if ("high_video_quality".equals(preference.getKey())) {
            StickmanApp.getSettings().mHighQualityVideo = (Boolean) newValue;
        } else if ("showChunks".equals(preference.getKey())) {
            StickmanApp.getSettings().mShowChunks = (Boolean) newValue;
        } else if ("show_tips".equals(preference.getKey())) {
            StickmanApp.getSettings().mShowTips = (Boolean) newValue;

        }

        // Logged for every change, whatever the key; the true result always lets the new value be
        // stored.
        Analytics.event("settings", "clicked", preference.getKey());
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Paints the fragment's root view dark grey using a color resource from the commons
        // library.
        view.setBackgroundColor(getResources().getColor(R.color.dark_grey));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, so color events posted while the screen is stopped are
        // not delivered here.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        // updateSettings runs on every stop, after this screen's edits have been made.
        StickmanApp.sInstance.updateSettings();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result to EasyPermissions, which then calls onPermissionsGranted or
        // onPermissionsDenied on this fragment.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
}
