/*
 * Every operation except close takes its arguments as a Hashtable of named parameters. accessQueue
 * hands back a kxyIQueue, through which the work on one queue goes; displayQueue and refreshQueues
 * answer with a KxmMessage.
 */
package com.rallanix.messages.kxy;

import com.rallanix.roma.kxm.KxmMessage;

import java.util.Hashtable;

/**
 * The operations on a connection, local (MQSeries, JMS) or remote.
 */
public interface kxyIBackendConnection
{
	public String[] getFiles(Hashtable params) throws kxyException;
	public String[] getQueues(Hashtable params) throws kxyException;
	public void createQueue(Hashtable params) throws kxyException;
	public void deleteQueue(Hashtable params) throws kxyException;
	public void clearQueue(Hashtable params) throws kxyException;
	public KxmMessage displayQueue(Hashtable params) throws kxyException;
	public KxmMessage refreshQueues(Hashtable params) throws kxyException;
	public kxyIQueue accessQueue(Hashtable params) throws kxyException;
	public void close() throws kxyException;
}
