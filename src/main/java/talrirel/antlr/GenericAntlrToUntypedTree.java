package talrirel.antlr;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.Lexer;
import org.antlr.v4.runtime.Parser;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.TokenStream;
import org.antlr.v4.runtime.misc.ParseCancellationException;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.TerminalNode;

import talrirel.core.UntypedTree;

/**
 * Parses source text with the ANTLR lexer and parser of a language, loaded by name, into
 * UntypedTree nodes: one node per rule context, labelled with its rule name.
 */
public class GenericAntlrToUntypedTree {

	/**
	 * The first syntax error, from the lexer or the parser, stops the parse.
	 */
	private static final BaseErrorListener STOP = new BaseErrorListener() {
		@Override
		public void syntaxError(Recognizer<?, ?> recognizer, Object symbol, int line, int column,
				String message, RecognitionException ex) {
			throw new ParseCancellationException(
					"Syntax error at " + new Location(line, column) + ": " + message);
		}
	};

	public UntypedTree parseStringToUntypedTree(String lang, String grammarPackage,
			String startRule, String text) {
		return parse(lang, grammarPackage, startRule, CharStreams.fromString(text));
	}

	public UntypedTree parseFileToUntypedTree(String lang, String grammarPackage,
			String startRule, String fileName) {
		try {
			return parse(lang, grammarPackage, startRule, CharStreams.fromFileName(fileName));
		} catch (IOException ex) {
			throw new UncheckedIOException("Cannot read " + fileName, ex);
		}
	}

	private UntypedTree parse(String lang, String grammarPackage, String startRule,
			CharStream input) {
		Lexer lexer = (Lexer) load(grammarPackage + "." + lang + "Lexer", CharStream.class, input);
		Parser parser = (Parser) load(grammarPackage + "." + lang + "Parser", TokenStream.class,
				new CommonTokenStream(lexer));
		lexer.removeErrorListeners();
		lexer.addErrorListener(STOP);
		parser.removeErrorListeners();
		parser.addErrorListener(STOP);
		ParseTree tree;
		try {
			tree = (ParseTree) parser.getClass().getMethod(startRule).invoke(parser);
		} catch (InvocationTargetException ex) {
			throw ex.getCause() instanceof RuntimeException
					? (RuntimeException) ex.getCause() : new IllegalStateException(ex.getCause());
		} catch (ReflectiveOperationException ex) {
			throw new IllegalStateException(ex);
		}
		return (UntypedTree) convert(tree, parser.getRuleNames(), lang, new HashMap<>());
	}

	/**
	 * Ids are given in preorder from 1, each with the Location where its node starts; terminals
	 * become their text, and EOF is left out.
	 */
	private Object convert(ParseTree node, String[] ruleNames, String lang,
			Map<Integer, Location> locations) {
		if (node instanceof TerminalNode)
			return node.getText();
		ParserRuleContext context = (ParserRuleContext) node;
		Integer id = locations.size() + 1;
		locations.put(id, new Location(context.getStart().getLine(),
				context.getStart().getCharPositionInLine()));
		List<Object> items = new ArrayList<>(List.of(id, ruleNames[context.getRuleIndex()]));
		for (ParseTree child : context.children) {
			if (!(child instanceof TerminalNode
					&& ((TerminalNode) child).getSymbol().getType() == Token.EOF))
				items.add(convert(child, ruleNames, lang, locations));
		}
		return new UntypedTree(lang, items.toArray(), locations);
	}

	/**
	 * Creates an instance of the generated class with the given name through its one-argument
	 * constructor.
	 */
	static Object load(String className, Class<?> argType, Object arg) {
		try {
			return Class.forName(className).getConstructor(argType).newInstance(arg);
		} catch (ReflectiveOperationException ex) {
			throw new IllegalStateException("Cannot load " + className, ex);
		}
	}
}
