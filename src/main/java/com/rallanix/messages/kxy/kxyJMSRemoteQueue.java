package com.rallanix.messages.kxy;

import com.rallanix.trace.ras1.RAS1Trace;

import java.util.Vector;

/**
 * A JMS queue opened on a peer server through kxyJMSRemoteConnection.
 */
public class kxyJMSRemoteQueue extends kxyRemoteQueue
{
	private static RAS1Trace m_Ras1 = new RAS1Trace("kxyJMSRemoteQueue");

	public kxyJMSRemoteQueue(kxyClient p_client, String p_id, String p_MDR)
	{
		super(p_client, p_id, p_MDR);
		if (m_Ras1.isOn()) m_Ras1.EntryConstructor(this);
		if (m_Ras1.isOn()) m_Ras1.ExitConstructor();
	}

	/**
	 * Builds a JMS message from its XML form, with the MDR namespace of the queue.
	 */
	public kxyMessage decodeXML(Vector p_message, kxyRPCBackend p_backend) throws kxyException
	{
		if (m_Ras1.isOn()) m_Ras1.Entry("decodeXML");
		kxyMessage l_message = kxyJMSMessage.decodeXML(p_message, m_MDR, null);
		if (m_Ras1.isOn()) m_Ras1.ExitObject("decodeXML", l_message);
		return l_message;
	}
}
