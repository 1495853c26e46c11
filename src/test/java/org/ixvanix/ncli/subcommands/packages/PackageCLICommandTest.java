/*
 * Runs PackageCLICommand end to end on web builds in a temporary folder, unzips the .wgt it
 * writes, and checks the entries and that both signatures validate and name the expected signer.
 * setUp points sdk.path at the stub SDK and user.home at an empty folder, so no config.properties
 * exists until sdkKeysProfile writes one. The helpers build the command the way the command line
 * does. The tests cover plain packaging, failures, a named profile, referenced projects and the
 * SSI script path.
 */
package org.ixvanix.ncli.subcommands.packages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Enumeration;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

public class PackageCLICommandTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File out;

  @Before
  public void setUp() throws Exception {
    // sdkKeysProfile copies its keystores from tools/certificate under this path.
    System.setProperty("sdk.path", "stubs/sdk");
    out = tmp.newFolder("out");
    // Configuration reads user.home on every lookup, so each test starts with no profiles setting.
    System.setProperty("user.home", tmp.newFolder("home").getPath());
  }

  static void write(File dir, String path, String text) throws Exception {
    File file = new File(dir, path);
    // Creates missing parent folders, so nested paths such as sub/a b.js or
    // .ncli/config.properties work.
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes("UTF-8"));
  }

  static File webBuild(File dir, String name) throws Exception {
    // Tests expect the package to be named after this name, e.g. Hello gives Hello.wgt.
    write(dir, "config.xml", "<widget xmlns=\"http://www.w3.org/ns/widgets\" id=\"http://x/" + name
        + "\"><name>" + name + "</name></widget>");
    write(dir, "index.html", "<html>" + name + "</html>");
    return dir;
  }

  /** The command as the command line sets it up. */
  private PackageCLICommand command(File buildDir, String profile, String... refs) {
    // Mirrors Main: the project path is the build dir's parent, and references are given as plain
    // paths.
    PackageCLICommand command = new PackageCLICommand();
    command.setWorkingDir(buildDir);
    command.setProjectPath(buildDir.getParent());
    command.setOutputPath(out.getPath());
    command.setProfileName(profile);
    command.setReferencePaths(Arrays.asList(refs));
    return command;
  }

  private PackageCLICommandData pack(File buildDir, String profile, String... refs) {
    return command(buildDir, profile, refs).runCommand();
  }

  /** Unzips the package into a new folder and gives it. */
  private File unzip(String wgtPath) throws Exception {
    // Entries are copied to files under a fresh folder, and parent folders are made as each entry
    // needs them.
    File dir = tmp.newFolder();
    try (ZipFile zip = new ZipFile(wgtPath)) {
      Enumeration<? extends ZipEntry> entries = zip.entries();
      while (entries.hasMoreElements()) {
        ZipEntry entry = entries.nextElement();
        File file = new File(dir, entry.getName());
        file.getParentFile().mkdirs();
        Files.copy(zip.getInputStream(entry), file.toPath());
      }
    }
    return dir;
  }

  static TreeSet<String> files(File dir) throws Exception {
    TreeSet<String> files = new TreeSet<String>();
    for (File file : org.ixvanix.common.util.FileUtil.findFiles(dir, ".*", true)) {
      if (file.isFile()) {
        // Paths are relative to dir, so they compare with expected names like sub/a b.js.
        files.add(dir.toPath().relativize(file.toPath()).toString());
      }
    }
    return files;
  }

  /** The signer's certificate when the signature validates against the files of dir, else null. */
  static X509Certificate signer(File dir, String signatureFile) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    Document doc = factory.newDocumentBuilder().parse(new File(dir, signatureFile));
    // The certificate is the first X509Certificate element in the XML Signature namespace, Base64
    // with possible line breaks, hence the MIME decoder.
    String encoded = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "X509Certificate").item(0).getTextContent();
    X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
        .generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(encoded)));
    DOMValidateContext context = new DOMValidateContext(certificate.getPublicKey(), doc.getDocumentElement());
    // References such as index.html resolve against dir, so validation digests the unzipped files.
    context.setBaseURI(dir.toURI().toString());
    context.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
    // Validation covers both the signature value and every reference digest, so any changed file
    // gives null.
    boolean valid = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context);
    return valid ? certificate : null;
  }

  @Test
  public void packagesSignedWithTheDefaultCertificate() throws Exception {
    File build = webBuild(tmp.newFolder("proj", "build"), "Hello");
    // A space in the path checks that references are encoded and still validate.
    write(build, "sub/a b.js", "var a;");
    // Both of these files are expected to be left out of the package.
    write(build, ".delta.lst", "delta");
    write(build, ".manifest.tmp", "manifest");

    // There is no profile name, so the default certificate is expected to sign.
    PackageCLICommandData data = pack(build, null);

    assertEquals(new File(out, "Hello.wgt").getAbsolutePath(), data.getWgtPath());
    File unzipped = unzip(data.getWgtPath());
    assertEquals(new TreeSet<String>(Arrays.asList("author-signature.xml", "config.xml", "index.html",
        "signature1.xml", "sub/a b.js")), files(unzipped));
    assertEquals("CN=ncli default author", signer(unzipped, "author-signature.xml").getSubjectX500Principal().getName());
    assertEquals("CN=ncli default distributor", signer(unzipped, "signature1.xml").getSubjectX500Principal().getName());

    // Changing one signed file breaks both signatures, since the distributor signature references
    // every file the author signature does.
    write(unzipped, "sub/a b.js", "var b;");
    assertNull(signer(unzipped, "author-signature.xml"));
    assertNull(signer(unzipped, "signature1.xml"));
  }

  @Test
  public void noConfigXmlOrNoProfilesSettingGivesNoPackage() throws Exception {
    File build = tmp.newFolder("proj", "build");
    write(build, "index.html", "<html/>");
    // Without config.xml, no package is made.
    assertNull(pack(build, null));
    webBuild(build, "Hello");
    // With config.xml but no config.properties, the profile mine cannot be found.
    assertNull(pack(build, "mine"));
    assertEquals(0, out.list().length);
  }

  private File sdkKeysProfile(String name) throws Exception {
    File keys = new File(System.getProperty("sdk.path"), "tools/certificate");
    File profiles = tmp.newFolder("keys");
    Files.copy(new File(keys, "author.p12").toPath(), new File(profiles, "a.p12").toPath());
    Files.copy(new File(keys, "distributor.p12").toPath(), new File(profiles, "d.p12").toPath());
    // The roles are swapped against the default certificate, so the signers tell the profile.
    write(profiles, "profiles.xml", "<profiles><profile name=\"" + name + "\"><author key=\"d.p12\" password=\"distributorpass\"/>"
        + "<distributor key=\"a.p12\" password=\"authorpass\"/></profile></profiles>");
    // profiles.path points at the copied profiles file, and the key paths are relative to its dir.
    write(new File(System.getProperty("user.home")), ".ncli/config.properties",
        "profiles.path=" + new File(profiles, "profiles.xml").getPath());
    return profiles;
  }

  @Test
  public void signsWithTheNamedProfile() throws Exception {
    File build = webBuild(tmp.newFolder("proj", "build"), "Hello");
    sdkKeysProfile("mine");

    File unzipped = unzip(pack(build, "mine").getWgtPath());
    // The swapped subjects show that the named profile was used rather than the default
    // certificate.
    assertEquals("CN=ncli default distributor", signer(unzipped, "author-signature.xml").getSubjectX500Principal().getName());
    assertEquals("CN=ncli default author", signer(unzipped, "signature1.xml").getSubjectX500Principal().getName());

    // Removes the signature files from the build dir. With the unknown profile, the package is
    // then expected to hold only the two web files, unsigned.
    new File(build, "author-signature.xml").delete();
    new File(build, "signature1.xml").delete();
    assertEquals(new TreeSet<String>(Arrays.asList("config.xml", "index.html")),
        files(unzip(pack(build, "unknown").getWgtPath())));
  }

  @Test
  public void packagesReferencedProjectsTogether() throws Exception {
    File build = webBuild(tmp.newFolder("proj", "build"), "Main");
    File ref1 = webBuild(tmp.newFolder("ref1"), "Ref1");
    write(ref1, "css/style.css", "body {}");
    File ref2 = tmp.newFolder("ref2");
    // ref2 has no config.xml. ref1's config.xml names Ref1, but the package's config.xml must keep
    // Main, because the build dir's files win.
    write(ref2, "lib.js", "var lib;");

    File unzipped = unzip(pack(build, null, ref1.getPath(), ref2.getPath()).getWgtPath());
    assertEquals(new TreeSet<String>(Arrays.asList("author-signature.xml", "config.xml", "css/style.css",
        "index.html", "lib.js", "signature1.xml")), files(unzipped));
    assertTrue(new String(Files.readAllBytes(new File(unzipped, "config.xml").toPath()), "UTF-8").contains("Main"));
    assertTrue(signer(unzipped, "signature1.xml") != null);

    // A reference that is not a directory fails the whole packaging.
    assertNull(pack(build, null, new File(tmp.getRoot(), "missing").getPath()));
  }

  private File ssi(File build, String... refs) throws Exception {
    // Always signs with profile mine, so callers must run sdkKeysProfile first.
    return unzip(command(build, "mine", refs).processSSI().getWgtPath());
  }

  @Test
  public void packagesThroughTheSSIScript() throws Exception {
    sdkKeysProfile("mine");
    File project = webBuild(tmp.newFolder("web"), "WebApp");
    write(project, ".tproject", "");
    // The build dir lives inside the web project, which has both .tproject and config.xml.
    File build = webBuild(new File(project, ".buildResult"), "WebApp");
    write(build, ".manifest.tmp", "manifest");
    File nativeProject = tmp.newFolder("native");
    write(nativeProject, ".cproject", NativeProjectTest.CPROJECT);
    write(nativeProject, "manifest.xml", "<manifest xmlns=\"http://tizen.org/ns/packages\" package=\"org.ex.nat\"/>");
    write(nativeProject, "Debug/natapp", "binary");

    // The native reference is the Debug dir. Its binary is expected under native/<package name>,
    // and .manifest.tmp is left out.
    File unzipped = ssi(build, new File(nativeProject, "Debug").getPath());
    assertEquals(new TreeSet<String>(Arrays.asList("author-signature.xml", "config.xml", "index.html",
        "native/org.ex.nat/natapp", "signature1.xml")), files(unzipped));
    assertTrue(signer(unzipped, "signature1.xml") != null);

    // An SSI.xml in the project's Build dir is expected to steer the layout: with version 2.0,
    // index.html stays at the root, and with version 1.0 it lands in own.
    write(project, "Build/SSI.xml", "<ssi version=\"2.0\"><structure type=\"wgt\"><copy target=\"web\" from=\".\" to=\"v2\"/></structure></ssi>");
    assertTrue(new File(ssi(build), "index.html").exists());
    write(project, "Build/SSI.xml", "<ssi version=\"1.0\"><structure type=\"wgt\"><copy target=\"web\" from=\".\" to=\"own\"/></structure></ssi>");
    assertTrue(new File(ssi(build), "own/index.html").exists());
  }
}
