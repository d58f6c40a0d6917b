package hints;

import joints.JointListener;

/**
 * Draws the highlighted joints of the preview and reports to its listener when it does.
 */
public class JointRenderer {

    public final JointListener listener;

    public JointRenderer(JointListener listener) {
        this.listener = listener;
    }
}
