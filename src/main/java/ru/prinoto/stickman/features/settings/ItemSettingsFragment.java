/*
 * Builds the item settings screen from the prefs_items XML and wires its preferences. Both debug
 * preferences are disabled, so their click listeners do not fire while disabled. "openFromSD"
 * opens a file picker limited to several extensions. "create_pack" is enabled only when a
 * user-defined pack has items, and it opens the pack creator once storage write permission is
 * held. When that permission is missing, the request result travels through
 * onRequestPermissionsResult to EasyPermissions, which calls onPermissionsGranted to launch the
 * creator or onPermissionsDenied to show a toast. The nested DebugFragment starts the purchase
 * screen as soon as its view exists.
 */
package ru.prinoto.stickman.features.settings;

import android.Manifest;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.lansatro.commons.R;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

import ru.prinoto.stickman.features.packcreator.CreatePackActivity;
import ru.prinoto.stickman.units.manifest.pack.UserDefinedPack;
import ru.prinoto.stickman.utils.IntentConnections;
import ru.prinoto.stickman.utils.filepicker.ExFilePickerActivity;

public class ItemSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener,
        EasyPermissions.PermissionCallbacks {

    /**
     * Identifies the storage request in the permission callbacks; onPermissionsGranted acts on
     * this code alone.
     */
    private static final int REQUEST_STORAGE = 2;

    private String[] mStoragePermission = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.addPreferencesFromResource(com.lansatro.animation2.R.xml.prefs_items);

        final Preference prefDebug = this.findPreference("debug_2");
        prefDebug.setEnabled(false);

        // Disabled just above, so this listener does not run unless the preference is enabled
        // elsewhere.
        prefDebug.setOnPreferenceClickListener((pref) -> {
            startActivity(IntentConnections.purchaseNew(getActivity()));
            return true;
        });

        final Preference prefDebug0 = this.findPreference("debug");
        prefDebug0.setEnabled(false);

        prefDebug0.setOnPreferenceClickListener((pref) -> {
            return true;
        });

        final Preference prefOpenFromSD = this.findPreference("openFromSD");
        prefOpenFromSD.setOnPreferenceClickListener((pref) -> {
            Intent intent = new Intent(getActivity(), ExFilePickerActivity.class);
            intent.putExtra("pick_item_action", "item");
            // The picker receives the action "item" and this extension list under the "extensions"
            // key.
            intent.putExtra("extensions", new String[]{".ati", ".atp", ".obb", ".backup",
                    ".ats"});
            startActivity(intent);
            return true;
        });

        final Preference prefCreatePack = this.findPreference("create_pack");
        // The pack size is checked once, in onCreate, so the enabled state does not follow later
        // changes.
        prefCreatePack.setEnabled(UserDefinedPack.make().size() > 0);
        prefCreatePack.setOnPreferenceClickListener((pref) -> {
            // When permission is missing, the request is asynchronous and the launch moves to
            // onPermissionsGranted.
            if (requirePermission(mStoragePermission, REQUEST_STORAGE)) {
                launchPackCreator();
            }
            return true;
        });

        PreferenceCategory categoryRemovable = (PreferenceCategory) findPreference("removable");
        // Empties the "removable" category, leaving its header with no entries.
        categoryRemovable.removeAll();
    }

    private void launchPackCreator() {
        startActivity(new Intent(getActivity(), CreatePackActivity.class));
    }

    /**
     * Returns true at once when every permission in perm is held. Otherwise it starts the system
     * request and returns false.
     */
    private boolean requirePermission(String[] perm, int requestCode) {
        if (EasyPermissions.hasPermissions(
                getActivity(), perm)) {
            return true;
        } else {
            // Request one permission
            requestPermissions(perm, requestCode);
            return false;
        }
    }

    /**
     * Overrides without calling super, so the fragment adds nothing to the saved state bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        view.setBackgroundColor(getResources().getColor(R.color.dark_grey));
    }

    /**
     * Accepts every new value unchanged by returning true.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The results must reach EasyPermissions, or neither onPermissionsGranted nor
        // onPermissionsDenied is called.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Puts each denied permission on its own line, e.g. "Permission denied:
        // android.permission.WRITE_EXTERNAL_STORAGE\n" for the storage request.
        StringBuilder sb = new StringBuilder("Permission denied: ");
        for (String perm : perms) {
            sb.append(perm).append("\n");
        }

        Toast.makeText(getActivity(), sb, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        switch (requestCode) {
            case REQUEST_STORAGE: {
                // Rechecks the full set before launching, since the callback lists only the
                // permissions that were granted.
                if (EasyPermissions.hasPermissions(
                        getActivity(), mStoragePermission)) {
                    launchPackCreator();
                }
                break;
            }
        }
    }

    /**
     * Inflates the debug layout with no parent. It starts the purchase activity every time its
     * view is created, including when the dialog is recreated.
     */
    public static class DebugFragment extends DialogFragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(com.lansatro.animation2.R.layout.debug, null);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            startActivity(IntentConnections.purchase(getActivity()));
        }
    }


}
