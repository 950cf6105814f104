// Replacement of POSLink's CommandHandler: handles one POS command of a proxy session.
package com.pax.poslink.proxy.commandHandler;

import com.pax.poslink.proxy.Proxy;
import com.pax.poslink.proxy.ProxyHostConnection;
import com.pax.poslink.proxy.ProxyPosConnection;

public interface CommandHandler {

    boolean shouldHandleTheCommand(String cmd);

    HandleResult handle(String received, Proxy.RespondsMsg msg, ProxyPosConnection posConnection, ProxyHostConnection hostConnection);
}
