// Replacement of PAX extprinter's PrintException, written from its callers.
package com.pax.gl.extprinter.exception;

public class PrintException extends Exception {
}
