package ru.prinoto.stickman.editor2.fingerpaint.cache;

/**
 * Built through BitmapLoadedEvent::new by AsyncBitmapsCache. It has no fields.
 */
public class BitmapLoadedEvent
{
    // created when an async bitmap load completes
}
