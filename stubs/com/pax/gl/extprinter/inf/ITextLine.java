// Replacement of PAX extprinter's ITextLine (a printed text line), written from its callers.
package com.pax.gl.extprinter.inf;

import com.pax.gl.extprinter.entity.EAlign;
import com.pax.gl.extprinter.entity.EAsciiFontSize;
import com.pax.gl.extprinter.entity.EChineseFontSize;

public interface ITextLine {

    interface ITextUnit {
        EAlign getAlign();

        EAsciiFontSize getAsciiSize();

        Integer getCharSpacing();

        EChineseFontSize getChineseSize();

        Integer getScaleHeight();

        Integer getScaleWidth();

        Integer getStyle();

        String getText();

        Integer getWeight();

        ITextUnit setAlign(EAlign align);

        ITextUnit setAsciiSize(EAsciiFontSize asciiSize);

        ITextUnit setCharSpacing(Integer charSpacing);

        ITextUnit setChineseSize(EChineseFontSize chineseSize);

        ITextUnit setScaleHeight(Integer scaleHeight);

        ITextUnit setScaleWidth(Integer scaleWidth);

        ITextUnit setStyle(Integer style);

        ITextUnit setText(String text);

        ITextUnit setWeight(Integer weight);
    }
}
