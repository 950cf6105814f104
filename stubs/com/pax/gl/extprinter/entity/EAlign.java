// Replacement of PAX extprinter's EAlign, written from its callers.
package com.pax.gl.extprinter.entity;

public enum EAlign {
    LEFT, CENTER, RIGHT
}
