/* Stand-in for the maker's common library: asks the user a yes/no question. */
package org.ixvanix.common.core.command.prompter;

public interface Prompter {
  boolean confirm(String question);
}
