package org.ixvanix.ncli.subcommands;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A subcommand runs in a working directory and gives a result of type T.
 */
public abstract class AbstractSubCommand<T> {

  protected final Logger log = LoggerFactory.getLogger(getClass());
  protected final Logger progressLog = LoggerFactory.getLogger("progress");

  protected File workingDir;

  public void setWorkingDir(File workingDir) {
    this.workingDir = workingDir;
  }

  public T runCommand() {
    return call();
  }

  protected abstract T call();
}
