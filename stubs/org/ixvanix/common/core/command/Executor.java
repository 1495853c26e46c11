/* Stand-in for the maker's common library: runs commands in order in a fresh context. */
package org.ixvanix.common.core.command;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.ixvanix.common.Factory;

public class Executor {
  private final Factory<ExecutionContext> contextFactory;

  public Executor(Factory<ExecutionContext> contextFactory) {
    this.contextFactory = contextFactory;
  }

  public void execute(Command[] commands) {
    ExecutionContext context = contextFactory.create();
    try {
      for (Command command : commands) {
        command.run(context);
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
