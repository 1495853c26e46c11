/*
 * Stand-in for the maker's common library: a path passes when it matches an include (or there is
 * none and acceptWithoutIncludes is set) and matches no exclude.
 */
package org.ixvanix.common.file;

import java.util.ArrayList;
import java.util.List;

public class SimpleFileFilter implements Filter {
  private final boolean acceptWithoutIncludes;
  private final List<Filter> includes = new ArrayList<Filter>();
  private final List<Filter> excludes = new ArrayList<Filter>();

  public SimpleFileFilter(boolean acceptWithoutIncludes) {
    this.acceptWithoutIncludes = acceptWithoutIncludes;
  }

  public void clearIncludes() {
    includes.clear();
  }

  public void addIncludes(Filter include) {
    includes.add(include);
  }

  public void clearExcludes() {
    excludes.clear();
  }

  public void addExcludes(Filter exclude) {
    excludes.add(exclude);
  }

  public boolean accept(String baseDir, String path) {
    boolean included = includes.isEmpty() ? acceptWithoutIncludes : matches(includes, baseDir, path);
    return included && !matches(excludes, baseDir, path);
  }

  private static boolean matches(List<Filter> filters, String baseDir, String path) {
    for (Filter filter : filters) {
      if (filter.accept(baseDir, path)) {
        return true;
      }
    }
    return false;
  }
}
