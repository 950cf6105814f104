// Replacement of POSLink's POSLinkCommon (only lrc), written from its callers.
package com.pax.poslink;

public class POSLinkCommon {

    /** Longitudinal redundancy check: the XOR of all the characters of the text. */
    public static char lrc(String text) {
        char lrc = 0;
        for (int i = 0; i < text.length(); i++) {
            lrc ^= text.charAt(i);
        }
        return lrc;
    }
}
