/* Stand-in for the maker's common library: a factory of T from an argument A. */
package org.ixvanix.common;

public interface FactoryWithArgument<T, A> {
  T create(A argument);
}
