package presenter;

import coordination.HintCoordinator;
import highlight.HighlightSet;
import hints.JointRenderer;

/**
 * How a preview presenter draws: the style's colours and sizes, whether joints are highlighted and
 * by what, and the overlay drawn over the scene.
 */
public class PresenterOptions {

    public boolean highlightJoints;
    public boolean editingEnabled;
    public boolean previewMode;
    public boolean touchEnabled;
    public boolean showGrid;
    public boolean showOnionSkin;
    public boolean showHighlights;
    public boolean dragEnabled;
    public boolean drawBackground = true;
    public HighlightSet highlights;
    public JointRenderer jointRenderer;
    public HintCoordinator overlay;

    public int backgroundColor = 0xffffffff;
    public int lineColor = 0xff000000;
    public float lineWidth = 1f;
    public float jointSize = 1f;
}
