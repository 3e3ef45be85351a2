/*
 * Builds the ordered parameter list for a queue command. Each parameter is a kxyPCFIntegerParm or
 * a kxyPCFStringParm keyed by a numeric id, and each is appended to m_attributes. Callers either
 * use the (name, type) constructor and then the typed setters, or pass a Hashtable mapping
 * attribute names to string values, which the second constructor translates through the static
 * lookup tables. Those tables are shared by all instances and are filled only by init(), so init()
 * must run before the Hashtable constructor is used. init() also fills m_queueAttributes, a
 * separate table mapping display-attribute names to ids.
 */
package com.rallanix.messages.kxy;

import com.rallanix.trace.ras1.RAS1Trace;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class kxyPCFQueue
{

	/**
	 * Maps each accepted attribute name to its parameter id, for example "MaxQDepth" to 15. It
	 * stays null until init() runs, and its being non-null is what makes init() return early.
	 */
	static Hashtable m_queueOptions;
	/**
	 * Per-option tables mapping a symbolic value to its integer, for example "model" to 2 here.
	 * The Hashtable constructor picks one of these by option id, and an option without a table
	 * takes its value as a decimal string instead.
	 */
	static Hashtable m_QType;
	static Hashtable m_Purge;
	static Hashtable m_Replace;
	static Hashtable m_InhibitPut;
	static Hashtable m_DefPersistence;
	static Hashtable m_InhibitGet;
	static Hashtable m_Shareability;
	static Hashtable m_DefInputOpenOption;
	static Hashtable m_HardenGetBackout;
	static Hashtable m_MsgDeliverySequence;
	static Hashtable m_DistLists;
	static Hashtable m_Usage;
	static Hashtable m_TriggerControl;
	static Hashtable m_TriggerType;
	static Hashtable m_DefinitionType;
	static Hashtable m_Scope;
	static Hashtable m_QDepthMaxEvent;
	static Hashtable m_QServiceIntervalEvent;
	static Hashtable m_DefBind;
	static Hashtable m_NonPersistentMessageClass;
	/**
	 * Maps display-attribute names to ids held as Strings. It is public and static, is filled only
	 * by init(), and covers ids such as 3 or 2004 that m_queueOptions does not accept.
	 */
	public static Hashtable m_queueAttributes;

	/**
	 * Parameters in the order they were added. Nothing removes or deduplicates entries, so setting
	 * the same attribute twice leaves two parameters with the same id.
	 */
	public Vector m_attributes;
	/**
	 * CCSID handed to every kxyPCFStringParm this object builds; both constructors set it before
	 * any string parameter is created.
	 */
	public int m_pcfCCSID;

	private static RAS1Trace m_Ras1 = new RAS1Trace("kxyPCFQueue");

	/**
	 * The list always starts with the name parameter (2016) followed by the type parameter (20).
	 * Any failure, including one raised while building the string parameter, is rethrown through
	 * kxyException.fill.
	 */
	public kxyPCFQueue(String qname, long qtype, int ccsid) throws kxyException
	{
		if (m_Ras1.isOn())		m_Ras1.EntryConstructor(this, "String, long");
		try
		{
			m_attributes = new Vector();
			// Must precede setQName, which reads m_pcfCCSID when it builds the string parameter.
			m_pcfCCSID = ccsid;
			setQName(qname);
			setQType(qtype);
		}
		catch(Throwable t) { throw kxyException.fill(t); }
		if (m_Ras1.isOn())		m_Ras1.ExitConstructor("String, long");
	}


	/**
	 * Translates attrs, a map of attribute names to String values, into parameters. init() must
	 * have run first; otherwise the table lookups hit null and the resulting exception comes back
	 * wrapped by kxyException.fill. An empty map yields an empty list.
	 */
	public kxyPCFQueue(Hashtable attrs, int ccsid) throws kxyException
	{
		if (m_Ras1.isOn())		m_Ras1.EntryConstructor(this, "Hashtable");
		int tval;
		try
		{
			// A null map is rejected with KXY_ERR_NULL before any field is set.
			if (attrs == null)
				throw kxyException.format("KXY_ERR_NULL");
			m_attributes = new Vector();
			m_pcfCCSID = ccsid;

			// QName and QType are removed from the caller's map, not just read, so they are placed
			// first and the loop below never sees them again. The caller's Hashtable is left
			// without these two keys.
			String n = (String)attrs.remove("QName");
			if (n != null)
				setQName(n);

			String stype = (String)attrs.remove("QType");
			if (stype != null)
			{
				Integer ival;
				// The type must be a symbolic name: "local" gives 1 and "alias" gives 3. A number
				// such as "1" is not a key and raises KXY_ERR_Q_TYPE.
				if ((ival = (Integer)m_QType.get(stype)) == null)
					throw kxyException.format("KXY_ERR_Q_TYPE", stype);
				setQType(ival.intValue());
			}

			// Hashtable key order is unspecified, so apart from the name and type, the parameters
			// appear in no fixed order.
			for(Enumeration attrnames = attrs.keys(); attrnames.hasMoreElements(); )
			{
				// Reset on each pass so a value from the previous key never carries over into this
				// one.
				tval = 0;

				String aname = (String)attrnames.nextElement();

				Integer ival;
				// Any name missing from m_queueOptions stops the whole build with KXY_ERR_OPTION.
				// Lookups are case-sensitive, so "qdesc" fails where "QDesc" passes.
				if ((ival = (Integer)m_queueOptions.get(aname)) == null)
					throw kxyException.format("KXY_ERR_OPTION", aname);

				int opt = ival.intValue();
				Hashtable values = null;

				// options whose value is given by a symbolic name
				switch (opt)
				{
				case 4:
					values = m_DefInputOpenOption;
					break;
				case 5:
					values = m_DefPersistence;
					break;
				case 7:
					values = m_DefinitionType;
					break;
				case 8:
					values = m_HardenGetBackout;
					break;
				case 9:
					values = m_InhibitGet;
					break;
				case 10:
					values = m_InhibitPut;
					break;
				case 12:
					values = m_Usage;
					break;
				case 16:
					values = m_MsgDeliverySequence;
					break;
				case 20:
					values = m_QType;
					break;
				case 23:
					values = m_Shareability;
					break;
				case 24:
					values = m_TriggerControl;
					break;
				case 28:
					values = m_TriggerType;
					break;
				case 34:
					values = m_DistLists;
					break;
				case 1006:
					values = m_Replace;
					break;
				case 1007:
					values = m_Purge;
					break;
				// The three depth-event options share one enabled/disabled table, so
				// "QDepthHighEvent"="enabled" gives id 43 with value 1.
				case 42:
				case 43:
				case 44:
					values = m_QDepthMaxEvent;
					break;
				case 45:
					values = m_Scope;
					break;
				case 46:
					values = m_QServiceIntervalEvent;
					break;
				case 61:
					values = m_DefBind;
					break;
				case 78:
					values = m_NonPersistentMessageClass;
					break;
				}
				if (values != null)
				{
					// The value must be a String. For example, "TriggerType"="depth" gives opt 28,
					// finds 3 in m_TriggerType and so sets tval to 3. An unlisted word such as
					// "Depth" raises KXY_ERR_VAL.
					String vname = (String)attrs.get(aname);
					Integer vval;
					if ((vval = (Integer)values.get(vname)) == null)
						throw kxyException.format("KXY_ERR_VAL", vname, aname);
					tval = vval.intValue();
				}

                // integer parameters first, then string parameters
                switch (opt)
                {
                  case 4:
                  case 5:
                  case 6:
                  case 7:
                  case 8:
                  case 9:
                  case 10:
                  case 12:
                  case 13:
                  case 15:
                  case 16:
                  case 20:
                  case 21:
                  case 22:
                  case 23:
                  case 24:
                  case 26:
                  case 28:
                  case 29:
                  case 34:
                  case 40:
                  case 41:
                  case 42:
                  case 43:
                  case 44:
                  case 45:
                  case 46:
                  case 54:
                  case 61:
                  case 78:
                  case 1006:
                  case 1007:
                    // Options without a symbolic table parse their value as a decimal int, so
                    // "MaxQDepth"="5000" gives kxyPCFIntegerParm(15, 5000). Non-numeric text
                    // throws NumberFormatException, which the outer catch wraps.
                    if (values == null)
                      tval = Integer.parseInt((String)attrs.get(aname));
                    m_attributes.add(new kxyPCFIntegerParm(opt, tval));
                    break;
                  case 2002:
                  case 2008:
                  case 2012:
                  case 2013:
                  case 2016:
                  case 2017:
                  case 2018:
                  case 2019:
                  case 2023:
                  case 2024:
                  case 2029:
                  case 2030:
						{
							// String options pass the text through unchanged with this object's
							// CCSID. Every id that m_queueOptions can yield appears in one of the
							// two case lists, so each accepted name adds exactly one parameter.
							String sval = (String)attrs.get(aname);
							m_attributes.add(new kxyPCFStringParm(opt, sval, m_pcfCCSID));
							break;
						}
                }
			}

 		} catch(Throwable t) { throw kxyException.fill(t); }

		if (m_Ras1.isOn())		m_Ras1.ExitConstructor("Hashtable");
	}

	/**
	 * Appends a name parameter (2016) rather than replacing one set by a constructor, so calling
	 * it after construction leaves two.
	 */
	public void setQName(String qname)
		throws kxyException
	{
		if (m_Ras1.isOn())		m_Ras1.Entry("setQName");
		try
		{
			m_attributes.add(new kxyPCFStringParm(2016, qname, m_pcfCCSID));
		}
		catch(Throwable t) { throw kxyException.fill(t); }
		if (m_Ras1.isOn())		m_Ras1.ExitVoid("setQName");
	}

	/**
	 * Takes the numeric type directly (1 for "local" in init's table) rather than a symbolic name.
	 * Unlike the string setters, it declares no exception and does not route failures through
	 * kxyException.
	 */
	public void setQType(long qtype)
	{
		if (m_Ras1.isOn())		m_Ras1.Entry("setQType");
		m_attributes.add(new kxyPCFIntegerParm(20, qtype));
		if (m_Ras1.isOn())		m_Ras1.ExitVoid("setQType");
	}

	/**
	 * init() gives 1 and 0 as the values of "yes" and "no" for Replace; this setter passes its
	 * argument through without checking it against that table.
	 */
	public void setReplace(long repl)
	{
		if (m_Ras1.isOn())		m_Ras1.Entry("setReplace");
		m_attributes.add(new kxyPCFIntegerParm(1006, repl));
		if (m_Ras1.isOn())		m_Ras1.ExitVoid("setReplace");
	}

	public void setQDesc(String desc)
		throws kxyException
	{
		if (m_Ras1.isOn())		m_Ras1.Entry("setQDesc");
		try
		{
			m_attributes.add(new kxyPCFStringParm(2013, desc, m_pcfCCSID));
		}
		catch(Throwable t) { throw kxyException.fill(t); }
		if (m_Ras1.isOn())		m_Ras1.ExitVoid("setQDesc");
	}

	public void setInhibitPut(long put)
	{
		if (m_Ras1.isOn())		m_Ras1.Entry("setInhibitPut");
		m_attributes.add(new kxyPCFIntegerParm(10, put));
		if (m_Ras1.isOn())		m_Ras1.ExitVoid("setInhibitPut");
	}

	public void setDefPriority(long pri)
	{
		if (m_Ras1.isOn())		m_Ras1.Entry("setDefPriority");
		m_attributes.add(new kxyPCFIntegerParm(6, pri));
		if (m_Ras1.isOn())		m_Ras1.ExitVoid("setDefPriority");
	}

	public void setDefPersistence(long per)
	{
		if (m_Ras1.isOn())		m_Ras1.Entry("setDefPersistence");
		m_attributes.add(new kxyPCFIntegerParm(5, per));
		if (m_Ras1.isOn())		m_Ras1.ExitVoid("setDefPersistence");
	}

	public void setInhibitGet(long get)
	{
		if (m_Ras1.isOn())		m_Ras1.Entry("setInhibitGet");
		m_attributes.add(new kxyPCFIntegerParm(9, get));
		if (m_Ras1.isOn())		m_Ras1.ExitVoid("setInhibitGet");
	}

	public void setBaseQName(String qname)
		throws kxyException
	{
		if (m_Ras1.isOn())		m_Ras1.Entry("setBaseQName");
		try
		{
			m_attributes.add(new kxyPCFStringParm(2002, qname, m_pcfCCSID));
		}
		catch(Throwable t) { throw kxyException.fill(t); }
		if (m_Ras1.isOn())		m_Ras1.ExitVoid("setBaseQName");
	}

	/**
	 * init's table maps "qmgr" to 1 and "cell" to 2.
	 */
	public void setScope(long scope)
	{
		if (m_Ras1.isOn())		m_Ras1.Entry("setScope");
		m_attributes.add(new kxyPCFIntegerParm(45, scope));
		if (m_Ras1.isOn())		m_Ras1.ExitVoid("setScope");
	}

	/**
	 * Like every string setter, this rethrows any failure from building the parameter through
	 * kxyException.fill.
	 */
	public void setClusterName(String qname)
		throws kxyException
	{
		if (m_Ras1.isOn())		m_Ras1.Entry("setClusterName");
		try
		{
			m_attributes.add(new kxyPCFStringParm(2029, qname, m_pcfCCSID));
		}
		catch(Throwable t) { throw kxyException.fill(t); }
		if (m_Ras1.isOn())		m_Ras1.ExitVoid("setClusterName");
	}

	public void setClusterNamelist(String qname)
		throws kxyException
	{
		if (m_Ras1.isOn())		m_Ras1.Entry("setClusterNamelist");
		try
		{
			m_attributes.add(new kxyPCFStringParm(2030, qname, m_pcfCCSID));
		}
		catch(Throwable t) { throw kxyException.fill(t); }
		if (m_Ras1.isOn())		m_Ras1.ExitVoid("setClusterNamelist");
	}

	/**
	 * In the DefBind table, init() maps "yes" to 0 and "no" to 1, the reverse of the other yes/no
	 * tables, so a caller converting by hand must follow that table.
	 */
	public void setDefBind(long bind)
	{
		if (m_Ras1.isOn())		m_Ras1.Entry("setDefBind");
		m_attributes.add(new kxyPCFIntegerParm(61, bind));
		if (m_Ras1.isOn())		m_Ras1.ExitVoid("setDefBind");
	}

	public void setNonPersistentMessageClass(long mc)
	{
		if (m_Ras1.isOn())		m_Ras1.Entry("setNonPersistentMessageClass");
		m_attributes.add(new kxyPCFIntegerParm(78, mc));
		if (m_Ras1.isOn())		m_Ras1.ExitVoid("setNonPersistentMessageClass");
	}

	public void setProcessName(String pname)
		throws kxyException
	{
		if (m_Ras1.isOn())		m_Ras1.Entry("setProcessName");
		try
		{
			m_attributes.add(new kxyPCFStringParm(2012, pname, m_pcfCCSID));
		}
		catch(Throwable t) { throw kxyException.fill(t); }
		if (m_Ras1.isOn())		m_Ras1.ExitVoid("setProcessName");
	}

	public void setMaxQDepth(long mqd)
	{
		if (m_Ras1.isOn())		m_Ras1.Entry("setMaxQDepth");
		m_attributes.add(new kxyPCFIntegerParm(15, mqd));
		if (m_Ras1.isOn())		m_Ras1.ExitVoid("setMaxQDepth");
	}

	public void setMaxMsgLength(long mml)
	{
		if (m_Ras1.isOn())		m_Ras1.Entry("setMaxMsgLength");
		m_attributes.add(new kxyPCFIntegerParm(13, mml));
		if (m_Ras1.isOn())		m_Ras1.ExitVoid("setMaxMsgLength");
	}

	public void setBackoutThreshold(long th)
	{
		if (m_Ras1.isOn())		m_Ras1.Entry("setBackoutThreshold");
		m_attributes.add(new kxyPCFIntegerParm(22, th));
		if (m_Ras1.isOn())		m_Ras1.ExitVoid("setBackoutThreshold");
	}

	public void setBackoutRequeueName(String boname)
		throws kxyException
	{
		if (m_Ras1.isOn())		m_Ras1.Entry("setBackoutRequeueName");
		try
		{
			m_attributes.add(new kxyPCFStringParm(2019, boname, m_pcfCCSID));
		}
		catch(Throwable t) { throw kxyException.fill(t); }
		if (m_Ras1.isOn())		m_Ras1.ExitVoid("setBackoutRequeueName");
	}

	public void setShareability(long share)
	{
		if (m_Ras1.isOn())		m_Ras1.Entry("setShareability");
		m_attributes.add(new kxyPCFIntegerParm(23, share));
		if (m_Ras1.isOn())		m_Ras1.ExitVoid("setShareability");
	}

	/**
	 * Through the Hashtable constructor, "shared" becomes 2 and "exclusive" becomes 4; this setter
	 * takes the number itself.
	 */
	public void setDefInputOpenOption(long openopt)
	{
		if (m_Ras1.isOn())		m_Ras1.Entry("setDefInputOpenOption");
		m_attributes.add(new kxyPCFIntegerParm(4, openopt));
		if (m_Ras1.isOn())		m_Ras1.ExitVoid("setDefInputOpenOption");
	}

	public void setHardenGetBackout(long harden)
	{
		if (m_Ras1.isOn())		m_Ras1.Entry("setHardenGetBackout");
		m_attributes.add(new kxyPCFIntegerParm(8, harden));
		if (m_Ras1.isOn())		m_Ras1.ExitVoid("setHardenGetBackout");
	}

	/**
	 * The table maps "priority" to 0 and "FIFO" to 1.
	 */
	public void setMsgDeliverySequence(long seq)
	{
		if (m_Ras1.isOn())		m_Ras1.Entry("setMsgDeliverySequence");
		m_attributes.add(new kxyPCFIntegerParm(16, seq));
		if (m_Ras1.isOn())		m_Ras1.ExitVoid("setMsgDeliverySequence");
	}

	public void setRetentionInterval(long retint)
	{
		if (m_Ras1.isOn())		m_Ras1.Entry("setRetentionInterval");
		m_attributes.add(new kxyPCFIntegerParm(21, retint));
		if (m_Ras1.isOn())		m_Ras1.ExitVoid("setRetentionInterval");
	}

	public void setDistLists(long lists)
	{
		if (m_Ras1.isOn())		m_Ras1.Entry("setDistLists");
		m_attributes.add(new kxyPCFIntegerParm(34, lists));
		if (m_Ras1.isOn())		m_Ras1.ExitVoid("setDistLists");
	}

	public void setUsage(long usage)
	{
		if (m_Ras1.isOn())		m_Ras1.Entry("setUsage");
		m_attributes.add(new kxyPCFIntegerParm(12, usage));
		if (m_Ras1.isOn())		m_Ras1.ExitVoid("setUsage");
	}

	public void setInitiationQName(String qname)
		throws kxyException
	{
		if (m_Ras1.isOn())		m_Ras1.Entry("setInitiationQName");
		try
		{
			m_attributes.add(new kxyPCFStringParm(2008, qname, m_pcfCCSID));
		}
		catch(Throwable t) { throw kxyException.fill(t); }
		if (m_Ras1.isOn())		m_Ras1.ExitVoid("setInitiationQName");
	}

	public void setTriggerControl(long ctl)
	{
		if (m_Ras1.isOn())		m_Ras1.Entry("setTriggerControl");
		m_attributes.add(new kxyPCFIntegerParm(24, ctl));
		if (m_Ras1.isOn())		m_Ras1.ExitVoid("setTriggerControl");
	}

	/**
	 * Trigger types in init's table are none 0, first 1, every 2 and depth 3.
	 */
	public void setTriggerType(long type)
	{
		if (m_Ras1.isOn())		m_Ras1.Entry("setTriggerType");
		m_attributes.add(new kxyPCFIntegerParm(28, type));
		if (m_Ras1.isOn())		m_Ras1.ExitVoid("setTriggerType");
	}

	public void setTriggerMsgPriority(long pri)
	{
		if (m_Ras1.isOn())		m_Ras1.Entry("setTriggerMsgPriority");
		m_attributes.add(new kxyPCFIntegerParm(26, pri));
		if (m_Ras1.isOn())		m_Ras1.ExitVoid("setTriggerMsgPriority");
	}

	public void setTriggerDepth(long depth)
	{
		if (m_Ras1.isOn())		m_Ras1.Entry("setTriggerDepth");
		m_attributes.add(new kxyPCFIntegerParm(29, depth));
		if (m_Ras1.isOn())		m_Ras1.ExitVoid("setTriggerDepth");
	}

	public void setTriggerData(String data)
		throws kxyException
	{
		if (m_Ras1.isOn())		m_Ras1.Entry("setTriggerData");
		try
		{
			m_attributes.add(new kxyPCFStringParm(2023, data, m_pcfCCSID));
		}
		catch(Throwable t) { throw kxyException.fill(t); }
		if (m_Ras1.isOn())		m_Ras1.ExitVoid("setTriggerData");
	}

	public void setQDepthHighLimit(long limit)
	{
		if (m_Ras1.isOn())		m_Ras1.Entry("setQDepthHighLimit");
		m_attributes.add(new kxyPCFIntegerParm(40, limit));
		if (m_Ras1.isOn())		m_Ras1.ExitVoid("setQDepthHighLimit");
	}

	public void setQDepthLowLimit(long limit)
	{
		if (m_Ras1.isOn())		m_Ras1.Entry("setQDepthLowLimit");
		m_attributes.add(new kxyPCFIntegerParm(41, limit));
		if (m_Ras1.isOn())		m_Ras1.ExitVoid("setQDepthLowLimit");
	}

	/**
	 * Uses id 42. The high and low event setters below use 43 and 44 with the same values, enabled
	 * 1 and disabled 0.
	 */
	public void setQDepthMaxEvent(long event)
	{
		if (m_Ras1.isOn())		m_Ras1.Entry("setQDepthMaxEvent");
		m_attributes.add(new kxyPCFIntegerParm(42, event));
		if (m_Ras1.isOn())		m_Ras1.ExitVoid("setQDepthMaxEvent");
	}

	public void setQDepthHighEvent(long event)
	{
		if (m_Ras1.isOn())		m_Ras1.Entry("setQDepthHighEvent");
		m_attributes.add(new kxyPCFIntegerParm(43, event));
		if (m_Ras1.isOn())		m_Ras1.ExitVoid("setQDepthHighEvent");
	}

	public void setQDepthLowEvent(long event)
	{
		if (m_Ras1.isOn())		m_Ras1.Entry("setQDepthLowEvent");
		m_attributes.add(new kxyPCFIntegerParm(44, event));
		if (m_Ras1.isOn())		m_Ras1.ExitVoid("setQDepthLowEvent");
	}

	public void setQServiceInterval(long interval)
	{
		if (m_Ras1.isOn())		m_Ras1.Entry("setQServiceInterval");
		m_attributes.add(new kxyPCFIntegerParm(54, interval));
		if (m_Ras1.isOn())		m_Ras1.ExitVoid("setQServiceInterval");
	}

	/**
	 * Values per init() are none 0, high 1 and OK 2. Keys are case-sensitive, so "ok" would not
	 * match in the Hashtable constructor.
	 */
	public void setQServiceIntervalEvent(long event)
	{
		if (m_Ras1.isOn())		m_Ras1.Entry("setQServiceIntervalEvent");
		m_attributes.add(new kxyPCFIntegerParm(46, event));
		if (m_Ras1.isOn())		m_Ras1.ExitVoid("setQServiceIntervalEvent");
	}

	/**
	 * The remote name (2018) and the remote manager name (2017) are separate parameters, and no
	 * setter checks them against the queue type set earlier.
	 */
	public void setRemoteQName(String rname)
		throws kxyException
	{
		if (m_Ras1.isOn())		m_Ras1.Entry("setRemoteQName");
		try
		{
			m_attributes.add(new kxyPCFStringParm(2018, rname, m_pcfCCSID));
		}
		catch(Throwable t) { throw kxyException.fill(t); }
		if (m_Ras1.isOn())		m_Ras1.ExitVoid("setRemoteQName");
	}

	public void setRemoteQMgrName(String mgr)
		throws kxyException
	{
		if (m_Ras1.isOn())		m_Ras1.Entry("setRemoteQMgrName");
		try
		{
			m_attributes.add(new kxyPCFStringParm(2017, mgr, m_pcfCCSID));
		}
		catch(Throwable t) { throw kxyException.fill(t); }
		if (m_Ras1.isOn())		m_Ras1.ExitVoid("setRemoteQMgrName");
	}

	public void setXmitQName(String xmitq)
		throws kxyException
	{
		if (m_Ras1.isOn())		m_Ras1.Entry("setXmitQName");
		try
		{
			m_attributes.add(new kxyPCFStringParm(2024, xmitq, m_pcfCCSID));
		}
		catch(Throwable t) { throw kxyException.fill(t); }
		if (m_Ras1.isOn())		m_Ras1.ExitVoid("setXmitQName");
	}

	/**
	 * init's table gives permanent as 2 and temporary as 3.
	 */
	public void setDefinitionType(long deftype)
	{
		if (m_Ras1.isOn())		m_Ras1.Entry("setDefinitionType");
		m_attributes.add(new kxyPCFIntegerParm(7, deftype));
		if (m_Ras1.isOn())		m_Ras1.ExitVoid("setDefinitionType");
	}

 	/**
 	 * Fills all static tables once; a second call sees m_queueOptions already set and returns at
 	 * once, leaving the tables unchanged. Each option name is registered before its value table.
 	 * Options such as "MaxQDepth" get no value table, which is what sends their values to
 	 * Integer.parseInt in the constructor.
 	 */
 	public static void init()
	{
		if (m_Ras1.isOn())		m_Ras1.Entry("init");

		if (m_queueOptions != null)
		{
			if (m_Ras1.isOn())		m_Ras1.ExitVoid("init");
			return;
		}
		m_queueOptions = new Hashtable();
		m_queueOptions.put("QName", new Integer(2016));
		m_queueOptions.put("QType", new Integer(20));
		m_QType = new Hashtable();
		// "all" maps to 1001, which the constructor accepts for QType like any other key in this
		// table.
		m_QType.put("all", new Integer(1001));
		m_QType.put("local", new Integer(1));
		m_QType.put("alias", new Integer(3));
		m_QType.put("remote", new Integer(6));
		m_QType.put("model", new Integer(2));
		m_queueOptions.put("Purge", new Integer(1007));
		m_Purge = new Hashtable();
		m_Purge.put("yes", new Integer(1));
		m_Purge.put("no", new Integer(0));
		m_queueOptions.put("Replace", new Integer(1006));
		m_Replace = new Hashtable();
		m_Replace.put("yes", new Integer(1));
		m_Replace.put("no", new Integer(0));
		m_queueOptions.put("QDesc", new Integer(2013));
		m_queueOptions.put("InhibitPut", new Integer(10));
		m_InhibitPut = new Hashtable();
		m_InhibitPut.put("yes", new Integer(1));
		m_InhibitPut.put("no", new Integer(0));
		m_queueOptions.put("DefPriority", new Integer(6));
		m_queueOptions.put("DefPersistence", new Integer(5));
		m_DefPersistence = new Hashtable();
		m_DefPersistence.put("yes", new Integer(1));
		m_DefPersistence.put("no", new Integer(0));
		m_queueOptions.put("InhibitGet", new Integer(9));
		m_InhibitGet = new Hashtable();
		m_InhibitGet.put("yes", new Integer(1));
		m_InhibitGet.put("no", new Integer(0));
		m_queueOptions.put("BaseQName", new Integer(2002));
		m_queueOptions.put("ProcessName", new Integer(2012));
		m_queueOptions.put("MaxQDepth", new Integer(15));
		m_queueOptions.put("MaxMsgLength", new Integer(13));
		m_queueOptions.put("BackoutThreshold", new Integer(22));
		m_queueOptions.put("BackoutRequeueName", new Integer(2019));
		m_queueOptions.put("Shareability", new Integer(23));
		m_Shareability = new Hashtable();
		m_Shareability.put("yes", new Integer(1));
		m_Shareability.put("no", new Integer(0));
		m_queueOptions.put("DefInputOpenOption", new Integer(4));
		m_DefInputOpenOption = new Hashtable();
		m_DefInputOpenOption.put("exclusive", new Integer(4));
		m_DefInputOpenOption.put("shared", new Integer(2));
		m_queueOptions.put("HardenGetBackout", new Integer(8));
		m_HardenGetBackout = new Hashtable();
		m_HardenGetBackout.put("yes", new Integer(1));
		m_HardenGetBackout.put("no", new Integer(0));
		m_queueOptions.put("MsgDeliverySequence", new Integer(16));
		m_MsgDeliverySequence = new Hashtable();
		m_MsgDeliverySequence.put("priority", new Integer(0));
		m_MsgDeliverySequence.put("FIFO", new Integer(1));
		m_queueOptions.put("RetentionInterval", new Integer(21));
		m_queueOptions.put("DistLists", new Integer(34));
		m_DistLists = new Hashtable();
		m_DistLists.put("yes", new Integer(1));
		m_DistLists.put("no", new Integer(0));
		m_queueOptions.put("Usage", new Integer(12));
		m_Usage = new Hashtable();
		m_Usage.put("normal", new Integer(0));
		m_Usage.put("transmission", new Integer(1));
		m_queueOptions.put("InitiationQName", new Integer(2008));
		m_queueOptions.put("TriggerControl", new Integer(24));
		m_TriggerControl = new Hashtable();
		m_TriggerControl.put("on", new Integer(1));
		m_TriggerControl.put("off", new Integer(0));
		m_queueOptions.put("TriggerType", new Integer(28));
		m_TriggerType = new Hashtable();
		m_TriggerType.put("none", new Integer(0));
		m_TriggerType.put("every", new Integer(2));
		m_TriggerType.put("first", new Integer(1));
		m_TriggerType.put("depth", new Integer(3));
		m_queueOptions.put("TriggerMsgPriority", new Integer(26));
		m_queueOptions.put("TriggerDepth", new Integer(29));
		m_queueOptions.put("TriggerData", new Integer(2023));
		m_queueOptions.put("RemoteQName", new Integer(2018));
		m_queueOptions.put("RemoteQMgrName", new Integer(2017));
		m_queueOptions.put("XmitQName", new Integer(2024));
		m_queueOptions.put("DefinitionType", new Integer(7));
		m_DefinitionType = new Hashtable();
		m_DefinitionType.put("permanent", new Integer(2));
		m_DefinitionType.put("temporary", new Integer(3));
		m_queueOptions.put("Scope", new Integer(45));
		m_Scope = new Hashtable();
		m_Scope.put("qmgr", new Integer(1));
		m_Scope.put("cell", new Integer(2));
		m_queueOptions.put("QDepthHighLimit", new Integer(40));
		m_queueOptions.put("QDepthLowLimit", new Integer(41));
		m_queueOptions.put("QDepthMaxEvent", new Integer(42));
		m_QDepthMaxEvent = new Hashtable();
		m_QDepthMaxEvent.put("enabled", new Integer(1));
		m_QDepthMaxEvent.put("disabled", new Integer(0));
		m_queueOptions.put("QDepthHighEvent", new Integer(43));
		m_queueOptions.put("QDepthLowEvent", new Integer(44));
		m_queueOptions.put("QServiceInterval", new Integer(54));
		m_queueOptions.put("QServiceIntervalEvent", new Integer(46));
		m_QServiceIntervalEvent = new Hashtable();
		m_QServiceIntervalEvent.put("none", new Integer(0));
		m_QServiceIntervalEvent.put("high", new Integer(1));
		m_QServiceIntervalEvent.put("OK", new Integer(2));
		m_queueOptions.put("DefBind", new Integer(61));
		m_DefBind = new Hashtable();
		m_DefBind.put("yes", new Integer(0));
		m_DefBind.put("no", new Integer(1));
		m_queueOptions.put("NonPersistentMessageClass", new Integer(78));
		m_NonPersistentMessageClass = new Hashtable();
		m_NonPersistentMessageClass.put("normal", new Integer(0));
		m_NonPersistentMessageClass.put("high", new Integer(10));
		m_queueOptions.put("ClusterName", new Integer(2029));
		m_queueOptions.put("ClusterNamelist", new Integer(2030));
		// Attribute names of a DisplayQueue filter, mapped to the PCF parameter ids that kxyPCFResult
		// compares with Parameter + "".
		m_queueAttributes = new Hashtable();
		m_queueAttributes.put("CURDEPTH", "3");
		m_queueAttributes.put("DEFBIND", "61");
		m_queueAttributes.put("DEFSOPT", "4");
		m_queueAttributes.put("DEFPSIST", "5");
		m_queueAttributes.put("DEFPRTY", "6");
		m_queueAttributes.put("DEFTYPE", "7");
		m_queueAttributes.put("HARDENBO", "8");
		m_queueAttributes.put("GET", "9");
		m_queueAttributes.put("PUT", "10");
		m_queueAttributes.put("USAGE", "12");
		m_queueAttributes.put("MAXMSGL", "13");
		m_queueAttributes.put("MAXDEPTH", "15");
		m_queueAttributes.put("MSGDLVSQ", "16");
		m_queueAttributes.put("NPMCLASS", "78");
		m_queueAttributes.put("OPNINPC", "17");
		m_queueAttributes.put("OPNOUTC", "18");
		m_queueAttributes.put("TYPE", "20");
		// CRDATE, CRTIME, ALTDATE, ALTTIME and similar entries have no counterpart in
		// m_queueOptions, so they can be named in a filter but cannot be set through this class.
		m_queueAttributes.put("CRDATE", "2004");
		m_queueAttributes.put("CRTIME", "2005");
		m_queueAttributes.put("RETINTVL", "21");
		m_queueAttributes.put("BOTHRESH", "22");
		m_queueAttributes.put("SHARE", "23");
		m_queueAttributes.put("BOQNAME", "2019");
		m_queueAttributes.put("CLUSTER", "2029");
		m_queueAttributes.put("TRIGGER", "24");
		m_queueAttributes.put("TRIGDPTH", "29");
		m_queueAttributes.put("TRIGMPRI", "26");
		m_queueAttributes.put("TRIGTYPE", "28");
		m_queueAttributes.put("TRIGDATA", "2023");
		m_queueAttributes.put("INITQ", "2008");
		m_queueAttributes.put("PROCESS", "2012");
		m_queueAttributes.put("DESCR", "2013");
		m_queueAttributes.put("QUEUE", "2016");
		m_queueAttributes.put("RQMNAME", "2017");
		m_queueAttributes.put("RNAME", "2018");
		m_queueAttributes.put("XMITQ", "2024");
		m_queueAttributes.put("ALTDATE", "2027");
		m_queueAttributes.put("ALTTIME", "2028");
		m_queueAttributes.put("CLUSNL", "2030");
		m_queueAttributes.put("CLQMGR", "2031");
		m_queueAttributes.put("QMGRID", "2032");
		m_queueAttributes.put("CLQTYPE", "59");
		m_queueAttributes.put("DISTL", "34");
		m_queueAttributes.put("SCOPE", "45");
		m_queueAttributes.put("QDEPTHHI", "40");
		m_queueAttributes.put("QDEPTHLO", "41");
		m_queueAttributes.put("QSVCIEV", "46");
		m_queueAttributes.put("QSVCINT", "54");
		m_queueAttributes.put("QDPMAXEV", "42");
		m_queueAttributes.put("QDPHIEV", "43");
		m_queueAttributes.put("QDPLOEV", "44");
		m_queueAttributes.put("TARGQ", "2002");
		m_queueAttributes.put("CLDATE", "2037");
		m_queueAttributes.put("CLTIME", "2038");
		if (m_Ras1.isOn())		m_Ras1.ExitVoid("init");
	}
}
