package ads;

/**
 * A fragment that holds an ad; refresh asks it to show its ad again.
 */
public interface AdFragmentInterface {
    void refresh();
}
