/*
 * Stand-in for an IBM MQ queue manager: com.ibm.mq.MQQueueManager of the MQ classes for Java,
 * written from the project's callers (kxyMQSeriesConnection, kxyMQSeriesQueue, kxyPCFCommand,
 * kxyPCFResult, kxyMVSCommand, kxyMVSResult). No queue manager can run here, so this class and
 * MQQueue do the queue manager's work themselves; every other class of the client jar (MQMessage,
 * the message options, MQException, MQC, headers, PCF) stays the real one and is used here.
 *
 * Which queue managers exist: those named by a "QueueManager:" stanza (Name=) of the mqs.ini file
 * named by the system property kxy.mq.ini; the name "" means its "DefaultQueueManager:" stanza.
 * When kxy.mq.ini is unset, every non-blank name exists. Any other name gives MQException 2058
 * (MQRC_Q_MGR_NAME_ERROR). A queue manager's folder and default objects are made on its first
 * connection.
 *
 * Where it keeps its data: the system property kxy.mq.dir (default <java.io.tmpdir>/kxy-mq) holds
 * one folder per queue manager, named as the queue manager. Its state.ser (Java serialization)
 * holds the queue definitions, the messages (every MQMD field and the data), open handles,
 * connections and units of work. Each operation takes the file lock of qmgr.lock, rereads
 * state.ser when another process replaced it, and writes it back (to a new file, then renamed)
 * when it changed, so every process of the server and every restart sees the same queue manager.
 * Connections, handles, temporary dynamic queues and units of work of a process that has ended
 * are dropped (backed out) by the next operation, as the queue manager does for a broken
 * connection.
 *
 * More system properties; each may also be given as <property>.<QMNAME> for one queue manager:
 *   kxy.mq.platform  MVS: platform MQPL_MVS (1), command input queue SYSTEM.COMMAND.INPUT and MQSC
 *                    text commands answered as z/OS does; otherwise MQPL_UNIX (3) with PCF.
 *   kxy.mq.ccsid     CCSID of the queue manager, default 819.
 *                    Platform and CCSID, once given, are kept with the queue manager, so processes
 *                    started without these properties see the same.
 *   kxy.mq.noauth    comma list of user ids refused with 2035 (MQRC_NOT_AUTHORIZED): on connect,
 *                    on open as alternate user, and by the command server for the request's user.
 *   kxy.mq.secmsgs   comma list of the security messages the server end of a client channel sends
 *                    to the client's security exit, one per turn; unset: it sends none.
 * The per-queue-manager kxyServer processes get the server's JVM options
 * (kxyRPCBackend.launchSecondProcess); its other commands (MQJavaLevel, dspmqaut, setmqaut) get none.
 *
 * Behaviour: local, model, alias and remote queue definitions; dynamic queues from a model
 * (temporary ones go when the creating handle closes); put and get with MQMD context, match
 * options, browse cursor, message under cursor, logical order of groups, waits (polling the
 * files), syncpoint with commit/backout (without MQPMO/MQGMO_SYNCPOINT outside any unit of work,
 * on MVS too; disconnect commits, a process that ended is backed out), expiry, MAXMSGL, MAXDEPTH
 * and inhibit checks; puts to a remote definition go to its transmission queue with an MQXQH;
 * the command server (PCF, and MQSC text on MVS) runs when a request reaches the command input
 * queue, and puts replies it cannot deliver on the dead-letter queue with an MQDLH; a put with
 * MQMF_SEGMENTATION_ALLOWED above the queue's MAXMSGL is stored as segments of at most MAXMSGL.
 * Not done: reassembly of segments on get, report messages, triggering, message locking,
 * passwords, channels (a client connection only resolves its host name, checks the SSL cipher
 * suite against the socket factory and runs the security exit; an exit written in C must have its
 * library present but is not called).
 */
package com.ibm.mq;

import com.ibm.mq.headers.MQDLH;
import com.ibm.mq.headers.MQMD1;
import com.ibm.mq.headers.MQXQH;
import com.ibm.mq.headers.pcf.MQCFH;
import com.ibm.mq.headers.pcf.MQCFIL;
import com.ibm.mq.headers.pcf.MQCFIN;
import com.ibm.mq.headers.pcf.MQCFSL;
import com.ibm.mq.headers.pcf.MQCFST;
import com.ibm.mq.headers.pcf.PCFMessage;
import com.ibm.mq.headers.pcf.PCFParameter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantLock;

public class MQQueueManager
{
	// ---------------------------------------------------------------- constants (values of CMQC/CMQCFC)
	static final int CC_OK = 0, CC_WARNING = 1, CC_FAILED = 2;
	static final int QT_LOCAL = 1, QT_MODEL = 2, QT_ALIAS = 3, QT_REMOTE = 6, QT_ALL = 1001;
	static final int QDT_PREDEFINED = 1, QDT_PERMANENT_DYNAMIC = 2, QDT_TEMPORARY_DYNAMIC = 3;
	static final int PL_MVS = 1, PL_UNIX = 3;
	static final int OO_INPUT_AS_Q_DEF = 0x1, OO_INPUT_SHARED = 0x2, OO_INPUT_EXCLUSIVE = 0x4,
		OO_BROWSE = 0x8, OO_OUTPUT = 0x10, OO_INQUIRE = 0x20, OO_SAVE_ALL_CONTEXT = 0x80,
		OO_PASS_IDENTITY_CONTEXT = 0x100, OO_PASS_ALL_CONTEXT = 0x200, OO_SET_IDENTITY_CONTEXT = 0x400,
		OO_SET_ALL_CONTEXT = 0x800, OO_ALTERNATE_USER_AUTHORITY = 0x1000;
	static final int OO_INPUT = OO_INPUT_AS_Q_DEF | OO_INPUT_SHARED | OO_INPUT_EXCLUSIVE;
	static final int GMO_WAIT = 0x1, GMO_SYNCPOINT = 0x2, GMO_NO_SYNCPOINT = 0x4, GMO_BROWSE_FIRST = 0x10,
		GMO_BROWSE_NEXT = 0x20, GMO_MSG_UNDER_CURSOR = 0x100, GMO_BROWSE_MSG_UNDER_CURSOR = 0x800,
		GMO_SYNCPOINT_IF_PERSISTENT = 0x1000, GMO_CONVERT = 0x4000, GMO_LOGICAL_ORDER = 0x8000,
		GMO_ALL_MSGS_AVAILABLE = 0x20000;
	static final int PMO_SYNCPOINT = 0x2, PMO_NO_SYNCPOINT = 0x4, PMO_DEFAULT_CONTEXT = 0x20,
		PMO_NEW_MSG_ID = 0x40, PMO_NEW_CORREL_ID = 0x80, PMO_PASS_IDENTITY_CONTEXT = 0x100,
		PMO_PASS_ALL_CONTEXT = 0x200, PMO_SET_IDENTITY_CONTEXT = 0x400, PMO_SET_ALL_CONTEXT = 0x800,
		PMO_NO_CONTEXT = 0x4000, PMO_LOGICAL_ORDER = 0x8000;
	static final int MO_MSG_ID = 0x1, MO_CORREL_ID = 0x2, MO_GROUP_ID = 0x4, MO_SEQ_NUMBER = 0x8, MO_OFFSET = 0x10;
	static final int MF_MSG_IN_GROUP = 0x8, MF_LAST_MSG_IN_GROUP = 0x10;
	static final int RO_PASS_MSG_ID = 0x80, RO_PASS_CORREL_ID = 0x40;
	static final int CO_DELETE = 1, CO_DELETE_PURGE = 2;
	static final int MT_REPLY = 2;
	static final int AT_NO_CONTEXT = 0, AT_QMGR = 7, AT_JAVA = 28;
	static final int CFT_COMMAND = 1, CFT_RESPONSE = 2, CFT_COMMAND_XR = 16;
	static final int CMD_CLEAR_Q = 9, CMD_CREATE_Q = 11, CMD_DELETE_Q = 12, CMD_INQUIRE_Q = 13, CMD_INQUIRE_Q_NAMES = 18;
	static final int IACF_REPLACE = 1006, IACF_PURGE = 1007, IACF_Q_ATTRS = 1002, IACF_ALL = 1009,
		CACF_Q_NAMES = 3011, IACF_Q_TYPES = 1261;
	static final int IA_CURRENT_Q_DEPTH = 3, IA_DEFINITION_TYPE = 7, IA_Q_TYPE = 20, IA_OPEN_INPUT_COUNT = 17,
		IA_OPEN_OUTPUT_COUNT = 18, CA_Q_NAME = 2016;
	static final int RC_NONE = 0, RC_ALIAS_BASE_Q_TYPE_ERROR = 2001, RC_CHAR_ATTRS_TOO_SHORT = 2008,
		RC_DYNAMIC_Q_NAME_ERROR = 2011, RC_EXPIRY_ERROR = 2013, RC_GET_INHIBITED = 2016, RC_HCONN_ERROR = 2018,
		RC_HOBJ_ERROR = 2019, RC_INT_ATTR_COUNT_TOO_SMALL = 2022, RC_SYNCPOINT_LIMIT_REACHED = 2024,
		RC_MSG_TOO_BIG_FOR_Q = 2030, RC_MSG_TOO_BIG_FOR_Q_MGR = 2031, RC_NO_MSG_AVAILABLE = 2033,
		RC_NO_MSG_UNDER_CURSOR = 2034, RC_NOT_AUTHORIZED = 2035, RC_NOT_OPEN_FOR_BROWSE = 2036,
		RC_NOT_OPEN_FOR_INPUT = 2037, RC_NOT_OPEN_FOR_INQUIRE = 2038, RC_NOT_OPEN_FOR_OUTPUT = 2039,
		RC_OBJECT_IN_USE = 2042, RC_OPTION_NOT_VALID_FOR_TYPE = 2045, RC_OPTIONS_ERROR = 2046,
		RC_PRIORITY_ERROR = 2050, RC_PUT_INHIBITED = 2051, RC_Q_DELETED = 2052, RC_Q_FULL = 2053,
		RC_Q_NOT_EMPTY = 2055, RC_Q_MGR_NAME_ERROR = 2058, RC_SECURITY_ERROR = 2063, RC_SELECTOR_ERROR = 2067,
		RC_SELECTOR_NOT_FOR_TYPE = 2068, RC_UNKNOWN_ALIAS_BASE_Q = 2082, RC_UNKNOWN_OBJECT_NAME = 2085,
		RC_UNKNOWN_REMOTE_Q_MGR = 2087, RC_XMIT_Q_USAGE_ERROR = 2092, RC_CONTEXT_HANDLE_ERROR = 2097,
		RC_OBJECT_ALREADY_EXISTS = 2100, RC_INCOMPLETE_GROUP = 2241, RC_CLIENT_CONN_ERROR = 2278,
		RC_SSL_INITIALIZATION_ERROR = 2393, RC_UNSUPPORTED_CIPHER_SUITE = 2400, RC_CLIENT_EXIT_LOAD_ERROR = 2406,
		RC_CLIENT_EXIT_ERROR = 2407, RC_HOST_NOT_AVAILABLE = 2538, RC_RESOURCE_PROBLEM = 2102;
	static final int RCCF_CFH_TYPE_ERROR = 3001, RCCF_CFH_COMMAND_ERROR = 3007, RCCF_CFST_STRING_LENGTH_ERR = 3011,
		RCCF_CFIN_PARM_ID_ERROR = 3014, RCCF_CFST_PARM_ID_ERROR = 3015, RCCF_MD_FORMAT_ERROR = 3023,
		RCCF_PARM_MISSING = 3228, RCCF_PARM_VALUE_ERROR = 3229, RCCF_OBJECT_ALREADY_EXISTS = 4001,
		RCCF_OBJECT_WRONG_TYPE = 4002, RCCF_OBJECT_OPEN = 4004, RCCF_Q_WRONG_TYPE = 4007, RCCF_OBJECT_NAME_ERROR = 4008;
	static final int XR_INIT = 11, XR_TERM = 12, XR_SEC_MSG = 15, XR_INIT_SEC = 16, XT_CHANNEL_SEC_EXIT = 11;
	static final int XCC_OK = 0, XCC_SUPPRESS_FUNCTION = -1, XCC_SUPPRESS_EXIT = -2, XCC_SEND_SEC_MSG = -3,
		XCC_SEND_AND_REQUEST_SEC_MSG = -4, XCC_CLOSE_CHANNEL = -6;
	/**
	 * Fixed at 10000 in this stub, whereas a real queue manager takes its limit on uncommitted
	 * messages from its configured attribute and reports that value.
	 */
	static final int MAX_UNCOMMITTED = 10000;
	/**
	 * Every queue manager answers 940 here, through getCommandLevel and inquire, whereas a real
	 * one reports the command level of the product it runs.
	 */
	static final int COMMAND_LEVEL = 940;
	static final String FMT_ADMIN = "MQADMIN ", FMT_STRING = "MQSTR   ", FMT_XMIT = "MQXMIT  ", FMT_DEAD = "MQDEAD  ";

	// ---------------------------------------------------------------- the connection
	final String m_qmName;
	final Store m_store;
	final String m_connId;
	final String m_user;
	final int m_platform;
	final int m_ccsid;
	private boolean m_connected;
	private final List<MQQueue> m_handles = Collections.synchronizedList(new ArrayList<MQQueue>());
	private MQSecurityExit m_secExit;
	private MQChannelExit m_secExitParms;
	private MQChannelDefinition m_secExitChannel;
	private static long s_connCounter;

	/** Local (bindings) connection; "" is the default queue manager. */
	public MQQueueManager(String p_name) throws MQException
	{
		this(p_name, null, null, false);
	}

	/** Client connection with the MQC client properties (hostname, channel, port, userID, securityExit, SSL...). */
	public MQQueueManager(String p_name, Hashtable p_props) throws MQException
	{
		this(p_name, p_props, null, true);
	}

	/** Client connection through a client channel definition table. */
	public MQQueueManager(String p_name, Hashtable p_props, URL p_ccdt) throws MQException
	{
		this(p_name, p_props, p_ccdt, true);
	}

	private MQQueueManager(String p_name, Hashtable p_props, URL p_ccdt, boolean p_client) throws MQException
	{
		if (p_props == null)
			p_props = new Hashtable();
		String l_user = System.getProperty("user.name", "");
		if (p_client)
		{
			checkClientChannel(p_props, p_ccdt);
			Object l_uid = p_props.get("userID");
			if (l_uid instanceof String && ((String)l_uid).trim().length() > 0)
				l_user = ((String)l_uid).trim();
		}
		String l_name = resolveName(p_name, this);
		m_qmName = l_name;
		// Platform and CCSID: from the properties when set, which the queue manager then keeps for
		// processes started without them; else as kept; else UNIX and 819.
		String l_pp = prop("kxy.mq.platform", l_name, null);
		final Integer l_propPlatform = l_pp == null ? null : Integer.valueOf("MVS".equalsIgnoreCase(l_pp.trim()) ? PL_MVS : PL_UNIX);
		Integer l_cc = null;
		try { l_cc = Integer.valueOf(prop("kxy.mq.ccsid", l_name, "").trim()); } catch (NumberFormatException e) {}
		final Integer l_propCcsid = l_cc;
		if (p_client)
			runSecurityExit(p_props, l_user, l_name);
		// Authority here comes only from the kxy.mq.noauth list, whereas a real queue manager
		// checks the user against its own authority records.
		if (denied(l_user, l_name))
			throw new MQException(CC_FAILED, RC_NOT_AUTHORIZED, this);
		m_user = l_user;
		m_store = Store.of(l_name);
		synchronized (MQQueueManager.class) { s_connCounter++; }
		m_connId = ProcessHandle.current().pid() + "." + s_connCounter + "." + Long.toHexString(System.nanoTime());
		int[] l_kept = tx(p_tx -> {
			HashMap<String, Object> l_attrs = p_tx.st.qmAttrs;
			if (l_propPlatform != null)
				l_attrs.put("PLATFORM", l_propPlatform);
			if (l_propCcsid != null)
				l_attrs.put("CCSID", l_propCcsid);
			int l_platform = ((Integer)l_attrs.getOrDefault("PLATFORM", PL_UNIX)).intValue();
			p_tx.st.ensureObjects(m_qmName, l_platform);
			p_tx.st.conns.put(m_connId, ProcessHandle.current().pid());
			p_tx.dirty = true;
			return new int[] { l_platform, ((Integer)l_attrs.getOrDefault("CCSID", 819)).intValue() };
		});
		m_platform = l_kept[0];
		m_ccsid = l_kept[1];
		m_connected = true;
	}

	// ---------------------------------------------------------------- members the project calls

	public synchronized MQQueue accessQueue(String p_queueName, int p_openOptions, String p_qmName,
		String p_dynamicQueueName, String p_alternateUserId) throws MQException
	{
		checkConnected();
		final String l_qname = p_queueName == null ? "" : p_queueName.trim();
		final String l_qm = p_qmName == null ? "" : p_qmName.trim();
		final String l_alt = p_alternateUserId == null ? "" : p_alternateUserId.trim();
		final int l_opts = p_openOptions;
		int l_inputs = Integer.bitCount(l_opts & OO_INPUT);
		if (l_inputs > 1)
			throw new MQException(CC_FAILED, RC_OPTIONS_ERROR, this);
		final String l_ctxUser = ((l_opts & OO_ALTERNATE_USER_AUTHORITY) != 0 && l_alt.length() > 0) ? l_alt : m_user;
		if ((l_opts & OO_ALTERNATE_USER_AUTHORITY) != 0 && denied(l_alt.length() > 0 ? l_alt : m_user, m_qmName))
			throw new MQException(CC_FAILED, RC_NOT_AUTHORIZED, this);
		String l_dyn = p_dynamicQueueName == null || p_dynamicQueueName.trim().length() == 0
			? (m_platform == PL_MVS ? "CSQ.*" : "AMQ.*") : p_dynamicQueueName.trim();
		final String l_dynName = l_dyn;
		MQQueue l_queue = tx(p_tx -> openOnce(p_tx, l_qname, l_opts, l_qm, l_dynName, l_ctxUser));
		m_handles.add(l_queue);
		return l_queue;
	}

	/**
	 * Inquires the queue manager object: integer selectors fill p_intAttrs in order, character
	 * selectors are blank-padded one after the other into p_charAttrs.
	 */
	public void inquire(int[] p_selectors, int[] p_intAttrs, byte[] p_charAttrs) throws MQException
	{
		checkConnected();
		Map<Integer, Object> l_values = tx(p_tx -> qmgrValues(p_tx.st));
		fillInquire(p_selectors, p_intAttrs, p_charAttrs, l_values, QMGR_CHAR_LENGTHS, this);
	}

	public int getCharacterSet() throws MQException
	{
		checkConnected();
		return m_ccsid;
	}

	public int getCommandLevel() throws MQException
	{
		checkConnected();
		return COMMAND_LEVEL;
	}

	/** The command input queue's name, blank-padded to 48 as MQ returns character attributes. */
	public String getCommandInputQueueName() throws MQException
	{
		checkConnected();
		return pad(commandQueueName(m_platform), 48);
	}

	public synchronized void commit() throws MQException
	{
		checkConnected();
		tx(p_tx -> { endUnitOfWork(p_tx, m_connId, true); return null; });
	}

	public synchronized void backout() throws MQException
	{
		checkConnected();
		tx(p_tx -> { endUnitOfWork(p_tx, m_connId, false); return null; });
	}

	/** Closes every queue still open on this connection, commits its unit of work and ends it. */
	public synchronized void disconnect() throws MQException
	{
		if (!m_connected)
			return;
		m_connected = false;
		synchronized (m_handles)
		{
			for (MQQueue l_q : m_handles)
				l_q.m_open = false;
			m_handles.clear();
		}
		tx(p_tx -> { endConnection(p_tx, m_connId, true); return null; });
		if (m_secExit != null)
			callExit(m_secExit, m_secExitParms, m_secExitChannel, XR_TERM, null);
	}

	@Override
	public String toString()
	{
		return "MQQueueManager[" + m_qmName + "]";
	}

	/** One operation on this queue manager's state, under its lock. */
	<T> T tx(Op<T> p_op) throws MQException
	{
		return m_store.run(p_op, this);
	}

	// ---------------------------------------------------------------- connecting

	static String prop(String p_key, String p_qm, String p_default)
	{
		String l_v = p_qm == null ? null : System.getProperty(p_key + "." + p_qm);
		if (l_v == null)
			l_v = System.getProperty(p_key);
		return l_v == null ? p_default : l_v;
	}

	static boolean denied(String p_user, String p_qm)
	{
		if (p_user == null)
			return false;
		for (String l_u : prop("kxy.mq.noauth", p_qm, "").split(","))
			if (l_u.trim().length() > 0 && l_u.trim().equalsIgnoreCase(p_user.trim()))
				return true;
		return false;
	}

	/** The queue manager named (or the default one), checked against mqs.ini. */
	static String resolveName(String p_name, Object p_source) throws MQException
	{
		String l_name = p_name == null ? "" : p_name.trim();
		String l_ini = System.getProperty("kxy.mq.ini");
		if (l_ini == null)
		{
			if (l_name.length() == 0 || l_name.length() > 48)
				throw new MQException(CC_FAILED, RC_Q_MGR_NAME_ERROR, p_source);
			return l_name;
		}
		List<String> l_names = new ArrayList<String>();
		String l_default = null;
		try (BufferedReader l_in = new BufferedReader(new FileReader(l_ini)))
		{
			String l_stanza = "", l_line;
			while ((l_line = l_in.readLine()) != null)
			{
				String l_t = l_line.trim();
				if (l_t.length() == 0 || l_t.startsWith("#") || l_t.startsWith(";"))
					continue;
				if (l_t.endsWith(":") && l_t.indexOf('=') < 0)
				{
					l_stanza = l_t.substring(0, l_t.length() - 1).trim();
					continue;
				}
				int l_eq = l_t.indexOf('=');
				if (l_eq < 0 || !l_t.substring(0, l_eq).trim().equalsIgnoreCase("Name"))
					continue;
				String l_value = l_t.substring(l_eq + 1).trim();
				if (l_stanza.equalsIgnoreCase("QueueManager"))
					l_names.add(l_value);
				else if (l_stanza.equalsIgnoreCase("DefaultQueueManager"))
					l_default = l_value;
			}
		}
		catch (IOException e)
		{
			throw new MQException(CC_FAILED, RC_Q_MGR_NAME_ERROR, p_source);
		}
		if (l_name.length() == 0)
			l_name = l_default == null ? "" : l_default;
		if (!l_names.contains(l_name))
			throw new MQException(CC_FAILED, RC_Q_MGR_NAME_ERROR, p_source);
		return l_name;
	}

	/** What a client channel checks before any flow reaches the queue manager. */
	private void checkClientChannel(Hashtable p_props, URL p_ccdt) throws MQException
	{
		if (p_ccdt != null)
		{
			// The table is only opened and one byte is read, so any readable file passes. The real
			// client parses the table to choose the channel and connection name it then uses.
			try (InputStream l_in = p_ccdt.openStream()) { l_in.read(); }
			catch (IOException e) { throw new MQException(CC_FAILED, RC_CLIENT_CONN_ERROR, this); }
		}
		Object l_host = p_props.get("hostname");
		if (p_ccdt == null && l_host instanceof String && ((String)l_host).trim().length() > 0)
		{
			// Only the name is looked up and no socket is opened, so a wrong port or channel name
			// still connects here. A real client would fail to reach the listener.
			try { InetAddress.getByName(((String)l_host).trim()); }
			catch (IOException e) { throw new MQException(CC_FAILED, RC_HOST_NOT_AVAILABLE, this); }
		}
		Object l_suite = p_props.get("SSL Cipher Suite");
		if (l_suite instanceof String && ((String)l_suite).trim().length() > 0)
		{
			String[] l_supported;
			try
			{
				Object l_factory = p_props.get("SSL Socket Factory");
				javax.net.ssl.SSLSocketFactory l_f = l_factory instanceof javax.net.ssl.SSLSocketFactory
					? (javax.net.ssl.SSLSocketFactory)l_factory
					: javax.net.ssl.SSLContext.getDefault().getSocketFactory();
				l_supported = l_f.getSupportedCipherSuites();
			}
			catch (Exception e)
			{
				throw new MQException(CC_FAILED, RC_SSL_INITIALIZATION_ERROR, this);
			}
			// Either naming of a suite is taken, SSL_... (IBM JSSE) or TLS_... (other JSSE providers).
			String l_name = ((String)l_suite).trim();
			List<String> l_list = Arrays.asList(l_supported);
			// No TLS handshake follows, so a certificate problem or a peer name that does not
			// match goes unnoticed here. SSL Peer Name is only handed to the security exit.
			if (!l_list.contains(l_name) && !l_list.contains(l_name.replaceFirst("^SSL_", "TLS_"))
				&& !l_list.contains(l_name.replaceFirst("^TLS_", "SSL_")))
				throw new MQException(CC_FAILED, RC_UNSUPPORTED_CIPHER_SUITE, this);
		}
	}

	/**
	 * Runs the client's security exit as the channel does: MQXR_INIT, MQXR_INIT_SEC, then one
	 * MQXR_SEC_MSG for each message the server end sends (kxy.mq.secmsgs) while the exit asks for
	 * more. MQXCC_SUPPRESS_FUNCTION or MQXCC_CLOSE_CHANNEL refuse the connection (2063).
	 */
	private void runSecurityExit(Hashtable p_props, String p_user, String p_qm) throws MQException
	{
		Object l_exit = p_props.get("securityExit");
		if (l_exit == null)
			return;
		if (!(l_exit instanceof MQSecurityExit))
			throw new MQException(CC_FAILED, RC_CLIENT_EXIT_LOAD_ERROR, this);
		if (l_exit instanceof MQExternalUserExit)
		{
			// An exit written in C: its library must be there, as the client loads it before the
			// channel starts. The stand-in cannot call into it and goes on as if it accepted.
			String l_lib = ((MQExternalUserExit)l_exit).getLibraryName();
			if (l_lib == null || l_lib.trim().length() == 0 || !(new File(l_lib.trim()).isFile()
				|| new File("/var/mqm/exits64", l_lib.trim()).isFile() || new File("/var/mqm/exits", l_lib.trim()).isFile()))
				throw new MQException(CC_FAILED, RC_CLIENT_EXIT_LOAD_ERROR, this);
		}
		MQSecurityExit l_sec = (MQSecurityExit)l_exit;
		MQChannelExit l_parms = new MQChannelExit();
		l_parms.exitID = XT_CHANNEL_SEC_EXIT;
		l_parms.maxSegmentLength = 32768;
		MQChannelDefinition l_chl = new MQChannelDefinition();
		l_chl.channelName = String.valueOf(p_props.getOrDefault("channel", ""));
		l_chl.queueManagerName = p_qm;
		l_chl.connectionName = p_props.getOrDefault("hostname", "") + "(" + p_props.getOrDefault("port", "1414") + ")";
		l_chl.remoteUserId = p_user;
		Object l_pwd = p_props.get("password");
		l_chl.remotePassword = l_pwd instanceof String ? (String)l_pwd : "";
		l_chl.maxMessageLength = 4194304;
		Object l_suite = p_props.get("SSL Cipher Suite");
		l_chl.sslCipherSuite = l_suite instanceof String ? (String)l_suite : "";
		Object l_peer = p_props.get("SSL Peer Name");
		l_chl.sslPeerName = l_peer instanceof String ? (String)l_peer : "";
		if (callExit(l_sec, l_parms, l_chl, XR_INIT, null) == XCC_SUPPRESS_EXIT)
			return;
		checkExitResponse(l_parms.exitResponse);
		List<String> l_server = new ArrayList<String>();
		for (String l_m : prop("kxy.mq.secmsgs", p_qm, "").split(","))
			if (l_m.length() > 0)
				l_server.add(l_m);
		int l_next = 0;
		int l_response = callExit(l_sec, l_parms, l_chl, XR_INIT_SEC, null);
		checkExitResponse(l_response);
		// The server end speaks first when the client sent nothing, and answers each request.
		while (l_next < l_server.size() && (l_response == XCC_OK && l_next == 0 || l_response == XCC_SEND_AND_REQUEST_SEC_MSG))
		{
			l_response = callExit(l_sec, l_parms, l_chl, XR_SEC_MSG, l_server.get(l_next++).getBytes());
			checkExitResponse(l_response);
		}
		m_secExit = l_sec;
		m_secExitParms = l_parms;
		m_secExitChannel = l_chl;
	}

	private void checkExitResponse(int p_response) throws MQException
	{
		if (p_response == XCC_SUPPRESS_FUNCTION || p_response == XCC_CLOSE_CHANNEL)
			throw new MQException(CC_FAILED, RC_SECURITY_ERROR, this);
	}

	private int callExit(MQSecurityExit p_exit, MQChannelExit p_parms, MQChannelDefinition p_chl, int p_reason, byte[] p_data)
		throws MQException
	{
		p_parms.exitReason = p_reason;
		p_parms.exitResponse = XCC_OK;
		try
		{
			p_exit.securityExit(p_parms, p_chl, p_data);
		}
		catch (LinkageError e)
		{
			throw new MQException(CC_FAILED, RC_CLIENT_EXIT_LOAD_ERROR, this);
		}
		catch (RuntimeException e)
		{
			throw new MQException(CC_FAILED, RC_CLIENT_EXIT_ERROR, this);
		}
		return p_parms.exitResponse;
	}

	private void checkConnected() throws MQException
	{
		if (!m_connected)
			throw new MQException(CC_FAILED, RC_HCONN_ERROR, this);
	}

	static String commandQueueName(int p_platform)
	{
		return p_platform == PL_MVS ? "SYSTEM.COMMAND.INPUT" : "SYSTEM.ADMIN.COMMAND.QUEUE";
	}

	// ---------------------------------------------------------------- opening and closing

	private MQQueue openOnce(Tx p_tx, String p_name, int p_opts, String p_qm, String p_dyn, String p_ctxUser) throws MQException
	{
		QMState l_st = p_tx.st;
		String l_remoteQ = null, l_remoteQm = null, l_target;
		int l_type;
		boolean l_created = false;
		if (p_qm.length() > 0 && !p_qm.equals(m_qmName))
		{
			// A queue on another queue manager: through the transmission queue of that name or the default one.
			if ((p_opts & (OO_INPUT | OO_BROWSE | OO_INQUIRE)) != 0)
				throw new MQException(CC_FAILED, RC_OPTION_NOT_VALID_FOR_TYPE, this);
			l_target = xmitQueueFor(l_st, p_qm, "");
			l_remoteQ = p_name;
			l_remoteQm = p_qm;
			l_type = QT_LOCAL;
		}
		else
		{
			QDef l_def = l_st.queues.get(p_name);
			if (l_def == null)
				throw new MQException(CC_FAILED, RC_UNKNOWN_OBJECT_NAME, this);
			l_type = l_def.type;
			if (l_def.type == QT_MODEL)
			{
				QDef l_dyn = createDynamic(l_st, l_def, p_dyn);
				l_target = l_dyn.name;
				l_created = true;
				l_type = QT_LOCAL;
			}
			else if (l_def.type == QT_ALIAS)
			{
				QDef l_base = l_st.queues.get(l_def.str(2002));
				if (l_base == null)
					throw new MQException(CC_FAILED, RC_UNKNOWN_ALIAS_BASE_Q, this);
				if (l_base.type == QT_LOCAL)
					l_target = l_base.name;
				else if (l_base.type == QT_REMOTE)
				{
					if ((p_opts & (OO_INPUT | OO_BROWSE)) != 0)
						throw new MQException(CC_FAILED, RC_OPTION_NOT_VALID_FOR_TYPE, this);
					String[] l_r = remoteTarget(l_st, l_base);
					l_target = l_r[0]; l_remoteQ = l_r[1]; l_remoteQm = l_r[2];
				}
				else
					throw new MQException(CC_FAILED, RC_ALIAS_BASE_Q_TYPE_ERROR, this);
			}
			else if (l_def.type == QT_REMOTE)
			{
				if ((p_opts & (OO_INPUT | OO_BROWSE)) != 0)
					throw new MQException(CC_FAILED, RC_OPTION_NOT_VALID_FOR_TYPE, this);
				String[] l_r = remoteTarget(l_st, l_def);
				l_target = l_r[0]; l_remoteQ = l_r[1]; l_remoteQm = l_r[2];
			}
			else
				l_target = l_def.name;
		}
		QDef l_local = l_st.queues.get(l_target);
		// Input exclusivity, as the queue's SHARE and DEFSOPT say.
		if ((p_opts & OO_INPUT) != 0)
		{
			boolean l_excl = (p_opts & OO_INPUT_EXCLUSIVE) != 0
				|| ((p_opts & OO_INPUT_AS_Q_DEF) != 0 && l_local.num(4) == 4)
				|| l_local.num(23) == 0;
			for (Handle l_h : l_st.handles.values())
				if (l_h.queue.equals(l_target) && (l_h.options & OO_INPUT) != 0 && (l_excl || l_h.exclusive))
					throw new MQException(CC_FAILED, RC_OBJECT_IN_USE, this);
			p_tx.exclusive = l_excl;
		}
		Handle l_h = new Handle();
		l_h.id = ++l_st.counter;
		l_h.conn = m_connId;
		l_h.queue = l_target;
		l_h.options = p_opts;
		l_h.exclusive = p_tx.exclusive;
		l_st.handles.put(l_h.id, l_h);
		if (l_created)
		{
			l_local.ownerConn = m_connId;
			l_local.ownerHandle = l_h.id;
		}
		p_tx.dirty = true;
		return new MQQueue(this, l_h.id, p_opts, p_name, l_type, l_target, l_remoteQ, l_remoteQm, p_ctxUser, l_created);
	}

	/** Local transmission queue, remote queue and remote queue manager of a remote definition. */
	private String[] remoteTarget(QMState p_st, QDef p_def) throws MQException
	{
		String l_rqm = p_def.str(2017).trim(), l_rname = p_def.str(2018).trim();
		if (l_rqm.length() == 0 || l_rqm.equals(m_qmName))
		{
			// Resolves on this queue manager.
			QDef l_local = p_st.queues.get(l_rname);
			if (l_local == null || l_local.type != QT_LOCAL)
				throw new MQException(CC_FAILED, RC_UNKNOWN_OBJECT_NAME, this);
			return new String[] { l_local.name, null, null };
		}
		return new String[] { xmitQueueFor(p_st, l_rqm, p_def.str(2024).trim()), l_rname, l_rqm };
	}

	private String xmitQueueFor(QMState p_st, String p_rqm, String p_xmitq) throws MQException
	{
		String l_name = p_xmitq.length() > 0 ? p_xmitq
			: p_st.queues.containsKey(p_rqm) ? p_rqm : String.valueOf(p_st.qmAttrs.getOrDefault("DEFXMITQ", "")).trim();
		QDef l_x = p_st.queues.get(l_name);
		if (l_name.length() == 0 || l_x == null)
			throw new MQException(CC_FAILED, RC_UNKNOWN_REMOTE_Q_MGR, this);
		if (l_x.type != QT_LOCAL || l_x.num(12) != 1)
			throw new MQException(CC_FAILED, RC_XMIT_Q_USAGE_ERROR, this);
		return l_x.name;
	}

	private QDef createDynamic(QMState p_st, QDef p_model, String p_dynName) throws MQException
	{
		String l_name = p_dynName;
		if (l_name.endsWith("*"))
		{
			String l_prefix = l_name.substring(0, l_name.length() - 1);
			if (l_prefix.length() > 33)
				throw new MQException(CC_FAILED, RC_DYNAMIC_Q_NAME_ERROR, this);
			do
				l_name = l_prefix + String.format("%016X", (System.currentTimeMillis() << 20) ^ (++p_st.counter & 0xFFFFF));
			while (p_st.queues.containsKey(l_name));
		}
		else if (!validName(l_name))
			throw new MQException(CC_FAILED, RC_DYNAMIC_Q_NAME_ERROR, this);
		else if (p_st.queues.containsKey(l_name))
			throw new MQException(CC_FAILED, RC_OBJECT_ALREADY_EXISTS, this);
		QDef l_q = new QDef(l_name, QT_LOCAL);
		for (Attr l_a : ATTRS)
			if (l_a.applies(QT_LOCAL) && !l_a.readOnly && p_model.a.containsKey(l_a.id))
				l_q.a.put(l_a.id, p_model.a.get(l_a.id));
		l_q.a.put(IA_DEFINITION_TYPE, p_model.num(IA_DEFINITION_TYPE) == QDT_PREDEFINED
			? QDT_TEMPORARY_DYNAMIC : p_model.num(IA_DEFINITION_TYPE));
		stamp(l_q, true);
		p_st.queues.put(l_name, l_q);
		return l_q;
	}

	void doClose(MQQueue p_q) throws MQException
	{
		if (!p_q.m_open)
			throw new MQException(CC_FAILED, RC_HOBJ_ERROR, p_q);
		final int l_co = p_q.closeOptions;
		tx(p_tx -> {
			QMState l_st = p_tx.st;
			QDef l_q = l_st.queues.get(p_q.m_target);
			if (l_co == CO_DELETE || l_co == CO_DELETE_PURGE)
			{
				if (l_q == null || l_q.num(IA_DEFINITION_TYPE) == QDT_PREDEFINED || p_q.m_objectType != QT_LOCAL)
					throw new MQException(CC_FAILED, RC_OPTION_NOT_VALID_FOR_TYPE, p_q);
				if (l_co == CO_DELETE && !l_q.msgs.isEmpty())
					throw new MQException(CC_FAILED, RC_Q_NOT_EMPTY, p_q);
			}
			l_st.handles.remove(p_q.m_handle);
			boolean l_delete = l_q != null && (l_co == CO_DELETE || l_co == CO_DELETE_PURGE
				|| (l_q.num(IA_DEFINITION_TYPE) == QDT_TEMPORARY_DYNAMIC && l_q.ownerHandle == p_q.m_handle));
			if (l_delete)
				dropQueue(l_st, l_q.name);
			p_tx.dirty = true;
			return null;
		});
		p_q.m_open = false;
		m_handles.remove(p_q);
	}

	static void dropQueue(QMState p_st, String p_name)
	{
		p_st.queues.remove(p_name);
		p_st.handles.values().removeIf(p_h -> p_h.queue.equals(p_name));
	}

	private void checkHandle(MQQueue p_q) throws MQException
	{
		if (!m_connected)
			throw new MQException(CC_FAILED, RC_HCONN_ERROR, p_q);
		if (!p_q.m_open)
			throw new MQException(CC_FAILED, RC_HOBJ_ERROR, p_q);
	}

	// ---------------------------------------------------------------- put

	void doPut(MQQueue p_q, MQMessage p_msg, MQPutMessageOptions p_pmo) throws MQException
	{
		checkHandle(p_q);
		if ((p_q.m_openOptions & OO_OUTPUT) == 0)
			throw new MQException(CC_FAILED, RC_NOT_OPEN_FOR_OUTPUT, p_q);
		final int l_o = p_pmo.options;
		int l_ctx = l_o & (PMO_DEFAULT_CONTEXT | PMO_PASS_IDENTITY_CONTEXT | PMO_PASS_ALL_CONTEXT
			| PMO_SET_IDENTITY_CONTEXT | PMO_SET_ALL_CONTEXT | PMO_NO_CONTEXT);
		int l_oo = p_q.m_openOptions;
		if (Integer.bitCount(l_ctx) > 1 || (l_o & PMO_SYNCPOINT) != 0 && (l_o & PMO_NO_SYNCPOINT) != 0
			|| l_ctx == PMO_SET_IDENTITY_CONTEXT && (l_oo & (OO_SET_IDENTITY_CONTEXT | OO_SET_ALL_CONTEXT)) == 0
			|| l_ctx == PMO_SET_ALL_CONTEXT && (l_oo & OO_SET_ALL_CONTEXT) == 0
			|| l_ctx == PMO_PASS_IDENTITY_CONTEXT && (l_oo & (OO_PASS_IDENTITY_CONTEXT | OO_PASS_ALL_CONTEXT
				| OO_SET_IDENTITY_CONTEXT | OO_SET_ALL_CONTEXT)) == 0
			|| l_ctx == PMO_PASS_ALL_CONTEXT && (l_oo & (OO_PASS_ALL_CONTEXT | OO_SET_ALL_CONTEXT)) == 0)
			throw new MQException(CC_FAILED, RC_OPTIONS_ERROR, p_q);
		Msg l_passed = null;
		if (l_ctx == PMO_PASS_IDENTITY_CONTEXT || l_ctx == PMO_PASS_ALL_CONTEXT)
		{
			if (p_pmo.contextReference == null)
				throw new MQException(CC_FAILED, RC_CONTEXT_HANDLE_ERROR, p_q);
			l_passed = p_pmo.contextReference.m_savedContext;
		}
		if (p_msg.priority < -1)
			throw new MQException(CC_FAILED, RC_PRIORITY_ERROR, p_q);
		if (p_msg.expiry == 0 || p_msg.expiry < -1)
			throw new MQException(CC_FAILED, RC_EXPIRY_ERROR, p_q);
		final Msg l_m = Msg.from(p_msg);
		// CCSID 0 (MQCCSI_Q_MGR) is the queue manager's.
		if (l_m.ccsid == 0)
			l_m.ccsid = m_ccsid;
		// Context, as the put options say.
		long l_now = System.currentTimeMillis();
		if (l_ctx == PMO_NO_CONTEXT)
		{
			l_m.userId = ""; l_m.accountingToken = new byte[32]; l_m.applIdentityData = "";
			l_m.putApplType = AT_NO_CONTEXT; l_m.putApplName = ""; l_m.putMillis = -1; l_m.applOriginData = "";
		}
		else
		{
			if (l_ctx != PMO_SET_IDENTITY_CONTEXT && l_ctx != PMO_SET_ALL_CONTEXT)
			{
				Msg l_src = l_passed;
				l_m.userId = l_src != null ? l_src.userId : p_q.m_contextUser;
				l_m.accountingToken = l_src != null ? l_src.accountingToken.clone() : new byte[32];
				l_m.applIdentityData = l_src != null ? l_src.applIdentityData : "";
			}
			if (l_ctx == PMO_PASS_ALL_CONTEXT && l_passed != null)
			{
				l_m.putApplType = l_passed.putApplType; l_m.putApplName = l_passed.putApplName;
				l_m.putMillis = l_passed.putMillis; l_m.applOriginData = l_passed.applOriginData;
			}
			else if (l_ctx != PMO_SET_ALL_CONTEXT)
			{
				l_m.putApplType = AT_JAVA; l_m.putApplName = applName(); l_m.putMillis = l_now; l_m.applOriginData = "";
			}
			else if (l_m.putMillis < 0)
				l_m.putMillis = l_now;
		}
		if (l_m.replyToQ.trim().length() > 0 && l_m.replyToQMgr.trim().length() == 0)
			l_m.replyToQMgr = m_qmName;
		Msg l_stored = tx(p_tx -> putOnce(p_tx, p_q, l_m, l_o));
		p_msg.messageId = l_stored.msgId.clone();
		p_msg.correlationId = l_stored.correlId.clone();
		p_msg.groupId = l_stored.groupId.clone();
		p_msg.messageSequenceNumber = l_stored.seqNumber;
		p_msg.userId = pad(l_stored.userId, 12);
		p_msg.accountingToken = l_stored.accountingToken.clone();
		p_msg.applicationIdData = pad(l_stored.applIdentityData, 32);
		p_msg.putApplicationType = l_stored.putApplType;
		p_msg.putApplicationName = pad(l_stored.putApplName, 28);
		p_msg.putDateTime = calendar(l_stored.putMillis);
		p_msg.applicationOriginData = pad(l_stored.applOriginData, 4);
		p_msg.replyToQueueManagerName = pad(l_stored.replyToQMgr, 48);
		p_pmo.resolvedQueueName = pad(p_q.m_remoteQ != null ? p_q.m_remoteQ : p_q.m_target, 48);
		p_pmo.resolvedQueueManagerName = pad(p_q.m_remoteQm != null ? p_q.m_remoteQm : m_qmName, 48);
	}

	private Msg putOnce(Tx p_tx, MQQueue p_q, Msg p_m, int p_o) throws MQException
	{
		QMState l_st = p_tx.st;
		QDef l_target = l_st.queues.get(p_q.m_target);
		if (l_target == null)
			throw new MQException(CC_FAILED, RC_Q_DELETED, p_q);
		QDef l_object = l_st.queues.get(p_q.m_object);
		if (l_object == null || l_object.type == QT_MODEL)
			l_object = l_target;
		if (l_object.num(10) == 1 || l_target.num(10) == 1)
			throw new MQException(CC_FAILED, RC_PUT_INHIBITED, p_q);
		Msg l_m = p_m.copy();
		if (l_m.priority == -1)
			l_m.priority = l_object.num(6);
		if (l_m.persistence == 2)
			l_m.persistence = l_object.num(5);
		if ((p_o & PMO_NEW_MSG_ID) != 0 || allZero(l_m.msgId))
			l_m.msgId = l_st.newId("AMQ ", m_platform, m_qmName);
		if ((p_o & PMO_NEW_CORREL_ID) != 0)
			l_m.correlId = l_st.newId("AMQ ", m_platform, m_qmName);
		// Groups: in logical order the queue manager numbers the messages of the handle's group.
		boolean l_inGroup = (l_m.msgFlags & (MF_MSG_IN_GROUP | MF_LAST_MSG_IN_GROUP)) != 0;
		if ((p_o & PMO_LOGICAL_ORDER) != 0)
		{
			if (l_inGroup)
			{
				if (p_q.m_putGroupId == null)
				{
					p_q.m_putGroupId = allZero(l_m.groupId) ? l_st.newId("AMQ ", m_platform, m_qmName) : l_m.groupId.clone();
					p_q.m_putGroupSeq = 0;
				}
				l_m.groupId = p_q.m_putGroupId.clone();
				l_m.seqNumber = ++p_q.m_putGroupSeq;
			}
			else if (p_q.m_putGroupId != null)
				throw new MQException(CC_FAILED, RC_INCOMPLETE_GROUP, p_q);
		}
		else if (l_inGroup && allZero(l_m.groupId))
			l_m.groupId = l_st.newId("AMQ ", m_platform, m_qmName);
		if (p_q.m_remoteQ != null)
			l_m = wrapForTransmission(l_m, p_q.m_remoteQ, p_q.m_remoteQm);
		int l_qmMax = ((Integer)l_st.qmAttrs.get("MAXMSGL")).intValue();
		if (l_m.data.length > l_qmMax)
			throw new MQException(CC_FAILED, RC_MSG_TOO_BIG_FOR_Q_MGR, p_q);
		int l_max = l_target.num(13);
		if (l_m.data.length > l_max && ((l_m.msgFlags & 0x1) == 0 || l_max <= 0))	// MQMF_SEGMENTATION_ALLOWED
			throw new MQException(CC_FAILED, RC_MSG_TOO_BIG_FOR_Q, p_q);
		// A message that may be segmented is split into segments of at most MAXMSGL bytes.
		int l_n = l_m.data.length > l_max ? (l_m.data.length + l_max - 1) / l_max : 1;
		if (l_target.msgs.size() + l_n > l_target.num(15))
			throw new MQException(CC_FAILED, RC_Q_FULL, p_q);
		if ((p_o & PMO_SYNCPOINT) != 0)
		{
			if (uncommitted(l_st, m_connId) >= MAX_UNCOMMITTED)
				throw new MQException(CC_FAILED, RC_SYNCPOINT_LIMIT_REACHED, p_q);
			l_m.putUow = m_connId;
		}
		if ((p_o & PMO_LOGICAL_ORDER) != 0 && (l_m.msgFlags & MF_LAST_MSG_IN_GROUP) != 0)
			p_q.m_putGroupId = null;
		if (l_n > 1 && allZero(l_m.groupId))
			l_m.groupId = l_st.newId("AMQ ", m_platform, m_qmName);
		Msg l_first = null;
		for (int i = 0; i < l_n; i++)
		{
			Msg l_s = l_n == 1 ? l_m : l_m.copy();
			if (l_n > 1)
			{
				l_s.data = Arrays.copyOfRange(l_m.data, i * l_max, Math.min(l_m.data.length, (i + 1) * l_max));
				l_s.offset = l_m.offset + i * l_max;
				l_s.msgFlags |= 0x2 | (i == l_n - 1 ? 0x4 : 0);	// MQMF_SEGMENT, MQMF_LAST_SEGMENT
			}
			l_s.arrival = ++l_st.counter;
			l_s.expiresAt = l_s.expiry > 0 ? System.currentTimeMillis() + 100L * l_s.expiry : 0;
			l_target.msgs.add(l_s);
			if (l_first == null)
				l_first = l_s;
		}
		l_m = l_first;
		p_tx.dirty = true;
		if (l_m.putUow == null && l_target.name.equals(commandQueueName(m_platform)))
			new CommandServer(this, p_tx).run();
		return l_m;
	}

	/** The message as it waits on a transmission queue: MQXQH with the original descriptor, then the data. */
	private Msg wrapForTransmission(Msg p_m, String p_rq, String p_rqm) throws MQException
	{
		try
		{
			MQXQH l_xqh = new MQXQH();
			l_xqh.setRemoteQName(p_rq);
			l_xqh.setRemoteQMgrName(p_rqm);
			MQMD1 l_md = l_xqh.getMsgDesc();
			l_md.setReport(p_m.report); l_md.setMsgType(p_m.msgType); l_md.setExpiry(p_m.expiry);
			l_md.setFeedback(p_m.feedback); l_md.setEncoding(p_m.encoding); l_md.setCodedCharSetId(p_m.ccsid);
			l_md.setFormat(p_m.format); l_md.setPriority(p_m.priority); l_md.setPersistence(p_m.persistence);
			l_md.setMsgId(p_m.msgId); l_md.setCorrelId(p_m.correlId); l_md.setBackoutCount(p_m.backoutCount);
			l_md.setReplyToQ(p_m.replyToQ); l_md.setReplyToQMgr(p_m.replyToQMgr); l_md.setUserIdentifier(p_m.userId);
			l_md.setAccountingToken(p_m.accountingToken); l_md.setApplIdentityData(p_m.applIdentityData);
			l_md.setPutApplType(p_m.putApplType); l_md.setPutApplName(p_m.putApplName);
			if (p_m.putMillis >= 0)
				l_md.setPutDateTime(p_m.putMillis);
			l_md.setApplOriginData(p_m.applOriginData);
			MQMessage l_out = new MQMessage();
			l_out.encoding = 273;
			l_out.characterSet = m_ccsid;
			l_xqh.write(l_out, 273, m_ccsid);
			l_out.write(p_m.data);
			Msg l_w = p_m.copy();
			l_w.data = bytesOf(l_out);
			l_w.format = FMT_XMIT;
			l_w.encoding = 273;
			l_w.ccsid = m_ccsid;
			return l_w;
		}
		catch (IOException e)
		{
			throw new MQException(CC_FAILED, RC_RESOURCE_PROBLEM, this);
		}
	}

	static int uncommitted(QMState p_st, String p_conn)
	{
		int l_n = 0;
		for (QDef l_q : p_st.queues.values())
			for (Msg l_m : l_q.msgs)
				if (p_conn.equals(l_m.putUow) || p_conn.equals(l_m.getUow))
					l_n++;
		return l_n;
	}

	static String applName()
	{
		String l_cmd = System.getProperty("sun.java.command", "java");
		String l_main = l_cmd.trim().split("\\s+")[0];
		return l_main.length() > 28 ? l_main.substring(l_main.length() - 28) : l_main;
	}

	// ---------------------------------------------------------------- get

	void doGet(MQQueue p_q, MQMessage p_msg, MQGetMessageOptions p_gmo) throws MQException
	{
		checkHandle(p_q);
		final int l_o = p_gmo.options;
		int l_kind = l_o & (GMO_BROWSE_FIRST | GMO_BROWSE_NEXT | GMO_BROWSE_MSG_UNDER_CURSOR | GMO_MSG_UNDER_CURSOR);
		final boolean l_browse = (l_kind & (GMO_BROWSE_FIRST | GMO_BROWSE_NEXT | GMO_BROWSE_MSG_UNDER_CURSOR)) != 0;
		if (Integer.bitCount(l_kind) > 1 || (l_o & GMO_SYNCPOINT) != 0 && (l_o & GMO_NO_SYNCPOINT) != 0
			|| l_browse && (l_o & (GMO_SYNCPOINT | GMO_SYNCPOINT_IF_PERSISTENT)) != 0)
			throw new MQException(CC_FAILED, RC_OPTIONS_ERROR, p_q);
		if (l_browse && (p_q.m_openOptions & OO_BROWSE) == 0)
			throw new MQException(CC_FAILED, RC_NOT_OPEN_FOR_BROWSE, p_q);
		if (!l_browse && (p_q.m_openOptions & OO_INPUT) == 0)
			throw new MQException(CC_FAILED, RC_NOT_OPEN_FOR_INPUT, p_q);
		final Msg l_tpl = Msg.from(p_msg);
		final int l_match = p_gmo.matchOptions;
		boolean l_wait = (l_o & GMO_WAIT) != 0;
		long l_deadline = !l_wait ? 0 : p_gmo.waitInterval < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + p_gmo.waitInterval;
		int l_requestedCcsid = p_msg.characterSet;
		while (true)
		{
			Msg l_got = tx(p_tx -> getOnce(p_tx, p_q, l_o, l_tpl, l_match));
			if (l_got != null)
			{
				fillMessage(p_msg, l_got, (l_o & GMO_CONVERT) != 0 ? l_requestedCcsid : -1);
				p_gmo.returnedLength = l_got.data.length;
				p_gmo.resolvedQueueName = pad(p_q.m_target, 48);
				boolean l_group = (l_got.msgFlags & (MF_MSG_IN_GROUP | MF_LAST_MSG_IN_GROUP)) != 0;
				p_gmo.groupStatus = !l_group ? ' ' : (l_got.msgFlags & MF_LAST_MSG_IN_GROUP) != 0 ? 'L' : 'G';
				// Always blank here, even for a stored segment whose flags mark it as one, whereas
				// the real get reports a segment status for segments.
				p_gmo.segmentStatus = ' ';
				return;
			}
			long l_left = l_deadline - System.currentTimeMillis();
			if (l_left <= 0)
				throw new MQException(CC_FAILED, RC_NO_MSG_AVAILABLE, p_q);
			try { Thread.sleep(Math.min(l_left, 25)); }
			catch (InterruptedException e) { throw new MQException(CC_FAILED, RC_NO_MSG_AVAILABLE, p_q); }
		}
	}

	private Msg getOnce(Tx p_tx, MQQueue p_q, int p_o, Msg p_tpl, int p_match) throws MQException
	{
		QMState l_st = p_tx.st;
		QDef l_q = l_st.queues.get(p_q.m_target);
		if (l_q == null)
			throw new MQException(CC_FAILED, RC_Q_DELETED, p_q);
		QDef l_object = l_st.queues.get(p_q.m_object);
		if (l_q.num(9) == 1 || l_object != null && l_object.type == QT_ALIAS && l_object.num(9) == 1)
			throw new MQException(CC_FAILED, RC_GET_INHIBITED, p_q);
		long l_now = System.currentTimeMillis();
		if (l_q.msgs.removeIf(p_m -> p_m.expiresAt > 0 && p_m.expiresAt <= l_now && p_m.putUow == null && p_m.getUow == null))
			p_tx.dirty = true;
		boolean l_logical = (p_o & GMO_LOGICAL_ORDER) != 0;
		boolean l_priority = l_q.num(16) == 0;
		Msg l_found = null;
		if ((p_o & (GMO_BROWSE_MSG_UNDER_CURSOR | GMO_MSG_UNDER_CURSOR)) != 0)
		{
			for (Msg l_m : l_q.msgs)
				if (l_m.arrival == p_q.m_cursorMsg && l_m.putUow == null && l_m.getUow == null)
					l_found = l_m;
			if (l_found == null)
				throw new MQException(CC_FAILED, RC_NO_MSG_UNDER_CURSOR, p_q);
		}
		else
		{
			List<Msg> l_visible = new ArrayList<Msg>();
			for (Msg l_m : l_q.msgs)
				if (l_m.putUow == null && l_m.getUow == null)
					l_visible.add(l_m);
			Map<Msg, long[]> l_keys = orderKeys(l_visible, l_priority, l_logical);
			List<Msg> l_cands = new ArrayList<Msg>();
			for (Msg l_m : l_visible)
				if (matches(l_m, p_tpl, p_match)
					&& (!l_logical || (p_o & GMO_ALL_MSGS_AVAILABLE) == 0 || groupComplete(l_visible, l_m)))
					l_cands.add(l_m);
			l_cands.sort((p_a, p_b) -> compareKeys(l_keys.get(p_a), l_keys.get(p_b)));
			boolean l_next = (p_o & GMO_BROWSE_NEXT) != 0 && p_q.m_cursorKey != null;
			for (Msg l_m : l_cands)
				if (!l_next || compareKeys(l_keys.get(l_m), p_q.m_cursorKey) > 0)
				{
					l_found = l_m;
					break;
				}
			if (l_found != null && (p_o & (GMO_BROWSE_FIRST | GMO_BROWSE_NEXT)) != 0)
			{
				p_q.m_cursorKey = l_keys.get(l_found);
				p_q.m_cursorMsg = l_found.arrival;
			}
		}
		if (l_found == null)
			return null;
		if ((p_o & (GMO_BROWSE_FIRST | GMO_BROWSE_NEXT | GMO_BROWSE_MSG_UNDER_CURSOR)) != 0)
			return l_found;
		boolean l_sync = (p_o & GMO_SYNCPOINT) != 0 || (p_o & GMO_SYNCPOINT_IF_PERSISTENT) != 0 && l_found.persistence == 1;
		if (l_sync)
		{
			if (uncommitted(l_st, m_connId) >= MAX_UNCOMMITTED)
				throw new MQException(CC_FAILED, RC_SYNCPOINT_LIMIT_REACHED, p_q);
			l_found.getUow = m_connId;
		}
		else
			l_q.msgs.remove(l_found);
		p_tx.dirty = true;
		if ((p_q.m_openOptions & OO_SAVE_ALL_CONTEXT) != 0)
			p_q.m_savedContext = l_found.copy();
		return l_found;
	}

	/**
	 * Position of each message: priority (for MSGDLVSQ PRIORITY), then arrival; in logical order
	 * the messages of a group follow the group's first message by sequence number.
	 */
	static Map<Msg, long[]> orderKeys(List<Msg> p_msgs, boolean p_priority, boolean p_logical)
	{
		Map<Msg, long[]> l_keys = new HashMap<Msg, long[]>();
		Map<String, long[]> l_anchor = new HashMap<String, long[]>();
		for (Msg l_m : p_msgs)
		{
			long[] l_k = { p_priority ? -l_m.priority : 0, l_m.arrival, 0, l_m.arrival };
			l_keys.put(l_m, l_k);
			if (p_logical && (l_m.msgFlags & (MF_MSG_IN_GROUP | MF_LAST_MSG_IN_GROUP)) != 0)
			{
				String l_g = hex(l_m.groupId);
				long[] l_a = l_anchor.get(l_g);
				if (l_a == null || compareKeys(l_k, l_a) < 0)
					l_anchor.put(l_g, l_k);
			}
		}
		if (p_logical)
			for (Msg l_m : p_msgs)
				if ((l_m.msgFlags & (MF_MSG_IN_GROUP | MF_LAST_MSG_IN_GROUP)) != 0)
				{
					long[] l_a = l_anchor.get(hex(l_m.groupId));
					l_keys.put(l_m, new long[] { l_a[0], l_a[1], l_m.seqNumber, l_m.arrival });
				}
		return l_keys;
	}

	static int compareKeys(long[] p_a, long[] p_b)
	{
		for (int i = 0; i < p_a.length; i++)
			if (p_a[i] != p_b[i])
				return p_a[i] < p_b[i] ? -1 : 1;
		return 0;
	}

	static boolean groupComplete(List<Msg> p_visible, Msg p_m)
	{
		if ((p_m.msgFlags & (MF_MSG_IN_GROUP | MF_LAST_MSG_IN_GROUP)) == 0)
			return true;
		// From the first message still there (earlier ones may have been got) to the last one.
		int l_last = -1, l_first = Integer.MAX_VALUE;
		java.util.Set<Integer> l_seqs = new java.util.HashSet<Integer>();
		for (Msg l_m : p_visible)
			if (Arrays.equals(l_m.groupId, p_m.groupId))
			{
				l_seqs.add(l_m.seqNumber);
				l_first = Math.min(l_first, l_m.seqNumber);
				if ((l_m.msgFlags & MF_LAST_MSG_IN_GROUP) != 0)
					l_last = l_m.seqNumber;
			}
		if (l_last < 0)
			return false;
		for (int i = l_first; i <= l_last; i++)
			if (!l_seqs.contains(i))
				return false;
		return true;
	}

	static boolean matches(Msg p_m, Msg p_tpl, int p_match)
	{
		if ((p_match & MO_MSG_ID) != 0 && !allZero(p_tpl.msgId) && !Arrays.equals(p_m.msgId, p_tpl.msgId))
			return false;
		if ((p_match & MO_CORREL_ID) != 0 && !allZero(p_tpl.correlId) && !Arrays.equals(p_m.correlId, p_tpl.correlId))
			return false;
		if ((p_match & MO_GROUP_ID) != 0 && !allZero(p_tpl.groupId) && !Arrays.equals(p_m.groupId, p_tpl.groupId))
			return false;
		if ((p_match & MO_SEQ_NUMBER) != 0 && p_m.seqNumber != p_tpl.seqNumber)
			return false;
		if ((p_match & MO_OFFSET) != 0 && p_m.offset != p_tpl.offset)
			return false;
		return true;
	}

	/** Sets every MQMD field of p_msg and its data from the stored message. */
	void fillMessage(MQMessage p_msg, Msg p_m, int p_convertTo) throws MQException
	{
		byte[] l_data = p_m.data;
		int l_ccsid = p_m.ccsid;
		int l_to = p_convertTo == 0 ? m_ccsid : p_convertTo;
		// Only MQSTR data is converted here. The real get with MQGMO_CONVERT also converts the
		// queue manager's other built-in formats, which this stub returns unchanged.
		if (p_convertTo >= 0 && FMT_STRING.equals(pad(p_m.format, 8)) && l_to != l_ccsid && l_ccsid > 0)
		{
			try
			{
				l_data = encode(decode(l_data, l_ccsid), l_to);
				l_ccsid = l_to;
			}
			catch (IOException e) { /* left unconverted, as MQ does with a warning */ }
		}
		p_msg.report = p_m.report;
		p_msg.messageType = p_m.msgType;
		p_msg.expiry = p_m.expiresAt > 0 ? (int)Math.max(1, (p_m.expiresAt - System.currentTimeMillis()) / 100) : p_m.expiry;
		p_msg.feedback = p_m.feedback;
		p_msg.encoding = p_m.encoding;
		p_msg.characterSet = l_ccsid;
		p_msg.format = pad(p_m.format, 8);
		p_msg.priority = p_m.priority;
		p_msg.persistence = p_m.persistence;
		p_msg.messageId = p_m.msgId.clone();
		p_msg.correlationId = p_m.correlId.clone();
		p_msg.backoutCount = p_m.backoutCount;
		p_msg.replyToQueueName = pad(p_m.replyToQ, 48);
		p_msg.replyToQueueManagerName = pad(p_m.replyToQMgr, 48);
		p_msg.userId = pad(p_m.userId, 12);
		p_msg.accountingToken = p_m.accountingToken.clone();
		p_msg.applicationIdData = pad(p_m.applIdentityData, 32);
		p_msg.putApplicationType = p_m.putApplType;
		p_msg.putApplicationName = pad(p_m.putApplName, 28);
		p_msg.putDateTime = calendar(p_m.putMillis);
		p_msg.applicationOriginData = pad(p_m.applOriginData, 4);
		p_msg.groupId = p_m.groupId.clone();
		p_msg.messageSequenceNumber = p_m.seqNumber;
		p_msg.offset = p_m.offset;
		p_msg.messageFlags = p_m.msgFlags;
		p_msg.originalLength = p_m.originalLength;
		try
		{
			p_msg.clearMessage();
			p_msg.write(l_data);
			p_msg.seek(0);
		}
		catch (IOException e)
		{
			throw new MQException(CC_FAILED, RC_RESOURCE_PROBLEM, this);
		}
	}

	// ---------------------------------------------------------------- units of work and connections

	static void endUnitOfWork(Tx p_tx, String p_conn, boolean p_commit) throws MQException
	{
		boolean l_command = false;
		for (QDef l_q : p_tx.st.queues.values())
		{
			for (java.util.Iterator<Msg> l_it = l_q.msgs.iterator(); l_it.hasNext();)
			{
				Msg l_m = l_it.next();
				if (p_conn.equals(l_m.putUow))
				{
					p_tx.dirty = true;
					if (p_commit)
					{
						l_m.putUow = null;
						l_command |= l_q.name.equals(commandQueueName(PL_UNIX)) || l_q.name.equals(commandQueueName(PL_MVS));
					}
					else
						l_it.remove();
				}
				else if (p_conn.equals(l_m.getUow))
				{
					p_tx.dirty = true;
					if (p_commit)
						l_it.remove();
					else
					{
						l_m.getUow = null;
						l_m.backoutCount++;
					}
				}
			}
		}
		if (l_command && p_tx.qmgr != null)
			new CommandServer(p_tx.qmgr, p_tx).run();
	}

	/** Ends a connection: closes its handles (temporary dynamic queues go), ends its unit of work. */
	static void endConnection(Tx p_tx, String p_conn, boolean p_commit) throws MQException
	{
		QMState l_st = p_tx.st;
		endUnitOfWork(p_tx, p_conn, p_commit);
		List<String> l_drop = new ArrayList<String>();
		for (QDef l_q : l_st.queues.values())
			if (p_conn.equals(l_q.ownerConn) && l_q.num(IA_DEFINITION_TYPE) == QDT_TEMPORARY_DYNAMIC)
				l_drop.add(l_q.name);
		for (String l_n : l_drop)
			dropQueue(l_st, l_n);
		l_st.handles.values().removeIf(p_h -> p_h.conn.equals(p_conn));
		l_st.conns.remove(p_conn);
		p_tx.dirty = true;
	}

	/** Connections of processes that have ended are backed out, as after a broken connection. */
	static void dropDeadConnections(Tx p_tx) throws MQException
	{
		long l_self = ProcessHandle.current().pid();
		for (Map.Entry<String, Long> l_c : new ArrayList<Map.Entry<String, Long>>(p_tx.st.conns.entrySet()))
		{
			long l_pid = l_c.getValue().longValue();
			if (l_pid != l_self && !ProcessHandle.of(l_pid).map(ProcessHandle::isAlive).orElse(Boolean.FALSE).booleanValue())
				endConnection(p_tx, l_c.getKey(), false);
		}
	}

	// ---------------------------------------------------------------- inquire

	static final Map<Integer, Integer> QMGR_CHAR_LENGTHS = new HashMap<Integer, Integer>();
	static
	{
		QMGR_CHAR_LENGTHS.put(2003, 48);	// MQCA_COMMAND_INPUT_Q_NAME
		QMGR_CHAR_LENGTHS.put(2006, 48);	// MQCA_DEAD_LETTER_Q_NAME
		QMGR_CHAR_LENGTHS.put(2014, 64);	// MQCA_Q_MGR_DESC
		QMGR_CHAR_LENGTHS.put(2015, 48);	// MQCA_Q_MGR_NAME
		QMGR_CHAR_LENGTHS.put(2025, 48);	// MQCA_DEF_XMIT_Q_NAME
		QMGR_CHAR_LENGTHS.put(2032, 48);	// MQCA_Q_MGR_IDENTIFIER
		QMGR_CHAR_LENGTHS.put(2004, 12);	// MQCA_CREATION_DATE
		QMGR_CHAR_LENGTHS.put(2005, 8);		// MQCA_CREATION_TIME
	}

	private Map<Integer, Object> qmgrValues(QMState p_st)
	{
		Map<Integer, Object> l_v = new HashMap<Integer, Object>();
		l_v.put(32, m_platform);						// MQIA_PLATFORM
		l_v.put(2, m_ccsid);							// MQIA_CODED_CHAR_SET_ID
		l_v.put(31, COMMAND_LEVEL);						// MQIA_COMMAND_LEVEL
		l_v.put(13, p_st.qmAttrs.get("MAXMSGL"));		// MQIA_MAX_MSG_LENGTH
		// This value and the others set from constants here (MQIA_MAX_HANDLES,
		// MQIA_TRIGGER_INTERVAL, MQIA_SYNCPOINT, MQIA_DIST_LISTS) are fixed in this stub; a real
		// queue manager returns its configured values.
		l_v.put(14, 9);									// MQIA_MAX_PRIORITY
		l_v.put(30, 1);									// MQIA_SYNCPOINT: MQSP_AVAILABLE
		l_v.put(11, 256);								// MQIA_MAX_HANDLES
		l_v.put(33, MAX_UNCOMMITTED);					// MQIA_MAX_UNCOMMITTED_MSGS
		l_v.put(34, m_platform == PL_MVS ? 0 : 1);		// MQIA_DIST_LISTS
		l_v.put(25, 999999999);							// MQIA_TRIGGER_INTERVAL
		l_v.put(2003, commandQueueName(m_platform));
		l_v.put(2006, p_st.qmAttrs.get("DEADQ"));
		l_v.put(2014, p_st.qmAttrs.get("DESCR"));
		l_v.put(2015, m_qmName);
		l_v.put(2025, p_st.qmAttrs.get("DEFXMITQ"));
		l_v.put(2032, m_qmName + "_" + p_st.created);
		l_v.put(2004, p_st.qmAttrs.get("CRDATE"));
		l_v.put(2005, p_st.qmAttrs.get("CRTIME"));
		return l_v;
	}

	void doInquireQueue(MQQueue p_q, int[] p_sel, int[] p_ints, byte[] p_chars) throws MQException
	{
		checkHandle(p_q);
		if ((p_q.m_openOptions & OO_INQUIRE) == 0)
			throw new MQException(CC_FAILED, RC_NOT_OPEN_FOR_INQUIRE, p_q);
		String l_name = p_q.m_createdDynamic ? p_q.m_target : p_q.m_object;
		Map<Integer, Object> l_values = tx(p_tx -> {
			QDef l_q = p_tx.st.queues.get(l_name);
			if (l_q == null)
				throw new MQException(CC_FAILED, RC_Q_DELETED, p_q);
			return queueValues(p_tx.st, l_q);
		});
		Map<Integer, Integer> l_lengths = new HashMap<Integer, Integer>();
		for (Attr l_a : ATTRS)
			if (l_a.str)
				l_lengths.put(l_a.id, l_a.len);
		fillInquire(p_sel, p_ints, p_chars, l_values, l_lengths, p_q);
	}

	/** The values of every attribute that applies to the queue's type, computed ones included. */
	static Map<Integer, Object> queueValues(QMState p_st, QDef p_q)
	{
		Map<Integer, Object> l_v = new LinkedHashMap<Integer, Object>();
		for (Attr l_a : ATTRS)
		{
			if (!l_a.applies(p_q.type))
				continue;
			switch (l_a.id)
			{
			case CA_Q_NAME: l_v.put(l_a.id, p_q.name); break;
			case IA_Q_TYPE: l_v.put(l_a.id, p_q.type); break;
			case IA_CURRENT_Q_DEPTH: l_v.put(l_a.id, p_q.msgs.size()); break;
			case IA_OPEN_INPUT_COUNT:
			case IA_OPEN_OUTPUT_COUNT:
			{
				int l_n = 0;
				for (Handle l_h : p_st.handles.values())
					if (l_h.queue.equals(p_q.name) && (l_h.options & (l_a.id == IA_OPEN_INPUT_COUNT ? OO_INPUT : OO_OUTPUT)) != 0)
						l_n++;
				l_v.put(l_a.id, l_n);
				break;
			}
			default:
				l_v.put(l_a.id, l_a.str ? p_q.str(l_a.id) : (Object)Integer.valueOf(p_q.num(l_a.id)));
			}
		}
		return l_v;
	}

	private void fillInquire(int[] p_sel, int[] p_ints, byte[] p_chars, Map<Integer, Object> p_values,
		Map<Integer, Integer> p_lengths, Object p_source) throws MQException
	{
		int l_ni = 0, l_nc = 0, l_reason = RC_NONE;
		for (int l_s : p_sel)
		{
			boolean l_char = l_s >= 2001 && l_s <= 4000;
			Object l_val = p_values.get(l_s);
			if (l_val == null && !(l_char ? p_lengths.containsKey(l_s) || QMGR_CHAR_LENGTHS.containsKey(l_s) : ATTR_BY_ID.containsKey(l_s)))
				throw new MQException(CC_FAILED, RC_SELECTOR_ERROR, p_source);
			if (l_val == null)
				l_reason = RC_SELECTOR_NOT_FOR_TYPE;
			if (!l_char)
			{
				if (p_ints == null || l_ni >= p_ints.length)
					throw new MQException(CC_FAILED, RC_INT_ATTR_COUNT_TOO_SMALL, p_source);
				p_ints[l_ni++] = l_val == null ? -1 : ((Integer)l_val).intValue();	// MQIAV_NOT_APPLICABLE
			}
			else
			{
				Integer l_len = p_lengths.containsKey(l_s) ? p_lengths.get(l_s) : QMGR_CHAR_LENGTHS.get(l_s);
				byte[] l_b;
				try { l_b = encode(pad(l_val == null ? "" : String.valueOf(l_val), l_len), m_ccsid); }
				catch (IOException e) { throw new MQException(CC_FAILED, RC_RESOURCE_PROBLEM, p_source); }
				if (p_chars == null || l_nc + l_b.length > p_chars.length)
					throw new MQException(CC_WARNING, RC_CHAR_ATTRS_TOO_SHORT, p_source);
				System.arraycopy(l_b, 0, p_chars, l_nc, Math.min(l_b.length, l_len));
				l_nc += l_len;
			}
		}
		if (l_reason != RC_NONE)
			throw new MQException(CC_WARNING, l_reason, p_source);
	}

	// ---------------------------------------------------------------- queue attributes

	static final int T_L = 1, T_M = 2, T_A = 4, T_R = 8, T_ALL = 15;

	/** One queue attribute: PCF/MQI id, MQSC keyword, kind, length, types it applies to, default, MQSC words. */
	static final class Attr
	{
		final int id, len, types;
		final String kw;
		final boolean str, readOnly, bare;
		final Object def;
		final Map<Integer, String> words = new LinkedHashMap<Integer, String>();

		Attr(int p_id, String p_kw, int p_types, Object p_def, String p_words, boolean p_readOnly)
		{
			id = p_id; kw = p_kw; types = p_types; def = p_def; readOnly = p_readOnly;
			str = p_def instanceof String;
			len = !str ? 4 : (p_id == 2013 || p_id == 2023) ? 64 : (p_id == 2004 || p_id == 2027) ? 12
				: (p_id == 2005 || p_id == 2028) ? 8 : 48;
			bare = p_words != null && p_words.startsWith("!");
			if (p_words != null)
				for (String l_w : (bare ? p_words.substring(1) : p_words).split(","))
				{
					String[] l_p = l_w.split("=");
					words.put(Integer.valueOf(l_p[0]), l_p[1]);
				}
		}

		boolean applies(int p_type)
		{
			int l_bit = p_type == QT_LOCAL ? T_L : p_type == QT_MODEL ? T_M : p_type == QT_ALIAS ? T_A : p_type == QT_REMOTE ? T_R : 0;
			return (types & l_bit) != 0;
		}

		/** Settable by a create for the given type (the definition type only on a model). */
		boolean settable(int p_type)
		{
			return applies(p_type) && !readOnly && (id != IA_DEFINITION_TYPE || p_type == QT_MODEL);
		}
	}

	static Attr attr(int p_id, String p_kw, int p_types, Object p_def, String p_words)
	{
		return new Attr(p_id, p_kw, p_types, p_def, p_words, false);
	}

	static Attr fixed(int p_id, String p_kw, int p_types, Object p_def, String p_words)
	{
		return new Attr(p_id, p_kw, p_types, p_def, p_words, true);
	}

	/** Queue attributes in the order they are displayed; words starting with "!" are bare MQSC keywords. */
	static final Attr[] ATTRS = {
		fixed(2016, "QUEUE", T_ALL, "", null),
		fixed(20, "TYPE", T_ALL, 1, "1=QLOCAL,2=QMODEL,3=QALIAS,6=QREMOTE"),
		attr(2013, "DESCR", T_ALL, "", null),
		attr(10, "PUT", T_ALL, 0, "0=ENABLED,1=DISABLED"),
		attr(6, "DEFPRTY", T_ALL, 0, null),
		attr(5, "DEFPSIST", T_ALL, 0, "0=NO,1=YES"),
		attr(9, "GET", T_L | T_M | T_A, 0, "0=ENABLED,1=DISABLED"),
		attr(2002, "TARGQ", T_A, "", null),
		attr(2018, "RNAME", T_R, "", null),
		attr(2017, "RQMNAME", T_R, "", null),
		attr(2024, "XMITQ", T_R, "", null),
		attr(15, "MAXDEPTH", T_L | T_M, 5000, null),
		attr(13, "MAXMSGL", T_L | T_M, 4194304, null),
		attr(23, "SHARE", T_L | T_M, 1, "!0=NOSHARE,1=SHARE"),
		attr(4, "DEFSOPT", T_L | T_M, 2, "4=EXCL,2=SHARED"),
		attr(16, "MSGDLVSQ", T_L | T_M, 0, "0=PRIORITY,1=FIFO"),
		attr(8, "HARDENBO", T_L | T_M, 0, "!0=NOHARDENBO,1=HARDENBO"),
		attr(21, "RETINTVL", T_L | T_M, 999999999, null),
		attr(22, "BOTHRESH", T_L | T_M, 0, null),
		attr(2019, "BOQNAME", T_L | T_M, "", null),
		attr(7, "DEFTYPE", T_L | T_M, 1, "1=PREDEFINED,2=PERMDYN,3=TEMPDYN"),
		attr(12, "USAGE", T_L | T_M, 0, "0=NORMAL,1=XMITQ"),
		attr(34, "DISTL", T_L | T_M, 0, "0=NO,1=YES"),
		attr(78, "NPMCLASS", T_L | T_M, 0, "0=NORMAL,10=HIGH"),
		attr(24, "TRIGGER", T_L | T_M, 0, "!0=NOTRIGGER,1=TRIGGER"),
		attr(28, "TRIGTYPE", T_L | T_M, 1, "0=NONE,1=FIRST,2=EVERY,3=DEPTH"),
		attr(26, "TRIGMPRI", T_L | T_M, 0, null),
		attr(29, "TRIGDPTH", T_L | T_M, 1, null),
		attr(2023, "TRIGDATA", T_L | T_M, "", null),
		attr(2008, "INITQ", T_L | T_M, "", null),
		attr(2012, "PROCESS", T_L | T_M, "", null),
		attr(40, "QDEPTHHI", T_L | T_M, 80, null),
		attr(41, "QDEPTHLO", T_L | T_M, 20, null),
		attr(42, "QDPMAXEV", T_L | T_M, 1, "0=DISABLED,1=ENABLED"),
		attr(43, "QDPHIEV", T_L | T_M, 0, "0=DISABLED,1=ENABLED"),
		attr(44, "QDPLOEV", T_L | T_M, 0, "0=DISABLED,1=ENABLED"),
		attr(54, "QSVCINT", T_L | T_M, 999999999, null),
		attr(46, "QSVCIEV", T_L | T_M, 0, "0=NONE,1=HIGH,2=OK"),
		attr(45, "SCOPE", T_L | T_A | T_R, 1, "1=QMGR,2=CELL"),
		attr(61, "DEFBIND", T_L | T_A | T_R, 0, "0=OPEN,1=NOTFIXED"),
		attr(2029, "CLUSTER", T_L | T_A | T_R, "", null),
		attr(2030, "CLUSNL", T_L | T_A | T_R, "", null),
		fixed(3, "CURDEPTH", T_L, 0, null),
		fixed(17, "IPPROCS", T_L, 0, null),
		fixed(18, "OPPROCS", T_L, 0, null),
		fixed(2004, "CRDATE", T_L, "", null),
		fixed(2005, "CRTIME", T_L, "", null),
		fixed(2027, "ALTDATE", T_ALL, "", null),
		fixed(2028, "ALTTIME", T_ALL, "", null),
	};
	static final Map<Integer, Attr> ATTR_BY_ID = new HashMap<Integer, Attr>();
	static final Map<String, Attr> ATTR_BY_KW = new HashMap<String, Attr>();
	static
	{
		for (Attr l_a : ATTRS)
		{
			ATTR_BY_ID.put(l_a.id, l_a);
			ATTR_BY_KW.put(l_a.kw, l_a);
		}
	}

	static boolean validName(String p_name)
	{
		return p_name.length() > 0 && p_name.length() <= 48 && p_name.matches("[A-Za-z0-9._/%]+");
	}

	static void stamp(QDef p_q, boolean p_created)
	{
		Date l_now = new Date();
		String l_date = new SimpleDateFormat("yyyy-MM-dd").format(l_now), l_time = new SimpleDateFormat("HH.mm.ss").format(l_now);
		if (p_created)
		{
			p_q.a.put(2004, l_date);
			p_q.a.put(2005, l_time);
		}
		p_q.a.put(2027, l_date);
		p_q.a.put(2028, l_time);
	}

	// ---------------------------------------------------------------- persistent state

	static final class QMState implements Serializable
	{
		private static final long serialVersionUID = 1L;
		long created = System.currentTimeMillis();
		long counter;
		TreeMap<String, QDef> queues = new TreeMap<String, QDef>();
		HashMap<String, Long> conns = new HashMap<String, Long>();
		HashMap<Long, Handle> handles = new HashMap<Long, Handle>();
		HashMap<String, Object> qmAttrs = new HashMap<String, Object>();

		/** The default objects of a new queue manager, and those its platform needs. */
		void ensureObjects(String p_qm, int p_platform)
		{
			if (!qmAttrs.containsKey("DEADQ"))
			{
				qmAttrs.put("DEADQ", "SYSTEM.DEAD.LETTER.QUEUE");
				qmAttrs.put("DEFXMITQ", "");
				qmAttrs.put("DESCR", "");
				// Set once, when the queue manager's attributes are first made, and never changed
				// after that, because no command here alters the queue manager object. On a real
				// queue manager MAXMSGL can be changed.
				qmAttrs.put("MAXMSGL", 4194304);
				Date l_now = new Date(created);
				qmAttrs.put("CRDATE", new SimpleDateFormat("yyyy-MM-dd").format(l_now));
				qmAttrs.put("CRTIME", new SimpleDateFormat("HH.mm.ss").format(l_now));
			}
			define("SYSTEM.DEFAULT.LOCAL.QUEUE", QT_LOCAL, null);
			define("SYSTEM.DEFAULT.MODEL.QUEUE", QT_MODEL, null).a.put(IA_DEFINITION_TYPE, QDT_TEMPORARY_DYNAMIC);
			define("SYSTEM.DEFAULT.ALIAS.QUEUE", QT_ALIAS, null);
			define("SYSTEM.DEFAULT.REMOTE.QUEUE", QT_REMOTE, null);
			define("SYSTEM.DEAD.LETTER.QUEUE", QT_LOCAL, "Dead-letter queue");
			define("SYSTEM.COMMAND.REPLY.MODEL", QT_MODEL, "Command reply model queue").a.put(IA_DEFINITION_TYPE, QDT_TEMPORARY_DYNAMIC);
			define(commandQueueName(p_platform), QT_LOCAL, "Command input queue");
		}

		private QDef define(String p_name, int p_type, String p_descr)
		{
			QDef l_q = queues.get(p_name);
			if (l_q == null)
			{
				l_q = new QDef(p_name, p_type);
				if (p_descr != null)
					l_q.a.put(2013, p_descr);
				stamp(l_q, true);
				queues.put(p_name, l_q);
			}
			return l_q;
		}

		/** A new 24-byte message, correlation or group id: "AMQ " (or "CSQ "), the queue manager name, a unique part. */
		byte[] newId(String p_prefix, int p_platform, String p_qm)
		{
			byte[] l_id = new byte[24];
			byte[] l_head = ((p_platform == PL_MVS ? "CSQ " : p_prefix) + pad(p_qm, 12).substring(0, 12))
				.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
			System.arraycopy(l_head, 0, l_id, 0, 16);
			long l_unique = (created << 20) + (++counter);
			for (int i = 0; i < 8; i++)
				l_id[16 + i] = (byte)(l_unique >>> (8 * (7 - i)));
			return l_id;
		}
	}

	static final class QDef implements Serializable
	{
		private static final long serialVersionUID = 1L;
		final String name;
		final int type;
		HashMap<Integer, Object> a = new HashMap<Integer, Object>();
		ArrayList<Msg> msgs = new ArrayList<Msg>();
		String ownerConn;
		long ownerHandle;

		QDef(String p_name, int p_type)
		{
			name = p_name;
			type = p_type;
		}

		int num(int p_id)
		{
			Object l_v = a.get(p_id);
			if (l_v instanceof Integer)
				return ((Integer)l_v).intValue();
			Attr l_a = ATTR_BY_ID.get(p_id);
			return l_a != null && l_a.def instanceof Integer ? ((Integer)l_a.def).intValue() : 0;
		}

		String str(int p_id)
		{
			Object l_v = a.get(p_id);
			return l_v instanceof String ? (String)l_v : "";
		}
	}

	static final class Handle implements Serializable
	{
		private static final long serialVersionUID = 1L;
		long id;
		String conn, queue;
		int options;
		boolean exclusive;
	}

	/** A message: every MQMD field, the data, and the queue manager's bookkeeping. */
	static final class Msg implements Serializable, Cloneable
	{
		private static final long serialVersionUID = 1L;
		int report, msgType, expiry, feedback, encoding, ccsid, priority, persistence, backoutCount;
		String format = "", replyToQ = "", replyToQMgr = "", userId = "", applIdentityData = "", putApplName = "", applOriginData = "";
		byte[] msgId = new byte[24], correlId = new byte[24], groupId = new byte[24], accountingToken = new byte[32];
		int putApplType, seqNumber = 1, offset, msgFlags, originalLength = -1;
		long putMillis = -1;
		byte[] data = new byte[0];
		long arrival, expiresAt;
		String putUow, getUow;

		static Msg from(MQMessage p_msg) throws MQException
		{
			Msg l_m = new Msg();
			l_m.report = p_msg.report;
			l_m.msgType = p_msg.messageType;
			l_m.expiry = p_msg.expiry;
			l_m.feedback = p_msg.feedback;
			l_m.encoding = p_msg.encoding;
			l_m.ccsid = p_msg.characterSet;
			l_m.format = trimRight(p_msg.format);
			l_m.priority = p_msg.priority;
			l_m.persistence = p_msg.persistence;
			l_m.msgId = fix(p_msg.messageId, 24);
			l_m.correlId = fix(p_msg.correlationId, 24);
			l_m.backoutCount = p_msg.backoutCount;
			l_m.replyToQ = trimRight(p_msg.replyToQueueName);
			l_m.replyToQMgr = trimRight(p_msg.replyToQueueManagerName);
			l_m.userId = trimRight(p_msg.userId);
			l_m.accountingToken = fix(p_msg.accountingToken, 32);
			l_m.applIdentityData = trimRight(p_msg.applicationIdData);
			l_m.putApplType = p_msg.putApplicationType;
			l_m.putApplName = trimRight(p_msg.putApplicationName);
			l_m.putMillis = p_msg.putDateTime == null ? -1 : p_msg.putDateTime.getTimeInMillis();
			l_m.applOriginData = trimRight(p_msg.applicationOriginData);
			l_m.groupId = fix(p_msg.groupId, 24);
			l_m.seqNumber = p_msg.messageSequenceNumber;
			l_m.offset = p_msg.offset;
			l_m.msgFlags = p_msg.messageFlags;
			l_m.originalLength = p_msg.originalLength;
			try
			{
				int l_pos = p_msg.getDataOffset();
				l_m.data = bytesOf(p_msg);
				p_msg.seek(l_pos);
			}
			catch (IOException e)
			{
				throw new MQException(CC_FAILED, RC_RESOURCE_PROBLEM, p_msg);
			}
			return l_m;
		}

		Msg copy()
		{
			try
			{
				return (Msg)clone();
			}
			catch (CloneNotSupportedException e)
			{
				throw new IllegalStateException(e);
			}
		}
	}

	/** What one operation sees: the state, whether it changed it, and the connection doing it. */
	static final class Tx
	{
		QMState st;
		boolean dirty;
		boolean exclusive;
		MQQueueManager qmgr;
	}

	interface Op<T>
	{
		T run(Tx p_tx) throws MQException;
	}

	/**
	 * One queue manager's folder. run() holds the file lock of qmgr.lock (and a lock for the threads
	 * of this process) for one operation, rereads state.ser when its file changed, and writes it
	 * back when the operation changed it. A failing operation leaves the files unchanged.
	 */
	static final class Store
	{
		private static final Map<String, Store> s_stores = new HashMap<String, Store>();
		private final File m_dir, m_state, m_lock;
		private final ReentrantLock m_threads = new ReentrantLock();
		private QMState m_cached;
		private Object m_cachedKey;

		private Store(File p_dir)
		{
			m_dir = p_dir;
			m_state = new File(p_dir, "state.ser");
			m_lock = new File(p_dir, "qmgr.lock");
		}

		static synchronized Store of(String p_qm)
		{
			File l_root = new File(System.getProperty("kxy.mq.dir", System.getProperty("java.io.tmpdir") + File.separator + "kxy-mq"));
			File l_dir = new File(l_root, p_qm.replace('/', '_'));
			String l_key = l_dir.getAbsolutePath();
			Store l_s = s_stores.get(l_key);
			if (l_s == null)
				s_stores.put(l_key, l_s = new Store(l_dir));
			return l_s;
		}

		<T> T run(Op<T> p_op, MQQueueManager p_qmgr) throws MQException
		{
			m_threads.lock();
			try
			{
				m_dir.mkdirs();
				try (RandomAccessFile l_raf = new RandomAccessFile(m_lock, "rw"); FileChannel l_ch = l_raf.getChannel(); FileLock l_fl = l_ch.lock())
				{
					Tx l_tx = new Tx();
					l_tx.st = load();
					l_tx.qmgr = p_qmgr;
					dropDeadConnections(l_tx);
					T l_result;
					try
					{
						l_result = p_op.run(l_tx);
					}
					catch (MQException | RuntimeException e)
					{
						m_cached = null;	// drop what the failed operation may have changed
						throw e;
					}
					if (l_tx.dirty)
						save(l_tx.st);
					return l_result;
				}
			}
			catch (IOException | ClassNotFoundException e)
			{
				m_cached = null;
				throw new MQException(CC_FAILED, RC_RESOURCE_PROBLEM, e);
			}
			finally
			{
				m_threads.unlock();
			}
		}

		private QMState load() throws IOException, ClassNotFoundException
		{
			if (!m_state.exists())
			{
				m_cached = new QMState();
				m_cachedKey = null;
				return m_cached;
			}
			BasicFileAttributes l_attrs = Files.readAttributes(m_state.toPath(), BasicFileAttributes.class);
			Object l_key = Arrays.asList(l_attrs.fileKey(), l_attrs.lastModifiedTime(), l_attrs.size());
			if (m_cached != null && l_key.equals(m_cachedKey))
				return m_cached;
			try (ObjectInputStream l_in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(m_state))))
			{
				m_cached = (QMState)l_in.readObject();
			}
			catch (java.io.InvalidClassException | java.io.StreamCorruptedException | ClassCastException e)
			{
				// Written by another version of this class: kept aside, and the queue manager starts anew.
				Files.move(m_state.toPath(), new File(m_dir, "state.ser." + System.currentTimeMillis() + ".unreadable").toPath());
				m_cached = new QMState();
				m_cachedKey = null;
				return m_cached;
			}
			m_cachedKey = l_key;
			return m_cached;
		}

		private void save(QMState p_st) throws IOException
		{
			File l_tmp = new File(m_dir, "state.tmp");
			try (ObjectOutputStream l_out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(l_tmp))))
			{
				l_out.writeObject(p_st);
			}
			Files.move(l_tmp.toPath(), m_state.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			BasicFileAttributes l_attrs = Files.readAttributes(m_state.toPath(), BasicFileAttributes.class);
			m_cached = p_st;
			m_cachedKey = Arrays.asList(l_attrs.fileKey(), l_attrs.lastModifiedTime(), l_attrs.size());
		}
	}

	// ---------------------------------------------------------------- the command server

	/**
	 * Takes each request from the command input queue and answers it: PCF (format MQADMIN) with
	 * one or more PCF replies, and on MVS MQSC text (format MQSTR) with the z/OS reply set (a
	 * CSQN205I count message, data messages, a completion message). Replies go to the request's
	 * reply-to queue with the correlation id MQ gives (the request's message id unless it asked
	 * to pass its correlation id).
	 */
	static final class CommandServer
	{
		final MQQueueManager m_qm;
		final Tx m_tx;
		final QMState m_st;

		CommandServer(MQQueueManager p_qm, Tx p_tx)
		{
			m_qm = p_qm;
			m_tx = p_tx;
			m_st = p_tx.st;
		}

		void run() throws MQException
		{
			QDef l_cmdq = m_st.queues.get(commandQueueName(m_qm.m_platform));
			while (l_cmdq != null)
			{
				Msg l_req = null;
				for (Msg l_m : l_cmdq.msgs)
					if (l_m.putUow == null && l_m.getUow == null && (l_req == null || l_m.priority > l_req.priority))
						l_req = l_m;
				if (l_req == null)
					break;
				l_cmdq.msgs.remove(l_req);
				m_tx.dirty = true;
				List<Msg> l_replies;
				try
				{
					if (FMT_ADMIN.equals(pad(l_req.format, 8)))
						l_replies = pcf(l_req);
					else if (m_qm.m_platform == PL_MVS && FMT_STRING.equals(pad(l_req.format, 8)))
						l_replies = mqsc(l_req);
					else
						l_replies = Collections.singletonList(pcfReply(l_req, 0, 1, true, CC_FAILED, RCCF_MD_FORMAT_ERROR, null));
				}
				catch (IOException | com.ibm.mq.headers.MQDataException | RuntimeException e)
				{
					l_replies = Collections.singletonList(pcfReply(l_req, 0, 1, true, CC_FAILED, RCCF_STRUCTURE_ERROR, null));
				}
				if (l_req.msgType != 1)		// only requests get replies
					continue;
				for (Msg l_r : l_replies)
					deliver(l_req, l_r);
				l_cmdq = m_st.queues.get(commandQueueName(m_qm.m_platform));
			}
		}

		static final int RCCF_STRUCTURE_ERROR = 3013;

		/** Puts a reply on the request's reply-to queue, or on the dead-letter queue when that fails. */
		private void deliver(Msg p_req, Msg p_reply) throws MQException
		{
			String l_qm = p_req.replyToQMgr.trim();
			String l_q = p_req.replyToQ.trim();
			int l_reason = RC_NONE;
			QDef l_target = null;
			String l_rq = null, l_rqm = null;
			try
			{
				if (l_q.length() == 0)
					l_reason = RC_UNKNOWN_OBJECT_NAME;
				else if (l_qm.length() > 0 && !l_qm.equals(m_qm.m_qmName))
				{
					l_target = m_st.queues.get(m_qm.xmitQueueFor(m_st, l_qm, ""));
					l_rq = l_q; l_rqm = l_qm;
				}
				else
				{
					QDef l_def = m_st.queues.get(l_q);
					if (l_def != null && l_def.type == QT_ALIAS)
						l_def = m_st.queues.get(l_def.str(2002));
					if (l_def != null && l_def.type == QT_REMOTE)
					{
						String[] l_r = m_qm.remoteTarget(m_st, l_def);
						l_target = m_st.queues.get(l_r[0]); l_rq = l_r[1]; l_rqm = l_r[2];
					}
					else if (l_def != null && l_def.type == QT_LOCAL)
						l_target = l_def;
					else
						l_reason = RC_UNKNOWN_OBJECT_NAME;
				}
			}
			catch (MQException e)
			{
				l_reason = e.reasonCode;
			}
			Msg l_m = p_reply;
			if (l_target != null)
			{
				if (l_rq != null)
					l_m = m_qm.wrapForTransmission(l_m, l_rq, l_rqm);
				if (l_target.num(10) == 1)
					l_reason = RC_PUT_INHIBITED;
				else if (l_m.data.length > l_target.num(13))
					l_reason = RC_MSG_TOO_BIG_FOR_Q;
				else if (l_target.msgs.size() >= l_target.num(15))
					l_reason = RC_Q_FULL;
			}
			if (l_reason == RC_NONE)
			{
				add(l_target, l_m);
				return;
			}
			// Undeliverable: to the dead-letter queue with a dead-letter header.
			QDef l_dlq = m_st.queues.get(String.valueOf(m_st.qmAttrs.get("DEADQ")).trim());
			if (l_dlq == null || l_dlq.type != QT_LOCAL)
				return;
			try
			{
				MQDLH l_dlh = new MQDLH();
				l_dlh.setReason(l_reason);
				l_dlh.setDestQName(l_q);
				l_dlh.setDestQMgrName(l_qm.length() > 0 ? l_qm : m_qm.m_qmName);
				l_dlh.setEncoding(p_reply.encoding);
				l_dlh.setCodedCharSetId(p_reply.ccsid);
				l_dlh.setFormat(p_reply.format);
				l_dlh.setPutApplType(AT_QMGR);
				l_dlh.setPutApplName(m_qm.m_qmName);
				Date l_now = new Date();
				SimpleDateFormat l_d = new SimpleDateFormat("yyyyMMdd"), l_t = new SimpleDateFormat("HHmmss00");
				l_d.setTimeZone(TimeZone.getTimeZone("GMT"));
				l_t.setTimeZone(TimeZone.getTimeZone("GMT"));
				l_dlh.setPutDate(l_d.format(l_now));
				l_dlh.setPutTime(l_t.format(l_now));
				MQMessage l_out = new MQMessage();
				l_out.encoding = 273;
				l_out.characterSet = m_qm.m_ccsid;
				l_dlh.write(l_out, 273, m_qm.m_ccsid);
				l_out.write(p_reply.data);
				Msg l_dead = p_reply.copy();
				l_dead.data = bytesOf(l_out);
				l_dead.format = FMT_DEAD;
				l_dead.encoding = 273;
				l_dead.ccsid = m_qm.m_ccsid;
				add(l_dlq, l_dead);
			}
			catch (IOException e)
			{
				// the reply is lost, as when the dead-letter queue cannot take it
			}
		}

		private void add(QDef p_q, Msg p_m)
		{
			p_m.arrival = ++m_st.counter;
			p_q.msgs.add(p_m);
			m_tx.dirty = true;
		}

		/** A reply descriptor for a request, as the command server puts it. */
		private Msg replyTo(Msg p_req, String p_format, byte[] p_data)
		{
			Msg l_r = new Msg();
			l_r.msgType = MT_REPLY;
			l_r.expiry = -1;
			l_r.encoding = p_req.encoding == 0 ? 273 : p_req.encoding;
			l_r.ccsid = m_qm.m_ccsid;
			l_r.format = p_format;
			l_r.priority = p_req.priority < 0 ? 0 : p_req.priority;
			l_r.persistence = p_req.persistence == 1 ? 1 : 0;
			l_r.msgId = (p_req.report & RO_PASS_MSG_ID) != 0 ? p_req.msgId.clone() : m_st.newId("AMQ ", m_qm.m_platform, m_qm.m_qmName);
			l_r.correlId = (p_req.report & RO_PASS_CORREL_ID) != 0 ? p_req.correlId.clone() : p_req.msgId.clone();
			l_r.userId = p_req.userId;
			l_r.accountingToken = p_req.accountingToken.clone();
			l_r.putApplType = AT_QMGR;
			l_r.putApplName = m_qm.m_qmName;
			l_r.putMillis = System.currentTimeMillis();
			l_r.data = p_data;
			return l_r;
		}

		private Msg pcfReply(Msg p_req, int p_cmd, int p_seq, boolean p_last, int p_cc, int p_reason, List<PCFParameter> p_params)
			throws MQException
		{
			try
			{
				PCFMessage l_pcf = new PCFMessage(CFT_RESPONSE, p_cmd, p_seq, p_last);
				if (p_params != null)
					for (PCFParameter l_p : p_params)
						l_pcf.addParameter(l_p);
				MQCFH l_h = l_pcf.getHeader();
				l_h.setCompCode(p_cc);
				l_h.setReason(p_reason);
				MQMessage l_out = new MQMessage();
				l_out.encoding = p_req.encoding == 0 ? 273 : p_req.encoding;
				l_out.characterSet = m_qm.m_ccsid;
				l_pcf.write(l_out, l_out.encoding, m_qm.m_ccsid);
				return replyTo(p_req, FMT_ADMIN, bytesOf(l_out));
			}
			catch (IOException e)
			{
				throw new MQException(CC_FAILED, RC_RESOURCE_PROBLEM, e);
			}
		}

		private MQCFST cfst(int p_id, String p_value, int p_len)
		{
			MQCFST l_s = new MQCFST(p_id, pad(p_value, p_len));
			l_s.setCodedCharSetId(m_qm.m_ccsid);
			return l_s;
		}

		/** One PCF request: parsed with the jar's PCFMessage, answered with PCF replies. */
		private List<Msg> pcf(Msg p_req) throws IOException, com.ibm.mq.headers.MQDataException, MQException
		{
			MQMessage l_in = new MQMessage();
			l_in.encoding = p_req.encoding;
			l_in.characterSet = p_req.ccsid;
			l_in.write(p_req.data);
			l_in.seek(0);
			PCFMessage l_pcf = new PCFMessage(l_in);
			int l_cmd = l_pcf.getCommand();
			List<Msg> l_out = new ArrayList<Msg>();
			if (l_pcf.getType() != CFT_COMMAND && l_pcf.getType() != CFT_COMMAND_XR)
			{
				l_out.add(pcfReply(p_req, l_cmd, 1, true, CC_FAILED, RCCF_CFH_TYPE_ERROR, null));
				return l_out;
			}
			if (denied(p_req.userId, m_qm.m_qmName))
			{
				l_out.add(pcfReply(p_req, l_cmd, 1, true, CC_FAILED, RC_NOT_AUTHORIZED, null));
				return l_out;
			}
			// Parameters by id; strings trimmed of their padding.
			Map<Integer, Object> l_parms = new LinkedHashMap<Integer, Object>();
			for (Enumeration l_e = l_pcf.getParameters(); l_e.hasMoreElements();)
			{
				PCFParameter l_p = (PCFParameter)l_e.nextElement();
				Object l_v = l_p.getValue();
				l_parms.put(l_p.getParameter(), l_v instanceof String ? trimRight((String)l_v) : l_v);
			}
			switch (l_cmd)
			{
			case CMD_INQUIRE_Q_NAMES: return inquireNames(p_req, l_parms);
			case CMD_INQUIRE_Q: return inquireQueues(p_req, l_parms);
			case CMD_CREATE_Q:
			case CMD_DELETE_Q:
			case CMD_CLEAR_Q:
			{
				int[] l_rc = change(l_cmd, l_parms);
				l_out.add(pcfReply(p_req, l_cmd, 1, true, l_rc[0] == RC_NONE ? CC_OK : CC_FAILED, l_rc[0], null));
				return l_out;
			}
			// Any command other than the five handled above gets MQRCCF_CFH_COMMAND_ERROR here,
			// whereas a real command server also carries out commands for the queue manager,
			// channels and other objects.
			default:
				l_out.add(pcfReply(p_req, l_cmd, 1, true, CC_FAILED, RCCF_CFH_COMMAND_ERROR, null));
				return l_out;
			}
		}

		/** Queues matching a name (a trailing * is generic) and a type (MQQT_ALL for all), by name. */
		private List<QDef> select(String p_name, int p_type)
		{
			List<QDef> l_out = new ArrayList<QDef>();
			boolean l_generic = p_name.endsWith("*");
			String l_prefix = l_generic ? p_name.substring(0, p_name.length() - 1) : p_name;
			for (QDef l_q : m_st.queues.values())
				if ((l_generic ? l_q.name.startsWith(l_prefix) : l_q.name.equals(p_name)) && (p_type == QT_ALL || l_q.type == p_type))
					l_out.add(l_q);
			return l_out;
		}

		private int typeParm(Map<Integer, Object> p_parms)
		{
			Object l_t = p_parms.get(IA_Q_TYPE);
			return l_t instanceof Integer ? ((Integer)l_t).intValue() : QT_ALL;
		}

		private List<Msg> inquireNames(Msg p_req, Map<Integer, Object> p_parms) throws MQException
		{
			Object l_name = p_parms.get(CA_Q_NAME);
			if (!(l_name instanceof String))
				return Collections.singletonList(pcfReply(p_req, CMD_INQUIRE_Q_NAMES, 1, true, CC_FAILED, RCCF_PARM_MISSING, null));
			List<QDef> l_qs = select((String)l_name, typeParm(p_parms));
			String[] l_names = new String[l_qs.size()];
			int[] l_types = new int[l_qs.size()];
			for (int i = 0; i < l_names.length; i++)
			{
				l_names[i] = pad(l_qs.get(i).name, 48);
				l_types[i] = l_qs.get(i).type;
			}
			MQCFSL l_list = new MQCFSL(CACF_Q_NAMES, l_names);
			l_list.setCodedCharSetId(m_qm.m_ccsid);
			List<PCFParameter> l_p = new ArrayList<PCFParameter>();
			l_p.add(l_list);
			l_p.add(new MQCFIL(IACF_Q_TYPES, l_types));
			return Collections.singletonList(pcfReply(p_req, CMD_INQUIRE_Q_NAMES, 1, true, CC_OK, RC_NONE, l_p));
		}

		private List<Msg> inquireQueues(Msg p_req, Map<Integer, Object> p_parms) throws MQException
		{
			Object l_name = p_parms.get(CA_Q_NAME);
			if (!(l_name instanceof String))
				return Collections.singletonList(pcfReply(p_req, CMD_INQUIRE_Q, 1, true, CC_FAILED, RCCF_PARM_MISSING, null));
			for (Integer l_id : p_parms.keySet())
				if (l_id != CA_Q_NAME && l_id != IA_Q_TYPE && l_id != IACF_Q_ATTRS)
					return Collections.singletonList(pcfReply(p_req, CMD_INQUIRE_Q, 1, true, CC_FAILED,
						p_parms.get(l_id) instanceof String ? RCCF_CFST_PARM_ID_ERROR : RCCF_CFIN_PARM_ID_ERROR, null));
			List<Integer> l_wanted = null;
			Object l_attrs = p_parms.get(IACF_Q_ATTRS);
			if (l_attrs instanceof int[])
			{
				l_wanted = new ArrayList<Integer>();
				for (int l_a : (int[])l_attrs)
					l_wanted.add(l_a);
				if (l_wanted.contains(IACF_ALL))
					l_wanted = null;
			}
			List<QDef> l_qs = select((String)l_name, typeParm(p_parms));
			List<Msg> l_out = new ArrayList<Msg>();
			if (l_qs.isEmpty())
			{
				l_out.add(pcfReply(p_req, CMD_INQUIRE_Q, 1, true, CC_FAILED, RC_UNKNOWN_OBJECT_NAME, null));
				return l_out;
			}
			for (int i = 0; i < l_qs.size(); i++)
			{
				List<PCFParameter> l_p = new ArrayList<PCFParameter>();
				for (Map.Entry<Integer, Object> l_e : queueValues(m_st, l_qs.get(i)).entrySet())
				{
					int l_id = l_e.getKey();
					if (l_wanted != null && l_id != CA_Q_NAME && l_id != IA_Q_TYPE && !l_wanted.contains(l_id))
						continue;
					Attr l_a = ATTR_BY_ID.get(l_id);
					l_p.add(l_a.str ? cfst(l_id, (String)l_e.getValue(), l_a.len) : new MQCFIN(l_id, ((Integer)l_e.getValue()).intValue()));
				}
				l_out.add(pcfReply(p_req, CMD_INQUIRE_Q, i + 1, i == l_qs.size() - 1, CC_OK, RC_NONE, l_p));
			}
			return l_out;
		}

		/**
		 * Create (with replace), delete (with purge) and clear of one queue. Returns the reason
		 * code, 0 when done.
		 */
		private int[] change(int p_cmd, Map<Integer, Object> p_parms)
		{
			Object l_nameObj = p_parms.get(CA_Q_NAME);
			if (!(l_nameObj instanceof String))
				return new int[] { RCCF_PARM_MISSING };
			String l_name = (String)l_nameObj;
			QDef l_q = m_st.queues.get(l_name);
			Object l_typeObj = p_parms.get(IA_Q_TYPE);
			int l_type = l_typeObj instanceof Integer ? ((Integer)l_typeObj).intValue() : 0;
			if (p_cmd == CMD_CREATE_Q)
			{
				if (l_type != QT_LOCAL && l_type != QT_MODEL && l_type != QT_ALIAS && l_type != QT_REMOTE)
					return new int[] { l_typeObj == null ? RCCF_PARM_MISSING : RCCF_PARM_VALUE_ERROR };
				if (!validName(l_name))
					return new int[] { RCCF_OBJECT_NAME_ERROR };
				boolean l_replace = Integer.valueOf(1).equals(p_parms.get(IACF_REPLACE));
				if (l_q != null && !l_replace)
					return new int[] { RCCF_OBJECT_ALREADY_EXISTS };
				if (l_q != null && l_q.type != l_type)
					return new int[] { RCCF_OBJECT_WRONG_TYPE };
				Map<Integer, Object> l_set = new HashMap<Integer, Object>();
				for (Map.Entry<Integer, Object> l_e : p_parms.entrySet())
				{
					int l_id = l_e.getKey();
					if (l_id == CA_Q_NAME || l_id == IA_Q_TYPE || l_id == IACF_REPLACE)
						continue;
					Attr l_a = ATTR_BY_ID.get(l_id);
					Object l_v = l_e.getValue();
					if (l_a == null || !l_a.settable(l_type) || l_a.str != (l_v instanceof String))
						return new int[] { l_v instanceof String ? RCCF_CFST_PARM_ID_ERROR : RCCF_CFIN_PARM_ID_ERROR };
					int l_rc = checkValue(l_a, l_v);
					if (l_rc != RC_NONE)
						return new int[] { l_rc };
					l_set.put(l_id, l_v);
				}
				defineQueue(l_name, l_type, l_q, l_set);
				return new int[] { RC_NONE };
			}
			if (l_q == null)
				return new int[] { RC_UNKNOWN_OBJECT_NAME };
			if (l_typeObj != null && l_type != QT_ALL && l_type != l_q.type)
				return new int[] { p_cmd == CMD_CLEAR_Q ? RCCF_Q_WRONG_TYPE : RCCF_OBJECT_WRONG_TYPE };
			if (p_cmd == CMD_CLEAR_Q && l_q.type != QT_LOCAL)
				return new int[] { RCCF_Q_WRONG_TYPE };
			int l_rc = inUse(l_q, p_cmd);
			if (l_rc != RC_NONE)
				return new int[] { l_rc };
			if (p_cmd == CMD_CLEAR_Q)
				l_q.msgs.clear();
			else
			{
				boolean l_purge = Integer.valueOf(1).equals(p_parms.get(IACF_PURGE));
				if (!l_q.msgs.isEmpty() && !l_purge)
					return new int[] { RC_Q_NOT_EMPTY };
				dropQueue(m_st, l_name);
			}
			m_tx.dirty = true;
			return new int[] { RC_NONE };
		}

		/**
		 * A local queue cannot be deleted or cleared while it is open (delete: MQRCCF_OBJECT_OPEN,
		 * clear: MQRC_OBJECT_IN_USE) or holds uncommitted messages (MQRC_Q_NOT_EMPTY).
		 */
		private int inUse(QDef p_q, int p_cmd)
		{
			if (p_q.type != QT_LOCAL)
				return RC_NONE;
			int l_open = p_cmd == CMD_DELETE_Q ? RCCF_OBJECT_OPEN : RC_OBJECT_IN_USE;
			if (p_q.name.equals(commandQueueName(m_qm.m_platform)))
				return l_open;	// the command server holds it open
			for (Handle l_h : m_st.handles.values())
				if (l_h.queue.equals(p_q.name))
					return l_open;
			for (Msg l_m : p_q.msgs)
				if (l_m.putUow != null || l_m.getUow != null)
					return RC_Q_NOT_EMPTY;
			return RC_NONE;
		}

		private int checkValue(Attr p_a, Object p_v)
		{
			if (p_a.str)
				return ((String)p_v).length() > p_a.len ? RCCF_CFST_STRING_LENGTH_ERR : RC_NONE;
			int l_v = ((Integer)p_v).intValue();
			if (p_a.words.size() > 0 && !p_a.words.containsKey(l_v))
				return RCCF_PARM_VALUE_ERROR;
			if (p_a.id == 6 && (l_v < 0 || l_v > 9) || l_v < 0 || p_a.id == 13 && l_v > 104857600)
				return RCCF_PARM_VALUE_ERROR;
			return RC_NONE;
		}

		/**
		 * Defines (or redefines) a queue: attributes not given come from the default object of its
		 * type (SYSTEM.DEFAULT.LOCAL.QUEUE ...), as MQ does; a replaced local queue keeps its messages.
		 */
		private void defineQueue(String p_name, int p_type, QDef p_old, Map<Integer, Object> p_set)
		{
			String l_default = p_type == QT_LOCAL ? "SYSTEM.DEFAULT.LOCAL.QUEUE" : p_type == QT_MODEL ? "SYSTEM.DEFAULT.MODEL.QUEUE"
				: p_type == QT_ALIAS ? "SYSTEM.DEFAULT.ALIAS.QUEUE" : "SYSTEM.DEFAULT.REMOTE.QUEUE";
			QDef l_like = m_st.queues.get(l_default);
			QDef l_q = new QDef(p_name, p_type);
			for (Attr l_a : ATTRS)
				if (l_a.settable(p_type) && l_like != null && l_like.type == p_type && l_like.a.containsKey(l_a.id))
					l_q.a.put(l_a.id, l_like.a.get(l_a.id));
			if (p_type == QT_MODEL && !p_set.containsKey(IA_DEFINITION_TYPE) && !l_q.a.containsKey(IA_DEFINITION_TYPE))
				l_q.a.put(IA_DEFINITION_TYPE, QDT_TEMPORARY_DYNAMIC);
			l_q.a.putAll(p_set);
			stamp(l_q, true);
			if (p_old != null)
			{
				l_q.msgs = p_old.msgs;
				l_q.ownerConn = p_old.ownerConn;
				l_q.ownerHandle = p_old.ownerHandle;
				l_q.a.put(2004, p_old.a.get(2004));
				l_q.a.put(2005, p_old.a.get(2005));
				if (p_type == QT_LOCAL)
					l_q.a.put(IA_DEFINITION_TYPE, p_old.num(IA_DEFINITION_TYPE));
			}
			m_st.queues.put(p_name, l_q);
			m_tx.dirty = true;
		}

		// ------------------------------------------------------------ MQSC (MVS)

		/** One MQSC text command, answered with the z/OS reply set. */
		private List<Msg> mqsc(Msg p_req) throws IOException, MQException
		{
			String l_text = decode(p_req.data, p_req.ccsid <= 0 ? m_qm.m_ccsid : p_req.ccsid).trim();
			String l_cpf = "!" + m_qm.m_qmName;
			List<String> l_lines = new ArrayList<String>();
			int l_return = 0, l_reason = 0;
			List<String[]> l_t;
			String l_verb = "", l_what = "";
			try
			{
				l_t = mqscTokens(l_text);
				if (l_t.size() < 2)
					throw new IllegalArgumentException("CSQ9003E " + l_cpf + " CSQ9SCNT '" + l_text + "' KEYWORD MISSING");
				l_verb = l_t.get(0)[0];
				l_what = l_t.get(1)[0];
			}
			catch (IllegalArgumentException e)
			{
				l_t = null;
				l_lines.add(e.getMessage());
				l_return = 8;
			}
			String l_csect = "CSQMMSGP";
			if (l_t != null)
			{
				String l_cmd = l_verb.startsWith("DIS") ? "DISPLAY" : l_verb.startsWith("DEF") ? "DEFINE" : l_verb.startsWith("DEL") ? "DELETE" : l_verb;
				int l_type = mqscType(l_what);
				String l_name = l_t.get(1)[1];
				if (denied(p_req.userId, m_qm.m_qmName))
				{
					l_lines.add("CSQ9016E " + l_cpf + " '" + l_cmd + "' command request not authorized");
					l_return = 8; l_reason = RC_NOT_AUTHORIZED;
				}
				else if (l_type < 0 || l_name == null || !l_cmd.equals("DISPLAY") && !l_cmd.equals("DEFINE") && !l_cmd.equals("DELETE") && !l_cmd.equals("CLEAR"))
				{
					l_lines.add("CSQ9002E " + l_cpf + " CSQ9SCNT '" + l_text + "' INVALID COMMAND");
					l_return = 8; l_reason = RCCF_CFH_COMMAND_ERROR;
				}
				else if (l_cmd.equals("DISPLAY"))
				{
					l_csect = "CSQMDRTS";
					int[] l_rc = mqscDisplay(l_t, l_name, l_cpf, l_lines);
					l_return = l_rc[0]; l_reason = l_rc[1];
				}
				else
				{
					int l_rc = mqscChange(l_cmd, l_type, l_name, l_t);
					if (l_rc != RC_NONE)
					{
						String l_obj = mqscTypeWord(l_type == QT_ALL ? typeOf(l_name) : l_type) + "(" + l_name + ")";
						l_lines.add(l_rc == RC_UNKNOWN_OBJECT_NAME ? "CSQM094I " + l_cpf + " " + l_csect + " " + l_obj + " WAS NOT FOUND"
							: l_rc == RCCF_OBJECT_ALREADY_EXISTS ? "CSQM095I " + l_cpf + " " + l_csect + " " + l_obj + " ALREADY EXISTS"
							: l_rc == RC_OBJECT_IN_USE || l_rc == RCCF_OBJECT_OPEN ? "CSQM101I " + l_cpf + " " + l_csect + " " + l_obj + " IS CURRENTLY IN USE"
							: l_rc == RC_Q_NOT_EMPTY ? "CSQM119I " + l_cpf + " " + l_csect + " " + l_obj + " IS NOT EMPTY"
							: "CSQM050I " + l_cpf + " " + l_csect + " " + l_obj + " REJECTED REASON=" + l_rc);
						l_return = 8; l_reason = l_rc;
					}
				}
				l_lines.add((l_return == 0 ? "CSQ9022I " : "CSQ9023E ") + l_cpf + " " + l_csect + " ' " + l_cmd + " " + l_what + "' "
					+ (l_return == 0 ? "NORMAL" : "ABNORMAL") + " COMPLETION");
			}
			else
				l_lines.add("CSQ9023E " + l_cpf + " CSQ9SCNT ' ' ABNORMAL COMPLETION");
			List<Msg> l_out = new ArrayList<Msg>();
			l_lines.add(0, String.format("CSQN205I   COUNT=%8d, RETURN=%08X, REASON=%08X", l_lines.size() + 1, l_return, l_reason));
			for (String l_line : l_lines)
				l_out.add(replyTo(p_req, FMT_STRING, encode(l_line, m_qm.m_ccsid)));
			return l_out;
		}

		private int typeOf(String p_name)
		{
			QDef l_d = m_st.queues.get(p_name);
			return l_d == null ? QT_LOCAL : l_d.type;
		}

		private int mqscType(String p_word)
		{
			switch (p_word)
			{
			case "QL": case "QLOCAL": return QT_LOCAL;
			case "QM": case "QMODEL": return QT_MODEL;
			case "QA": case "QALIAS": return QT_ALIAS;
			case "QR": case "QREMOTE": return QT_REMOTE;
			case "Q": case "QUEUE": return QT_ALL;
			default: return -1;
			}
		}

		private String mqscTypeWord(int p_type)
		{
			return p_type == QT_MODEL ? "QMODEL" : p_type == QT_ALIAS ? "QALIAS" : p_type == QT_REMOTE ? "QREMOTE" : "QLOCAL";
		}

		private int[] mqscDisplay(List<String[]> p_t, String p_name, String p_cpf, List<String> p_lines)
		{
			int l_type = mqscType(p_t.get(1)[0]);
			boolean l_all = false;
			for (int i = 2; i < p_t.size(); i++)
			{
				if (p_t.get(i)[0].equals("ALL"))
					l_all = true;
				else if (p_t.get(i)[0].equals("TYPE") && p_t.get(i)[1] != null)
					l_type = mqscType(p_t.get(i)[1].toUpperCase());
			}
			List<QDef> l_qs = select(p_name, l_type < 0 ? QT_ALL : l_type);
			if (l_qs.isEmpty())
			{
				if (p_name.endsWith("*"))
				{
					p_lines.add("CSQM297I " + p_cpf + " CSQMDRTS NO QUEUE FOUND MATCHING REQUEST CRITERIA");
					return new int[] { 0, 0 };
				}
				p_lines.add("CSQM094I " + p_cpf + " CSQMDRTS QUEUE(" + p_name + ") WAS NOT FOUND");
				return new int[] { 8, RC_UNKNOWN_OBJECT_NAME };
			}
			for (QDef l_q : l_qs)
			{
				StringBuilder l_b = new StringBuilder("CSQM401I " + p_cpf + " QUEUE(" + l_q.name + ") TYPE(" + mqscTypeWord(l_q.type) + ") QSGDISP(QMGR)");
				if (l_all)
					for (Map.Entry<Integer, Object> l_e : queueValues(m_st, l_q).entrySet())
					{
						Attr l_a = ATTR_BY_ID.get(l_e.getKey());
						if (l_a.id == CA_Q_NAME || l_a.id == IA_Q_TYPE)
							continue;
						l_b.append(' ');
						if (l_a.bare)
							l_b.append(l_a.words.get(l_e.getValue()));
						else if (l_a.id == 2013)
							l_b.append("DESCR(").append(pad((String)l_e.getValue(), 64)).append(')');
						else if (l_a.str)
							l_b.append(l_a.kw).append('(').append(((String)l_e.getValue()).trim().length() == 0 ? " " : ((String)l_e.getValue()).trim()).append(')');
						else
						{
							String l_w = l_a.words.get(l_e.getValue());
							l_b.append(l_a.kw).append('(').append(l_w != null ? l_w : String.valueOf(l_e.getValue())).append(')');
						}
					}
				p_lines.add(l_b.toString());
			}
			return new int[] { 0, 0 };
		}

		/** DEFINE, DELETE and CLEAR in MQSC, mapped onto the same changes as their PCF commands. */
		private int mqscChange(String p_cmd, int p_type, String p_name, List<String[]> p_t)
		{
			Map<Integer, Object> l_parms = new LinkedHashMap<Integer, Object>();
			l_parms.put(CA_Q_NAME, p_name);
			if (p_type != QT_ALL)
				l_parms.put(IA_Q_TYPE, p_type);
			for (int i = 2; i < p_t.size(); i++)
			{
				String l_kw = p_t.get(i)[0], l_val = p_t.get(i)[1];
				if (l_kw.equals("REPLACE") || l_kw.equals("NOREPLACE"))
					l_parms.put(IACF_REPLACE, l_kw.equals("REPLACE") ? 1 : 0);
				else if (l_kw.equals("PURGE") || l_kw.equals("NOPURGE"))
					l_parms.put(IACF_PURGE, l_kw.equals("PURGE") ? 1 : 0);
				else if (l_kw.equals("QSGDISP") || l_kw.equals("LIKE"))
					continue;
				else
				{
					Attr l_a = null;
					Object l_v = null;
					for (Attr l_b : ATTRS)
						if (l_b.bare && l_b.words.containsValue(l_kw))
							for (Map.Entry<Integer, String> l_e : l_b.words.entrySet())
								if (l_e.getValue().equals(l_kw))
								{
									l_a = l_b;
									l_v = l_e.getKey();
								}
					if (l_a == null)
					{
						l_a = ATTR_BY_KW.get(l_kw);
						if (l_a == null || l_val == null)
							return RCCF_PARM_VALUE_ERROR;
						if (l_a.str)
							l_v = l_val.trim();
						else if (l_a.words.size() > 0)
						{
							for (Map.Entry<Integer, String> l_e : l_a.words.entrySet())
								if (l_e.getValue().equalsIgnoreCase(l_val.trim()))
									l_v = l_e.getKey();
							if (l_v == null)
								return RCCF_PARM_VALUE_ERROR;
						}
						else
						{
							try { l_v = Integer.valueOf(l_val.trim()); }
							catch (NumberFormatException e) { return RCCF_PARM_VALUE_ERROR; }
						}
					}
					l_parms.put(l_a.id, l_v);
				}
			}
			return change(p_cmd.equals("DEFINE") ? CMD_CREATE_Q : p_cmd.equals("DELETE") ? CMD_DELETE_Q : CMD_CLEAR_Q, l_parms)[0];
		}
	}

	/** MQSC words: KEYWORD or KEYWORD(value); a value may be quoted with '' for a quote inside. */
	static List<String[]> mqscTokens(String p_text)
	{
		List<String[]> l_out = new ArrayList<String[]>();
		int i = 0, n = p_text.length();
		while (i < n)
		{
			char c = p_text.charAt(i);
			if (c == ' ' || c == ',')
			{
				i++;
				continue;
			}
			int l_start = i;
			while (i < n && " ,(".indexOf(p_text.charAt(i)) < 0)
				i++;
			String l_kw = p_text.substring(l_start, i).toUpperCase();
			String l_val = null;
			if (i < n && p_text.charAt(i) == '(')
			{
				i++;
				while (i < n && p_text.charAt(i) == ' ')
					i++;
				StringBuilder l_b = new StringBuilder();
				if (i < n && p_text.charAt(i) == '\'')
				{
					i++;
					while (true)
					{
						if (i >= n)
							throw new IllegalArgumentException("CSQ9006E CSQ9SCNT '" + l_kw + "' QUOTE MISSING");
						char d = p_text.charAt(i++);
						if (d == '\'')
						{
							if (i < n && p_text.charAt(i) == '\'')
							{
								l_b.append('\'');
								i++;
							}
							else
								break;
						}
						else
							l_b.append(d);
					}
					while (i < n && p_text.charAt(i) == ' ')
						i++;
				}
				else
				{
					while (i < n && p_text.charAt(i) != ')')
						l_b.append(p_text.charAt(i++));
					l_val = l_b.toString().trim();
				}
				if (i >= n || p_text.charAt(i) != ')')
					throw new IllegalArgumentException("CSQ9005E CSQ9SCNT '" + l_kw + "' RIGHT PARENTHESIS MISSING");
				i++;
				if (l_val == null)
					l_val = l_b.toString();
			}
			l_out.add(new String[] { l_kw, l_val });
		}
		return l_out;
	}

	// ---------------------------------------------------------------- small helpers

	static String pad(String p_s, int p_len)
	{
		String l_s = p_s == null ? "" : p_s;
		if (l_s.length() >= p_len)
			return l_s.substring(0, p_len);
		StringBuilder l_b = new StringBuilder(l_s);
		while (l_b.length() < p_len)
			l_b.append(' ');
		return l_b.toString();
	}

	static String trimRight(String p_s)
	{
		if (p_s == null)
			return "";
		int l_end = p_s.length();
		while (l_end > 0 && (p_s.charAt(l_end - 1) == ' ' || p_s.charAt(l_end - 1) == '\0'))
			l_end--;
		return p_s.substring(0, l_end);
	}

	static byte[] fix(byte[] p_b, int p_len)
	{
		byte[] l_b = new byte[p_len];
		if (p_b != null)
			System.arraycopy(p_b, 0, l_b, 0, Math.min(p_len, p_b.length));
		return l_b;
	}

	static boolean allZero(byte[] p_b)
	{
		for (byte l_b : p_b)
			if (l_b != 0)
				return false;
		return true;
	}

	static String hex(byte[] p_b)
	{
		StringBuilder l_s = new StringBuilder();
		for (byte l_b : p_b)
			l_s.append(String.format("%02X", l_b));
		return l_s.toString();
	}

	static GregorianCalendar calendar(long p_millis)
	{
		if (p_millis < 0)
			return null;
		GregorianCalendar l_c = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		l_c.setTimeInMillis(p_millis - p_millis % 10);
		return l_c;
	}

	/** The whole data of a message, wherever its cursor stands (the cursor is left at the end). */
	static byte[] bytesOf(MQMessage p_msg) throws IOException
	{
		byte[] l_b = new byte[p_msg.getMessageLength()];
		p_msg.seek(0);
		p_msg.readFully(l_b);
		return l_b;
	}

	/** Text to bytes in a CCSID, as the jar's MQMessage converts it. */
	static byte[] encode(String p_s, int p_ccsid) throws IOException
	{
		MQMessage l_m = new MQMessage();
		l_m.characterSet = p_ccsid;
		l_m.writeString(p_s);
		return bytesOf(l_m);
	}

	static String decode(byte[] p_b, int p_ccsid) throws IOException
	{
		MQMessage l_m = new MQMessage();
		l_m.characterSet = p_ccsid;
		l_m.write(p_b);
		l_m.seek(0);
		return l_m.readStringOfByteLength(p_b.length);
	}
}
