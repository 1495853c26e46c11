/* Stand-in for the maker's common library: what a command runs with; only the prompter is used. */
package org.ixvanix.common.core.command;

import org.ixvanix.common.core.command.policy.PolicyRegistry;
import org.ixvanix.common.core.command.prompter.Prompter;
import org.ixvanix.common.file.FileHandler;

public class ExecutionContext {
  private final Prompter prompter;

  public ExecutionContext(PolicyRegistry policies, Prompter prompter, FileHandler fileHandler) {
    this.prompter = prompter;
  }

  public Prompter getPrompter() {
    return prompter;
  }
}
