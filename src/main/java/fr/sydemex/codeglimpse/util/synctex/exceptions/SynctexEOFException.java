/*
 * End-of-input error; getMessage appends its text to the base, giving "Synctex Exception: reached
 * EOF.".
 */
package fr.sydemex.codeglimpse.util.synctex.exceptions;

public class SynctexEOFException extends SynctexException {
  private String message = "reached EOF.";

  private static final long serialVersionUID = -3474748641739083090L;

  @Override
  public String getMessage() {
    return super.getMessage() + ": " + message;
  }

}
