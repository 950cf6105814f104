// Plain stand-in for the terminal's serial port device: it loops back what is written.
package com.pax.poslink.internal;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class SerialDriver {

    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    public SerialDriver(Context context, byte portId) {
    }

    /** settings ex: 57600,8,n,1; 0 when open. */
    public int open(String settings) {
        return 0;
    }

    /** At most length bytes, waiting up to timeoutMs for any; none when nothing came. */
    public synchronized byte[] read(int length, int timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        long left;
        while (pending.size() == 0 && (left = end - System.currentTimeMillis()) > 0) {
            try {
                wait(left);
            } catch (InterruptedException e) {
                break;
            }
        }
        byte[] all = pending.toByteArray();
        int n = Math.min(length, all.length);
        pending.reset();
        pending.write(all, n, all.length - n);
        return Arrays.copyOf(all, n);
    }

    public synchronized void write(byte[] data) {
        pending.write(data, 0, data.length);
        notifyAll();
    }

    /** Drops what was not read yet. */
    public synchronized void reset() {
        pending.reset();
    }

    public void close() {
    }
}
