// Replacement of POSLink's P02 handler: P02 sends the POS's message to the host, answered by P03.
package com.pax.poslink.proxy.commandHandler;

import com.pax.poslink.proxy.Proxy;
import com.pax.poslink.proxy.ProxyHostConnection;
import com.pax.poslink.proxy.ProxyPosConnection;

public class CommandP02Handler implements CommandHandler {

    @Override
    public boolean shouldHandleTheCommand(String cmd) {
        return Proxy.CMD_P02_REQUEST_SEND.equals(cmd);
    }

    @Override
    public HandleResult handle(String received, Proxy.RespondsMsg msg, ProxyPosConnection posConnection, ProxyHostConnection hostConnection) {
        hostConnection.send(msg.hostMessage);
        return new HandleResult(2, Proxy.packRequest(Proxy.CMD_P03_RESPONSE_SEND, "TCP", "", ""));
    }
}
