package audioclips;

import java.util.LinkedList;
import java.util.List;

import audioclips.SfxEntry;

/**
 * Earlier lists of the effects screen's entries, newest last.
 */
public class UndoHistory {

    private static final int MAX = 30;

    private final LinkedList<List<SfxEntry>> mStates = new LinkedList<>();

    public void push(List<SfxEntry> state) {
        mStates.addLast(state);
        if (mStates.size() > MAX) {
            mStates.removeFirst();
        }
    }

    /**
     * The newest list, taken off the history, or null when there is none.
     */
    public List<SfxEntry> pop() {
        return mStates.pollLast();
    }

    public boolean canUndo() {
        return !mStates.isEmpty();
    }
}
