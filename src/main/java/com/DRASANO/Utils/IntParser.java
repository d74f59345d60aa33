/*
 * Classifies decimal text by range: it returns the Integer when the text fits an int, the
 * NUMBER_TOO_LARGE marker when it fits only a long, and FAILED otherwise. Callers compare the
 * returned Object against the two marker strings.
 */
package com.DRASANO.Utils;

import android.util.Log;

public class IntParser {
    public static final String TAG = "IntParser";
    public static final String FAILED = "FAILED";
    public static final String NUMBER_TOO_LARGE = "NUMBER_TOO_LARGE";
    public static Object bound(String arg){
        Log.d(TAG, "arg: " + arg);
        try {
            return Integer.parseInt(arg);
        } catch (NumberFormatException e) {
            Log.d(TAG, "Integer parse failed: " + e.toString());
            try {
                long num = Long.parseLong(arg);
                Log.d(TAG, "Parsed as long: " + num);
                // Digits past long range, such as twenty nines, reach FAILED instead.
                return NUMBER_TOO_LARGE;
            } catch (NumberFormatException ex) {
                Log.d(TAG, "Long parse failed: " + ex.toString());
                return FAILED;
            }
        } catch (Exception e) {
            Log.d(TAG, "Unexpected error: " + e.toString());
            return FAILED;
        }
    }
}
