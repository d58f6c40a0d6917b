/*
 * Wraps the static pack deletion as a Callable; an exception from doDeletePack propagates out of
 * call, and 0 only signals that it finished.
 */
package ru.prinoto.stickman.units.manifest;

import java.util.concurrent.Callable;

import ru.prinoto.stickman.ExternalPack;

/**
 * Deletes an installed pack's files.
 */
class DeletePackTask implements Callable<Integer> {

    private final String mPackName;

    DeletePackTask(String packName) {
        mPackName = packName;
    }

    @Override
    public Integer call() throws Exception {
        ExternalPack.doDeletePack(mPackName);
        return 0;
    }
}
