/*
 * Most operations take a Hashtable of named parameters. read, copy and cut instead take the
 * messages to act on and return an int; peek, refresh and paste return messages. commit and
 * rollback take no arguments, and close ends the use of the queue.
 */
package com.rallanix.messages.kxy;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The operations on an open queue, local (kxyQueue) or remote (kxyRemoteQueue).
 */
public interface kxyIQueue
{
	public kxyMessage[] peek(Hashtable params) throws kxyException;
	public kxyMessage[] refresh(Hashtable params) throws kxyException;
	public int read(kxyMessage[] msgs) throws kxyException;
	public void write(kxyMessage msg) throws kxyException;
	public int update(kxyMessage msg) throws kxyException;
	public int forward(Hashtable params) throws kxyException;
	public String getHexaDecimal(Hashtable params) throws kxyException;
	public void setHexaDecimal(Hashtable params) throws kxyException;
	public Hashtable find(Hashtable params) throws kxyException;
	public void replace(Hashtable params) throws kxyException;
	public int apply(Hashtable params) throws kxyException;
	public int copy(kxyMessage[] msgs) throws kxyException;
	public int cut(kxyMessage[] msgs) throws kxyException;
	public kxyMessage[] paste(Hashtable params) throws kxyException;
	public void commit() throws kxyException;
	public void rollback() throws kxyException;
	public int load(Hashtable params) throws kxyException;
	public int unload(Hashtable params) throws kxyException;
	public void close() throws kxyException;
	/**
	 * Rebuilds one message from its parsed XML form; the backend is passed along for the decoders
	 * that need it.
	 */
	public kxyMessage decodeXML(Vector parsedMessage, kxyRPCBackend backend) throws kxyException;
	public String getMDR();
}
