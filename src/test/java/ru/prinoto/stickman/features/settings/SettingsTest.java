/*
 * Opens Settings as the landing screen's settings button does and taps preference rows through the
 * real list. It checks that switched settings reach StickmanApp.getSettings(), that sub-screens
 * and dialogs open, and that a birthday picked in the date picker decides the age gate. The other
 * settings tests use click and idle too. click finds the row whose adapter item is that very
 * Preference object and item-clicks it. idle drains the paused main looper so that posted work
 * runs before anything is asserted.
 */
package ru.prinoto.stickman.features.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lansatro.animation2.R;
import com.lansatro.commons.utils.PrefUtils;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.features.landing.LandingActivity;
import ru.prinoto.stickman.widgets.AgeDialog;

/** Settings as the Make tab opens them; a switched setting must reach the editor's settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void chunksSwitchedOffInSettingsReachTheEditor() {
        Intent start = new Intent().putExtra(LandingActivity.EXTRA_FIRST_LAUNCH, true);
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class, start).setup().get();
        idle();
        landing.findViewById(R.id.landing4_settings).performClick();
        Intent toSettings = shadowOf(landing).getNextStartedActivity();
        // getNextStartedActivity only records the launch, so the test checks the target here and
        // then builds Settings from that same intent.
        assertEquals(Settings.class.getName(), toSettings.getComponent().getClassName());

        // Both start switched on, so turning them off is a change the test can see.
        assertTrue(StickmanApp.getSettings().mShowChunks);
        assertTrue(StickmanApp.getSettings().mShowCamera);
        ActivityController<Settings> settings = Robolectric.buildActivity(Settings.class, toSettings).setup();
        idle();
        PreferenceFragment screen = settings.get().contentFragment;
        assertTrue(screen instanceof SettingsFragment);
        // Each click toggles the switch preference once, from on to off.
        click(screen, "show_chunks");
        click(screen, "showCamera");
        // The editor's settings are checked only after pause, stop and destroy, so the test covers
        // any of those steps storing the switched values.
        settings.pause().stop().destroy();

        assertFalse(StickmanApp.getSettings().mShowChunks);
        assertFalse(StickmanApp.getSettings().mShowCamera);
    }

    @Test
    public void itemsEntryOpensTheItemSettings() {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        idle();
        click(settings.contentFragment, "settings_items");
        Intent next = shadowOf(settings).getNextStartedActivity();
        // This extra is what makes the Settings built from the intent show ItemSettingsFragment.
        assertTrue(next.hasExtra("sub_items"));

        Settings items = Robolectric.buildActivity(Settings.class, next).setup().get();
        idle();
        assertTrue(items.contentFragment instanceof ItemSettingsFragment);
        assertNotNull(items.contentFragment.findPreference("openFromSD"));
        assertNull("the debug entries are removed", items.contentFragment.findPreference("debug"));
    }

    @Test
    public void localBackupChooserWaitsForTheStoragePermission() {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        idle();
        Dialog before = ShadowDialog.getLatestDialog();
        click(settings.contentFragment, "local_backup");
        // Comparing identities: without the permission no new dialog appears, so the latest one is
        // still the same object.
        assertSame("no chooser without the permission", before, ShadowDialog.getLatestDialog());

        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(settings.getApplication()).grantPermissions(storage);
        // Granted in the shadow application first, so permission checks pass too, and then the
        // result is handed straight to the fragment's callback.
        settings.contentFragment.onRequestPermissionsResult(2, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        Dialog chooser = ShadowDialog.getLatestDialog();
        // The chooser is recognised by its backup_what_restore view.
        assertNotNull(chooser.findViewById(R.id.backup_what_restore));
    }

    @Test
    public void birthdayPickedInSettingsDecidesTheAgeGate() {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        idle();
        // No birthday is stored at the start, so the gate is not specified.
        assertEquals(AgeDialog.AGE.NOT_SPECIFIED, AgeDialog.getAge());
        int year = Calendar.getInstance().get(Calendar.YEAR);

        // January 1st of each year makes the age whole years: two years is rejected, eight gives
        // CHILD, twenty gives ADULT.
        pickBirthday(settings, year - 2);
        assertEquals("an implausible age is not kept", AgeDialog.AGE.NOT_SPECIFIED, AgeDialog.getAge());
        pickBirthday(settings, year - 8);
        assertEquals(AgeDialog.AGE.CHILD, AgeDialog.getAge());
        pickBirthday(settings, year - 20);
        assertEquals(AgeDialog.AGE.ADULT, AgeDialog.getAge());
    }

    @Test
    public void birthdayTwoDaysShortOfThirteenIsAChild() {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        idle();
        Calendar birthday = Calendar.getInstance();
        // Thirteen years back plus two days puts the thirteenth birthday two days ahead. For
        // example, on March 10th the birthday is March 12th thirteen years earlier, so the age is
        // still 12.
        birthday.add(Calendar.YEAR, -13);
        birthday.add(Calendar.DAY_OF_MONTH, 2);

        pickBirthday(settings, birthday.get(Calendar.YEAR), birthday.get(Calendar.MONTH), birthday.get(Calendar.DAY_OF_MONTH));
        // userAge holds the computed age in whole years.
        assertEquals(12, PrefUtils.getInt("userAge", 0));
        assertEquals(AgeDialog.AGE.CHILD, AgeDialog.getAge());
    }

    private static void pickBirthday(Settings settings, int year) {
        // Month 0 is January, because Calendar months count from zero.
        pickBirthday(settings, year, 0, 1);
    }

    private static void pickBirthday(Settings settings, int year, int month, int day) {
        click(settings.contentFragment, "user_age");
        // Clicking the preference shows the picker as a fragment tagged agePicker on the support
        // fragment manager.
        DatePickerDialog picker = (DatePickerDialog) settings.getSupportFragmentManager().findFragmentByTag("agePicker");
        picker.onDayOfMonthSelected(year, month, day);
        // onDayOfMonthSelected only moves the picker's selection, and notifyOnDateListener hands
        // that date to the listener Settings registered.
        picker.notifyOnDateListener();
        picker.dismiss();
        // Dismissed and idled, so the next call's tag lookup finds the picker its own click
        // opened.
        idle();
    }

    /** Clicks the preference's row in the fragment's list, as a tap does. */
    public static void click(PreferenceFragment fragment, String key) {
        Preference pref = fragment.findPreference(key);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // An identity comparison, because the adapter's items are the Preference objects
            // themselves.
            if (adapter.getItem(i) == pref) {
                // performItemClick goes through the list's item-click listener, the path a tap
                // takes.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        // Reached only when no row of the list holds that preference.
        fail("no row for " + key);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
