/*
 * Holds what the editor is working on, shared through the sInstance singleton: an optional
 * background, an optional bone, the paths and names read from the launching Intent, and a plain
 * command stack. getStack picks the active command list in a fixed priority: background first,
 * then the bone's active frame, then the pure stack; it throws when none is set. The Intent key
 * constants are shared with the code that builds or reads these Intents. setBackground and
 * setBgMode post EventBus events so subscribers can refresh.
 */
package ru.prinoto.stickman.editor2.vector;

import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

import ru.prinoto.stickman.editor2.AppStatic;
import ru.prinoto.stickman.editor2.events.EditorStateUpdated;
import ru.prinoto.stickman.editor2.events.ModelUpdated;

/**
 * Единое хранилище состояния
 *
 */
public class State {

    public static final String ACTION_BG_COLOR = "bg_color";

    public static final String EXTRA_PATH = "path";

    public static final String EXTRA_NAME = "name";

    public final static String EXTRA_BG_COLOR = "bg_color_extra";

    /**
     * В Intent значение равно true в том случае, если приложение запущено для редактирования
     * фоновой картинки
     */
    public static final String EXTRA_BG = "draw_bg";

    public static final String EXTRA_EDIT_BG_PATH = "edit_bg_path";

    public static final String EXTRA_EDIT_BG_NAME = "edit_bg_name";

    public static final String EXTRA_SVG_PATH = "svg_path";

    /**
     * Same key string as EXTRA_PATH, so both constants address one Intent extra.
     */
    public static final String EXTRA_BM_PATH = "path";

    //define edge id
    public static final String EXTRA_BONEPIC_ID = "edge_id";

    //define edge length
    public static final String EXTRA_BONEPIC_LENGTH = "edge_length";

    public static final String EXTRA_EDGE_BUNDLE = "edge_bundle";

    public final static String EXTRA_PICTURE_ARCHIVE = "pic_archive";

    public final static String EXTRA_PICTURE_ARCHIVE_MANIFEST = "pic_archive_manifest";

    public static final String EXTRA_META = "meta";

    public static final String EXTRA_ONION_PATH = "onion_path";

    public static final String EXTRA_XPAD = "xpad";
    public static final String EXTRA_YPAD = "ypad";

    public static final String EXTRA_TEMP_DIR = "temp_dir";


    public static final State sInstance = new State();

    public Bg2 mBackground;

    public String mBgPath;

    public String mBgName;

    public boolean mBgMode = false;

    /**
     * Directory where doCreateBg writes new time-stamped background archives.
     */
    public File mDir;

    public VectorBone mBone;

    public String mMeta;

    /**
     * used by the editor itself
     */
    public CommandStack mPureStack;

    /**
     * Transparent when no background is loaded, so the canvas fill leaves the picture clear.
     */
    public int getFillColor() {
        return mBackground == null ? Color.TRANSPARENT : mBackground.mFillColor;
    }

    /**
     * The background takes precedence: with both a background and a bone set, the background's
     * commands are returned.
     */
    public CommandStack getStack() {
        if (mBackground != null) {
            return mBackground.mCommands;
        }

        if (mBone != null) {
            return mBone.activeFrame().mCommands;
        }

        if (mPureStack != null) {
            return mPureStack;
        }

        throw new IllegalStateException();
    }

    /**
     * Missing path or name extras leave those fields null; an empty or missing temp dir falls back
     * to AppStatic.EXTERNAL_UTIL_DIR.
     */
    public void init(Intent i) {
        setBgMode(i.getBooleanExtra(EXTRA_BG, false));
        mBgPath = i.getStringExtra(EXTRA_EDIT_BG_PATH);
        mBgName = i.getStringExtra(EXTRA_EDIT_BG_NAME);
        String tmpFile = i.getStringExtra(EXTRA_TEMP_DIR);
        mDir = new File(TextUtils.isEmpty(tmpFile) ? AppStatic.EXTERNAL_UTIL_DIR : tmpFile);

    }

    public void initPureStack() {
        mPureStack = new CommandStack();
    }

    /**
     * Clearing mBone makes the background's commands the active stack; ModelUpdated(true) is
     * posted after both fields have changed.
     */
    public void setBackground(Bg2 bg) {
        mBackground = bg;
        mBone = null;
        EventBus.getDefault().post(new ModelUpdated(true));
    }

    public void setBgMode(boolean bgMode) {
        mBgMode = bgMode;
        EventBus.getDefault().post(new EditorStateUpdated());
    }
}
