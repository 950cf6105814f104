// Replacement of PAX extprinter's CommandBuilder (builds printer command bytes), written from its callers.
package com.pax.gl.extprinter.impl;

import com.pax.gl.extprinter.exception.PrintException;

abstract class CommandBuilder {
    abstract byte[] build() throws PrintException;
}
