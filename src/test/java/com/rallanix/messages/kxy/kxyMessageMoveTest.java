package com.rallanix.messages.kxy;

import static com.rallanix.messages.kxy.kxyTestServer.all;
import static com.rallanix.messages.kxy.kxyTestServer.ok;
import static com.rallanix.messages.kxy.kxyTestServer.refused;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Moving and removing MQ messages through /RPC2 on the server kxyTestServer starts, on queue
 * manager QM1 (queues J7.*, user j7): Read, Commit and Rollback, Forward, the clipboard, Unload and
 * Load with the message files; kxyMain -kxyimpul; the PEM*.tmp clean-up at start.
 */
public class kxyMessageMoveTest
{
	static final String USER = "j7";
	static final String ALL = "<OpenOptions><Option>browse</Option><Option>get</Option><Option>put</Option><Option>inquire</Option></OpenOptions>";

	@BeforeClass
	public static void start() throws Exception
	{
		kxyTestServer.start();
	}

	/** Signs p_user in (p_c keeps the Handle) and connects to QM1; gives the connection's ConnId. */
	static String connect(kxyTestServer p_c, String p_user) throws Exception
	{
		ok(p_c.login(p_user, "secret"));
		return kxyTestServer.value(ok(p_c.rpc("CreateConnection", null,
			"<MessagingType>MQSeries</MessagingType><Resource>QM1</Resource>")), "ConnId");
	}

	/** Creates the local queue p_name afresh (empty) and opens it with p_more; gives its ConnId. */
	static String queue(kxyTestServer p_c, String p_conn, String p_name, String p_more) throws Exception
	{
		p_c.rpc("DeleteQueue", p_conn, "<QName>" + p_name + "</QName><QType>local</QType><Purge>yes</Purge>");
		ok(p_c.rpc("CreateQueue", p_conn, "<QName>" + p_name + "</QName><QType>local</QType>"));
		return kxyTestServer.value(ok(p_c.rpc("AccessQueue", p_conn, "<QName>" + p_name + "</QName>" + ALL + p_more)), "ConnId");
	}

	static String message(String p_md, String p_body)
	{
		return "<Message><Header><KXY><KXY_TYPE>RAW_TEXT</KXY_TYPE></KXY><MD><format>MQSTR</format>" + p_md
			+ "</MD></Header><Body>" + p_body + "</Body></Message>";
	}

	static void write(kxyTestServer p_c, String p_queue, String... p_texts) throws Exception
	{
		for (String text : p_texts)
			ok(p_c.rpc("Write", p_queue, message("<correlationId>" + String.format("%-48s", kxyEdit.toHexa(text.getBytes())).replace(' ', '0')
				+ "</correlationId>", text)));
	}

	static String peek(kxyTestServer p_c, String p_queue) throws Exception
	{
		return ok(p_c.rpc("Peek", p_queue, "<Mode>First</Mode><Count>50</Count>"));
	}

	static List<String> ids(String p_xml)
	{
		return all(p_xml, "<KXY><ConnId>([0-9]+)</ConnId>");
	}

	static List<String> bodies(String p_xml)
	{
		return all(p_xml, "<Body><Bytes1-100>([^<]*)</Bytes1-100></Body>");
	}

	/** What makes a message the same one: its body, message id and correlation id. */
	static List<String> same(String p_xml)
	{
		List<String> l = new ArrayList<String>();
		Matcher m = Pattern.compile("(?s)<correlationId>([0-9A-F]*)</correlationId>.*?<messageId>([0-9A-F]*)</messageId>.*?<Bytes1-100>([^<]*)</Bytes1-100>").matcher(p_xml);
		while (m.find())
			l.add(m.group(3) + " " + m.group(1) + " " + m.group(2));
		return l;
	}

	static String messages(List<String> p_ids)
	{
		StringBuilder b = new StringBuilder("<Messages>");
		for (String id : p_ids)
			b.append("<ConnId>").append(id).append("</ConnId>");
		return b.append("</Messages>").toString();
	}

	static File messagesDir(File p_home, String p_user)
	{
		return new File(p_home, "profile/Users/" + p_user + "/messages");
	}

	// ------------------------------------------------------------------ Read, Commit, Rollback

	@Test
	public void readRemovesTheChosenMessagesAndAWholeGroup() throws Exception
	{
		kxyTestServer c = new kxyTestServer();
		String conn = connect(c, USER);
		String q = queue(c, conn, "J7.READ", "<LogicalOrder>Yes</LogicalOrder>");
		write(c, q, "a", "b", "c");
		String g = "<groupId>4A37475250000000000000000000000000000000000000AA</groupId>";
		ok(c.rpc("Write", q, message(g + "<messageFlags>8</messageFlags>", "g1")));
		ok(c.rpc("Write", q, message(g + "<messageFlags>24</messageFlags>", "g2")));
		List<String> ids = ids(peek(c, q));
		assertEquals("2", kxyTestServer.value(ok(c.rpc("Read", q, messages(Arrays.asList(ids.get(0), ids.get(2))))), "Completion"));
		assertEquals(Arrays.asList("b", "g1", "g2"), bodies(peek(c, q)));
		// a message already read is gone from the session too
		refused(c.rpc("Read", q, messages(ids.subList(0, 1))), "KXY_ERR_CONN_ID");
		// the first message of the group takes the whole group with it
		ids = ids(peek(c, q));
		assertEquals("2", kxyTestServer.value(ok(c.rpc("Read", q, messages(ids.subList(1, 2)))), "Completion"));
		assertEquals(Arrays.asList("b"), bodies(peek(c, q)));
	}

	@Test
	public void rollbackUndoesAndCommitKeepsReadsAndWritesOfATransactionalQueue() throws Exception
	{
		kxyTestServer c = new kxyTestServer();
		String conn = connect(c, USER);
		String t = queue(c, conn, "J7.TX", "<ProcessingMode>transactional</ProcessingMode>");
		write(c, t, "x", "y");
		ok(c.rpc("Commit", t, ""));
		write(c, t, "z");
		ok(c.rpc("Read", t, messages(ids(peek(c, t)).subList(0, 1))));
		assertEquals(Arrays.asList("y"), bodies(peek(c, t)));
		ok(c.rpc("Rollback", t, ""));
		assertEquals("the read message is back, the written one gone", Arrays.asList("x", "y"), bodies(peek(c, t)));
		write(c, t, "w");
		ok(c.rpc("Read", t, messages(ids(peek(c, t)).subList(0, 2))));
		ok(c.rpc("Commit", t, ""));
		assertEquals(Arrays.asList("w"), bodies(peek(c, t)));
		ok(c.rpc("Rollback", t, ""));
		assertEquals(Arrays.asList("w"), bodies(peek(c, t)));
		ok(c.rpc("CloseQueue", t, ""));
		refused(c.rpc("Commit", t, ""), "KXY_ERR_CONN_ID");
	}

	// ------------------------------------------------------------------ Forward

	@Test
	public void forwardMovesMessagesToAnotherQueueOfTheSameQueueManager() throws Exception
	{
		kxyTestServer c = new kxyTestServer();
		String conn = connect(c, USER);
		String a = queue(c, conn, "J7.FWA", "");
		String b = queue(c, conn, "J7.FWB", "");
		write(c, a, "f1", "f2", "f3");
		String before = peek(c, a);
		assertEquals("2", kxyTestServer.value(ok(c.rpc("Forward", a, "<QName>J7.FWB</QName>" + messages(ids(before).subList(0, 2)))), "Completion"));
		assertEquals(Arrays.asList("f3"), bodies(peek(c, a)));
		assertEquals(same(before).subList(0, 2), same(peek(c, b)));
		// a queue that does not exist: nothing moves
		refused(c.rpc("Forward", a, "<QName>J7.NONE</QName>" + messages(ids(peek(c, a)))), "<ReasonCode>2085</ReasonCode>");
		assertEquals(Arrays.asList("f3"), bodies(peek(c, a)));
	}

	@Test
	public void forwardWithAResourcePutsThroughTheTransmissionQueueOfThatQueueManager() throws Exception
	{
		// Resource goes to the open as the object queue manager name (kxyMQSeriesQueue.forward):
		// QM1 resolves QM2 to its transmission queue named QM2, as a queue manager does.
		kxyTestServer c = new kxyTestServer();
		String conn = connect(c, USER);
		String a = queue(c, conn, "J7.FWR", "");
		write(c, a, "r1", "r2", "r3");
		refused(c.rpc("Forward", a, "<QName>J7.FAR</QName><Resource>J7QMX</Resource>" + messages(ids(peek(c, a)).subList(0, 1))),
			"<ReasonCode>2087</ReasonCode>");
		c.rpc("DeleteQueue", conn, "<QName>QM2</QName><QType>local</QType><Purge>yes</Purge>");
		ok(c.rpc("CreateQueue", conn, "<QName>QM2</QName><QType>local</QType><Usage>transmission</Usage>"));
		assertEquals("2", kxyTestServer.value(ok(c.rpc("Forward", a, "<QName>J7.FAR</QName><Resource>QM2</Resource>"
			+ messages(ids(peek(c, a)).subList(0, 2)))), "Completion"));
		assertEquals(Arrays.asList("r3"), bodies(peek(c, a)));
		String x = kxyTestServer.value(ok(c.rpc("AccessQueue", conn, "<QName>QM2</QName>" + ALL)), "ConnId");
		String xmit = peek(c, x);
		assertEquals(Arrays.asList("J7.FAR", "J7.FAR"), all(xmit, "<RemoteQName>([^<]*)</RemoteQName>"));
		assertEquals(Arrays.asList("QM2", "QM2"), all(xmit, "<RemoteQMgrName>([^<]*)</RemoteQMgrName>"));
		ok(c.rpc("CloseQueue", x, ""));
		ok(c.rpc("DeleteQueue", conn, "<QName>QM2</QName><QType>local</QType><Purge>yes</Purge>"));
	}

	/** A dead-letter message: MQDLH (big-endian, CCSID 819) naming p_dest on QM1, then p_text. */
	static String dead(String p_dest, String p_text) throws Exception
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeBytes("DLH ");
		d.writeInt(1);
		d.writeInt(2085);
		d.writeBytes(String.format("%-48s%-48s", p_dest, "QM1"));
		d.writeInt(273);
		d.writeInt(819);
		d.writeBytes("MQSTR   ");
		d.writeInt(28);
		d.writeBytes(String.format("%-28s%-8s%-8s", "j7", "20261217", "12000000"));
		d.writeBytes(p_text);
		return "<Message><Header><KXY><KXY_TYPE>RAW_HEXA</KXY_TYPE></KXY><MD><format>MQDEAD</format></MD></Header><Body>"
			+ kxyEdit.toHexa(b.toByteArray()) + "</Body></Message>";
	}

	@Test
	public void deadLetterRetryResubmitsToTheHeadersQueueAndStripDropsTheHeader() throws Exception
	{
		kxyTestServer c = new kxyTestServer();
		String conn = connect(c, USER);
		String q = queue(c, conn, "J7.DLQ", "");
		String d = queue(c, conn, "J7.DLDEST", "");
		String o = queue(c, conn, "J7.DLOUT", "");
		for (String text : new String[] { "dead1", "dead2", "dead3", "dead4" })
			ok(c.rpc("Write", q, dead("J7.DLDEST", text)));
		write(c, q, "plain");
		List<String> ids = ids(peek(c, q));
		refused(c.rpc("Forward", q, "<Retry>Yes</Retry>" + messages(ids.subList(4, 5))), "KXY_ERR_DLQ_FMT");
		ok(c.rpc("Forward", q, "<Retry>Yes</Retry>" + messages(ids.subList(0, 2))));
		assertEquals(Arrays.asList("dead1", "dead2"), bodies(peek(c, d)));
		assertEquals(Arrays.asList("MQSTR   ", "MQSTR   "), all(peek(c, d), "<format>([^<]*)</format>"));
		ids = ids(peek(c, q));
		ok(c.rpc("Forward", q, "<QName>J7.DLOUT</QName><Strip>Yes</Strip>" + messages(ids.subList(0, 1))));
		ok(c.rpc("Forward", q, "<QName>J7.DLOUT</QName>" + messages(ids.subList(1, 2))));
		String out = peek(c, o);
		assertEquals(Arrays.asList("MQSTR   ", "MQDEAD  "), all(out, "<format>([^<]*)</format>"));
		assertEquals(Arrays.asList("dead3"), bodies(out));
		assertEquals(Arrays.asList("J7.DLDEST"), all(out, "<DestQName>([^<]*)</DestQName>"));
	}

	// ------------------------------------------------------------------ clipboard

	@Test
	public void copyCutAndPasteGoThroughTheSessionClipboard() throws Exception
	{
		kxyTestServer c = new kxyTestServer();
		String conn = connect(c, "j7clip");
		String a = queue(c, conn, "J7.CLA", "");
		String b = queue(c, conn, "J7.CLB", "");
		refused(c.rpc("Paste", b, ""), "KXY_ERR_EMPTY_CLIPBOARD");
		write(c, a, "c1", "c2", "c3");
		String before = peek(c, a);
		ok(c.rpc("Copy", a, messages(ids(before).subList(0, 2))));
		assertEquals("2", kxyTestServer.value(ok(c.rpc("Paste", b, "")), "Completion"));
		// pasted messages are new ones: same data and correlation id, a new message id
		assertEquals(all(before, "<correlationId>([^<]*)</correlationId>").subList(0, 2), all(peek(c, b), "<correlationId>([^<]*)</correlationId>"));
		assertEquals(Arrays.asList("c1", "c2", "c3"), bodies(peek(c, a)));
		ok(c.rpc("Cut", a, messages(ids(peek(c, a)).subList(2, 3))));
		assertEquals(Arrays.asList("c1", "c2"), bodies(peek(c, a)));
		ok(c.rpc("Paste", b, ""));
		ok(c.rpc("Paste", b, ""));
		assertEquals(Arrays.asList("c1", "c2", "c3", "c3"), bodies(peek(c, b)));
	}

	@Test
	public void closeQueueOnUnixSavesTheClipboardThatTheNextSessionPastes() throws Exception
	{
		kxyTestServer c = new kxyTestServer();
		String conn = connect(c, "j7save");
		String a = queue(c, conn, "J7.SVA", "");
		write(c, a, "s1", "s2");
		ok(c.rpc("Copy", a, messages(ids(peek(c, a)))));
		File saved = new File(messagesDir(kxyTestServer.s_home, "j7save"), "clipboard/PEM.pmu");
		assertFalse(saved.exists());
		ok(c.rpc("CloseQueue", a, ""));
		assertTrue(saved.isFile());
		ok(c.rpc("Logout", null, ""));

		kxyTestServer next = new kxyTestServer();
		String conn2 = connect(next, "j7save");
		String b = queue(next, conn2, "J7.SVB", "");
		ok(next.rpc("Paste", b, ""));
		assertEquals(Arrays.asList("s1", "s2"), bodies(peek(next, b)));
	}

	// ------------------------------------------------------------------ files

	@Test
	public void unloadToBinaryFilesAndLoadThemBack() throws Exception
	{
		kxyTestServer c = new kxyTestServer();
		String conn = connect(c, USER);
		String q = queue(c, conn, "J7.UNL", "");
		write(c, q, "u1", "u2", "u3");
		String before = peek(c, q);
		List<String> ids = ids(before);
		assertEquals("3", kxyTestServer.value(ok(c.rpc("Unload", q, "<File>j7all</File><All>Yes</All>")), "Completion"));
		assertEquals("3", kxyTestServer.value(ok(c.rpc("Unload", q, "<File>j7view</File>")), "Completion"));
		ok(c.rpc("Unload", q, "<File>j7some.pmu</File>" + messages(Arrays.asList(ids.get(2), ids.get(0)))));
		ok(c.rpc("Unload", q, "<File>j7some</File><Append>Yes</Append>" + messages(ids.subList(1, 2))));
		ok(c.rpc("Unload", q, "<File>!!j7common</File><All>Yes</All>"));
		assertTrue(new File(kxyTestServer.s_home, "profile/j7common.pmu").isFile());
		refused(c.rpc("Unload", q, "<File>../../j7out</File><All>Yes</All>"), "KXY_ERR_FILE_NAME");

		String l1 = queue(c, conn, "J7.LOAD1", "");
		assertEquals("3", kxyTestServer.value(ok(c.rpc("Load", l1, "<File>j7all</File>")), "Completion"));
		assertEquals(same(before), same(peek(c, l1)));
		String l0 = queue(c, conn, "J7.LOAD0", "");
		assertEquals("3", kxyTestServer.value(ok(c.rpc("Load", l0, "<File>j7view</File>")), "Completion"));
		assertEquals(same(before), same(peek(c, l0)));
		String l2 = queue(c, conn, "J7.LOAD2", "");
		ok(c.rpc("Load", l2, "<File>j7some</File>"));
		List<String> s = same(before);
		assertEquals(Arrays.asList(s.get(2), s.get(0), s.get(1)), same(peek(c, l2)));
		String l3 = queue(c, conn, "J7.LOAD3", "");
		ok(c.rpc("Load", l3, "<File>!!j7common</File>"));
		assertEquals(s, same(peek(c, l3)));
		refused(c.rpc("Load", l3, "<File>j7none</File>"), "FileNotFoundException");
		refused(c.rpc("Load", l3, "<File>!!../Users/j7/messages/../../../j7out</File>"), "KXY_ERR_FILE_NAME");

		assertEquals("3", kxyTestServer.value(ok(c.rpc("Unload", q, "<File>j7del</File><All>Yes</All><Delete>Yes</Delete>")), "Completion"));
		assertEquals(Arrays.asList(), bodies(peek(c, q)));
		write(c, q, "d1", "d2", "d3");
		ok(c.rpc("Unload", q, "<File>j7del2</File><Delete>Yes</Delete>" + messages(ids(peek(c, q)).subList(0, 2))));
		assertEquals(Arrays.asList("d3"), bodies(peek(c, q)));
		String l4 = queue(c, conn, "J7.LOAD4", "");
		ok(c.rpc("Load", l4, "<File>j7del</File>"));
		ok(c.rpc("Load", l4, "<File>j7del2</File>"));
		assertEquals(Arrays.asList("u1", "u2", "u3", "d1", "d2"), bodies(peek(c, l4)));
		// header attributes without characterSet: the messages keep their numeric encoding
		String l5 = queue(c, conn, "J7.LOAD5", "");
		ok(c.rpc("Load", l5, "<File>j7all</File><Attributes><Attribute>priority</Attribute></Attributes>"));
		assertEquals(all(before, "<encoding>([0-9]+)</encoding>"), all(peek(c, l5), "<encoding>([0-9]+)</encoding>"));
	}

	@Test
	public void loadWithTheBangPrefixDeletesTheFileAfterLoadingIt() throws Exception
	{
		kxyTestServer c = new kxyTestServer();
		String conn = connect(c, USER);
		String q = queue(c, conn, "J7.BANG", "");
		write(c, q, "b1", "b2");
		ok(c.rpc("Unload", q, "<File>j7bang</File><All>Yes</All>"));
		ok(c.rpc("Unload", q, "<File>j7bang.xml</File><All>Yes</All><XML>Yes</XML>"));
		String l = queue(c, conn, "J7.BANGL", "");
		assertEquals("2", kxyTestServer.value(ok(c.rpc("Load", l, "<File>!j7bang</File>")), "Completion"));
		assertEquals("2", kxyTestServer.value(ok(c.rpc("Load", l, "<File>!j7bang.xml</File>")), "Completion"));
		assertEquals(Arrays.asList("b1", "b2", "b1", "b2"), bodies(peek(c, l)));
		assertFalse(new File(messagesDir(kxyTestServer.s_home, USER), "j7bang.pmu").exists());
		assertFalse(new File(messagesDir(kxyTestServer.s_home, USER), "j7bang.xml").exists());
		// a file that is not there: the code answers -1 for a "!" load
		assertEquals("-1", kxyTestServer.value(ok(c.rpc("Load", l, "<File>!j7bang</File>")), "Completion"));
	}

	@Test
	public void unloadToXmlFilesAndLoadThemBack() throws Exception
	{
		// The queue manager level (MQJavaLevel 9.x, with the MQ header classes) selects
		// KxyXMLConvertorMQ701 (kxyMQSeriesQueue.getAvailableKxyXMLConvertor).
		kxyTestServer c = new kxyTestServer();
		String conn = connect(c, USER);
		String q = queue(c, conn, "J7.XML", "");
		write(c, q, "x1", "x2", "x3");
		String before = peek(c, q);
		List<String> ids = ids(before);
		ok(c.rpc("Unload", q, "<File>j7x.xml</File><XML>Yes</XML><All>Yes</All>"));
		ok(c.rpc("Unload", q, "<File>j7sep.xml</File><XML>Yes</XML><Separate>Yes</Separate>" + messages(ids.subList(0, 2))));
		ok(c.rpc("Unload", q, "<File>!!j7spl.xml</File><XML>Yes</XML><All>Yes</All><Split>Yes</Split>"));
		ok(c.rpc("Unload", q, "<File>j7nohead.xml</File><XML>Yes</XML><All>Yes</All><Hasheader>No</Hasheader>"));
		File dir = messagesDir(kxyTestServer.s_home, USER);
		assertTrue(new File(dir, "j7sep_1.xml").isFile() && new File(dir, "j7sep_2.xml").isFile());
		assertTrue(new File(kxyTestServer.s_home, "profile/j7spl_3.pld").isFile());
		assertFalse(new String(Files.readAllBytes(new File(dir, "j7nohead.xml").toPath())).contains("<Header>"));
		refused(c.rpc("Unload", q, "<File>../j7out.xml</File><XML>Yes</XML><All>Yes</All>"), "is outside of");

		List<String> s = same(before);
		String l1 = queue(c, conn, "J7.XL1", "");
		assertEquals("3", kxyTestServer.value(ok(c.rpc("Load", l1, "<File>j7x.xml</File>")), "Completion"));
		assertEquals(s, same(peek(c, l1)));
		// into a transactional queue the messages are put under syncpoint: Rollback takes them back
		String t = queue(c, conn, "J7.XTX", "<ProcessingMode>transactional</ProcessingMode>");
		ok(c.rpc("Load", t, "<File>j7x.xml</File>"));
		ok(c.rpc("Rollback", t, ""));
		assertEquals(Arrays.asList(), bodies(peek(c, t)));
		ok(c.rpc("Load", t, "<File>j7x.xml</File>"));
		ok(c.rpc("Commit", t, ""));
		assertEquals(s, same(peek(c, t)));
		String l2 = queue(c, conn, "J7.XL2", "");
		ok(c.rpc("Load", l2, "<File>j7sep.xml</File>"));
		assertEquals(s.subList(0, 2), same(peek(c, l2)));
		String l3 = queue(c, conn, "J7.XL3", "");
		ok(c.rpc("Load", l3, "<File>!!j7spl.xml</File>"));
		assertEquals(s, same(peek(c, l3)));
		refused(c.rpc("Load", l3, "<File>j7none.xml</File>"), "FileNotFoundException");
		// a message file that names a file outside the folder
		Files.write(new File(dir, "j7evil.xml").toPath(), "<Messages><MessageFile>../../j7x.xml</MessageFile></Messages>".getBytes());
		refused(c.rpc("Load", l3, "<File>j7evil.xml</File>"), "is outside of");
		assertEquals(s, same(peek(c, l3)));
		// a payloadfile that Load's own rewrite did not make is refused, and the file stays
		File other = new File(kxyTestServer.s_home, "profile/bin/j7other.dat");
		Files.write(other.toPath(), "other".getBytes());
		Files.write(new File(dir, "j7pay.xml").toPath(),
			"<Messages><Message><Header><format>MQSTR</format></Header><payloadfile>j7other.dat</payloadfile></Message></Messages>".getBytes());
		refused(c.rpc("Load", l3, "<File>j7pay.xml</File>"), "Invalid payload file name");
		assertTrue(other.isFile());
		ok(c.rpc("Unload", q, "<File>j7xdel.xml</File><XML>Yes</XML><Delete>Yes</Delete>" + messages(ids(peek(c, q)).subList(1, 2))));
		assertEquals(Arrays.asList("x1", "x3"), bodies(peek(c, q)));
		ok(c.rpc("Unload", q, "<File>j7xdel2.xml</File><XML>Yes</XML><Delete>Yes</Delete><All>Yes</All>"));
		assertEquals(Arrays.asList(), bodies(peek(c, q)));

		// a body over 1 MB is loaded through a payload file under <ProfilePath>/bin
		StringBuilder big = new StringBuilder();
		for (int i = 0; i < 1100000; i++)
			big.append((char) ('a' + i % 26));
		ok(c.rpc("Write", q, message("", big.toString())));
		ok(c.rpc("Unload", q, "<File>j7xbig.xml</File><XML>Yes</XML><All>Yes</All>"));
		String l4 = queue(c, conn, "J7.XL4", "");
		assertEquals("1", kxyTestServer.value(ok(c.rpc("Load", l4, "<File>j7xbig.xml</File>")), "Completion"));
		String p = peek(c, l4);
		assertEquals(Arrays.asList("1100000"), all(p, "<OriginalMessageLength>([0-9]+)</OriginalMessageLength>"));
		assertEquals(Arrays.asList(big.substring(0, 100)), all(p, "<Bytes1-100>([^<]*)</Bytes1-100>"));

		// a dead letter goes out as its header in hex and its payload as text, which keeps an
		// accented letter and "]]>"
		String dl = queue(c, conn, "J7.XDL", "");
		ok(c.rpc("Write", dl, dead("J7.XL1", "caf\u00e9 ]]> end")));
		ok(c.rpc("Unload", dl, "<File>j7xdl.xml</File><XML>Yes</XML><All>Yes</All>"));
		String l5 = queue(c, conn, "J7.XL5", "");
		ok(c.rpc("Load", l5, "<File>j7xdl.xml</File>"));
		String bodyAndLength = "(<MessageLength>[0-9]+<|<Body><StrucId>.*</Body>)";
		assertEquals(all(peek(c, dl), bodyAndLength), all(peek(c, l5), bodyAndLength));
		// a listed message that another handle has read in the meantime
		List<String> dlIds = ids(peek(c, dl));
		String dl2 = kxyTestServer.value(ok(c.rpc("AccessQueue", conn, "<QName>J7.XDL</QName>" + ALL)), "ConnId");
		ok(c.rpc("Read", dl2, messages(ids(peek(c, dl2)))));
		refused(c.rpc("Unload", dl, "<File>j7xgone.xml</File><XML>Yes</XML>" + messages(dlIds)), "2033");
	}

	@Test
	public void listMessageFilesListsTheUsersOrTheCommonFolder() throws Exception
	{
		kxyTestServer c = new kxyTestServer();
		String conn = connect(c, "j7list");
		String q = queue(c, conn, "J7.LIST", "");
		write(c, q, "l1", "l2");
		assertEquals(Arrays.asList(), all(ok(c.rpc("ListMessageFiles", conn, "<FileFilter>*</FileFilter>")), "<File>([^<]*)</File>"));
		ok(c.rpc("Unload", q, "<File>b</File><All>Yes</All>"));
		ok(c.rpc("Unload", q, "<File>a</File><All>Yes</All>"));
		ok(c.rpc("Unload", q, "<File>!!j7list</File><All>Yes</All>"));
		assertEquals(Arrays.asList("a.pmu", "b.pmu"), all(ok(c.rpc("ListMessageFiles", conn, "<FileFilter>*</FileFilter>")), "<File>([^<]*)</File>"));
		assertEquals(Arrays.asList("b.pmu"), all(ok(c.rpc("ListMessageFiles", conn, "<FileFilter>b</FileFilter>")), "<File>([^<]*)</File>"));
		assertEquals(Arrays.asList("j7list.pmu"), all(ok(c.rpc("ListMessageFiles", conn, "<FileFilter>j7list</FileFilter><CommonDir>Yes</CommonDir>")),
			"<File>([^<]*)</File>"));
	}

	/**
	 * A second server, started as kxyTestServer starts the shared one, whose MQ client jar lacks the
	 * header classes (com.ibm.mq.headers.MQHeaderList), as a queue manager level before them: the
	 * factory then gives KxyXMLConvertorMQ6. Before it starts, its <ProfilePath>/bin holds
	 * left-over files that the start clears (PEM*.tmp only).
	 */
	@Test
	public void anMQ6LevelUnloadsXmlThroughKxyXMLConvertorMQ6AndTheStartClearsOldTempFiles() throws Exception
	{
		File jar = null;
		for (String entry : kxyTestServer.classPath().split(File.pathSeparator))
			if (entry.contains("com.ibm.mq.allclient"))
				jar = new File(entry);
		File older = Files.createTempFile("j7mq6", ".jar").toFile();
		try (ZipFile in = new ZipFile(jar); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(older)))
		{
			for (Enumeration<? extends ZipEntry> e = in.entries(); e.hasMoreElements();)
			{
				ZipEntry entry = e.nextElement();
				if (entry.getName().startsWith("com/ibm/mq/headers/MQHeaderList"))
					continue;
				out.putNextEntry(new ZipEntry(entry.getName()));
				in.getInputStream(entry).transferTo(out);
			}
		}
		int port = kxyTestServer.freePort();
		File home = kxyTestServer.copyConf(port);
		File config = new File(home, "config.xml");
		Files.write(config.toPath(), new String(Files.readAllBytes(config.toPath()), "UTF-8")
			.replace("localhost:10389", "localhost:" + kxyTestServer.s_directory.getListenPort()).getBytes("UTF-8"));
		File bin = new File(home, "profile/bin");
		for (String name : new String[] { "PEM123.tmp", "PEM9.tmp", "PEM5.txt", "OLD1.tmp" })
			new File(bin, name).createNewFile();
		ProcessBuilder pb = new ProcessBuilder("java", "-Djava.library.path=" + new File(kxyTestServer.buildDir(), "native").getAbsolutePath(),
			"-Dkxm.path=" + new File(home, "formats").getAbsolutePath(), "-Dkxy.mq.dir=" + new File(home, "mq/data").getAbsolutePath(),
			"-Dkxy.mq.ini=" + new File(home, "mq/mqs.ini").getAbsolutePath(), "com.rallanix.messages.kxy.kxyServer", "-f", config.getAbsolutePath());
		pb.environment().put("CLASSPATH", kxyTestServer.classPath().replace(jar.getPath(), older.getPath()));
		pb.redirectErrorStream(true);
		Process server = pb.start();
		try
		{
			BufferedReader log = new BufferedReader(new InputStreamReader(server.getInputStream()));
			StringBuilder text = new StringBuilder();
			String line;
			while ((line = log.readLine()) != null && !line.startsWith("The server was started on port"))
				text.append(line).append('\n');
			assertTrue("the second server did not start:\n" + text, line != null);
			new Thread(() -> { try { while (log.readLine() != null) ; } catch (Exception e) { } }).start();
			assertTrue(text.toString(), text.toString().contains("PEM123.tmp succeed deleted!"));
			List<String> left = Arrays.asList(bin.list());
			assertTrue(left.toString(), !left.contains("PEM123.tmp") && !left.contains("PEM9.tmp")
				&& left.contains("PEM5.txt") && left.contains("OLD1.tmp") && left.contains("login.txt"));

			kxyTestServer c = new kxyTestServer();
			c.m_port = port;
			String conn = connect(c, USER);
			String q = queue(c, conn, "J7.MQ6", "");
			write(c, q, "m1", "m2");
			String before = peek(c, q);
			ok(c.rpc("Unload", q, "<File>j7m6.xml</File><XML>Yes</XML><All>Yes</All>"));
			ok(c.rpc("Unload", q, "<File>j7m6sep.xml</File><XML>Yes</XML><All>Yes</All><Separate>Yes</Separate>"));
			ok(c.rpc("Unload", q, "<File>j7m6spl.xml</File><XML>Yes</XML><All>Yes</All><Split>Yes</Split><Hasheader>No</Hasheader>"));
			refused(c.rpc("Unload", q, "<File>../../j7m6.xml</File><XML>Yes</XML><All>Yes</All>"), "Invalid file name");
			refused(c.rpc("Load", q, "<File>j7m6.xml</File>"), "don't suport load from xml");
			File dir = messagesDir(home, USER);
			assertTrue(new File(dir, "j7m6spl_2.pld").isFile());
			assertEquals("m2", new String(Files.readAllBytes(new File(dir, "j7m6spl_2.pld").toPath())));

			// the files of this level load on the shared server (KxyXMLConvertorMQ701)
			File to = messagesDir(kxyTestServer.s_home, USER);
			to.mkdirs();
			for (String name : new String[] { "j7m6.xml", "j7m6sep.xml", "j7m6sep_1.xml", "j7m6sep_2.xml" })
				Files.copy(new File(dir, name).toPath(), new File(to, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
			kxyTestServer m = new kxyTestServer();
			String mconn = connect(m, USER);
			String l1 = queue(m, mconn, "J7.M6L1", "");
			assertEquals("2", kxyTestServer.value(ok(m.rpc("Load", l1, "<File>j7m6.xml</File>")), "Completion"));
			assertEquals(same(before), same(peek(m, l1)));
			String l2 = queue(m, mconn, "J7.M6L2", "");
			ok(m.rpc("Load", l2, "<File>j7m6sep.xml</File>"));
			assertEquals(same(before), same(peek(m, l2)));
		}
		finally
		{
			server.destroy();
			older.delete();
		}
	}

	// ------------------------------------------------------------------ kxyMain -kxyimpul

	/** One record of the older unload layout: MQMH1 (324 bytes), MQMH1_2 (40, version 2), MQMT (10), data. */
	static void oldRecord(DataOutputStream p_out, int p_version, String p_msgId, String p_text) throws Exception
	{
		p_out.writeBytes("MD  ");
		p_out.writeInt(p_version);
		p_out.writeInt(0);
		p_out.writeInt(8);
		p_out.writeInt(-1);
		p_out.writeInt(0);
		p_out.writeInt(273);
		p_out.writeInt(819);
		p_out.writeBytes("MQSTR   ");
		p_out.writeInt(4);
		p_out.writeInt(1);
		p_out.writeBytes(String.format("%-24s%-24s", p_msgId, "").replace(' ', '\0'));
		p_out.writeInt(0);
		p_out.writeBytes(String.format("%-48s%-48s%-12s", "J7.REPLY", "QM1", "olduser"));
		p_out.write(new byte[32]);
		p_out.writeBytes(String.format("%-32s", ""));
		p_out.writeInt(28);
		p_out.writeBytes(String.format("%-28s%-16s%-4s", "oldapp", "1765000000000", ""));
		if (p_version == 2)
		{
			p_out.write(new byte[24]);
			p_out.writeInt(1);
			p_out.writeInt(0);
			p_out.writeInt(0);
			p_out.writeInt(-1);
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ObjectOutputStream o = new ObjectOutputStream(b);
		o.writeInt(p_text.length());
		o.close();
		p_out.write(b.toByteArray());
		p_out.writeBytes(p_text);
	}

	@Test
	public void kxyimpulConvertsAnOldUnloadFileIntoOneThatLoadReads() throws Exception
	{
		File dir = messagesDir(kxyTestServer.s_home, USER);
		dir.mkdirs();
		File old = new File(dir, "j7old.dat");
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(old)))
		{
			oldRecord(out, 1, "OLD1", "old one");
			oldRecord(out, 2, "OLD2", "old two");
		}
		kxyJavaChild run = new kxyJavaChild(dir, "com.rallanix.messages.kxy.kxyMain", "-kxyimpul", "j7old.dat", "j7new");
		assertFalse(run.m_out, run.m_out.contains("Exception"));
		assertEquals(0, run.m_exit);
		assertTrue(new File(dir, "j7new.pmu").isFile());

		kxyTestServer c = new kxyTestServer();
		String conn = connect(c, USER);
		String q = queue(c, conn, "J7.OLD", "");
		assertEquals("2", kxyTestServer.value(ok(c.rpc("Load", q, "<File>j7new</File>")), "Completion"));
		String r = peek(c, q);
		assertEquals(Arrays.asList("old one", "old two"), bodies(r));
		assertEquals(Arrays.asList(kxyEdit.toHexa("OLD1".getBytes()) + "0000000000000000000000000000000000000000",
			kxyEdit.toHexa("OLD2".getBytes()) + "0000000000000000000000000000000000000000"), all(r, "<messageId>([^<]*)</messageId>"));
		assertEquals(Arrays.asList("J7.REPLY", "J7.REPLY"), all(r, "<replyToQueueName>(\\S*)\\s*</replyToQueueName>"));
	}

	@Test
	public void kxyMainPrintsItsUsageAndRefusesWrongArguments() throws Exception
	{
		File dir = Files.createTempDirectory("j7main").toFile();
		kxyJavaChild run = new kxyJavaChild(dir, "com.rallanix.messages.kxy.kxyMain");
		assertEquals(1, run.m_exit);
		assertTrue(run.m_out, run.m_out.contains("Missing command") && run.m_out.contains("Usage: kxyMain"));
		run = new kxyJavaChild(dir, "com.rallanix.messages.kxy.kxyMain", "-?");
		assertEquals(0, run.m_exit);
		assertTrue(run.m_out, run.m_out.contains("kxyimpul <old_file> <new_file>"));
		run = new kxyJavaChild(dir, "com.rallanix.messages.kxy.kxyMain", "-kxyimpul", "a");
		assertEquals(1, run.m_exit);
		assertTrue(run.m_out, run.m_out.contains("Invalid number of arguments for <kxyimpul> command"));
		run = new kxyJavaChild(dir, "com.rallanix.messages.kxy.kxyMain", "-x");
		assertEquals(1, run.m_exit);
		assertTrue(run.m_out, run.m_out.contains("Invalid command <-x>"));
		run = new kxyJavaChild(dir, "com.rallanix.messages.kxy.kxyMain", "-kxyimpul", "same", "same");
		assertEquals(1, run.m_exit);
		assertTrue(run.m_out, run.m_out.contains("Invalid file name"));
		run = new kxyJavaChild(dir, "com.rallanix.messages.kxy.kxyMain", "-kxyimpul", "missing.dat", "out");
		assertEquals(1, run.m_exit);
		assertTrue(run.m_out, run.m_out.contains("FileNotFoundException"));
	}
}
