// Replacement of POSLink's ProxyHostConnection: the link to the payment host, handed in by Proxy's caller.
package com.pax.poslink.proxy;

public interface ProxyHostConnection {

    /** Connects to url:port within timeout ms; negative when it can't. */
    int connect(String url, int port, int timeout);

    void send(String message);

    /** What came from the host within timeout ms (expectLen is how much is expected); "" for nothing. */
    String receive(int expectLen, int timeout);

    void disconnect();
}
