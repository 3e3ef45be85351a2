/*
 * Stand-in for the maker's directory client (com.rallanix.roma.kbxrom), written from its callers.
 * One directory entry: its DN (the object name), its object class and the attributes that
 * kbxDirInterface reads (get, getByDN), replaces (modify) or creates (add).
 */
package com.rallanix.roma.kbxrom.Ldap;

import java.util.Vector;

public class kbxFreeFormStanza
{
	String m_objectName;
	String m_objectClassName;
	Vector<kbxLDAPAttribute> m_attrs = new Vector<kbxLDAPAttribute>();

	public kbxFreeFormStanza(String p_objectName, String p_objectClassName)
	{
		m_objectName = p_objectName;
		m_objectClassName = p_objectClassName;
	}

	public void setObjectClassName(String p_objectClassName)
	{
		m_objectClassName = p_objectClassName;
	}

	public void addAttr(kbxLDAPAttribute p_attr)
	{
		m_attrs.addElement(p_attr);
	}
}
