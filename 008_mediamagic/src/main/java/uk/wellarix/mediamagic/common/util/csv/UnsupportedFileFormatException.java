/*
 * Checked exception for input whose format can't be handled, optionally tied to a source line.
 * Constructors that take a line put "Line n: " in front of the message and record n.
 */
package uk.wellarix.mediamagic.common.util.csv;

public class UnsupportedFileFormatException extends Exception {

  
  private static final long serialVersionUID = 7257091884690170193L;
  /**
   * Stays -1 unless a line-taking constructor set it, so getLine returns -1 when no line is known.
   */
  private int line = -1;

  public UnsupportedFileFormatException() {
  }

  public UnsupportedFileFormatException(int line, Throwable e) {
    super("Line " + line + ": " + e.getMessage(), e);
    this.line = line;
  }

  public UnsupportedFileFormatException(int line, String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
    super("Line " + line + ": " + message, cause, enableSuppression, writableStackTrace);
    this.line = line;
  }

  public UnsupportedFileFormatException(int line, String message, Throwable cause) {
    super("Line " + line + ": " + message, cause);
    this.line = line;
  }

  public UnsupportedFileFormatException(String message) {
    super(message);
  }

  public int getLine() {
    return line;
  }


}
