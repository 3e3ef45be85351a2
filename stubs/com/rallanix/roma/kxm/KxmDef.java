// Stand-in for the maker's message-definition library: one node of a format definition and the
// loader of the namespace files, written from the callers in com.rallanix.messages.kxy. Not the
// maker's code.
//
// Namespace files: one XML file per namespace; ":NAME" is NAME.xml, looked up first in the folder
// that the system property kxm.path names, then on the class path under kxm/. A format's full name
// is "namespace:format", split at the last ':'. A namespace without a file has no formats.
//   <Namespace>
//     <Format name="N" [xml="true"] [type="..."]> <Field .../> ... </Format>
//   </Namespace>
// xml="true": an XML-based format (flag 0x20) whose root element is named N and whose Fields are
// the root's children ("@x" an attribute). type on the Format itself: a root scalar.
// Field attributes: name; type = string (text in the message's CCSID, blank-padded to length),
// binary (bytes, hex as text), uint8 int8 uint16 int16 uint32 int32 uint64 int64 float double (in
// the message's byte order: 3 big-endian, 2 little-endian), decimal integer date time dateTime
// gYear gYearMonth gMonthDay gDay gMonth qname duration (text), bool, or group (has Fields; the
// default when it has any); length (bytes; a string or binary field without one is a rest field
// that takes the remaining bytes); count (an earlier field's name, a number, or * up to the end of
// the data) and minOccurs/maxOccurs ("unbounded") for arrays; default (text; hex for binary);
// minLength/maxLength. Example: conf/formats/SAMPLE.xml.
package com.rallanix.roma.kxm;

import java.io.File;
import java.io.InputStream;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class KxmDef {
	/** system property naming the folder of application namespace files */
	public static final String PATH_PROPERTY = "kxm.path";

	static final String[] NUMERIC = {"uint8", "int8", "uint16", "int16", "uint32", "int32",
		"decimal", "integer", "double", "uint64", "int64", "float"};
	static final String[] DATES = {"date", "time", "dateTime", "gYear", "gYearMonth",
		"gMonthDay", "gDay", "gMonth"};
	static final int[] SIZE = {1, 1, 2, 2, 4, 4, 0, 0, 8, 8, 8, 4};

	String m_name, m_type, m_count, m_dflt, m_ns;
	int m_kind, m_num, m_date, m_length = -1, m_minOcc = 1;
	long m_maxOcc = 1, m_minLen, m_maxLen = Long.MAX_VALUE;
	boolean m_xml, m_root;
	KxmDef m_up;
	List<KxmDef> m_kids = new ArrayList<>();

	private static final Map<String, Map<String, KxmDef>> s_cache = new HashMap<>();

	/** Short names of the formats of a namespace; empty when it has no file. */
	public static synchronized String[] formatNames(String ns) {
		return load(ns).keySet().toArray(new String[0]);
	}

	/** The format "namespace:format" (split at the last ':'), or null. */
	static synchronized KxmDef find(String full) {
		int i = full == null ? -1 : full.lastIndexOf(':');
		if (i < 0)
			return null;
		return load(full.substring(0, i)).get(full.substring(i + 1));
	}

	private static Map<String, KxmDef> load(String ns) {
		if (ns == null)
			ns = "";
		Map<String, KxmDef> m = s_cache.get(ns);
		if (m != null)
			return m;
		m = new LinkedHashMap<>();
		String file = (ns.startsWith(":") ? ns.substring(1) : ns) + ".xml";
		try (InputStream in = open(file)) {
			if (in != null) {
				DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
				Element root = f.newDocumentBuilder().parse(in).getDocumentElement();
				for (Element e : elements(root, "Format")) {
					KxmDef d = read(e, null);
					d.m_ns = ns;
					d.m_xml = "true".equals(e.getAttribute("xml"));
					d.m_root = true;
					if (!e.hasAttribute("type")) {
						d.m_type = "group";
						d.m_kind = 7;
					}
					m.put(d.m_name, d);
				}
			}
		}
		catch (Exception e) {
			throw new IllegalStateException("kxm: cannot read namespace file " + file + ": " + e, e);
		}
		s_cache.put(ns, m);
		return m;
	}

	private static InputStream open(String file) throws Exception {
		if (file.equals(".xml") || file.indexOf('/') >= 0 || file.indexOf('\\') >= 0)
			return null;
		String dir = System.getProperty(PATH_PROPERTY);
		if (dir != null && new File(dir, file).isFile())
			return new FileInputStream(new File(dir, file));
		return KxmDef.class.getClassLoader().getResourceAsStream("kxm/" + file);
	}

	private static List<Element> elements(Element e, String tag) {
		List<Element> l = new ArrayList<>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && ((Element)n).getTagName().equals(tag))
				l.add((Element)n);
		return l;
	}

	private static KxmDef read(Element e, KxmDef up) {
		KxmDef d = new KxmDef();
		d.m_up = up;
		d.m_name = e.getAttribute("name");
		List<Element> kids = elements(e, "Field");
		String t = e.getAttribute("type");
		d.m_type = t.equals("") ? (kids.isEmpty() ? "string" : "group") : t;
		d.m_kind = kindOf(d.m_type);
		for (int i = 0; i < NUMERIC.length; i++)
			if (NUMERIC[i].equals(d.m_type))
				d.m_num = 100 + i;
		for (int i = 0; i < DATES.length; i++)
			if (DATES[i].equals(d.m_type))
				d.m_date = 1 + i;
		if (e.hasAttribute("length"))
			d.m_length = Integer.parseInt(e.getAttribute("length").trim());
		if (d.m_num != 0 && SIZE[d.m_num - 100] != 0)
			d.m_length = SIZE[d.m_num - 100];
		if (d.m_kind == 8)
			d.m_length = 1;
		if (e.hasAttribute("count"))
			d.m_count = e.getAttribute("count").trim();
		if (e.hasAttribute("minOccurs"))
			d.m_minOcc = Integer.parseInt(e.getAttribute("minOccurs").trim());
		if (e.hasAttribute("maxOccurs"))
			d.m_maxOcc = e.getAttribute("maxOccurs").trim().equals("unbounded") ? Long.MAX_VALUE
				: Long.parseLong(e.getAttribute("maxOccurs").trim());
		if (d.m_count != null && !e.hasAttribute("maxOccurs"))
			d.m_maxOcc = Long.MAX_VALUE;
		if (d.m_length >= 0)
			d.m_maxLen = d.m_length;
		if (e.hasAttribute("minLength"))
			d.m_minLen = Long.parseLong(e.getAttribute("minLength").trim());
		if (e.hasAttribute("maxLength"))
			d.m_maxLen = Long.parseLong(e.getAttribute("maxLength").trim());
		if (e.hasAttribute("default"))
			d.m_dflt = e.getAttribute("default");
		for (Element k : kids)
			d.m_kids.add(read(k, d));
		return d;
	}

	static int kindOf(String t) {
		switch (t) {
		case "string": return 1;
		case "binary": return 3;
		case "group": return 7;
		case "bool": return 8;
		case "qname": return 9;
		case "duration": return 10;
		}
		for (String n : NUMERIC)
			if (n.equals(t))
				return 2;
		for (String n : DATES)
			if (n.equals(t))
				return 6;
		throw new IllegalStateException("kxm: unknown field type '" + t + "'");
	}

	boolean isArray() {
		return m_count != null || m_maxOcc > 1;
	}

	KxmDef kid(String name) {
		for (KxmDef k : m_kids)
			if (k.m_name.equals(name))
				return k;
		return null;
	}

	KxmDef format() {
		KxmDef d = this;
		while (d.m_up != null)
			d = d.m_up;
		return d;
	}

	String path() {
		return m_up == null || m_up.m_up == null ? m_name : m_up.path() + "." + m_name;
	}

	String fullName() {
		KxmDef f = format();
		return f.m_ns + ":" + f.m_name;
	}
}
