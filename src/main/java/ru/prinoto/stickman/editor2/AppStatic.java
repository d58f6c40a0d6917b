/*
 * Process-wide static holder that passes a cropped bitmap and its border path between screens and
 * exposes directory paths under external storage. The static block fills most directory fields
 * once, when the class first loads; INTERNAL_UTIL_DIR is not set there.
 */
package ru.prinoto.stickman.editor2;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.os.Environment;

public class AppStatic {
    /**
     * Read by CroppedSetupActivity.onCreate, which closes its screen when this or sResult is null.
     */
    public static Path sResultBorder;
    public static Bitmap sResult;

    public static interface IBitmapCallback {
        Intent onBitmapReady(Bitmap bm);
    }

    public static String INTERNAL_UTIL_DIR;
    public static String EXTERNAL_UTIL_DIR;
    public static String TEMPLATES_DIR;
    public static String APP_DIR;
    public static IBitmapCallback mBitmapCallback;
    public static String CUSTOM_ITEMS_DIR;
    public static String CUSTOM_ITEMS_DIR_RO;

    public static final String ACTION_MAKE_FACE = "action_make_face";


    static {
        AppStatic.APP_DIR = Environment.getExternalStorageDirectory()+"/AnimatingTouch";
        CUSTOM_ITEMS_DIR = AppStatic.APP_DIR;
        EXTERNAL_UTIL_DIR = Environment.getExternalStorageDirectory()+"/AnimatingTouch/util";
        TEMPLATES_DIR = Environment.getExternalStorageDirectory()+"/at_templates";
        CUSTOM_ITEMS_DIR_RO = AppStatic.APP_DIR;
    }
}
