package talrirel.antlr;

/**
 * Where a node starts in the source: its line and the column within it, both as ANTLR counts
 * them.
 */
public class Location {
	private final int line;
	private final int column;

	public Location(final int line, final int column) {
		this.line = line; this.column = column;
	}

	public String toString() {
		return "line " + line + ":" + column;
	}
}
