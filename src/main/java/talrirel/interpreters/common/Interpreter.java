package talrirel.interpreters.common;

import talrirel.core.UntypedTree;

/**
 * An interpreter parses a program, from a file or from text, and then interprets its tree.
 */
public abstract class Interpreter {
	public abstract UntypedTree parseFile(String sourceFile);
	public abstract UntypedTree parseString(String sourceData);
	public abstract Object interpret(UntypedTree ast);
}
