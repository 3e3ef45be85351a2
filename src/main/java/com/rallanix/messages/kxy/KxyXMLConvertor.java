package com.rallanix.messages.kxy;

import java.util.Hashtable;

/**
 * Loads messages from, and unloads them to, XML files (KxyXMLConvertorMQ6, MQ7, MQ701).
 */
public interface KxyXMLConvertor
{
	public int loadFromXML(Hashtable params) throws kxyException;
	public int unloadToXML(Hashtable params) throws kxyException;
}
