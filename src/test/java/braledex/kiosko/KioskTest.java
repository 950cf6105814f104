/*
 * Drives Main under Robolectric through the same methods the page calls on the "kiosko" object.
 * Fake USB devices, local sockets and an HTTP server play the outside world. Helpers run the main
 * looper by hand: idle() drains it, see() steps it until a wanted URL was loaded, and dialog(),
 * button() and click() act on the latest alert dialog. USB tests register a device with dev(), arm
 * Fake.Usb with script(), apply a config naming the device, then answer the permission request
 * with allow(). Each test starts Main itself, and stop() afterwards resets Fake.Usb's answers, the
 * config and the notification server.
 */
package braledex.kiosko;

import static android.content.DialogInterface.*;
import static android.os.Looper.getMainLooper;
import static braledex.kiosko.Fake.Usb.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.hardware.usb.*;
import android.media.*;
import android.net.Uri;
import android.util.Base64;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import com.google.zxing.*;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.*;

import javax.imageio.ImageIO;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class KioskTest {
    Application app = RuntimeEnvironment.getApplication();
    String L = "http://localhost/";
    /**
     * m is the activity; k is the object registered as "kiosko" on its WebView, reached as the
     * page reaches it.
     */
    Main m, k;
    /**
     * seen keeps every distinct URL loaded so far, one per line, so see() also matches a URL
     * loaded before it was called.
     */
    String last, seen = "";

    void start() {
        m = Host.start();
        k = (Main) Host.js(m, "kiosko");
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences("KIOSKO", Context.MODE_PRIVATE);
    }

    void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** Runs the main looper until a URL with s was loaded. */
    boolean see(String s) throws Exception {
        // Runs at most 3000 steps. When the looper is idle it sleeps 2 ms so other threads can
        // post work, which gives a wait of roughly 6 seconds before see() gives up.
        for (int i = 0; i < 3000 && !seen.contains(s); i++) {
            ShadowLooper l = shadowOf(getMainLooper());
            if (l.isIdle()) Thread.sleep(2); else l.runOneTask();
            String u = shadowOf(Host.web(m)).getLastLoadedUrl();
            // Only a change of URL is recorded, so the same URL loaded twice in a row appears
            // once.
            if (u != null && !u.equals(last)) seen += (last = u) + "\n";
        }
        return seen.contains(s);
    }

    AlertDialog dialog() {
        // Idling first lets a pending show() run, so the latest dialog is the one just asked for.
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    void click(View v) {
        v.performClick();
        idle();
    }

    void display() {
        // Adds an external 1280x720 landscape display, which the dual-screen tests need before
        // Main starts.
        ShadowDisplayManager.addDisplay("w1280dp-h720dp-land-mdpi", Display.TYPE_EXTERNAL);
    }

    void button(int w) {
        click(dialog().getButton(w));
    }

    void press() {
        WebView w = Host.web(m);
        // Calls the WebView's long-click listener directly, as a long press would.
        shadowOf(w).getOnLongClickListener().onLongClick(w);
    }

    String all(InputStream in) {
        // \A matches only at the start of input, so the whole stream is one token; an empty stream
        // gives "". Blocks until the peer closes.
        Scanner s = new Scanner(in).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    int serve() throws Exception {
        // Port 0 lets the system pick a free port, which is closed again and handed to the
        // notification server.
        ServerSocket s = new ServerSocket(0);
        int p = s.getLocalPort();
        s.close();
        k.notifi_port(p);
        k.notifi_start();
        // Needs both the page event and notifi_listen() reporting true.
        assertTrue(see("notifi_event('listen', 'ok')") && k.notifi_listen());
        return p;
    }

    UsbDevice dev(int vid, int pid) {
        // Builds an interface of class 255 with a bulk IN endpoint (0x81, where the top bit marks
        // IN) and a bulk OUT endpoint 2, both with 64-byte packets. Fake.Usb tells them apart by
        // direction.
        UsbInterface i = new UsbInterface(0, 0, "i", 255, 0, 0);
        i.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(2, 2, 64, 0)});
        UsbConfiguration c = new UsbConfiguration(1, "c", 0, 0);
        c.setInterfaces(new UsbInterface[] {i});
        UsbDevice d = new UsbDevice.Builder("u" + vid, vid, pid, 0, 0, 0, "m", "p", "1",
                new UsbConfiguration[] {c}, "s", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(d, true);
        return d;
    }

    PendingIntent asked(Class<?> c) {
        // FLAG_NO_CREATE returns the existing broadcast PendingIntent for action c.getName() and
        // request code 0, or null. A non-null result means Main asked for USB permission that way.
        return PendingIntent.getBroadcast(app, 0, new Intent(c.getName()), PendingIntent.FLAG_NO_CREATE);
    }

    void allow(Class<?> c, UsbDevice d, boolean yes) throws Exception {
        // Fires Main's own permission PendingIntent with the extras the system puts in its reply.
        // With no pending request, asked() is null and this throws.
        asked(c).send(app, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, d)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, yes));
        idle();
    }

    @After
    public void stop() {
        // answers is static, so it is cleared for the next test, and an empty config is applied to
        // Main.
        answers = null;
        m.config("{}");
        m.notifi.stop();
    }

    @Test
    public void startsEachAppname() {
        // Triples of appname, ip and expected URL. An ip puts the page on port 8081 of that host,
        // "bizlink,<url>" loads the given URL, and a bare "bizlink" loads about:blank.
        String[] c = {"kanario", "", L + "kanario/kanario.html",
            "cigno2", "127.0.0.1", "http://127.0.0.1:8081/cigno2.html",
            "bizlink," + L + "b.html", "", L + "b.html",
            "tukano-x", "", L + "tukano/tukano-x.html", "bizlink", "", "about:blank"};
        for (int i = 0; i < c.length; i += 3) {
            prefs().edit().putString("appname", c[i]).putString("ip", c[i + 1]).commit();
            start();
            // String.valueOf lets a null URL compare as "null".
            assertEquals(c[i + 2], String.valueOf(Host.url(m)));
        }
    }

    @Test
    public void setupDialog() {
        prefs().edit().putString("appname", "cigno1").commit();
        start();
        // With no ip saved, cigno1 loads nothing and a setup dialog is up.
        assertEquals("about:blank", Host.url(m));
        AlertDialog d = dialog();
        assertEquals("Kiosk 1.8.121622", shadowOf(d).getTitle().toString());
        assertEquals(View.GONE, d.getButton(BUTTON_NEUTRAL).getVisibility());
        button(BUTTON_POSITIVE);
        // Confirming the untouched fields stores neither key.
        assertFalse(prefs().contains("ip") || prefs().contains("fullscreen"));
        View b = m.findViewById(R.id.setup);
        press();
        assertEquals(View.VISIBLE, b.getVisibility());
        // Three seconds of looper time hide the setup button again.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, b.getVisibility());
        press();
        click(b);
        d = dialog();
        ((EditText) d.findViewById(R.id.url)).setText(" 127.0.0.1 ");
        ((CheckBox) d.findViewById(R.id.fullscreen)).setChecked(false);
        button(BUTTON_POSITIVE);
        // The address typed with spaces around it is saved trimmed.
        assertEquals("127.0.0.1", prefs().getString("ip", null));
        assertFalse(prefs().getBoolean("fullscreen", true));
        assertEquals("http://127.0.0.1:8081/cigno1.html", Host.url(m));
        k.appname("tukano-a");
        press();
        click(b);
        // For a tukano appname the neutral button, hidden for cigno1, opens the tukano config
        // page.
        button(BUTTON_NEUTRAL);
        assertEquals(L + "tukano/config.html", Host.url(m));
    }

    @Test
    public void backKey() throws Exception {
        start();
        int p = serve();
        m.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        button(BUTTON_NEGATIVE);
        // Declining the exit dialog keeps the activity, and confirming it finishes the activity.
        assertFalse(m.isFinishing());
        m.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        button(BUTTON_POSITIVE);
        assertTrue(m.isFinishing());
        // After finishing, the notification server's port refuses connections.
        try {
            new Socket("127.0.0.1", p).close();
            fail();
        } catch (ConnectException x) {
        }
    }

    @Test
    public void appnameAndReload() {
        start();
        // An empty appname returns null; a real one is returned as given.
        assertNull(k.appname(""));
        assertEquals("kanario", k.appname("kanario"));
        k.reload();
        assertEquals(L + "kanario/kanario.html", Host.url(m));
    }

    @Test
    public void launch() {
        start();
        k.appname("tukano-ab");
        k.launch();
        click(dialog().findViewById(R.id.online));
        // For tukano-ab the online choice loads online/ab.html, using the part after "tukano-".
        assertEquals(L + "online/ab.html", Host.url(m));
        k.launch();
        click(dialog().findViewById(R.id.pos));
        assertEquals(L + "tukano/tukano-ab.html", Host.url(m));
        k.appname("kanario");
        k.launch();
        click(dialog().findViewById(R.id.online));
        // For kanario the online choice leaves the previous page loaded.
        assertEquals(L + "tukano/tukano-ab.html", Host.url(m));
    }

    @Test
    public void networkPrinter() throws Exception {
        // Port 9100 on loopback receives the print, and accept() waits until print() connects.
        try (ServerSocket s = new ServerSocket(9100, 1, InetAddress.getByName("127.0.0.1"))) {
            start();
            k.print("127.0.0.1", "Café ñandú Đồng");
            // Accents and the stroke of Đ are dropped and a newline is added, so "Café ñandú Đồng"
            // arrives as "Cafe nandu Dong\n".
            assertEquals("Cafe nandu Dong\n", all(s.accept().getInputStream()));
        }
    }

    @Test
    public void dual() {
        display();
        start();
        k.dual("on");
        idle();
        Dual u = m.dual;
        ShadowWebView w = shadowOf((WebView) u.findViewById(R.id.webview2));
        assertTrue(u.isShowing());
        assertEquals(L + "kanario/kanario.html", w.getLastLoadedUrl());
        k.notifi("DUAL", "a b");
        idle();
        // A message for "DUAL" runs as a receive event in the second WebView.
        assertEquals("javascript:notifi_event('receive', 'a b')", w.getLastLoadedUrl());
        k.dual("off");
        k.notifi("DUAL", "late");
        idle();
        assertFalse(u.isShowing());
        // Turning dual off hides the second screen and clears m.dual.
        assertNull(m.dual);
    }

    @Test
    public void muid() {
        start();
        Main.muid = null;
        // The expected form is 12 uppercase hex digits, a bar, then a dotted IPv4 address.
        assertTrue(k.muid().matches("[0-9A-F]{12}\\|\\d+\\.\\d+\\.\\d+\\.\\d+"));
    }

    @Test
    public void qrcode() throws Exception {
        start();
        // qrcode() returns Base64 image data. The 150x150 pixels are read back and decoded with
        // ZXing to the same text.
        byte[] b = Base64.decode(k.qrcode("K13 data"), Base64.DEFAULT);
        int[] px = ImageIO.read(new ByteArrayInputStream(b)).getRGB(0, 0, 150, 150, null, 0, 150);
        assertEquals("K13 data", new QRCodeReader().decode(new BinaryBitmap(
                new HybridBinarizer(new RGBLuminanceSource(150, 150, px)))).getText());
    }

    @Test
    public void beepAndAlarm() {
        start();
        Fake.Audio.fx = -1;
        k.beep();
        assertEquals(AudioManager.FX_KEY_CLICK, Fake.Audio.fx);
        Uri u = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Gives the default notification URI a 500 ms length and no preparation delay, so
        // ShadowMediaPlayer can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, u), new ShadowMediaPlayer.MediaInfo(500, 0));
        m.audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        MediaPlayer[] p = {null};
        // Captures the player that alarm() creates.
        ShadowMediaPlayer.setCreateListener((mp, s) -> p[0] = mp);
        k.alarm();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(p[0]).getState());
    }

    @Test
    public void debugAndLogs() throws Exception {
        start();
        // With debug "pay usb", "pay" is logged and "us" is not, though it is part of "usb";
        // "system" is logged anyway. After the empty config, "usb" is logged too.
        k.config("{\"debug\":\"pay usb\"}");
        k.debug("pay", "d1");
        k.debug("us", "d2");
        k.debug("system", "d3");
        k.config("");
        k.debug("usb", "d4");
        // The log file is named after today's date as yyyyMMdd.log.
        String f = new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log";
        assertTrue(k.logs_list().contains(f));
        String t = k.logs_get(f);
        assertTrue(t.contains("[pay] d1") && t.contains("[system] d3") && t.contains("[usb] d4"));
        assertFalse(t.contains("d2"));
        // Puts a file in a sibling of pathroot; asking for it through "../" returns "".
        File o = new File(Main.pathroot + "2");
        o.mkdir();
        new FileWriter(new File(o, "x")).append("secret").close();
        assertEquals("", k.logs_get("../" + o.getName() + "/x"));
    }

    @Test
    public void notifiServerAndSend() throws Exception {
        start();
        int p = serve();
        try (Socket s = new Socket("127.0.0.1", p)) {
            // Sends a WebSocket upgrade request followed by one masked frame; all() then reads
            // until the server closes.
            s.getOutputStream().write(("GET / HTTP/1.1\r\nHost: h\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes());
            s.getOutputStream().write(new byte[] {(byte) 0x81, (byte) 0x81, 0, 0, 0, 0, (byte) 0xff});
            all(s.getInputStream());
        }
        // The exchange loaded nothing after the listen event.
        assertEquals("javascript:notifi_event('listen', 'ok')", Host.url(m));
        k.notifi("127.0.0.1", "it's <ok>");
        assertTrue(see("notifi_event('receive', 'it\\u005es \\u003cok\\u003e')"));
        assertTrue(see("notifi_event('send', 'ok')"));
        k.notifi("DUAL0", "d0");
        // With no dual screen open, "DUAL0" still ends as a receive event on the main WebView.
        assertTrue(see("notifi_event('receive', 'd0')"));
        m.notifi.stop();
        k.notifi("127.0.0.1", "x");
        // Once the server is stopped, the send reports nok.
        assertTrue(see("notifi_event('send', 'nok')"));
    }

    @Test
    public void nabo() throws Exception {
        HttpServer h = HttpServer.create(new InetSocketAddress("127.0.0.1", 8081), 0);
        h.createContext("/nabo", x -> {
            String b = all(x.getRequestBody());
            byte[] r = ("got " + x.getRequestMethod() + " " + b).getBytes();
            x.sendResponseHeaders(b.isEmpty() ? 404 : 200, r.length);
            x.getResponseBody().write(r);
            x.close();
        });
        h.start();
        try {
            start();
            assertEquals("got POST a=1", k.nabo("127.0.0.1", "a=1"));
            // A 404 reply makes nabo() return null.
            assertNull(k.nabo("127.0.0.1", ""));
        } finally {
            h.stop(0);
        }
    }

    @Test
    public void configOpensDevices() {
        start();
        dev(5401, 1);
        dev(1659, 8963);
        dev(1155, 7);
        // Each dids list holds vid or vid.pid, with an optional :driver suffix. Here 77 is not
        // attached, so the modem uses 5401, and 1659.1 does not match pid 8963, so the scale uses
        // 1659.8963:ftdi.
        k.config("{\"modem\":{\"dids\":\"77,5401\"},\"printer\":{\"dids\":\"1155\"},"
                + "\"scale\":{\"dids\":\"1659.1,1659.8963:ftdi\"}}");
        assertTrue(asked(ModemUsb.class) != null && asked(ScaleUsb.class) != null);
        assertEquals("5401", m.modem.did);
        assertEquals("1659.8963:ftdi", m.scale.did);
        // The printer object exists, but no permission request was made for it yet; usbPrinter
        // shows a print making that request.
        assertTrue(m.printer != null && asked(PrinterUsb.class) == null);
    }

    @Test
    public void scale() throws Exception {
        start();
        UsbDevice d = dev(1659, 8963);
        // Arms Fake.Usb with no replies, so it only records traffic.
        script();
        k.config("{\"scale\":{\"dids\":\"1659.8963:prolific\"}}");
        allow(ScaleUsb.class, d, true);
        // ctl entries are "type request value length" with the first three in hex. Here there is
        // one transfer: type 0x21, request 0x20, value 0, 7 data bytes.
        assertEquals("[21 20 0 7]", ctl.toString());
        in.add(" 1.250 kg\r\n");
        // The read line is trimmed before it reaches scale_event.
        assertTrue(see("scale_event('1.250 kg')"));
        k.scale_op("P\r");
        assertEquals("P\r", out.toString());
        ctl.clear();
        // A vid alone with the ftdi driver matches the same device and sends two control transfers
        // instead.
        k.config("{\"scale\":{\"dids\":\"1659:ftdi\"}}");
        allow(ScaleUsb.class, d, true);
        // Type 0x40, requests 4 and 3, values 0x8 and 0x4138, no data bytes.
        assertEquals("[40 4 8 0, 40 3 4138 0]", ctl.toString());
    }

    @Test
    public void modemCallerId() throws Exception {
        start();
        UsbDevice d = dev(5401, 2);
        String c = "{\"modem\":{\"dids\":\"5401\"}}";
        script();
        k.config(c);
        allow(ModemUsb.class, d, true);
        // With no replies, the modem writes ATZ three times and sends nothing further.
        assertEquals("ATZ\rATZ\rATZ\r", out.toString());
        in.add("NMBR=1\r\n");
        Thread.sleep(500);
        // Without that exchange, a caller line gives no modem_event within half a second.
        assertFalse(Host.url(m).contains("modem_event"));
        // Replies keyed by command: ATZ answers OK and AT#CID=1 fails, so AT+VCID=1 is tried and
        // answers OK.
        script("ATZ", "ATZ\r\r\nOK\r\n", "AT#CID=1", "ERROR\r\n", "AT+VCID=1", "\r\nOK\r\n");
        k.config(c);
        allow(ModemUsb.class, d, true);
        assertEquals("ATZ\rAT#CID=1\rAT+VCID=1\r", out.toString());
        in.add("RING\r\n");
        in.add("\r\nDATE = 0321\r\nTIME = 1405\r\nNMBR = 5551234\r\nNAME = O'NEIL\r\n");
        // The fields lose the spaces around =, are joined by |, and the apostrophe is escaped for
        // the JavaScript string.
        assertTrue(see("modem_event('DATE=0321|TIME=1405|NMBR=5551234|NAME=O\\'NEIL')"));
    }

    @Test
    public void usbPrinter() throws Exception {
        start();
        UsbDevice d = dev(1155, 7);
        script();
        k.config("{\"printer\":{\"dids\":\"1155\"}}");
        k.print("usb", "Señal\n");
        // With permission denied, the pending print is not written.
        allow(PrinterUsb.class, d, false);
        assertEquals("", out.toString());
        k.print("usb", "Señal\n");
        allow(PrinterUsb.class, d, true);
        // Once granted, the repeated print is written with ñ turned into n.
        assertEquals("Senal\n", out.toString());
        k.print("usb", "B");
        // Later prints are written without another allow().
        assertEquals("Senal\nB", out.toString());
    }

    @Test
    public void destroy() throws Exception {
        display();
        UsbDevice d = dev(1659, 8963);
        script();
        Host.bind();
        // Unlike start(), this leaves Main.config as it is and keeps the controller to destroy the
        // activity.
        ActivityController<Main> c = Robolectric.buildActivity(Main.class).setup();
        m = c.get();
        m.dual("on");
        idle();
        Dual u = m.dual;
        PAX.listen = true;
        m.config("{\"scale\":{\"dids\":\"1659\"}}");
        allow(ScaleUsb.class, d, true);
        c.destroy();
        // Destroying clears PAX.listen, hides the dual screen and drops the scale connection.
        assertFalse(PAX.listen || u.isShowing());
        assertNull(m.scale.connection);
        Thread.sleep(300);
        // An unchanged Main.log across 300 ms means nothing keeps logging after destroy.
        String l = Main.log;
        Thread.sleep(300);
        assertEquals(l, Main.log);
        // Both service connections were unbound.
        assertTrue(shadowOf(app).getUnboundServiceConnections().containsAll(Arrays.asList(m.woyouk, m.auxik)));
    }
}
