package braledex.kiosko;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import braledex.auxi.Auxi;

import com.eclipsesource.json.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import woyou.aidlservice.jiuiv5.WoyouService;

/** The host's part, as Android plays it: the other apps' services bound, Main started, the page's side read. */
public class Host {
    public static WoyouService woyou;
    public static ActivityController<Main> controller;

    /** Connects Main's two bindService calls to the Sunmi and Auxi stand-ins. */
    public static void bind() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        woyou = new WoyouService();
        app.setComponentNameAndServiceForBindServiceForIntent(
                new Intent("woyou.aidlservice.jiuiv5.IWoyouService").setPackage("woyou.aidlservice.jiuiv5"),
                new ComponentName("woyou.aidlservice.jiuiv5", WoyouService.class.getName()), woyou);
        ComponentName auxi = new ComponentName("braledex.auxi", "braledex.auxi.Auxi");
        app.setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(auxi), auxi,
                new Auxi().onBind(null));
    }

    public static Main start() {
        Main.config = new JsonObject();
        bind();
        controller = Robolectric.buildActivity(Main.class).setup();
        return controller.get();
    }

    public static WebView web(Main main) {
        return (WebView) main.findViewById(R.id.webview);
    }

    /** The object Main registered on its WebView under that name, as the page calls it. */
    public static Object js(Main main, String name) {
        return shadowOf(web(main)).getJavascriptInterface(name);
    }

    /** What the WebView loaded last, once what was posted to it has run. */
    public static String url(Main main) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(web(main)).getLastLoadedUrl();
    }
}
