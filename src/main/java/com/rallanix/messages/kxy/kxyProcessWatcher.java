/*
 * A background thread that waits, then asks m_backend.checkProcess(true) how long to wait before
 * the next check, starting from kxyServer.m_idle. m_backend must be set before start. The loop
 * ends only when something throws, for example an interrupt or a null backend, and the throwable
 * is printed to kxyServer.m_stderr.
 */
package com.rallanix.messages.kxy;

import com.rallanix.trace.ras1.RAS1Trace;

public class kxyProcessWatcher
        extends Thread
{
    private static RAS1Trace m_Ras1 = new RAS1Trace("kxyProcessWatcher");

    public kxyRPCBackend m_backend;

    public kxyProcessWatcher()
    {
        if (m_Ras1.isOn()) m_Ras1.EntryConstructor(this);
        m_backend = null;
        if (m_Ras1.isOn()) m_Ras1.ExitConstructor();
    }

    public void run()
    {
        if (m_Ras1.isOn()) m_Ras1.Entry("run");
        checkProcess();
        if (m_Ras1.isOn()) m_Ras1.ExitVoid("run");
    }

    synchronized public void checkProcess()
    {
        if (m_Ras1.isOn()) m_Ras1.Entry("checkProcess");
        long wt = kxyServer.m_idle;
        try {
            for (;;)
            {
                // The thread waits on its own monitor, so a notify on the watcher cuts a wait
                // short. A returned 0 waits until notified, and a negative value throws and ends
                // the loop.
                this.wait(wt);
                // the backend tells how long to wait before the next check
                wt = m_backend.checkProcess(true);
            }
        } catch (Throwable t)
        {
            kxyServer.m_stderr.println(t);
        }
        if (m_Ras1.isOn()) m_Ras1.ExitVoid("checkProcess");
    }

}
