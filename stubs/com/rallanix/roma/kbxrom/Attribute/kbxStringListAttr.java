/*
 * Stand-in for the maker's directory client (com.rallanix.roma.kbxrom), written from its callers.
 * A multi-valued string attribute of a stanza.
 */
package com.rallanix.roma.kbxrom.Attribute;

import com.rallanix.roma.kbxrom.Ldap.kbxLDAPAttribute;

public class kbxStringListAttr extends kbxLDAPAttribute
{
	public kbxStringListAttr(String p_name)
	{
		super(p_name);
	}

	public String[] getList()
	{
		return m_values.toArray(new String[0]);
	}

	public void addElement(String p_value)
	{
		m_values.addElement(p_value);
	}

	public void removeElementAt(int p_index)
	{
		m_values.removeElementAt(p_index);
	}
}
