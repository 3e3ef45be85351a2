/*
 * Stand-in for the maker's directory client (com.rallanix.roma.kbxrom), written from its callers.
 * A directory address: "LDAP://host[:port]/DN" names an LDAP server (port 389 by default);
 * "file:///<LDIF file>/DN" names an LDIF file that holds the entries. The DN after the last '/'
 * (the context entry) is not needed: stanzas are addressed by their full DN.
 */
package com.rallanix.roma.kbxrom.Util;

import com.rallanix.roma.kbxrom.Ldap.kbxLDAPexception;

public class kbxURL
{
	private String m_url;
	private String m_host;
	private int m_port = 389;
	private String m_file;

	public kbxURL(String p_url) throws kbxLDAPexception
	{
		m_url = p_url;
		int n = (p_url == null) ? -1 : p_url.lastIndexOf('/');
		if (n == -1)
			throw new kbxLDAPexception(kbxLDAPexception.PARAM_ERROR, "bad directory URL <" + p_url + ">", null);
		if (p_url.regionMatches(true, 0, "ldap://", 0, 7) && n >= 7)
		{
			String hostPort = p_url.substring(7, n);
			int c = hostPort.lastIndexOf(':');
			m_host = hostPort;
			if (c != -1)
			{
				m_host = hostPort.substring(0, c);
				try
				{
					m_port = Integer.parseInt(hostPort.substring(c + 1));
				}
				catch (NumberFormatException e)
				{
					throw new kbxLDAPexception(kbxLDAPexception.PARAM_ERROR, "bad port in <" + p_url + ">", e);
				}
			}
			if (m_host.length() == 0)
				m_host = "localhost";
		}
		else if (p_url.regionMatches(true, 0, "file:///", 0, 8) && n > 8)
		{
			m_file = p_url.substring(8, n);
		}
		else
		{
			throw new kbxLDAPexception(kbxLDAPexception.PARAM_ERROR, "bad directory URL <" + p_url + ">", null);
		}
	}

	/** The LDIF file name, or null for an LDAP server. */
	public String getFile()
	{
		return m_file;
	}

	/** "ldap://host:port" for JNDI, or null for an LDIF file. */
	public String getProviderURL()
	{
		return (m_host == null) ? null : "ldap://" + m_host + ":" + m_port;
	}

	public String toString()
	{
		return m_url;
	}
}
