/*
 * Void box tagged "void hbox"; it prints itself with an 'h' prefix and goes on to its siblings.
 */
package fr.sydemex.codeglimpse.util.synctex.nodes;

import fr.sydemex.codeglimpse.util.synctex.SynctexScanner;

public class SynctexVoidHBox extends SynctexVoidBox {

	public static final String type = "void hbox";
	
	public SynctexVoidHBox(SynctexScanner scanner) {
		super(scanner);
	}

	/**
	 * There is no child to print, so only the sibling chain is followed after this box's own line.
	 */
	public void display(){

		System.out.println("....h" + tag + "," + line + ":"
							+ horiz + "," + vert + ":" 
							+ width + "," + height + "," + depth);
		if (sibling!= null) sibling.display();

	}

	@Override
	public String type() {
		return SynctexVoidHBox.type;
	}
	
}
