/*
 * General error; getMessage appends its text to the base, giving "Synctex Exception: Error...".
 */
package fr.sydemex.codeglimpse.util.synctex.exceptions;

public class SynctexErrorException extends SynctexException {
  private String message = "Error...";

  private static final long serialVersionUID = 8854894442199584743L;

  @Override
  public String getMessage() {
    return super.getMessage() + ": " + message;
  }

}
