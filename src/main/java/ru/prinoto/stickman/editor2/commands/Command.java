package ru.prinoto.stickman.editor2.commands;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * A drawing operation of the vector editor.
 */
public interface Command {

    /**
     * Draws the command on canvas; additionalBitmap is the layer the canvas draws into, may be null.
     */
    void run(Canvas canvas, Bitmap additionalBitmap);

    void freeResources();
}
