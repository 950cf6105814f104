// Replacement of POSLink's CommSetting: where and how long PosLink talks to the terminal.
package com.pax.poslink;

public class CommSetting {

    String type, destIP, destPort, timeOut;

    public void setType(String type) {
        this.type = type;
    }

    public void setDestIP(String destIP) {
        this.destIP = destIP;
    }

    public void setDestPort(String destPort) {
        this.destPort = destPort;
    }

    /** In milliseconds. */
    public void setTimeOut(String timeOut) {
        this.timeOut = timeOut;
    }
}
