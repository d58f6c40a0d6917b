/*
 * Stores a scene's metadata as a record mapped to JSON by the app-wide Gson. It can be built from
 * a JSON string or from the "metadata.txt" entry of a zip archive, and toString writes it back out
 * as JSON.
 */
package ru.prinoto.stickman.units;

import android.content.pm.PackageManager;

import com.lansatro.commons.utils.ZipUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import ru.prinoto.stickman.StickmanApp;

public class SceneMetadata {

    public long mCreatedAt;
    public String mAppName;
    public String mAppVersion;
    public String mName;
    public String mAuthor;
    public int mContentVersion;

    public static SceneMetadata create(String jsonRepr) {
        return StickmanApp.sGson.fromJson(jsonRepr, SceneMetadata.class);
    }

    public static SceneMetadata loadFromFile(String path) throws IOException {
        // Returns null when that entry is missing or empty; the bytes are decoded with the
        // platform default charset.
        ByteArrayOutputStream baos = ZipUtils.fetchFileAsByteArray(path, "metadata.txt");
        if (baos == null || baos.size() == 0) {
            return null;
        }

        String json = new String(baos.toByteArray());

        return StickmanApp.sGson.fromJson(json, SceneMetadata.class);
    }

    @Override
    public String toString() {
        return StickmanApp.sGson.toJson(this);
    }

    /**
     * Writes into the given scene's mMetadata, not into this object. If the package lookup fails,
     * mAppVersion keeps its old value.
     */
    public void update(Scene scene) {
        scene.mMetadata.mCreatedAt = System.currentTimeMillis();
        scene.mMetadata.mAppName = StickmanApp.sInstance.getPackageName();
        try {
            scene.mMetadata.mAppVersion = StickmanApp.sInstance.getPackageManager().getPackageInfo(scene.mMetadata.mAppName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

}
