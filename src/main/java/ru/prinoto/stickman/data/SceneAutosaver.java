/*
 * Writes periodic snapshots of a non-empty scene as .ats files in the autosave directory, with a
 * deadline that throttles how often saves happen. scheduleFirstAutosaveTime sets the deadline six
 * minutes out. autosave returns an empty Maybe when the scene is empty or the deadline has not
 * passed. Otherwise it trims the oldest file, pushes the deadline at least three minutes ahead and
 * schedules the save on the manifest, emitting the path that the save reports.
 */
package ru.prinoto.stickman.data;

import android.graphics.Bitmap;

import com.google.common.collect.Ordering;

import io.reactivex.Maybe;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.SceneHelper;
import ru.prinoto.stickman.units.manifest.Manifest;

public class SceneAutosaver {

    private static final String TAG = "SceneAutosaver";

    public static File getDir() {
        return new File(StickmanApp.AUTOSAVED);
    }

    public static List<File> getFiles() {
        // Only names ending in .ats are listed, so other files in the directory affect neither the
        // capacity check nor hasAny.
        return Arrays.asList(getDir().listFiles((file, s) -> s.endsWith(".ats")));
    }

    private static final long CAPACITY = 12l;
    private static final long TIMEOUT_IN_SEC = 180l;
    private static final long FIRST_LAUNCH_TIMEOUT = TIMEOUT_IN_SEC * 2;
    /**
     * Compares by last-modified time, so min picks the oldest autosave.
     */
    public static final Ordering<File> FILE_ORDERING = Ordering.from((f1, f2) -> Long.compare(f1.lastModified(), f2.lastModified()));

    /**
     * Deadline in epoch seconds. It starts at 0, so saving is allowed at once until a schedule
     * method sets it.
     */
    private long mScheduledAutosaveTime;

    private long now() {
        return System.currentTimeMillis()/1000;
    }

    private long secondsLeft() {
        return mScheduledAutosaveTime - now();
    }

    public Maybe<File> autosave(@Nonnull Scene scene, @Nullable Bitmap thumb) {
        if (!canAutosave(scene))
            return Maybe.empty();

        // Deletes one file only when the count exceeds 12. With 13 present, the oldest goes and
        // the new save brings the count back to 13.
        if (getFiles().size() > CAPACITY)
            FILE_ORDERING.min(getFiles()).delete();

        // The deadline moves before the save runs, so a second call right after returns empty even
        // while this save is still pending.
        scheduleNewAutosaveTime();

        String basicName = "autosaved_at_" + now();

        File file = new File(getDir(), basicName+".ats");

        Manifest manifest = Manifest.getInstance();

        // Runs later on the manifest's scheduler. Audio is skipped, and the thumbnail is set only
        // when one was given.
        Callable<File> call = () -> {
            SceneHelper.SaveConfig config = new SceneHelper.SaveConfig();
            config.skipAudio = true;
            if (thumb != null)
                config.thumb = thumb;
            String saved = SceneHelper.performSave(scene, config, file);
            return new File(saved);
        };

        return manifest.schedule(call).toMaybe();
    }


    /**
     * Checks that the scene is not empty and the scheduled autosave time has come.
     */
    public boolean canAutosave(Scene scene) {
        if (scene.isEmpty())
            return false;
        return now() >= mScheduledAutosaveTime;
    }

    public boolean hasAny() {
        return !getFiles().isEmpty();
    }

    public void scheduleFirstAutosaveTime() {
        mScheduledAutosaveTime = now() + FIRST_LAUNCH_TIMEOUT;
    }

    public void scheduleNewAutosaveTime() {
        // The max keeps a later deadline, such as the six-minute first-launch one, from being
        // shortened by a save.
        mScheduledAutosaveTime = Math.max(now() + TIMEOUT_IN_SEC, mScheduledAutosaveTime);
    }
}
