/* Stand-in for the maker's common library: a command that an Executor runs. */
package org.ixvanix.common.core.command;

import java.io.IOException;

public interface Command {
  void run(ExecutionContext context) throws IOException;
}
