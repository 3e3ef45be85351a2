package com.rallanix.messages.kxy;

import com.rallanix.trace.ras1.RAS1Trace;

import java.util.Hashtable;

/**
 * Base of the user's Java channel exits (security, send or receive exit of an MQ client
 * connection): the properties the client connection gives the exit are kept in m_properties.
 */
public abstract class kxyClientConnection
{
	private static RAS1Trace m_Ras1 = new RAS1Trace("kxyClientConnection");

	public Hashtable m_properties = new Hashtable();

	public void addProperty(String p_name, String p_value)
	{
		if (m_Ras1.isOn()) m_Ras1.Entry("addProperty");
		m_properties.put(p_name, p_value);
		if (m_Ras1.isOn()) m_Ras1.ExitVoid("addProperty");
	}
}
