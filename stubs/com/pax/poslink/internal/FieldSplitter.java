// Replacement of POSLink's FieldSplitter, written from its callers.
package com.pax.poslink.internal;

import java.util.regex.Pattern;

public class FieldSplitter {

    /** count fields from field index (0-based) of text split on separator, joined by it again. */
    public static String getField(String text, String separator, int index, int count) {
        String[] fields = text.split(Pattern.quote(separator), -1);
        StringBuilder sb = new StringBuilder();
        for (int i = index; i < index + count && i < fields.length; i++) {
            if (i > index) {
                sb.append(separator);
            }
            sb.append(fields[i]);
        }
        return sb.toString();
    }
}
