/* Stand-in for the maker's SSI library: gives a target's value of a macro, or null. */
package org.ixvanix.ssilib;

public interface MacroRunner {
  String run(String name);
}
