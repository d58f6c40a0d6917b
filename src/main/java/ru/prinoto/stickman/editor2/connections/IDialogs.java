/*
 * Callback that shows the tutorial dialog on a given fragment activity.
 */
package ru.prinoto.stickman.editor2.connections;

import androidx.fragment.app.FragmentActivity;

import javax.annotation.Nonnull;

public interface IDialogs {
    void showTutorialDialog(@Nonnull FragmentActivity activity);
}
