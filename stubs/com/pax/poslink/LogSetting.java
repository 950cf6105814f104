// Replacement of POSLink's LogSetting: whether and where PosLink logs its requests.
package com.pax.poslink;

public class LogSetting {

    public enum LOGLEVEL { DEBUG }

    static boolean mode;
    static LOGLEVEL level;
    static String path;

    public static void setLogMode(boolean mode) {
        LogSetting.mode = mode;
    }

    public static void setLevel(LOGLEVEL level) {
        LogSetting.level = level;
    }

    public static void setOutputPath(String path) {
        LogSetting.path = path;
    }
}
