// Replacement of PAX extprinter's CharUtils, written from its callers.
package com.pax.gl.extprinter.impl;

class CharUtils {
    // Han characters, printed in the Chinese font.
    static boolean isChinese(char c) {
        return Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN;
    }
}
