// Replacement of PAX extprinter's EAsciiFontSize, written from its callers.
package com.pax.gl.extprinter.entity;

public enum EAsciiFontSize {
    SMALL, NORMAL
}
