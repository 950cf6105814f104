// Plain stand-in for the terminal's system settings: keeps whether the home and recent keys are enabled.
package com.pax.poslink.peripheries;

import android.content.Context;

public class MiscSettings {

    public static boolean homeKey = true, recentKey = true;

    public static void setHomeKeyEnable(Context context, boolean enable) {
        homeKey = enable;
    }

    public static void setRecentKeyEnable(Context context, boolean enable) {
        recentKey = enable;
    }
}
