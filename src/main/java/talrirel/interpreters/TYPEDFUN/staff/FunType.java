/*
 * Models a function type as an optional argument type and a result type. A null argument type
 * means the function takes no argument. Equality compares both parts structurally, so a null
 * argument matches only another null argument.
 */
package talrirel.interpreters.TYPEDFUN.staff;

import java.util.Objects;

final class FunType extends Type {
	private Type argType = null;
	private Type resultType;
	
	FunType(final Type a, final Type r) {
		argType = a; resultType = r;
	}
	final Type result() {return resultType;}
	/**
	 * Null means the function takes no argument; a call with an argument then fails because no
	 * argument type equals null.
	 */
	final Type arg() {return argType;}
	public final boolean equals(Object x) {
		if (!(x instanceof FunType)) return false;
		FunType f = (FunType)x;
		if (Objects.equals(argType, f.argType)
				&& Objects.equals(resultType, f.resultType))
			return true;
		return false;
	}
	/**
	 * For example, FunType(INT_TYPE, BOOL_TYPE) prints "(INT)->BOOL", and a no-argument function
	 * returning STRING prints "()->STRING".
	 */
	public final String toString() {
		var s = new StringBuilder();
		s.append('(');
		if (argType != null)
			s.append(argType);
		s.append(")->").append(resultType);
		return s.toString();
	}
}
