/*
 * Shows a web page on a secondary display and passes key/value events into it. The constructor
 * keeps the outer context. onCreate builds the page address from a string resource, turns on
 * JavaScript and DOM storage, exposes that context to the page as the "kiosko" object and loads
 * the page. post then calls the page's notifi_event function with both arguments escaped.
 */
package braledex.kiosko;

import android.app.Presentation;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

// Clase complementaria para mostrar una vista en una pantalla secundaria...
public class Dual extends Presentation {

    /**
     * Kept from the constructor because onCreate needs it both for resource lookups and as the
     * object exposed to JavaScript.
     */
    Context context;
    View view;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.dual);

        // The resource is looked up by name at runtime, and "kanario.html" is appended with no
        // separator, so the stored value must end exactly where the file name starts.
        int identifier = this.context.getResources().getIdentifier("url_kanario", "string", this.context.getPackageName());
        String address = this.context.getString(identifier);
        address += "kanario.html";
        
        WebView browser = (WebView) findViewById(R.id.webview2);

        WebSettings ajustes = browser.getSettings();
        ajustes.setJavaScriptEnabled(true);
        ajustes.setDomStorageEnabled(true);

        // The cast requires the outer context to be a Main instance.
        browser.addJavascriptInterface((Main)this.context, "kiosko");
        browser.clearCache(true);
        browser.loadUrl(address);
    }

    public Dual(Context outerContext, Display display) {
        super(outerContext, display);
        this.context = outerContext;
    }

    /**
     * Works only after onCreate has set the layout, since the web view comes from it; unlike
     * Notifi.post, it calls loadUrl directly instead of queuing it on the view.
     */
    public void post(String key, String value) {
        WebView browser = (WebView) findViewById(R.id.webview2);
        browser.loadUrl("javascript:notifi_event('"+jsText(key)+"', '"+jsText(value)+"')");
    }

    // convierte el texto en contenido literal de una cadena javascript
    private static String jsText(String v) {
        // A null argument becomes the text "null".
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
}
