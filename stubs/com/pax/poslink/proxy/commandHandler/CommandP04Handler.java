// Replacement of POSLink's CommandP04Handler: P04 receives from the host, answered by P05 with what came.
package com.pax.poslink.proxy.commandHandler;

import com.pax.poslink.proxy.Proxy;
import com.pax.poslink.proxy.ProxyHostConnection;
import com.pax.poslink.proxy.ProxyPosConnection;

public class CommandP04Handler implements CommandHandler {

    /** What came from the host beyond the expected length, for the next P04. */
    private String held = "";

    @Override
    public boolean shouldHandleTheCommand(String cmd) {
        return Proxy.CMD_P04_REQUEST_RECV.equals(cmd);
    }

    @Override
    public HandleResult handle(String received, Proxy.RespondsMsg msg, ProxyPosConnection posConnection, ProxyHostConnection hostConnection) {
        if (held.length() < msg.expectLen) {
            held += hostConnection.receive(msg.expectLen - held.length(), msg.timeout);
        }
        int n = Math.min(msg.expectLen, held.length());
        String data = held.substring(0, n);
        held = held.substring(n);
        return new HandleResult(2, Proxy.packRequest(Proxy.CMD_P05_RESPONSE_RECV, "TCP", "", data));
    }

    public void clear() {
        held = "";
    }
}
