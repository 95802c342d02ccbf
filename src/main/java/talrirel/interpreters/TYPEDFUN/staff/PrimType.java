/*
 * Provides the primitive types as a fixed set of shared instances, one per PrimKind. Because no
 * other instances can exist, identity is enough for equality.
 */
package talrirel.interpreters.TYPEDFUN.staff;

final class PrimType extends Type {
	private final PrimKind kind;
	// Private constructor: the instances below are the only ones
	private PrimType(final PrimKind k) { kind = k; }
	
	static final PrimType INT_TYPE = new PrimType(PrimKind.INT);
	static final PrimType STRING_TYPE = new PrimType(PrimKind.STRING);
	static final PrimType BOOL_TYPE = new PrimType(PrimKind.BOOL);
	static final PrimType NULL_TYPE = new PrimType(PrimKind.NULL);
	
	/**
	 * Identity comparison holds because each kind has exactly one instance.
	 */
	public final boolean equals(Object x) {
		if(x == this) return true;
		return false;
	}
	
	/**
	 * Prints the enum name, such as "INT" or "BOOL", which appears in type error messages.
	 */
	public final String toString() {
		return this.kind.toString();
	}
}
