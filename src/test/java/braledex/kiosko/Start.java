package braledex.kiosko;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import terminal.Terminal;

/**
 * The start, kept out of the test run: Android's part played by Robolectric, the host here, with the
 * stand-ins from stubs/ (the payment terminal on 127.0.0.1:10009, the Sunmi and Auxi services bound).
 * Prints what the screen shows: the URL the WebView loaded and the kiosk log.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws Exception {
        Terminal terminal = new Terminal(10009);
        try {
            Main main = Host.start();
            System.out.println("WebView: " + Host.url(main));
            System.out.print("Log:\n" + Main.log);
            Host.controller.destroy();
        } finally {
            terminal.close();
        }
    }
}
