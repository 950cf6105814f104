/*
 * Holds the text and print settings of one segment of a printed line, with defaults given in the
 * field initialisers. Every setter ignores null, so the getters never return null. Each setter
 * returns this, so calls can be chained.
 */
package com.pax.gl.extprinter.entity;

import com.pax.gl.extprinter.inf.ITextLine.ITextUnit;

public class TextUnit implements ITextUnit {
	private String text = "";
	private EAsciiFontSize asciiSize = EAsciiFontSize.NORMAL;
	private EChineseFontSize chineseSize = EChineseFontSize.NORMAL;
	private EAlign align = EAlign.LEFT;
	/**
	 * The scales default to 1, the smallest value the renderer accepts. A style of 0 has every
	 * style bit off.
	 */
	private Integer scaleHeight = 1;
	private Integer scaleWidth = 1;
	private Integer style = 0;
	// char spacing
	private Integer charSpacing = 0;
	// Unit width weight
	Integer weight = 1;

	/**
	 * Protected, so units are created only within this package or by subclasses.
	 */
	protected TextUnit() {
	}

	@Override
	public EAlign getAlign() {
		return align;
	}

	@Override
	public EAsciiFontSize getAsciiSize() {
		return asciiSize;
	}

	@Override
	public Integer getCharSpacing() {
		return charSpacing;
	}

	@Override
	public EChineseFontSize getChineseSize() {
		return chineseSize;
	}

	@Override
	public Integer getScaleHeight() {
		return scaleHeight;
	}

	@Override
	public Integer getScaleWidth() {
		return scaleWidth;
	}

	@Override
	public Integer getStyle() {
		return style;
	}

	@Override
	public String getText() {
		return text;
	}

	@Override
	public Integer getWeight() {
		return weight;
	}

	@Override
	public ITextUnit setAlign(EAlign align) {
		if (align != null) {
			this.align = align;
		}
		return this;
	}

	@Override
	public ITextUnit setAsciiSize(EAsciiFontSize asciiSize) {
		if (asciiSize != null) {
			this.asciiSize = asciiSize;
		}
		return this;
	}

	@Override
	public ITextUnit setCharSpacing(Integer charSpacing) {
		if (charSpacing != null) {
			this.charSpacing = charSpacing;
		}
		return this;
	}

	@Override
	public ITextUnit setChineseSize(EChineseFontSize chineseSize) {
		if (chineseSize != null) {
			this.chineseSize = chineseSize;
		}
		return this;
	}

	@Override
	public ITextUnit setScaleHeight(Integer scaleHeight) {
		if (scaleHeight != null) {
			this.scaleHeight = scaleHeight;
		}
		return this;
	}

	@Override
	public ITextUnit setScaleWidth(Integer scaleWidth) {
		if (scaleWidth != null) {
			this.scaleWidth = scaleWidth;
		}
		return this;
	}

	@Override
	public ITextUnit setStyle(Integer style) {
		if (style != null) {
			this.style = style;
		}
		return this;
	}

	@Override
	public ITextUnit setText(String text) {
		if (text != null) {
			this.text = text;
		}
		return this;
	}

	/**
	 * set unit width weight
	 * 
	 * @param weight
	 *            for unit width calculate
	 * @return this unit
	 */
	@Override
	public ITextUnit setWeight(Integer weight) {
		if (weight != null) {
			this.weight = weight;
		}
		return this;
	}

}
