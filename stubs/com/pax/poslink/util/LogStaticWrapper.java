// Replacement of POSLink's LogStaticWrapper, written from its callers.
package com.pax.poslink.util;

public class LogStaticWrapper {

    private static final LogStaticWrapper log = new LogStaticWrapper();

    public static LogStaticWrapper getLog() {
        return log;
    }

    public void v(String message) {
        android.util.Log.v("POSLink", message);
    }
}
