/*
 * Checks NativeProject's queries on project files written into a temporary folder: the .cproject
 * target IDs per configuration, native detection, the .project name, and the manifest's package,
 * version, artifact and app ids per application kind.
 */
package org.ixvanix.ncli.subcommands.packages;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

public class NativeProjectTest {

  /**
   * Two configurations, Debug and Release, each with one target ID in the compiler option.
   * PackageCLICommandTest reuses it as a native project's .cproject.
   */
  static final String CPROJECT = "<cproject><configuration name=\"Debug\"><tool><option superClass=\"sbi.gnu.cpp.compiler.option\">"
      + "<listOptionValue value=\"mobile-6.0-emulator.llvm.i586\"/></option></tool></configuration><configuration name=\"Release\">"
      + "<tool><option superClass=\"sbi.gnu.cpp.compiler.option\"><listOptionValue value=\"mobile-6.0-device.gcc.armel\"/>"
      + "</option></tool></configuration></cproject>";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Writes the file into the temporary root, overwriting an earlier one of that name, and parses
   * it back.
   */
  private Document read(String name, String text) throws Exception {
    PackageCLICommandTest.write(tmp.getRoot(), name, text);
    return NativeProject.getDocument(new File(tmp.getRoot(), name).getPath());
  }

  private Document manifest(String applications) throws Exception {
    return read("manifest.xml", "<manifest xmlns=\"http://tizen.org/ns/packages\" package=\"org.ex.nat\" version=\"1.2.3\">"
        + applications + "</manifest>");
  }

  @Test
  public void answersTheQueriesOfProjectFiles() throws Exception {
    // Order matters here: the folder has no .cproject yet, and the read on the next line creates
    // it, which makes the later isNativeProject check true.
    assertFalse(NativeProject.isNativeProject(tmp.getRoot().getPath()));
    assertEquals("mobile-6.0-device.gcc.armel", NativeProject.getTargetID(read(".cproject", CPROJECT), "Release"));
    // A configuration name absent from .cproject gives null.
    assertNull(NativeProject.getTargetID(read(".cproject", CPROJECT), "Build"));
    assertTrue(NativeProject.isNativeProject(tmp.getRoot().getPath()));
    assertEquals("NatApp", NativeProject.getProjectName(read(".project", "<projectDescription><name>NatApp</name></projectDescription>")));

    // One application of each of the four kinds, with the UI one marked dotnet, so the test
    // expects the project not to be standalone.
    Document doc = manifest("<ui-application appid=\"org.ex.ui\" exec=\"natapp\" type=\"dotnet\"/>"
        + "<service-application appid=\"org.ex.svc\"/><watch-application appid=\"org.ex.watch\"/>"
        + "<widget-application appid=\"org.ex.widget\"/>");
    assertEquals("org.ex.nat", NativeProject.getPackageName(doc));
    assertEquals("1.2.3", NativeProject.getVersion(doc));
    assertEquals("natapp", NativeProject.getArtifactName(doc));
    assertArrayEquals(new String[] { "org.ex.ui" }, NativeProject.getUIAppIdList(doc));
    assertArrayEquals(new String[] { "org.ex.svc" }, NativeProject.getServiceAppIdList(doc));
    assertArrayEquals(new String[] { "org.ex.watch" }, NativeProject.getWatchAppIdList(doc));
    assertArrayEquals(new String[] { "org.ex.widget" }, NativeProject.getWidgetAppIdList(doc));
    assertTrue(NativeProject.isDotnetApplication(doc));
    assertFalse(NativeProject.isStandalone(doc));

    // A lone capp UI application is expected to count as standalone and not dotnet.
    Document single = manifest("<ui-application appid=\"org.ex.ui\" type=\"capp\"/>");
    assertTrue(NativeProject.isStandalone(single));
    assertFalse(NativeProject.isDotnetApplication(single));
  }
}
