/*
 * Checks the printer command bytes that TextLineRenderer builds for a line of weighted text units,
 * and the corrections it writes back into the units and the line. build keeps the latest output in
 * the shared static out. cmd scans out for a two-byte command and collects the value after each
 * match, so every cmd call reads whatever the last build or pos produced. pos builds a line and
 * returns its ESC $ absolute positions, one per placed unit.
 */
package com.pax.gl.extprinter.impl;

import static org.junit.Assert.assertEquals;

import com.pax.gl.extprinter.entity.EAlign;
import com.pax.gl.extprinter.entity.TextLine;
import com.pax.gl.extprinter.entity.TextUnit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextLineRendererTest {
    static TextUnit u(String t, int w, EAlign a) {
        TextUnit x = new TextUnit() {};
        x.setText(t).setWeight(w).setAlign(a);
        return x;
    }

    static TextLine line(TextUnit... us) {
        TextLine l = new TextLine();
        l.getUnitList().addAll(Arrays.asList(us));
        return l;
    }

    static byte[] out;

    static void build(TextLine l, int width) throws Exception {
        out = new TextLineRenderer(width).setTextLine(l).build();
    }

    // values after each c0 c1 command in out, n bytes little-endian
    static List<Integer> cmd(int c0, int c1, int n) {
        List<Integer> r = new ArrayList<Integer>();
        // The bound keeps all n value bytes inside out; two-byte values are read low byte first.
        for (int i = 0; i + 1 + n < out.length; i++) {
            if (out[i] == c0 && out[i + 1] == c1) {
                r.add(n == 1 ? out[i + 2] & 0xFF : (out[i + 2] & 0xFF) | (out[i + 3] & 0xFF) << 8);
            }
        }
        return r;
    }

    static List<Integer> pos(int width, TextUnit... us) throws Exception {
        build(line(us), width);
        return cmd(0x1B, '$', 2);
    }

    static List<Integer> l(Integer... v) {
        return Arrays.asList(v);
    }

    @Test
    public void weightsAndAlignment() throws Exception {
        TextUnit bad = u("X", -1, EAlign.LEFT);
        // Weights 1, -1 and 2 on 384 dots: the -1 is reset to 0, so each weight gets 384 / 3 = 128
        // dots. The first unit starts at 0, the zero-weight unit gets no position, and the third
        // starts at 128.
        assertEquals(l(0, 128), pos(384, u("AB", 1, EAlign.LEFT), bad, u("CD", 2, EAlign.LEFT)));
        assertEquals(0, (int) bad.getWeight());
        assertEquals("CD", new String(out, out.length - 2, 2, "GBK"));
        // 7 normal chars use 84 of 128
        assertEquals(l(22, 128 + 44, 256),
                pos(384, u("ABCDEFG", 1, EAlign.CENTER), u("ABCDEFG", 1, EAlign.RIGHT), u("", 1, EAlign.LEFT)));
        // In the preceding case, centring gives (128 - 84) / 2 = 22 and right alignment gives 128
        // + 44 = 172, while the empty unit still starts its slot at 256. A line whose only unit
        // has weight 0 gets no position at all.
        assertEquals(l(), pos(384, u("A", 0, EAlign.LEFT)));
    }

    @Test
    public void trimming() throws Exception {
        TextUnit a = u("AB\nCD", 1, EAlign.LEFT);
        TextUnit b = u("\u4e2da\u4e2d", 1, EAlign.LEFT);
        TextUnit c = u("ABCDE", 1, EAlign.CENTER);
        c.setScaleWidth(2).setCharSpacing(2);
        pos(384, a);
        // Text after a newline is cut from the unit itself.
        assertEquals("AB", a.getText());
        pos(40, b);
        // At 40 dots, the second Han character no longer fits after the first one and 'a', so it
        // is cut; GBK encodes the rest as 2 + 1 = 3 bytes.
        assertEquals("\u4e2da", b.getText());
        assertEquals("\u4e2da", new String(out, out.length - 3, 3, "GBK"));
        // The expected 8 fits 28 dots a character, (12 + 2) * 2: 3 characters take 84 dots, (100 -
        // 84) / 2 = 8, and a fourth would pass 100.
        assertEquals(l(8), pos(100, c));
        assertEquals("ABC", c.getText());
    }

    @Test
    public void sizesAndSpacing() throws Exception {
        TextUnit bad = u("A", 1, EAlign.LEFT);
        bad.setScaleHeight(0).setScaleWidth(9).setCharSpacing(-1);
        TextUnit ok = u("B", 1, EAlign.LEFT);
        ok.setScaleWidth(2).setScaleHeight(3).setCharSpacing(5);
        TextLine l = line(bad, ok);
        l.setLineSpacing(300);
        build(l, 384);
        // The bad unit's sizes fall back to 1 by 1, which gives 0. Width 2 and height 3 give (2 -
        // 1) << 4 | (3 - 1) = 0x12.
        assertEquals(l(0, 0x12), cmd(0x1D, '!', 1));
        assertEquals(l(0, 5), cmd(0x1B, ' ', 1));
        // A line spacing of 300 is stored back in the line as 30 and sent as ESC 3 30.
        assertEquals(l(30), cmd(0x1B, '3', 1));
        assertEquals(30, (int) l.getLineSpacing());
        assertEquals(l(1, 1, 0), l((int) bad.getScaleHeight(), (int) bad.getScaleWidth(), (int) bad.getCharSpacing()));
        build(line(ok), 384);
        // A line without a line spacing sends no ESC 3.
        assertEquals(l(), cmd(0x1B, '3', 1));
    }
}
