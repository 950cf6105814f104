/*
 * Checks which page Main loads at start and how the kiosko appname keeps its URL. A new Main shows
 * the tukano config page and registers itself as "kiosko" and a PAX as "gw_pax". For appname
 * kiosko-shop the saved url_kiosko is loaded. With nothing saved, a URL typed in the setup dialog
 * is stored only when it ends in shop.html.
 */
package braledex.kiosko;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("KIOSKO", Context.MODE_PRIVATE);

    @Test public void startsOnConfigWithBothObjects() {
        Main main = Host.start();
        assertEquals("http://localhost/tukano/config.html", Host.url(main));
        assertSame(main, Host.js(main, "kiosko"));
        assertTrue(Host.js(main, "gw_pax") instanceof PAX);
    }

    @Test public void kioskoLoadsSavedUrl() {
        prefs.edit().putString("appname", "kiosko-shop").putString("url_kiosko", "http://localhost/x/shop.html").commit();
        assertEquals("http://localhost/x/shop.html", Host.url(Host.start()));
    }

    @Test public void kioskoSetupSavesOnlyUrlWithSuffix() {
        prefs.edit().putString("appname", "kiosko-shop").commit();
        Main main = Host.start();
        assertEquals("about:blank", Host.url(main));
        // other.html is refused: nothing is stored and the page stays blank.
        reload(main, "http://localhost/x/other.html");
        assertNull(prefs.getString("url_kiosko", null));
        assertEquals("about:blank", Host.url(main));
        // The setup button reopens the dialog for the second try.
        main.findViewById(R.id.setup).performClick();
        reload(main, "http://localhost/x/shop.html");
        assertEquals("http://localhost/x/shop.html", prefs.getString("url_kiosko", null));
        assertEquals("http://localhost/x/shop.html", Host.url(main));
    }

    /**
     * Requires the dialog's url field to be visible, types into it, confirms, then drains the
     * looper so the load is posted.
     */
    void reload(Main main, String url) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText edit = dialog.findViewById(R.id.url);
        assertEquals(View.VISIBLE, edit.getVisibility());
        edit.setText(url);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
