/*
 * Abstract settings holder with a dark drawing background flag and a factory for a settings
 * Intent.
 */
package ru.prinoto.stickman.editor2.connections;

import android.content.Intent;

public abstract class EditorSettings {

    public boolean mDarkDrawBg = false;

    public abstract Intent getSettingsIntent();

}
