// Replacement of PAX extprinter's TextLine (units of one printed line), written from its callers.
package com.pax.gl.extprinter.entity;

import com.pax.gl.extprinter.inf.ITextLine;

import java.util.ArrayList;
import java.util.List;

public class TextLine implements ITextLine {
    private final List<ITextUnit> units = new ArrayList<ITextUnit>();
    private Integer lineSpacing;

    // The line's own list; callers add their units to it.
    public List<ITextUnit> getUnitList() {
        return units;
    }

    // null until set: the renderer then leaves the printer's line spacing alone.
    public Integer getLineSpacing() {
        return lineSpacing;
    }

    public TextLine setLineSpacing(Integer lineSpacing) {
        this.lineSpacing = lineSpacing;
        return this;
    }
}
