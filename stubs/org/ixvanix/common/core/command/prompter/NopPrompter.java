/* Stand-in for the maker's common library: answers yes without asking. */
package org.ixvanix.common.core.command.prompter;

public class NopPrompter implements Prompter {
  public boolean confirm(String question) {
    return true;
  }
}
