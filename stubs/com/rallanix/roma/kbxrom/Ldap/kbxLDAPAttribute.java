/*
 * Stand-in for the maker's directory client (com.rallanix.roma.kbxrom), written from its callers.
 * One attribute of a stanza: its LDAP name and its values, which kbxDirInterface reads and fills.
 */
package com.rallanix.roma.kbxrom.Ldap;

import java.util.Vector;

public abstract class kbxLDAPAttribute
{
	protected String m_name;
	protected Vector<String> m_values = new Vector<String>();

	protected kbxLDAPAttribute(String p_name)
	{
		m_name = p_name;
	}
}
