// Replacement of POSLink's HandleResult, written from its callers.
package com.pax.poslink.proxy.commandHandler;

public class HandleResult {

    /** 1: proxyProcess ends returning msg; 2: msg is the next message to the POS. */
    public int action;
    public String msg;

    public HandleResult(int action, String msg) {
        this.action = action;
        this.msg = msg;
    }
}
