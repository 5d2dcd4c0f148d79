package fr.sydemex.codeglimpse.util.pdf;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDXObjectImage;
import org.apache.pdfbox.util.PDFOperator;
import org.apache.pdfbox.util.PDFTextStripper;
import org.apache.pdfbox.util.TextPosition;
import org.apache.pdfbox.util.operator.Invoke;

/**
 * A PDFTextStripper that fills a PDFTextLines instead of writing text: one TextLine per visual
 * line, pages counted from 1, bounds in PDF points with y growing downward, one TextCharacter per
 * glyph holding its character code as its original character, a gap character (no character) for
 * each word gap, and one IMG_TAG line for each image drawn on the page.
 */
public class PDFTextLinesStripper extends PDFTextStripper {

	private PDFTextLines textLines;
	/** Characters of the visual line being built. */
	private ArrayList<PDFTextLines.TextCharacter> lineCharacters = new ArrayList<PDFTextLines.TextCharacter>();
	/** Text lines of the current page, then merged with its images by their top. */
	private ArrayList<PDFTextLines.TextLine> pageLines = new ArrayList<PDFTextLines.TextLine>();
	private ArrayList<PDFTextLines.TextLine> pageImages = new ArrayList<PDFTextLines.TextLine>();
	/** True when a word gap was written and the next word has not started yet. */
	private boolean pendingGap = false;
	/** The character code of each text position, read from the string being shown. */
	private IdentityHashMap<TextPosition, Character> codes = new IdentityHashMap<TextPosition, Character>();
	private byte[] encodedText = null;
	private int encodedIndex = 0;

	public PDFTextLinesStripper() throws IOException {
		super();
		// Images are drawn by the Do operator, which the text stripper otherwise only follows into
		// forms.
		registerOperatorProcessor("Do", new Invoke() {
			@Override
			public void process(PDFOperator operator, List<COSBase> arguments) throws IOException {
				PDXObject xobject = getXObjects().get(((COSName) arguments.get(0)).getName());
				if (xobject instanceof PDXObjectImage) {
					addImage();
				}
				super.process(operator, arguments);
			}
		});
	}

	/**
	 * Extracts the text lines of every page of the document.
	 */
	public PDFTextLines getTextLines(PDDocument document) throws IOException {
		textLines = new PDFTextLines();
		writeText(document, new StringWriter());
		keepFonts(document);
		return textLines;
	}

	/**
	 * Closing a document clears the dictionaries it holds, and with them the names of the fonts
	 * that the lines keep; each font's dictionary is left out of the document, a copy taking its
	 * place there.
	 */
	private void keepFonts(PDDocument document) throws IOException {
		Set<COSBase> fonts = Collections.newSetFromMap(new IdentityHashMap<COSBase, Boolean>());
		for (PDFTextLines.TextLine line : textLines.getLines()) {
			for (PDFTextLines.TextCharacter c : line.getCharacters()) {
				if (c.getFont() != null) {
					fonts.add(c.getFont().getCOSObject());
				}
			}
		}
		for (COSObject object : document.getDocument().getObjects()) {
			if (fonts.contains(object.getObject())) {
				object.setObject(new COSDictionary((COSDictionary) object.getObject()));
			}
		}
	}

	/**
	 * An image fills the unit square of the current transformation; its bounds are turned to y
	 * growing downward with the height of the page.
	 */
	private void addImage() {
		AffineTransform ctm = getGraphicsState().getCurrentTransformationMatrix().createAffineTransform();
		Rectangle2D r = ctm.createTransformedShape(new Rectangle2D.Float(0, 0, 1, 1)).getBounds2D();
		float pageHeight = getCurrentPage().findMediaBox().getHeight();
		Rectangle2D.Float bounds = new Rectangle2D.Float((float) r.getX(), (float) (pageHeight - r.getMaxY()),
				(float) r.getWidth(), (float) r.getHeight());
		pageImages.add(new PDFTextLines.TextLine(PDFTextLines.IMG_TAG, null, getCurrentPageNo(), bounds,
				new PDFTextLines.TextCharacter[0]));
	}

	@Override
	public void processEncodedText(byte[] string) throws IOException {
		encodedText = string;
		encodedIndex = 0;
		super.processEncodedText(string);
	}

	/**
	 * The engine sends one text position per character code of the shown string, in order; a code
	 * takes two bytes when its first byte alone does not encode, as the engine decides.
	 */
	@Override
	protected void processTextPosition(TextPosition text) {
		if (encodedText != null && encodedIndex < encodedText.length) {
			int code = encodedText[encodedIndex] & 0xff;
			int codeLength = 1;
			try {
				if (text.getFont().encode(encodedText, encodedIndex, 1) == null && encodedIndex + 1 < encodedText.length) {
					codeLength = 2;
					code = (code << 8) | (encodedText[encodedIndex + 1] & 0xff);
				}
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			encodedIndex += codeLength;
			codes.put(text, (char) code);
		}
		super.processTextPosition(text);
	}

	@Override
	protected void writeString(String text, List<TextPosition> textPositions) throws IOException {
		for (TextPosition tp : textPositions) {
			// A space drawn by the PDF is a word gap like the ones PDFBox finds.
			if (tp.getCharacter() == null || tp.getCharacter().trim().isEmpty()) {
				writeWordSeparator();
				continue;
			}
			if (pendingGap && !lineCharacters.isEmpty()) {
				addGap(tp);
			}
			pendingGap = false;
			Rectangle2D.Float bounds = new Rectangle2D.Float(tp.getXDirAdj(), tp.getYDirAdj() - tp.getHeightDir(),
					tp.getWidthDirAdj(), tp.getHeightDir());
			// The character code, which the glyph views look up in the font's encoding; a ligature
			// keeps its one code where PDFBox reports several letters.
			Character code = codes.get(tp);
			String orig = (code != null) ? String.valueOf(code) : tp.getCharacter().substring(0, 1);
			lineCharacters.add(new PDFTextLines.TextCharacter(getCurrentPageNo(), bounds,
					new PDFTextLines.TextPositionFormat(tp, orig, 0, null, null), tp.getFontSize(), tp
							.getFontSizeInPt()));
		}
	}

	/**
	 * The gap spans from the end of the previous character to the start of the next one.
	 */
	private void addGap(TextPosition next) {
		Rectangle2D prev = lineCharacters.get(lineCharacters.size() - 1).getBounds();
		float x = (float) prev.getMaxX();
		Rectangle2D.Float bounds = new Rectangle2D.Float(x, (float) prev.getY(), Math.max(0, next.getXDirAdj() - x),
				(float) prev.getHeight());
		TextPosition gap = new TextPosition() {
		};
		lineCharacters.add(new PDFTextLines.TextCharacter(getCurrentPageNo(), bounds,
				new PDFTextLines.TextPositionFormat(gap, " ", 0, null, null), next.getFontSize(), next
						.getFontSizeInPt()));
	}

	@Override
	protected void writeWordSeparator() throws IOException {
		pendingGap = true;
		super.writeWordSeparator();
	}

	@Override
	protected void writeLineSeparator() throws IOException {
		endLine();
		super.writeLineSeparator();
	}

	@Override
	protected void writeParagraphEnd() throws IOException {
		endLine();
		super.writeParagraphEnd();
	}

	@Override
	protected void endArticle() throws IOException {
		endLine();
		super.endArticle();
	}

	@Override
	protected void writePageEnd() throws IOException {
		endLine();
		// Each image goes before the first text line that starts below its top.
		for (PDFTextLines.TextLine image : pageImages) {
			int i = 0;
			while (i < pageLines.size() && pageLines.get(i).getBounds().getY() <= image.getBounds().getY()) {
				i++;
			}
			pageLines.add(i, image);
		}
		for (PDFTextLines.TextLine line : pageLines) {
			textLines.addLine(line);
		}
		pageLines.clear();
		pageImages.clear();
		codes.clear();
		super.writePageEnd();
	}

	/**
	 * Turns the characters gathered since the last line end into a TextLine; its font is the font
	 * of its first character and its bounds the union of its characters' bounds.
	 */
	private void endLine() {
		pendingGap = false;
		if (lineCharacters.isEmpty()) {
			return;
		}
		StringBuilder text = new StringBuilder();
		Rectangle2D.Float bounds = null;
		for (PDFTextLines.TextCharacter c : lineCharacters) {
			text.append(c.getCharacter() == null ? " " : c.getCharacter());
			if (bounds == null) {
				bounds = new Rectangle2D.Float();
				bounds.setRect(c.getBounds());
			}
			else {
				bounds.add(c.getBounds());
			}
		}
		PDFont font = lineCharacters.get(0).getFont();
		pageLines.add(new PDFTextLines.TextLine(text.toString(), font, getCurrentPageNo(), bounds, lineCharacters
				.toArray(new PDFTextLines.TextCharacter[lineCharacters.size()])));
		lineCharacters.clear();
	}
}
