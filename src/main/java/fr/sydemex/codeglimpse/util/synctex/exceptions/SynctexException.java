/*
 * Abstract root of the Synctex checked exceptions; getMessage returns fixed text that each
 * subclass extends with its own suffix.
 */
package fr.sydemex.codeglimpse.util.synctex.exceptions;

public abstract class SynctexException extends Exception {
  private String message = "Synctex Exception";

  private static final long serialVersionUID = 1185001333671778542L;

  @Override
  public String getMessage() {
    return message;
  }

}
