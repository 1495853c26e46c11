/*
 * Parses the arguments of the package subcommand and sets up a PackageCLICommand with the build
 * dir, its parent as the project path, the output path and absolute reference paths. It then runs
 * plain or SSI packaging and prints the package path. A failure ends the process with a nonzero
 * exit code.
 */
package org.ixvanix.ncli;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.ixvanix.ncli.exceptions.UnexpectedException;
import org.ixvanix.ncli.subcommands.packages.PackageCLICommand;
import org.ixvanix.ncli.subcommands.packages.PackageCLICommandData;

/**
 * The command line: ncli package [-s profile] [-r ref dir]... [-o output dir] [--ssi] [--] build dir
 */
public class Main {

  private static final String USAGE =
      "Usage: ncli package [-s <profile>] [-r <ref dir>]... [-o <output dir>] [--ssi] [--] <build dir>";

  public static void main(String[] args) {
    PackageCLICommand command = new PackageCLICommand();
    List<String> refPaths = new ArrayList<String>();
    String outputPath = System.getProperty("user.dir");
    String buildDir = null;
    boolean ssi = false;
    // Index 0 is the subcommand, which is checked after the loop. An option missing its value
    // falls through and is taken as the build dir, and a later positional argument replaces an
    // earlier one.
    for (int i = 1; i < args.length; i++) {
      boolean hasValue = i + 1 < args.length;
      if ("-s".equals(args[i]) && hasValue) {
        command.setProfileName(args[++i]);
      } else if ("-r".equals(args[i]) && hasValue) {
        refPaths.add(new File(args[++i]).getAbsolutePath());
      } else if ("-o".equals(args[i]) && hasValue) {
        outputPath = args[++i];
      } else if ("--ssi".equals(args[i])) {
        ssi = true;
      } else if (!"--".equals(args[i])) {
        buildDir = args[i];
      }
    }
    if (args.length == 0 || !"package".equals(args[0]) || buildDir == null) {
      System.err.println(USAGE);
      System.exit(1);
    }

    // With a build dir of proj/build, the project path becomes the absolute proj.
    File workingDir = new File(buildDir).getAbsoluteFile();
    command.setWorkingDir(workingDir);
    command.setProjectPath(workingDir.getParent());
    command.setOutputPath(outputPath);
    command.setReferencePaths(refPaths);
    try {
      PackageCLICommandData data = ssi ? command.processSSI() : command.runCommand();
      // System.exit does not return, so a null result never reaches the print.
      if (data == null) {
        System.exit(1);
      }
      System.out.println(data.getWgtPath());
    } catch (UnexpectedException e) {
      System.err.println(e.getMessage());
      System.exit(e.getExitCode());
    }
  }
}
