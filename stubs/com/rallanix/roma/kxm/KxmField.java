// Stand-in for the maker's message-definition library: a field of a message (XML document or
// format-bound message), written from its callers in com.rallanix.messages.kxy. Not the maker's
// code. A KxmField is a view: the node it shows (null while absent), the parent view and the
// name/occurrence through which a set creates the node.
package com.rallanix.roma.kxm;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class KxmField {
	static final class Node {
		String name;
		Node up;
		final ArrayList<Node> kids = new ArrayList<>();
		Object val;
		KxmDef def;
		boolean gone;

		Node(String name, KxmDef def) {
			this.name = name;
			this.def = def;
		}
	}

	Node m_node;
	KxmField m_up;
	String m_name;
	int m_ix;
	boolean m_elem, m_invalid;
	KxmDef m_def;
	KxmMessage m_msg;

	KxmField() {
	}

	KxmField(KxmMessage msg, KxmField up, Node node, String name, int ix, boolean elem, KxmDef def) {
		m_msg = msg;
		m_up = up;
		m_node = node;
		m_name = name;
		m_ix = ix;
		m_elem = elem;
		m_def = node != null && node.def != null ? node.def : def;
	}

	/** The current node of this view: found again by name and occurrence when it was removed. */
	Node node() {
		if (m_up == null || m_invalid)
			return m_node;
		Node p = m_up.node();
		if (m_node == null || m_node.gone || m_node.up != p)
			m_node = p == null ? null : occurrence(p, m_name, m_ix);
		return m_node;
	}

	// ---------------------------------------------------------------- navigation

	public KxmField getField(String path) throws KxmException {
		KxmField f = this;
		for (String seg : split(path))
			f = f.child(seg);
		return f;
	}

	/** mode 1: when the exact path is absent, the first field of that name anywhere below */
	public KxmField getField(String path, int mode) throws KxmException {
		KxmField f = getField(path);
		if (mode == 1 && f.node() == null && node() != null) {
			List<String> segs = split(path);
			Node n = search(node(), segs.isEmpty() ? "" : segs.get(segs.size() - 1));
			if (n != null)
				return viewOf(n);
		}
		return f;
	}

	public KxmField findField(String path) throws KxmException {
		return getField(path);
	}

	public KxmField getField(int i) throws KxmException {
		if (node() == null) {
			if (m_def != null && i >= 0 && i < m_def.m_kids.size())
				return child(m_def.m_kids.get(i).m_name);
			return invalid(this, "#" + i);
		}
		if (i < 0 || i >= node().kids.size())
			return invalid(this, "#" + i);
		KxmField f = viewOf(node().kids.get(i));
		f.m_elem = false;
		return f;
	}

	/** mode 1: the i-th child of the definition */
	public KxmField getField(int i, int mode) throws KxmException {
		if (mode == 1 && m_def != null && m_def.m_kind == 7)
			return i >= 0 && i < m_def.m_kids.size() ? child(m_def.m_kids.get(i).m_name) : invalid(this, "#" + i);
		return getField(i);
	}

	public int getNumOfFields() {
		if (node() != null)
			return node().kids.size();
		return m_def != null ? m_def.m_kids.size() : 0;
	}

	public int getNumOfFields(int mode) {
		if (mode == 1 && m_def != null)
			return m_def.m_kids.size();
		return getNumOfFields();
	}

	public KxmField at(int i) throws KxmException {
		if (m_up == null)
			return this;
		Node p = m_up.node();
		return new KxmField(m_msg, m_up, p == null ? null : occurrence(p, m_name, i), m_name, i, true, m_def).inv(m_invalid);
	}

	public int getArrayLen() {
		if (m_invalid)
			return 0;
		if (m_up == null)
			return node() == null ? 0 : 1;
		Node p = node() != null ? node().up : m_up.node();
		return p == null ? 0 : count(p, m_name);
	}

	public KxmField getParent() throws KxmException {
		if (m_up != null)
			return m_up;
		if (node() != null && node().up != null)
			return viewOf(node().up);
		return null;
	}

	public boolean isRoot() {
		return m_up == null && (node() == null || node().up == null || node() == m_msg.m_node);
	}

	// ---------------------------------------------------------------- state

	public boolean isEmpty() {
		return node() == null || (node().kids.isEmpty() && emptyValue(node().val));
	}

	public boolean isInvalid() {
		return m_invalid;
	}

	public boolean isArray() {
		if (m_elem || m_up == null)
			return false;
		return m_def != null ? m_def.isArray() : getArrayLen() > 1;
	}

	public boolean isGroup() {
		if (m_def != null)
			return m_def.m_kind == 7;
		return node() != null && !node().kids.isEmpty();
	}

	public int getFlags() {
		return 0;
	}

	/** Removes the field (every occurrence when it is reached by name); a message is cleared. */
	public void setEmpty() throws KxmException {
		Node n = node();
		if (m_up == null) {
			if (n != null) {
				clear(n);
				n.val = null;
			}
			return;
		}
		Node p = m_up.node();
		if (p == null)
			return;
		p.kids.removeIf(k -> (m_elem ? k == n : k.name.equals(m_name)) && (k.gone = true));
		m_node = null;
	}

	private static void clear(Node n) {
		for (Node k : n.kids)
			k.gone = true;
		n.kids.clear();
	}

	// ---------------------------------------------------------------- names and namespaces

	public String getName() {
		return m_name;
	}

	public String getLocalPart() {
		String n = m_name.startsWith("@") ? m_name.substring(1) : m_name;
		return n.substring(n.indexOf(':') + 1);
	}

	public String getNsPrefix() throws KxmException {
		if (!m_msg.m_nsOn)
			throw new KxmException("KXMRC_NO_NS_SUPPORT", KxmException.RC_NO_NS_SUPPORT,
				"Namespace support is off for this message.", m_msg.getFormatName(), path(), -1);
		String n = m_name.startsWith("@") ? m_name.substring(1) : m_name;
		int i = n.indexOf(':');
		return i < 0 ? "" : n.substring(0, i);
	}

	public String getNsUri() throws KxmException {
		if (!m_msg.m_nsOn)
			return "";
		String p = getNsPrefix();
		if (p.equals("xml"))
			return "http://www.w3.org/XML/1998/namespace";
		if (p.equals("xmlns"))
			return "http://www.w3.org/2000/xmlns/";
		String attr = p.equals("") ? "@xmlns" : "@xmlns:" + p;
		if (m_name.startsWith("@") && p.equals(""))
			return "";
		for (KxmField f = this; f != null; f = f.getParent()) {
			Node n = f.node();
			Node a = n == null ? null : occurrence(n, attr, 0);
			if (a != null)
				return text(a.val);
			if (f.isRoot())
				break;
		}
		return "";
	}

	/** Declares prefix -> uri on the field at path ("" = this field), as an xmlns attribute. */
	public void declareNs(String path, String prefix, String uri) throws KxmException {
		if (uri == null || (uri.equals("") && (prefix == null || prefix.equals(""))))
			return;
		KxmField f = getField(path);
		f.getField(prefix == null || prefix.equals("") ? "@xmlns" : "'@xmlns:" + prefix + "'").set(uri);
	}

	// ---------------------------------------------------------------- values

	public String getString() throws KxmException {
		if (node() == null)
			return m_def != null && m_def.m_dflt != null ? text(coerce(m_def, m_def.m_dflt)) : "";
		return concat(node());
	}

	public long getLong() throws KxmException {
		Object v = node() == null ? (m_def != null && m_def.m_dflt != null ? m_def.m_dflt : null) : node().val;
		if (v == null)
			return 0;
		if (v instanceof Number)
			return ((Number)v).longValue();
		if (v instanceof Boolean)
			return (Boolean)v ? 1 : 0;
		String s = text(v).trim();
		if (s.equals(""))
			return 0;
		try {
			return new BigDecimal(s).longValue();
		}
		catch (NumberFormatException e) {
			throw KxmException.conversion(1, m_msg.getFormatName(), path(), s);
		}
	}

	public byte[] getByteArray() throws KxmException {
		Object v = node() == null ? (m_def != null && m_def.m_dflt != null ? coerce(m_def, m_def.m_dflt) : null) : node().val;
		if (v == null)
			return new byte[0];
		if (v instanceof byte[])
			return ((byte[])v).clone();
		if (m_def != null && m_def.m_kind == 3)
			return (byte[])coerce(m_def, v);
		return text(v).getBytes(m_msg.charset());
	}

	public Object getObject() throws KxmException {
		if (node() == null)
			return m_def != null && m_def.m_dflt != null ? coerce(m_def, m_def.m_dflt) : null;
		Object v = node().val;
		if (node().def != null && v instanceof String)
			return coerce(node().def, v);
		return v == null && node().kids.isEmpty() ? "" : v == null ? concat(node()) : v;
	}

	public void set(String s) throws KxmException {
		if (s != null && (m_def == null || m_msg.m_fmt == null || m_msg.m_fmt.m_xml))
			for (int i = 0; i < s.length(); ) {
				int c = s.codePointAt(i);
				if (!(c == 9 || c == 10 || c == 13 || (c >= 0x20 && c <= 0xD7FF) || (c >= 0xE000 && c <= 0xFFFD) || c >= 0x10000))
					throw new KxmException("KXMRC_INVALID_XML_CHAR", KxmException.RC_CONVERSION_FAILED,
						"Invalid XML character 0x" + Integer.toHexString(c) + " at index " + i + ".", m_msg.getFormatName(), path(), i);
				i += Character.charCount(c);
			}
		setValue(s);
	}

	public void set(byte[] b) throws KxmException {
		setValue(b == null ? null : b.clone());
	}

	public void set(int i) throws KxmException {
		setValue(Long.valueOf(i));
	}

	public void set(long l) throws KxmException {
		setValue(Long.valueOf(l));
	}

	public void set(double d) throws KxmException {
		setValue(Double.valueOf(d));
	}

	/** Dispatches on the runtime type (String, byte[], KxmField, Number, Boolean, other: text). */
	public void set(Object o) throws KxmException {
		if (o instanceof KxmField)
			set((KxmField)o);
		else if (o instanceof String || o == null)
			set((String)o);
		else if (o instanceof byte[])
			set((byte[])o);
		else if (o instanceof Number || o instanceof Boolean)
			setValue(o);
		else
			set(o.toString());
	}

	/** Deep copy of the value and children of src; children the target format lacks are ignored. */
	public void set(KxmField src) throws KxmException {
		if (src.node() == null) {
			setEmpty();
			return;
		}
		Node from = src.node();
		if (!src.m_elem && src.m_up != null && !m_elem && m_up != null && src.getArrayLen() > 1) {
			Node p = from.up;
			List<Node> occ = new ArrayList<>();
			for (Node k : p.kids)
				if (k.name.equals(src.m_name))
					occ.add(k);
			setEmpty();
			for (int i = 0; i < occ.size(); i++)
				copy(at(i).make(), occ.get(i));
			return;
		}
		if (from == node())
			return;
		copy(make(), from);
	}

	private void copy(Node t, Node s) throws KxmException {
		clear(t);
		t.val = s.val == null ? null : t.def != null ? coerce(t.def, s.val, t) : s.val instanceof String ? s.val : text(s.val);
		if (t.def != null && t.def.m_kind != 7 && t.def.m_kids.isEmpty())
			return;
		for (Node k : new ArrayList<>(s.kids)) {
			KxmDef d = t.def == null ? null : t.def.kid(k.name);
			if (t.def != null && d == null)
				continue;
			Node c = new Node(k.name, d);
			insert(t, c);
			copy(c, k);
		}
		if (t.def != null && !t.def.format().m_xml)
			fill(t, t.def);
	}

	/** Adds the absent fields of a binary format (fixed occurrences), with their defaults. */
	void fill(Node n, KxmDef g) throws KxmException {
		for (KxmDef d : g.m_kids) {
			int want = !d.isArray() ? 1 : d.m_count != null && d.m_count.chars().allMatch(Character::isDigit) ? Integer.parseInt(d.m_count) : 0;
			for (int have = count(n, d.m_name); have < want; have++) {
				Node k = new Node(d.m_name, d);
				if (d.m_dflt != null && d.m_kind != 7)
					k.val = coerce(d, d.m_dflt);
				insert(n, k);
			}
			if (d.m_kind == 7)
				for (Node k : n.kids)
					if (k.def == d)
						fill(k, d);
		}
	}

	void setValue(Object v) throws KxmException {
		if (m_invalid)
			throw invalidField();
		Node n = make();
		n.val = v == null ? null : n.def != null ? coerce(n.def, v, n) : v instanceof String ? v : text(v);
	}

	// ---------------------------------------------------------------- metadata

	public int getType() {
		if (m_def != null)
			return m_def.m_kind;
		return m_name.startsWith("@") ? 5 : 4;
	}

	public int getNumericType() {
		return m_def == null ? 0 : m_def.m_num;
	}

	public int getDateType() {
		return m_def == null ? 0 : m_def.m_date;
	}

	public KxmField getDefault() throws KxmException {
		KxmField f = new KxmField(m_msg, null, new Node(m_name, m_def), m_name, 0, true, m_def);
		if (m_def != null && m_def.m_dflt != null)
			f.m_node.val = coerce(m_def, m_def.m_dflt);
		return f;
	}

	public KxmRange getArrayLenRange() {
		if (m_def == null)
			return new KxmRange(0, Long.MAX_VALUE);
		return new KxmRange(m_def.m_minOcc, m_def.m_maxOcc);
	}

	public KxmRange getValueLenRange() {
		return m_def == null ? new KxmRange(0, Long.MAX_VALUE) : new KxmRange(m_def.m_minLen, m_def.m_maxLen);
	}

	// ---------------------------------------------------------------- helpers

	private KxmField inv(boolean b) {
		m_invalid = b;
		return this;
	}

	private static KxmField invalid(KxmField up, String name) {
		return new KxmField(up.m_msg, up, null, name, 0, false, null).inv(true);
	}

	private KxmException invalidField() {
		return new KxmException("KXMRC_INVALID_FIELD", KxmException.RC_INVALID_FIELD,
			"Field " + m_name + " is not defined in the format.", m_msg.getFormatName(), path(), -1);
	}

	KxmField child(String seg) throws KxmException {
		if (seg.equals("doc()"))
			return m_msg.docView();
		if (m_invalid)
			return invalid(this, seg);
		Node n = node() == null ? null : occurrence(node(), seg, 0);
		KxmDef d = n != null ? n.def : m_def != null ? m_def.kid(seg) : null;
		if (n == null && d == null && m_def != null)
			return invalid(this, seg);
		return new KxmField(m_msg, this, n, seg, 0, false, d);
	}

	/** The view of an existing node, with the views of its parents. */
	KxmField viewOf(Node n) {
		if (n == m_msg.m_node)
			return m_msg;
		if (n.up == null)
			return new KxmField(m_msg, null, n, n.name, 0, true, n.def);
		KxmField up = viewOf(n.up);
		int ix = 0;
		for (Node k : n.up.kids) {
			if (k == n)
				break;
			if (k.name.equals(n.name))
				ix++;
		}
		return new KxmField(m_msg, up, n, n.name, ix, true, n.def);
	}

	/** The node of this view, created (with missing parents and occurrences) when absent. */
	Node make() throws KxmException {
		if (node() != null)
			return node();
		if (m_invalid)
			throw invalidField();
		Node p = m_up.make();
		Node n = occurrence(p, m_name, m_ix);
		if (n == null)
			for (int have = count(p, m_name); have <= m_ix; have++) {
				insert(p, n = new Node(m_name, m_def));
				if (m_def != null && m_def.m_kind == 7 && !m_def.format().m_xml)
					fill(n, m_def);
			}
		m_node = n;
		return n;
	}

	/** Adds n to p: after the last occurrence of its name, else in definition order, else at the end. */
	static void insert(Node p, Node n) {
		n.up = p;
		int pos = -1;
		for (int i = 0; i < p.kids.size(); i++)
			if (p.kids.get(i).name.equals(n.name))
				pos = i + 1;
		if (pos < 0 && p.def != null && n.def != null) {
			int mine = p.def.m_kids.indexOf(n.def);
			pos = 0;
			for (int i = 0; i < p.kids.size(); i++) {
				KxmDef d = p.kids.get(i).def;
				if (d != null && p.def.m_kids.indexOf(d) <= mine)
					pos = i + 1;
			}
		}
		if (pos < 0 && n.name.startsWith("@")) {
			pos = 0;
			while (pos < p.kids.size() && p.kids.get(pos).name.startsWith("@"))
				pos++;
		}
		p.kids.add(pos < 0 ? p.kids.size() : pos, n);
	}

	static Node occurrence(Node p, String name, int ix) {
		for (Node k : p.kids)
			if (k.name.equals(name) && ix-- == 0)
				return k;
		return null;
	}

	static int count(Node p, String name) {
		int c = 0;
		for (Node k : p.kids)
			if (k.name.equals(name))
				c++;
		return c;
	}

	private static Node search(Node n, String name) {
		for (Node k : n.kids) {
			if (k.name.equals(name))
				return k;
			Node f = search(k, name);
			if (f != null)
				return f;
		}
		return null;
	}

	/** Dotted path; names in single quotes may hold '.' and ':'. */
	static List<String> split(String path) throws KxmException {
		List<String> l = new ArrayList<>();
		StringBuilder b = new StringBuilder();
		boolean q = false;
		for (int i = 0; i < path.length(); i++) {
			char c = path.charAt(i);
			if (c == '\'')
				q = !q;
			else if (c == '.' && !q) {
				if (b.length() > 0)
					l.add(b.toString());
				b.setLength(0);
			}
			else
				b.append(c);
		}
		if (q)
			throw new KxmException("KXMRC_INVALID_PATH", KxmException.RC_INVALID_FIELD, "Unbalanced quote in path " + path + ".", "", path, -1);
		if (b.length() > 0)
			l.add(b.toString());
		return l;
	}

	String path() {
		if (m_up == null)
			return "";
		String p = m_up.path();
		return p.equals("") ? m_name : p + "." + m_name;
	}

	static String path(Node n) {
		String p = "";
		for (; n != null && n.up != null && n.up.up != null; n = n.up)
			p = p.equals("") ? n.name : n.name + "." + p;
		return p;
	}

	private static String concat(Node n) {
		if (n.kids.isEmpty())
			return text(n.val);
		StringBuilder b = new StringBuilder(text(n.val));
		for (Node k : n.kids)
			if (!k.name.startsWith("@"))
				b.append(concat(k));
		return b.toString();
	}

	static boolean emptyValue(Object v) {
		return v == null || (v instanceof String && ((String)v).isEmpty()) || (v instanceof byte[] && ((byte[])v).length == 0);
	}

	static String text(Object v) {
		if (v == null)
			return "";
		if (v instanceof byte[]) {
			StringBuilder b = new StringBuilder();
			for (byte x : (byte[])v)
				b.append(Character.forDigit((x >> 4) & 15, 16)).append(Character.forDigit(x & 15, 16));
			return b.toString().toUpperCase();
		}
		if (v instanceof BigDecimal)
			return ((BigDecimal)v).toPlainString();
		return v.toString();
	}

	Object coerce(KxmDef d, Object v) throws KxmException {
		return coerce(d, v, null);
	}

	/** v converted to the Java type of the definition d (String, Long, Double, Float, BigDecimal, BigInteger, Boolean, byte[]). */
	Object coerce(KxmDef d, Object v, Node at) throws KxmException {
		String s = v instanceof String ? ((String)v).trim() : null;
		try {
			switch (d.m_kind) {
			case 2:
				if (s != null && s.isEmpty())
					return null;
				if (v instanceof Boolean)
					v = (Boolean)v ? 1L : 0L;
				switch (d.m_num) {
				case 106: return s != null ? new BigDecimal(s) : new BigDecimal(v.toString());
				case 107: return s != null ? new BigInteger(s) : new BigDecimal(v.toString()).toBigInteger();
				case 108: return s != null ? Double.valueOf(s) : Double.valueOf(((Number)v).doubleValue());
				case 111: return s != null ? Float.valueOf(s) : Float.valueOf(((Number)v).floatValue());
				default:
					return s != null ? Long.valueOf(new BigDecimal(s).longValueExact()) : Long.valueOf(((Number)v).longValue());
				}
			case 3:
				if (v instanceof byte[])
					return v;
				if (s == null || (s.length() & 1) != 0)
					throw new NumberFormatException();
				byte[] b = new byte[s.length() / 2];
				for (int i = 0; i < b.length; i++)
					b[i] = (byte)Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
				return b;
			case 8:
				if (v instanceof Boolean)
					return v;
				if (v instanceof Number)
					return ((Number)v).longValue() != 0;
				if (s.equalsIgnoreCase("true") || s.equals("1"))
					return Boolean.TRUE;
				if (s.equalsIgnoreCase("false") || s.equals("0"))
					return Boolean.FALSE;
				if (s.isEmpty())
					return null;
				throw new NumberFormatException();
			default:
				return v instanceof String ? v : text(v);
			}
		}
		catch (RuntimeException e) {
			throw KxmException.conversion(2, m_msg == null ? "" : m_msg.getFormatName(),
				at != null ? path(at) : path(), text(v));
		}
	}
}
