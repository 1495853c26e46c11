/* Stand-in for the maker's common library: collection helpers. */
package org.ixvanix.common.util;

import java.util.Arrays;

public class CollectionUtil {
  public static String toString(Object[] array) {
    return Arrays.toString(array);
  }
}
