/*
 * Replaces UsbDeviceConnection and AudioManager calls under Robolectric so tests can script and
 * inspect device traffic. Usb keeps all its state in static fields. script(...) arms it, and while
 * it is armed bulk writes go to out and may queue a reply in in, bulk reads take replies from in,
 * and control transfers are logged in ctl. While answers is null, each call goes to Robolectric's
 * own shadow.
 */
package braledex.kiosko;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.media.AudioManager;

import java.util.*;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/** Device stand-ins, registered in robolectric.properties. */
public class Fake {

    /** Answers what is written; Robolectric's default while answers is null. */
    @Implements(UsbDeviceConnection.class)
    public static class Usb extends ShadowUsbDeviceConnection {
        static Map<String, String> answers;
        static final Queue<String> in = new ConcurrentLinkedQueue<>();
        static final StringBuffer out = new StringBuffer();
        static final List<String> ctl = new Vector<>();

        /**
         * Takes command and reply pairs, so an odd count throws. script() with no pairs still
         * turns on capture but queues no replies. The buffers are cleared because they are static
         * and outlive each test.
         */
        static void script(String... a) {
            answers = new HashMap<>();
            for (int i = 0; i < a.length; i += 2) answers.put(a[i], a[i + 1]);
            in.clear();
            out.setLength(0);
            ctl.clear();
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint e, byte[] b, int n, int t) {
            if (answers == null) return super.bulkTransfer(e, b, n, t);
            String s = new String(b, 0, n);
            if (e.getDirection() == 0) { // OUT
                out.append(s);
                // The trimmed write is the key. After script("ATZ", "OK"), writing "ATZ\r" queues
                // "OK" for the next read.
                if (answers.containsKey(s.trim())) in.add(answers.get(s.trim()));
                return n;
            }
            s = in.poll();
            // With nothing queued the read returns -1, as a transfer with no data.
            if (s == null) return -1;
            System.arraycopy(s.getBytes(), 0, b, 0, s.length());
            return s.length();
        }

        @Implementation
        protected int controlTransfer(int type, int req, int value, int i, byte[] b, int n, int t) {
            if (answers == null) return super.controlTransfer(type, req, value, i, b, n, t);
            ctl.add(String.format("%x %x %x %d", type, req, value, n));
            return n;
        }
    }

    @Implements(AudioManager.class)
    public static class Audio extends ShadowAudioManager {
        /**
         * Holds -1 until an effect is played; tests reset it before checking.
         */
        static int fx = -1;

        @Implementation
        protected void playSoundEffect(int e) {
            fx = e;
        }
    }
}
