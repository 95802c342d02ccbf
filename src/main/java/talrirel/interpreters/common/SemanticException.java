package talrirel.interpreters.common;

import talrirel.antlr.Location;

/**
 * An error in the meaning of a program, found at a location in its source.
 */
public class SemanticException extends RuntimeException {
	private final Location location;

	public SemanticException(String message, Location loc) {
		super(message);
		location = loc;
	}

	public Location getLocation() {return location;}
}
