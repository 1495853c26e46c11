package org.ixvanix.ncli.core;

import org.ixvanix.common.Factory;
import org.ixvanix.common.core.command.ExecutionContext;
import org.ixvanix.common.core.command.Executor;
import org.ixvanix.common.core.command.policy.PolicyRegistry;
import org.ixvanix.common.file.StandardFileHandler;

/**
 * Runs commands on the real file system, asking the user through the given prompter.
 */
public class CommandLineExecutor extends Executor {

  public CommandLineExecutor(final ConsolePrompter prompter) {
    super(new Factory<ExecutionContext>() {
      public ExecutionContext create() {
        return new ExecutionContext(new PolicyRegistry(), prompter, new StandardFileHandler());
      }
    });
  }
}
