/*
 * Produces every combination that takes one element from each list in a list of lists. It recurses
 * depth-first, filling one slot per level, and hands each finished combination to the subclass's
 * validCombo.
 */
package com.DRASANO.Combinations;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

abstract public class Combo {
    public static final String TAG = "Combo";
    public void allCombo(List<Object> candidateLists, List<Object> combo, int level) {
        Log.d(TAG, "Depth: " + level + ", Combination: " + combo);
        if (candidateLists.isEmpty()) {
            return;
        }
        // If depth is equal to length of input lists
        // then one combination is formed
        else if (level == candidateLists.size()) {
            // validCombo gets the same list that later iterations overwrite, so it has to copy the
            // list if it keeps it.
            validCombo(combo);
            return;
        }
        // Call allCombo() for each element of the
        // list at the given depth
        List<Object> objectList = new ArrayList<>((List<?>) candidateLists.get(level));
        for (Object i : objectList) {
            combo.set(level, i);
            allCombo(candidateLists, combo, level + 1);
        }
    }
    public abstract void validCombo(List<Object> combo);
}
