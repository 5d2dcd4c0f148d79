/*
 * Bad-argument error; getMessage appends its text to the base, giving "Synctex Exception: bad
 * argument.".
 */
package fr.sydemex.codeglimpse.util.synctex.exceptions;

public class SynctexBadArgumentException extends SynctexException {
  private String message = "bad argument.";

  private static final long serialVersionUID = -3474748641739083090L;

  @Override
  public String getMessage() {
    return super.getMessage() + ": " + message;
  }

}
