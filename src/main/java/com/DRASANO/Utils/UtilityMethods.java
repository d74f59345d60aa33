/*
 * Static helpers that convert between numbers, hex text and display labels. They turn byte lists
 * into hex strings, check hex text, and parse decimal and hex input, reporting failure by null or
 * by IllegalArgumentException. They also map small integer codes to label strings. The methods
 * share no state and need no call order.
 */
package com.DRASANO.Utils;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public class UtilityMethods {
    public final static String LOG_TAG = UtilityMethods.class.getSimpleName();

    /**
     * Returns "" for a null or empty list; otherwise two uppercase hex digits per element, joined
     * in list order.
     */
    public static String convertIntListToHexString(List<Integer> intValues) {
        if (intValues == null || intValues.isEmpty()) {
            return "";
        }

        StringBuilder hexString = new StringBuilder();
        for (Integer value : intValues) {
            // Masking keeps only the low byte, so 300 (0x12C) becomes "2C" and -1 becomes "FF",
            // and every entry stays at two digits.
            hexString.append(String.format("%02X", value & 0xFF));
        }
        return hexString.toString();
    }

    /** True when the text holds only hex digits, or none. */
    public static boolean isHex(String text) {
        // matches requires the whole string to fit the pattern, so "0a1F" passes but "0x1F" fails.
        return text.matches("[0-9A-Fa-f]*");
    }

    @Nullable
    public static Long parseLong(String decimalString) {
        try {
            return Long.parseLong(decimalString);
        } catch (NumberFormatException e) {
            Log.e(LOG_TAG, "Hex string out of range for long: " + decimalString);
            return null;
        }
    }

    @NonNull
    public static String AntennasIdToString(int antennaId) {
        String antenna;
        switch (antennaId) {
            case 0:
                antenna = "ANT_ONE";
                break;
            case 1:
                antenna = "ANT_TWO";
                break;
            default:
                antenna = "UNSPECIFIED";
        }
        return antenna;
    }

    @NonNull
    public static String FLMToString(int FLM) {
        String flmStatus;
        switch (FLM) {
            case 0:
                flmStatus = "PR_ASK";
                break;
            case 1:
                flmStatus = "SSB_ASK";
                break;
            case 2:
                flmStatus = "DSB_ASK";
                break;
            default:
                flmStatus = "UNSPECIFIED";
        }
        return flmStatus;
    }

    @NonNull
    public static String MToString(int M) {
        String MStatus;
        switch (M) {
            case 0:
                MStatus = "M_1";
                break;
            case 1:
                MStatus = "M_2";
                break;
            case 2:
                MStatus = "M_4";
                break;
            case 3:
                MStatus = "M_8";
                break;
            default:
                MStatus = "UNSPECIFIED";
        }
        return MStatus;
    }

    @NonNull
    public static String DRToString(int DR) {
        String DRStatus;
        switch (DR) {
            case 0:
                DRStatus = "DR_8";
                break;
            case 1:
                DRStatus = "DR_64_3";
                break;
            default:
                DRStatus = "UNSPECIFIED";
        }
        return DRStatus;
    }

    @NonNull
    public static String MRCToString(int MRC) {
        String MRCStatus;
        switch (MRC) {
            case 0:
                MRCStatus = "MRC_UNKNOWN";
                break;
            case 1:
                MRCStatus = "MRC_SINGLE_READER";
                break;
            case 2:
                MRCStatus = "MRC_MULTI_READER";
                break;
            case 3:
                MRCStatus = "MRC_DENSE";
                break;
            default:
                MRCStatus = "UNSPECIFIED";
        }
        return MRCStatus;
    }

    /**
     * Validates and converts a hex string into a long value
     *
     * @param hexPassword Password in hex format (8 chars)
     * @return Converted long value
     * @throws IllegalArgumentException If input is invalid or format is wrong
     */
    public static long validateAndConvertPassword(String hexPassword) throws IllegalArgumentException {
        // 1. Check for null/empty input
        if (hexPassword == null || hexPassword.isEmpty()) {
            throw new IllegalArgumentException("Password cannot be empty");
        }

        // 2. Trim whitespace
        String trimmedPassword = hexPassword.trim();

        // 3. Validate length
        if (trimmedPassword.length() != 8) {
            throw new IllegalArgumentException(
                    "Must be 8 hex chars (got " + trimmedPassword.length() + ")"
            );
        }

        // 4. Convert to long
        try {
            // Eight hex digits top out at FFFFFFFF = 4294967295, well inside long, so this cannot
            // overflow; non-hex characters such as "GGGGGGGG" end in the catch.
            return Long.parseLong(trimmedPassword, 16);
        } catch (NumberFormatException e) {
            Log.e(LOG_TAG, "Failed to convert hex password to long: " + trimmedPassword);
            throw new IllegalArgumentException("Invalid hex format");
        }
    }

    /**
     * Formats a long value as an 8-character uppercase hex string.
     * @param passwordValue The long value to format.
     * @return The formatted string (e.g., "000000FF").
     */
    public static String formatPasswordForDisplay(long passwordValue) {
        // Pads to at least eight digits; values above 0xFFFFFFFF print longer, and a negative long
        // prints as its 16-digit two's-complement form.
        return String.format("%08X", passwordValue);
    }

}
