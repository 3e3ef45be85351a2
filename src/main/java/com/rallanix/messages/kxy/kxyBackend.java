package com.rallanix.messages.kxy;

import com.rallanix.trace.ras1.RAS1Trace;

/**
 * Common base of the connections and queues, local or remote: the backend name (queue manager,
 * JMS resource or queue), its MDR namespace and the session that owns it.
 */
public abstract class kxyBackend
{
	private static RAS1Trace m_Ras1 = new RAS1Trace("kxyBackend");

	public String		m_name;
	public String		m_MDR;
	public kxySession	m_session;

	/**
	 * Returns the MDR namespace of the backend.
	 */
	public String getMDR()
	{
		if (m_Ras1.isOn()) m_Ras1.Entry("getMDR");
		String l_MDR = m_MDR;
		if (m_Ras1.isOn()) m_Ras1.ExitString("getMDR", l_MDR);
		return l_MDR;
	}
}
