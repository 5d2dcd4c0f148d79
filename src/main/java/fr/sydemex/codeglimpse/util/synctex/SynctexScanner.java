package fr.sydemex.codeglimpse.util.synctex;

import fr.sydemex.codeglimpse.util.synctex.data.SynctexPoint;
import fr.sydemex.codeglimpse.util.synctex.exceptions.SynctexBadArgumentException;
import fr.sydemex.codeglimpse.util.synctex.exceptions.SynctexEOFException;
import fr.sydemex.codeglimpse.util.synctex.exceptions.SynctexErrorException;
import fr.sydemex.codeglimpse.util.synctex.exceptions.SynctexNotOKException;
import fr.sydemex.codeglimpse.util.synctex.nodes.SynctexBoundary;
import fr.sydemex.codeglimpse.util.synctex.nodes.SynctexBox;
import fr.sydemex.codeglimpse.util.synctex.nodes.SynctexGlue;
import fr.sydemex.codeglimpse.util.synctex.nodes.SynctexHBox;
import fr.sydemex.codeglimpse.util.synctex.nodes.SynctexInput;
import fr.sydemex.codeglimpse.util.synctex.nodes.SynctexKern;
import fr.sydemex.codeglimpse.util.synctex.nodes.SynctexMath;
import fr.sydemex.codeglimpse.util.synctex.nodes.SynctexMediumNode;
import fr.sydemex.codeglimpse.util.synctex.nodes.SynctexNode;
import fr.sydemex.codeglimpse.util.synctex.nodes.SynctexSheet;
import fr.sydemex.codeglimpse.util.synctex.nodes.SynctexSmallNode;
import fr.sydemex.codeglimpse.util.synctex.nodes.SynctexVBox;
import fr.sydemex.codeglimpse.util.synctex.nodes.SynctexVoidHBox;
import fr.sydemex.codeglimpse.util.synctex.nodes.SynctexVoidVBox;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.zip.GZIPInputStream;

/**
 * Reads the SyncTeX file that "pdflatex -synctex=1" writes beside the PDF, builds its node tree
 * (one sheet per page) and answers the queries from the PDF to the source (editQuery) and from the
 * source to the PDF (displayQuery). Coordinates in the file are in SyncTeX units from the page's
 * top-left corner, with v growing downwards; getUnit and the offsets turn them into PDF points.
 */
public class SynctexScanner {

	/** Number of friend chains: a node with tag t and line l goes in chain (t + l) % this. */
	private static final int FRIEND_LISTS = 1024;
	/** Scaled points in one big point (1/72 in). */
	private static final float SP_PER_BP = 65781.76f;

	private InputStream input;
	private String synctex;
	private String output;

	private int preUnit;
	private int preMagnification;
	private int preXOffset;
	private int preYOffset;
	private float postMagnification;
	private float postXOffset;
	private float postYOffset;
	private boolean postOffset;

	private float unit;
	private float xOffset;
	private float yOffset;

	private SynctexInput firstInput;
	private SynctexInput lastInput;
	private SynctexSheet firstSheet;
	private SynctexSheet lastSheet;
	private SynctexNode[] friends;

	private LinkedList<SynctexNode> results = new LinkedList<SynctexNode>();
	private Iterator<SynctexNode> resultIterator = results.iterator();

	private BufferedReader reader;
	private int lineNumber;

	/**
	 * @param input the content of the SyncTeX file, already unzipped
	 * @param synctexFile the path of the SyncTeX file, read again by update
	 * @param outputFile the path of the PDF it belongs to
	 */
	public SynctexScanner(InputStream input, String synctexFile, String outputFile) {
		this.input = input;
		this.synctex = synctexFile;
		this.output = outputFile;
	}

	/**
	 * The path of the SyncTeX file this scanner reads.
	 */
	public String getSynctex() {
		return synctex;
	}

	/**
	 * PDF points (1/72 in) per SyncTeX unit, magnification included.
	 */
	public float getUnit() {
		return unit;
	}

	/**
	 * Horizontal offset in PDF points added to every scaled coordinate.
	 */
	public float getXOffset() {
		return xOffset;
	}

	/**
	 * Vertical offset in PDF points added to every scaled coordinate.
	 */
	public float getYOffset() {
		return yOffset;
	}

	/**
	 * The input file name recorded for this tag, or null when no input has it.
	 */
	public String getName(int tag) {
		for (SynctexNode node = firstInput; node != null; node = node.getSibling()) {
			if (node.getTag() == tag) {
				return ((SynctexInput) node).getName();
			}
		}
		return null;
	}

	// ************************** PARSING **************************//

	/**
	 * Reads the whole stream given to the constructor, then closes it. Throws
	 * SynctexBadArgumentException without a stream, SynctexNotOKException when it does not start
	 * as a SyncTeX file, SynctexErrorException on a record it cannot read, and SynctexEOFException
	 * when the file ends before its postamble; the nodes read until then are kept.
	 */
	public void parse() throws IOException, SynctexEOFException, SynctexErrorException,
			SynctexNotOKException, SynctexBadArgumentException {
		if (input == null) {
			throw new SynctexBadArgumentException();
		}
		reset();
		reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
		lineNumber = 0;
		try {
			String line = readLine();
			if (line == null || !line.startsWith("SyncTeX Version:")) {
				throw new SynctexNotOKException();
			}
			parsePreamble();
			setupUnits();
			parseContent();
			parsePostamble();
			setupUnits();
		} finally {
			reader.close();
			input = null;
		}
	}

	/**
	 * Reads the file again from its path, as after a new compilation.
	 */
	public void update() throws IOException, SynctexEOFException, SynctexErrorException,
			SynctexNotOKException, SynctexBadArgumentException {
		if (synctex.endsWith(".gz")) {
			input = new GZIPInputStream(new FileInputStream(synctex));
		} else {
			input = new FileInputStream(synctex);
		}
		parse();
	}

	private void reset() {
		preUnit = 8192;
		preMagnification = 1000;
		preXOffset = 0;
		preYOffset = 0;
		postMagnification = 1;
		postOffset = false;
		firstInput = lastInput = null;
		firstSheet = lastSheet = null;
		friends = new SynctexNode[FRIEND_LISTS];
		results = new LinkedList<SynctexNode>();
		resultIterator = results.iterator();
	}

	private void setupUnits() {
		float preScale = (preUnit > 0 ? preUnit : 8192) / SP_PER_BP;
		unit = preScale * (preMagnification > 0 ? preMagnification : 1000) / 1000f * postMagnification;
		if (postOffset) {
			xOffset = postXOffset;
			yOffset = postYOffset;
		} else {
			xOffset = preXOffset * preScale;
			yOffset = preYOffset * preScale;
		}
	}

	private String readLine() throws IOException {
		lineNumber++;
		return reader.readLine();
	}

	private void parsePreamble() throws IOException, SynctexEOFException, SynctexErrorException {
		String line;
		while ((line = readLine()) != null) {
			if (line.startsWith("Content:")) {
				return;
			} else if (line.startsWith("Input:")) {
				parseInput(line);
			} else if (line.startsWith("Output:")) {
				// the output format (pdf, dvi...): nothing depends on it
			} else if (line.startsWith("Magnification:")) {
				preMagnification = parseInt(line.substring("Magnification:".length()));
			} else if (line.startsWith("Unit:")) {
				preUnit = parseInt(line.substring("Unit:".length()));
			} else if (line.startsWith("X Offset:")) {
				preXOffset = parseInt(line.substring("X Offset:".length()));
			} else if (line.startsWith("Y Offset:")) {
				preYOffset = parseInt(line.substring("Y Offset:".length()));
			}
		}
		throw new SynctexEOFException();
	}

	/**
	 * "Input:tag:name"; the name may itself hold ':'.
	 */
	private void parseInput(String line) throws SynctexErrorException {
		int colon = line.indexOf(':', "Input:".length());
		if (colon < 0) {
			throw error(line);
		}
		SynctexInput in = new SynctexInput(this);
		in.setTag(parseInt(line.substring("Input:".length(), colon)));
		in.setName(line.substring(colon + 1));
		if (lastInput == null) {
			firstInput = in;
		} else {
			lastInput.setSibling(in);
		}
		lastInput = in;
	}

	/**
	 * Sheets "{page ... }page" with Input lines and "!offset" records between them, up to the
	 * postamble.
	 */
	private void parseContent() throws IOException, SynctexEOFException, SynctexErrorException {
		String line;
		while ((line = readLine()) != null) {
			if (line.startsWith("{")) {
				SynctexSheet sheet = new SynctexSheet(this);
				sheet.setPage(parseInt(line.substring(1)));
				if (lastSheet == null) {
					firstSheet = sheet;
				} else {
					lastSheet.setSibling(sheet);
				}
				lastSheet = sheet;
				parseSheet(sheet);
			} else if (line.startsWith("Input:")) {
				parseInput(line);
			} else if (line.startsWith("Postamble:")) {
				return;
			}
		}
		throw new SynctexEOFException();
	}

	/**
	 * Builds the page's tree up to its closing "}". Each open box is on a stack with its last child,
	 * so a new node becomes the child of the top box or the sibling of its last child.
	 */
	private void parseSheet(SynctexSheet sheet) throws IOException, SynctexEOFException, SynctexErrorException {
		LinkedList<SynctexNode> parents = new LinkedList<SynctexNode>();
		LinkedList<SynctexNode> lastChildren = new LinkedList<SynctexNode>();
		parents.push(sheet);
		lastChildren.push(null);

		String line;
		while ((line = readLine()) != null) {
			if (line.length() == 0) {
				continue;
			}
			char c = line.charAt(0);
			SynctexNode node = null;
			boolean opens = false;
			switch (c) {
			case '}':
				return;
			case ']':
			case ')':
				if (parents.size() <= 1) {
					throw error(line);
				}
				SynctexNode closed = parents.pop();
				lastChildren.pop();
				if (closed instanceof SynctexHBox) {
					SynctexHBox box = (SynctexHBox) closed;
					box.setNextBox(sheet.getNextBox());
					sheet.setNextBox(box);
					// the visible box of a box inside an hbox widens that hbox too
					if (parents.peek() instanceof SynctexHBox) {
						((SynctexHBox) parents.peek()).setupVisible(box.getHorizv(), box.getVertv());
						((SynctexHBox) parents.peek()).setupVisible(box.getHorizv() + Math.abs(box.getWidthv()), box.getVertv());
					}
				} else if (closed instanceof SynctexBox && parents.peek() instanceof SynctexHBox) {
					SynctexBox box = (SynctexBox) closed;
					((SynctexHBox) parents.peek()).setupVisible(box.getHoriz(), box.getVert());
					((SynctexHBox) parents.peek()).setupVisible(box.getHoriz() + Math.abs(box.getWidth()), box.getVert());
				}
				continue;
			case '[':
				node = parseBox(new SynctexVBox(this), line);
				opens = true;
				break;
			case '(':
				node = parseBox(new SynctexHBox(this), line);
				((SynctexHBox) node).setupVisibleBox();
				opens = true;
				break;
			case 'v':
				node = parseBox(new SynctexVoidVBox(this), line);
				break;
			case 'h':
				node = parseBox(new SynctexVoidHBox(this), line);
				break;
			case 'k':
				node = parseSmall(new SynctexKern(this), line, true);
				break;
			case 'g':
				node = parseSmall(new SynctexGlue(this), line, false);
				break;
			case '$':
				node = parseSmall(new SynctexMath(this), line, false);
				break;
			case 'x':
				node = parseSmall(new SynctexBoundary(this), line, false);
				break;
			default:
				// "!offset" records and any record this reader does not use
				continue;
			}

			// attach: setSibling gives the new node the parent of the previous child
			SynctexNode parent = parents.peek();
			SynctexNode previous = lastChildren.pop();
			if (previous == null) {
				parent.setChild(node);
			} else {
				previous.setSibling(node);
			}
			lastChildren.push(node);
			addFriend(node);

			if (parent instanceof SynctexHBox) {
				SynctexHBox hbox = (SynctexHBox) parent;
				if (node instanceof SynctexSmallNode) {
					SynctexSmallNode small = (SynctexSmallNode) node;
					hbox.setupVisible(small.getHoriz(), small.getVert());
					if (node instanceof SynctexKern) {
						// a kern spans horiz - width to horiz
						hbox.setupVisible(small.getHoriz() - ((SynctexKern) node).getWidth(), small.getVert());
					}
				} else if (!opens) {
					SynctexBox box = (SynctexBox) node;
					hbox.setupVisible(box.getHoriz(), box.getVert());
					hbox.setupVisible(box.getHoriz() + Math.abs(box.getWidth()), box.getVert());
				}
			}

			if (opens) {
				parents.push(node);
				lastChildren.push(null);
			}
		}
		throw new SynctexEOFException();
	}

	/**
	 * "Xtag,line[,column]:h,v:width,height,depth"
	 */
	private SynctexNode parseBox(SynctexBox box, String line) throws SynctexErrorException {
		String[] parts = line.substring(1).split(":");
		if (parts.length < 3) {
			throw error(line);
		}
		int[] link = parseInts(parts[0], 2, line);
		int[] pos = parseInts(parts[1], 2, line);
		int[] size = parseInts(parts[2], 3, line);
		box.setTag(link[0]);
		box.setLine(link[1]);
		box.setHoriz(pos[0]);
		box.setVert(pos[1]);
		box.setWidth(size[0]);
		box.setHeight(size[1]);
		box.setDepth(size[2]);
		return box;
	}

	/**
	 * "Xtag,line[,column]:h,v" and, with a width, ":width" after it.
	 */
	private SynctexNode parseSmall(SynctexSmallNode node, String line, boolean withWidth) throws SynctexErrorException {
		String[] parts = line.substring(1).split(":");
		if (parts.length < (withWidth ? 3 : 2)) {
			throw error(line);
		}
		int[] link = parseInts(parts[0], 2, line);
		int[] pos = parseInts(parts[1], 2, line);
		node.setTag(link[0]);
		node.setLine(link[1]);
		if (link.length > 2) {
			node.setColumn(link[2]);
		}
		node.setHoriz(pos[0]);
		node.setVert(pos[1]);
		if (withWidth) {
			((SynctexMediumNode) node).setWidth(parseInt(parts[2]));
		}
		return node;
	}

	/**
	 * Postamble "Count:n", then an optional "Post scriptum:" whose Magnification multiplies the
	 * unit and whose X Offset and Y Offset (dimensions, pt by default) replace the offsets.
	 */
	private void parsePostamble() throws IOException, SynctexErrorException {
		String line;
		while ((line = readLine()) != null) {
			if (line.startsWith("Magnification:")) {
				postMagnification = parseFloat(line.substring("Magnification:".length()), line);
			} else if (line.startsWith("X Offset:")) {
				postXOffset = parseDimension(line.substring("X Offset:".length()), line);
				postOffset = true;
			} else if (line.startsWith("Y Offset:")) {
				postYOffset = parseDimension(line.substring("Y Offset:".length()), line);
				postOffset = true;
			}
		}
	}

	private void addFriend(SynctexNode node) {
		int index = (node.getTag() + node.getLine()) % FRIEND_LISTS;
		if (index < 0) {
			return;
		}
		node.setFriend(friends[index]);
		friends[index] = node;
	}

	private int parseInt(String s) throws SynctexErrorException {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			throw error(s);
		}
	}

	private int[] parseInts(String s, int atLeast, String line) throws SynctexErrorException {
		String[] fields = s.split(",");
		if (fields.length < atLeast) {
			throw error(line);
		}
		int[] values = new int[fields.length];
		for (int i = 0; i < fields.length; i++) {
			values[i] = parseInt(fields[i]);
		}
		return values;
	}

	private float parseFloat(String s, String line) throws SynctexErrorException {
		try {
			return Float.parseFloat(s.trim());
		} catch (NumberFormatException e) {
			throw error(line);
		}
	}

	/**
	 * A length in PDF points, from a number followed by in, cm, mm, pt, bp, pc or nothing (pt).
	 */
	private float parseDimension(String s, String line) throws SynctexErrorException {
		s = s.trim();
		String[] units = { "in", "cm", "mm", "pt", "bp", "pc" };
		float[] bps = { 72f, 72f / 2.54f, 72f / 25.4f, 72f / 72.27f, 1f, 12f * 72f / 72.27f };
		for (int i = 0; i < units.length; i++) {
			if (s.endsWith(units[i])) {
				return parseFloat(s.substring(0, s.length() - 2), line) * bps[i];
			}
		}
		return parseFloat(s, line) * bps[3];
	}

	private SynctexErrorException error(String line) {
		System.out.println("SyncTeX: cannot read line " + lineNumber + " of " + synctex + ": " + line);
		return new SynctexErrorException();
	}

	// ************************** QUERIES **************************//

	/**
	 * The next node of the last query's results, or null once they are all given.
	 */
	public SynctexNode nextResult() {
		return resultIterator.hasNext() ? resultIterator.next() : null;
	}

	private int setResults(LinkedList<SynctexNode> nodes) {
		results = nodes;
		resultIterator = results.iterator();
		return results.size();
	}

	/**
	 * Finds the source of a point of the PDF: h and v in PDF points from the top-left corner of the
	 * page (counted from 1). The point is looked for in the smallest hbox that holds it, else in
	 * the hbox closest to it; in that box the results are the nodes just left and just right of
	 * the point, or the box itself when none of its children has a position.
	 * 
	 * @return the number of results, given by nextResult
	 */
	public int editQuery(int page, int h, int v) {
		LinkedList<SynctexNode> found = new LinkedList<SynctexNode>();
		SynctexSheet sheet = firstSheet;
		while (sheet != null && sheet.getPage() != page) {
			sheet = (SynctexSheet) sheet.getSibling();
		}
		if (sheet == null || unit <= 0) {
			return setResults(found);
		}
		SynctexPoint point = new SynctexPoint(Math.round((h - xOffset) / unit), Math.round((v - yOffset) / unit));

		SynctexHBox best = null;
		for (SynctexNode node = sheet.getNextBox(); node != null; node = node.getNextBox()) {
			SynctexHBox box = (SynctexHBox) node;
			if (box.distanceToPoint(point, true) == 0 && (best == null || smaller(box, best))) {
				best = box;
			}
		}
		if (best == null) {
			int bestDistance = Integer.MAX_VALUE;
			for (SynctexNode node = sheet.getNextBox(); node != null; node = node.getNextBox()) {
				int distance = node.distanceToPoint(point, true);
				if (distance < bestDistance) {
					bestDistance = distance;
					best = (SynctexHBox) node;
				}
			}
		}
		if (best != null) {
			closestChildren(best, point, found);
			if (found.isEmpty()) {
				found.add(best);
			}
		}
		return setResults(found);
	}

	private boolean smaller(SynctexHBox box, SynctexHBox than) {
		int w = Math.abs(box.getWidthv());
		int tw = Math.abs(than.getWidthv());
		return w < tw || (w == tw && Math.abs(box.getHeightv()) + Math.abs(box.getDepthv()) < Math.abs(than.getHeightv()) + Math.abs(than.getDepthv()));
	}

	/**
	 * Adds the child nearest on the left of the point (or over it) and the child nearest on its
	 * right, going down into a child box that holds the point. Nodes without a position
	 * (boundaries) are never chosen.
	 */
	private void closestChildren(SynctexNode box, SynctexPoint point, LinkedList<SynctexNode> found) {
		SynctexNode left = null, right = null;
		int leftDistance = 0, rightDistance = 0;
		for (SynctexNode child = box.getChild(); child != null; child = child.getSibling()) {
			if (child.getChild() != null && child.distanceToPoint(point, true) == 0) {
				closestChildren(child, point, found);
				if (!found.isEmpty()) {
					return;
				}
			}
			int distance = child.pointHDistance(point, true);
			if (distance == Integer.MAX_VALUE) {
				continue;
			}
			if (distance <= 0) {
				if (left == null || distance > leftDistance) {
					left = child;
					leftDistance = distance;
				}
			} else if (right == null || distance < rightDistance) {
				right = child;
				rightDistance = distance;
			}
		}
		if (left != null) {
			found.add(left);
		}
		if (right != null) {
			found.add(right);
		}
	}

	/**
	 * Finds the PDF nodes of a source line. The name is the input name recorded in the file, or its
	 * end (as "simple.tex"). Only the nodes of the first page holding the line are kept, one per
	 * box drawn (a node stands for its enclosing box). A line that made no node gives none.
	 * 
	 * @return the number of results, given by nextResult
	 */
	public int displayQuery(String name, int line, int column) {
		LinkedList<SynctexNode> found = new LinkedList<SynctexNode>();
		int tag = -1;
		for (SynctexNode node = firstInput; node != null && tag < 0; node = node.getSibling()) {
			String inputName = ((SynctexInput) node).getName();
			if (inputName.equals(name) || inputName.endsWith("/" + name)) {
				tag = node.getTag();
			}
		}
		if (tag < 0 || friends == null) {
			return setResults(found);
		}
		// the chain runs backwards, so adding at the front gives the page order
		LinkedList<SynctexNode> matches = new LinkedList<SynctexNode>();
		for (SynctexNode node = friends[(tag + line) % FRIEND_LISTS]; node != null; node = node.getFriend()) {
			if (node.getTag() == tag && node.getLine() == line) {
				matches.addFirst(node);
			}
		}
		LinkedList<SynctexNode> boxes = new LinkedList<SynctexNode>();
		for (SynctexNode node : matches) {
			SynctexNode box = node instanceof SynctexBox ? node : node.getParent();
			if (node.getPage() == matches.getFirst().getPage() && !boxes.contains(box)) {
				boxes.add(box);
				found.add(node);
			}
		}
		return setResults(found);
	}

}
