/*
 * Stand-in for an IBM MQ queue manager: the queue handle com.ibm.mq.MQQueue of the MQ classes for
 * Java, written from the project's callers (kxyMQSeriesConnection, kxyMQSeriesQueue, kxyMVSResult,
 * the XML convertors). It holds one open handle of the stand-in queue manager in MQQueueManager,
 * which does the work (see the comment there); the rest of the client jar stays the real one.
 * Members: those the project uses, get, put, close, getCurrentDepth, inquire and the fields name
 * and closeOptions. It does not extend the jar's MQDestination, whose code would drive a real
 * connection; no jar class the project uses calls into MQQueue (MQPutMessageOptions only keeps it
 * as contextReference).
 */
package com.ibm.mq;

public class MQQueue
{
	/** Name of the opened object; for a model queue the name of the dynamic queue made from it. */
	public String name;
	/** MQCO_NONE (0), MQCO_DELETE (1) or MQCO_DELETE_PURGE (2), used by close(). */
	public int closeOptions = 0;

	final MQQueueManager m_qmgr;
	final long m_handle;
	final int m_openOptions;
	/** The opened object and its type (local, model, alias or remote definition). */
	final String m_object;
	final int m_objectType;
	/** The local queue the handle works on: itself, the alias's base, the dynamic queue or a transmission queue. */
	final String m_target;
	/** Destination written into the transmission header when puts go to a transmission queue. */
	final String m_remoteQ;
	final String m_remoteQm;
	/** User id put into the identity context: the alternate user when it was used to open. */
	final String m_contextUser;
	/** True when this handle created a dynamic queue from a model. */
	final boolean m_createdDynamic;
	boolean m_open = true;

	/** Browse cursor: the message under it and its position key. */
	long m_cursorMsg = -1;
	long[] m_cursorKey;
	/** Group state of puts in logical order. */
	byte[] m_putGroupId;
	int m_putGroupSeq;
	/** Context of the last message got, kept when opened with MQOO_SAVE_ALL_CONTEXT. */
	MQQueueManager.Msg m_savedContext;

	MQQueue(MQQueueManager p_qmgr, long p_handle, int p_openOptions, String p_object, int p_objectType,
		String p_target, String p_remoteQ, String p_remoteQm, String p_contextUser, boolean p_createdDynamic)
	{
		m_qmgr = p_qmgr;
		m_handle = p_handle;
		m_openOptions = p_openOptions;
		m_object = p_object;
		m_objectType = p_objectType;
		m_target = p_target;
		m_remoteQ = p_remoteQ;
		m_remoteQm = p_remoteQm;
		m_contextUser = p_contextUser;
		m_createdDynamic = p_createdDynamic;
		name = p_createdDynamic ? p_target : p_object;
	}

	public synchronized void get(MQMessage p_msg, MQGetMessageOptions p_gmo) throws MQException
	{
		m_qmgr.doGet(this, p_msg, p_gmo);
	}

	public synchronized void put(MQMessage p_msg, MQPutMessageOptions p_pmo) throws MQException
	{
		m_qmgr.doPut(this, p_msg, p_pmo);
	}

	public synchronized void close() throws MQException
	{
		m_qmgr.doClose(this);
	}

	public int getCurrentDepth() throws MQException
	{
		int[] l_value = new int[1];
		inquire(new int[] { 3 }, l_value, new byte[0]);		// MQIA_CURRENT_Q_DEPTH
		return l_value[0];
	}

	/**
	 * Integer selectors fill p_intAttrs in order; character selectors fill p_charAttrs one after
	 * the other, each blank-padded to its MQ length, in the queue manager's CCSID.
	 */
	public void inquire(int[] p_selectors, int[] p_intAttrs, byte[] p_charAttrs) throws MQException
	{
		m_qmgr.doInquireQueue(this, p_selectors, p_intAttrs, p_charAttrs);
	}

	@Override
	public String toString()
	{
		return "MQQueue[" + name + "]";
	}
}
