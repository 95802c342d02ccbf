package talrirel.interpreters.TYPEDFUN;

import talrirel.antlr.Location;
import talrirel.interpreters.common.SemanticException;

/**
 * A type mismatch: the message is the given text, the first object, a space and the second.
 */
public class StaticTypeError extends SemanticException {
	public StaticTypeError(String message, Object a, Object b, Location loc) {
		super(message + a + " " + b, loc);
	}
}
