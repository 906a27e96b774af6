/* Stand-in for the AR server Java API (not served by any registry): a small working replacement for this project's build and tests. */
package com.bmc.arsys.api;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses a qualification into a test on records (field id to string value).
 * Operands: 'id' or 'Field Name', "text" ("" is a quote), numbers, $NULL$.
 * Operators: = != < > <= >= LIKE, then NOT/!, AND/&&, OR/|| (in that precedence), and parentheses.
 */
class Qualification {
	private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");

	private static final int FIELD = 0, STRING = 1, NULL = 2, OPERATOR = 3, AND = 4, OR = 5, NOT = 6, OPEN = 7, CLOSE = 8, END = 9;

	private static class Token {
		final int type;
		final String text;
		final int position;

		Token(int type, String text, int position) {
			this.type = type;
			this.text = text;
			this.position = position;
		}
	}

	private final String text;
	private final Map<String, String> fieldIds;
	private final List<Token> tokens = new ArrayList<Token>();
	private int next;

	private Qualification(String text, Map<String, String> fieldIds) {
		this.text = text;
		this.fieldIds = fieldIds;
	}

	/**
	 * The test for a qualification on a form whose field names map to ids as given. A null or
	 * blank qualification matches every record.
	 */
	static Predicate<Map<String, String>> parse(String text, Map<String, String> fieldIds) throws ARException {
		if (text == null || text.trim().length() == 0) {
			return record -> true;
		}
		Qualification parser = new Qualification(text, fieldIds);
		parser.tokenize();
		Predicate<Map<String, String>> test = parser.parseOr();
		if (parser.peek().type != END) {
			throw parser.syntaxError("unexpected \"" + parser.peek().text + "\"", parser.peek().position);
		}
		return test;
	}

	/**
	 * Orders two values: numerically when both are numbers, else as text; null comes first.
	 */
	static int compareValues(String a, String b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		if (NUMBER.matcher(a).matches() && NUMBER.matcher(b).matches()) {
			return new BigDecimal(a).compareTo(new BigDecimal(b));
		}
		return a.compareTo(b);
	}

	private void tokenize() throws ARException {
		int pos = 0;
		while (pos < text.length()) {
			char c = text.charAt(pos);
			int start = pos;
			if (Character.isWhitespace(c)) {
				pos++;
			} else if (c == '(' || c == ')') {
				tokens.add(new Token(c == '(' ? OPEN : CLOSE, String.valueOf(c), start));
				pos++;
			} else if (c == '\'') {
				int end = text.indexOf('\'', pos + 1);
				if (end < 0) {
					throw syntaxError("unterminated field reference", start);
				}
				tokens.add(new Token(FIELD, text.substring(pos + 1, end), start));
				pos = end + 1;
			} else if (c == '"') {
				StringBuilder value = new StringBuilder();
				pos++;
				while (true) {
					if (pos >= text.length()) {
						throw syntaxError("unterminated string", start);
					}
					char s = text.charAt(pos++);
					if (s == '"') {
						if (pos < text.length() && text.charAt(pos) == '"') {
							value.append('"');
							pos++;
						} else {
							break;
						}
					} else {
						value.append(s);
					}
				}
				tokens.add(new Token(STRING, value.toString(), start));
			} else if (text.regionMatches(true, pos, "$NULL$", 0, 6)) {
				tokens.add(new Token(NULL, "$NULL$", start));
				pos += 6;
			} else if (Character.isDigit(c) || (c == '-' && pos + 1 < text.length() && Character.isDigit(text.charAt(pos + 1)))) {
				Matcher number = NUMBER.matcher(text);
				number.region(pos, text.length()).lookingAt();
				tokens.add(new Token(STRING, number.group(), start));
				pos = number.end();
			} else if (text.startsWith("&&", pos)) {
				tokens.add(new Token(AND, "&&", start));
				pos += 2;
			} else if (text.startsWith("||", pos)) {
				tokens.add(new Token(OR, "||", start));
				pos += 2;
			} else if (text.startsWith("!=", pos) || text.startsWith("<=", pos) || text.startsWith(">=", pos)) {
				tokens.add(new Token(OPERATOR, text.substring(pos, pos + 2), start));
				pos += 2;
			} else if (c == '!') {
				tokens.add(new Token(NOT, "!", start));
				pos++;
			} else if (c == '=' || c == '<' || c == '>') {
				tokens.add(new Token(OPERATOR, String.valueOf(c), start));
				pos++;
			} else if (Character.isLetter(c)) {
				while (pos < text.length() && Character.isLetter(text.charAt(pos))) {
					pos++;
				}
				String word = text.substring(start, pos).toUpperCase();
				if (word.equals("AND")) {
					tokens.add(new Token(AND, word, start));
				} else if (word.equals("OR")) {
					tokens.add(new Token(OR, word, start));
				} else if (word.equals("NOT")) {
					tokens.add(new Token(NOT, word, start));
				} else if (word.equals("LIKE")) {
					tokens.add(new Token(OPERATOR, word, start));
				} else {
					throw syntaxError("unexpected \"" + text.substring(start, pos) + "\"", start);
				}
			} else {
				throw syntaxError("unexpected \"" + c + "\"", start);
			}
		}
		tokens.add(new Token(END, "end of text", text.length()));
	}

	private Token peek() {
		return tokens.get(next);
	}

	private Predicate<Map<String, String>> parseOr() throws ARException {
		Predicate<Map<String, String>> test = parseAnd();
		while (peek().type == OR) {
			next++;
			test = test.or(parseAnd());
		}
		return test;
	}

	private Predicate<Map<String, String>> parseAnd() throws ARException {
		Predicate<Map<String, String>> test = parseNot();
		while (peek().type == AND) {
			next++;
			test = test.and(parseNot());
		}
		return test;
	}

	private Predicate<Map<String, String>> parseNot() throws ARException {
		if (peek().type == NOT) {
			next++;
			return parseNot().negate();
		}
		if (peek().type == OPEN) {
			next++;
			Predicate<Map<String, String>> test = parseOr();
			if (peek().type != CLOSE) {
				throw syntaxError("expected \")\" but found \"" + peek().text + "\"", peek().position);
			}
			next++;
			return test;
		}
		Function<Map<String, String>, String> left = parseOperand();
		Token operator = peek();
		if (operator.type != OPERATOR) {
			throw syntaxError("expected an operator but found \"" + operator.text + "\"", operator.position);
		}
		next++;
		Function<Map<String, String>, String> right = parseOperand();
		String op = operator.text;
		return record -> compare(op, left.apply(record), right.apply(record));
	}

	private Function<Map<String, String>, String> parseOperand() throws ARException {
		Token token = peek();
		next++;
		if (token.type == FIELD) {
			String id = token.text;
			if (!id.matches("\\d+")) {
				id = fieldIds.get(token.text);
				if (id == null) {
					throw new ARException(1587, "Field does not exist");
				}
			}
			String fieldId = id;
			return record -> record.get(fieldId);
		}
		if (token.type == STRING) {
			return record -> token.text;
		}
		if (token.type == NULL) {
			return record -> null;
		}
		throw syntaxError("expected a field, value or $NULL$ but found \"" + token.text + "\"", token.position);
	}

	/** An empty value counts as $NULL$; only = and != are true with a null side. */
	private static boolean compare(String op, String a, String b) {
		if (a != null && a.length() == 0) {
			a = null;
		}
		if (b != null && b.length() == 0) {
			b = null;
		}
		if (op.equals("=") || op.equals("!=")) {
			boolean equal = (a == null || b == null) ? a == b : compareValues(a, b) == 0;
			return op.equals("=") == equal;
		}
		if (a == null || b == null) {
			return false;
		}
		if (op.equals("LIKE")) {
			return like(a, b);
		}
		int order = compareValues(a, b);
		if (op.equals("<")) {
			return order < 0;
		}
		if (op.equals(">")) {
			return order > 0;
		}
		if (op.equals("<=")) {
			return order <= 0;
		}
		return order >= 0;
	}

	/** % matches any run of characters and _ exactly one; case-sensitive. */
	private static boolean like(String value, String pattern) {
		StringBuilder regex = new StringBuilder();
		StringBuilder literal = new StringBuilder();
		for (char c : pattern.toCharArray()) {
			if (c == '%' || c == '_') {
				if (literal.length() > 0) {
					regex.append(Pattern.quote(literal.toString()));
					literal.setLength(0);
				}
				regex.append(c == '%' ? ".*" : ".");
			} else {
				literal.append(c);
			}
		}
		if (literal.length() > 0) {
			regex.append(Pattern.quote(literal.toString()));
		}
		return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(value).matches();
	}

	private ARException syntaxError(String detail, int position) {
		return new ARException(1587, "Syntax error in qualification: " + detail + " at position " + position + " in " + text);
	}
}
