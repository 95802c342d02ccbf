package talrirel.antlr;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.Lexer;
import org.antlr.v4.runtime.Token;

/**
 * Splits pattern and template text into tokens. The markers (%NAME, %), @*_, @_, @, $*N and $N
 * are its own; the text between them is split by the lexer of the language that the enclosing
 * (%NAME names.
 */
public class ANTLRTokenizer {
	private static final Pattern MARKER =
			Pattern.compile("\\(%\\w+|%\\)|@\\*_|@_|@|\\$\\*\\d+|\\$\\d+");
	private final String grammarPackage;

	public ANTLRTokenizer(final String grammarPackage) {
		this.grammarPackage = grammarPackage;
	}

	public List<String> tokenize(String text) {
		List<String> tokens = new ArrayList<>();
		Deque<String> languages = new ArrayDeque<>();
		Matcher m = MARKER.matcher(text);
		int start = 0;
		while (m.find()) {
			lex(text.substring(start, m.start()), languages.peek(), tokens);
			String marker = m.group();
			if (marker.startsWith("(%"))
				languages.push(marker.substring(2));
			else if (marker.equals("%)"))
				languages.pop();
			tokens.add(marker);
			start = m.end();
		}
		lex(text.substring(start), languages.peek(), tokens);
		return tokens;
	}

	private void lex(String text, String language, List<String> tokens) {
		if (text.isBlank())
			return;
		Lexer lexer = (Lexer) GenericAntlrToUntypedTree.load(
				grammarPackage + "." + language + "Lexer", CharStream.class,
				CharStreams.fromString(text));
		for (Token t : lexer.getAllTokens())
			tokens.add(t.getText());
	}
}
