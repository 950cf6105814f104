// Plain stand-in for the terminal's cash drawer: counts and logs each opening.
package com.pax.poslink.peripheries;

import android.content.Context;
import android.util.Log;

public class POSLinkCashDrawer {

    static POSLinkCashDrawer instance;

    public int opened;

    public static POSLinkCashDrawer getInstance(Context context) {
        if (instance == null)
            instance = new POSLinkCashDrawer();
        return instance;
    }

    public void open() {
        opened++;
        Log.i("POSLinkCashDrawer", "open " + opened);
    }
}
