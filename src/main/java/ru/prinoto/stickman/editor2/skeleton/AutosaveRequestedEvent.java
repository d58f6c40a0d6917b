package ru.prinoto.stickman.editor2.skeleton;

/**
 * Fired before bone editing starts, to request an autosave
 */
public class AutosaveRequestedEvent {
}
