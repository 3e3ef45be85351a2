package com.rallanix.messages.kxy;

/**
 * Thrown while parsing a message whose data is longer than kxyServer.m_ListMsgFmtBytes: the
 * parser then keeps the raw buffer and marks the message as unformatted instead of parsing it.
 */
public class BigMsgException extends Exception
{
	public BigMsgException()
	{
		super();
	}

	public BigMsgException(String p_message)
	{
		super(p_message);
	}
}
