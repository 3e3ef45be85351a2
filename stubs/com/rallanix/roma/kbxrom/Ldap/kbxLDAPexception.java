/*
 * Stand-in for the maker's directory client (com.rallanix.roma.kbxrom), written from its callers.
 * A failure of a directory operation, carrying the LDAP result code ("reason") that callers test,
 * e.g. 0x20 when the entry does not exist.
 */
package com.rallanix.roma.kbxrom.Ldap;

public class kbxLDAPexception extends Exception
{
	public static final int NO_SUCH_OBJECT = 0x20;
	public static final int INVALID_DN_SYNTAX = 0x22;
	public static final int INVALID_CREDENTIALS = 0x31;
	public static final int INSUFFICIENT_ACCESS = 0x32;
	public static final int ALREADY_EXISTS = 0x44;
	public static final int OTHER = 0x50;
	public static final int SERVER_DOWN = 0x51;
	public static final int LOCAL_ERROR = 0x52;
	public static final int PARAM_ERROR = 0x59;

	private static final long serialVersionUID = 1L;

	private int m_reason;

	public kbxLDAPexception(int p_reason, String p_message, Throwable p_cause)
	{
		super("LDAP reason 0x" + Integer.toHexString(p_reason) + ": " + p_message, p_cause);
		m_reason = p_reason;
	}

	public boolean isLdapReason(int p_reason)
	{
		return m_reason == p_reason;
	}
}
