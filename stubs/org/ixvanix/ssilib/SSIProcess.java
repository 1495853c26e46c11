/*
 * Stand-in for the maker's SSI library: reads an SSI script,
 * <ssi version="1.0"><structure type="wgt"><copy target="web" from="." to="."/></structure></ssi>,
 * and runs the copies of one structure type. A copy takes, for each target whose type or kind is
 * its target, the tree at from (under the target's output path, or the home path for the package)
 * to outDir/to, keeping files already there. ${name} takes the target's macro value, else the
 * SSIData property.
 */
package org.ixvanix.ssilib;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ixvanix.common.util.FileUtil;
import org.slf4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SSIProcess {
  private static final Pattern MACRO = Pattern.compile("\\$\\{([^}]*)\\}");

  private String homePath;
  private Element script;
  private SSIData data;

  public SSIProcess(String sdkPath) {
  }

  public void setHomePath(String homePath) {
    this.homePath = homePath;
  }

  public boolean analisysPackageScript(File file, SSIData data) {
    return analisysPackageScript(file, data, null);
  }

  /** False when the script can't be read, or version is given and the script's differs. */
  public boolean analisysPackageScript(File file, SSIData data, String version) {
    try {
      Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
      if (version != null && !version.equals(root.getAttribute("version"))) {
        return false;
      }
      script = root;
      this.data = data;
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  public void procStructuring(String type, SSITargetType[] targets, String outDir, Logger log) {
    NodeList structures = script.getElementsByTagName("structure");
    for (int i = 0; i < structures.getLength(); i++) {
      Element structure = (Element) structures.item(i);
      if (!type.equals(structure.getAttribute("type"))) {
        continue;
      }
      NodeList copies = structure.getElementsByTagName("copy");
      for (int j = 0; j < copies.getLength(); j++) {
        Element copy = (Element) copies.item(j);
        String copyTarget = copy.getAttribute("target");
        for (SSITargetType target : targets) {
          if (!copyTarget.equals(target.type) && !copyTarget.equals(target.kind)) {
            continue;
          }
          String base = "package".equals(target.kind) ? homePath : target.outputPath;
          File from = new File(base, expand(copy.getAttribute("from"), target));
          File to = new File(outDir, expand(copy.getAttribute("to"), target));
          log.debug("SSI copy {} to {}", from, to);
          try {
            FileUtil.copyDirectory(from, to);
          } catch (Exception e) {
            log.error("SSI copy of {} failed: {}", from, e.getMessage());
          }
        }
      }
    }
  }

  private String expand(String text, SSITargetType target) {
    Matcher matcher = MACRO.matcher(text);
    StringBuffer result = new StringBuffer();
    while (matcher.find()) {
      String name = matcher.group(1);
      String value = target.macroRunner == null ? null : target.macroRunner.run(name);
      if (value == null) {
        value = data.getProperty(name);
      }
      matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? matcher.group() : value));
    }
    matcher.appendTail(result);
    return result.toString();
  }
}
