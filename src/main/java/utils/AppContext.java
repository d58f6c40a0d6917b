package utils;

import android.content.Context;
import android.preference.PreferenceManager;

import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.StaticContextHolder;
import com.lansatro.commons.utils.ZipUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * File access for content packs: entries of a pack archive and plain files.
 */
public class AppContext {

    public static boolean containsFile(String archive, String entry) throws IOException {
        return ZipUtils.hasFile(archive, entry);
    }

    public static ByteArrayOutputStream extractFile(String archive, String entry) throws IOException {
        return ZipUtils.fetchFileAsByteArray(archive, entry);
    }

    public static String readFile(String path) throws IOException {
        return FileUtils.fileAsBAOS(new File(path)).toString("UTF-8");
    }

    /**
     * The application context, taken when this class is first used, after the Application has
     * started.
     */
    public static Context context = StaticContextHolder.mCtx;

    /**
     * Removes a key from the default shared preferences.
     */
    public static void remove(String key) {
        PreferenceManager.getDefaultSharedPreferences(StaticContextHolder.mCtx).edit().remove(key).apply();
    }
}
