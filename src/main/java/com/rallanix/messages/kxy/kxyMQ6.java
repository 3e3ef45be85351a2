package com.rallanix.messages.kxy;

import com.rallanix.trace.ras1.RAS1Trace;
import com.ibm.mq.MQExternalSecurityExit;

/**
 * Calls of the MQ 6 client classes, kept here so that only MQ 6 runtimes load them.
 */
public class kxyMQ6
{
	private static RAS1Trace m_Ras1 = new RAS1Trace("kxyMQ6");

	/**
	 * A security exit written in C: the entry point p_entry of the library p_library, given the
	 * user data p_userData.
	 */
	public static Object createMQExternalSecurityExit(String p_library, String p_entry, String p_userData)
	{
		if (m_Ras1.isOn()) m_Ras1.Entry("createMQExternalSecurityExit");
		Object l_exit = new MQExternalSecurityExit(p_library, p_entry, p_userData);
		if (m_Ras1.isOn()) m_Ras1.ExitObject("createMQExternalSecurityExit", l_exit);
		return l_exit;
	}
}
