/*
 * After kxyPCFParameter.read has taken the head, read takes the count and the values and skips any
 * pad up to StrucLength. write puts out the head, the count and the values. displayValue and print
 * go through Values itself, not Count.
 */
package com.rallanix.messages.kxy;

import com.rallanix.trace.ras1.RAS1Trace;
import com.ibm.mq.MQMessage;

/**
 * An integer-list PCF parameter (type 5): the head, a count and Count MQLONG values.
 */
public class kxyPCFIntegerListParm extends kxyPCFParameter
{
	private static RAS1Trace m_Ras1 = new RAS1Trace("kxyPCFIntegerListParm");

	public long		Count;
	public long[]	Values;

	public kxyPCFIntegerListParm(kxyPCFParameter p_source)
	{
		super(p_source);
		if (m_Ras1.isOn()) m_Ras1.EntryConstructor(this, "kxyPCFParameter");
		if (m_Ras1.isOn()) m_Ras1.ExitConstructor("kxyPCFParameter");
	}

	public void read(MQMessage p_msg) throws kxyException
	{
		if (m_Ras1.isOn()) m_Ras1.Entry("read");
		try {
			// The head has been read by kxyPCFParameter.read already.
			Count  = p_msg.readInt();
			// Count sizes the array, so a negative count fails here and is rethrown through
			// kxyException.fill; a count of 0 gives an empty array.
			Values = new long[(int)Count];
			for (int i = 0; i < Count; i++)
				Values[i] = p_msg.readInt();
			readPad(p_msg);
		} catch (Throwable t) {
			throw kxyException.fill(t);
		}
		if (m_Ras1.isOn()) m_Ras1.ExitVoid("read");
	}

	public void write(MQMessage p_msg) throws kxyException
	{
		if (m_Ras1.isOn()) m_Ras1.Entry("write");
		try {
			super.write(p_msg);
			p_msg.writeInt((int)Count);
			// The loop runs on Count, not Values.length, so Values must hold at least Count
			// entries. For Count 3 this writes 12 head bytes, 4 count bytes and 12 value bytes, 28
			// in all.
			for (int i = 0; i < Count; i++)
				p_msg.writeInt((int)Values[i]);
		} catch (Throwable t) {
			throw kxyException.fill(t);
		}
		if (m_Ras1.isOn()) m_Ras1.ExitVoid("write");
	}

	/**
	 * The values separated by commas, e.g. "1,3,6".
	 */
	public String displayValue()
	{
		if (m_Ras1.isOn()) m_Ras1.Entry("displayValue");
		StringBuffer l_value = new StringBuffer();
		for (int i = 0; i < Values.length; i++)
			l_value.append(i == 0 ? "" : ",").append(Values[i]);
		if (m_Ras1.isOn()) m_Ras1.ExitString("displayValue", l_value.toString());
		return l_value.toString();
	}

	public void print()
	{
		if (m_Ras1.isOn()) m_Ras1.Entry("print");
		super.print();
		kxyServer.m_stderr.println("\t\tCount: " + Count);
		for (int i = 0; i < Values.length; i++)
			kxyServer.m_stderr.println("\t\t\t" + Values[i]);
		if (m_Ras1.isOn()) m_Ras1.ExitVoid("print");
	}
}
