/*
 * Follows the expansion download from the debug checker button to the download screen and its
 * downloader service, then checks the screen's error state once the service fails to reach a
 * licence server. Robolectric only records the activities and services that are started, so each
 * hop is rebuilt from the recorded intent.
 */
package ru.prinoto.stickman.expansion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lansatro.animation2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Content download of the expansion file: with no expansion file and a licence server that
 * refuses, the download screen reports the failure with its retry button.
 */
@RunWith(RobolectricTestRunner.class)
public class ExpansionCheckingActivityTest {

    @Test
    public void debugCheckerOpensTheDownloadWhichFailsForWantOfAServer() {
        QuickCheckerActivity checker = Robolectric.buildActivity(QuickCheckerActivity.class).setup().get();
        checker.findViewById(R.id.debug_init).performClick();
        Intent download = shadowOf(checker).getNextStartedActivity();
        assertEquals(ExpansionCheckingActivity.class.getName(), download.getComponent().getClassName());

        // Building the screen from the recorded intent gives it the same extras the checker sent.
        ExpansionCheckingActivity screen = Robolectric.buildActivity(ExpansionCheckingActivity.class, download).setup().get();
        assertFalse("a download is needed", screen.isFinishing());
        Intent service = shadowOf(screen).getNextStartedService();
        assertEquals(ExpansionDownloaderService.class.getName(), service.getComponent().getClassName());

        // The service is created and started by hand with start id 1; idling the main looper then
        // runs whatever the service posted back to the screen.
        Robolectric.buildService(ExpansionDownloaderService.class, service).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        TextView status = screen.findViewById(R.id.extension_capture);
        // The status text only has to begin with the failure string.
        assertTrue(status.getText().toString().startsWith(screen.getString(R.string.state_failed_fetching_url)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.extension_error_retry).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.extension_pb).getVisibility());
    }
}
