/*
 * An ItemPreview screen whose creation only defers to the parent. It also holds a helper that
 * derives a display name from an archive path.
 */
package ru.prinoto.stickman.experiments.kinematics;

import android.os.Bundle;

import com.lansatro.commons.utils.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import ru.prinoto.stickman.ItemPreview;
import ru.prinoto.stickman.units.Unit;

public class KinematicsActivity extends ItemPreview {

    private static final String TAG = "kinematics";

    Unit mUnit;

    /**
     * Uses the name of a ".name" entry inside the zip when there is one, or an arbitrary one if
     * there are several: "hero.name" gives "hero". Otherwise it uses the file name up to its first
     * dot: "walk.anim.zip" gives "walk".
     */
    private static String obtainRealName(String path) throws IOException {
        Set<String> names = ZipUtils.findWithExtension(path, ".name");
        if (names.size() != 0) {
            return names.iterator().next().replaceAll(".name", "");
        } else {
            return new File(path).getName().split("\\.")[0];
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
