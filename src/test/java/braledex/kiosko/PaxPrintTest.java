/*
 * Sends DAL.PRINT through gw_pax and expects an empty gw_pax_event. It then reads the PNG that
 * POSLinkPrinter saved and counts pixels whose red part is below 128. More than 50 dark pixels
 * means the text was really drawn, which needs native graphics.
 */
package braledex.kiosko;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.pax.poslink.peripheries.POSLinkPrinter;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** DAL.PRINT: the text drawn in the dialog reaches the device printer; its own class for native graphics. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaxPrintTest {
    @Test public void printsDrawnText() throws Exception {
        Main main = Host.start();
        ((PAX) Host.js(main, "gw_pax")).send("DAL.PRINT", "{\"PrintData\":\"TOTAL 12.50\"}");
        assertEquals("javascript:gw_pax_event('')", Host.url(main));
        byte[] png = Files.readAllBytes(POSLinkPrinter.getInstance(main).file.toPath());
        Bitmap b = BitmapFactory.decodeByteArray(png, 0, png.length);
        int dark = 0;
        for (int x = 0; x < b.getWidth(); x++)
            for (int y = 0; y < b.getHeight(); y++)
                if (Color.red(b.getPixel(x, y)) < 128)
                    dark++;
        assertTrue(dark > 50);
    }
}
