/*
 * Hands out shared drawer instances: SPEECH_BUBBLE units get the single SpeechBubbleDrawer, and
 * units of every other type get the single UnitDrawer.
 */
package ru.prinoto.stickman.units.drawers;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.units.UnitsFactory;

public class Drawers {

    private final static UnitDrawer sUnitDrawer = new UnitDrawer();
    private final static SpeechBubbleDrawer sSpeechDrawer = new SpeechBubbleDrawer();
    /**
     * Built from StickmanApp.sInstance when the class loads, so that instance must already be set
     * the first time Drawers is used.
     */
    private final static HandlerDrawer sHandlerDrawer = new HandlerDrawer(StickmanApp.sInstance);

    public static AbstractDrawer of(Unit unit) {
        if (unit.getType() == UnitsFactory.TYPE.SPEECH_BUBBLE) {
            return sSpeechDrawer;
        } else {
            return sUnitDrawer;
        }
    }

    public static HandlerDrawer ofHandler() {
        return sHandlerDrawer;
    }

}
