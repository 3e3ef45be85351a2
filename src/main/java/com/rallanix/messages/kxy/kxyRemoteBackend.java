package com.rallanix.messages.kxy;

import com.rallanix.trace.ras1.RAS1Trace;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Base of the remote connections and queues: each operation is sent to the peer server through
 * m_client, naming the server object m_id, and the reply is kept in m_response.
 */
public abstract class kxyRemoteBackend extends kxyBackend
{
	private static RAS1Trace m_Ras1 = new RAS1Trace("kxyRemoteBackend");

	public kxyClient	m_client;
	public String		m_id;
	public kxyXML		m_response;

	/**
	 * Sends an operation whose only parameter is a table; a null table sends no parameter.
	 */
	public void executeRequest(String p_operation, Hashtable p_params) throws kxyException
	{
		if (m_Ras1.isOn()) m_Ras1.Entry("executeRequest(String, Hashtable)");
		Vector l_params = new Vector();
		if (p_params != null)
			l_params.add(p_params);
		executeRequest(p_operation, l_params);
		if (m_Ras1.isOn()) m_Ras1.ExitVoid("executeRequest(String, Hashtable)");
	}

	/**
	 * Sends an operation with its parameters as kxyXML.buildRequest reads them, and keeps the
	 * reply in m_response. A reply with an exception is thrown.
	 */
	public void executeRequest(String p_operation, Vector p_params) throws kxyException
	{
		if (m_Ras1.isOn()) m_Ras1.Entry("executeRequest(String, Vector)");
		try {
			m_response = (kxyXML)m_client.execute(m_id, p_operation, p_params);
			if (!m_response.m_status)
				throw kxyException.fill(m_response.m_error);
		} catch (Throwable e) {
			throw kxyException.fill(e);
		}
		if (m_Ras1.isOn()) m_Ras1.ExitVoid("executeRequest(String, Vector)");
	}
}
