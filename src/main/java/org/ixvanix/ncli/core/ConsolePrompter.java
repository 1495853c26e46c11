package org.ixvanix.ncli.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;

import org.ixvanix.common.core.command.prompter.Prompter;

/**
 * Asks the user on the console; only an answer starting with y is a yes.
 */
public class ConsolePrompter implements Prompter {

  private final PrintStream out;
  private final BufferedReader in;

  public ConsolePrompter(PrintStream out, Reader in) {
    this.out = out;
    this.in = new BufferedReader(in);
  }

  public boolean confirm(String question) {
    out.print(question + " [y/n] ");
    out.flush();
    try {
      String answer = in.readLine();
      return answer != null && answer.trim().toLowerCase().startsWith("y");
    } catch (IOException e) {
      return false;
    }
  }
}
