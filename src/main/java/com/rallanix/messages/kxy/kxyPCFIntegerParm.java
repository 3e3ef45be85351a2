package com.rallanix.messages.kxy;

import com.rallanix.trace.ras1.RAS1Trace;
import com.ibm.mq.MQMessage;

/**
 * An integer PCF parameter (type 3, 16 bytes): the head and one MQLONG value.
 */
public class kxyPCFIntegerParm extends kxyPCFParameter
{
	private static RAS1Trace m_Ras1 = new RAS1Trace("kxyPCFIntegerParm");

	public long Value;

	public kxyPCFIntegerParm(long p_parameter, long p_value)
	{
		if (m_Ras1.isOn()) m_Ras1.EntryConstructor(this, "long, long");
		Type        = 3;
		StrucLength = 16;
		Parameter   = p_parameter;
		Value       = p_value;
		if (m_Ras1.isOn()) m_Ras1.ExitConstructor("long, long");
	}

	public kxyPCFIntegerParm(kxyPCFParameter p_source)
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
			Value = p_msg.readInt();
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
			p_msg.writeInt((int)Value);
		} catch (Throwable t) {
			throw kxyException.fill(t);
		}
		if (m_Ras1.isOn()) m_Ras1.ExitVoid("write");
	}

	public String displayValue()
	{
		if (m_Ras1.isOn()) m_Ras1.Entry("displayValue");
		String l_value = "" + Value;
		// The queue type (MQIA_Q_TYPE) as MQSC names it: the callers compare TYPE with QALIAS
		// and QREMOTE, as the MVS replies give it.
		if (Parameter == 20)
		{
			switch ((int)Value)
			{
				case 1: l_value = "QLOCAL"; break;
				case 2: l_value = "QMODEL"; break;
				case 3: l_value = "QALIAS"; break;
				case 6: l_value = "QREMOTE"; break;
				case 7: l_value = "QCLUSTER"; break;
			}
		}
		if (m_Ras1.isOn()) m_Ras1.ExitString("displayValue", l_value);
		return l_value;
	}

	public void print()
	{
		if (m_Ras1.isOn()) m_Ras1.Entry("print");
		super.print();
		kxyServer.m_stderr.println("\t\tValue: " + Value);
		if (m_Ras1.isOn()) m_Ras1.ExitVoid("print");
	}
}
