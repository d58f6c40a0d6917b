package ru.prinoto.stickman.editor2.skeleton;

/**
 * A display frame that also tells which state of the bone picture it shows.
 */
public class DisplayThumb extends DisplayFrame {

    public Integer state;
}
