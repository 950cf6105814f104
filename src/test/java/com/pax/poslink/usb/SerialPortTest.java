/*
 * Checks that serialPort_Android.readData hands out bytes left in m_uart_buffer before it reads
 * the port, and keeps any surplus in that buffer for the next call.
 */
package com.pax.poslink.usb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SerialPortTest {
    static class Port extends serialPort_Android {
        Port() { super(RuntimeEnvironment.getApplication()); }
        void keep(String s) { System.arraycopy(s.getBytes(), 0, m_uart_buffer, 0, m_uart_bufferLen = s.length()); }
        /**
         * Returns the text read followed by how many bytes stay buffered.
         */
        String read(int n) { byte[] b = new byte[n]; return new String(b, 0, readData(b, n)) + m_uart_bufferLen; }
    }

    @Test
    public void readDataKeepsSurplus() {
        Port p = new Port();
        assertEquals(0, p.open("com2", "57600"));
        p.keep("ABCD");
        assertEquals(0, p.writeData("EFGHIJKL"));
        // "ABCD" comes from the buffer, plus 6 of the 8 looped-back bytes; "KL" stays buffered,
        // hence 2.
        assertEquals("ABCDEFGHIJ2", p.read(10));
        p.writeData("MN");
        assertEquals("K1", p.read(1));
        assertEquals("LMN0", p.read(5));
        p.close();
    }
}
