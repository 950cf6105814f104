// Replacement of POSLink's ProxyPosConnection: the link to the POS terminal, handed in by Proxy's caller.
package com.pax.poslink.proxy;

public interface ProxyPosConnection {

    /** Negative when the POS can't be reached. */
    int open();

    /** Sends toSend to the POS and appends its next message to received; negative on error. */
    int exchange(String toSend, StringBuffer received);

    void close();
}
