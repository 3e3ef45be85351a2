package com.rallanix.messages.kxy;

import com.ibm.mq.MQChannelDefinition;
import com.ibm.mq.MQChannelExit;
import com.ibm.mq.MQSecurityExit;

/**
 * A Java security exit of a client connection for the tests: it lets the channel start only when
 * the connection gave it the property Token=q5 (kxyClientConnection's properties).
 */
public class kxyTestSecurityExit extends kxyClientConnection implements MQSecurityExit
{
	public byte[] securityExit(MQChannelExit p_parms, MQChannelDefinition p_channel, byte[] p_data)
	{
		// MQXR_INIT_SEC: MQXCC_OK, or MQXCC_SUPPRESS_FUNCTION to refuse the channel
		if (p_parms.exitReason == 16)
			p_parms.exitResponse = "q5".equals(m_properties.get("Token")) ? 0 : -1;
		return new byte[0];
	}
}
