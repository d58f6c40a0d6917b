package highlight;

import boarding.UnitHighlight;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.SceneHelper;
import ru.prinoto.stickman.units.SlavesRegistry;
import ru.prinoto.stickman.units.Unit;

/**
 * The units a preview points out. The first is the one the user moves, the last the one it should
 * be put on: at the last one's point.
 */
public class HighlightSet {

    public final UnitHighlight[] items;

    public HighlightSet(UnitHighlight[] items) {
        this.items = items;
    }

    /**
     * The first unit of the frame made from the highlight's template, or null.
     */
    public static Unit unitOf(Frame frame, UnitHighlight highlight) {
        for (Unit unit : frame.getUnits()) {
            if (highlight.template.equals(SceneHelper.removeNumber(unit.getName()))) {
                return unit;
            }
        }
        return null;
    }

    /**
     * The moved unit hangs on the target unit's highlighted point.
     */
    public boolean isReached(Frame frame) {
        Unit moved = unitOf(frame, items[0]);
        Unit target = unitOf(frame, items[items.length - 1]);
        if (moved == null || target == null) {
            return false;
        }
        SlavesRegistry.Attachment attachment = SlavesRegistry.getAttachment(moved);
        return attachment != null && attachment.mMasterName.equals(target.getName())
                && attachment.mMasterPointId == items[items.length - 1].pointId;
    }
}
