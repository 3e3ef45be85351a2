// Stand-in for the maker's message-definition library: a code page (decimal CCSID or Java charset
// name) and a byte order (3 big-endian, 2 little-endian, 0 unspecified = big-endian), written from
// its callers in com.rallanix.messages.kxy. Not the maker's code.
package com.rallanix.roma.kxm;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class KxmEncoding {
	private String m_codePage;
	private int m_byteOrder;

	public KxmEncoding() {
		this("", 0);
	}

	public KxmEncoding(String codePage) {
		this(codePage, 0);
	}

	public KxmEncoding(String codePage, int byteOrder) {
		m_codePage = codePage == null ? "" : codePage.trim();
		m_byteOrder = byteOrder;
	}

	public void setByteOrder(int byteOrder) {
		m_byteOrder = byteOrder;
	}

	public String getCodePage() {
		return m_codePage;
	}

	int getByteOrder() {
		return m_byteOrder;
	}

	boolean littleEndian() {
		return m_byteOrder == 2;
	}

	/** The Java charset of the code page; "" gives UTF-8. An unknown one is a KxmException. */
	Charset charset() throws KxmException {
		String cp = m_codePage;
		if (cp.equals(""))
			return StandardCharsets.UTF_8;
		if (!cp.chars().allMatch(Character::isDigit)) {
			try {
				return Charset.forName(cp);
			}
			catch (Exception e) {
				throw KxmException.ccsid(cp);
			}
		}
		int n = Integer.parseInt(cp);
		String name;
		switch (n) {
		case 1200: case 1202: case 17584: name = littleEndian() ? "UTF-16LE" : "UTF-16BE"; break;
		case 13488: name = "UTF-16BE"; break;
		case 1208: name = "UTF-8"; break;
		case 367: name = "US-ASCII"; break;
		case 819: name = "ISO-8859-1"; break;
		case 912: name = "ISO-8859-2"; break;
		case 915: name = "ISO-8859-5"; break;
		case 813: name = "ISO-8859-7"; break;
		case 920: name = "ISO-8859-9"; break;
		case 923: name = "ISO-8859-15"; break;
		case 1252: case 5348: name = "windows-1252"; break;
		case 1363: name = "x-windows-949"; break;
		case 1386: name = "GBK"; break;
		case 954: name = "EUC-JP"; break;
		case 5026: case 1390: name = "x-IBM930"; break;
		case 5035: case 1399: name = "x-IBM939"; break;
		case 5488: case 1392: name = "GB18030"; break;
		default: name = null;
		}
		if (name != null)
			return Charset.forName(name);
		for (String s : new String[] {"ibm-" + n, "x-IBM" + n, "cp" + n})
			if (Charset.isSupported(s))
				return Charset.forName(s);
		throw KxmException.ccsid(cp);
	}
}
