/*
 * Opens the About screen the way a user reaches it from Settings, then checks the description
 * text, the device-id dialog and the log-sending button. The steps depend on their order. The
 * first send expects no log yet, so it must show a toast and start nothing. Only after the ffmpeg
 * log file is written does the second send have to open a chooser that wraps an ACTION_SEND
 * carrying the log text.
 */
package ru.prinoto.stickman.features.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;


import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.features.share.FfmpegService;

/** The About screen from the settings: version, device id and sending the video log. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void aboutShowsTheVersionTheDeviceIdAndSendsTheLog() throws Exception {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        SettingsTest.idle();
        SettingsTest.click(settings.contentFragment, "about");
        // The click only records the started intent in the shadow, so About is built from that
        // same intent and gets whatever extras Settings put in it.
        Intent toAbout = shadowOf(settings).getNextStartedActivity();
        About about = Robolectric.buildActivity(About.class, toAbout).setup().get();

        assertTrue(about.mDescr.getText().toString().contains("Version 0.17.5 (build 245)"));

        // Set on the static field before the click, so the dialog shows this value instead of the
        // host's id.
        StickmanApp.sAndroidId = "a1b2c3";
        about.mDeviceId.performClick();
        AlertDialog idDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("a1b2c3", ((TextView) shadowOf(idDialog).getView()).getText().toString());

        about.mSendLogs.performClick();
        assertEquals("No logs", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(about).getNextStartedActivity());

        File log = FfmpegService.LOG_FILE;
        // The file goes where FfmpegService keeps its log, and its folder may not exist yet in a
        // fresh test, hence mkdirs.
        log.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(log)) {
            w.write("frame=  24 fps=0.0 q=2.0\n");
        }
        about.mSendLogs.performClick();
        Intent chooser = shadowOf(about).getNextStartedActivity();
        // The started activity is a chooser, and the real send intent sits inside it under
        // EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("frame=  24 fps=0.0"));
    }
}
