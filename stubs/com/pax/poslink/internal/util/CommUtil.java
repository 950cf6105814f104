// Replacement of POSLink's CommUtil (only getSendBuf), written from its callers.
package com.pax.poslink.internal.util;

import java.io.IOException;

public class CommUtil {

    /** The message's bytes, one byte a character. */
    public static byte[] getSendBuf(String message) throws IOException {
        return message.getBytes("ISO-8859-1");
    }
}
