package com.rallanix.messages.kxy;

import static com.rallanix.messages.kxy.kxyTestServer.ok;
import static com.rallanix.messages.kxy.kxyTestServer.refused;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Work handed to another kxyServer process: a queue manager other than the first gets its own
 * server process (Platform UNIX), and a session with ConnectionType=remote relays its requests to
 * another server. The shared server's main process keeps QM1 (the first queue manager it sees);
 * QM2 is served by a child process here. The peer of the remote tests shares the shared server's
 * queue managers (the same kxy.mq.dir).
 */
public class kxyProcessTest
{
	static final String USER = "j9";

	@BeforeClass
	public static void start() throws Exception
	{
		kxyTestServer.start();
	}

	/** A client of the server on p_port, logged in with the extra Login fields p_more. */
	static kxyTestServer client(int p_port, String p_more) throws Exception
	{
		kxyTestServer c = new kxyTestServer();
		c.m_port = p_port;
		c.m_handle = kxyTestServer.value(ok(c.rpc("Login", null, "<UserId>" + USER + "</UserId><Password>"
			+ kxyTestServer.password("secret") + "</Password>" + p_more)), "Handle");
		return c;
	}

	static String connect(kxyTestServer p_c, String p_type, String p_resource) throws Exception
	{
		return p_c.rpc("CreateConnection", null, "<MessagingType>" + p_type + "</MessagingType><Resource>" + p_resource + "</Resource>");
	}

	static String open(kxyTestServer p_c, String p_conn, String p_queue) throws Exception
	{
		return kxyTestServer.value(ok(p_c.rpc("AccessQueue", p_conn, "<QName>" + p_queue + "</QName>"
			+ "<OpenOptions><Option>browse</Option><Option>get</Option><Option>put</Option><Option>inquire</Option></OpenOptions>")), "ConnId");
	}

	static void write(kxyTestServer p_c, String p_queue, String p_md, String p_text) throws Exception
	{
		ok(p_c.rpc("Write", p_queue, "<Message><Header><KXY><KXY_TYPE>RAW_TEXT</KXY_TYPE></KXY><MD>" + p_md
			+ "</MD></Header><Body>" + p_text + "</Body></Message>"));
	}

	static String peek(kxyTestServer p_c, String p_queue) throws Exception
	{
		return ok(p_c.rpc("Peek", p_queue, "<Mode>First</Mode><Count>20</Count>"));
	}

	/** The port of the child process that serves p_qm, from the 2103 answer of the main process. */
	static String newPort(String p_qm) throws Exception
	{
		String r = refused(connect(client(kxyTestServer.s_port, ""), "MQSeries", p_qm), "<NewPort>");
		assertEquals(r, "2103", kxyTestServer.value(r, "ReasonCode"));
		return kxyTestServer.value(r, "NewPort");
	}

	/** Ends the server processes started for p_port (a child of the shared server). */
	static void kill(String p_port)
	{
		ProcessHandle.current().descendants()
			.filter(p -> p.info().commandLine().orElse("").contains("-port " + p_port + " "))
			.forEach(ProcessHandle::destroy);
	}

	static boolean running(String p_port)
	{
		return ProcessHandle.current().descendants()
			.anyMatch(p -> p.info().commandLine().orElse("").contains("-port " + p_port + " "));
	}

	@Test
	public void anotherQueueManagerIsServedByItsOwnProcess() throws Exception
	{
		// QM1 stays in the main process
		ok(connect(client(kxyTestServer.s_port, ""), "MQSeries", "QM1"));
		String port = newPort("QM2");
		try
		{
			assertEquals(port, newPort("QM2"));
			kxyTestServer a = client(Integer.parseInt(port), "");
			String conn = kxyTestServer.value(ok(connect(a, "MQSeries", "QM2")), "ConnId");
			ok(a.rpc("CreateQueue", conn, "<QName>J9.P1</QName><QType>local</QType>"));
			assertTrue(ok(a.rpc("ListQueues", conn, "")).contains("J9.P1"));
			String q = open(a, conn, "J9.P1");
			write(a, q, "<format>MQSTR</format>", "p1");
			assertTrue(peek(a, q).contains(">p1<"));
			// the child serves QM2 only
			refused(connect(client(Integer.parseInt(port), ""), "MQSeries", "QM1"), "KXY_ERR_QM_TRY");
			File output = new File(kxyTestServer.s_home, "profile/output");
			assertTrue(new File(output, "QM2.log").isFile());
			assertTrue(new File(output, "QM2.aud").isFile());
			// its last session logs out: the process ends (before it answers)
			try { a.rpc("Logout", null, ""); } catch (Exception e) { }
			for (int i = 0; i < 100 && running(port); i++)
				Thread.sleep(100);
			assertFalse("the child process still runs", running(port));
		}
		finally
		{
			kill(port);
		}
	}

	/** A second server on a copy of conf/, with the shared server's directory and queue managers. */
	static Process startPeer(int p_port) throws Exception
	{
		File home = kxyTestServer.copyConf(p_port);
		File config = new File(home, "config.xml");
		Files.write(config.toPath(), new String(Files.readAllBytes(config.toPath()), "UTF-8")
			.replace("localhost:10389", "localhost:" + kxyTestServer.s_directory.getListenPort()).getBytes("UTF-8"));
		ProcessBuilder pb = new ProcessBuilder("java", "-Djava.library.path=" + new File(kxyTestServer.buildDir(), "native").getAbsolutePath(),
			"-Dkxm.path=" + new File(home, "formats").getAbsolutePath(),
			"-Dkxy.mq.dir=" + new File(kxyTestServer.s_home, "mq/data").getAbsolutePath(),
			"-Dkxy.mq.ini=" + new File(kxyTestServer.s_home, "mq/mqs.ini").getAbsolutePath(),
			"com.rallanix.messages.kxy.kxyServer", "-f", config.getAbsolutePath());
		pb.environment().put("CLASSPATH", kxyTestServer.classPath());
		pb.redirectErrorStream(true);
		Process server = pb.start();
		BufferedReader log = new BufferedReader(new InputStreamReader(server.getInputStream()));
		String line;
		while ((line = log.readLine()) != null && !line.startsWith("The server was started on port"))
			;
		assertTrue("the peer did not start", line != null);
		new Thread(() -> { try { while (log.readLine() != null) ; } catch (Exception e) { } }).start();
		return server;
	}

	@Test
	public void remoteSessionRelaysToAnotherServer() throws Exception
	{
		int port = kxyTestServer.freePort();
		Process peer = startPeer(port);
		try
		{
			// the peer's refusal of an empty password comes back with its code and text
			String e = refused(new kxyTestServer().rpc("Login", null, "<UserId>" + USER + "</UserId><Password></Password>"
				+ "<ConnectionType>remote</ConnectionType><Hostname>127.0.0.1</Hostname><Port>" + port + "</Port>"), "KXY_ERR_LOGIN");
			assertTrue(e, e.contains("The password is empty."));
			kxyTestServer r = client(kxyTestServer.s_port, "<ConnectionType>remote</ConnectionType><Hostname>127.0.0.1</Hostname><Port>" + port + "</Port>");
			// MQ: the peer works on QM1, which the shared server sees too
			String conn = kxyTestServer.value(ok(connect(r, "MQSeries", "QM1")), "ConnId");
			ok(r.rpc("CreateQueue", conn, "<QName>J9.R1</QName><QType>local</QType>"));
			String q = open(r, conn, "J9.R1");
			write(r, q, "<format>MQSTR</format>", "r1");
			write(r, q, "<format>MQSTR</format>", "r2\u00e9");
			String p = peek(r, q);
			assertTrue(p, p.contains("<format>MQSTR   </format>") && p.contains(">r1<") && p.contains(">r2"));
			ok(r.rpc("Read", q, "<Messages><ConnId>" + kxyTestServer.value(p, "ConnId") + "</ConnId></Messages>"));
			ok(r.rpc("Unload", q, "<File>j9all</File><All>Yes</All>"));
			ok(r.rpc("CloseQueue", q, ""));
			ok(r.rpc("CreateQueue", conn, "<QName>J9.R2</QName><QType>local</QType>"));
			ok(r.rpc("DeleteQueue", conn, "<QName>J9.R2</QName>"));
			ok(r.rpc("CloseBackend", conn, ""));
			kxyTestServer local = client(kxyTestServer.s_port, "");
			String l = peek(local, open(local, kxyTestServer.value(ok(connect(local, "MQSeries", "QM1")), "ConnId"), "J9.R1"));
			assertTrue(l, !l.contains(">r1<") && l.contains(">r2"));

			// JMS: a context of the peer's global profile
			ok(client(port, "").rpc("UpdateGlobalProfile", null, kxyJMSTest.context("j9ctx", "QueueConnectionFactory")));
			conn = kxyTestServer.value(ok(connect(r, "JMS", "j9ctx")), "ConnId");
			q = open(r, conn, "jobs8.in");
			write(r, q, "<BodyType>Text</BodyType><JMSCorrelationID>j9c</JMSCorrelationID>", "j1");
			p = peek(r, q);
			assertTrue(p, p.contains("<JMSCorrelationID>j9c</JMSCorrelationID>") && p.contains(">j1<"));
			ok(r.rpc("Logout", null, ""));
		}
		finally
		{
			peer.destroy();
		}
	}

	@Test
	public void remoteLoginToAServerThatIsNotRunningFails() throws Exception
	{
		kxyTestServer c = new kxyTestServer();
		refused(c.rpc("Login", null, "<UserId>" + USER + "</UserId><Password>" + kxyTestServer.password("secret")
			+ "</Password><ConnectionType>remote</ConnectionType><Hostname>127.0.0.1</Hostname><Port>"
			+ kxyTestServer.freePort() + "</Port>"), "Connection refused");
	}
}
