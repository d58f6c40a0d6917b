package ru.prinoto.stickman;

import java.io.File;

/**
 * The program's working session: the storage where scenes are read and saved.
 */
public class Session {

    /**
     * True when the saved-scenes folder is in place and writable, so a scene can be loaded from it
     * and saved back.
     */
    public boolean isValid() {
        if (StickmanApp.SAVED_DIR == null) {
            return false;
        }
        File saved = new File(StickmanApp.SAVED_DIR);
        return saved.isDirectory() && saved.canWrite();
    }
}
