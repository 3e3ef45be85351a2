/*
 * read and write move the nine fields in one fixed order, one 4-byte int each, so a header put out
 * by write is read back field for field by read. print dumps the fields to kxyServer.m_stderr. The
 * fields are held as longs but travel as ints.
 */
package com.rallanix.messages.kxy;

import com.rallanix.trace.ras1.RAS1Trace;
import com.ibm.mq.MQMessage;

/**
 * The PCF command header (MQCFH): nine MQLONGs, 36 bytes, ahead of the parameters of a command
 * or of a reply. A new header is a command (Type 1, Version 1), the only and last message of its
 * set (MsgSeqNumber 1, Control 1).
 */
public class kxyPCFHeader
{
	private static RAS1Trace m_Ras1 = new RAS1Trace("kxyPCFHeader");

	public long Type           = 1;
	public long StrucLength    = 36;
	public long Version        = 1;
	public long Command;
	public long MsgSeqNumber   = 1;
	public long Control        = 1;
	public long CompCode;
	public long Reason;
	public long ParameterCount;

	/**
	 * Takes the next 36 bytes from the message's current position. Any failure is rethrown through
	 * kxyException.fill, and the fields read before it keep their new values.
	 */
	public void read(MQMessage p_msg) throws kxyException
	{
		if (m_Ras1.isOn()) m_Ras1.Entry("read");
		try {
			Type           = p_msg.readInt();
			StrucLength    = p_msg.readInt();
			Version        = p_msg.readInt();
			Command        = p_msg.readInt();
			MsgSeqNumber   = p_msg.readInt();
			Control        = p_msg.readInt();
			CompCode       = p_msg.readInt();
			Reason         = p_msg.readInt();
			ParameterCount = p_msg.readInt();
		} catch (Throwable t) {
			throw kxyException.fill(t);
		}
		if (m_Ras1.isOn()) m_Ras1.ExitVoid("read");
	}

	/**
	 * Each long is cast to int, so only its low 32 bits are written: a value that does not fit in
	 * an int, such as 4294967297, goes out as 1.
	 */
	public void write(MQMessage p_msg) throws kxyException
	{
		if (m_Ras1.isOn()) m_Ras1.Entry("write");
		try {
			p_msg.writeInt((int)Type);
			p_msg.writeInt((int)StrucLength);
			p_msg.writeInt((int)Version);
			p_msg.writeInt((int)Command);
			p_msg.writeInt((int)MsgSeqNumber);
			p_msg.writeInt((int)Control);
			p_msg.writeInt((int)CompCode);
			p_msg.writeInt((int)Reason);
			p_msg.writeInt((int)ParameterCount);
		} catch (Throwable t) {
			throw kxyException.fill(t);
		}
		if (m_Ras1.isOn()) m_Ras1.ExitVoid("write");
	}

	public void print()
	{
		if (m_Ras1.isOn()) m_Ras1.Entry("print");
		// Type, Command, Control and CompCode are shown through kxyEdit's name lookups, the other
		// fields as plain numbers.
		kxyServer.m_stderr.println("\tType: "           + kxyEdit.getPCFcmdType(Type));
		kxyServer.m_stderr.println("\tStrucLength: "    + StrucLength);
		kxyServer.m_stderr.println("\tVersion: "        + Version);
		kxyServer.m_stderr.println("\tCommand: "        + kxyEdit.getPCFcmdName(Command));
		kxyServer.m_stderr.println("\tMsgSeqNumber: "   + MsgSeqNumber);
		kxyServer.m_stderr.println("\tControl: "        + kxyEdit.getPCFcmdCTRL(Control));
		kxyServer.m_stderr.println("\tCompCode: "       + kxyEdit.getPCFcmdCompletionCode(CompCode));
		kxyServer.m_stderr.println("\tReason: "         + Reason);
		kxyServer.m_stderr.println("\tParameterCount: " + ParameterCount);
		if (m_Ras1.isOn()) m_Ras1.ExitVoid("print");
	}
}
