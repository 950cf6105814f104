// Replacement of PAX extprinter's PrinterCommands: the ESC/POS bytes the renderer writes.
package com.pax.gl.extprinter.impl;

class PrinterCommands {
    private static final byte ESC = 0x1B;
    private static final byte GS = 0x1D;
    private static final byte FS = 0x1C;

    // CR: back to the start of the line, as the units' positions count from there.
    static final byte[] LINE_PREFIX = {0x0D};

    static final byte[] ALIGN_LEFT = {ESC, 'a', 0};
    static final byte[] ALIGN_CENTER = {ESC, 'a', 1};
    static final byte[] ALIGN_RIGHT = {ESC, 'a', 2};

    static final byte[] ASCII_FONT_NORMAL = {ESC, 'M', 0};
    static final byte[] ASCII_FONT_SMALL = {ESC, 'M', 1};
    // FS ( A 2 0 48 m: Kanji font A (24 dots) or B (16 dots), the Chinese widths of the renderer.
    static final byte[] CHINESE_FONT_NORMAL = {FS, '(', 'A', 2, 0, 48, 0};
    static final byte[] CHINESE_FONT_SMALL = {FS, '(', 'A', 2, 0, 48, 1};

    // style bit 0 bold, bit 1 underline, bit 2 reverse
    static final byte[] STYLE_1_ON = {ESC, 'E', 1};
    static final byte[] STYLE_1_OFF = {ESC, 'E', 0};
    static final byte[] STYLE_2_ON = {ESC, '-', 1};
    static final byte[] STYLE_2_OFF = {ESC, '-', 0};
    static final byte[] STYLE_4_ON = {GS, 'B', 1};
    static final byte[] STYLE_4_OFF = {GS, 'B', 0};

    static byte[] setLineSpacing(int n) {
        return new byte[] {ESC, '3', (byte) n};
    }

    static byte[] setTextSize(int n) {
        return new byte[] {GS, '!', (byte) n};
    }

    static byte[] setRightSideCharacterSpacing(int n) {
        return new byte[] {ESC, ' ', (byte) n};
    }

    static byte[] setAbsolutePrintPosition(int n) {
        return new byte[] {ESC, '$', (byte) n, (byte) (n >> 8)};
    }
}
