/*
 * Builds a settings screen from an XML preference resource. Each change to the listened
 * preferences is copied into the shared settings object from StickmanApp.getSettings() and logged
 * as an analytics event. Click handlers open the skeleton color picker, an about screen, a
 * gift-code dialog, a nested settings screen, a backup dialog, and a context menu for revoking
 * access. The picked color comes back as a local broadcast, which is received only between
 * onResume and onPause; the receiver stores it and has the app reload its settings.
 */
package ru.prinoto.stickman;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.BuildType;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.PrefUtils;
import com.lansatro.commons.utils.analytics2.Analytics2;
import com.lansatro.newvp.R;

import ru.prinoto.stickman.backup.BackupUI;
import ru.prinoto.stickman.editor2.holocolorpicker.PickerFragment;
import ru.prinoto.stickman.share.YoutubeProcessor;
import ru.prinoto.stickman.utils.DbUtils;
import ru.prinoto.stickman.utils.GiftCodeFragment;

public class SettingsFragment extends PreferenceFragment 
						  implements Preference.OnPreferenceChangeListener{
	
	/**
	 * The picker is started with this action and the receiver filters on it, so both must use the
	 * same string or the chosen color is never applied.
	 */
	private static final String COLOR_PICKER_ACTION = "settings.skeleton";

	/**
	 * Ids of the two context-menu items; onMenuItemClick switches on these values.
	 */
	private static final int REVOKE_YT = 0;
    private static final int REVOKE_GD = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Every findPreference call below casts its result, so each key must exist in this XML
	    // with the matching preference type, or onCreate throws.
	    addPreferencesFromResource(com.lansatro.animation2.R.xml.prefs);

	    // A list preference hands its new value to onPreferenceChange as a String, which is stored
	    // in mOnion unchanged.
	    ListPreference customPref = (ListPreference) findPreference("onion");
	    customPref.setOnPreferenceChangeListener(this);

        CheckBoxPreference doubleClick = (CheckBoxPreference) findPreference("doubleclickPref");
	    doubleClick.setOnPreferenceChangeListener(this);
	    
	    CheckBoxPreference showBgScreen = (CheckBoxPreference) findPreference("showbgPref");
	    showBgScreen.setOnPreferenceChangeListener(this);

        CheckBoxPreference showGrid = (CheckBoxPreference) findPreference("showGridPref");
        showGrid.setOnPreferenceChangeListener(this);

	    CheckBoxPreference showCamera = (CheckBoxPreference) findPreference("showCamera");
	    showCamera.setOnPreferenceChangeListener(this);
	    
	    CheckBoxPreference vibroPref = (CheckBoxPreference) findPreference("vibroPref");
	    vibroPref.setOnPreferenceChangeListener(this);
	    // Without a vibrator the option is forced off and greyed out, so it cannot be switched
	    // back on.
	    if (!EnvUtils.hasVibrator()) {
		    vibroPref.setChecked(false);
		    vibroPref.setEnabled(false);	    	
	    }
    
	    CheckBoxPreference unlimitedPref = (CheckBoxPreference) findPreference("unlimitedFramesPref");
	    unlimitedPref.setOnPreferenceChangeListener(this);

	    CheckBoxPreference fullscreen = (CheckBoxPreference) findPreference("fullScreen");
	    fullscreen.setOnPreferenceChangeListener(this);
	    // Full screen is offered only on API 19 (KitKat) and later; on older devices the box is
	    // unchecked and disabled.
	    boolean noInsetsBar = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	    if (!noInsetsBar) {
	    	fullscreen.setChecked(false);
	    	fullscreen.setEnabled(false);
	    }
	    
	    findPreference("skeletonPref").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The picker opens at the current skeleton color. The result does not come back
				// here but through mColorSelectedReceiver. Returning false, unlike the other
				// handlers, leaves the click unconsumed.
				int cur = StickmanApp.getSettings().mSkeletonColor;
				PickerFragment.showPicker(getFragmentManager(), COLOR_PICKER_ACTION, cur, false);
				return false;
			}
		});
	    
	    
	    findPreference("about").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(getActivity(), About.class));
				return true;
			}
		});
	    findPreference("gift_code").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				new GiftCodeFragment().show(getFragmentManager(), "gift");
				return true;
			}
		});
	    findPreference("settings_items").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	        @Override
            public boolean onPreferenceClick(Preference preference) {
                // Opens the same Settings activity again, with the "sub_items" extra set to true.
                final Intent intent = new Intent(getActivity(), Settings.class);
                intent.putExtra("sub_items", true);
                startActivity(intent);
                return true;
	        }
        });
        findPreference("cloud_backup").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                backupWhatToDo();
                return true;
            }
        });
        findPreference("revoke_token").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The fragment's root view is registered and its context menu opened at once; the
                // items are added in onCreateContextMenu.
                View view = getView();
                registerForContextMenu(view);
                getActivity().openContextMenu(view);
                return true;
            }
        });

        // On Amazon builds every preference in the "removable" category is removed, leaving the
        // category empty.
        if (BuildType.isAmazon()) {
            PreferenceCategory removable = (PreferenceCategory) findPreference("removable");
            removable.removeAll();
        }
	}

    private void backupWhatToDo() {
        // Computed once, when the dialog opens, and passed unchanged to both the create and the
        // restore action.
        final boolean advsOff = !DbUtils.isUnlocked(getActivity(), "");

        // Taps outside the dialog do not close it, so the user leaves through one of the two
        // custom buttons.
        final com.afollestad.materialdialogs.MaterialDialog md = new com.afollestad.materialdialogs.MaterialDialog.Builder(getActivity())
                .customView(com.lansatro.animation2.R.layout.backup_what, false)
                .canceledOnTouchOutside(false)
                .backgroundColor(getResources().getColor(R.color.medium_grey))
                .titleColor(Color.WHITE)
                .contentColor(Color.WHITE)
                .show();
        md.getCustomView().findViewById(com.lansatro.animation2.R.id.backup_what_create).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BackupUI.launchCreateBackup(getActivity(), advsOff);
                Analytics2.event("backup_method_create");
                md.dismiss();
            }
        });
        md.getCustomView().findViewById(com.lansatro.animation2.R.id.backup_what_restore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // restoreBackup can return null; then nothing is started and no event is logged,
                // but the dialog is still dismissed.
                Intent intent = BackupUI.restoreBackup(advsOff, true);
                if (intent != null) {
                    startActivity(intent);
                    Analytics2.event("backup_method_restore");
                }
                md.dismiss();
            }
        });
    }

    /**
     * The color arrives as an int extra, defaulting to 0 when absent, and is saved as its decimal
     * string because skeletonPref is a string preference. For example, opaque red 0xFFFF0000 is
     * stored as "-65536". updateSettings then reloads the settings object from the stored
     * preferences.
     */
    private BroadcastReceiver mColorSelectedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			if (COLOR_PICKER_ACTION.equals(intent.getAction())) {
				int color = intent.getIntExtra("color_created", 0);
				PrefUtils.writeString("skeletonPref", color + "");
				StickmanApp.sInstance.updateSettings();
			}
		}
	};

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Both items share group 0 and order 0, so they appear in the order they are added.
		menu.add(0, REVOKE_YT, 0, com.lansatro.animation2.R.string.revoke_youtube);
        menu.add(0, REVOKE_GD, 0, com.lansatro.animation2.R.string.revoke_gdrive);
        MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case REVOKE_YT:
                        YoutubeProcessor.revokeYTToken(getActivity());
                        break;
                    case REVOKE_GD:
                        BackupUI.revokeAccess(getActivity());
                        break;
                    default:
                        break;
                }
                return true;
            }
        };
        // One listener is attached to every item in place of onContextItemSelected. It returns
        // true for every id, so each click counts as handled.
        for (int i = 0, C = menu.size() ; i < C ; i++) {
            menu.getItem(i).setOnMenuItemClickListener(listener);
        }
    }

    @Override
	public void onPause() {
		super.onPause();		
				
		// Paired with the registration in onResume. A color broadcast sent while the fragment is
		// paused is not received.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mColorSelectedReceiver);
	}
	

	@Override
	public void onResume() {
	    super.onResume();
	    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mColorSelectedReceiver, new IntentFilter(COLOR_PICKER_ACTION));
	}

	/**
	 * Leaves outState untouched rather than calling the superclass.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	/**
	 * Each branch casts newValue to the type its preference delivers: Boolean for check boxes,
	 * String for the list, and a parsed int for skeletonPref. Keys that match no branch change
	 * nothing but are still logged. Returning true accepts every change, so the framework persists
	 * it.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if ("doubleclickPref".equals(preference.getKey())) {
			StickmanApp.getSettings().mUseDoubleClick = (Boolean) newValue;
		} else if ("showbgPref".equals(preference.getKey())) {
			StickmanApp.getSettings().mShowBg = (Boolean) newValue;
		} else if ("showGridPref".equals(preference.getKey())) {
			StickmanApp.getSettings().mShowGrid= (Boolean) newValue;
		} else if ("showCamera".equals(preference.getKey())) {
			StickmanApp.getSettings().mShowCamera= (Boolean) newValue;
		} else if ("skeletonPref".equals(preference.getKey())) {
			StickmanApp.getSettings().mSkeletonColor= Integer.parseInt(newValue.toString());
		} else if ("vibroPref".equals(preference.getKey())) {
			StickmanApp.getSettings().mVibrate= (Boolean) newValue;
		} else if ("bbPref".equals(preference.getKey())) {
			StickmanApp.getSettings().mBb = (Boolean) newValue;
		} else if ("unlimitedFramesPref".equals(preference.getKey())) {
			// Unlimited frames is set through a setter rather than by assigning a field like the
			// other branches.
			StickmanApp.getSettings().setUnlimitedFrames((Boolean) newValue);
		} else if ("fullScreen".equals(preference.getKey())) {
			StickmanApp.getSettings().mFullScreen = (Boolean) newValue;
		} else if ("onion".equals(preference.getKey())) {
			StickmanApp.getSettings().mOnion = (String) newValue;
		}

		Analytics.event("settings", "clicked", preference.getKey());
		
		return true;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Paints the fragment's root view with the dark grey color resource.
		view.setBackgroundColor(getResources().getColor(R.color.dark_grey));
	}

}
