/*
 * Receives the throwable from a failed operation, such as loading one pack.
 */
package ru.prinoto.stickman.units.manifest;

import javax.annotation.Nonnull;

public interface IErrorCallback {
    void onError(@Nonnull Throwable e);
}
