// Replacement of POSLink's Log (only exceptionLog), written from its callers.
package com.pax.poslink;

public class Log {

    public static void exceptionLog(Exception e) {
        android.util.Log.e("POSLink", "exception", e);
    }
}
