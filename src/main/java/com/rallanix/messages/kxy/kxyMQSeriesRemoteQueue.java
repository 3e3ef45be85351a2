package com.rallanix.messages.kxy;

import com.rallanix.trace.ras1.RAS1Trace;

import java.util.Vector;

/**
 * An MQSeries queue opened on a peer server through kxyMQSeriesRemoteConnection.
 */
public class kxyMQSeriesRemoteQueue extends kxyRemoteQueue
{
	private static RAS1Trace m_Ras1 = new RAS1Trace("kxyMQSeriesRemoteQueue");

	public kxyMQSeriesRemoteQueue(kxyClient p_client, String p_id, String p_MDR)
	{
		super(p_client, p_id, p_MDR);
		if (m_Ras1.isOn()) m_Ras1.EntryConstructor(this);
		if (m_Ras1.isOn()) m_Ras1.ExitConstructor();
	}

	/**
	 * Builds an MQSeries message from its XML form, with the MDR namespace of the queue.
	 */
	public kxyMessage decodeXML(Vector p_message, kxyRPCBackend p_backend) throws kxyException
	{
		if (m_Ras1.isOn()) m_Ras1.Entry("decodeXML");
		kxyMessage l_message = kxyMQSeriesMessage.decodeXML(p_message, m_MDR, p_backend, null);
		if (m_Ras1.isOn()) m_Ras1.ExitObject("decodeXML", l_message);
		return l_message;
	}
}
