/*
 * Stand-in for the maker's common library: zips the given resources, or every file under baseDir
 * less the excludes, with entry names relative to baseDir. An existing zip is replaced only when
 * the context's prompter agrees.
 */
package org.ixvanix.common.core.command.zip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.ixvanix.common.builder.Resource;
import org.ixvanix.common.core.command.Command;
import org.ixvanix.common.core.command.ExecutionContext;
import org.ixvanix.common.file.SimpleFileFilter;
import org.ixvanix.common.file.filter.WildCardFilterFactory;
import org.ixvanix.common.util.FileUtil;
import org.ixvanix.common.util.FilenameUtil;

public class ZipCommand implements Command {
  private final String baseDir;
  private final Resource[] resources;
  private final String zipPath;
  private final SimpleFileFilter filter = new SimpleFileFilter(true);

  public ZipCommand(String baseDir, Resource[] resources, String zipPath) {
    this.baseDir = baseDir;
    this.resources = resources;
    this.zipPath = zipPath;
  }

  public ZipCommand(String baseDir, String zipPath) {
    this(baseDir, null, zipPath);
  }

  public void setExcludes(String[] excludes) {
    for (String exclude : excludes) {
      filter.addExcludes(new WildCardFilterFactory().create(exclude));
    }
  }

  public void run(ExecutionContext context) throws IOException {
    File zipFile = new File(zipPath);
    if (zipFile.exists() && !context.getPrompter().confirm(zipPath + " exists. Overwrite it?")) {
      return;
    }
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
      if (resources != null) {
        for (Resource resource : resources) {
          if (resource.getContents() != null) {
            put(out, resource.getPath(), resource.getContents());
          }
        }
        return;
      }
      for (File file : FileUtil.findFiles(new File(baseDir), ".*", true)) {
        if (file.isFile() && filter.accept(baseDir, FilenameUtil.getRelativePath(baseDir, file.getPath()))) {
          put(out, file.getPath(), Files.readAllBytes(file.toPath()));
        }
      }
    }
  }

  private void put(ZipOutputStream out, String path, byte[] contents) throws IOException {
    out.putNextEntry(new ZipEntry(FilenameUtil.getRelativePath(baseDir, path).replace(File.separatorChar, '/')));
    out.write(contents);
    out.closeEntry();
  }
}
