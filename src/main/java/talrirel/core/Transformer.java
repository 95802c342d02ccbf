package talrirel.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

import talrirel.antlr.ANTLRTokenizer;

/**
 * An ordered list of rewriting rules. Each rule gets the captures of its pattern (the matched
 * object in slot 0) and the environment that the caller passes on.
 */
public class Transformer {
	private final ANTLRTokenizer tokenizer;
	private final List<Pattern> patterns = new ArrayList<>();
	private final List<BiFunction<Object[], Object, Object>> rules = new ArrayList<>();

	public Transformer(final ANTLRTokenizer tokenizer) {
		this.tokenizer = tokenizer;
	}

	/**
	 * f returns the result, or null to decline so that the next rule may try.
	 */
	public void addTransformer(String pattern, BiFunction<Object[], Object, Object> f) {
		patterns.add(Pattern.parse(pattern, tokenizer));
		rules.add(f);
	}

	/**
	 * f returns null to decline; otherwise the template is filled from the captures as f left
	 * them.
	 */
	public void addTransformer(String pattern, BiFunction<Object[], Object, Object> f,
			String template) {
		Object t = Pattern.parse(template, tokenizer).root;
		addTransformer(pattern, (xs, env) -> f.apply(xs, env) == null ? null : fill(t, xs));
	}

	/**
	 * f always accepts; the template is filled from the captures as f left them.
	 */
	public void addTransformer(String pattern, BiConsumer<Object[], Object> f, String template) {
		addTransformer(pattern, (xs, env) -> { f.accept(xs, env); return xs; }, template);
	}

	/**
	 * The result of the first rule that matches and accepts, not transformed again; x itself
	 * when none does.
	 */
	public Object transform(Object x, Object env) {
		for (int i = 0; i < patterns.size(); i++) {
			Object[] xs = patterns.get(i).match(x);
			Object result = xs == null ? null : rules.get(i).apply(xs, env);
			if (result != null)
				return result;
		}
		return x;
	}

	/**
	 * $N gives xs[N], $*N splices the elements of the Object[] in xs[N], and (%NAME ...%) builds
	 * a node.
	 */
	private static Object fill(Object t, Object[] xs) {
		if (!(t instanceof UntypedTree)) {
			String s = (String) t;
			return s.startsWith("$") ? xs[Integer.parseInt(s.substring(1))] : s;
		}
		UntypedTree node = (UntypedTree) t;
		List<Object> items = new ArrayList<>();
		for (Object part : node.getItems()) {
			if (part instanceof String && ((String) part).startsWith("$*"))
				items.addAll(Arrays.asList((Object[]) xs[Integer.parseInt(((String) part).substring(2))]));
			else
				items.add(fill(part, xs));
		}
		return new UntypedTree(node.getLanguage(), items.toArray(), null);
	}
}
