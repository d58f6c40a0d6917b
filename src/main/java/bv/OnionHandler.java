/*
 * Takes a loaded onion and copies its bitmap and padding into the paper settings. It then binds
 * those settings to the canvas and history again and repaints.
 */
package bv;

import io.reactivex.functions.Consumer;

import frames.FrameModel;

import lb.BitmapHolder;

import pu.PaperConfig;

import ru.prinoto.stickman.editor2.bonepaper.canvas.BonePaperCanvas;
import ru.prinoto.stickman.editor2.skeleton.Onion;

/**
 * Puts a loaded onion (the item's other parts around this bone) into the onion settings and
 * onto the canvas.
 */
public class OnionHandler implements Consumer<Onion> {

    private final PaperConfig mConfig;
    private final BonePaperCanvas mCanvas;
    private final FrameModel mHistory;

    public OnionHandler(PaperConfig config, BonePaperCanvas canvas, FrameModel history, int kind) {
        mConfig = config;
        mCanvas = canvas;
        mHistory = history;
    }

    @Override
    public void accept(Onion onion) {
        // An empty result, or an onion without a bitmap, leaves the current onion settings as they
        // were.
        if (onion == null || onion.bm == null) return;
        mConfig.onionParts = new BitmapHolder(onion.bm);
        mConfig.onionOffsetX = onion.xpad;
        mConfig.onionOffsetY = onion.ypad;
        // The bind comes after all three fields are set, so the canvas sees the new bitmap and its
        // offsets together.
        mConfig.bind(mCanvas, mHistory, false);
        mCanvas.invalidate();
    }
}
