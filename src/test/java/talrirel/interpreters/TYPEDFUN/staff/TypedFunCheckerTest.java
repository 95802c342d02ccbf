/*
 * Tests TypedFunChecker end to end. Programs are parsed from text or from a file, then interpreted
 * into a typed tree whose last item is the program's type. The tests check the expected type of
 * each language form, the message of each type error, the Fatal Error line printed to System.err,
 * and that syntax errors fail the parse.
 */
package talrirel.interpreters.TYPEDFUN.staff;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.antlr.v4.runtime.misc.ParseCancellationException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import talrirel.core.UntypedTree;
import talrirel.interpreters.common.SemanticException;

class TypedFunCheckerTest {
	private final TypedFunChecker checker = new TypedFunChecker();

	/**
	 * The outermost node is a typed wrapper, so its last item is the type of the whole program.
	 */
	private Object typeOf(UntypedTree typed) {
		Object[] items = typed.getItems();
		return items[items.length - 1];
	}

	private Object check(String source) {
		return typeOf((UntypedTree) checker.interpret(checker.parseString(source)));
	}

	@Test
	void checksAProgramGivenAsText() {
		Object typed = checker.interpret(checker.parseString("5 + 1"));
		// Every node wraps its typed child and ends in that child's type, so both num leaves and
		// the sum carry INT.
		assertEquals("(%FUN 2 typed (%FUN 2 expr (%FUN 4 typed (%FUN 4 num 5%) INT%) + "
				+ "(%FUN 6 typed (%FUN 6 num 1%) INT%)%) INT%)", typed.toString());
	}

	@Test
	void checksAProgramInAFile(@TempDir Path dir) throws Exception {
		// Adding an int to a string gives a string, so the call f(2) has the function's declared
		// string result.
		Path file = Files.writeString(dir.resolve("p.fun"),
				"let f : (int) -> string = fun (n : int) : string = \"a\" + n in f(2)");
		// assertSame needs the very PrimType constant, not just an equal value.
		assertSame(PrimType.STRING_TYPE, typeOf((UntypedTree) checker.interpret(
				checker.parseFile(file.toString()))));
	}

	@Test
	void firstErrorStopsTheCheckWithItsLocation() {
		// System.err is swapped for a buffer so that the printed Fatal Error line can be checked,
		// and the finally block restores it even when an assertion fails.
		PrintStream err = System.err;
		var printed = new ByteArrayOutputStream();
		System.setErr(new PrintStream(printed, true));
		SemanticException ex;
		try {
			ex = assertThrows(SemanticException.class,
					() -> checker.interpret(checker.parseString("1 + x + y")));
		} finally {
			System.setErr(err);
		}
		assertEquals("x is not defined.", ex.getMessage());
		// The exception message has no location; the printed line adds it, and column 4 is where x
		// starts in "1 + x + y", counting from 0.
		assertEquals("Fatal Error: x is not defined. at line 1:4", printed.toString().trim());
	}

	@Test
	void typesOfEachForm() {
		// Each case pairs a source with its expected type. A zero-parameter function has a FunType
		// whose parameter type is null.
		Object[][] cases = {
				{"(1 * 2 - 3) / 4 + 5", PrimType.INT_TYPE},
				{"\"a\" + 1 + \"b\"", PrimType.STRING_TYPE},
				{"1 + \"a\"", PrimType.STRING_TYPE},
				{"1 <= 2", PrimType.BOOL_TYPE},
				{"if 1 == 1 then \"a\" else \"b\"", PrimType.STRING_TYPE},
				{"while 1 != 1 do 5", PrimType.NULL_TYPE},
				{"{ 1; \"a\" }", PrimType.STRING_TYPE},
				{"let x : int = 1; y : int = x + 1 in y", PrimType.INT_TYPE},
				{"let x : string = \"a\" in x = \"b\"", PrimType.STRING_TYPE},
				{"print null", PrimType.NULL_TYPE},
				{"fun () : boolean = 1 < 2", new FunType(null, PrimType.BOOL_TYPE)},
				{"fun (n : int) : string = \"a\"", new FunType(PrimType.INT_TYPE, PrimType.STRING_TYPE)},
				{"let f : () -> null = fun () : null = null in f()", PrimType.NULL_TYPE},
				{"let f : (int) -> int = fun (n : int) : int = n in f(1)", PrimType.INT_TYPE},
		};
		// The source is passed as the failure message, so a failing case names itself.
		for (Object[] c : cases)
			assertEquals(c[1], check((String) c[0]), (String) c[0]);
	}

	@Test
	void errorsOfEachRule() {
		// Only a prefix is compared, because some messages go on to print a node in pattern form,
		// ids included.
		String[][] cases = {
				{"\"a\" == \"a\"", "Type error: (%FUN"},
				{"1 - \"a\"", "Type error: INT STRING"},
				{"1 + null", "Type error: INT NULL"},
				{"if 1 then 2 else 3", "Type error: BOOL INT"},
				{"if 1 < 2 then 1 else \"x\"", "Type error: (%FUN"},
				{"while 1 do 2", "Type error: BOOL INT"},
				{"let x : int = x in x", "x is not defined."},
				{"let x : int = 1 in y", "y is not defined."},
				{"let x : int = \"a\" in x", "Type error: STRING INT"},
				{"y = 1", "y does not exist in the current scope."},
				{"let x : int = 1 in y = 1", "y does not exist in the current scope."},
				{"let x : int = 1 in x = \"a\"", "Type error: INT STRING"},
				{"fun () : int = \"a\"", "Type error: INT STRING"},
				{"fun (n : int) : int = \"a\"", "Type error: INT STRING"},
				{"let f : (int) -> int = fun (n : int) : int = n in f(\"a\")", "Type error: INT STRING"},
				{"let f : (int) -> int = fun (n : int) : int = n in f()", "Type error: INT null"},
				{"let f : () -> int = fun () : int = 1 in f(1)", "Type error: null INT"},
				{"1(2)", "Type error: expecting function type instead of INT"},
				{"let x : foo = 1 in x", "Type error: unknown type foo"},
		};
		PrintStream err = System.err;
		// Error output is thrown away so that the many expected failures print nothing.
		System.setErr(new PrintStream(new ByteArrayOutputStream()));
		try {
			for (String[] c : cases) {
				var ex = assertThrows(SemanticException.class, () -> check(c[0]), c[0]);
				assertTrue(ex.getMessage().startsWith(c[1]), c[0] + ": " + ex.getMessage());
			}
		} finally {
			System.setErr(err);
		}
	}

	@Test
	void syntaxErrorsFailTheParse() {
		for (String source : new String[] {"1 +", "1 $ 2"})
			assertTrue(assertThrows(ParseCancellationException.class,
					() -> checker.parseString(source)).getMessage().contains("line 1:"), source);
	}
}
