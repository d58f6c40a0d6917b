package ru.prinoto.stickman.editor2.fingerpaint.commands;

import android.graphics.Canvas;
import android.graphics.RectF;

import ru.prinoto.stickman.editor2.fingerpaint.FingerPaint;

public interface ICommand extends Cloneable {

    /**
     * Draw the command on canvas with optional offset
     */
    void draw(Canvas canvas, float[] offset);

    /**
     * @return bounding box of a command
     */
    RectF boundingBox();

    /**
     * These transforms change the command in place. pivot is {x, y} and rotation is in degrees.
     */
    void offset(float dx, float dy);

    void rotate(float deltaDeg, float[] pivot);

    void scale(float deltaScale, float[] pivot);

    FingerPaint.DRAW_MODE mode();
    
    /**
     * In the shown implementations the copy's transforms do not affect the original.
     */
    ICommand copy();
}
