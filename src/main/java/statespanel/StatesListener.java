package statespanel;

/**
 * Told when the list of states changed, so it shows them again.
 */
public interface StatesListener {
    void refreshStates();
}
