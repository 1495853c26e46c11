/* Stand-in for the maker's common library: the policies of a context; this stand-in holds none. */
package org.ixvanix.common.core.command.policy;

public class PolicyRegistry {
}
