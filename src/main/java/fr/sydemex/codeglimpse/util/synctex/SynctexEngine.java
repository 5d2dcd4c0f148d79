/*
 * Keeps a static table of parsed scanners keyed by caller-chosen strings and runs position queries
 * against them. initSynctexScanner must be called for a key before editorQuery, viewerQuery or
 * updateScanner; with an unknown key they print a message and return null or do nothing. Both
 * queries take a count from the scanner, then drain its result cursor with nextResult until it
 * returns null, wrapping each node. Parse and update errors of the Synctex exception types are
 * printed, not thrown.
 */
package fr.sydemex.codeglimpse.util.synctex;

import fr.sydemex.codeglimpse.util.synctex.exceptions.SynctexBadArgumentException;
import fr.sydemex.codeglimpse.util.synctex.exceptions.SynctexEOFException;
import fr.sydemex.codeglimpse.util.synctex.exceptions.SynctexErrorException;
import fr.sydemex.codeglimpse.util.synctex.exceptions.SynctexNotOKException;
import fr.sydemex.codeglimpse.util.synctex.nodes.SynctexNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.zip.GZIPInputStream;

public class SynctexEngine {

	protected static final String SYNCTEX_EXTENSION = ".synctex";
	protected static final String SYNCTEX_GZ_EXTENSION = ".synctex.gz";
	
	
	/**
	 * Shared by every caller in the process; a later init with the same key replaces the earlier
	 * scanner.
	 */
	private static Hashtable<String, SynctexScanner> scanners = new Hashtable<String, SynctexScanner>();
	
	public static boolean synctexScannerExists(String key) {
		return scanners.get(key) != null;
	}
	
	
	public static void initSynctexScanner(String key, String fileName) throws FileNotFoundException, IOException {
		// Throws FileNotFoundException, storing nothing, when neither a .synctex nor a .synctex.gz
		// file sits beside fileName.
		SynctexScanner scanner = SynctexEngine.newWithFile(fileName, true);
		if(scanner != null) {
			scanners.put(key, scanner);
		}
	}
	
	
	/**
	 * Maps a point on a page to source locations; returns null, not an empty list, when the key is
	 * unknown or the count is zero or less.
	 */
	public static LinkedList<SynctexEditorQueryResult> editorQuery(String key, int page, int h, int v) {
		
		SynctexScanner scanner = scanners.get(key);
		LinkedList<SynctexEditorQueryResult> results = null;
		if(scanner != null) {
			// The query leaves its results inside the scanner, which hands them out one at a time
			// through nextResult.
			int count = scanner.editQuery(page, h, v);
			if(count > 0) {
				results = new LinkedList<SynctexEditorQueryResult>();
				SynctexNode result = scanner.nextResult();
				while(result != null) {
					results.add(new SynctexEditorQueryResult(result));
					result = scanner.nextResult();
				}
				
			} 
		} else {
			System.out.println("Scanner " + key + " not found.");
		}
		return results;
		
	}
	
	
	/**
	 * Maps a source file, line and column to places on rendered pages; null follows the same rules
	 * as editorQuery.
	 */
	public static LinkedList<SynctexViewerQueryResult> viewerQuery(String key, String texFileName, int line, int column) {
		
		SynctexScanner scanner = scanners.get(key);
		LinkedList<SynctexViewerQueryResult> results = null;
		if(scanner != null) {
			int count = scanner.displayQuery(texFileName, line, column);
			if(count > 0) {
				results = new LinkedList<SynctexViewerQueryResult>();
				SynctexNode result = scanner.nextResult();
				while(result != null) {
					results.add(new SynctexViewerQueryResult(result));
					result = scanner.nextResult();
				}
				
			} 
		} else {
			System.out.println("Scanner " + key + " not found.");
		}
		return results;
		
	}
	
	/**
	 * Re-reads the scanner in place; IOException is passed on, the Synctex exception types are
	 * only printed.
	 */
	public static void updateScanner(String key) throws IOException {
		SynctexScanner scanner = scanners.get(key);
		if(scanner != null) {
			try {
				System.out.println("Updtating Synctex scanner: " + key + " (" + scanner.getSynctex() + ")");
				scanner.update();
			} catch (SynctexEOFException e) {
				e.printStackTrace();
			} catch (SynctexErrorException e) {
				e.printStackTrace();
			} catch (SynctexNotOKException e) {
				e.printStackTrace();
			} catch (SynctexBadArgumentException e) {
				e.printStackTrace();
			}
		} else {
			System.out.println("Scanner " + key + " not found.");
		}
	}
	
	private static SynctexScanner newWithFile(String fileName, boolean parse) throws FileNotFoundException, IOException {
		InputStream is = null;
		String sfileName = null;
		
				
		// Strips the last extension, so doc.pdf gives doc; a name with no dot makes lastIndexOf
		// return -1 and substring throw StringIndexOutOfBoundsException.
		sfileName = fileName.substring(0, fileName.lastIndexOf('.'));			

		// The plain file is tried first, so it wins when both forms exist.
		if(new File(sfileName + SYNCTEX_EXTENSION).exists()) {
			
			sfileName += SYNCTEX_EXTENSION;
			
			is = new FileInputStream(sfileName);
		} else if(new File(sfileName + SYNCTEX_GZ_EXTENSION).exists()) {
			
			sfileName += SYNCTEX_GZ_EXTENSION;
			
			is = new GZIPInputStream(new FileInputStream(sfileName));
		}
		if(is == null) {
			// The message names the stripped base, without either extension.
			throw new FileNotFoundException("Synctex file not found: " + sfileName);
		}
		SynctexScanner scanner = new SynctexScanner(is, sfileName, fileName);
		
		

		// Parse failures are printed and the scanner is still returned.
		if(parse) {
			try {
				scanner.parse();
			} catch (SynctexEOFException e) {
				e.printStackTrace();
			} catch (SynctexErrorException e) {
				e.printStackTrace();
			} catch (SynctexNotOKException e) {
				e.printStackTrace();
			} catch (SynctexBadArgumentException e) {
				e.printStackTrace();
			}
		}
		return scanner;

	}

	
	
	public static void main(String[] args) {
		try {
			
	        String key = "first";
			initSynctexScanner(key, "examples/pdf/simple/simple.pdf");
			
	        int page = 1;
			int h =189, v = 434;
			System.out.println("\nTest editor query...");
			
			LinkedList<SynctexEditorQueryResult> sresults = editorQuery(key, page, h, v);
			if(sresults != null) {
				int count = sresults.size();
				System.out.println("Found " + count + " result(s) for " + h + ":" +  v);
				for(SynctexEditorQueryResult result : sresults) {
					System.out.println("In latex file: " + result.getLatexFileName() + " at line " + result.getLine());
					result.log();
				}
			} else {
				System.out.println("No results...");
			}
			
			String texFileName = "simple.tex";
			int line = 33, column = 0;
			
			System.out.println("\nTest viewer query...");
			LinkedList<SynctexViewerQueryResult> vresults = viewerQuery(key, texFileName, line, column);
			if(vresults != null) {
				int count = vresults.size();
				System.out.println("Found " + count + " result(s) for " + texFileName + " at " + line + ":" + column);
				for(SynctexViewerQueryResult result : vresults) {
					System.out.println(
							"At page " + result.getPage() +
							", location " + result.visibleH() + ":" + result.visibleV() + 
							" - " + result.boxVisibleWidth() + ":" + result.boxVisibleHeight());
					result.log();
				}
			} else {
				System.out.println("No results...");
			}
        	System.out.println();
			updateScanner(key);
			
		
        } catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
