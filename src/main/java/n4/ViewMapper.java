package n4;

import android.view.View;

import ru.prinoto.stickman.editor2.bonepaper.canvas.BonePaperCanvas;

/**
 * Maps document points of a bone paper canvas to its screen pixels: the forward direction of the
 * canvas's screenToDocument.
 */
public class ViewMapper {

    public final View target;

    public ViewMapper(View target, int kind) {
        this.target = target;
    }

    public void mapPoint(float docX, float docY, float[] out) {
        BonePaperCanvas c = (BonePaperCanvas) target;
        double rad = Math.toRadians(c.boneAngle);
        float cos = (float) Math.cos(rad);
        float sin = (float) Math.sin(rad);
        float dx = docX - c.pivotX();
        float dy = docY - c.pivotY();
        out[0] = c.panX + (dx * cos - dy * sin) * c.zoom;
        out[1] = c.panY + (dx * sin + dy * cos) * c.zoom;
    }
}
