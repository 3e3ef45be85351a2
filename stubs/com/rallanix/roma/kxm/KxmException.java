// Stand-in for the maker's message-definition library: its checked exception, written from its
// callers in com.rallanix.messages.kxy. The text has the line form that kxyMessage.parseKxmError
// reads: "<CODE> <rc>", a description, then Format '..', Path '..', Position '..'.
package com.rallanix.roma.kxm;

public class KxmException extends Exception {
	private static final long serialVersionUID = 1L;

	public static final int RC_FORMAT_ERROR = 20100;
	public static final int RC_UNKNOWN_FORMAT = 20101;
	public static final int RC_INVALID_FIELD = 20102;
	public static final int RC_XML_ERROR = 20103;
	public static final int RC_SYNTAX_ERROR = 20104;
	public static final int RC_BAD_CCSID = 20105;
	public static final int RC_CONVERSION_FAILED = 20110;
	public static final int RC_NO_NS_SUPPORT = 20214;

	private final int m_rc;

	public KxmException(String code, int rc, String text, String format, String path, long pos) {
		super(code + " " + rc + "\n" + text + "\nFormat '" + (format == null ? "" : format)
			+ "'\nPath '" + (path == null ? "" : path) + "'\nPosition '" + pos + "'");
		m_rc = rc;
	}

	public int getReturnCode() {
		return m_rc;
	}

	public int getReason() {
		return m_rc;
	}

	static KxmException format(String text, String format, String path, long pos) {
		return new KxmException("KXMRC_FORMAT_ERROR", RC_FORMAT_ERROR, text, format, path, pos);
	}

	static KxmException conversion(int code, String format, String path, String source) {
		return new KxmException("KXMRC_CONVERSION_FAILED", RC_CONVERSION_FAILED, "Conversion failed. Return code "
			+ code + ". Field " + path + ". Source " + source, format, path, -1);
	}

	static KxmException ccsid(String cp) {
		return new KxmException("KXMRC_BAD_CCSID", RC_BAD_CCSID, "Unknown code page " + cp + ".", "", "", -1);
	}
}
