package com.DRASANO.Combinations;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

abstract public class Combo {
    public static final String TAG = "Combo";
    public void allCombo(List<Object> givenList, List<Object> listOflists, int level) {
        Log.d(TAG, "Depth: " + level + ", Combination: " + listOflists);
        if (givenList.isEmpty()) {
            return;
        }
        // If depth is equal to length of input lists
        // then one combination is formed
        else if (level == givenList.size()) {
            validCombo(listOflists);
            return;
        }
        // Call allCombo() for each element of the
        // list at the given depth
        Object input = givenList.get(level);
        List<Object> objectList = new ArrayList<>((List<?>) input);
        for (Object i : objectList) {
            listOflists.set(level, i);
            allCombo(givenList, listOflists, level + 1);
        }
    }
    public abstract void validCombo(List<Object> listOflists);
}
