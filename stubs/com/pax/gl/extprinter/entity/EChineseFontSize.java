// Replacement of PAX extprinter's EChineseFontSize, written from its callers.
package com.pax.gl.extprinter.entity;

public enum EChineseFontSize {
    SMALL, NORMAL
}
