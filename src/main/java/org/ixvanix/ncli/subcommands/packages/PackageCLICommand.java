/*
 * Builds a .wgt package for a web project in one of two ways. call() locates config.xml, reads the
 * project name, and then either hands the reference projects to PackageWebMultiCommand or signs
 * the working directory and zips its filtered files into outputPath/<name>.wgt. processSSI()
 * collects project data and loads an SSI script from the project or the SDK. It then structures
 * the project and any reference projects into a temporary directory, signs and zips that
 * directory, and deletes it. Both routes record the package path in the shared data object;
 * projectPath, outputPath, the profile name and reference paths are set through setters before
 * running.
 */
package org.ixvanix.ncli.subcommands.packages;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.osgi.util.NLS;
import org.ixvanix.common.Factory;
import org.ixvanix.common.FactoryWithArgument;
import org.ixvanix.common.builder.Resource;
import org.ixvanix.common.builder.ResourceLayer;
import org.ixvanix.common.core.application.InstallPathConfig;
import org.ixvanix.common.core.command.Command;
import org.ixvanix.common.core.command.ExecutionContext;
import org.ixvanix.common.core.command.Executor;
import org.ixvanix.common.core.command.policy.PolicyRegistry;
import org.ixvanix.common.core.command.prompter.NopPrompter;
import org.ixvanix.common.core.command.zip.ZipCommand;
import org.ixvanix.common.file.FileHandler;
import org.ixvanix.common.file.Filter;
import org.ixvanix.common.file.SimpleFileFilter;
import org.ixvanix.common.file.StandardFileHandler;
import org.ixvanix.common.file.VirtualFileHandler;
import org.ixvanix.common.file.filter.WildCardFilterFactory;
import org.ixvanix.common.util.CollectionUtil;
import org.ixvanix.common.util.FileUtil;
import org.ixvanix.common.util.FilenameUtil;
import org.ixvanix.common.util.IOUtil;
import org.ixvanix.ncli.config.Configuration;
import org.ixvanix.ncli.core.CommandLineExecutor;
import org.ixvanix.ncli.core.ConsolePrompter;
import org.ixvanix.ncli.exceptions.UnexpectedException;
import org.ixvanix.ncli.ide.messages.TizenCLIMessages;
import org.ixvanix.ncli.subcommands.AbstractSubCommand;
import org.ixvanix.ncli.subcommands.sign.SignCLICommand;
import org.ixvanix.ncli.util.DirectoryUtil;
import org.ixvanix.ssilib.SSIData;
import org.ixvanix.ssilib.SSIProcess;
import org.ixvanix.ssilib.SSITargetType;
import org.w3c.dom.Document;

/**
 * The PackageCLICommand class packages resources into a single package
 * file. A package is compressed file that has a wgt file extension.
 * 
 * It holds the options common to packaging and can also package
 * a project, together with its referenced projects, through SSI.
 */
public class PackageCLICommand extends
                               AbstractSubCommand<PackageCLICommandData> {

  /**
   * Backs exists and isValidRoot and is handed to the ExecutionContext used when zipping collected
   * resources.
   */
  protected FileHandler fileHandler = new StandardFileHandler();
  
  protected String projectPath;
  protected String projectName;

  /**
   * Directory that receives <projectName>.wgt; both packaging routes concatenate it directly with
   * the file name.
   */
  protected String outputPath = null;

  protected static final String TIZEN_WEB_CONFIG_FILE = "config.xml";
  protected static final String SIGNATURE_FILE = "signature1.xml";
  protected static final String AUTHOR_SIGNATURE_FILE = "author-signature.xml";
  protected static final String BUILD_RESULT_DIR = ".buildResult";

  /**
   * Result returned by both routes; only the wgt path is set on it in this class.
   */
  protected PackageCLICommandData data = new PackageCLICommandData();

  /**
   * Its include and exclude patterns are cleared and refilled on every getResources call, so they
   * reflect only the most recent call.
   */
  protected SimpleFileFilter filter = new SimpleFileFilter(true);
  /**
   * Turns each wildcard pattern string into a Filter for the file filter.
   */
  protected FactoryWithArgument<Filter, String> filterFactory = new WildCardFilterFactory();
  
  protected static final String RESOURCE_LAYER_START = "start";

  private String profilesPath;
  private String profileName;
  private Configuration config;
  private String configPath;
  private Document configDoc;
  /**
   * When non-empty, call delegates to the multi-project command and processSSI builds a
   * multi-target structure; null or empty means a single project.
   */
  private List<String> refPaths = null;

  /**
   * Chooses the web_widget structure over wgt in single-project SSI packaging; starts false.
   */
  private boolean isWebWidget = false;
  
  public PackageCLICommand() {
    // Created eagerly so call can read the profiles path settings.
    config = new Configuration();
  }

  private boolean isNativeProject(String targetPath) {
    // targetPath is a file inside the project, so its parent is the project directory; for example
    // /ws/app/config.xml checks /ws/app. A path with no parent throws.
    String projPath = new File(targetPath).getParent();
    if (projPath == null) {
      throw new UnexpectedException(2,
          "Failed to check whether the project type is native.");
    }

    return NativeProject.isNativeProject(projPath);
  }

  private boolean isWebProject(String targetPath) {
    String projPath = new File(targetPath).getParent();
    if (projPath == null) {
      throw new UnexpectedException(2,
          "Failed to check whether the project is web.");
    }

    // Both markers are checked with exists(), so a directory with either name also passes.
    File projFile = new File(projPath);

    // Check if the .tproject file exists under the project
    if (!new File(projFile, ".tproject").exists()) {
      return false;
    }

    // Check if config.xml is exist under the project
    if (!new File(projFile, TIZEN_WEB_CONFIG_FILE).exists()) {
      return false;
    }

    return true;
  }

  @Override
  protected PackageCLICommandData call() {
    String fileName;
    log.debug("Base project directory: {}", projectPath);

    // Only direct children are searched: the working directory first, then the project path as a
    // fallback.
    configPath = findAndGetFileName(workingDir, TIZEN_WEB_CONFIG_FILE);
    if (configPath == null) {
      configPath = findAndGetFileName(new File(projectPath), TIZEN_WEB_CONFIG_FILE);
    }
    if (configPath != null) {
      try {
        configDoc = NativeProject.getDocument(configPath);
        // A null document means config.xml could not be parsed.
        if (configDoc == null) {
          progressLog.error("Error config file is not exist");
          return null;
        }
        projectName = WebProject.getProjectName(configDoc);
        if (projectName == null) {
          progressLog.error("Error occured during getting project name from config file");
          return null;
        }
      } catch (Exception e) {
        progressLog.error("Error occured during getting project config file", e.getMessage());
        return null;
      }
    } else {
      progressLog.error(String.format("Not found tizen web project in %s", projectPath));
      return null;
    }

    // With reference projects, the result of the multi-project command is returned as is, and the
    // signing and zipping below are skipped.
    if (refPaths != null && !refPaths.isEmpty()) {
      PackageWebMultiCommand cmd = new PackageWebMultiCommand();
      cmd.setWorkingDir(workingDir);
      cmd.setProfileName(profileName);
      cmd.setReferencePaths(refPaths);
      cmd.setOutputPath(outputPath);
      return cmd.runCommand();
    } else {
      SignCLICommand signCmd = new SignCLICommand();
      signCmd.setWorkingDir(workingDir);
      // A named profile needs a profiles path from configuration, read from profiles.path and then
      // default.profiles.path. Without a profile name, signing uses the default certificate
      // instead.
      if (profileName != null && !profileName.isEmpty()) {
	  profilesPath = config.getValue("profiles.path");
          if (profilesPath == null) {
              profilesPath = config.getValue("default.profiles.path");
          }

          if (profilesPath == null
                  || profilesPath.isEmpty()) {
              log.error(String.format("The path of '%s' does not exist. Update 'tizen cli-config -g %s='valid path'.",
                      "profiles.path",
                      "profiles.path"));
              progressLog.error(String.format("The path of '%s' does not exist. Update 'tizen cli-config -g %s='valid path'.",
                      "profiles.path",
                      "profiles.path"));
              return null;
          }
	      signCmd.setProfileName(profileName);
      } else {
	      signCmd.setUseDefaultCertificate(true);
      }
      // Signing runs in the working directory before resources are collected, so files it writes
      // there are picked up by getResources. A missing signature file below only logs a warning.
      signCmd.runCommand();

      fileName = findAndGetFileName(workingDir, SIGNATURE_FILE);
      if (fileName == null) {
        progressLog.info("Warning: Not found tizen signature file");
      }

      fileName = findAndGetFileName(workingDir, AUTHOR_SIGNATURE_FILE);
      if (fileName == null) {
        progressLog.info("Warning: Not found tizen author signature file");
      }

      String[] excludes = getDefaultExcludes();
      log.debug("Excludes File Pattern: {}", CollectionUtil.toString(excludes));
      progressLog.info("Excludes File Pattern: {}", CollectionUtil.toString(excludes));
      ResourceLayer startLayer = new ResourceLayer(RESOURCE_LAYER_START, new VirtualFileHandler());

      Resource[] resources = null;
      try {
	      // No include patterns are passed, so only the default excludes narrow the file set.
	      resources = getResources(workingDir.getAbsolutePath(), startLayer, null, excludes);
      } catch (IOException e) {
	      log.error("Error occured during reading resource", e.getMessage());
	      return null;
      }

      // For example, outputPath /out and projectName app give /out/app.wgt.
      File outputFile = new File(outputPath + File.separator + projectName + ".wgt");
      data.setWgtPath(outputFile.getAbsolutePath());
      log.debug("Widget path: {}", outputFile.getAbsolutePath());

      try {
	      // An existing package is deleted first; if the delete fails, this is only logged and
	      // zipping still proceeds.
	      if (outputFile.exists()) {
	        if (!outputFile.delete()) {
	          log.error("Unable to delete");
	        }
	      }
      } catch (Exception e) {
	      log.error("Error occured during delete", e.getMessage());
	      return null;
      }

      zipFiles(outputFile.getAbsolutePath(), workingDir.getAbsolutePath(), resources);

      return data;
    }
  }


  /**
   * True only when profilesPath is set and names an existing file or directory; otherwise logs
   * which of the two conditions failed.
   */
  private boolean validateProfilesPath() {
    boolean result = false;
	    
    if (profilesPath != null) {
      File profiles = new File(profilesPath);
      if (profiles.exists())
        result = true;
      else
          progressLog.info(NLS.bind(TizenCLIMessages.SIGN_NO_PROFILES, profilesPath));
    } else {
        progressLog.info(TizenCLIMessages.SIGN_NO_CONFIG_PROFILES);
	}
	    
    return result;
  }
   
  public void setOutputPath(String outputPath) {
    this.outputPath = outputPath;
  }

  public String getOutputPath() {
    return outputPath;
  }

  public void setProfileName(String profile) {
    profileName = profile;
  }

  public void setReferencePaths(List<String> refPaths) {
      this.refPaths = refPaths;
  }

  public List<String> getReferencePaths() {
      return refPaths;
  }

  private String findAndGetFileName(File baseDir, String fileName) {
    // listFiles returns null when baseDir is not a directory or cannot be read, and that case
    // returns null. Subdirectories are not searched, and a match must be a regular file with
    // exactly this name.
    File[] filesAndDirs = baseDir.listFiles();

    if (null == filesAndDirs) { // No files found in a directory 
      return null;
    }

    for (File file : filesAndDirs) {
      String name = file.getName();
      if (name.equals(fileName) && file.isFile()) {
        return file.getAbsolutePath();
      }
    }

    return null;
  }

  /**
   * Turns every file found under baseDir that passes the filter into a Resource in the given
   * layer. The base directory itself bypasses the filter, directories are kept without contents,
   * and the filter sees paths relative to baseDir.
   */
  private Resource[] getResources(final String baseDir,
                                  ResourceLayer resourceLayer,
                                  final String[] includes,
                                  final String[] excludes) throws IOException {
    List<File> files = FileUtil.findFiles(new File(baseDir), ".*", true);

    List<Resource> resources = new ArrayList<Resource>();
    Resource resource;
    InputStream is = null;

    FileHandler fh = resourceLayer.getFileHandler();

    // Patterns are replaced on each call, so excludes from an earlier call do not carry over.
    setIncludes(includes);
    setExcludes(excludes);

    for (File file : files) {
      final String filePath = file.getPath();
      if (FilenameUtil.equals(filePath, baseDir) == false && 
	  filter.accept(baseDir, FilenameUtil.getRelativePath(baseDir, filePath)) == false) {
	log.debug("Ignore File: {}", filePath);
	progressLog.info("Ignore File: {}", filePath);
	continue;
      }
      
      resource = new Resource(resourceLayer, filePath);
      // A file's parent directory, or the directory itself, is created in the layer's file handler
      // if it is absent there.
      String dir = null;
      if (file.isFile()) {
	dir = file.getParent();
      } else {
	dir = filePath;
      }

      if (fh.is(dir, FileHandler.Attribute.EXISTS) == false) {
	fh.makeDirectory(dir, true);
      }

      // The stream is closed as soon as setContents returns, so at most one source file is open
      // per iteration.
      try {
	if (file.isFile()) {
	  is = new FileInputStream(file);
	  resource.setContents(is);
	}
	resources.add(resource);
      } finally {
	IOUtil.tryClose(is);
      }
    }

    return resources.toArray(new Resource[resources.size()]);
  }

  /**
   * A null array leaves the filter with no include patterns; otherwise each pattern is converted
   * through filterFactory and appended.
   */
  public void setIncludes(String[] includes) {
    this.filter.clearIncludes();
    if (null == includes) {
      return;
    }
    for (String include : includes) {
      this.filter.addIncludes(filterFactory.create(include));
    }
  }

  /**
   * Same as setIncludes, applied to exclude patterns.
   */
  public void setExcludes(String[] excludes) {
    this.filter.clearExcludes();
    if (null == excludes) {
      return;
    }
    for (String exclude : excludes) {
      this.filter.addExcludes(filterFactory.create(exclude));
    }
  }

  private void zipFiles(String wgtPath, String baseDir, Resource[] resources) {
    ZipCommand command = new ZipCommand(baseDir, 
					resources, 
					wgtPath);

    // The factory builds an ExecutionContext with a no-op prompter and this class's fileHandler
    // for the zip command.
    Executor executor = new Executor(new Factory<ExecutionContext>() {
	public ExecutionContext create() {
	  return new ExecutionContext(new PolicyRegistry(), new NopPrompter(), fileHandler);
	}
      });

    executor.execute(new Command[] {command});
  }

  protected boolean exists(String path) throws IOException {
    return fileHandler.is(path, FileHandler.Attribute.EXISTS);
  }
  
  /**
   * A path counts as a project root when a .project file exists directly under it.
   */
  protected boolean isValidRoot(String path) throws IOException {
    String projectFilePath = FilenameUtil.addTailingPath(path, ".project");
    return fileHandler.is(projectFilePath, FileHandler.Attribute.EXISTS);
  }
  
  /**
   * Intermediate files that call leaves out of the package; subclasses may override to add
   * patterns.
   */
  protected String[] getDefaultExcludes() {
    return new String [] {
      ".manifest.tmp",
      ".delta.lst"
    };
  }

  /**
   * Zips with no explicit resource list, leaving the choice of files to ZipCommand.
   */
  protected void zipFiles(String wgtPath, String baseDir) {
    zipFiles(wgtPath, baseDir, null);
  }

  /**
   * The method gets project data. 
   * @param workingDir working directory
   * @param projectPath tizen project absolute path
   * @return project data
   */
  public PackageData getSSIData(String workingDir, String projectPath) {
      // Checks native first through .cproject, so a directory with both native and web markers is
      // treated as native; null when neither test matches.
      if (NativeProject.isNativeProject(projectPath)) {
          return PackageNativeCLICommand.getEnv(workingDir, projectPath, log);
      } else if (PackageProject.isWebProject(projectPath)) {
          return PackageProject.getWebSSIData(workingDir, projectPath, log);
      }
      return null;
  }

  /**
   * The method runs packaging with SSI: it structures the project
   * (and its referenced projects) into a temporary directory, signs it
   * and zips it into the output wgt file.
   * @return the package data, or null when the project is not found or no temporary directory can be made
   */
  public PackageCLICommandData processSSI() {
      String sdkPath = InstallPathConfig.getSDKPath();
      SSIProcess ssi = new SSIProcess(sdkPath);
      PackageData packageData = getSSIData(workingDir.toString(), projectPath);
      if (packageData == null) {
          progressLog.error(String.format("Not found tizen project in %s", projectPath));
          return null;
      }

      SSIData ssiData = new SSIData();
      // These properties hand the SDK location, project location, app identity, build
      // configuration, architecture and output directory to the SSI script.
      ssiData.putProperty("sdk.path", sdkPath);
      ssiData.putProperty("project.path", projectPath);
      ssiData.putProperty("app.id", packageData.getAppId());
      ssiData.putProperty("app.type", packageData.getProjType());
      ssiData.putProperty("build.config", packageData.getSbiConfig());
      ssiData.putProperty("build.arch", packageData.getArchitecture());
      ssiData.putProperty("project.output.path", workingDir.toString());

      boolean result = false;
      // A project-local Build/SSI.xml is tried first with version 1.0. If it is missing or its
      // analysis fails, the SDK's common script is tried, and the home path is set to whichever
      // script succeeded.
      File ssiConfFile = new File(projectPath, "Build/SSI.xml");
      if (ssiConfFile.exists()) {
          result = ssi.analisysPackageScript(ssiConfFile, ssiData, "1.0");
          if (result) {
              ssi.setHomePath(projectPath + "/Build");
          }
      }
      if (!result) {
          ssiConfFile = new File(sdkPath, "tools/ide/resources/common/Build/SSI.xml");
          if (ssiConfFile.exists()) {
              result = ssi.analisysPackageScript(ssiConfFile, ssiData);
              if (result) {
                  ssi.setHomePath(sdkPath + "/tools/ide/resources/common/Build");
              }
          }
      }
      File tempFile = null;
      try {
          tempFile = DirectoryUtil.createTempDirectory();
      } catch (IOException e) {
          e.printStackTrace();
          return null;
      }

      // web_widget, wgt, hybrid, hybrid2
      if (refPaths != null && !refPaths.isEmpty()) {
          int nativeCnt = 0;
          int webCnt = 0;
          List<SSITargetType> targets = new ArrayList<SSITargetType>();
          targets.add(new SSITargetType("project", "web", projectPath, 
                  workingDir.toString(), new PackageProject.MacroRunner(packageData)));
          for (String target : refPaths) {
              PackageData targetData = getSSIData(target, new File(target).getParent());
              if (targetData != null) {
                  if (isNativeProject(target)) {
                      targets.add(new SSITargetType("project", "native", null, 
                              target, new PackageProject.MacroRunner(targetData)));
                      nativeCnt++;
                  } else if (isWebProject(target)) {
                      targets.add(new SSITargetType("project", "web", null, 
                              target, new PackageProject.MacroRunner(targetData)));
                      webCnt++;
                  }
              }
          }
          // The package target always comes last in the target list.
          targets.add(new SSITargetType("package", "", null, null, null));
          // Both native and web references give hybrid2, native only gives hybrid, and web only
          // gives web_widget. For example, one native and no web reference gives hybrid; with none
          // recognized, no structuring runs.
          if (webCnt > 0 && nativeCnt > 0) {
              ssi.procStructuring("hybrid2", targets.toArray(new SSITargetType[targets.size()]),
                      tempFile.toString(), log);
          } else if (nativeCnt > 0) {
              ssi.procStructuring("hybrid", targets.toArray(new SSITargetType[targets.size()]),
                      tempFile.toString(), log);
          } else if (webCnt > 0) {
              ssi.procStructuring("web_widget", targets.toArray(new SSITargetType[targets.size()]),
                      tempFile.toString(), log);
          }
      } else {
          if (isWebWidget) {
              ssi.procStructuring("web_widget", new SSITargetType[] {
                  new SSITargetType("project", "web", projectPath, 
                          workingDir.toString(), new PackageProject.MacroRunner(packageData))
              }, tempFile.toString(), log);
          } else {
              ssi.procStructuring("wgt", new SSITargetType[] {
                  new SSITargetType("project", "web", projectPath, 
                          workingDir.toString(), new PackageProject.MacroRunner(packageData))
              }, tempFile.toString(), log);
          }
      }
      
      // .manifest.tmp is removed before and after signing, and the zip also excludes it, so it
      // never reaches the package.
      File tmp = new File(tempFile, ".manifest.tmp");
      try {
          if (tmp.exists()) {
              if (!tmp.delete()) {
                  log.error("Unable to delete");
              }
          }
      } catch (Exception e) {
          e.printStackTrace();
      }
      
      SignCLICommand signCmd = new SignCLICommand();
      // Signing works on the structured temporary directory, not on the working directory.
      signCmd.setWorkingDir(tempFile);
      signCmd.setProfileName(profileName);
      signCmd.runCommand();
      
      try {
          if (tmp.exists()) {
              tmp.delete();
          }
      } catch (Exception e) {
          e.printStackTrace();
      }
      Executor executor = new CommandLineExecutor(
              new ConsolePrompter(System.out, new InputStreamReader(System.in)));
      
      // If call() did not run first, the name is read from config.xml in the working directory.
      if (projectName == null) {
          projectName = WebProject.getProjectName(NativeProject.getDocument(
                  findAndGetFileName(workingDir, TIZEN_WEB_CONFIG_FILE)));
      }
      File outFile = new File(outputPath + File.separator
              + projectName + ".wgt");
      data.setWgtPath(outFile.getAbsolutePath());
      // An existing package is replaced; the result of the delete is not checked.
      if (outFile.exists()) {
          outFile.delete();
      }
      ZipCommand zipCmd = new ZipCommand(tempFile.toString(), outFile.toString());
      zipCmd.setExcludes(new String[] { ".manifest.tmp" });
      executor.execute(new Command[] { zipCmd });
      // The temporary directory is removed only after the zip command has run.
      DirectoryUtil.deleteDirectory(tempFile);
      return data;
  }

  public void setProjectPath(String projectPath) {
      this.projectPath = projectPath;
  }

}
