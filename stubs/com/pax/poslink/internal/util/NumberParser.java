// Replacement of POSLink's NumberParser, written from its callers.
package com.pax.poslink.internal.util;

public class NumberParser {

    /** The number in the text; 0 when it is empty or not a number. */
    public static int parseInt(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
