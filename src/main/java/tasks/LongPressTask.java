package tasks;

import ru.prinoto.stickman.editor2.bonepaper.ui.BonePaperModeControl;

/**
 * Posted on a mode control's down: a press held long enough opens its palette.
 */
public class LongPressTask implements Runnable {

    private final BonePaperModeControl mControl;

    public LongPressTask(BonePaperModeControl control, int kind) {
        mControl = control;
    }

    @Override
    public void run() {
        mControl.openPalette(true);
    }
}
