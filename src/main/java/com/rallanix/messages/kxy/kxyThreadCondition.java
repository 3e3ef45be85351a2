package com.rallanix.messages.kxy;

import com.rallanix.trace.ras1.RAS1Trace;

/**
 * A signal between two threads: notifySignal sets it and wakes the waiter, waitForSignal waits
 * until it is set and clears it. A signal given before the wait is not lost.
 */
public class kxyThreadCondition
{
	private static RAS1Trace m_Ras1 = new RAS1Trace("kxyThreadCondition");

	private boolean m_signaled = false;

	public synchronized void notifySignal()
	{
		if (m_Ras1.isOn()) m_Ras1.Entry("notifySignal");
		m_signaled = true;
		notifyAll();
		if (m_Ras1.isOn()) m_Ras1.ExitVoid("notifySignal");
	}

	public synchronized void waitForSignal() throws kxyException
	{
		if (m_Ras1.isOn()) m_Ras1.Entry("waitForSignal()");
		try {
			while (!m_signaled)
				wait();
		} catch (InterruptedException e) {
			throw kxyException.fill(e);
		}
		m_signaled = false;
		if (m_Ras1.isOn()) m_Ras1.ExitVoid("waitForSignal()");
	}

	/**
	 * Waits until the signal is set or p_millis milliseconds have passed.
	 */
	public synchronized void waitForSignal(int p_millis) throws kxyException
	{
		if (m_Ras1.isOn()) m_Ras1.Entry("waitForSignal(int)");
		long l_end = System.currentTimeMillis() + p_millis;
		try {
			for (long l_left = p_millis; !m_signaled && l_left > 0; l_left = l_end - System.currentTimeMillis())
				wait(l_left);
		} catch (InterruptedException e) {
			throw kxyException.fill(e);
		}
		m_signaled = false;
		if (m_Ras1.isOn()) m_Ras1.ExitVoid("waitForSignal(int)");
	}
}
