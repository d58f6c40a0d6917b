/*
 * Shows the licence check fragment on a bare Robolectric activity and records which callback ran
 * by appending to one StringBuilder. The main looper must be drained after show() and again after
 * the button click, because the fragment's start, its dialog and the host's finishing are queued
 * on the main thread rather than run inline.
 */
package ru.prinoto.stickman.widgets;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.lansatro.animation2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The licence check against the licence server, which refuses here: the refusal must reach the
 * host as a failure and leave the check on screen with the unlicensed dialog, never unlock.
 */
@RunWith(RobolectricTestRunner.class)
public class LicensingFragmentTest {

    @Test
    public void refusedLicenceFailsAndShowsTheUnlicensedDialog() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        LicensingFragment check = new LicensingFragment();
        StringBuilder outcome = new StringBuilder();
        check.mUnlockCallback = new LicensingFragment.OnLicenseChecked() {
            @Override
            public void onSuccess() {
                outcome.append("unlocked");
            }

            @Override
            public void onFail(String error) {
                outcome.append("refused");
            }
        };
        check.show(host.getSupportFragmentManager(), "licence");
        // Runs everything queued on the main thread, including the fragment's start and anything
        // it posted, so the outcome and dialog exist before the asserts.
        shadowOf(Looper.getMainLooper()).idle();

        // Equality with "refused" proves exactly one onFail and no onSuccess: both callbacks would
        // give "refusedunlocked", and two failures would give "refusedrefused".
        assertEquals("refused", outcome.toString());
        assertFalse(check.quickCheck());
        assertTrue(check.isAdded());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(host.getString(R.string.unlicensed_dialog_body),
                shadowOf(dialog).getMessage().toString());

        // Declining in the unlicensed dialog must finish the host, so the app cannot be used past
        // a refused check.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.isFinishing());
    }
}
