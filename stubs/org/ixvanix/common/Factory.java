/* Stand-in for the maker's common library (not served by any registry): a factory of T. */
package org.ixvanix.common;

public interface Factory<T> {
  T create();
}
