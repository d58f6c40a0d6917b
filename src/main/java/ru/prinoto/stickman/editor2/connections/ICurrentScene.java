/*
 * Callback that reports whether the item at a non-null path is in use.
 */
package ru.prinoto.stickman.editor2.connections;

import javax.annotation.Nonnull;

public interface ICurrentScene {

    boolean isItemInUse(@Nonnull String path);

}
