/*
 * Saves the edited unit into an app-private "autosaved" folder as .ati files, at most once per
 * three-minute window. autosave checks that the scene has edges and that the window has passed. It
 * then trims the oldest file by modification time when the folder holds more than CAPACITY files,
 * and moves the window forward. It returns a Maybe that writes the file through CustomUnitIO only
 * when subscribed.
 */
package ru.prinoto.stickman.editor2.skeleton.model;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.common.collect.Ordering;
import com.lansatro.commons.utils.StaticContextHolder;

import io.reactivex.Maybe;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

import ru.prinoto.stickman.editor2.skeleton.data.CustomUnitIO;

/**
 * Save a stickman/bone automatically when it's time to.
 */
public class ItemAutosaver {

    private static final String TAG = "ItemsAutosaver";

    private static final long CAPACITY = 12;

    private static final long TIMEOUT_IN_SEC = 60 * 3;

    public static final Ordering<File> FILE_ORDERING = Ordering.from((file, file2) -> Long.compare(file.lastModified(),
            file2.lastModified()));

    /**
     * Epoch seconds before which autosave does nothing; it starts at 0, so the first call can
     * save.
     */
    private long mScheduledAutosaveTime;

    public static File getDir(@Nonnull Context context) {
        return context.getDir("autosaved", Context.MODE_PRIVATE);
    }

    public static List<File> getFiles() {
        return Arrays.asList(getDir(StaticContextHolder.mCtx).listFiles((dir, filename) -> filename
                .endsWith(".ati")));
    }

    public static boolean hasAny() {
        return getFiles().size() > 0;
    }

    private long now() {
        return System.currentTimeMillis() / 1000;
    }

    private long secondsLeft() {
        return mScheduledAutosaveTime - now();
    }

    public Maybe<File> autosave(@Nonnull Bitmap bitmap) {

        if (!UnitDrawingScene.getInstance().hasEdges()) {
            return Maybe.empty();
        }

        if (now() < mScheduledAutosaveTime) {
            return Maybe.empty();
        }

        // Deletes only one file per call, the least recently modified.
        if (getFiles().size() > CAPACITY) {
            File oldest = FILE_ORDERING.min(getFiles());
            oldest.delete();
        }

        scheduleNewAutosaveTime();

        // The name carries the epoch seconds of the call.
        String filename = "item_autosaved_at_" + now();

        File metaitemFile = new File(ItemAutosaver.getDir(StaticContextHolder.mCtx), filename + ".ati");

        return Maybe.fromCallable(() -> CustomUnitIO.save(metaitemFile.getAbsolutePath(), "~preview",
                "@", bitmap, true, false, UnitDrawingScene.getInstance().assetsRepository()));
    }

    /**
     * Takes the later of now plus 180 s and the current schedule, so the window never moves
     * earlier.
     */
    public void scheduleNewAutosaveTime() {
        mScheduledAutosaveTime = Math.max(now() + TIMEOUT_IN_SEC, mScheduledAutosaveTime);
    }

}
