/*
 * Tests Transformer on a hand-built FUN node with id 7 and items a ; b ; c: rules that decline, an
 * input no rule matches, and a rest capture spliced into a template.
 */
package talrirel.core;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import talrirel.antlr.ANTLRTokenizer;

class TransformerTest {
	private final Transformer tr = new Transformer(new ANTLRTokenizer("talrirel.antlr.TYPEDFUN"));
	private final UntypedTree seq =
			new UntypedTree("FUN", new Object[] {7, "exprseq", "a", ";", "b", ";", "c"}, null);

	@Test
	void aDecliningRuleLetsTheNextOneTry() {
		// Returning null declines, so transform goes on to the next rule, which returns the
		// environment passed in.
		tr.addTransformer("(%FUN @_ exprseq @*_%)", (xs, e) -> null);
		tr.addTransformer("(%FUN @_ exprseq @*_%)", (xs, e) -> e);
		assertEquals("next", tr.transform(seq, "next"));
		// A plain String never matches a (%FUN pattern, so transform returns the same object.
		assertSame(";", tr.transform(";", "next"));
	}

	@Test
	void restCaptureAndSpliceKeepEveryItemInOrder() {
		// Here @_ captures 7 as xs[1], @ skips "a", and @*_ captures {";", "b", ";", "c"} as
		// xs[2], which $*2 splices in order.
		tr.addTransformer("(%FUN @_ exprseq @ @*_%)", (xs, e) -> {}, "(%FUN $1 seq $*2 ->%)");
		assertEquals("(%FUN 7 seq ; b ; c ->%)", tr.transform(seq, null).toString());
	}
}
