/*
 * Drives the server's JMS calls over RPC. Each test signs in as jms8, adds its own Context to the
 * global profile, connects through it and opens queue handles whose ConnIds later calls name. The
 * helpers build the Context and message XML, and lift values out of replies with regexes through
 * kxyTestServer. The shared server is started once for the class; one test starts a second server
 * process with ValidateUser No and stops it in finally. A Context's name is also its broker's
 * name, so no two tests share queues.
 */
package com.rallanix.messages.kxy;

import static com.rallanix.messages.kxy.kxyTestServer.all;
import static com.rallanix.messages.kxy.kxyTestServer.ok;
import static com.rallanix.messages.kxy.kxyTestServer.refused;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * JMS jobs through /RPC2 on the server that kxyTestServer starts, with Apache ActiveMQ 5 as the
 * JNDI provider: each test's Context names its own embedded broker (vm://, in the server's
 * process, not persistent) and binds two queues, jobs8.in and jobs8.out, by its properties.
 * queuePrefetch=0 lets the code's receiveNoWait (Read, Forward, Cut, Update) fetch from the broker
 * at once; populateJMSXUserID shows which user the connection was made as.
 */
public class kxyJMSTest
{
	/**
	 * The JNDI initial context factory that every Context names; GetGlobalProfile is expected to
	 * list it back.
	 */
	static final String PROVIDER = "org.apache.activemq.jndi.ActiveMQInitialContextFactory";
	/**
	 * Every client signs in as this user, and the validated-user test expects this name in
	 * JMSXUserID.
	 */
	static final String USER = "jms8";

	@BeforeClass
	public static void start() throws Exception
	{
		// Starts the shared server once for the class; clients reach it on kxyTestServer.s_port
		// unless given another port.
		kxyTestServer.start();
	}

	static String context(String p_name, String p_factory)
	{
		return "<Context><Name>" + p_name + "</Name><URL>vm://" + p_name + "?broker.persistent=false&amp;broker.useJmx=false"
			+ "&amp;broker.populateJMSXUserID=true&amp;jms.prefetchPolicy.queuePrefetch=0</URL>"
			+ "<Factory>" + p_factory + "</Factory><Provider>" + PROVIDER + "</Provider>"
			+ "<Properties><Property><Name>queue.jobs8.in</Name><Value>JOBS8.IN</Value></Property>"
			+ "<Property><Name>queue.jobs8.out</Name><Value>JOBS8.OUT</Value></Property></Properties></Context>";
	}

	/** Logs in and adds the JMS Context p_name to the global profile. */
	static kxyTestServer client(String p_name) throws Exception
	{
		return client(p_name, kxyTestServer.s_port);
	}

	/**
	 * Works as the one-argument client, but for a server on another port, as the unvalidated-user
	 * test needs for its second server.
	 */
	static kxyTestServer client(String p_name, int p_port) throws Exception
	{
		kxyTestServer c = new kxyTestServer();
		c.m_port = p_port;
		// The login leaves the session on c, so the profile update and every later rpc on c run as
		// USER.
		ok(c.login(USER, "secret"));
		// With no ConnId, UpdateGlobalProfile adds the Context. It must come before
		// CreateConnection, which looks the Context up by its name.
		ok(c.rpc("UpdateGlobalProfile", null, context(p_name, "QueueConnectionFactory")));
		return c;
	}

	static String connect(kxyTestServer p_c, String p_context) throws Exception
	{
		// The reply's ConnId stands for the connection; ListQueues, AccessQueue, CreateQueue,
		// DeleteQueue, ClearQueue and CloseBackend name it.
		return kxyTestServer.value(ok(p_c.rpc("CreateConnection", null,
			"<MessagingType>JMS</MessagingType><Resource>" + p_context + "</Resource>")), "ConnId");
	}

	static String open(kxyTestServer p_c, String p_conn, String p_queue, String p_more) throws Exception
	{
		// AccessQueue answers with a ConnId of its own, for the queue handle; p_more appends
		// options such as ProcessingMode after QName.
		return kxyTestServer.value(ok(p_c.rpc("AccessQueue", p_conn, "<QName>" + p_queue + "</QName>" + p_more)), "ConnId");
	}

	static String message(String p_kxyType, String p_bodyType, String p_md, String p_body)
	{
		// p_bodyType picks the JMS message kind (Text, Bytes, Map, Stream and Object are used
		// here). p_md is spliced into MD after BodyType, and p_body goes into Body as given.
		return "<Message><Header><KXY><KXY_TYPE>" + p_kxyType + "</KXY_TYPE></KXY><MD><BodyType>" + p_bodyType
			+ "</BodyType>" + p_md + "</MD></Header><Body>" + p_body + "</Body></Message>";
	}

	static void write(kxyTestServer p_c, String p_queue, String... p_texts) throws Exception
	{
		// Each text is both the body and the JMSCorrelationID, so a message can be matched by
		// either after a move; there is one Write per text, in argument order.
		for (String text : p_texts)
			ok(p_c.rpc("Write", p_queue, message("RAW_TEXT", "Text", "<JMSCorrelationID>" + text + "</JMSCorrelationID>", text)));
	}

	static String peek(kxyTestServer p_c, String p_queue) throws Exception
	{
		// First with Count 20 peeks from the head of the queue; no queue here gets more than four
		// messages.
		return ok(p_c.rpc("Peek", p_queue, "<Mode>First</Mode><Count>20</Count>"));
	}

	/** The ConnId of each peeked message. */
	static List<String> ids(String p_xml)
	{
		// A peeked message's ConnId follows BodyType inside KXY; Update, Read, Forward, Copy, Cut
		// and Full peeks name messages by it.
		return all(p_xml, "<KXY><BodyType>[^<]*</BodyType><ConnId>([0-9]+)</ConnId>");
	}

	/** The text body of each peeked message. */
	static List<String> bodies(String p_xml)
	{
		// A Text body is shown inside Bytes1-100 as well, as the write test checks with hello.
		return all(p_xml, "<Body><Bytes1-100>([^<]*)</Bytes1-100></Body>");
	}

	static String messages(String... p_ids)
	{
		// Builds the Messages list that Read, Forward, Copy and Cut take; with no ids it is an
		// empty Messages element.
		StringBuilder b = new StringBuilder("<Messages>");
		for (String id : p_ids)
			b.append("<ConnId>").append(id).append("</ConnId>");
		return b.append("</Messages>").toString();
	}

	@Test
	public void contextIsAddedListedAndItsQueuesFoundThroughTheBindings() throws Exception
	{
		kxyTestServer c = client("j8list");
		String contexts = ok(c.rpc("GetGlobalProfile", null, "<Type>Contexts</Type>"));
		assertTrue(contexts, contexts.contains("<Name>j8list</Name>") && contexts.contains("<Provider>" + PROVIDER + "</Provider>"));
		String resources = ok(c.rpc("ListResources", null, "<MessagingType>JMS</MessagingType>"));
		assertTrue(resources, resources.contains("<Name>j8list</Name>"));

		String conn = connect(c, "j8list");
		// With no QName, ListQueues gives the names bound by the Context's properties, not the
		// broker's JOBS8.* names.
		assertEquals(Arrays.asList("jobs8.in", "jobs8.out"), all(ok(c.rpc("ListQueues", conn, "")), "<Queue>([^<]*)</Queue>"));
		// A trailing * in QName matches any rest, so jobs8.o* keeps only jobs8.out.
		assertEquals(Arrays.asList("jobs8.out"), all(ok(c.rpc("ListQueues", conn, "<QName>jobs8.o*</QName>")), "<Queue>([^<]*)</Queue>"));
		ok(c.rpc("CloseBackend", conn, ""));
		// Once CloseBackend has run, the connection's ConnId is refused.
		refused(c.rpc("ListQueues", conn, ""), "KXY_ERR_CONN_ID");
	}

	@Test
	public void unknownContextOrUnboundFactoryIsRefused() throws Exception
	{
		kxyTestServer c = client("j8bad");
		// A Resource that names no Context gives KXY_ERR_OBJ_NONE.
		refused(c.rpc("CreateConnection", null, "<MessagingType>JMS</MessagingType><Resource>j8none</Resource>"), "KXY_ERR_OBJ_NONE");
		ok(c.rpc("UpdateGlobalProfile", null, context("j8nofactory", "NoSuchFactory")));
		// A Context that exists but names an unbound factory fails at the JNDI lookup, and the
		// reply carries that NameNotFoundException.
		refused(c.rpc("CreateConnection", null, "<MessagingType>JMS</MessagingType><Resource>j8nofactory</Resource>"),
			"NameNotFoundException: NoSuchFactory");
	}

	@Test
	public void connectionIsMadeAsTheSignedInUserWhenUsersAreValidated() throws Exception
	{
		// conf/config.xml leaves ValidateUser at Yes: the session's user id and password go to
		// createQueueConnection, and the broker stamps that user on what the connection sends.
		kxyTestServer c = client("j8user");
		String in = open(c, connect(c, "j8user"), "jobs8.in", "");
		write(c, in, "a", "b");
		// Both messages carry USER as JMSXUserID, which the broker fills in because the URL sets
		// populateJMSXUserID.
		assertEquals(Arrays.asList(USER, USER), all(peek(c, in), "<JMSXUserID Type=\"String\">([^<]*)</JMSXUserID>"));
	}

	@Test
	public void connectionIsMadeWithoutCredentialsWhenUsersAreNotValidated() throws Exception
	{
		// a second server, started as kxyTestServer starts the shared one, with ValidateUser No
		int port = kxyTestServer.freePort();
		// copyConf gives a fresh server home whose config.xml is set for this port.
		File home = kxyTestServer.copyConf(port);
		File config = new File(home, "config.xml");
		// Points the copy at the directory server that the shared server uses, by its real listen
		// port, and appends ValidateUser No just before the closing tag.
		Files.write(config.toPath(), new String(Files.readAllBytes(config.toPath()), "UTF-8")
			.replace("localhost:10389", "localhost:" + kxyTestServer.s_directory.getListenPort())
			.replace("</Configuration>", "<ValidateUser>No</ValidateUser></Configuration>").getBytes("UTF-8"));
		// The class path is passed in CLASSPATH rather than with -cp, and the config file is
		// passed with -f.
		ProcessBuilder pb = new ProcessBuilder("java", "-Djava.library.path=" + new File(kxyTestServer.buildDir(), "native").getAbsolutePath(),
			"-Dkxm.path=" + new File(home, "formats").getAbsolutePath(), "com.rallanix.messages.kxy.kxyServer", "-f", config.getAbsolutePath());
		pb.environment().put("CLASSPATH", kxyTestServer.classPath());
		// Merging stderr into stdout lets one reader both watch for the start line and keep the
		// pipe drained.
		pb.redirectErrorStream(true);
		Process server = pb.start();
		try
		{
			BufferedReader log = new BufferedReader(new InputStreamReader(server.getInputStream()));
			String line;
			// Reads until the start line; if the process ends first, line is null and the next
			// assert fails.
			while ((line = log.readLine()) != null && !line.startsWith("The server was started on port"))
				;
			assertTrue("the second server did not start", line != null);
			// Drains the rest of the log on a thread so the server never blocks on a full pipe
			// while the test runs.
			new Thread(() -> { try { while (log.readLine() != null) ; } catch (Exception e) { } }).start();
			kxyTestServer c = client("j8anon", port);
			String in = open(c, connect(c, "j8anon"), "jobs8.in", "");
			write(c, in, "a", "b");
			String r = peek(c, in);
			assertEquals(Arrays.asList("a", "b"), bodies(r));
			// Without validation the connection is made with no credentials, so the broker stamps
			// no JMSXUserID.
			assertTrue(r, !r.contains("JMSXUserID"));
		}
		finally
		{
			// destroy runs in finally, so the second server stops even when an assertion fails.
			server.destroy();
		}
	}

	@Test
	public void writesEveryBodyTypeWithHeaderFieldsAndProperties() throws Exception
	{
		kxyTestServer c = client("j8write");
		String conn = connect(c, "j8write");
		String in = open(c, conn, "jobs8.in", "");
		String out = open(c, conn, "jobs8.out", "");
		// Only this Text message sets a correlation id, JMSType, priority 7, delivery mode 1 and a
		// String property color; the asserts below find each of them in the peek.
		ok(c.rpc("Write", in, "<Message><Header><KXY><KXY_TYPE>RAW_TEXT</KXY_TYPE></KXY><MD><BodyType>Text</BodyType>"
			+ "<JMSCorrelationID>c1</JMSCorrelationID><JMSType>order</JMSType><JMSPriority>7</JMSPriority>"
			+ "<JMSDeliveryMode>1</JMSDeliveryMode></MD></Header>"
			+ "<Body>hello</Body><Properties><color Type=\"String\">red</color></Properties></Message>"));
		ok(c.rpc("Write", in, message("RAW_HEXA", "Bytes", "", "<Bytes1-100>0102FF</Bytes1-100>")));
		// Map entries and Stream values each carry a Type attribute, and come back in the same
		// form.
		ok(c.rpc("Write", in, message("STANDALONE", "Map", "", "<k1 Type=\"String\">v1</k1><k2 Type=\"Integer\">5</k2>")));
		ok(c.rpc("Write", in, message("STANDALONE", "Stream", "", "<Value Type=\"String\">s1</Value><Value Type=\"Long\">9</Value>")));
		// The Object body is a serialised String sent as hex through kxyEdit.toHexa; the peek
		// shows text ending in obj1.
		ByteArrayOutputStream object = new ByteArrayOutputStream();
		try (ObjectOutputStream out2 = new ObjectOutputStream(object))
		{
			out2.writeObject("obj1");
		}
		ok(c.rpc("Write", out, message("RAW_HEXA", "Object", "", "<Bytes1-100>" + kxyEdit.toHexa(object.toByteArray()) + "</Bytes1-100>")));
		// jobs8.out now holds the Object message, then one Text message.
		write(c, out, "second");

		String r = peek(c, in);
		// the Text message is sent with its priority and delivery mode, the others with the provider's
		// defaults; ActiveMQ lists persistent messages before non-persistent ones
		assertEquals(Arrays.asList("Bytes", "Map", "Stream", "Text"), all(r, "<KXY><BodyType>([^<]*)</BodyType>"));
		assertEquals(Arrays.asList("4", "4", "4", "7"), all(r, "<JMSPriority>([^<]*)</JMSPriority>"));
		assertEquals(Arrays.asList("2", "2", "2", "1"), all(r, "<JMSDeliveryMode>([^<]*)</JMSDeliveryMode>"));
		assertTrue(r, r.contains("<JMSCorrelationID>c1</JMSCorrelationID>") && r.contains("<JMSType>order</JMSType>")
			&& r.contains("<color Type=\"String\">red</color>"));
		// The hello body is shown in Bytes1-100. MessageLength 3 fits the Bytes message, whose six
		// hex digits make three bytes.
		assertTrue(r, r.contains("<Body><Bytes1-100>hello</Bytes1-100></Body>") && r.contains("<MessageLength>3</MessageLength>"));
		assertTrue(r, r.contains("<k1 Type=\"String\">v1</k1><k2 Type=\"Integer\">5</k2>"));
		assertTrue(r, r.contains("<Value Type=\"String\">s1</Value><Value Type=\"Long\">9</Value>"));
		r = peek(c, out);
		assertEquals(Arrays.asList("Object", "Text"), all(r, "<KXY><BodyType>([^<]*)</BodyType>"));
		assertTrue(r, r.contains("obj1</Bytes1-100>"));
	}

	@Test
	public void peeksByModeSelectorAndHeaderFilter() throws Exception
	{
		kxyTestServer c = client("j8peek");
		String in = open(c, connect(c, "j8peek"), "jobs8.in", "");
		write(c, in, "m1", "m2", "m3");
		assertEquals(Arrays.asList("m1"), bodies(ok(c.rpc("Peek", in, "<Mode>First</Mode><Count>1</Count>"))));
		// Next goes on after the previous peek (m1 here), and Last with Count 1 gives the tail,
		// m3.
		assertEquals(Arrays.asList("m2"), bodies(ok(c.rpc("Peek", in, "<Mode>Next</Mode><Count>1</Count>"))));
		assertEquals(Arrays.asList("m3"), bodies(ok(c.rpc("Peek", in, "<Mode>Last</Mode><Count>1</Count>"))));
		// The ConnId of m1, for the Full peek of that one message.
		String first = ids(ok(c.rpc("Peek", in, "<Mode>First</Mode><Count>1</Count>"))).get(0);
		assertEquals(Arrays.asList("m1"), bodies(ok(c.rpc("Peek", in, "<Mode>Full</Mode><ConnId>" + first + "</ConnId>"))));
		// Last with Count 2 gives the last two in queue order; Previous then steps back from that
		// window to m1.
		assertEquals(Arrays.asList("m2", "m3"), bodies(ok(c.rpc("Peek", in, "<Mode>Last</Mode><Count>2</Count>"))));
		assertEquals(Arrays.asList("m1"), bodies(ok(c.rpc("Peek", in, "<Mode>Previous</Mode><Count>1</Count>"))));
		write(c, in, "m4");
		// Buffer gives back the messages with pending work, here the one just written
		assertEquals(Arrays.asList("m4"), bodies(ok(c.rpc("Peek", in, "<Mode>Buffer</Mode>"))));

		// A CorrelationId selector keeps only m2; the JMSMessageID it shows then selects the same
		// message as MessageId.
		String r = ok(c.rpc("Peek", in, "<Mode>First</Mode><Count>20</Count><MessageSelector><CorrelationId>m2</CorrelationId></MessageSelector>"));
		assertEquals(Arrays.asList("m2"), bodies(r));
		String id = all(r, "<JMSMessageID>([^<]*)</JMSMessageID>").get(0);
		assertEquals(Arrays.asList("m2"), bodies(ok(c.rpc("Peek", in, "<Mode>First</Mode><Count>20</Count><MessageSelector><MessageId>"
			+ id + "</MessageId></MessageSelector>"))));

		// a row filter on the JMSMD header becomes the browser's message selector
		ok(c.rpc("AddFilter", null, "<Name>jobs8hdr</Name><Type>row</Type><Selector>header</Selector><Format>JMSMD</Format>"
			+ "<Value>JMSCorrelationID==\"m3\"</Value>"));
		r = ok(c.rpc("Peek", in, "<Mode>First</Mode><Count>20</Count><RowHeaderFilter><Filter>jobs8hdr</Filter></RowHeaderFilter>"));
		assertEquals(Arrays.asList("m3"), bodies(r));
		// QueueDepth counts only what the filter lets through: 1 of the four messages on the
		// queue.
		assertEquals("1", kxyTestServer.value(r, "QueueDepth"));
	}

	@Test
	public void updatesReadsAndForwardsToTheOtherQueueOfTheSameContext() throws Exception
	{
		kxyTestServer c = client("j8move");
		String conn = connect(c, "j8move");
		String in = open(c, conn, "jobs8.in", "");
		String out = open(c, conn, "jobs8.out", "");
		write(c, in, "m1", "m2", "m3");
		List<String> m = ids(peek(c, in));
		// Update names m1 by its ConnId and writes M1 in its place.
		ok(c.rpc("Update", in, "<Message><Header><KXY><KXY_TYPE>RAW_TEXT</KXY_TYPE><ConnId>" + m.get(0)
			+ "</ConnId></KXY><MD><BodyType>Text</BodyType></MD></Header><Body>M1</Body></Message>"));
		// Read takes the message it names, not the head of the queue
		assertEquals("1", kxyTestServer.value(ok(c.rpc("Read", in, messages(m.get(1)))), "Completion"));
		// Forward without Resource stays in the queue's own context
		assertEquals("1", kxyTestServer.value(ok(c.rpc("Forward", in, "<QName>jobs8.out</QName>" + messages(m.get(2)))), "Completion"));
		// After the Update, the Read of m2 and the Forward of m3, jobs8.in holds only M1 and
		// jobs8.out only m3.
		assertEquals(Arrays.asList("M1"), bodies(peek(c, in)));
		assertEquals(Arrays.asList("m3"), bodies(peek(c, out)));
		// The queue handles close before the connection they were opened on.
		ok(c.rpc("CloseQueue", out, ""));
		ok(c.rpc("CloseQueue", in, ""));
		ok(c.rpc("CloseBackend", conn, ""));
	}

	@Test
	public void copiesAndCutsToTheClipboardAndPastesOnTheOtherQueue() throws Exception
	{
		kxyTestServer c = client("j8clip");
		String conn = connect(c, "j8clip");
		String in = open(c, conn, "jobs8.in", "");
		String out = open(c, conn, "jobs8.out", "");
		write(c, in, "m1", "m2");
		List<String> m = ids(peek(c, in));
		// Copy leaves m1 on jobs8.in, and Paste puts the clipboard on jobs8.out.
		ok(c.rpc("Copy", in, messages(m.get(0))));
		ok(c.rpc("Paste", out, ""));
		// Cut takes m2 off jobs8.in and replaces the clipboard, so the next Paste puts only m2,
		// with Completion 1.
		ok(c.rpc("Cut", in, messages(m.get(1))));
		assertEquals("1", kxyTestServer.value(ok(c.rpc("Paste", out, "")), "Completion"));
		assertEquals(Arrays.asList("m1"), bodies(peek(c, in)));
		String r = peek(c, out);
		assertEquals(Arrays.asList("m1", "m2"), bodies(r));
		// Pasted messages keep their JMSCorrelationID.
		assertEquals(Arrays.asList("m1", "m2"), all(r, "<JMSCorrelationID>([^<]*)</JMSCorrelationID>"));
	}

	@Test
	public void commitsAndRollsBackATransactedSession() throws Exception
	{
		// ActiveMQ commits a transacted session's work when a browser of that session ends, so
		// nothing is peeked between a change and its Rollback.
		kxyTestServer c = client("j8tx");
		String conn = connect(c, "j8tx");
		// The transactional mode holds this handle's writes and reads until Commit or Rollback.
		String in = open(c, conn, "jobs8.in", "<ProcessingMode>transactional</ProcessingMode>");
		write(c, in, "m1");
		// Rolling back drops the uncommitted m1, so the next peek is empty.
		ok(c.rpc("Rollback", in, ""));
		assertEquals(Arrays.asList(), bodies(peek(c, in)));
		write(c, in, "m2", "m3");
		ok(c.rpc("Commit", in, ""));
		List<String> m = ids(peek(c, in));
		assertEquals(2, m.size());
		ok(c.rpc("Read", in, messages(m.get(0))));
		// Rollback gives back the read of m2, so both committed messages remain.
		ok(c.rpc("Rollback", in, ""));
		assertEquals(Arrays.asList("m2", "m3"), bodies(peek(c, in)));
	}

	@Test
	public void unloadsToAJmsFileAndLoadsItOnTheOtherQueue() throws Exception
	{
		kxyTestServer c = client("j8file");
		String conn = connect(c, "j8file");
		String in = open(c, conn, "jobs8.in", "");
		String out = open(c, conn, "jobs8.out", "");
		ok(c.rpc("Write", in, message("RAW_TEXT", "Text", "<JMSCorrelationID>m1</JMSCorrelationID><JMSPriority>7</JMSPriority>", "m1")));
		write(c, in, "m2");
		// All Yes unloads both messages; the name gets the .pju extension in the user's messages
		// folder.
		assertEquals("2", kxyTestServer.value(ok(c.rpc("Unload", in, "<File>jobs8</File><All>Yes</All>")), "Completion"));
		File file = new File(kxyTestServer.s_home, "profile/Users/" + USER + "/messages/jobs8.pju");
		assertTrue(file.isFile());
		// ../../jobs8, taken from profile/Users/jms8/messages, would be profile/Users/jobs8,
		// outside the user's folder, so it is refused.
		refused(c.rpc("Unload", in, "<File>../../jobs8</File><All>Yes</All>"), "KXY_ERR_FILE_NAME");
		// Traced from the same folder, ../jms8/messages/../../jobs8 ends at
		// profile/Users/jms8/jobs8, which is also outside, so Load refuses it too.
		refused(c.rpc("Load", out, "<File>../" + USER + "/messages/../../jobs8</File>"), "KXY_ERR_FILE_NAME");
		// "!" asks to delete the file once it is loaded
		assertEquals("2", kxyTestServer.value(ok(c.rpc("Load", out, "<File>!jobs8</File>")), "Completion"));
		assertTrue(!file.exists());
		String r = peek(c, out);
		assertEquals(Arrays.asList("m1", "m2"), bodies(r));
		assertEquals(Arrays.asList("m1", "m2"), all(r, "<JMSCorrelationID>([^<]*)</JMSCorrelationID>"));
		// m1's priority 7 survives the file, while m2 has the default 4.
		assertEquals(Arrays.asList("7", "4"), all(r, "<JMSPriority>([^<]*)</JMSPriority>"));
		// Unload without Delete leaves jobs8.in as it was.
		assertEquals(Arrays.asList("m1", "m2"), bodies(peek(c, in)));
	}

	@Test
	public void createsUsesAndDeletesATemporaryQueue() throws Exception
	{
		kxyTestServer c = client("j8temp");
		String conn = connect(c, "j8temp");
		// CreateQueue makes a queue that ListQueues shows under QType temporary.
		ok(c.rpc("CreateQueue", conn, "<QName>jobs8.tmp</QName>"));
		assertEquals(Arrays.asList("jobs8.tmp"), all(ok(c.rpc("ListQueues", conn, "<QType>temporary</QType>")), "<Queue>([^<]*)</Queue>"));
		String tmp = open(c, conn, "jobs8.tmp", "");
		write(c, tmp, "t1", "t2");
		assertEquals(Arrays.asList("t1", "t2"), bodies(peek(c, tmp)));
		ok(c.rpc("CloseQueue", tmp, ""));
		ok(c.rpc("DeleteQueue", conn, "<QName>jobs8.tmp</QName>"));
		// After DeleteQueue, only the two bound queues remain.
		assertEquals(Arrays.asList("jobs8.in", "jobs8.out"), all(ok(c.rpc("ListQueues", conn, "")), "<Queue>([^<]*)</Queue>"));
		// a queue bound in JNDI is unbound; ActiveMQ's context is read-only
		refused(c.rpc("DeleteQueue", conn, "<QName>jobs8.out</QName>"), "OperationNotSupportedException");
	}

	@Test
	public void clearQueueIsNotSupportedForJms() throws Exception
	{
		kxyTestServer c = client("j8clear");
		// ClearQueue on a JMS connection is refused with KXY_ERR_CMD.
		refused(c.rpc("ClearQueue", connect(c, "j8clear"), "<QName>jobs8.in</QName>"), "KXY_ERR_CMD");
	}
}
