/*
 * Stand-in for the maker's common library: a filter that matches the whole relative path against a
 * pattern where * is any run and ? any one character within a path segment.
 */
package org.ixvanix.common.file.filter;

import org.ixvanix.common.FactoryWithArgument;
import org.ixvanix.common.file.Filter;

public class WildCardFilterFactory implements FactoryWithArgument<Filter, String> {
  public Filter create(String pattern) {
    final String regex = ("\\Q" + pattern + "\\E").replace("*", "\\E[^/]*\\Q").replace("?", "\\E[^/]\\Q");
    return new Filter() {
      public boolean accept(String baseDir, String path) {
        return path.matches(regex);
      }
    };
  }
}
