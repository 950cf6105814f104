/*
 * Turns one TextLine into printer command bytes. build divides width among the units in proportion
 * to their weights and cuts each unit's text to its share with trimToWidth. It then places each
 * unit through an absolute print position that already includes its alignment gap. renderUnit
 * writes each unit's font, scale, style and spacing commands before the GBK text. setTextLine must
 * be called before build, and building changes the units' text and any out-of-range values.
 */
package com.pax.gl.extprinter.impl;

import com.pax.gl.extprinter.entity.EAlign;
import com.pax.gl.extprinter.entity.EAsciiFontSize;
import com.pax.gl.extprinter.entity.EChineseFontSize;
import com.pax.gl.extprinter.entity.TextLine;
import com.pax.gl.extprinter.entity.TextUnit;
import com.pax.gl.extprinter.exception.PrintException;
import com.pax.gl.extprinter.inf.ITextLine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

class TextLineRenderer extends CommandBuilder {
	private static final String TAG = "TextLineRenderer";
	private int width = 0;
	private final int asciiNormalWidth = 12;
	private final int asciiSmallWidth = 8;
	private final int chineseNormalWidth = 24;
	private final int chineseSmallWidth = 16;
	private final char lineFeed = '\n';
	private final char carriageReturn = '\r';

	// cuts the unit's text to what fits in maxWidth and returns the width used
	private int trimToWidth(final ITextLine.ITextUnit unit, int maxWidth) {
		if ("".equals(unit.getText()) || unit.getText() == null) {
			return 0;
		}
		int charWidth = 0;
		int chnWidth = 0;
		int engWidth = 0;
		// need +1, because printer's lowest value is 0, not 1
		int wScale = unit.getScaleWidth() < 1 || unit.getScaleWidth() > 8 ? 0 : unit.getScaleWidth() - 1;
		int charSpacing = Math.max(unit.getCharSpacing(), 0);
		int strLen = unit.getText().length();
		char[] strs = unit.getText().toCharArray();

		if (unit.getAsciiSize() != null) {
			switch (unit.getAsciiSize()) {
				case SMALL:
				engWidth = asciiSmallWidth;
				break;
				case NORMAL:
				engWidth = asciiNormalWidth;
				break;
				default:
				engWidth = asciiNormalWidth;
				break;
			}
		}
		if (unit.getChineseSize() != null) {
			switch (unit.getChineseSize()) {
				case SMALL:
				chnWidth = chineseSmallWidth;
				break;
				case NORMAL:
				chnWidth = chineseNormalWidth;
				break;
				default:
				chnWidth = chineseNormalWidth;
				break;
			}
		}
		// calulate length
		int i = 0;
		int j = 0;
		while (i < strLen) {
			if (strs[i] == lineFeed || strs[i] == carriageReturn) {
				break;
			}
			if (CharUtils.isChinese(strs[i])) {
				charWidth = chnWidth * (wScale + 1);
			} else {
				charWidth = engWidth * (wScale + 1);
			}
			if (charWidth + j < maxWidth) { // the total width is less than width
				j += charWidth;
				j += charSpacing * (wScale + 1);
				if (j < maxWidth) {
					i++;
				} else if (j == maxWidth){
					i++;
					break;
				} else {
					// do not plus too many
					j -= charWidth;
					j -= charSpacing * (wScale + 1);
					break;
				}
			} else { // the total width reaches or exceeds width
				break;
			}
		}
		unit.setText(unit.getText().substring(0, i));
		return j;
	}

	@Override
	byte[] build() throws PrintException {
		if (line == null) {
			return new byte[0];
		}
		int widthWeight = 0;
		List<ITextLine.ITextUnit> units = line.getUnitList();
		// A negative weight is written back as 0, so the share calculation below sees the same
		// value.
		for (int i = 0; i < units.size(); i++) {
			int unitWidth = units.get(i).getWeight();
			// if users pass invalid unit weight, treat it as reserved weight 0
			if (unitWidth < 0) {
				unitWidth = 0;
				units.get(i).setWeight(unitWidth);
			}

			widthWeight += unitWidth;
		}

		ByteArrayOutputStream bodyBaos = new ByteArrayOutputStream();
		try {
			// set line space
			if (line.getLineSpacing() != null) {
				if (line.getLineSpacing() < 0 || line.getLineSpacing() > 255) {
					// value out of range handle
					GLExtPrinterDebug.error(TAG, "lineSpacing:"+line.getLineSpacing()+" should be >=0 && <= 255");
					// An out-of-range spacing is replaced by 30 on the line itself before it is
					// sent.
					line.setLineSpacing(30);
				}
				bodyBaos.write(PrinterCommands.setLineSpacing(line.getLineSpacing()));
			}
			bodyBaos.write(PrinterCommands.LINE_PREFIX);

			int offset = 0;
			for (int i = 0; i < units.size(); i++) {
				// Every unit must be a TextUnit, or this cast throws.
				TextUnit unit = (TextUnit) units.get(i);
				// Integer share of the line width: width 384 with weights 1 and 2 gives 128 and
				// 256. Any remainder from rounding stays unused at the right end. Without a
				// positive weight every unit gets no width and is skipped.
				int unitWidth = widthWeight == 0 ? 0 : width * unit.getWeight() / widthWeight;
				if (unitWidth == 0){
					continue;
				}
                // ret is the width the trimmed text takes. A 128-wide share holding 96 starts 16
                // in for CENTER and 32 in for RIGHT.
                int ret = trimToWidth(unit, unitWidth);
				switch (unit.getAlign()) {
				case LEFT:
					bodyBaos.write(renderUnit(unit, offset));
					break;
				case CENTER:
					bodyBaos.write(renderUnit(unit, offset + (unitWidth - ret) / 2));
					break;
				case RIGHT:
					bodyBaos.write(renderUnit(unit, offset + (unitWidth - ret)));
					break;
				}
				// The full share is added even when the text is shorter, so units keep fixed
				// columns.
				offset += unitWidth;
			}

		} catch (IOException e) {
			// A write failure is only printed; the bytes written so far are still returned.
			e.printStackTrace();
		}

		return bodyBaos.toByteArray();

	}

	private TextLine line = null;

	public TextLine getTextLine() {
		return line;
	}

	public TextLineRenderer setTextLine(TextLine line) {
		this.line = line;
		return this;
	}

	public TextLineRenderer(int width) {
		this.width = width;
	}

	private byte[] renderUnit(ITextLine.ITextUnit unit, int offset) {
		if (unit.getText() == null) {
			return new byte[0];
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int textsize = 0;
		// set font size
		try {

			if (unit.getAsciiSize() != null) {
				baos.write(asciiSizeCommand(unit.getAsciiSize()));
			}
			if (unit.getChineseSize() != null) {
				baos.write(chineseSizeCommand(unit.getChineseSize()));
			}
			// set align
			if (unit.getAlign() != null) {
				// The unit's alignment is already contained in offset, so the printer's own
				// alignment is always set to left.
				baos.write(alignCommand(EAlign.LEFT));
			}
			// set scalewidth scaleheight
			if (unit.getScaleHeight() != null) {
				if (unit.getScaleHeight() < 1 || unit.getScaleHeight() > 8) {
					// value out of range handle
					GLExtPrinterDebug.error(TAG,"text is "+unit.getText()+", verticalScale:"+unit.getScaleHeight()+" should be >=1 && <=8");
					unit.setScaleHeight(1);
				}
				textsize |= (unit.getScaleHeight() - 1);
			}
			if (unit.getScaleWidth() != null) {
				if (unit.getScaleWidth() < 1 || unit.getScaleWidth() > 8) {
					// value out of range handle
					GLExtPrinterDebug.error(TAG,"text is "+unit.getText()+", horizontalScale:"+unit.getScaleWidth()+" should be >=1 && <=8");
					unit.setScaleWidth(1);
				}
				textsize |= (unit.getScaleWidth() - 1) << 4;
			}
			baos.write(PrinterCommands.setTextSize(textsize));
			// set style
			if (unit.getStyle() != null) {
				// Bits 0, 1 and 2 each send either their on or their off command, so every unit
				// sets all three states itself.
				if ((unit.getStyle() & 0x1) != 0) {
					baos.write(PrinterCommands.STYLE_1_ON);
				} else {
					baos.write(PrinterCommands.STYLE_1_OFF);
				}
				if ((unit.getStyle() & 0x1 << 1) != 0) {
					baos.write(PrinterCommands.STYLE_2_ON);
				} else {
					baos.write(PrinterCommands.STYLE_2_OFF);
				}
				if ((unit.getStyle() & 0x1 << 2) != 0) {
					baos.write(PrinterCommands.STYLE_4_ON);
				} else {
					baos.write(PrinterCommands.STYLE_4_OFF);
				}
			}
			// char spacing
			if (unit.getCharSpacing() != null) {
				if (unit.getCharSpacing() < 0) {
					// value out of range handle
					GLExtPrinterDebug.error(TAG,"text is "+unit.getText()+", charSpacing:"+unit.getCharSpacing()+" should be >=0");
					unit.setCharSpacing(0);
				}
				baos.write(PrinterCommands.setRightSideCharacterSpacing(unit.getCharSpacing()));
			}
			// set offset
			baos.write(PrinterCommands.setAbsolutePrintPosition(offset));
			// print text
			baos.write(unit.getText().getBytes("GBK"));
		} catch (IOException e) {
			GLExtPrinterDebug.error(TAG,"(printText) ByteArrayOutputStream write IOException: " + e.getMessage());
			e.printStackTrace();
		}
		return baos.toByteArray();
	}

	/**
	 * These helpers map an enum value to its command constant, falling back to the left or normal
	 * command for any other value.
	 */
	private byte[] alignCommand(EAlign align) {
		switch (align) {
		case LEFT:
			return PrinterCommands.ALIGN_LEFT;
		case CENTER:
			return PrinterCommands.ALIGN_CENTER;
		case RIGHT:
			return PrinterCommands.ALIGN_RIGHT;
		default:
			return PrinterCommands.ALIGN_LEFT;
		}
	}

	private byte[] asciiSizeCommand(EAsciiFontSize asciiSize) {
		switch (asciiSize) {
		case NORMAL:
			return PrinterCommands.ASCII_FONT_NORMAL;
		case SMALL:
			return PrinterCommands.ASCII_FONT_SMALL;
		default:
			return PrinterCommands.ASCII_FONT_NORMAL;
		}
	}

	private byte[] chineseSizeCommand(EChineseFontSize chSize) {
		switch (chSize) {
		case NORMAL:
			return PrinterCommands.CHINESE_FONT_NORMAL;
		case SMALL:
			return PrinterCommands.CHINESE_FONT_SMALL;
		default:
			return PrinterCommands.CHINESE_FONT_NORMAL;
		}
	}
}
