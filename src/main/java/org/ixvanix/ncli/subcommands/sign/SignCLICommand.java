/*
 * Signs a build dir with two XML signatures, the author signature and then the distributor
 * signature. call picks the profiles file and profile name from profileName or
 * useDefaultCertificate, loads both PKCS12 keys through loadKey, lists the dir's files relative to
 * workingDir, and calls sign twice. The author signature file is written and added to the list
 * before the distributor signature is made, so the distributor signature covers it. workingDir
 * must be set before runCommand, and any exception in loading keys or signing is logged and turns
 * into false.
 */
package org.ixvanix.ncli.subcommands.sign;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignatureProperty;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.ixvanix.common.core.application.InstallPathConfig;
import org.ixvanix.common.util.FileUtil;
import org.ixvanix.common.util.FilenameUtil;
import org.ixvanix.ncli.config.Configuration;
import org.ixvanix.ncli.subcommands.AbstractSubCommand;
import org.ixvanix.ncli.subcommands.packages.NativeProject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Signs the files of the working dir by the XML Digital Signatures for Widgets: the author
 * signature references every file but the signature files and the files that packaging leaves
 * out; the distributor signature references those and the author signature too. The keys come
 * from a profile of a profiles file: the named profile of the file that profiles.path (else
 * default.profiles.path) names, or the profile default of the SDK's certificate profiles.
 */
public class SignCLICommand extends AbstractSubCommand<Boolean> {

  private static final String WIDGETS_DIGSIG = "http://www.w3.org/ns/widgets-digsig#";
  private static final String DSP = "http://www.w3.org/2009/xmldsig-properties";
  private static final String AUTHOR_SIGNATURE_FILE = "author-signature.xml";
  private static final String SIGNATURE_FILE = "signature1.xml";
  // Signature files, and the files that packaging leaves out, by their path in the working dir.
  private static final String UNSIGNED_FILES = "(author-)?signature\\d*\\.xml|\\.manifest\\.tmp|\\.delta\\.lst";

  private String profileName;
  private boolean useDefaultCertificate = false;
  /**
   * getValue reads the file anew on each call, so a changed config.properties takes effect without
   * a new command.
   */
  private Configuration config = new Configuration();

  public void setProfileName(String profileName) {
    this.profileName = profileName;
  }

  public void setUseDefaultCertificate(boolean useDefaultCertificate) {
    this.useDefaultCertificate = useDefaultCertificate;
  }

  @Override
  protected Boolean call() {
    String name = profileName;
    String profilesPath;
    // A non-empty profile name takes priority over the default certificate, and profiles.path wins
    // over default.profiles.path. With neither set, profilesPath stays null and the next check
    // fails.
    if (name != null && !name.isEmpty()) {
      profilesPath = config.getValue("profiles.path");
      if (profilesPath == null) {
        profilesPath = config.getValue("default.profiles.path");
      }
    } else if (useDefaultCertificate) {
      name = "default";
      profilesPath = InstallPathConfig.getSDKPath() + "/tools/certificate/profiles.xml";
    } else {
      progressLog.error("No profile to sign with");
      return false;
    }
    Document profiles = profilesPath == null ? null : NativeProject.getDocument(profilesPath);
    if (profiles == null) {
      progressLog.error("Cannot read the profiles file {}", profilesPath);
      return false;
    }
    Element profile = null;
    NodeList profileList = profiles.getElementsByTagName("profile");
    // There is no break: if several profiles share the name, the last one is used.
    for (int i = 0; i < profileList.getLength(); i++) {
      if (name.equals(((Element) profileList.item(i)).getAttribute("name"))) {
        profile = (Element) profileList.item(i);
      }
    }
    if (profile == null) {
      progressLog.error("Not found profile {} in {}", name, profilesPath);
      return false;
    }
    try {
      // Key paths in the profile are resolved against the profiles file's own directory.
      File profilesDir = new File(profilesPath).getAbsoluteFile().getParentFile();
      // A profile without an author or distributor element gives a null element, and the
      // NullPointerException in loadKey ends in the catch below with false.
      KeyStore.PrivateKeyEntry author = loadKey(profilesDir, (Element) profile.getElementsByTagName("author").item(0));
      KeyStore.PrivateKeyEntry distributor = loadKey(profilesDir, (Element) profile.getElementsByTagName("distributor").item(0));

      List<String> files = new ArrayList<String>();
      for (File file : FileUtil.findFiles(workingDir, ".*", true)) {
        // Paths use forward slashes on every platform because they become reference URIs.
        String path = FilenameUtil.getRelativePath(workingDir.getPath(), file.getPath()).replace(File.separatorChar, '/');
        // The whole relative path must match, so signature1.xml and .delta.lst at the top are
        // skipped while sub/signature1.xml is signed. Directories are skipped as well.
        if (file.isFile() && !path.matches(UNSIGNED_FILES)) {
          files.add(path);
        }
      }
      sign(AUTHOR_SIGNATURE_FILE, "AuthorSignature", "role-author", files, author);
      // This must follow the author signing: the file now exists, and the distributor signature
      // digests it.
      files.add(AUTHOR_SIGNATURE_FILE);
      sign(SIGNATURE_FILE, "DistributorSignature", "role-distributor", files, distributor);
      return true;
    } catch (Exception e) {
      progressLog.error("Failed to sign {}: {}", workingDir, e.toString());
      return false;
    }
  }

  /**
   * The key and certificate of the PKCS12 keystore that the element's key attribute names,
   * relative to the profiles file's dir, opened with its password attribute.
   */
  private KeyStore.PrivateKeyEntry loadKey(File profilesDir, Element element) throws Exception {
    // A missing password attribute gives an empty password.
    char[] password = element.getAttribute("password").toCharArray();
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(new File(profilesDir, element.getAttribute("key")))) {
      keyStore.load(in, password);
    }
    // Only the keystore's first alias is read. An entry that is not a private key entry makes the
    // cast throw, which call reports as a failed signing.
    return (KeyStore.PrivateKeyEntry) keyStore.getEntry(keyStore.aliases().nextElement(),
        new KeyStore.PasswordProtection(password));
  }

  /**
   * Writes fileName into the working dir: a signature of the files and of an Object prop whose
   * signature property names the role.
   */
  private void sign(String fileName, String id, String role, List<String> files,
      KeyStore.PrivateKeyEntry key) throws Exception {
    XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
    DigestMethod sha256 = factory.newDigestMethod(DigestMethod.SHA256, null);
    CanonicalizationMethod c14n = factory.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE_11,
        (C14NMethodParameterSpec) null);
    List<Reference> references = new ArrayList<Reference>();
    for (String file : files) {
      // The three-argument URI constructor percent-encodes the path, so sub/a b.js becomes
      // sub/a%20b.js, a relative reference resolved against the base URI set below.
      references.add(factory.newReference(new URI(null, file, null).toASCIIString(), sha256));
    }
    // The last reference digests the Object with Id prop after inclusive C14N 1.1.
    references.add(factory.newReference("#prop", sha256, Collections.singletonList(
        factory.newTransform(CanonicalizationMethod.INCLUSIVE_11, (TransformParameterSpec) null)), null, null));

    DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
    builderFactory.setNamespaceAware(true);
    Document doc = builderFactory.newDocumentBuilder().newDocument();
    Element roleElement = doc.createElementNS(DSP, "dsp:Role");
    roleElement.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:dsp", DSP);
    roleElement.setAttribute("URI", WIDGETS_DIGSIG + role);
    // The property's Target points at this signature's Id, e.g. #AuthorSignature, so the role is
    // bound to the signature that signs it.
    SignatureProperty property = factory.newSignatureProperty(
        Collections.singletonList(new DOMStructure(roleElement)), "#" + id, "role");
    XMLObject prop = factory.newXMLObject(Collections.singletonList(
        factory.newSignatureProperties(Collections.singletonList(property), null)), "prop", null, null);

    SignedInfo signedInfo = factory.newSignedInfo(c14n,
        factory.newSignatureMethod(SignatureMethod.RSA_SHA256, null), references);
    KeyInfoFactory keyInfoFactory = factory.getKeyInfoFactory();
    X509Certificate certificate = (X509Certificate) key.getCertificate();
    KeyInfo keyInfo = keyInfoFactory.newKeyInfo(Collections.singletonList(
        keyInfoFactory.newX509Data(Collections.singletonList(certificate))));
    // The new document is empty, so the Signature element becomes its root.
    DOMSignContext context = new DOMSignContext(key.getPrivateKey(), doc);
    // File references are dereferenced from the working dir through this base URI.
    context.setBaseURI(workingDir.getAbsoluteFile().toURI().toString());
    factory.newXMLSignature(signedInfo, keyInfo, Collections.singletonList(prop), id, null).sign(context);
    // The identity transform writes the document to the file in the working dir, replacing an
    // earlier file of the same name.
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc),
        new StreamResult(new File(workingDir, fileName)));
  }
}
