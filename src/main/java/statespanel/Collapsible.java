/*
 * Lets callers show or hide a panel with an animation.
 */
package statespanel;

public interface Collapsible {
    void setPanelVisibleAnimated(boolean visible);
}
