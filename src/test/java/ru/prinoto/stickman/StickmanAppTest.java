/*
 * Starts the Application under Robolectric and checks three things it sets up: editor settings
 * re-read from default shared preferences by updateSettings, the saved-scenes folder and the paths
 * of archives in it, and purchase entitlements when no store can be reached.
 */
package ru.prinoto.stickman;

import static org.junit.Assert.*;

import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.example.subs3.IPurchases;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Application as the manifest starts it: settings, saved scenes' paths, purchases. */
@RunWith(RobolectricTestRunner.class)
public class StickmanAppTest {

    @Test
    public void switchedOffSettingReachesTheEditorSettingsAfterUpdate() {
        // getApplication returns the Application the test manifest declares, so the cast holds
        // only while that is StickmanApp.
        StickmanApp app = (StickmanApp) RuntimeEnvironment.getApplication();
        assertTrue("chunks are shown by default", StickmanApp.getSettings().mShowChunks);

        // commit writes synchronously, so updateSettings on the next step already reads the new
        // values; the colour is stored as the decimal text of a signed int, which the check below
        // expects to read back as 0xFF00FF00.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("show_chunks", false).putString("skeletonPref", "-16711936").commit();
        // Without this call getSettings keeps reporting the values read earlier.
        app.updateSettings();

        assertFalse(StickmanApp.getSettings().mShowChunks);
        assertEquals(0xFF00FF00, StickmanApp.getSettings().mSkeletonColor);
    }

    @Test
    public void savedSceneArchiveIsFoundWithOrWithoutItsExtension() {
        // Only starts the Application, which has to happen before SAVED_DIR is expected to exist.
        RuntimeEnvironment.getApplication();
        assertTrue(new File(StickmanApp.SAVED_DIR).isDirectory());
        // The extension is appended only when absent, so "walk" and "walk.ats" give one path.
        assertEquals(StickmanApp.getSaveArchiveName("walk"), StickmanApp.getSaveArchiveName("walk.ats"));
        assertEquals(new File(StickmanApp.SAVED_DIR, "walk.ats").getPath(), StickmanApp.getSaveArchiveName("walk"));
    }

    @Test
    public void withNoStoreNothingIsPaid() {
        StickmanApp app = (StickmanApp) RuntimeEnvironment.getApplication();
        // blockingGet waits on the Single, so the answer is final here.
        assertFalse(app.getPurchases().isEntitledToSingle(IPurchases.AVAILABLE_PERKS.ALL).blockingGet());
        assertFalse(app.getPurchases().isEntitledToSingle(IPurchases.AVAILABLE_PERKS.NO_ADS).blockingGet());
    }
}
