/*
 * Not-OK error; getMessage appends its text to the base, giving "Synctex Exception: not OK...".
 */
package fr.sydemex.codeglimpse.util.synctex.exceptions;

public class SynctexNotOKException extends SynctexException {
  private String message = "not OK...";

  private static final long serialVersionUID = -2832465178605053586L;

  @Override
  public String getMessage() {
    return super.getMessage() + ": " + message;
  }

}
