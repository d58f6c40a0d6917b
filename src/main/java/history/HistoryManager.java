package history;

import holder.StateListHolder;

import ru.prinoto.stickman.editor2.vector.kurwa.states.KurwaStatesPanel;

/**
 * The vector editor's states side panel: whose it is, whether it is open, the states it lists,
 * and the panel view.
 */
public class HistoryManager {
    public final Object owner;
    public final StateListHolder holder;
    public KurwaStatesPanel panel;
    public boolean visible;

    public HistoryManager(Object owner, StateListHolder holder) {
        this.owner = owner;
        this.holder = holder;
    }

    public void hide() {
        visible = false;
        if (panel != null) {
            panel.setPanelVisibleAnimated(false);
        }
    }

    public void refresh() {
        if (panel != null) {
            panel.refreshStates();
        }
    }
}
