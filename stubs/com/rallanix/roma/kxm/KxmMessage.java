// Stand-in for the maker's message-definition library: a message, either a standalone XML
// document or bound to a format of a namespace file (KxmDef), parsed from and
// written to XML text or native bytes. Written from its callers in com.rallanix.messages.kxy; not
// the maker's code.
package com.rallanix.roma.kxm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class KxmMessage extends KxmField {
	KxmDef m_fmt;
	Node m_doc;
	boolean m_nsOn, m_prsp;
	KxmEncoding m_last = new KxmEncoding();

	/** An empty message of the format "namespace:format". */
	public KxmMessage(String format) throws KxmException {
		this(format, 16);
	}

	/** flags with bit 1: a new XML document whose root is named s; otherwise an empty message of the format s. */
	public KxmMessage(String s, int flags) throws KxmException {
		if ((flags & 1) != 0)
			initDoc(s, flags);
		else {
			initFormat(s);
			if (!m_fmt.m_xml && m_fmt.m_kind == 7)
				fill(m_node, m_fmt);
		}
	}

	public KxmMessage(String docName, KxmMsgCreateOptions options) throws KxmException {
		this(docName, options.m_flags | 1);
	}

	public KxmMessage(String format, byte[] data, int flags) throws KxmException {
		this(data, format, flags, new KxmEncoding());
	}

	public KxmMessage(String format, byte[] data) throws KxmException {
		this(data, format, 16, new KxmEncoding());
	}

	public KxmMessage(byte[] xml) throws KxmException {
		this(xml, 1);
	}

	public KxmMessage(byte[] xml, int flags) throws KxmException {
		this(xml, "", flags | 1, new KxmEncoding());
	}

	public KxmMessage(byte[] xml, String format, KxmMsgCreateOptions options) throws KxmException {
		this(xml, format, options.m_flags, new KxmEncoding());
	}

	/** Parses data: XML text for a document or an XML-based format, else native bytes in enc. */
	public KxmMessage(byte[] data, String format, int flags, KxmEncoding encoding) throws KxmException {
		if (format == null || format.equals("")) {
			initDoc("", flags);
			parseXml(data, null);
			return;
		}
		initFormat(format);
		if (m_fmt.m_xml) {
			parseXml(data, encoding == null || encoding.getCodePage().equals("") ? null : encoding.charset());
			bind(m_node, m_fmt);
			return;
		}
		m_last = encoding == null ? new KxmEncoding() : encoding;
		Cur c = new Cur(data, m_last);
		if (m_fmt.m_kind == 7)
			readGroup(m_node, m_fmt, c);
		else
			m_node.val = read(m_fmt, c, m_node);
	}

	private void initDoc(String name, int flags) {
		m_nsOn = (flags & 0x200) == 0;
		m_prsp = (flags & 0x100) != 0;
		root(name, null);
	}

	private void initFormat(String format) throws KxmException {
		m_fmt = KxmDef.find(format);
		if (m_fmt == null)
			throw new KxmException("KXMRC_UNKNOWN_FORMAT", KxmException.RC_UNKNOWN_FORMAT,
				"Format " + format + " is not defined.", format, "", -1);
		root(m_fmt.m_name, m_fmt);
	}

	private void root(String name, KxmDef def) {
		m_msg = this;
		m_doc = new Node("doc()", null);
		m_node = new Node(name, def);
		insert(m_doc, m_node);
		m_name = name;
		m_def = def;
	}

	KxmField docView() {
		return new KxmField(this, null, m_doc, "doc()", 0, true, null);
	}

	Charset charset() {
		try {
			return m_last.charset();
		}
		catch (KxmException e) {
			return StandardCharsets.UTF_8;
		}
	}

	// ---------------------------------------------------------------- message members

	public String getXmlDocName() {
		return m_fmt != null && !m_fmt.m_xml ? "" : m_node.name;
	}

	public String getFormatName() {
		return m_fmt == null ? "" : m_fmt.fullName();
	}

	public KxmEncoding getLastEncoding() {
		return m_last;
	}

	@Override
	public int getFlags() {
		return m_fmt != null && m_fmt.m_xml ? 0x20 : 0;
	}

	public void destroy() {
	}

	public byte[] write() throws KxmException {
		return write(new KxmEncoding());
	}

	/** Native form: XML text for documents and XML-based formats, bytes in enc otherwise. */
	public byte[] write(KxmEncoding encoding) throws KxmException {
		if (m_fmt == null || m_fmt.m_xml)
			return writeXml(encoding);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Charset cs = encoding.charset();
		if (m_fmt.m_kind == 7)
			writeGroup(out, m_node, m_fmt, cs, encoding.littleEndian());
		else
			writeScalar(out, m_node, m_fmt, cs, encoding.littleEndian());
		return out.toByteArray();
	}

	/** XML text (also of a binary format's fields). */
	public byte[] write(KxmMsgWriteOptions options) throws KxmException {
		return writeXml(options.m_encoding);
	}

	// ---------------------------------------------------------------- XML

	/** cs: the charset of data when it is not read from the XML declaration */
	private void parseXml(byte[] data, Charset cs) throws KxmException {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setCoalescing(true);
			f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			DocumentBuilder b = f.newDocumentBuilder();
			b.setErrorHandler(new DefaultHandler() {
				@Override
				public void error(SAXParseException e) throws SAXParseException {
					throw e;
				}
			});
			Document d = cs == null ? b.parse(new ByteArrayInputStream(data))
				: b.parse(new InputSource(new StringReader(new String(data, cs))));
			m_last = new KxmEncoding(d.getXmlEncoding() == null ? "" : d.getXmlEncoding());
			Element r = d.getDocumentElement();
			m_node.name = m_name = r.getTagName();
			build(m_node, r);
		}
		catch (SAXParseException e) {
			throw new KxmException("KXMRC_XML_PARSE_ERROR", KxmException.RC_XML_ERROR, "XML parse error. "
				+ String.valueOf(e.getMessage()).replace('\n', ' '), getFormatName(), "", e.getLineNumber());
		}
		catch (Exception e) {
			throw new KxmException("KXMRC_XML_PARSE_ERROR", KxmException.RC_XML_ERROR, "XML parse error. "
				+ String.valueOf(e).replace('\n', ' '), getFormatName(), "", -1);
		}
	}

	private void build(Node n, Element e) {
		NamedNodeMap as = e.getAttributes();
		for (int i = 0; i < as.getLength(); i++) {
			Node k = new Node("@" + ((Attr)as.item(i)).getName(), null);
			k.val = ((Attr)as.item(i)).getValue();
			k.up = n;
			n.kids.add(k);
		}
		StringBuilder t = new StringBuilder();
		boolean el = false;
		for (org.w3c.dom.Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c instanceof Element) {
				el = true;
				Node k = new Node(((Element)c).getTagName(), null);
				k.up = n;
				n.kids.add(k);
				build(k, (Element)c);
			}
			else if (c instanceof Text)
				t.append(((Text)c).getData());
		}
		String s = t.toString();
		n.val = s.isEmpty() || ((el || !m_prsp) && s.trim().isEmpty()) ? null : s;
	}

	/** Attaches the definitions of an XML-based format to the parsed nodes. */
	private static void bind(Node n, KxmDef d) {
		n.def = d;
		for (Node k : n.kids)
			bind(k, d == null ? null : d.kid(k.name));
	}

	private byte[] writeXml(KxmEncoding encoding) throws KxmException {
		Charset cs = encoding == null ? StandardCharsets.UTF_8 : encoding.charset();
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"" + cs.name() + "\"?>\n");
		xml(b, m_node, true, cs.newEncoder());
		return b.toString().getBytes(cs);
	}

	private static void xml(StringBuilder b, Node n, boolean root, CharsetEncoder ce) {
		b.append('<').append(n.name);
		boolean el = false;
		for (Node k : n.kids)
			if (k.name.startsWith("@"))
				b.append(' ').append(k.name.substring(1)).append("=\"").append(esc(text(k.val), true, ce)).append('"');
			else
				el = true;
		String t = text(n.val);
		if (!el && t.isEmpty() && !root) {
			b.append("/>");
			return;
		}
		b.append('>');
		b.append(t.startsWith("<![CDATA[") && t.endsWith("]]>") ? t : esc(t, false, ce));
		for (Node k : n.kids)
			if (!k.name.startsWith("@"))
				xml(b, k, false, ce);
		b.append("</").append(n.name).append('>');
	}

	private static String esc(String s, boolean attr, CharsetEncoder ce) {
		StringBuilder b = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); ) {
			int c = s.codePointAt(i);
			String ch = new String(Character.toChars(c));
			i += ch.length();
			if (c == '&')
				b.append("&amp;");
			else if (c == '<')
				b.append("&lt;");
			else if (c == '>')
				b.append("&gt;");
			else if (c == '"' && attr)
				b.append("&quot;");
			else if (c == '\r' || (attr && (c == '\n' || c == '\t')) || !ce.canEncode(ch))
				b.append("&#").append(c).append(';');
			else
				b.append(ch);
		}
		return b.toString();
	}

	// ---------------------------------------------------------------- binary

	private static final class Cur {
		final byte[] b;
		int pos;
		final Charset cs;
		final boolean le;

		Cur(byte[] b, KxmEncoding e) throws KxmException {
			this.b = b == null ? new byte[0] : b;
			cs = e.charset();
			le = e.littleEndian();
		}
	}

	private void readGroup(Node parent, KxmDef g, Cur c) throws KxmException {
		for (KxmDef d : g.m_kids) {
			if (!d.isArray()) {
				readOne(parent, d, c);
				continue;
			}
			long n;
			boolean byData = d.m_count == null || d.m_count.equals("*");
			if (byData)
				n = Long.MAX_VALUE;
			else if (d.m_count.chars().allMatch(Character::isDigit))
				n = Long.parseLong(d.m_count);
			else {
				Node cn = occurrence(parent, d.m_count, 0);
				KxmField f = cn != null ? viewOf(cn) : getField(d.m_count);
				if (f.isInvalid() || f.m_node == null)
					throw KxmException.format("Count field " + d.m_count + " of " + d.m_name + " not found.", getFormatName(), d.path(), c.pos);
				n = f.getLong();
			}
			for (long i = 0; i < n && (!byData || c.pos < c.b.length); i++)
				readOne(parent, d, c);
		}
	}

	private void readOne(Node parent, KxmDef d, Cur c) throws KxmException {
		Node n = new Node(d.m_name, d);
		n.up = parent;
		parent.kids.add(n);
		if (d.m_kind == 7)
			readGroup(n, d, c);
		else
			n.val = read(d, c, n);
	}

	private Object read(KxmDef d, Cur c, Node at) throws KxmException {
		int len = d.m_length < 0 ? c.b.length - c.pos : d.m_length;
		if (c.pos + len > c.b.length)
			throw KxmException.format("Not enough data for field " + d.m_name + ": " + len + " bytes needed, "
				+ (c.b.length - c.pos) + " left.", getFormatName(), path(at), c.pos);
		int p = c.pos;
		c.pos += len;
		if (d.m_kind == 2 && d.m_num != 106 && d.m_num != 107) {
			long v = 0;
			for (int i = 0; i < len; i++)
				v = (v << 8) | (c.b[c.le ? p + len - 1 - i : p + i] & 0xFF);
			switch (d.m_num) {
			case 101: return (long)(byte)v;
			case 103: return (long)(short)v;
			case 105: return (long)(int)v;
			case 108: return Double.longBitsToDouble(v);
			case 111: return Float.intBitsToFloat((int)v);
			default: return v;
			}
		}
		if (d.m_kind == 3)
			return java.util.Arrays.copyOfRange(c.b, p, p + len);
		if (d.m_kind == 8)
			return c.b[p] != 0;
		String s = new String(c.b, p, len, c.cs);
		if (d.m_length >= 0) {
			int e = s.length();
			while (e > 0 && (s.charAt(e - 1) == ' ' || s.charAt(e - 1) == 0))
				e--;
			s = s.substring(0, e);
		}
		if (d.m_kind == 2)
			return coerce(d, s, at);
		return s;
	}

	private void writeGroup(ByteArrayOutputStream out, Node n, KxmDef g, Charset cs, boolean le) throws KxmException {
		for (KxmDef d : g.m_kids) {
			int have = n == null ? 0 : count(n, d.m_name);
			int times = !d.isArray() ? 1 : d.m_count != null && d.m_count.chars().allMatch(Character::isDigit)
				? Integer.parseInt(d.m_count) : have;
			for (int i = 0; i < times; i++) {
				Node k = i < have ? occurrence(n, d.m_name, i) : null;
				if (d.m_kind == 7)
					writeGroup(out, k, d, cs, le);
				else
					writeScalar(out, k, d, cs, le);
			}
		}
	}

	private void writeScalar(ByteArrayOutputStream out, Node n, KxmDef d, Charset cs, boolean le) throws KxmException {
		Object v = n == null || n.val == null ? (d.m_dflt == null ? null : coerce(d, d.m_dflt)) : coerce(d, n.val, n);
		String path = n == null ? d.path() : path(n);
		byte[] b;
		if (d.m_kind == 2 && d.m_num != 106 && d.m_num != 107) {
			long x = v == null ? 0 : d.m_num == 108 ? Double.doubleToLongBits(((Number)v).doubleValue())
				: d.m_num == 111 ? Float.floatToIntBits(((Number)v).floatValue()) : ((Number)v).longValue();
			b = new byte[d.m_length];
			for (int i = 0; i < b.length; i++)
				b[le ? i : b.length - 1 - i] = (byte)(x >>> (8 * i));
			out.write(b, 0, b.length);
			return;
		}
		if (d.m_kind == 3)
			b = v == null ? new byte[0] : (byte[])v;
		else if (d.m_kind == 8)
			b = new byte[] {(byte)(Boolean.TRUE.equals(v) ? 1 : 0)};
		else {
			try {
				CharsetEncoder ce = cs.newEncoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT);
				ByteBuffer bb = ce.encode(CharBuffer.wrap(text(v)));
				b = new byte[bb.remaining()];
				bb.get(b);
			}
			catch (CharacterCodingException e) {
				throw KxmException.conversion(3, getFormatName(), path, text(v));
			}
		}
		if (d.m_length >= 0) {
			if (b.length > d.m_length)
				throw KxmException.format("Value of field " + d.m_name + " is longer than " + d.m_length + " bytes.", getFormatName(), path, out.size());
			byte[] pad = d.m_kind == 3 ? new byte[] {0} : " ".getBytes(cs);
			out.write(b, 0, b.length);
			for (int i = b.length; i < d.m_length; i += pad.length)
				out.write(pad, 0, Math.min(pad.length, d.m_length - i));
		}
		else
			out.write(b, 0, b.length);
	}
}
