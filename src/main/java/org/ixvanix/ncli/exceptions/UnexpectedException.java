package org.ixvanix.ncli.exceptions;

/**
 * A failure that ends the command line with its exit code.
 */
public class UnexpectedException extends RuntimeException {

  private final int exitCode;

  public UnexpectedException(int exitCode, String message) {
    super(message);
    this.exitCode = exitCode;
  }

  public int getExitCode() {
    return exitCode;
  }
}
