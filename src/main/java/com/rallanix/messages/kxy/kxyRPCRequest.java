/*
 * Holds one RPC call (id, method name, parameters, result and target backend) as a thread that
 * hands the call to the backend. run signals the backend's m_condition only when m_params is set,
 * then blocks on its own m_condition until m_params has been cleared; with no params it returns at
 * once.
 */
package com.rallanix.messages.kxy;

import com.rallanix.trace.ras1.RAS1Trace;

import java.util.Vector;

public class kxyRPCRequest
		extends Thread
{
	private static RAS1Trace m_Ras1 = new RAS1Trace("kxyRPCRequest");

	public kxyThreadCondition	m_condition;
    public String				m_id;
    public String				m_methodName;
    public Vector				m_params;
    public Object				m_result;
    public kxyRPCBackend		m_backend;

    public kxyRPCRequest()
    {
        if (m_Ras1.isOn()) m_Ras1.EntryConstructor(this);
        m_condition = new kxyThreadCondition();
        m_params     = null;
        m_methodName = null;
        m_result     = null;
        m_backend    = null;
        if (m_Ras1.isOn()) m_Ras1.ExitConstructor();
    }

    public void run()
    {
        if (m_Ras1.isOn()) m_Ras1.Entry("run");
        try {
            if (m_params != null)
            {
                m_backend.m_condition.notifySignal();
                // m_params is rechecked after every wakeup, so a signal that arrives while it is
                // still set just waits again.
                while (m_params != null)
                    m_condition.waitForSignal();
            }
        } catch (Throwable t)
        {
            kxyServer.m_stderr.println(kxyException.getStackTrace(t));
        }
        if (m_Ras1.isOn()) m_Ras1.ExitVoid("run");
    }

}
