/*
 * Owns one state list, created with the holder and never replaced.
 */
package holder;

import statemodel.StateList;

public class StateListHolder {
    public final StateList stateList = new StateList();
}
