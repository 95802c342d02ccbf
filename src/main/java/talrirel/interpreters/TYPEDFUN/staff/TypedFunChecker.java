/*
 * Statically type-checks programs of the TYPEDFUN grammar by rewriting the parsed tree bottom-up
 * with a Transformer, one rule per construct. Each expression rule transforms its subtrees first,
 * reads their types with typedPart, checks them, and stores the node's type in xs[0], which its
 * template emits as a "typed" node wrapping the expression. Type annotations become Type objects,
 * and an environment mapping names to types starts as null at the root and is extended by let
 * declarations and function parameters. A SemanticException is logged to stderr and rethrown.
 */
package talrirel.interpreters.TYPEDFUN.staff;

import talrirel.antlr.ANTLRTokenizer;
import talrirel.antlr.GenericAntlrToUntypedTree;
import talrirel.antlr.Location;
import talrirel.core.Pattern;
import talrirel.core.Transformer;
import talrirel.core.UntypedTree;
import talrirel.interpreters.TYPEDFUN.StaticTypeError;
import talrirel.interpreters.common.DynamicTypeChecker;
import talrirel.interpreters.common.Environment;
import talrirel.interpreters.common.Interpreter;
import talrirel.interpreters.common.SemanticException;

public class TypedFunChecker extends Interpreter {
	
	private String grammarPackage = "talrirel.antlr.TYPEDFUN";
	/**
	 * The same tokenizer drives both the fixed patterns below and the Transformer, so all of them
	 * read the TYPEDFUN syntax.
	 */
	private ANTLRTokenizer tokenizer = new ANTLRTokenizer(grammarPackage);
	
	/**
	 * Captures the declared name as dcl[1] and the declared type as dcl[2]; plain @ positions
	 * match without capturing.
	 */
	private Pattern declPattern = Pattern.parse("(%FUN @ decl (%FUN @ iden @_%) : @_ = @%)", tokenizer);
	/**
	 * The single capture is the type slot of a node built by a "typed" template.
	 */
	private Pattern typedPattern = Pattern.parse("(%FUN @ typed @ @_%)", tokenizer);
	
	@Override
	public UntypedTree parseFile(String sourceFile) {
		GenericAntlrToUntypedTree p = new GenericAntlrToUntypedTree();
		return p.parseFileToUntypedTree("FUN", grammarPackage, "prog", sourceFile);
	}

	/**
	 * In each rule, xs[1] is the node id used to look up source locations, and later captures
	 * follow in pattern order.
	 */
	@Override
	public Object interpret(UntypedTree tree){
	try{
		Transformer tr = new Transformer(tokenizer);
		
		/*
		 * Transformations for bin op
		 */
		tr.addTransformer("(%FUN @_ expr @_ @_ @_%)", (xs, e) -> {
			Location loc = tree.getLocationFromID((Integer)xs[1]);
			//Check that its a binop
			if (!xs[3].equals("+") && !xs[3].equals("-")
					&& !xs[3].equals("/") && !xs[3].equals("*"))
				return null;
			
			xs[2] = tr.transform(xs[2], e);
			xs[4] = tr.transform(xs[4], e);
			
			//Get type of subtrees
			Object t1 = typedPart(xs[2]);
			Object t2 = typedPart(xs[4]);
			
			//decide type of whole expression for each different binop
			if (xs[3].equals("+")) {
				if (PrimType.INT_TYPE.equals(t1) && PrimType.INT_TYPE.equals(t2)) {
					xs[0] = PrimType.INT_TYPE;
				} else if (PrimType.STRING_TYPE.equals(t1) && PrimType.INT_TYPE.equals(t2)) {
					xs[0] = PrimType.STRING_TYPE;
				} else if (PrimType.INT_TYPE.equals(t1) && PrimType.STRING_TYPE.equals(t2)) {
					xs[0] = PrimType.STRING_TYPE;
				} else if (PrimType.STRING_TYPE.equals(t1) && PrimType.STRING_TYPE.equals(t2)) {
					xs[0] = PrimType.STRING_TYPE;
				} else {
					throw new StaticTypeError("Type error: ", t1, t2, loc);
				} 
			} else {
				if (PrimType.INT_TYPE.equals(t1) && PrimType.INT_TYPE.equals(t2)) {
					xs[0] = PrimType.INT_TYPE;
				} else {
					throw new StaticTypeError("Type error: ", t1, t2, loc);
				}
			}
			return xs;
		},
		"(%FUN $1 typed (%FUN $1 expr $2 $3 $4%) $0%)");
		
		/*
		 *Transformation for comparison
		 */
		tr.addTransformer("(%FUN @_ expr @_ @_ @_%)", (xs, e)->{
			Location loc = tree.getLocationFromID((Integer)xs[1]);
			if(!xs[3].equals(">") && !xs[3].equals("<")
					&& !xs[3].equals(">=") && !xs[3].equals("<=")
					&& !xs[3].equals("==") && !xs[3].equals("!="))
				return null;
			xs[2] = tr.transform(xs[2], e);
			xs[4] = tr.transform(xs[4], e);
			Object t1 = typedPart(xs[2]);
			Object t2 = typedPart(xs[4]);
			
			// Only two INT operands are accepted, so "a" == "b" is rejected; the result is always
			// BOOL.
			if(PrimType.INT_TYPE.equals(t1) && PrimType.INT_TYPE.equals(t2)) {
				xs[0] = PrimType.BOOL_TYPE;
			}
			else {
				throw new StaticTypeError("Type error: ", xs[2], xs[4], loc);
			}
			return xs;
		},
		"(%FUN $1 typed (%FUN $1 expr $2 $3 $4%) $0%)");
		
		/*
		 * Transformation for null and default type.
		 */
		tr.addTransformer("(%FUN @_ expr null%)", (xs, e) ->{
			// The literal null has type NULL.
			xs[0] = PrimType.NULL_TYPE; return;
		},
		"(%FUN $1 typed (%FUN $1 expr null%) $0%)"
		);
		// Parentheses, single-child expressions and the program root add nothing, so they are
		// replaced by their transformed child.
		tr.addTransformer("(%FUN @_ expr ( @_ )%)", (xs, e) -> tr.transform(xs[2], e));
		tr.addTransformer("(%FUN @_ expr @_ %)", (xs, e) -> tr.transform(xs[2], e));
		tr.addTransformer("(%FUN @_ prog @_ %)", (xs, e) -> tr.transform(xs[2], e));
		
		// xs[0] still holds the matched node and the literal slot xs[2] is reused for its type, so
		// the template wraps the node with INT.
		tr.addTransformer("(%FUN @_ num @_%)", (xs, e) -> { xs[2] = PrimType.INT_TYPE; return; },
				"(%FUN $1 typed $0 $2%)");
		
		tr.addTransformer("(%FUN @_ string @_%)", (xs, e) -> { xs[2] = PrimType.STRING_TYPE; return; },
				"(%FUN $1 typed $0 $2%)");
		tr.addTransformer("(%FUN @_ iden @_%)", (xs, e) -> {
			Location loc = tree.getLocationFromID((Integer)xs[1]);
			// A null environment means no binding exists yet, as at the top level.
			if (e == null)
				throw new SemanticException(xs[2] + " is not defined.", loc);
			
			//Get type of identifier
			Object t;
			// The environment maps names to types, so the lookup result is the identifier's type.
			if((t = ((DynamicTypeChecker.e(e)).get(
					DynamicTypeChecker.s(xs[2], loc)))) != null) {
				xs[2] = t;
			}
			else {
				throw new SemanticException(xs[2] + " is not defined.", loc);
			}
		},
		"(%FUN $1 typed $0 $2%)");
		
		/*
		 * Variable Assignment
		 */
		tr.addTransformer("(%FUN @_ expr (%FUN @_ iden @_%) = @_%)", (xs, e) -> {
			Location loc = tree.getLocationFromID((Integer)xs[1]);
			// Assignment requires that the variable is already bound; its bound type must equal
			// the type of the new value, and it becomes the expression's type.
			if (e == null)
				throw new SemanticException(
						DynamicTypeChecker.s(xs[3], loc) + " does not exist in the current scope.", 
						loc);
			//Type associated with the variable
			Object t1;
			if((t1 = ((DynamicTypeChecker.e(e)).get(
				DynamicTypeChecker.s(xs[3], loc)))) != null) {
				//OK
				} else {
					throw new SemanticException(DynamicTypeChecker.s(xs[3], loc)
						+ " does not exist in the current scope.", loc);
			}
			
			//Type of expression
			xs[4] = tr.transform(xs[4], e);
			Object t2 = typedPart(xs[4]);
			
			if(t1.equals(t2))  {
				xs[0] = t2;
			} else {
				throw new StaticTypeError("Type error: ", t1, t2, loc);
			}
		},
		"(%FUN $1 typed (%FUN $1 expr (%FUN $2 iden $3%) = $4%) $0%)");
		
		tr.addTransformer("(%FUN @_ expr if @_ then @_ else @_%)", (xs, e) -> {
			Location loc = tree.getLocationFromID((Integer)xs[1]);
			
			// Traverse Tree
			xs[2] = tr.transform(xs[2], e);
			xs[3] = tr.transform(xs[3], e);
			xs[4] = tr.transform(xs[4], e);
			
			Object b = typedPart(xs[2]); 
			Object t1 = typedPart(xs[3]);
			Object t2 = typedPart(xs[4]);
			
			// The condition must be BOOL and both branches must have the same type, so "if b then
			// 1 else "x"" fails while "if b then 1 else 2" is INT.
			if (!PrimType.BOOL_TYPE.equals(b)) {
				throw new StaticTypeError("Type error: ", PrimType.BOOL_TYPE, b, loc);
			}
			else if (!t1.equals(t2))  {
				throw new StaticTypeError("Type error: ", xs[3], xs[4], loc);
			} else {
				xs[0] = t1;
			}
		},
		"(%FUN $1 typed (%FUN $1 expr if $2 then $3 else $4%) $0%)");

		tr.addTransformer("(%FUN @_ expr while @_ do @_%)", (xs, e) -> {
			Location loc = tree.getLocationFromID((Integer)xs[1]);
			
			// Traverse the tree to type it
			xs[2] = tr.transform(xs[2], e);
			// The body is checked even though the loop's own type is always NULL.
			xs[3] = tr.transform(xs[3], e);
			Object b = typedPart(xs[2]);
			if (!PrimType.BOOL_TYPE.equals(b)) {
				throw new StaticTypeError("Type error: ", PrimType.BOOL_TYPE, b, loc);
			}
			
			xs[0] = PrimType.NULL_TYPE;
			return;
		},
		"(%FUN $1 typed (%FUN $1 expr while $2 do $3%) $0%)"
		);
		
		tr.addTransformer(
			"(%FUN @_ expr let (%FUN @_ decllist @*_%) in @_%)", 
			(xs, env) -> {
				// Get the location for error reporting
				Location loc = tree.getLocationFromID((Integer)xs[1]);
				Object[] declxs = (Object[])xs[3];
				// env is reassigned after each declaration, so each declaration's initializer sees
				// the names declared before it, and the body sees all of them.
				for(int i = 0; i < declxs.length; i++) {
					//Traverse all declaration checking types
					//and adding new bindings to env
					declxs[i] = tr.transform(declxs[i], env);
					// Check if it is a declaration
					Object[] dcl;
					// A declaration node keeps its decl shape instead of becoming typed, and its
					// type slot already holds a Type object, which becomes the binding's type.
					if ((dcl = declPattern.match(declxs[i])) != null) {
						env = Environment.extend(
								DynamicTypeChecker.s(dcl[1], loc), dcl[2],
								DynamicTypeChecker.e(env)
						);
					}
				}
				xs[4] = tr.transform(xs[4], env);
				// The let expression takes the type of its body.
				xs[0] = typedPart(xs[4]);
				return;
			},
			"(%FUN $1 typed (%FUN $1 expr let (%FUN $2 decllist $*3%) in $4%) $0%)"
		);

		tr.addTransformer("(%FUN @_ decl (%FUN @_ iden @_%) : @_ = @_%)", (xs, e) -> {
			Location loc = tree.getLocationFromID((Integer) xs[1]);
			
			// Traverse tree and check types
			xs[4] = tr.transform(xs[4], e);
			xs[5] = tr.transform(xs[5], e);
			
			//Get type of right side of declaration
			Object t2 = typedPart(xs[5]);
			// The initializer's type must equal the annotated type; the node is rebuilt unchanged,
			// without a typed wrapper.
			if(!t2.equals(xs[4])) {
				throw new StaticTypeError("Type error: ", t2, xs[4], loc);
			}
		},
		"(%FUN $1 decl (%FUN $2 iden $3%) : $4 = $5%)");
		
		tr.addTransformer("(%FUN @_ expr { (%FUN @_ exprseq @*_%) }%)", (xs, e) -> {
			Location loc = tree.getLocationFromID((Integer) xs[1]);
			Object[] exps = (Object[]) xs[3];
			int i = 0;
			while (i < exps.length) {
				exps[i] = tr.transform(exps[i], e);
				i++;
			}
			// The block takes the type of its last expression; earlier expressions are checked but
			// their types are discarded.
			Object subtree = exps[i-1];
			xs[0] = typedPart(subtree);
		},
		"(%FUN $1 typed (%FUN $1 expr { (%FUN $2 exprseq $*3%) }%) $0%)");
		
		/*
		 * Type transformations
		 */
		tr.addTransformer("(%FUN @_ type @_%)", (xs, env) -> {
			Location loc = tree.getLocationFromID((Integer)xs[1]);
			String type = (String)xs[2];
			if (type.equals("int")) {
				xs[2] = PrimType.INT_TYPE;
				return;
			}
			else if(type.equals("boolean")) {
				xs[2] = PrimType.BOOL_TYPE;
				return;
			}
			else if(type.equals("string")) {
				xs[2] = PrimType.STRING_TYPE;
				return;
			}
			else if(type.equals("null")) {
				xs[2] = PrimType.NULL_TYPE;
				return;
			}
			throw new StaticTypeError("Type error: unknown type ", type, "", loc);
		},
		"$2"
		);
		
		// Transformation for function type with no argument
		tr.addTransformer("(%FUN @_ type ( ) -> @_%)", (xs, env) -> {
			Location loc = tree.getLocationFromID((Integer)xs[1]);
			Object tree2 = tr.transform(xs[2], env);
			xs[2] = new FunType(null, expectType(tree2, loc));
			return;
		},
		"$2"
		);
		
		// General function type
		tr.addTransformer("(%FUN @_ type ( @_ ) -> @_%)", (xs, env) -> {
			Location loc = tree.getLocationFromID((Integer)xs[1]);
			Object tree2 = tr.transform(xs[2], env);
			Object tree3 = tr.transform(xs[3], env);
			xs[2] = new FunType(expectType(tree2, loc), expectType(tree3, loc));
			return;
		},
		"$2"
		);
		
		/*
		 * Print
		 */
		tr.addTransformer("(%FUN @_ expr print @_%)", (xs, env) -> {
			Location loc = tree.getLocationFromID((Integer)xs[1]);
			xs[2] = tr.transform(xs[2], env);
			Object t = typedPart(xs[2]);
			xs[0] = t;
			return;
		},
		"(%FUN $1 typed (%FUN $1 expr print $2%) $0%)"
		);
		
		// Function without arguments
		tr.addTransformer("(%FUN @_ expr fun (  ) : @_ = @_%)", (xs, env) -> {
			Location loc = tree.getLocationFromID((Integer)xs[1]);
			xs[2] = tr.transform(xs[2], env);
			xs[3] = tr.transform(xs[3], env);
			Object t1 = typedPart(xs[3]);
			// The body's type must equal the declared result type.
			if (!xs[2].equals(t1)) {
				throw new StaticTypeError("Type error: ", xs[2], t1, loc);
			}
			xs[0] = new FunType(null, expectType(xs[2], loc));
		},
		"(%FUN $1 typed (%FUN $1 expr fun (  ) : $2 = $3%) $0%)"
		);
		
		// Fun definition
		tr.addTransformer("(%FUN @_ expr fun ( (%FUN @_ iden @_ %) : @_ ) : @_ = @_%)", (xs, env) -> {
			Location loc = tree.getLocationFromID((Integer)xs[1]);
			xs[4] = tr.transform(xs[4], env); //type of identifier
			xs[5] = tr.transform(xs[5], env); //return type of the function
			
			//Extend the environment for checking
			xs[6] = tr.transform(xs[6], Environment.extend(
					DynamicTypeChecker.s(xs[3], loc), xs[4],
					DynamicTypeChecker.e(env)));
			
			Object t = typedPart(xs[6]);
			
			// For example, fun (x : int) : string = x fails because the body is INT but STRING was
			// declared.
			if(xs[5].equals(t)) { //types should match
				xs[0] = new FunType(
						expectType(xs[4], loc),
						expectType(xs[5], loc));
			} else {
				throw new StaticTypeError("Type error: ", xs[5], t, loc);
			}
			return;
		},
		"(%FUN $1 typed (%FUN $1 expr fun ( (%FUN $2 iden $3 %) : $4 ) : $5 = $6%) $0%)"
		);
		
		// Function call to a function without arguments
		tr.addTransformer("(%FUN @_ expr @_ ( ) %)", (xs, env) -> {
			Location loc = tree.getLocationFromID((Integer)xs[1]);
			
			//Tree for the function
			xs[2] = tr.transform(xs[2], env);
			
			//Get type of the function
			FunType t = expectFunType(typedPart(xs[2]), loc);
			
			if(t.arg() != null) {
				throw new StaticTypeError("Type error: ", t.arg(), null, loc);
			}
			xs[0] = t.result();
			return;
		},
		"(%FUN $1 typed (%FUN $1 expr $2 ( ) %) $0%)"
		);
		
		//Function call
		tr.addTransformer("(%FUN @_ expr @_ ( @_ ) %)", (xs, env) -> {
			Location loc = tree.getLocationFromID((Integer)xs[1]);
			
			//Tree for the function
			xs[2] = tr.transform(xs[2], env);
			
			//Tree for argument
			xs[3] = tr.transform(xs[3], env);
			
			// The actual argument's type must equal the parameter type, so calling a no-argument
			// function with an argument fails because the expected type is null.
			FunType type = expectFunType(typedPart(xs[2]), loc);
			
			Object expArgType = type.arg();
			Object argType = typedPart(xs[3]);
			
			if(!argType.equals(expArgType)) {
				throw new StaticTypeError("Type error: ", expArgType, argType, loc);
			}
			xs[0] = type.result();
			return;
		},
		"(%FUN $1 typed (%FUN $1 expr $2 ( $3 ) %) $0%)"
		);

		// The root starts with a null environment, so every identifier must be bound by a let or a
		// function parameter.
		return tr.transform(tree, null);
	} catch(SemanticException ex) {
		System.err.println("Fatal Error: "+ex.getMessage() + " at " + ex.getLocation());
		throw ex;
	}
	}

	@Override
	public UntypedTree parseString(String sourceData) {
		GenericAntlrToUntypedTree p = new GenericAntlrToUntypedTree();
		return p.parseStringToUntypedTree("FUN", grammarPackage, "prog", sourceData);
	}
	
	/**
	 * Takes a node that a typed template has already produced and returns its type slot.
	 */
	private Object typedPart(Object node) {
		//Return type part only
		Object[] parts = typedPattern.match(node);
		return parts[1];
	}
	
	/**
	 * Ensures a transformed annotation has become a Type and raises a SemanticException at loc
	 * otherwise.
	 */
	private static Type expectType(Object x, Location loc) {
		if(x instanceof Type) { return (Type)x; }
		else {
			throw new SemanticException("Type error: expecting type instead of " + x, loc);
		}
	}
	
	/**
	 * Used by call rules to reject calls on values that are not functions, e.g. calling an INT.
	 */
	private static FunType expectFunType(Object x, Location loc) {
		if(x instanceof FunType) { return (FunType)x; }
		else {
			throw new SemanticException("Type error: expecting function type instead of " + x, loc);
		}
	}
}
