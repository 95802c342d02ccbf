import talrirel.interpreters.TYPEDFUN.staff.TypedFunChecker;

/**
 * Type-checks the FUN file named on the command line and prints its typed tree, whose last item
 * is the program's type.
 */
public class CheckFun {
	public static void main(String[] args) {
		TypedFunChecker checker = new TypedFunChecker();
		System.out.println(checker.interpret(checker.parseFile(args[0])));
	}
}
