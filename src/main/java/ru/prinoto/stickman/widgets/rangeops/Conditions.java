/*
 * Combines int-pair predicates with logical AND: conditions run in the order added, and satisfy
 * stops at the first failure. An exception from any condition is printed and counted as failure.
 * With no conditions, satisfy returns true.
 */
package ru.prinoto.stickman.widgets.rangeops;

import android.support.annotation.NonNull;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class Conditions {

    public interface Condition {
        boolean ok(int prev, int next);
    }

    private List<Condition> mConditions = new LinkedList<>();

    public Conditions(@NonNull Condition... cc) {
        add(cc);
    }

    public void add(@NonNull Condition... cc) {
        // Duplicates are kept, so a condition added twice is evaluated twice.
        mConditions.addAll(Arrays.asList(cc));
    }

    public boolean satisfy(int prev, int next) {
        try {
            for (Condition c : mConditions) {
                if (!c.ok(prev, next))
                    return false;
            }

            return true;
        } catch(Exception e) {
            e.printStackTrace();
            return false;
        }

    }
}
