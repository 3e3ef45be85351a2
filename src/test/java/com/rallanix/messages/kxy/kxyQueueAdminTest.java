package com.rallanix.messages.kxy;

import static com.rallanix.messages.kxy.kxyTestServer.ok;
import static com.rallanix.messages.kxy.kxyTestServer.refused;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * MQ connections and queue administration through /RPC2 on the server kxyTestServer starts:
 * queue manager QM1 by bindings, client connections of the global profile (Q5.*), and QMVS, a
 * z/OS queue manager (conf/jvm.options) reached by a client connection. Queues Q5.*.
 */
public class kxyQueueAdminTest
{
	static final String ALL = "<OpenOptions><Option>browse</Option><Option>get</Option><Option>put</Option><Option>inquire</Option></OpenOptions>";

	@BeforeClass
	public static void start() throws Throwable
	{
		kxyTestServer.start();
		kxyTestServer admin = new kxyTestServer();
		ok(admin.login("admin", "pw"));
		// client connections: plain to QMVS, and to a queue manager that mqs.ini does not name
		ok(admin.rpc("UpdateGlobalProfile", null, connection("Q5.MVS", "QMVS", "")));
		ok(admin.rpc("UpdateGlobalProfile", null, connection("Q5.NOQM", "QMX", "")));
		// a Java security exit (kxyClientConnection), an sslContext class, a C exit (kxyMQ6)
		ok(admin.rpc("UpdateGlobalProfile", null, connection("Q5.EXIT", "QM1",
			property("securityExit", "com.rallanix.messages.kxy.kxyTestSecurityExit"))));
		ok(admin.rpc("UpdateGlobalProfile", null, connection("Q5.SAMPLE", "QMVS", property("securityExit", "com.rallanix.messages.kxy.kxySecurityExit"))));
		ok(admin.rpc("UpdateGlobalProfile", null, connection("Q5.CTX", "QM1",
			property("sslCipherSuite", kxyTestSSLContext.SUITE) + property("sslContext", "com.rallanix.messages.kxy.kxyTestSSLContext"))));
		ok(admin.rpc("UpdateGlobalProfile", null, connection("Q5.NOCTX", "QM1", property("sslCipherSuite", kxyTestSSLContext.SUITE))));
		String lib = new File(kxyTestServer.buildDir(), "native/libkxylogin.so").getAbsolutePath();
		ok(admin.rpc("UpdateGlobalProfile", null, connection("Q5.CEXIT", "QM1", property("securityExit", lib + "(entry) data"))));
		ok(admin.rpc("UpdateGlobalProfile", null, connection("Q5.NOCEXIT", "QM1", property("securityExit", lib + ".none(entry)"))));
	}

	static String connection(String p_name, String p_qm, String p_properties)
	{
		return "<ClientConnection><Name>" + p_name + "</Name><Host>localhost</Host><Port>1414</Port>"
			+ "<Channel>Q5.SVRCONN</Channel><CCSID>819</CCSID><Resource>" + p_qm + "</Resource>"
			+ (p_properties.isEmpty() ? "" : "<Properties>" + p_properties + "</Properties>") + "</ClientConnection>";
	}

	static String property(String p_name, String p_value)
	{
		return "<Property><Name>" + p_name + "</Name><Value>" + p_value + "</Value></Property>";
	}

	static List<String> all(String p_xml, String p_element)
	{
		List<String> l = new ArrayList<String>();
		Matcher m = Pattern.compile("<" + p_element + ">([^<]*)</" + p_element + ">").matcher(p_xml);
		while (m.find())
			l.add(m.group(1).trim());
		return l;
	}

	/** A signed-in client of user p_user. */
	static kxyTestServer client(String p_user) throws Exception
	{
		kxyTestServer c = new kxyTestServer();
		ok(c.login(p_user, "pw"));
		return c;
	}

	/** The ConnId of a new connection of p_c to QM1 by bindings. */
	static String qm1(kxyTestServer p_c) throws Exception
	{
		return kxyTestServer.value(ok(p_c.rpc("CreateConnection", null, "<MessagingType>MQSeries</MessagingType><Resource>QM1</Resource>")), "ConnId");
	}

	/** The ConnId of a new connection of p_c through the client connection p_name. */
	static String client(kxyTestServer p_c, String p_name, String p_more) throws Exception
	{
		return kxyTestServer.value(ok(p_c.rpc("CreateConnection", null, "<MessagingType>MQSeries</MessagingType><ClientConnection>"
			+ p_name + "</ClientConnection>" + p_more)), "ConnId");
	}

	/** Creates (again) the queue p_name: p_type and its attributes p_more. */
	static void create(kxyTestServer p_c, String p_conn, String p_name, String p_type, String p_more) throws Exception
	{
		p_c.rpc("DeleteQueue", p_conn, "<QName>" + p_name + "</QName><QType>" + p_type + "</QType><Purge>yes</Purge>");
		ok(p_c.rpc("CreateQueue", p_conn, "<QName>" + p_name + "</QName><QType>" + p_type + "</QType>" + p_more));
	}

	static void put(kxyTestServer p_c, String p_conn, String p_queue, int p_count) throws Exception
	{
		String q = kxyTestServer.value(ok(p_c.rpc("AccessQueue", p_conn, "<QName>" + p_queue + "</QName>" + ALL)), "ConnId");
		for (int i = 0; i < p_count; i++)
			ok(p_c.rpc("Write", q, "<Message><Header><KXY><KXY_TYPE>RAW_TEXT</KXY_TYPE></KXY><MD><format>MQSTR</format></MD></Header><Body>m"
				+ i + "</Body></Message>"));
		ok(p_c.rpc("CloseQueue", q, ""));
	}

	// ---- one test per job ----

	@Test
	public void listResourcesNamesTheQueueManagersOfMqsIni() throws Exception
	{
		String r = ok(client("q5user").rpc("ListResources", null, "<MessagingType>MQSeries</MessagingType>"));
		assertEquals(r, List.of("QM1", "QM2", "QMVS"), all(r, "Name"));
		refused(client("q5user").rpc("ListResources", null, "<MessagingType>Q5</MessagingType>"), "KXY_ERR_TYPE");
	}

	@Test
	public void createConnectionByResource() throws Exception
	{
		String r = ok(client("q5user").rpc("CreateConnection", null, "<MessagingType>MQSeries</MessagingType><Resource>QM1</Resource>"));
		assertEquals("Yes", kxyTestServer.value(r, "QueueAdmin"));
	}

	@Test
	public void createConnectionToAQueueManagerNotInMqsIni() throws Exception
	{
		refused(client("q5user").rpc("CreateConnection", null, "<MessagingType>MQSeries</MessagingType><ClientConnection>Q5.NOQM</ClientConnection>"),
			"<ReasonCode>2058</ReasonCode>");
		refused(client("q5user").rpc("CreateConnection", null, "<MessagingType>MQSeries</MessagingType><ClientConnection>Q5.UNKNOWN</ClientConnection>"),
			"KXY_ERR_PROFILE_CLI");
	}

	@Test
	public void clientConnectionRunsTheSecurityExitWithItsProperties() throws Exception
	{
		kxyTestServer c = client("q5user");
		String conn = client(c, "Q5.EXIT", "<securityExit><Token>q5</Token></securityExit>");
		create(c, conn, "Q5.EXIT.A", "local", "");
		create(c, conn, "Q5.EXIT.B", "local", "");
		assertEquals(List.of("Q5.EXIT.A", "Q5.EXIT.B"), all(ok(c.rpc("ListQueues", conn, "<QName>Q5.EXIT.*</QName>")), "Queue"));
		refused(c.rpc("CreateConnection", null, "<MessagingType>MQSeries</MessagingType><ClientConnection>Q5.EXIT</ClientConnection>"
			+ "<securityExit><Token>other</Token></securityExit>"), "<ReasonCode>2063</ReasonCode>");
		// kxySecurityExit answers "Hello" but refuses the message "Who?" that it does not know
		refused(c.rpc("CreateConnection", null, "<MessagingType>MQSeries</MessagingType><ClientConnection>Q5.SAMPLE</ClientConnection>"),
			"<ReasonCode>2063</ReasonCode>");
	}

	@Test
	public void clientConnectionTakesTheSocketFactoryOfItsSSLContextClass() throws Exception
	{
		kxyTestServer c = client("q5user");
		client(c, "Q5.CTX", "");
		// the same suite without the class: the default factory does not offer it
		refused(c.rpc("CreateConnection", null, "<MessagingType>MQSeries</MessagingType><ClientConnection>Q5.NOCTX</ClientConnection>"),
			"<ReasonCode>2400</ReasonCode>");
	}

	@Test
	public void clientConnectionWithSecurityExitWrittenInC() throws Exception
	{
		kxyTestServer c = client("q5user");
		client(c, "Q5.CEXIT", "");
		refused(c.rpc("CreateConnection", null, "<MessagingType>MQSeries</MessagingType><ClientConnection>Q5.NOCEXIT</ClientConnection>"),
			"<ReasonCode>2406</ReasonCode>");
	}

	@Test
	public void createQueueOfEachTypeWithItsAttributes() throws Exception
	{
		kxyTestServer c = client("q5user");
		String conn = qm1(c);
		create(c, conn, "Q5.LOCAL", "local", "<QDesc>q5 local</QDesc><MaxQDepth>7</MaxQDepth><DefPersistence>yes</DefPersistence><TriggerType>depth</TriggerType>");
		create(c, conn, "Q5.ALIAS", "alias", "<BaseQName>Q5.LOCAL</BaseQName><InhibitPut>yes</InhibitPut>");
		create(c, conn, "Q5.REMOTE", "remote", "<RemoteQName>Q5.FAR</RemoteQName><RemoteQMgrName>QM2</RemoteQMgrName><XmitQName>Q5.LOCAL</XmitQName>");
		create(c, conn, "Q5.MODEL", "model", "<DefinitionType>permanent</DefinitionType><MaxMsgLength>1000</MaxMsgLength>");
		String r = ok(c.rpc("DisplayQueue", conn, "<QName>Q5.LOCAL</QName>"));
		assertTrue(r, r.contains("<DESCR><![CDATA[q5 local "));
		assertEquals(List.of("QLOCAL", "7", "1", "3"), List.of(kxyTestServer.value(r, "TYPE"), kxyTestServer.value(r, "MAXDEPTH"),
			kxyTestServer.value(r, "DEFPSIST"), kxyTestServer.value(r, "TRIGTYPE")));
		r = ok(c.rpc("DisplayQueue", conn, "<QName>Q5.ALIAS</QName>"));
		assertEquals("QALIAS Q5.LOCAL 1", kxyTestServer.value(r, "TYPE") + " " + kxyTestServer.value(r, "TARGQ").trim() + " " + kxyTestServer.value(r, "PUT"));
		r = ok(c.rpc("DisplayQueue", conn, "<QName>Q5.REMOTE</QName>"));
		assertEquals("QREMOTE Q5.FAR QM2", kxyTestServer.value(r, "TYPE") + " " + kxyTestServer.value(r, "RNAME").trim() + " " + kxyTestServer.value(r, "RQMNAME").trim());
		r = ok(c.rpc("DisplayQueue", conn, "<QName>Q5.MODEL</QName>"));
		assertEquals("QMODEL 2 1000", kxyTestServer.value(r, "TYPE") + " " + kxyTestServer.value(r, "DEFTYPE") + " " + kxyTestServer.value(r, "MAXMSGL"));
		refused(c.rpc("CreateQueue", conn, "<QName>Q5.LOCAL</QName><QType>local</QType>"), "<ReasonCode>4001</ReasonCode>");
	}

	@Test
	public void listQueuesWithANameMaskAndAType() throws Exception
	{
		kxyTestServer c = client("q5user");
		String conn = qm1(c);
		create(c, conn, "Q5.LIST.L", "local", "");
		create(c, conn, "Q5.LIST.A", "alias", "<BaseQName>Q5.LIST.L</BaseQName>");
		assertEquals(List.of("Q5.LIST.A", "Q5.LIST.L"), all(ok(c.rpc("ListQueues", conn, "<QName>Q5.LIST.*</QName>")), "Queue"));
		assertEquals(List.of("Q5.LIST.A"), all(ok(c.rpc("ListQueues", conn, "<QName>Q5.LIST.*</QName><QType>alias</QType>")), "Queue"));
		assertEquals(List.of(), all(ok(c.rpc("ListQueues", conn, "<QName>Q5.NONE.*</QName>")), "Queue"));
		refused(c.rpc("ListQueues", conn, "<QName>Q5.LIST.*</QName><QType>Q5</QType>"), "KXY_ERR_Q_TYPE");
	}

	@Test
	public void refreshQueuesSortsByNameTypeAndDepth() throws Exception
	{
		kxyTestServer c = client("q5user");
		String conn = qm1(c);
		create(c, conn, "Q5.SORT.A", "local", "");
		create(c, conn, "Q5.SORT.B", "local", "");
		create(c, conn, "Q5.SORT.C", "alias", "<BaseQName>Q5.SORT.A</BaseQName>");
		put(c, conn, "Q5.SORT.A", 2);
		put(c, conn, "Q5.SORT.B", 1);
		String mask = "<QName>Q5.SORT.*</QName>";
		// the list comes in name order; the first sort by Name reverses it
		assertEquals(List.of("Q5.SORT.C", "Q5.SORT.B", "Q5.SORT.A"), all(ok(c.rpc("RefreshQueues", conn, mask + "<Sort>Name</Sort>")), "QUEUE"));
		assertEquals(List.of("Q5.SORT.A", "Q5.SORT.B", "Q5.SORT.C"), all(ok(c.rpc("RefreshQueues", conn, mask + "<Sort>Name</Sort>")), "QUEUE"));
		String r = ok(c.rpc("RefreshQueues", conn, mask + "<Sort>Depth</Sort>"));
		assertEquals(List.of("Q5.SORT.C", "Q5.SORT.B", "Q5.SORT.A"), all(r, "QUEUE"));
		assertEquals(List.of("1", "2"), all(r, "CURDEPTH"));
		assertEquals(List.of("QALIAS", "QLOCAL", "QLOCAL"), all(ok(c.rpc("RefreshQueues", conn, mask + "<Sort>Type</Sort>")), "TYPE"));
		// a refresh keeps the last order: type ascending
		assertEquals(List.of("Q5.SORT.C", "Q5.SORT.A", "Q5.SORT.B"), all(ok(c.rpc("RefreshQueues", conn, mask)), "QUEUE"));
		refused(c.rpc("RefreshQueues", conn, mask + "<QType>Q5</QType>"), "KXY_ERR_Q_TYPE");
	}

	@Test
	public void displayQueueWithAFilter() throws Exception
	{
		kxyTestServer c = client("q5user");
		String conn = qm1(c);
		create(c, conn, "Q5.DISP.A", "local", "");
		create(c, conn, "Q5.DISP.B", "local", "");
		put(c, conn, "Q5.DISP.B", 3);
		String r = ok(c.rpc("DisplayQueue", conn, "<QName>Q5.DISP.*</QName><Count>2</Count><Filter><Attribute>QUEUE</Attribute><Attribute>CURDEPTH</Attribute></Filter>"));
		assertEquals(r, "<Queue><QUEUE>Q5.DISP.A</QUEUE><CURDEPTH>0</CURDEPTH></Queue><Queue><QUEUE>Q5.DISP.B</QUEUE><CURDEPTH>3</CURDEPTH></Queue>",
			r.substring(r.indexOf("<Queue>"), r.lastIndexOf("</Queue>") + 8).replaceAll(" +<", "<"));
		refused(c.rpc("DisplayQueue", conn, "<QName>Q5.NONE</QName>"), "<ReasonCode>2085</ReasonCode>");
	}

	@Test
	public void accessQueueTransactionalThenCloseQueue() throws Exception
	{
		kxyTestServer c = client("q5user");
		String conn = qm1(c);
		create(c, conn, "Q5.ACC.A", "local", "");
		create(c, conn, "Q5.ACC.B", "local", "");
		for (String name : new String[] { "Q5.ACC.A", "Q5.ACC.B" })
		{
			String r = ok(c.rpc("AccessQueue", conn, "<QName>" + name + "</QName>" + ALL + "<ProcessingMode>transactional</ProcessingMode>"));
			assertEquals("No", kxyTestServer.value(r, "DLQ"));
			String q = kxyTestServer.value(r, "ConnId");
			ok(c.rpc("Write", q, "<Message><Header><KXY><KXY_TYPE>RAW_TEXT</KXY_TYPE></KXY><MD><format>MQSTR</format></MD></Header><Body>t</Body></Message>"));
			ok(c.rpc("CloseQueue", q, ""));
			refused(c.rpc("CloseQueue", q, ""), "KXY_ERR_CONN_ID");
		}
		// not committed: closing the queue backs the put out
		assertEquals(List.of("0", "0"), all(ok(c.rpc("DisplayQueue", conn, "<QName>Q5.ACC.*</QName><Count>2</Count><Filter><Attribute>CURDEPTH</Attribute></Filter>")), "CURDEPTH"));
		assertEquals("Yes", kxyTestServer.value(ok(c.rpc("AccessQueue", conn, "<QName>SYSTEM.DEAD.LETTER.QUEUE</QName>" + ALL)), "DLQ"));
		refused(c.rpc("AccessQueue", conn, "<QName>Q5.NONE</QName>" + ALL), "<ReasonCode>2085</ReasonCode>");
	}

	@Test
	public void accessRemoteAndAliasQueues() throws Exception
	{
		kxyTestServer c = client("q5user");
		String conn = qm1(c);
		create(c, conn, "Q5.XMIT", "local", "<Usage>transmission</Usage>");
		create(c, conn, "Q5.RQ", "remote", "<RemoteQName>Q5.FAR</RemoteQName><RemoteQMgrName>QM2</RemoteQMgrName><XmitQName>Q5.XMIT</XmitQName>");
		create(c, conn, "Q5.AQ", "alias", "<BaseQName>Q5.RQ</BaseQName>");
		// a remote queue (or an alias of one) can only be put to: browse, get and inquire are dropped
		for (String name : new String[] { "Q5.RQ", "Q5.AQ" })
		{
			String q = kxyTestServer.value(ok(c.rpc("AccessQueue", conn, "<QName>" + name + "</QName>" + ALL)), "ConnId");
			ok(c.rpc("Write", q, "<Message><Header><KXY><KXY_TYPE>RAW_TEXT</KXY_TYPE></KXY><MD><format>MQSTR</format></MD></Header><Body>r</Body></Message>"));
			ok(c.rpc("CloseQueue", q, ""));
		}
		assertEquals("2", kxyTestServer.value(ok(c.rpc("DisplayQueue", conn, "<QName>Q5.XMIT</QName>")), "CURDEPTH"));
	}

	@Test
	public void accessAModelQueueMakesADynamicQueue() throws Exception
	{
		kxyTestServer c = client("q5user");
		String conn = qm1(c);
		create(c, conn, "Q5.MOD", "model", "<DefinitionType>permanent</DefinitionType>");
		ok(c.rpc("AccessQueue", conn, "<QName>Q5.MOD</QName>" + ALL + "<DynamicQueueName>Q5.DYN.*</DynamicQueueName>"));
		ok(c.rpc("AccessQueue", conn, "<QName>Q5.MOD</QName>" + ALL + "<DynamicQueueName>Q5.DYN.*</DynamicQueueName>"));
		assertEquals(2, all(ok(c.rpc("ListQueues", conn, "<QName>Q5.DYN.*</QName>")), "Queue").size());
	}

	@Test
	public void clearQueueEmptiesIt() throws Exception
	{
		kxyTestServer c = client("q5user");
		String conn = qm1(c);
		create(c, conn, "Q5.CLR.A", "local", "");
		create(c, conn, "Q5.CLR.B", "local", "");
		put(c, conn, "Q5.CLR.A", 2);
		put(c, conn, "Q5.CLR.B", 1);
		ok(c.rpc("ClearQueue", conn, "<QName>Q5.CLR.A</QName>"));
		ok(c.rpc("ClearQueue", conn, "<QName>Q5.CLR.B</QName>"));
		assertEquals(List.of("0", "0"), all(ok(c.rpc("DisplayQueue", conn, "<QName>Q5.CLR.*</QName><Count>2</Count><Filter><Attribute>CURDEPTH</Attribute></Filter>")), "CURDEPTH"));
		refused(c.rpc("ClearQueue", conn, "<QName>Q5.NONE</QName>"), "<ReasonCode>2085</ReasonCode>");
	}

	@Test
	public void deleteQueueWithAndWithoutPurge() throws Exception
	{
		kxyTestServer c = client("q5user");
		String conn = qm1(c);
		create(c, conn, "Q5.DEL.A", "local", "");
		create(c, conn, "Q5.DEL.B", "alias", "<BaseQName>Q5.DEL.A</BaseQName>");
		put(c, conn, "Q5.DEL.A", 1);
		ok(c.rpc("DeleteQueue", conn, "<QName>Q5.DEL.B</QName><QType>alias</QType>"));
		// a queue that holds messages goes only with Purge
		refused(c.rpc("DeleteQueue", conn, "<QName>Q5.DEL.A</QName><QType>local</QType>"), "<ReasonCode>2055</ReasonCode>");
		ok(c.rpc("DeleteQueue", conn, "<QName>Q5.DEL.A</QName><QType>local</QType><Purge>yes</Purge>"));
		assertEquals(List.of(), all(ok(c.rpc("ListQueues", conn, "<QName>Q5.DEL.*</QName>")), "Queue"));
		refused(c.rpc("DeleteQueue", conn, "<QName>Q5.DEL.A</QName><QType>local</QType>"), "<ReasonCode>2085</ReasonCode>");
	}

	@Test
	public void closeBackendEndsTheConnection() throws Exception
	{
		kxyTestServer c = client("q5user");
		String conn = qm1(c);
		String other = qm1(c);
		ok(c.rpc("CloseBackend", conn, ""));
		ok(c.rpc("CloseBackend", other, ""));
		refused(c.rpc("ListQueues", conn, "<QName>Q5.*</QName>"), "KXY_ERR_CONN_ID");
	}

	@Test
	public void auditLogHasALinePerAdminCommand() throws Exception
	{
		kxyTestServer c = client("q5audit");
		String conn = qm1(c);
		create(c, conn, "Q5.AUD.A", "local", "");
		create(c, conn, "Q5.AUD.B", "local", "");
		ok(c.rpc("ClearQueue", conn, "<QName>Q5.AUD.A</QName>"));
		ok(c.rpc("DeleteQueue", conn, "<QName>Q5.AUD.B</QName><QType>local</QType>"));
		refused(c.rpc("DeleteQueue", conn, "<QName>Q5.AUD.B</QName><QType>local</QType>"), "2085");
		List<String> lines = new ArrayList<String>();
		for (String line : Files.readAllLines(new File(kxyTestServer.s_home, "profile/output/kxymsged.aud").toPath()))
			if (line.startsWith("q5audit: "))
				lines.add(line.replaceAll("^q5audit: .* (\\w+ QM)", "$1"));
		// a failed command writes no line
		assertEquals(List.of("CREATE QM(QM1) Q(Q5.AUD.A)", "CREATE QM(QM1) Q(Q5.AUD.B)", "PURGE QM(QM1) Q(Q5.AUD.A)", "DELETE QM(QM1) Q(Q5.AUD.B)"), lines);
	}

	// ---- QueueAdmin=No: a user who may not administer the queue manager ----

	@Test
	public void queueAdminNoRefusesCreateDeleteAndClear() throws Exception
	{
		kxyTestServer c = client("q5user");
		String conn = qm1(c);
		create(c, conn, "Q5.ADM.A", "local", "");
		create(c, conn, "Q5.ADM.B", "local", "");
		kxyTestServer guest = client("q5guest");
		String r = ok(guest.rpc("CreateConnection", null, "<MessagingType>MQSeries</MessagingType><Resource>QM1</Resource>"));
		assertEquals("No", kxyTestServer.value(r, "QueueAdmin"));
		String g = kxyTestServer.value(r, "ConnId");
		refused(guest.rpc("CreateQueue", g, "<QName>Q5.ADM.C</QName><QType>local</QType>"), "<CompletionCode>RC2035</CompletionCode>");
		refused(guest.rpc("DeleteQueue", g, "<QName>Q5.ADM.A</QName><QType>local</QType>"), "<CompletionCode>RC2035</CompletionCode>");
		refused(guest.rpc("ClearQueue", g, "<QName>Q5.ADM.B</QName>"), "<CompletionCode>RC2035</CompletionCode>");
		// listing is no administration
		assertEquals(List.of("Q5.ADM.A", "Q5.ADM.B"), all(ok(guest.rpc("ListQueues", g, "<QName>Q5.ADM.*</QName>")), "Queue"));
	}

	// ---- the same jobs on a z/OS queue manager (MQSC commands) ----

	@Test
	public void mvsQueueAdministration() throws Exception
	{
		kxyTestServer c = client("q5user");
		String conn = client(c, "Q5.MVS", "");
		create(c, conn, "Q5.MVS.L", "local", "<MaxQDepth>9</MaxQDepth><DefPersistence>yes</DefPersistence>");
		create(c, conn, "Q5.MVS.A", "alias", "<BaseQName>Q5.MVS.L</BaseQName>");
		create(c, conn, "Q5.MVS.R", "remote", "<RemoteQName>Q5.FAR</RemoteQName><RemoteQMgrName>QM1</RemoteQMgrName><XmitQName>Q5.MVS.L</XmitQName>");
		create(c, conn, "Q5.MVS.M", "model", "");
		assertEquals(List.of("Q5.MVS.A", "Q5.MVS.L", "Q5.MVS.M", "Q5.MVS.R"), all(ok(c.rpc("ListQueues", conn, "<QName>Q5.MVS.*</QName>")), "Queue"));
		assertEquals(List.of("Q5.MVS.A"), all(ok(c.rpc("ListQueues", conn, "<QName>Q5.MVS.*</QName><QType>alias</QType>")), "Queue"));
		String r = ok(c.rpc("DisplayQueue", conn, "<QName>Q5.MVS.L</QName>"));
		assertEquals("QLOCAL 9 YES", kxyTestServer.value(r, "TYPE") + " " + kxyTestServer.value(r, "MAXDEPTH") + " " + kxyTestServer.value(r, "DEFPSIST"));
		put(c, conn, "Q5.MVS.A", 2);
		r = ok(c.rpc("RefreshQueues", conn, "<QName>Q5.MVS.*</QName><Sort>Depth</Sort>"));
		assertEquals(List.of("Q5.MVS.A", "Q5.MVS.M", "Q5.MVS.R", "Q5.MVS.L"), all(r, "QUEUE"));
		assertEquals(List.of("2"), all(r, "CURDEPTH"));
		ok(c.rpc("ClearQueue", conn, "<QName>Q5.MVS.L</QName>"));
		assertEquals("0", kxyTestServer.value(ok(c.rpc("DisplayQueue", conn, "<QName>Q5.MVS.L</QName>")), "CURDEPTH"));
		// without QType the delete asks for the type first
		ok(c.rpc("DeleteQueue", conn, "<QName>Q5.MVS.A</QName>"));
		ok(c.rpc("DeleteQueue", conn, "<QName>Q5.MVS.R</QName>"));
		assertEquals(List.of("Q5.MVS.L", "Q5.MVS.M"), all(ok(c.rpc("ListQueues", conn, "<QName>Q5.MVS.*</QName>")), "Queue"));
		refused(c.rpc("DeleteQueue", conn, "<QName>Q5.MVS.NONE</QName><QType>local</QType>"), "<ReasonCode>2085</ReasonCode>");
		refused(c.rpc("ClearQueue", conn, "<QName>Q5.MVS.NONE</QName>"), "<ReasonCode>2085</ReasonCode>");
		ok(c.rpc("CloseBackend", conn, ""));
	}
}
