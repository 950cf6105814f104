package com.pax.poslink.proxy;

import com.pax.poslink.proxy.commandHandler.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.*;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ProxyTest {
    static final String FS = "\u001c";
    List<String> pos = new ArrayList<>(), host = new ArrayList<>();
    Deque<String> fromPos = new ArrayDeque<>();
    String hostData = "ANSWERS";
    int open = 0;

    static String m(String... f) { return "\u0002" + FS + String.join(FS, f) + "\u0003"; }
    static String a(String c, String d) { return Proxy.packRequest(c, "TCP", "", d); }
    static String u(String s) {
        Proxy.RespondsMsg r = Proxy.unpack(s);
        return r.cmd + "|" + r.hostMessage + "|" + r.expectLen + "|" + r.timeout + "|" + r.url + "|" + r.urlPort;
    }

    String run(String port) {
        ProxyPosConnection p = new ProxyPosConnection() {
            public int open() { return open; }
            public int exchange(String s, StringBuffer r) { pos.add(s); r.append(fromPos.isEmpty() ? "" : fromPos.poll()); return 0; }
            public void close() { pos.add("closed"); }
        };
        ProxyHostConnection h = new ProxyHostConnection() {
            public int connect(String u, int p, int t) { host.add(u + ":" + p + "/" + t); return p > 0 ? 0 : -1; }
            public void send(String s) { host.add(s); }
            public String receive(int n, int t) { host.add(n + "/" + t); String d = hostData; hostData = ""; return d; }
            public void disconnect() { host.add("bye"); }
        };
        return new Proxy(p, h, Arrays.asList(new CommandP00Handler(), new CommandP02Handler(), new CommandP04Handler(), new CommandP06Handler()))
                .proxyProcess("P00" + FS + "1.61" + FS + "localhost" + FS + port + FS + "3000");
    }

    @Test
    public void session() {
        String p04 = m("P04", "1.61", "4", "2000");
        fromPos.addAll(Arrays.asList(m("P02", "1.61", "HELLO"), p04, p04, m("P06", "1.61")));
        assertEquals(Proxy.PROCESS_POS_MESSAGE_SUCCESS, run("9000"));
        assertEquals(Arrays.asList(a("P01", ""), a("P03", ""), a("P05", "ANSW"), a("P05", "ERS"), a("P07", ""), "closed"), pos);
        assertEquals(Arrays.asList("localhost:9000/3000", "HELLO", "4/2000", "1/2000", "bye", "bye"), host);
    }

    @Test
    public void connectErrors() {
        assertEquals(Proxy.HOST_CONNECT_ERROR, run("0"));
        assertEquals(Arrays.asList("closed"), pos);
        open = -1;
        assertEquals(Proxy.POS_CONNECT_ERROR, run("9000"));
    }

    @Test
    public void packAndUnpack() {
        String h = FS + "1.61" + FS + "TCP" + FS + String.format("%-32s", "9000");
        String[][] c = {{"P00", "\u001a"}, {"P01", "\u0003\u0018"}, {"P03", "\u0003\u001a"}, {"P05", FS + "DATA\u0003\u0010"}, {"P07", "\u0003\u001e"}};
        for (String[] x : c) {
            assertEquals("\u0002" + x[0] + h + x[1], Proxy.packRequest(x[0], "TCP", "9000", "DATA"));
        }
        assertEquals("P00||0|5000|localhost|9000", u(m("P00", "1.61", "localhost", "9000")));
        assertEquals("P02|HELLO|0|5000||0", u(m("P02", "1.61", "HELLO")));
        assertEquals("P04||4|2000||0", u(m("P04", "1.61", "4", "2000")));
        assertEquals("P04||0|0||0", u(m("P04", "1.61", "", "x")));
        assertEquals("P06||0|5000||0", u(m("P06", "1.61")));
    }
}
