package talrirel.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import talrirel.antlr.ANTLRTokenizer;

/**
 * A pattern over UntypedTree nodes: (%NAME ...%) matches a node of that language whose items
 * match one for one, @_ captures any item, @ matches any item, @*_ (last in its node) captures
 * the remaining items as one Object[], and any other token matches a String equal to it.
 * Templates share this syntax, so Transformer parses them here too.
 */
public class Pattern {
	/**
	 * A token String, or an UntypedTree whose items are the parsed parts.
	 */
	final Object root;

	private Pattern(final Object root) { this.root = root; }

	public static Pattern parse(String text, ANTLRTokenizer tokenizer) {
		Iterator<String> tokens = tokenizer.tokenize(text).iterator();
		return new Pattern(read(tokens.next(), tokens));
	}

	private static Object read(String token, Iterator<String> tokens) {
		if (!token.startsWith("(%"))
			return token;
		List<Object> parts = new ArrayList<>();
		for (String t = tokens.next(); !t.equals("%)"); t = tokens.next())
			parts.add(read(t, tokens));
		return new UntypedTree(token.substring(2), parts.toArray(), null);
	}

	/**
	 * Returns null when x does not match, else x in slot 0 and the captures from slot 1 on, in
	 * the order they stand.
	 */
	public Object[] match(Object x) {
		List<Object> captures = new ArrayList<>(List.of(x));
		return matches(root, x, captures) ? captures.toArray() : null;
	}

	private static boolean matches(Object p, Object x, List<Object> captures) {
		if (p instanceof UntypedTree) {
			UntypedTree node = (UntypedTree) p;
			if (!(x instanceof UntypedTree)
					|| !node.getLanguage().equals(((UntypedTree) x).getLanguage()))
				return false;
			Object[] parts = node.getItems();
			Object[] items = ((UntypedTree) x).getItems();
			for (int i = 0; i < parts.length; i++) {
				if (parts[i].equals("@*_")) {
					captures.add(Arrays.copyOfRange(items, i, items.length));
					return true;
				}
				if (i >= items.length || !matches(parts[i], items[i], captures))
					return false;
			}
			return parts.length == items.length;
		}
		if (p.equals("@_"))
			captures.add(x);
		return p.equals("@_") || p.equals("@") || p.equals(x);
	}
}
