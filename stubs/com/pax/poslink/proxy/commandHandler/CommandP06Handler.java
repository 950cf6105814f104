// Replacement of POSLink's P06 handler: P06 disconnects the host, answered by P07, and ends the session.
package com.pax.poslink.proxy.commandHandler;

import com.pax.poslink.proxy.Proxy;
import com.pax.poslink.proxy.ProxyHostConnection;
import com.pax.poslink.proxy.ProxyPosConnection;

public class CommandP06Handler implements CommandHandler {

    @Override
    public boolean shouldHandleTheCommand(String cmd) {
        return Proxy.CMD_P06_REQUEST_DISCONECT.equals(cmd);
    }

    @Override
    public HandleResult handle(String received, Proxy.RespondsMsg msg, ProxyPosConnection posConnection, ProxyHostConnection hostConnection) {
        hostConnection.disconnect();
        posConnection.exchange(Proxy.packRequest(Proxy.CMD_P07_RESPONSE_DISCONECT, "TCP", "", ""), new StringBuffer());
        return new HandleResult(1, Proxy.PROCESS_POS_MESSAGE_SUCCESS);
    }
}
