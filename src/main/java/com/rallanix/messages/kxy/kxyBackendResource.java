package com.rallanix.messages.kxy;

import com.rallanix.trace.ras1.RAS1Trace;

import java.util.Hashtable;

/**
 * A resource a session can connect to (queue manager or JMS context), with its properties as
 * listed by ListResources; "Name" names it.
 */
public class kxyBackendResource
{
	private static RAS1Trace m_Ras1 = new RAS1Trace("kxyBackendResource");

	public Hashtable m_properties;

	public kxyBackendResource(Hashtable p_properties)
	{
		if (m_Ras1.isOn()) m_Ras1.EntryConstructor(this);
		m_properties = p_properties;
		if (m_Ras1.isOn()) m_Ras1.ExitConstructor();
	}

	public String getName()
	{
		if (m_Ras1.isOn()) m_Ras1.Entry("getName");
		String l_name = (String)m_properties.get("Name");
		if (m_Ras1.isOn()) m_Ras1.ExitString("getName", l_name);
		return l_name;
	}
}
