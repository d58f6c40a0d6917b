/*
 * Android activity that shows one preference fragment in its settings container. It picks a
 * sub-items fragment when the launching intent carries a "sub_items" extra, and the general
 * settings fragment otherwise. The chosen fragment is kept in contentFragment so that context-menu
 * creation can be passed on to it.
 */
package ru.prinoto.stickman.features.settings;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.ContextMenu;
import android.view.View;

import com.lansatro.animation2.R;

import ru.prinoto.stickman.editor2.BaseActivity;

import utils.DimenUtils;

public class Settings extends BaseActivity {

    public PreferenceFragment contentFragment;

    /**
     * Sets the inherited isSettingsScreen flag at construction, so it already holds before
     * onCreate runs.
     */
    public Settings() {
        isSettingsScreen = true;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DimenUtils.init(this);

        setContentView(R.layout.activity_settings);

        // Only the presence of the extra matters; its value is never read.
        if (getIntent().hasExtra("sub_items")) {
            contentFragment = new ItemSettingsFragment();
        } else {
            contentFragment = new SettingsFragment();
        }
        getFragmentManager().beginTransaction()
                .add(R.id.settings_container, contentFragment).commit();
    }

    /**
     * Because super is not called, nothing is written into the bundle, so a recreated activity
     * gets only the fragment that onCreate adds.
     */
    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // intentionally saves no state
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Relies on onCreate having assigned contentFragment; the fragment fills the menu for the
        // pressed view.
        contentFragment.onCreateContextMenu(menu, v, menuInfo);
    }
}
