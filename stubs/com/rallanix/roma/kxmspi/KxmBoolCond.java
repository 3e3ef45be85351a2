// Stand-in for the maker's message-definition library: a filter condition over the fields of a
// format, written from its callers in com.rallanix.messages.kxy (kxyDS, kxyMessage,
// kxyMQSeriesQueue, and kxyUtils/kxyJMSQueue that build the expressions). Not the maker's code.
// Grammar:  expr := and { (OR | ||) and } ;  and := unary { (AND | &&) unary } ;
//           unary := (NOT | !) unary | '(' expr ')' | field op value ;
//           op := == | = | != | <> | < | > | <= | >= ;  value := "text" | 'text' | number | word
// Keywords in any case; newlines are blanks; field is a dotted path of the format.
package com.rallanix.roma.kxmspi;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import com.rallanix.roma.kxm.KxmException;
import com.rallanix.roma.kxm.KxmField;
import com.rallanix.roma.kxm.KxmMessage;

public class KxmBoolCond {
	private final String m_format, m_expr;
	private final List<String> m_tok = new ArrayList<>();
	private final Object m_tree;
	private int m_pos;

	/** A comparison: path, operator, literal (String when quoted, else BigDecimal or word). */
	private static final class Cmp {
		String path, op;
		Object lit;
	}

	public KxmBoolCond(String format, String expression) throws KxmException {
		m_format = format;
		m_expr = expression == null ? "" : expression;
		KxmMessage shape = new KxmMessage(format, 16);
		tokenize();
		m_tree = or(shape);
		if (m_pos < m_tok.size())
			throw syntax("Unexpected '" + m_tok.get(m_pos) + "'");
	}

	public boolean evaluate(KxmMessage msg) throws KxmException {
		return eval(m_tree, msg);
	}

	private void tokenize() throws KxmException {
		String s = m_expr;
		for (int i = 0; i < s.length(); ) {
			char c = s.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
				continue;
			}
			int j = i + 1;
			if (c == '"') {
				StringBuilder b = new StringBuilder("\"");
				for (; j < s.length() && s.charAt(j) != '"'; j++)
					b.append(s.charAt(j) == '\\' && j + 1 < s.length() ? s.charAt(++j) : s.charAt(j));
				if (j >= s.length())
					throw syntax("Unterminated string");
				m_tok.add(b.toString());
				i = j + 1;
				continue;
			}
			if ("()".indexOf(c) >= 0) {
				m_tok.add(String.valueOf(c));
				i = j;
				continue;
			}
			if ("=!<>&|".indexOf(c) >= 0) {
				if (j < s.length() && "=>&|".indexOf(s.charAt(j)) >= 0)
					j++;
				m_tok.add(s.substring(i, j));
				i = j;
				continue;
			}
			boolean q = false;
			for (j = i; j < s.length(); j++) {
				char d = s.charAt(j);
				if (d == '\'')
					q = !q;
				else if (!q && (Character.isWhitespace(d) || "()=!<>&|\"".indexOf(d) >= 0))
					break;
			}
			if (q)
				throw syntax("Unterminated quote");
			m_tok.add(s.substring(i, j));
			i = j;
		}
	}

	private String peek() {
		return m_pos < m_tok.size() ? m_tok.get(m_pos) : null;
	}

	private boolean take(String a, String b) {
		String t = peek();
		if (t != null && (t.equalsIgnoreCase(a) || t.equals(b))) {
			m_pos++;
			return true;
		}
		return false;
	}

	private Object or(KxmMessage shape) throws KxmException {
		Object l = and(shape);
		while (take("OR", "||"))
			l = new Object[] {"OR", l, and(shape)};
		return l;
	}

	private Object and(KxmMessage shape) throws KxmException {
		Object l = unary(shape);
		while (take("AND", "&&"))
			l = new Object[] {"AND", l, unary(shape)};
		return l;
	}

	private Object unary(KxmMessage shape) throws KxmException {
		if (take("NOT", "!"))
			return new Object[] {"NOT", unary(shape)};
		if (take("(", "(")) {
			Object e = or(shape);
			if (!take(")", ")"))
				throw syntax("Missing ')'");
			return e;
		}
		String f = peek();
		if (f == null || f.startsWith("\"") || "()".contains(f) || isOp(f))
			throw syntax(f == null ? "Unexpected end of expression" : "Field name expected at '" + f + "'");
		m_pos++;
		if (shape.getField(f).isInvalid())
			throw new KxmException("KXMRC_INVALID_FIELD", KxmException.RC_INVALID_FIELD,
				"Field " + f + " is not defined in the format.", m_format, f, m_pos);
		Cmp c = new Cmp();
		c.path = f;
		c.op = peek();
		if (c.op == null || !isOp(c.op))
			throw syntax("Operator expected after " + f);
		m_pos++;
		String v = peek();
		if (v == null || "()".contains(v) || isOp(v))
			throw syntax("Value expected after " + f + " " + c.op);
		m_pos++;
		if (v.startsWith("\""))
			c.lit = v.substring(1);
		else {
			try {
				c.lit = new BigDecimal(v);
			}
			catch (NumberFormatException e) {
				c.lit = v.startsWith("'") && v.endsWith("'") && v.length() > 1 ? v.substring(1, v.length() - 1) : v;
			}
		}
		return c;
	}

	private static boolean isOp(String t) {
		return t.equals("==") || t.equals("=") || t.equals("!=") || t.equals("<>") || t.equals("<")
			|| t.equals(">") || t.equals("<=") || t.equals(">=");
	}

	private KxmException syntax(String what) {
		return new KxmException("KXMRC_SYNTAX_ERROR", KxmException.RC_SYNTAX_ERROR,
			"Syntax error in condition. " + what + ".", m_format, "", m_pos);
	}

	private boolean eval(Object t, KxmMessage m) throws KxmException {
		if (t instanceof Cmp)
			return cmp((Cmp)t, m);
		Object[] a = (Object[])t;
		switch ((String)a[0]) {
		case "NOT": return !eval(a[1], m);
		case "AND": return eval(a[1], m) && eval(a[2], m);
		default: return eval(a[1], m) || eval(a[2], m);
		}
	}

	private static boolean cmp(Cmp c, KxmMessage m) throws KxmException {
		KxmField f = m.getField(c.path);
		Object v = f.getObject();
		int r;
		if (c.lit instanceof BigDecimal) {
			BigDecimal n;
			try {
				n = v instanceof Boolean ? BigDecimal.valueOf((Boolean)v ? 1 : 0)
					: v instanceof Number ? new BigDecimal(v.toString()) : new BigDecimal(f.getString().trim());
			}
			catch (NumberFormatException e) {
				return c.op.equals("!=") || c.op.equals("<>");
			}
			r = n.compareTo((BigDecimal)c.lit);
		}
		else {
			// trailing blanks are the padding of fixed-length fields
			String s = f.getString().replaceAll(" +$", ""), l = ((String)c.lit).replaceAll(" +$", "");
			if (v instanceof Boolean || v instanceof byte[])
				r = s.equalsIgnoreCase(l) ? 0 : s.compareToIgnoreCase(l);
			else
				r = s.compareTo(l);
		}
		switch (c.op) {
		case "==": case "=": return r == 0;
		case "!=": case "<>": return r != 0;
		case "<": return r < 0;
		case ">": return r > 0;
		case "<=": return r <= 0;
		default: return r >= 0;
		}
	}
}
