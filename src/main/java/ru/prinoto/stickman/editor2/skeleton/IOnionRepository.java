package ru.prinoto.stickman.editor2.skeleton;

import javax.annotation.Nonnull;

/**
 * Keeps the onion (the translucent picture of the neighbouring bone) between the gallery and the
 * painter. Only one onion is stored at a time.
 */
public interface IOnionRepository {

    /**
     * @return id to load the onion by
     */
    long saveOnion(@Nonnull Onion onion);

    Onion loadOnion(long id);

    void clean();
}
