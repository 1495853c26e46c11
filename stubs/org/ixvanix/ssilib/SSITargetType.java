/*
 * Stand-in for the maker's SSI library: one target of structuring, a project of a type (web,
 * native) or the package itself, with its output path and macro runner.
 */
package org.ixvanix.ssilib;

public class SSITargetType {
  final String kind;
  final String type;
  final String outputPath;
  final MacroRunner macroRunner;

  public SSITargetType(String kind, String type, String projectPath, String outputPath, MacroRunner macroRunner) {
    this.kind = kind;
    this.type = type;
    this.outputPath = outputPath;
    this.macroRunner = macroRunner;
  }
}
