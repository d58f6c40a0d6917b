/*
 * Callback that reloads a custom item and signals completion through an RxJava Completable.
 */
package ru.prinoto.stickman.editor2.connections;

import io.reactivex.Completable;

import javax.annotation.Nonnull;

public interface IManifest {

    Completable reloadCustomItem(@Nonnull String custom);

}
