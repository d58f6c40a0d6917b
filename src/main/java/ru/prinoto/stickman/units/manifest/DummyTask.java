/*
 * Does nothing and returns 0; Manifest queues it to learn when the tasks queued before it have
 * finished.
 */
package ru.prinoto.stickman.units.manifest;

import java.util.concurrent.Callable;

public class DummyTask implements Callable<Integer> {

    @Override
    public Integer call() throws Exception {
        return 0;
    }
}
