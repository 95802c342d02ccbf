package talrirel.interpreters.common;

import talrirel.antlr.Location;

/**
 * Casts for the values that rewriting rules pass around.
 */
public class DynamicTypeChecker {
	/**
	 * The argument as an Environment; null stays null.
	 */
	public static Environment e(Object x) {
		return (Environment) x;
	}

	public static String s(Object x, Location loc) {
		if (x instanceof String) { return (String) x; }
		throw new SemanticException("Type error: expecting string instead of " + x, loc);
	}
}
