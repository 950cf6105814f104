// Replacement of PAX extprinter's GLExtPrinterDebug, written from its callers.
package com.pax.gl.extprinter.impl;

import android.util.Log;

class GLExtPrinterDebug {
    static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
