package com.rallanix.messages.kxy;

import com.rallanix.trace.ras1.RAS1Trace;

import java.util.Hashtable;

/**
 * This class implements JMS connection through RMI
 * 
 * @see kxyIBackendConnection
 * @see kxyConnection
 */

public class kxyJMSRemoteConnection extends kxyRemoteConnection
{
    /**
     * Trace
     */
    private static RAS1Trace 	m_Ras1 = new RAS1Trace("kxyJMSRemoteConnection");

	/**
	 * Create a new instance of an RMI JMS connection
	 * 
     * @param session Session
     * @param connection Connection properties
	 * @exception kxyException Connect exception
	 */
    public kxyJMSRemoteConnection(kxySession session,
    		Hashtable connection) throws kxyException
	{
        // The base constructor runs before any trace call, so a connect failure there is thrown
        // without an entry trace.
        super(session, connection);

        if (m_Ras1.isOn()) m_Ras1.EntryConstructor(this);

		if( m_Ras1.isOn() ) m_Ras1.ExitConstructor();
	}

	/**
	 * Construct remote object
	 * @param queue Queue name on backend
	 * @param mode Concurrent access mode
	 * @throws kxyException
	 * @return kxyIQueue
	 */
	@Override
	public kxyIQueue newRemoteQueue(String queue,
			String mode) throws kxyException
	{
		if( m_Ras1.isOn() ) m_Ras1.Entry("newRemoteQueue");
		
	    kxyJMSRemoteQueue object = null;

	    try
		{
	    	// Any failure building the remote queue, checked or not, is rethrown as a
	    	// kxyException. Callers see only that type.
	    	object = new kxyJMSRemoteQueue(m_client, queue, mode);
		}
		catch(Throwable t)
		{
			throw kxyException.fill(t);
		}
		
		if( m_Ras1.isOn() ) m_Ras1.ExitObject("newRemoteQueue", object);
	    
	    return object;
	}
}
