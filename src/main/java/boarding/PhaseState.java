package boarding;

/**
 * How far the user has come through the intro's hints; each finished hint moves it on.
 */
public class PhaseState {

    public int phase;
}
