package tools;

import java.util.EnumMap;
import java.util.Map;

/**
 * One shared tool per kind, so each keeps its state across switches, and the kind that is
 * active; the selector is active until another kind is chosen.
 */
public class ToolRegistry {
    private static final Map<SelectorTool, BaseTool> sTools = new EnumMap<>(SelectorTool.class);
    private static SelectorTool sActive = SelectorTool.SELECTOR;

    static {
        for (SelectorTool kind : SelectorTool.values()) {
            switch (kind) {
                case RECTANGLE:
                    sTools.put(kind, new RectangleTool());
                    break;
                case OVAL:
                    sTools.put(kind, new OvalTool());
                    break;
                case FREEHAND:
                case SHAPE:
                case LINE:
                case POLYGON:
                case BEZIER:
                    sTools.put(kind, new BezierTool());
                    break;
                default:
                    sTools.put(kind, new BaseTool());
                    break;
            }
        }
    }

    public static boolean isActive(SelectorTool kind) {
        return sActive == kind;
    }

    public static void activate(SelectorTool kind) {
        sActive = kind;
    }

    public static BaseTool get(SelectorTool kind) {
        return sTools.get(kind);
    }

    public static BaseTool current() {
        return sTools.get(sActive);
    }
}
