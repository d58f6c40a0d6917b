/*
 * Sets up a preview screen for inverse-kinematics debugging. onCreate reloads the manifest, turns
 * off the view's handlers, turns on point debugging, and places a scaled tentacle unit with
 * kinematics enabled. addToManifestFromFile copies a file into the custom items directory under
 * the name chosen by obtainRealName, refreshes the custom pack, and looks the item up with the
 * "@:" prefix.
 */
package ru.prinoto.stickman.kinematics;

import android.os.Bundle;
import android.util.Log;

import com.google.inject.internal.Preconditions;
import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import ru.prinoto.stickman.ItemPreview;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.units.Unit;

public class KinematicsActivity extends ItemPreview {

    private static final String TAG = "kinematics";

    Unit mUnit;

    private Manifest.Item addToManifestFromFile(String file) throws IOException {
        String fileName = obtainRealName(file);
        FileUtils.copyFile(file, StickmanApp.CUSTOM_ITEMS_DIR + "/" + fileName + ".ati", true);
        Manifest.getInstance().updateCustomPack();
        Manifest.Item item = Manifest.getInstance().findItemByFullName("@:" + fileName);
        // Throws IllegalStateException if the refreshed pack has no item under that name.
        Preconditions.checkState(item != null);
        Log.d(TAG, "item was added to manifest: " + fileName);
        return item;
    }

    /**
     * If the archive holds an entry ending in ".name", that entry's name with ".name" removed is
     * used, and the set's iteration order decides between several such entries. Otherwise the part
     * of the file name before its first dot is used: "/x/arm.v2.ati" gives "arm".
     */
    private static String obtainRealName(String file) throws IOException {
        Set<String> dotNames = ZipUtils.findWithExtension(file, ".name");
        if (dotNames.size() != 0) {
            return dotNames.iterator().next().replace(".name", "");
        }

        File f = new File(file);
        return f.getName().split("\\.")[0];
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Manifest.getInstance().doReload();
        mStickmanView.mUseHandlers = false;
        mStickmanView.mPointsDebug = true;
        // If placing the unit fails, the error is only printed and the screen stays without it.
        try {
            Unit unit = placeUnit(Manifest.getInstance().findItemByFullName("common:tentacle_constrained"));
            unit.scaleBy(0.3f, false);
            unit.mUseKinematics = true;
            mStickmanView.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
