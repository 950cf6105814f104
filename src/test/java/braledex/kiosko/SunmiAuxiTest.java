/*
 * Checks the Sunmi and Auxi services that Host binds for Main. On connect the Sunmi service gets
 * font size 27.5. sunmi prints reach its paper without accents, and LCD commands reach its display
 * only for the sunmi target. auxi_op answers through the Auxi binder. When neither service can be
 * bound, the calls change nothing and auxi_op returns null.
 */
package braledex.kiosko;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import woyou.aidlservice.jiuiv5.WoyouService;

@RunWith(RobolectricTestRunner.class)
public class SunmiAuxiTest {
    static Main page() {
        return (Main) Host.js(Host.start(), "kiosko");
    }

    @Test public void printsOnSunmiPaperWithFontSetOnConnect() {
        Main m = page();
        assertEquals(27.5f, Host.woyou.fontSize, 0);
        m.print("sunmi", "Canción para Ñandú");
        // "Canción para Ñandú" reaches the paper as "Cancion para Nandu".
        assertEquals("Cancion para Nandu", Host.woyou.paper.toString());
    }

    @Test public void drivesSunmiLcd() {
        Main m = page();
        WoyouService w = Host.woyou;
        m.lcd_op("sunmi", "init");
        m.lcd_op("sunmi", "on");
        assertTrue(w.lcdInit && w.lcdOn);
        m.lcd_text("sunmi", "Total 5.00");
        assertEquals("Total 5.00", w.lcdText);
        m.lcd_op("sunmi", "clear");
        assertEquals("", w.lcdText);
        m.lcd_op("sunmi", "off");
        assertFalse(w.lcdOn);
        m.lcd_op("usb", "on");
        // The usb target leaves the Sunmi LCD off.
        assertFalse(w.lcdOn);
    }

    @Test public void auxiOpAnswersThroughBinder() {
        assertEquals("auxi:ping", page().auxi_op("ping"));
    }

    @Test public void servicesNeverConnectedDoNothing() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Both bindings fail, so Main never gets either service.
        app.declareActionUnbindable("woyou.aidlservice.jiuiv5.IWoyouService");
        app.declareComponentUnbindable(new ComponentName("braledex.auxi", "braledex.auxi.Auxi"));
        Main m = page();
        m.print("sunmi", "x");
        m.lcd_op("sunmi", "on");
        WoyouService w = Host.woyou;
        assertTrue(w.fontSize == 0 && w.paper.size() == 0 && !w.lcdOn);
        assertNull(m.auxi_op("ping"));
    }
}
