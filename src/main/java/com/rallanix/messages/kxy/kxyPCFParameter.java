package com.rallanix.messages.kxy;

import com.rallanix.trace.ras1.RAS1Trace;
import com.ibm.mq.MQMessage;

/**
 * The common head of a PCF parameter structure: Type, StrucLength and Parameter, three MQLONGs.
 * kxyPCFResult reads it first to learn the type, then hands it to the typed subclass, which reads
 * the rest. readPad and writePad fill the structure up to StrucLength.
 */
public class kxyPCFParameter
{
	private static RAS1Trace m_Ras1 = new RAS1Trace("kxyPCFParameter");

	public long Type;
	public long StrucLength;
	public long Parameter;

	/**
	 * Data offset where the structure starts in the message being read or written.
	 */
	public int m_start;

	public kxyPCFParameter()
	{
		if (m_Ras1.isOn()) m_Ras1.EntryConstructor(this);
		if (m_Ras1.isOn()) m_Ras1.ExitConstructor();
	}

	public kxyPCFParameter(kxyPCFParameter p_source)
	{
		if (m_Ras1.isOn()) m_Ras1.EntryConstructor(this, "kxyPCFParameter");
		Type        = p_source.Type;
		StrucLength = p_source.StrucLength;
		Parameter   = p_source.Parameter;
		m_start     = p_source.m_start;
		if (m_Ras1.isOn()) m_Ras1.ExitConstructor("kxyPCFParameter");
	}

	public void read(MQMessage p_msg) throws kxyException
	{
		if (m_Ras1.isOn()) m_Ras1.Entry("read");
		try {
			m_start     = p_msg.getDataOffset();
			Type        = p_msg.readInt();
			StrucLength = p_msg.readInt();
			Parameter   = p_msg.readInt();
		} catch (Throwable t) {
			throw kxyException.fill(t);
		}
		if (m_Ras1.isOn()) m_Ras1.ExitVoid("read");
	}

	public void write(MQMessage p_msg) throws kxyException
	{
		if (m_Ras1.isOn()) m_Ras1.Entry("write");
		try {
			m_start = p_msg.getDataOffset();
			p_msg.writeInt((int)Type);
			p_msg.writeInt((int)StrucLength);
			p_msg.writeInt((int)Parameter);
		} catch (Throwable t) {
			throw kxyException.fill(t);
		}
		if (m_Ras1.isOn()) m_Ras1.ExitVoid("write");
	}

	/**
	 * Skips the pad bytes left before the end of the structure.
	 */
	public void readPad(MQMessage p_msg) throws kxyException
	{
		if (m_Ras1.isOn()) m_Ras1.Entry("readPad");
		try {
			if (p_msg.getDataOffset() < m_start + StrucLength)
				p_msg.seek((int)(m_start + StrucLength));
		} catch (Throwable t) {
			throw kxyException.fill(t);
		}
		if (m_Ras1.isOn()) m_Ras1.ExitVoid("readPad");
	}

	/**
	 * Writes zero bytes up to the end of the structure.
	 */
	public void writePad(MQMessage p_msg) throws kxyException
	{
		if (m_Ras1.isOn()) m_Ras1.Entry("writePad");
		try {
			while (p_msg.getDataOffset() < m_start + StrucLength)
				p_msg.writeByte(0);
		} catch (Throwable t) {
			throw kxyException.fill(t);
		}
		if (m_Ras1.isOn()) m_Ras1.ExitVoid("writePad");
	}

	/**
	 * The value as text; the head alone has none.
	 */
	public String displayValue()
	{
		if (m_Ras1.isOn()) m_Ras1.Entry("displayValue");
		String l_value = "";
		if (m_Ras1.isOn()) m_Ras1.ExitString("displayValue", l_value);
		return l_value;
	}

	public void print()
	{
		if (m_Ras1.isOn()) m_Ras1.Entry("print");
		kxyServer.m_stderr.println("\t\tType: "        + kxyEdit.getPCFparamType(Type));
		kxyServer.m_stderr.println("\t\tStrucLength: " + StrucLength);
		kxyServer.m_stderr.println("\t\tParameter: "   + kxyEdit.getPCFparamName(Parameter));
		if (m_Ras1.isOn()) m_Ras1.ExitVoid("print");
	}
}
