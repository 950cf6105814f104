// Replacement of POSLink's CommandP00Handler: P00 connects the payment host, answered by P01.
package com.pax.poslink.proxy.commandHandler;

import com.pax.poslink.proxy.Proxy;
import com.pax.poslink.proxy.ProxyHostConnection;
import com.pax.poslink.proxy.ProxyPosConnection;

public class CommandP00Handler implements CommandHandler {

    @Override
    public boolean shouldHandleTheCommand(String cmd) {
        return Proxy.CMD_P00_REQUEST_CONNECT.equals(cmd);
    }

    /** The P00 that starts proxyProcess, given by its caller. */
    public HandleResult handleFirstP00(String command, Proxy.RespondsMsg msg, ProxyPosConnection posConnection, ProxyHostConnection hostConnection) {
        return handle(command, msg, posConnection, hostConnection);
    }

    @Override
    public HandleResult handle(String received, Proxy.RespondsMsg msg, ProxyPosConnection posConnection, ProxyHostConnection hostConnection) {
        if (hostConnection.connect(msg.url, msg.urlPort, msg.timeout) < 0) {
            return new HandleResult(1, Proxy.HOST_CONNECT_ERROR);
        }
        return new HandleResult(2, Proxy.packRequest(Proxy.CMD_P01_RESPONSE_CONNECT, "TCP", "", ""));
    }
}
