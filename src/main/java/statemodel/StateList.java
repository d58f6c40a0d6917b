package statemodel;

import java.util.ArrayList;
import java.util.List;

import state.EditorState;

/**
 * The saved states of a vector picture, in the order they were kept.
 */
public class StateList {
    private final ArrayList<EditorState> mStates = new ArrayList<>();

    public List<EditorState> getStates() {
        return mStates;
    }
}
