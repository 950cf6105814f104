// Replacement of POSLink's POSLinkAndroid: keeps the application context POSLink runs in.
package com.pax.poslink;

import android.content.Context;

public class POSLinkAndroid {

    static Context context;

    public static void init(Context context) {
        POSLinkAndroid.context = context.getApplicationContext();
    }
}
