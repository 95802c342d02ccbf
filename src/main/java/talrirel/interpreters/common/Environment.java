package talrirel.interpreters.common;

/**
 * An immutable chain of name-to-value bindings; null is the empty environment.
 */
public final class Environment {
	private final String name;
	private final Object value;
	private final Environment rest;

	private Environment(final String name, final Object value, final Environment rest) {
		this.name = name; this.value = value; this.rest = rest;
	}

	public static Environment extend(String name, Object value, Environment rest) {
		return new Environment(name, value, rest);
	}

	/**
	 * The innermost value bound to the name, or null.
	 */
	public Object get(String name) {
		for (Environment e = this; e != null; e = e.rest)
			if (e.name.equals(name))
				return e.value;
		return null;
	}
}
