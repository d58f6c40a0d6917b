package ru.prinoto.stickman.editor2.vector;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * A background drawn in the vector editor: fill colour, vector commands, an optional bitmap it
 * starts from, and the rendered result with its thumbnail.
 */
public class Bg2 {

    public String mName = String.valueOf(System.currentTimeMillis());

    public int mFillColor = Color.WHITE;

    public CommandStack mCommands = new CommandStack();

    /**
     * Picture the background was started from, drawn beneath the commands.
     */
    public Bitmap mInitialBitmap;

    /**
     * Fill plus commands rendered at canvas size.
     */
    public Bitmap mResultBitmap;

    public Bitmap mThumb;
}
