package com.rallanix.messages.kxy;

import com.rallanix.trace.ras1.RAS1Trace;

import java.util.Hashtable;

/**
 * This class implements MQSeries connection through RMI
 * 
 * @see kxyIBackendConnection
 * @see kxyConnection
 */

public class kxyMQSeriesRemoteConnection extends kxyRemoteConnection {

    /**
     * Trace
     */
    private static RAS1Trace m_Ras1 = new RAS1Trace("kxyMQSeriesRemoteConnection");

    /**
     * Create a new instance of an MQSeries RMI connection
     * 
     * @param session
     *            Session
     * @param connection
     *            Connection properties
     * @exception kxyException -
     *                Connect exception
     */
    public kxyMQSeriesRemoteConnection(kxySession session,
            Hashtable connection) throws kxyException {
        // The base constructor runs before the entry trace, so a failure while connecting is
        // thrown with no entry or exit trace from this class.
        super(session, connection);

        if (m_Ras1.isOn()) {
            m_Ras1.EntryConstructor(this);
        }

        if (m_Ras1.isOn()) {
            m_Ras1.ExitConstructor();
        }
    }

    /**
     * Construct new remote queue
     * 
     * @param queue
     *            Queue name on backend
     * @param access
     *            Concurrent access mode
     * @throws kxyException threw by the method
     * @return kxyIQueue
     */
    @Override
    public kxyIQueue newRemoteQueue(String queue,
            String access) throws kxyException {
        if (m_Ras1.isOn()) {
            m_Ras1.Entry("newRemoteQueue");
        }

        kxyMQSeriesRemoteQueue object = null;

        try {
            // Every Throwable raised while building the remote queue, runtime errors included, is
            // rethrown as a kxyException. Callers handle only that type.
            object = new kxyMQSeriesRemoteQueue(m_client, queue, access);
        } catch (Throwable t) {
            throw kxyException.fill(t);
        }

        if (m_Ras1.isOn()) {
            m_Ras1.ExitObject("newRemoteQueue", object);
        }

        return object;
    }
}
