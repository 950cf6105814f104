/*
 * Lets the web view exchange text messages with other devices over WebSockets. start runs a server
 * on the configured port and forwards each received message, and the server's listening state, to
 * the page through notifi_event. send opens a client to another host on the same port, delivers
 * one message and reports the outcome the same way. The static listen flag is cleared by the
 * constructor and by start, and set only in onStart. Socket callbacks run off the UI thread, so
 * post queues every page call on the view.
 */
package braledex.kiosko;

import android.webkit.WebView;

import java.net.InetSocketAddress;
import java.net.URI;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.server.WebSocketServer;

public class Notifi {

    WebView view;

    // port por defecto
    int port = 8080;

    WebSocketServer server;

    // indica si el servidor esta escuchando
    static boolean listen;

    // Constructor para generar el notifi
    Notifi(WebView view) {
        this.view = view;
        Main.log("Notifi "+Notifi.listen);
        Notifi.listen = false;
    }

    // port para escuchar (usado por el server)
    public void port(int p) {
        this.port = p;
    }

    // iniciamos el servidor (o escuchador) para escuchar notificaciones...
    public void start() {

        Notifi.listen = false;
 
        // The server object is created here but listens only after server.start, and readiness is
        // reported later through onStart.
        server = new WebSocketServer(new InetSocketAddress(this.port)) {
 
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
            }
 
            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            }
 
            @Override
            public void onMessage(WebSocket conn, String message) {
                // Single quotes are replaced with "^" before escaping, so the page receives "^"
                // wherever the sender wrote a quote.
                final String output = message.replaceAll("'", "^");
                post("receive", output);
            }
 
            @Override
            public void onError(WebSocket conn, Exception ex) {
                Main.log("Notifi server.onError: "+ex.getMessage());
                // conn is null only for the server's own errors; one connection's error leaves it listening
                if (conn == null) post("listen", "nok");
            }

            @Override
            public void onStart() {
                Notifi.listen = true;
                Main.log("Notifi server.onStart: "+server.getAddress().toString());
                post("listen", "ok");
            }
        };
 
        server.start();
    }

    /**
     * view.post queues the JavaScript call on the UI thread, which WebView methods require,
     * because this is called from socket threads.
     */
    void post(final String s, final String n) {
        this.view.post(new Runnable() {
            @Override
            public void run() {
                view.loadUrl("javascript:notifi_event('" + jsText(s) + "', '" + jsText(n) + "')");
            }
        });
    }

    // convierte el texto en contenido literal de una cadena javascript
    private static String jsText(String v) {
        String t = String.valueOf(v);
        StringBuilder sb = new StringBuilder(t.length());
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            if ((c < 128 && Character.isLetterOrDigit(c)) || " .,:;_-=|@/".indexOf(c) >= 0) {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }


    // paramos el servidor...
    public void stop() {
        if (this.server != null) {
            // Errors while stopping are ignored and the field is cleared either way, so repeated
            // stop calls do nothing after the first.
            try {
                this.server.stop();
            }
            catch(Exception ex) {
            }
            this.server = null;
        }
	}

    // hacemos un envio a la ip:port para que lo use como notificacion...
    public void send(String ip, String data) {
        // At most the first 80 characters of data are logged, with "..." added when the data was
        // cut.
        Main.log("Notifi.send "+ip+" "+((data == null) ? "null" : (data.length() <= 80) ? data : data.substring(0,80) + "...") );
        try {
            WebSocketClient cliente = new WebSocketClient(new URI("ws://" + ip + ":"+this.port)) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                // no-op
            }

            @Override
            public void onMessage(String message) {
                // no-op
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                // no-op
            }

            @Override
            public void onError(Exception ex) {
                Main.log("Notifi client.onError: "+ex.getMessage());
                post("send", "nok");
            }

            };
            // Blocks the calling thread until the handshake either completes or fails.
            boolean r = cliente.connectBlocking();
            if (r == true) {
                // The connection is closed even if sending throws; in that case the catch below
                // only logs the error, and "ok" is not posted.
                try { cliente.send(data); } finally { cliente.close(); }
                post("send", "ok");
            }
        } catch (Exception e) {
            Main.log("Notifi.send ex: " + e.getMessage());
        }
    }
}
