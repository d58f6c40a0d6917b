package ru.prinoto.stickman.units.manifest;

/**
 * A pack could not be read. mFaultyPack names it, so the app can report and remove it.
 */
public class PackException extends Exception {

    public final String mFaultyPack;

    public PackException(String faultyPack, Throwable cause) {
        super("Cannot read pack " + faultyPack, cause);
        mFaultyPack = faultyPack;
    }
}
