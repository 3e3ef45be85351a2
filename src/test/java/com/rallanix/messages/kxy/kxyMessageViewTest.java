/*
 * Drives the server end to end over RPC: each test creates and opens its own queue, puts messages
 * through the Write call, then reads them back with Peek or a follow-up call and checks the
 * returned XML with string and regex matches. The static helpers build the request XML; they all
 * go through one shared client session and one MQ connection id set up once before any test.
 * Message ids in Peek replies (ConnId) are what GetHexaDecimal, Update, Replace and ParseMsgAgain
 * take to address a single message.
 */
package com.rallanix.messages.kxy;

import static com.rallanix.messages.kxy.kxyTestServer.ok;
import static com.rallanix.messages.kxy.kxyTestServer.refused;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.mq.MQMessage;
import com.ibm.mq.headers.MQDLH;
import com.ibm.mq.headers.MQMDE;
import com.ibm.mq.headers.MQRFH;
import com.ibm.mq.headers.MQRFH2;
import com.ibm.mq.headers.MQXQH;
import com.ibm.mq.headers.pcf.PCFMessage;

/**
 * Message jobs on MQ queues through /RPC2 on the server that kxyTestServer starts: write, browse
 * and parse, edit, hex and search, on messages the server itself writes to local queues J6.* of
 * queue manager QM1. Bodies use the sample namespace :SAMPLE (ORDER binary, Customer XML-based);
 * ORDER numbers stay at 10 or more, as the shared directory may hold variants of ORDER for lower
 * numbers (kxyFilterTest).
 */
public class kxyMessageViewTest
{
	/**
	 * Logged-in client shared by every test; each RPC goes through it.
	 */
	static kxyTestServer s_client;
	/**
	 * ConnId of the QM1 connection, passed to CreateQueue and AccessQueue so each queue hangs off
	 * this one connection.
	 */
	static String s_conn;

	@BeforeClass
	public static void start() throws Exception
	{
		// The server has to be running before the client is built and logs in.
		kxyTestServer.start();
		s_client = new kxyTestServer();
		ok(s_client.login("jobs6", "secret"));
		s_conn = kxyTestServer.value(ok(s_client.rpc("CreateConnection", null,
			"<MessagingType>MQSeries</MessagingType><Resource>QM1</Resource>")), "ConnId");
	}

	/** Every text of the elements of that name, in order. */
	static List<String> all(String p_xml, String p_name)
	{
		List<String> l = new ArrayList<String>();
		// The group takes text only, so an element that has child elements, or attributes holding
		// '>', is not matched; for example a Customer that wraps Name and Email is skipped while a
		// text-only Customer is returned.
		Matcher m = Pattern.compile("<" + p_name + "(?:\\s[^>]*)?>([^<]*)</" + p_name + ">").matcher(p_xml);
		while (m.find())
			l.add(m.group(1));
		return l;
	}

	/** Creates the local queue (extra PCF attributes) and opens it; returns its ConnId. */
	static String queue(String p_name, String p_create, String p_access) throws Exception
	{
		// Extra PCF attributes such as MaxMsgLength go in p_create, appended after the queue type.
		ok(s_client.rpc("CreateQueue", s_conn, "<QName>" + p_name + "</QName><QType>local</QType>" + p_create));
		return open(p_name, p_access);
	}

	/**
	 * Opens the queue with browse, get, put and inquire so one connection can peek, update and
	 * write; p_access carries per-open settings such as FieldSize or UseMDR, and the reply's
	 * ConnId is the queue handle the other helpers take.
	 */
	static String open(String p_name, String p_access) throws Exception
	{
		return kxyTestServer.value(ok(s_client.rpc("AccessQueue", s_conn, "<QName>" + p_name + "</QName><OpenOptions>"
			+ "<Option>browse</Option><Option>get</Option><Option>put</Option><Option>inquire</Option></OpenOptions>"
			+ p_access)), "ConnId");
	}

	/**
	 * Builds the Write/Update payload: KXY control fields and MQMD fields go in the Header, the
	 * body as given.
	 */
	static String message(String p_kxy, String p_md, String p_body)
	{
		return "<Message><Header><KXY>" + p_kxy + "</KXY><MD>" + p_md + "</MD></Header><Body>" + p_body + "</Body></Message>";
	}

	/**
	 * Returns the ConnId from the Write reply; callers mostly ignore it and read ids back from
	 * Peek instead.
	 */
	static String write(String p_queue, String p_kxy, String p_md, String p_body) throws Exception
	{
		return kxyTestServer.value(ok(s_client.rpc("Write", p_queue, message(p_kxy, p_md, p_body))), "ConnId");
	}

	/**
	 * Plain text message with format MQSTR; p_md adds further MQMD fields after the format.
	 */
	static String text(String p_queue, String p_md, String p_text) throws Exception
	{
		return write(p_queue, "<KXY_TYPE>RAW_TEXT</KXY_TYPE>", "<format>MQSTR</format>" + p_md, p_text);
	}

	/**
	 * Sends the body as hex digits with the chosen MQ format, so the server puts exactly those
	 * bytes; the system-header tests rely on this.
	 */
	static String hexa(String p_queue, String p_format, String p_hex) throws Exception
	{
		return write(p_queue, "<KXY_TYPE>RAW_HEXA</KXY_TYPE>", "<format>" + p_format + "</format>", p_hex);
	}

	/**
	 * Builds the XML body of a :SAMPLE:ORDER message; p_items carries ItemCount, any Item elements
	 * and Note.
	 */
	static String order(int p_no, String p_customer, String p_items)
	{
		return "<StrucId>ORD</StrucId><OrderNo>" + p_no + "</OrderNo><Customer>" + p_customer + "</Customer>" + p_items;
	}

	/**
	 * Writes a body parsed as the :SAMPLE:ORDER format with MQ format ORDER.
	 */
	static String writeOrder(String p_queue, String p_md, String p_body) throws Exception
	{
		return write(p_queue, "<KXY_TYPE>MDR_RAW</KXY_TYPE><pFormat>:SAMPLE:ORDER</pFormat>", "<format>ORDER</format>" + p_md, p_body);
	}

	static String peek(String p_queue, String p_body) throws Exception
	{
		// ok() fails the test on an error reply and otherwise hands the reply back.
		return ok(s_client.rpc("Peek", p_queue, p_body));
	}

	/** The n-th (0-based) Message element of a response. */
	static String nth(String p_xml, int p_n)
	{
		// parts[0] is whatever precedes the first message, hence the +1; each part runs up to the
		// next message, so a match inside it stays within that message.
		String[] parts = p_xml.split("<Message><Header>");
		return parts[p_n + 1];
	}

	static String hex(byte[] p_bytes)
	{
		StringBuilder s = new StringBuilder();
		// Two uppercase hex digits per byte; %02X on a negative byte yields its unsigned value,
		// e.g. -1 gives FF.
		for (byte b : p_bytes)
			s.append(String.format("%02X", b));
		return s.toString();
	}

	static String hex(MQMessage p_message) throws Exception
	{
		byte[] b = new byte[p_message.getMessageLength()];
		// Writing leaves the cursor at the end, so seek back to 0 before reading all
		// getMessageLength() bytes.
		p_message.seek(0);
		p_message.readFully(b);
		return hex(b);
	}

	/** ORDER bytes, big-endian: StrucId, OrderNo, Customer(12), ItemCount 0, Note. */
	static byte[] orderBytes(int p_no, String p_customer, String p_note) throws Exception
	{
		// Fixed part is 4 + 4 + 12 + 2 = 22 bytes; with note "late" the array is 26 bytes.
		ByteBuffer b = ByteBuffer.allocate(22 + p_note.length());
		b.put("ORD ".getBytes("US-ASCII")).putInt(p_no);
		// Customer is space-padded on the right to 12 chars; a name longer than 12 would overflow
		// the buffer.
		b.put(String.format("%-12s", p_customer).getBytes("US-ASCII")).putShort((short)0).put(p_note.getBytes("US-ASCII"));
		return b.array();
	}

	@Test
	public void writeTextHexaAndSampleFormatsWithHeaderValues() throws Exception
	{
		// Empty create and access strings give a plain local queue with default open settings.
		String q = queue("J6.WRITE", "", "");
		text(q, "<priority>7</priority><persistence>1</persistence><characterSet>819</characterSet>"
			+ "<encoding>273</encoding><correlationId>C0FFEE</correlationId>", "hello text");
		write(q, "<KXY_TYPE>RAW_HEXA</KXY_TYPE>", "<format>BIN</format><encoding>546</encoding><priority>6</priority>", "00010203FF");
		writeOrder(q, "<priority>5</priority>", order(12, "ACME", "<ItemCount>1</ItemCount><Item><Sku>A1</Sku><Qty>2</Qty>"
			+ "<Price>300</Price></Item><Note>rush</Note>"));
		write(q, "<KXY_TYPE>MDR_XML</KXY_TYPE><pFormat>:SAMPLE:Customer</pFormat>", "<format>MQSTR</format><priority>4</priority>",
			"<Name>Ann</Name><Email>ann@example.com</Email><Vip>true</Vip>");
		// Count 10 exceeds the four messages written, so all come back in put order.
		String r = peek(q, "<Mode>First</Mode><Count>10</Count>");
		assertEquals(Arrays.asList("RAW_TEXT", "RAW_HEXA", "MDR_RAW", "MDR_XML"), all(r, "KXY_TYPE"));
		String t = nth(r, 0);
		// The reply lists persistence before priority whatever order they were written in, and
		// pads the short correlation id with zeros.
		assertTrue(t, t.contains("<persistence>1</persistence><priority>7</priority>")
			&& t.contains("<correlationId>C0FFEE00000000") && t.contains("<Bytes1-100>hello text</Bytes1-100>"));
		// BIN comes back padded with spaces to the 8-character MQ format field; the five hex bytes
		// give MessageLength 5.
		assertTrue(nth(r, 1), nth(r, 1).contains("<encoding>546</encoding>") && nth(r, 1).contains("<format>BIN     </format>")
			&& nth(r, 1).contains("<MessageLength>5</MessageLength>"));
		assertTrue(nth(r, 2), nth(r, 2).contains("<pFormat>:SAMPLE:ORDER</pFormat>") && nth(r, 2).contains("<Body>"
			+ order(12, "ACME", "<ItemCount>1</ItemCount><Item><Sku>A1</Sku><Qty>2</Qty><Price>300</Price></Item><Note>rush</Note>") + "</Body>"));
		// An MDR_XML body comes back wrapped in its root element Customer with an empty namespace.
		assertTrue(nth(r, 3), nth(r, 3).contains("<Body><Customer xmlns=\"\"><Name>Ann</Name><Email>ann@example.com</Email><Vip>true</Vip></Customer></Body>"));
		// the ORDER body as stored, and the hexa body as given
		List<String> ids = all(r, "ConnId");
		// orderBytes(12, "ACME", "") gives the first 20 bytes (40 hex digits) of StrucId, OrderNo
		// and Customer; the stored ItemCount 1 follows as big-endian short 0001, so 44 hex digits
		// of the server value are compared.
		assertEquals(hex(orderBytes(12, "ACME", "")).substring(0, 40) + "0001",
			kxyTestServer.value(ok(s_client.rpc("GetHexaDecimal", q, "<ConnId>" + ids.get(2) + "</ConnId>")), "Value").substring(0, 44));
		assertEquals("00010203FF", kxyTestServer.value(ok(s_client.rpc("GetHexaDecimal", q, "<ConnId>" + ids.get(1) + "</ConnId>")), "Value"));
	}

	@Test
	public void writeOverTheQueueMaximumIsPutAgainAsSegments() throws Exception
	{
		// MaxMsgLength 10 forces the 25-byte text below into segments.
		String q = queue("J6.SEG", "<MaxMsgLength>10</MaxMsgLength>", "");
		text(q, "", "0123456789abcdefghijKLMNO");
		String r = peek(q, "<Mode>First</Mode><Count>10</Count>");
		assertEquals(Arrays.asList("0123456789", "abcdefghij", "KLMNO"), all(r, "Bytes1-100"));
		// Segments of 10, 10 and 5 bytes sit at offsets 0, 10 and 20.
		assertEquals(Arrays.asList("0", "10", "20"), all(r, "offset"));
		// 3 is segmentation allowed plus segment; the last segment adds the last-segment flag,
		// giving 7.
		assertEquals(Arrays.asList("3", "3", "7"), all(r, "messageFlags"));
		// All segments share one group id.
		assertEquals(1, new java.util.HashSet<String>(all(r, "groupId")).size());
	}

	@Test
	public void peekPagesWithEachModeCountAndCursor() throws Exception
	{
		String q = queue("J6.PAGE", "", "");
		for (int i = 1; i <= 5; i++)
			text(q, "", "m" + i);
		assertEquals(Arrays.asList("m1", "m2"), all(peek(q, "<Mode>First</Mode><Count>2</Count>"), "Bytes1-100"));
		// Next continues after the previous page; Previous below goes back one page from there.
		assertEquals(Arrays.asList("m3", "m4"), all(peek(q, "<Mode>Next</Mode><Count>2</Count>"), "Bytes1-100"));
		assertEquals(Arrays.asList("m1", "m2"), all(peek(q, "<Mode>Previous</Mode><Count>2</Count>"), "Bytes1-100"));
		assertEquals(Arrays.asList("m4", "m5"), all(peek(q, "<Mode>Last</Mode><Count>2</Count>"), "Bytes1-100"));
		// Cursor 3 points straight at the third message, m3.
		assertEquals(Arrays.asList("m3"), all(peek(q, "<Cursor>3</Cursor><Count>1</Count>"), "Bytes1-100"));
		String r = peek(q, "<Mode>Refresh</Mode><Count>1</Count>");
		// Refresh rereads from the cursor left by the last Peek, so it shows m3 again; QueueDepth
		// still counts all five.
		assertEquals(Arrays.asList("m3"), all(r, "Bytes1-100"));
		assertEquals("5", kxyTestServer.value(r, "QueueDepth"));
		// An unknown Mode is refused with the option error.
		refused(s_client.rpc("Peek", q, "<Mode>Sideways</Mode>"), "KXY_ERR_OPTION");
	}

	@Test
	public void peekTrimsToFieldSizeTimesFieldCountAndFullBringsTheRest() throws Exception
	{
		// Open settings cut each shown body to FieldSize 10 times FieldCount 2 = 20 bytes.
		String q = queue("J6.TRIM", "", "<FieldSize>10</FieldSize><FieldCount>2</FieldCount>");
		text(q, "", "message one with a body longer than twenty bytes");
		String r = peek(q, "<Mode>First</Mode><Count>1</Count>");
		assertEquals("Yes", kxyTestServer.value(r, "Partial"));
		// The body is 48 bytes but only 20 are shown, split into two 10-byte fields, and Partial
		// is Yes.
		assertEquals("20", kxyTestServer.value(r, "MessageLength"));
		assertEquals("message on", kxyTestServer.value(r, "Bytes1-10"));
		assertEquals("e with a b", kxyTestServer.value(r, "Bytes11-20"));
		String id = kxyTestServer.value(r, "ConnId");
		// Full with the message's ConnId fetches that message whole: Partial No, length 48, and
		// the field from byte 21 holds the remaining 28 bytes.
		r = peek(q, "<Mode>Full</Mode><ConnId>" + id + "</ConnId>");
		assertEquals("No", kxyTestServer.value(r, "Partial"));
		assertEquals("48", kxyTestServer.value(r, "MessageLength"));
		assertEquals("ody longer than twenty bytes", kxyTestServer.value(r, "Bytes21-30"));
		// Buffer gives the messages with a pending change only: none here
		assertFalse(peek(q, "<Mode>Buffer</Mode>").contains("<Message>"));
	}

	@Test
	public void peekSelectsByMessageCorrelationAndGroupId() throws Exception
	{
		String q = queue("J6.SEL", "", "");
		text(q, "", "plain");
		// Ids are written as the hex of their ASCII bytes while the selectors below give them as
		// plain text.
		text(q, "<messageId>" + hex("MSG-A".getBytes()) + "</messageId>", "by message id");
		text(q, "<correlationId>" + hex("CORR-A".getBytes()) + "</correlationId>", "by correlation id");
		text(q, "<groupId>" + hex("GRP-A".getBytes()) + "</groupId>", "by group id");
		// Count 9 exceeds the depth of four, so any extra entry would mean the selector let it
		// through.
		assertEquals(Arrays.asList("by message id"), all(peek(q, "<Mode>First</Mode><Count>9</Count>"
			+ "<MessageSelector><MessageId>MSG-A</MessageId></MessageSelector>"), "Bytes1-100"));
		assertEquals(Arrays.asList("by correlation id"), all(peek(q, "<Mode>First</Mode><Count>9</Count>"
			+ "<MessageSelector><CorrelationId>CORR-A</CorrelationId></MessageSelector>"), "Bytes1-100"));
		assertEquals(Arrays.asList("by group id"), all(peek(q, "<Mode>First</Mode><Count>9</Count>"
			+ "<MessageSelector><GroupId>GRP-A</GroupId></MessageSelector>"), "Bytes1-100"));
	}

	@Test
	public void peekTakesTheNamespaceAndDepthFromTheUserProfileAndUseMDR() throws Exception
	{
		String q = queue("J6.PROF", "", "");
		writeOrder(q, "", order(20, "ACME", "<ItemCount>0</ItemCount><Note>a</Note>"));
		writeOrder(q, "", order(21, "BETA", "<ItemCount>0</ItemCount><Note>b</Note>"));
		// The default open parses ORDER bodies; opening with UseMDR No shows both as RAW_HEXA.
		assertEquals(Arrays.asList("MDR_RAW", "MDR_RAW"), all(peek(q, "<Mode>First</Mode>"), "KXY_TYPE"));
		assertEquals(Arrays.asList("RAW_HEXA", "RAW_HEXA"), all(peek(open("J6.PROF", "<UseMDR>No</UseMDR>"), "<Mode>First</Mode>"), "KXY_TYPE"));
		// The profile gives J6.PROF namespace :J6NONE and depth 1; a new AccessQueue below then
		// shows one message, unparsed as RAW_HEXA.
		ok(s_client.rpc("UpdateUserProfile", null, "<Type>MQSeries</Type><Backend>QM1</Backend>"
			+ "<Queue><Name>J6.PROF</Name><Namespace>:J6NONE</Namespace><Depth>1</Depth></Queue>"));
		assertEquals(Arrays.asList("RAW_HEXA"), all(peek(open("J6.PROF", ""), "<Mode>First</Mode>"), "KXY_TYPE"));
	}

	@Test
	public void peekAppliesRowColumnAndHeaderFiltersAndVariantsOfTheDirectory() throws Exception
	{
		String q = queue("J6.FILT", "", "");
		writeOrder(q, "<priority>5</priority>", order(42, "ACME", "<ItemCount>0</ItemCount><Note>a</Note>"));
		writeOrder(q, "<priority>4</priority>", order(77, "BETA", "<ItemCount>0</ItemCount><Note>b</Note>"));
		// The filter value is XML-escaped, so the server reads OrderNo > 50.
		ok(s_client.rpc("AddFilter", null, "<Name>j6row</Name><Type>row</Type><Selector>message</Selector><Format>ORDER</Format><Value>OrderNo &gt; 50</Value>"));
		ok(s_client.rpc("AddFilter", null, "<Name>j6col</Name><Type>column</Type><Selector>message</Selector><Format>ORDER</Format><Value>Customer,OrderNo</Value>"));
		ok(s_client.rpc("AddFilter", null, "<Name>j6hdr</Name><Type>row</Type><Selector>header</Selector><Format>MQMD</Format><Value>priority == 5</Value>"));
		// Order 42 fails OrderNo > 50 and is dropped, leaving 77.
		assertEquals(Arrays.asList("77"), all(peek(q, "<Mode>First</Mode><RowDataFilter><Filter>j6row</Filter></RowDataFilter>"), "OrderNo"));
		// UseFilter No switches off filtering even though a row filter is named, so both orders
		// show.
		assertEquals(Arrays.asList("42", "77"), all(peek(q, "<Mode>First</Mode><UseFilter>No</UseFilter>"
			+ "<RowDataFilter><Filter>j6row</Filter></RowDataFilter>"), "OrderNo"));
		// The header filter on MQMD keeps only the priority 5 message, order 42.
		assertEquals(Arrays.asList("42"), all(peek(q, "<Mode>First</Mode><RowHeaderFilter><Filter>j6hdr</Filter></RowHeaderFilter>"), "OrderNo"));
		String r = peek(q, "<Mode>First</Mode><ColumnDataFilter><Filter>j6col</Filter></ColumnDataFilter>");
		// The column filter keeps Customer and OrderNo in the order the filter lists them.
		assertTrue(r, r.contains("<Body><Customer>ACME</Customer><OrderNo>42</OrderNo></Body>"));
		// a variant of ORDER whose filter matches makes the message read as Customer (which fails)
		ok(s_client.rpc("AddFilter", null, "<Name>j6var</Name><Type>row</Type><Selector>message</Selector><Format>ORDER</Format><Value>Customer == \"J6VAR\"</Value>"));
		// The variant says an ORDER whose filter j6var matches is read as Customer instead.
		ok(s_client.rpc("AddVariant", null, "<Name>A6var</Name><Format>ORDER</Format><Filter>j6var</Filter><RealFormat>Customer</RealFormat>"));
		try
		{
			// Written as raw hex with format ORDER so the bytes match the ORDER layout; Customer
			// J6VAR makes the variant apply.
			hexa(q, "ORDER", hex(orderBytes(12, "J6VAR", "x")));
			r = nth(peek(q, "<Mode>Last</Mode><Count>1</Count>"), 0);
			// Reading those bytes as the XML-based Customer fails, so status is parse error and
			// KXM_ERR_FMT names the format tried.
			assertEquals(r, "MDR_PARSE_ERROR", kxyTestServer.value(r, "KXY_STATUS"));
			assertEquals(r, ":SAMPLE:Customer", kxyTestServer.value(r, "KXM_ERR_FMT"));
		}
		finally
		{
			// Deleting the variant in finally keeps it out of the shared directory even if an
			// assertion above fails.
			ok(s_client.rpc("DeleteVariant", null, "<Name>A6var</Name>"));
		}
	}

	@Test
	public void peekParsesSystemHeadersWithTheirNestedPayloads() throws Exception
	{
		String q = queue("J6.SYS", "", "");
		// Each system-header case below builds its header with the MQ header classes, writes it
		// and its payload into one MQMessage, and puts those exact bytes as hex under the header's
		// MQ format name.
		MQMessage m = new MQMessage();
		MQDLH dlh = new MQDLH();
		dlh.setReason(2053);
		dlh.setDestQName("J6.FULL");
		dlh.setDestQMgrName("QM1");
		// Format, encoding and CCSID tell the reader how to parse what follows the header: here an
		// ORDER.
		dlh.setFormat("ORDER");
		dlh.setEncoding(273);
		dlh.setCodedCharSetId(819);
		dlh.write(m);
		m.write(orderBytes(30, "DEAD", "late"));
		hexa(q, "MQDEAD", hex(m));
		m = new MQMessage();
		MQXQH xqh = new MQXQH();
		xqh.setRemoteQName("J6.FAR");
		xqh.setRemoteQMgrName("QM9");
		// The transmission header carries its own MQMD, whose format MQSTR types the text after
		// it.
		xqh.getMsgDesc().setFormat("MQSTR");
		xqh.write(m);
		m.writeString("xmit body");
		hexa(q, "MQXMIT", hex(m));
		m = new MQMessage();
		MQMDE mde = new MQMDE();
		mde.setFormat("MQSTR");
		mde.setGroupId("GRP-E".getBytes());
		mde.setMsgSeqNumber(2);
		mde.write(m);
		m.writeString("mde body");
		hexa(q, "MQHMDE", hex(m));
		m = new MQMessage();
		MQRFH2 rfh2 = new MQRFH2();
		rfh2.setFormat("MQSTR");
		// CCSID 1208 on the RFH2 payload shows up below as kxyCCSID on the parsed Customer.
		rfh2.setCodedCharSetId(1208);
		rfh2.setFieldValue("usr", "color", "red");
		rfh2.write(m);
		m.writeString("<Customer id=\"5\"><Name>Zoe</Name></Customer>");
		hexa(q, "MQHRF2", hex(m));
		m = new MQMessage();
		MQRFH rfh = new MQRFH();
		rfh.setFormat("MQSTR");
		rfh.addNameValuePair("size", "big");
		rfh.write(m);
		m.writeString("rfh body");
		hexa(q, "MQHRF", hex(m));
		PCFMessage event = new PCFMessage(7, 44, 1, true);	// MQCFT_EVENT, MQCMD_Q_MGR_EVENT
		event.addParameter(2015, "QM1");			// MQCA_Q_MGR_NAME
		event.addParameter(2002, "J6.NONE");		// MQCA_BASE_Q_NAME
		m = new MQMessage();
		event.write(m);
		hexa(q, "MQEVENT", hex(m));
		PCFMessage admin = new PCFMessage(13);		// MQCMD_INQUIRE_Q
		admin.addParameter(2016, "J6.*");			// MQCA_Q_NAME
		admin.addParameter(20, 1);					// MQIA_Q_TYPE
		m = new MQMessage();
		admin.write(m);
		hexa(q, "MQADMIN", hex(m));
		String r = peek(q, "<Mode>First</Mode><Count>10</Count>");
		// Every system format is named under the internal message editor namespace, in put order.
		assertEquals(Arrays.asList(":CandleInternal.MessageEditor:MQDEAD", ":CandleInternal.MessageEditor:MQXMIT",
			":CandleInternal.MessageEditor:MQHMDE", ":CandleInternal.MessageEditor:MQHRF2", ":CandleInternal.MessageEditor:MQHRF",
			":CandleInternal.MessageEditor:MQEVENT", ":CandleInternal.MessageEditor:MQADMIN"), all(r, "pFormat"));
		// dead-letter header, then the ORDER it carries
		assertTrue(nth(r, 0), nth(r, 0).contains("<Reason>2053</Reason><DestQName>J6.FULL</DestQName>")
			&& nth(r, 0).contains("<MessageData kxyType=\"MDR_RAW\" kxyCCSID=\"819\" kxyFormat=\":SAMPLE:ORDER\"><StrucId>ORD</StrucId><OrderNo>30</OrderNo><Customer>DEAD</Customer>"));
		// The nested MQMD of the transmission header is shown as XMITMQMD.
		assertTrue(nth(r, 1), nth(r, 1).contains("<RemoteQName>J6.FAR</RemoteQName><RemoteQMgrName>QM9</RemoteQMgrName><XMITMQMD><StrucId>MD</StrucId>")
			&& nth(r, 1).contains("<Bytes1-100>xmit body</Bytes1-100>"));
		// The group id comes back as the hex of the bytes set, zero-padded to the full field.
		assertTrue(nth(r, 2), nth(r, 2).contains("<GroupId>4752502D45000000") && nth(r, 2).contains("<MsgSeqNumber>2</MsgSeqNumber>")
			&& nth(r, 2).contains("<Bytes1-100>mde body</Bytes1-100>"));
		// RFH2: the NameValue folders, then the XML payload read as Customer
		assertTrue(nth(r, 3), nth(r, 3).contains("<NameValue><usr><color>red</color></usr></NameValue>")
			&& nth(r, 3).contains("kxyType=\"MDR_XML\" kxyCCSID=\"1208\" kxyFormat=\":SAMPLE:Customer\"><Name>Zoe</Name></MessageData>"));
		assertTrue(nth(r, 4), nth(r, 4).contains("<ValueData kxyType=\"RAW_TEXT\" kxyCCSID=\"819\">size big</ValueData>")
			&& nth(r, 4).contains("<Bytes1-100>rfh body</Bytes1-100>"));
		// StringLength 7 is the length of J6.NONE; CodedCharSetId 0 is shown as written.
		assertTrue(nth(r, 5), nth(r, 5).contains("<Type>7</Type>") && nth(r, 5).contains("<Command>44</Command>")
			&& nth(r, 5).contains("<Parameter>2002</Parameter><CodedCharSetId>0</CodedCharSetId><StringLength>7</StringLength><Value>J6.NONE</Value>"));
		assertTrue(nth(r, 6), nth(r, 6).contains("<Command>13</Command>") && nth(r, 6).contains("<Parameter>20</Parameter><Value>1</Value>"));
	}

	@Test
	public void aNestedPayloadThatDoesNotParseFallsBackToRaw() throws Exception
	{
		// Two malformed cases: a header whose payload is short, and bytes too short for the header
		// itself.
		String q = queue("J6.CHAIN", "", "");
		MQMessage m = new MQMessage();
		MQDLH dlh = new MQDLH();
		dlh.setFormat("ORDER");
		dlh.setEncoding(273);
		dlh.setCodedCharSetId(819);
		dlh.write(m);
		// Two bytes cannot hold the 22-byte ORDER fixed part.
		m.writeString("OR");		// too short for an ORDER
		hexa(q, "MQDEAD", hex(m));
		hexa(q, "MQDEAD", "444C4820");	// too short for the dead-letter header: read raw
		String r = peek(q, "<Mode>First</Mode><Count>10</Count>");
		// The outer header still parses, so KXY_TYPE stays MDR_RAW while KXY_TYPE_NESTED and
		// kxyType show the payload as raw text with an empty format.
		assertTrue(nth(r, 0), nth(r, 0).contains("<KXY_TYPE>MDR_RAW</KXY_TYPE><KXY_TYPE_NESTED>RAW_TEXT</KXY_TYPE_NESTED>")
			&& nth(r, 0).contains("<MessageData kxyType=\"RAW_TEXT\" kxyCCSID=\"819\" kxyFormat=\"\"><Bytes1-100>OR</Bytes1-100>"));
		// When the header itself fails, the whole message is a parse error and its four bytes are
		// shown as text.
		assertEquals(nth(r, 1), "MDR_PARSE_ERROR", kxyTestServer.value(nth(r, 1), "KXY_STATUS"));
		assertEquals(nth(r, 1), "RAW_TEXT", kxyTestServer.value(nth(r, 1), "KXY_TYPE"));
		assertEquals(nth(r, 1), "DLH ", kxyTestServer.value(nth(r, 1), "Bytes1-100"));
	}

	@Test
	public void refreshReadsTheCurrentPageAgain() throws Exception
	{
		String q = queue("J6.REFR", "", "");
		text(q, "<priority>1</priority>", "old");
		assertEquals(Arrays.asList("old"), all(peek(q, "<Mode>First</Mode><Count>5</Count>"), "Bytes1-100"));
		// A second open of the same queue writes behind the first connection's back.
		String other = open("J6.REFR", "");
		text(other, "<priority>9</priority>", "new");
		// Refresh rereads q's current page, so the message put through the other handle shows up;
		// priority 9 is returned ahead of priority 1.
		String r = ok(s_client.rpc("Refresh", q, ""));
		assertEquals(Arrays.asList("new", "old"), all(r, "Bytes1-100"));
	}

	@Test
	public void parseMsgAgainReadsABigMessageAsXmlAndParseIngoreAsRaw() throws Exception
	{
		String q = queue("J6.BIG", "", "");
		// Entities are escaped so the text body holds literal XML; 60000 items make it far larger
		// than the peek shows.
		StringBuilder big = new StringBuilder("&lt;Big&gt;");
		for (int i = 0; i < 60000; i++)
			big.append("&lt;A&gt;item ").append(String.format("%06d", i)).append("&lt;/A&gt;");
		text(q, "", big.append("&lt;/Big&gt;").toString());
		String r = peek(q, "<Mode>First</Mode>");
		// The first peek leaves the big body unparsed and shows only 1000 bytes.
		assertEquals("UNKNOWNFORMAT", kxyTestServer.value(r, "KXY_TYPE"));
		assertEquals("1000", kxyTestServer.value(r, "MessageLength"));
		String id = kxyTestServer.value(r, "ConnId");
		// ParseMsgAgain parses the whole stored message as standalone XML.
		r = ok(s_client.rpc("ParseMsgAgain", q, "<ConnId>" + id + "</ConnId>"));
		assertEquals("STANDALONE", kxyTestServer.value(r, "KXY_TYPE"));
		// The substring only shortens the failure message.
		assertTrue(r.substring(0, 2000), r.contains("<Body><Big><A>item 000000</A><A>item 000001</A>"));
		// The server's call name is spelled ParseIngoreMsgAgain; it rereads the same message as
		// raw text.
		r = ok(s_client.rpc("ParseIngoreMsgAgain", q, "<ConnId>" + id + "</ConnId>"));
		assertEquals("RAW_TEXT", kxyTestServer.value(r, "KXY_TYPE"));
		assertTrue(r.substring(0, 2000), r.contains("<Body><Bytes1-100>&lt;Big&gt;&lt;A&gt;item 000000&lt;/A&gt;"));
	}

	@Test
	public void updateReplacesTheMessageBodyAndHeader() throws Exception
	{
		String q = queue("J6.UPD", "", "");
		writeOrder(q, "", order(50, "ACME", "<ItemCount>0</ItemCount><Note>first</Note>"));
		text(q, "", "some text");
		String r = peek(q, "<Mode>First</Mode><Count>5</Count>");
		List<String> ids = all(r, "ConnId");
		// Update addresses the first message by its ConnId and replaces body and MQMD fields in
		// place.
		ok(s_client.rpc("Update", q, message("<ConnId>" + ids.get(0) + "</ConnId><KXY_TYPE>MDR_RAW</KXY_TYPE><pFormat>:SAMPLE:ORDER</pFormat>",
			"<persistence>1</persistence><correlationId>" + hex("UPD".getBytes()) + "</correlationId>",
			order(51, "ACME", "<ItemCount>1</ItemCount><Item><Sku>Z9</Sku><Qty>3</Qty><Price>7</Price></Item><Note>second</Note>"))));
		ok(s_client.rpc("Update", q, message("<ConnId>" + ids.get(1) + "</ConnId><KXY_TYPE>RAW_TEXT</KXY_TYPE>", "", "other text")));
		r = peek(q, "<Mode>First</Mode><Count>5</Count>");
		// Depth stays 2, so Update replaced the messages rather than adding new ones.
		assertEquals("2", kxyTestServer.value(r, "QueueDepth"));
		assertEquals(Arrays.asList("51"), all(r, "OrderNo"));
		assertTrue(nth(r, 0), nth(r, 0).contains("<Sku>Z9</Sku><Qty>3</Qty><Price>7</Price></Item><Note>second</Note>")
			&& nth(r, 0).contains("<persistence>1</persistence>") && nth(r, 0).contains("<correlationId>555044000000"));
		assertEquals(Arrays.asList("other text"), all(r, "Bytes1-100"));
	}

	@Test
	public void anXmlMessageKeepsOneRootThroughPeekAndUpdate() throws Exception
	{
		String q = queue("J6.XML", "", "");
		// Text written with escaped markup is shown as parsed XML under its single Customer root.
		text(q, "", "&lt;Customer id=\"5\"&gt;&lt;Name&gt;Zoe&lt;/Name&gt;&lt;/Customer&gt;");
		String r = peek(q, "<Mode>First</Mode>");
		assertTrue(r, r.contains("<Body><Customer id=\"5\"><Name>Zoe</Name></Customer></Body>"));
		ok(s_client.rpc("Update", q, message("<ConnId>" + kxyTestServer.value(r, "ConnId") + "</ConnId><KXY_TYPE>MDR_XML</KXY_TYPE>"
			+ "<pFormat>:SAMPLE:Customer</pFormat>", "", "<Customer id=\"5\"><Name>Zoey</Name></Customer>")));
		r = peek(q, "<Mode>First</Mode>");
		assertTrue(r, r.contains("<Body><Customer id=\"5\"><Name>Zoey</Name></Customer></Body>"));
		String stored = new String(java.util.HexFormat.of().parseHex(kxyTestServer.value(ok(s_client.rpc("GetHexaDecimal", q,
			"<ConnId>" + kxyTestServer.value(r, "ConnId") + "</ConnId>")), "Value")), "UTF-8");
		// The stored body is an XML declaration, a newline, then one Customer root, not a wrapped
		// copy.
		assertTrue(stored, stored.endsWith("?>\n<Customer id=\"5\"><Name>Zoey</Name></Customer>"));
	}

	@Test
	public void hexaDecimalOfAFieldAndOfTheWholeMessage() throws Exception
	{
		String q = queue("J6.HEX", "", "");
		writeOrder(q, "", order(60, "ACME", "<ItemCount>0</ItemCount><Note>n</Note>"));
		text(q, "", "plain text");
		List<String> ids = all(peek(q, "<Mode>First</Mode><Count>5</Count>"), "ConnId");
		// Field hex for OrderNo 60 is its 4-byte big-endian value 0000003c, in lowercase.
		assertEquals("0000003c", kxyTestServer.value(ok(s_client.rpc("GetHexaDecimal", q, "<ConnId>" + ids.get(0) + "</ConnId><Field>OrderNo</Field>")), "Value"));
		assertEquals(hex("plain text".getBytes()), kxyTestServer.value(ok(s_client.rpc("GetHexaDecimal", q, "<ConnId>" + ids.get(1) + "</ConnId>")), "Value"));
		// Uppercase hex is accepted too: 0000003D sets OrderNo to 61.
		ok(s_client.rpc("SetHexaDecimal", q, "<ConnId>" + ids.get(0) + "</ConnId><Field>OrderNo</Field><Value>0000003D</Value>"));
		ok(s_client.rpc("SetHexaDecimal", q, "<ConnId>" + ids.get(1) + "</ConnId><Value>" + hex("hexa text".getBytes()) + "</Value>"));
		String r = peek(q, "<Mode>First</Mode><Count>5</Count>");
		assertEquals(Arrays.asList("61"), all(r, "OrderNo"));
		assertEquals(Arrays.asList("hexa text"), all(r, "Bytes1-100"));
		// Any non-hex digit is refused naming the first bad character, and an unknown ConnId is
		// refused as well.
		refused(s_client.rpc("SetHexaDecimal", q, "<ConnId>" + all(r, "ConnId").get(1) + "</ConnId><Value>ZZ12</Value>"), "Invalid hexadecimal character: Z");
		refused(s_client.rpc("GetHexaDecimal", q, "<ConnId>99999</ConnId>"), "KXY_ERR_CONN_ID");
		// negative 64-bit fields (int64, double, float, decimal) go back from the hex they are shown as
		java.nio.file.Files.write(new java.io.File(kxyTestServer.s_home, "formats/J6HEX.xml").toPath(), ("<Namespace><Format name=\"MEAS\">"
			+ "<Field name=\"Big\" type=\"int64\"/><Field name=\"Ratio\" type=\"double\"/><Field name=\"Frac\" type=\"float\"/>"
			+ "<Field name=\"Amount\" type=\"decimal\"/></Format></Namespace>").getBytes("UTF-8"));
		ok(s_client.rpc("UpdateUserProfile", null, "<Type>MQSeries</Type><Backend>QM1</Backend>"
			+ "<Queue><Name>J6.HEXN</Name><Namespace>:J6HEX</Namespace></Queue>"));
		String n = queue("J6.HEXN", "", "");
		write(n, "<KXY_TYPE>MDR_RAW</KXY_TYPE><pFormat>:J6HEX:MEAS</pFormat>", "<format>MEAS</format>",
			"<Big>-5</Big><Ratio>-2.5</Ratio><Frac>-1.5</Frac><Amount>-0.5</Amount>");
		String id = kxyTestServer.value(peek(n, "<Mode>First</Mode>"), "ConnId");
		// -5 as int64 in two's complement is fffffffffffffffb.
		assertEquals("fffffffffffffffb", kxyTestServer.value(ok(s_client.rpc("GetHexaDecimal", n, "<ConnId>" + id + "</ConnId><Field>Big</Field>")), "Value"));
		// Each field is read as hex and written straight back, so every value must survive the
		// round trip unchanged.
		for (String f : new String[] { "Big", "Ratio", "Frac", "Amount" })
			ok(s_client.rpc("SetHexaDecimal", n, "<ConnId>" + id + "</ConnId><Field>" + f + "</Field><Value>" + kxyTestServer.value(
				ok(s_client.rpc("GetHexaDecimal", n, "<ConnId>" + id + "</ConnId><Field>" + f + "</Field>")), "Value") + "</Value>"));
		// fffffffffffffffa is -6, the only value changed below.
		ok(s_client.rpc("SetHexaDecimal", n, "<ConnId>" + id + "</ConnId><Field>Big</Field><Value>fffffffffffffffa</Value>"));
		r = peek(n, "<Mode>First</Mode>");
		assertTrue(r, r.contains("<Body><Big>-6</Big><Ratio>-2.5</Ratio><Frac>-1.5</Frac><Amount>-0.5</Amount></Body>"));
	}

	/**
	 * Timeout of 120000 ms on this test.
	 */
	@Test(timeout = 120000)
	public void hexaAndTextValuesInAnAsciiAndAnEbcdicCcsid() throws Exception
	{
		// The same text Hi! gives different bytes under CCSID 819 and CCSID 500, and each converts
		// back.
		assertEquals("486921", kxyTestServer.value(ok(s_client.rpc("GetHexaValue", null, "<CCSID>819</CCSID><Value>Hi!</Value>")), "Value"));
		assertEquals("C8894F", kxyTestServer.value(ok(s_client.rpc("GetHexaValue", null, "<CCSID>500</CCSID><Value>Hi!</Value>")), "Value"));
		assertEquals("Hi!", kxyTestServer.value(ok(s_client.rpc("GetTextValue", null, "<CCSID>500</CCSID><Value>C8894F</Value>")), "Value"));
		assertEquals("HiZ", kxyTestServer.value(ok(s_client.rpc("GetTextValue", null, "<CCSID>819</CCSID><Value>48695A</Value>")), "Value"));
		refused(s_client.rpc("GetTextValue", null, "<CCSID>819</CCSID><Value>4G</Value>"), "Invalid hexadecimal character: G");
		// a lone lead byte of the double-byte CCSID 943 cannot be text: the value comes back as hexa
		String r = ok(s_client.rpc("GetTextValue", null, "<CCSID>943</CCSID><Value>4882</Value>"));
		assertEquals("4882", kxyTestServer.value(r, "Value"));
		assertEquals("Hexa", kxyTestServer.value(r, "Type"));
	}

	@Test
	public void findReplaceAndApply() throws Exception
	{
		String q = queue("J6.FIND", "", "");
		writeOrder(q, "<priority>5</priority>", order(70, "Bob", "<ItemCount>0</ItemCount><Note>bob and bob</Note>"));
		text(q, "<priority>4</priority>", "a text with Bob");
		List<String> ids = all(peek(q, "<Mode>First</Mode><Count>5</Count>"), "ConnId");
		// Find is case-insensitive by default: BOB hits the first bob in Note at offset 0.
		String r = ok(s_client.rpc("Find", q, "<Column>Note</Column><Value>BOB</Value>"));
		assertEquals(Arrays.asList(ids.get(0), "0"), Arrays.asList(kxyTestServer.value(r, "ConnId"), kxyTestServer.value(r, "Offset")));
		// Next moves to the next hit in the same field: in "bob and bob" the second bob starts at
		// offset 8.
		r = ok(s_client.rpc("Find", q, "<Column>Note</Column><Value>BOB</Value><Mode>Next</Mode>"));
		assertEquals("8", kxyTestServer.value(r, "Offset"));
		// With Case Yes, BOB matches nothing, since Note holds only lowercase bob.
		assertFalse(ok(s_client.rpc("Find", q, "<Column>Note</Column><Value>BOB</Value><Case>Yes</Case>")).contains("<ConnId>"));
		// Position 1 starts the search at the second message; in "a text with Bob" text starts at
		// offset 2.
		r = ok(s_client.rpc("Find", q, "<Column>Bytes1-100</Column><Value>text</Value><Mode>Next</Mode><Position>1</Position>"));
		assertEquals(Arrays.asList(ids.get(1), "2"), Arrays.asList(kxyTestServer.value(r, "ConnId"), kxyTestServer.value(r, "Offset")));
		// Type RAW_TEXT limits the search to raw text messages; Bob starts at offset 12 there.
		r = ok(s_client.rpc("Find", q, "<Column>Bytes1-100</Column><Value>Bob</Value><Case>Yes</Case><Type>RAW_TEXT</Type>"));
		assertEquals(Arrays.asList(ids.get(1), "12"), Arrays.asList(kxyTestServer.value(r, "ConnId"), kxyTestServer.value(r, "Offset")));
		// ColumnType Header searches MQMD fields; only the text message has format MQSTR.
		r = ok(s_client.rpc("Find", q, "<Column>format</Column><ColumnType>Header</ColumnType><Value>MQSTR</Value><All>Yes</All>"));
		assertEquals(ids.get(1), kxyTestServer.value(r, "ConnId"));
		// Replace only queues a pending change at the given offset; nothing reaches the queue
		// until Apply.
		ok(s_client.rpc("Replace", q, "<ConnId>" + ids.get(0) + "</ConnId><Column>Customer</Column><OldValue>Bob</OldValue>"
			+ "<NewValue>Robert</NewValue><Offset>0</Offset>"));
		ok(s_client.rpc("Replace", q, "<ConnId>" + ids.get(1) + "</ConnId><Column>Bytes1-100</Column><OldValue>Bob</OldValue>"
			+ "<NewValue>Rob</NewValue><Offset>12</Offset>"));
		r = ok(s_client.rpc("Apply", q, ""));
		// Apply reports 2 completed messages and 2 replacements.
		assertEquals(Arrays.asList("2", "2"), Arrays.asList(kxyTestServer.value(r, "Completion"), kxyTestServer.value(r, "Replaces")));
		// Buffer lists the messages that had pending changes, now showing their new values.
		r = peek(q, "<Mode>Buffer</Mode>");
		assertEquals(Arrays.asList("Robert"), all(r, "Customer"));
		assertEquals(Arrays.asList("a text with Rob"), all(r, "Bytes1-100"));
		// A fresh browse shows the same values, so Apply wrote them to the queue.
		r = peek(q, "<Mode>First</Mode><Count>5</Count>");
		assertEquals(Arrays.asList("Robert"), all(r, "Customer"));
		assertEquals(Arrays.asList("a text with Rob"), all(r, "Bytes1-100"));
	}
}
