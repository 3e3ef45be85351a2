package com.rallanix.messages.kxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** Session, formats and profiles through /RPC2 of the started server. */
public class kxyProfileTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		kxyTestServer.start();
	}

	private static void success(String response)
	{
		assertEquals(response, "Success", kxyTestServer.value(response, "ReturnCode"));
	}

	private static void error(String response, String code)
	{
		assertEquals(response, "Exception", kxyTestServer.value(response, "ReturnCode"));
		assertTrue(response, response.contains(code));
	}

	private static kxyTestServer session(String user) throws Exception
	{
		kxyTestServer c = new kxyTestServer();
		success(c.login(user, "pw"));
		return c;
	}

	// ---- one test per job ----

	@Test
	public void loginRepliesWithHandleAndSettings() throws Exception
	{
		String r = new kxyTestServer().login("p3user", "pw");
		success(r);
		assertTrue(r, kxyTestServer.value(r, "Handle").startsWith("Thread-"));
		assertEquals("Yes", kxyTestServer.value(r, "ClientConnectionCredentials"));
		assertEquals("512000", kxyTestServer.value(r, "EditMsgExBytes"));
	}

	@Test
	public void loginWithoutUserIdIsRefused() throws Exception
	{
		error(new kxyTestServer().rpc("Login", null, "<Password>119,112</Password>"), "KXY_ERR_NULL");
	}

	@Test
	public void logoutClosesTheSession() throws Exception
	{
		kxyTestServer c = session("p3user");
		success(c.rpc("Logout", null, ""));
		error(c.rpc("echo", null, "<A>1</A>"), "KXY_ERR_SESSION_CLOSED");
	}

	@Test
	public void holdAndCancelHold() throws Exception
	{
		kxyTestServer c = session("p3user");
		success(c.rpc("Hold", null, ""));
		success(c.rpc("Hold", null, "<Cancel>Yes</Cancel>"));
	}

	@Test
	public void echoReturnsTheBody() throws Exception
	{
		String r = session("p3user").rpc("echo", null, "<A>1</A><B>two</B>");
		success(r);
		assertEquals("two", kxyTestServer.value(r, "B"));
	}

	@Test
	public void listFormatsOfSampleAndSystemNamespaces() throws Exception
	{
		kxyTestServer c = session("p3user");
		String sample = c.rpc("ListFormats", null, "");
		assertTrue(sample, sample.contains("<FormatList><Format>Customer</Format><Format>ORDER</Format></FormatList>"));
		String system = c.rpc("ListFormats", null, "<Namespace>:CandleInternal.MessageEditor</Namespace>");
		assertTrue(system, system.contains("<Format>MQDEAD</Format>") && system.contains("<Format>TextMessage</Format>"));
		assertFalse(system, system.contains("ORDER"));
	}

	@Test
	public void getMetadataOfBinaryAndXmlFormats() throws Exception
	{
		kxyTestServer c = session("p3user");
		String order = c.rpc("GetMetadata", null, "<Name>ORDER</Name>");
		assertTrue(order, order.contains("KXY_TYPE=\"MDR_RAW\""));
		assertTrue(order, order.contains("<Customer kxyType=\"STRING\" maxCard=\"1\" maxLen=\"12\""));
		assertTrue(order, order.contains("<Item kxyType=\"GROUP\" maxCard=\"unbounded\" minCard=\"0\"><Sku"));
		String customer = c.rpc("GetMetadata", null, "<Name>:SAMPLE:Customer</Name>");
		assertTrue(customer, customer.contains("KXY_TYPE=\"MDR_XML\" Root=\"Customer\""));
		assertTrue(customer, customer.contains("<Email kxyType=\"STRING\" maxCard=\"unbounded\""));
	}

	@Test
	public void getMetadataOfUnknownFormatFails() throws Exception
	{
		error(session("p3user").rpc("GetMetadata", null, "<Name>NOPE</Name>"), "KXMRC_UNKNOWN_FORMAT");
	}

	@Test
	public void listMBCSGivesTheConfiguredCCSIDs() throws Exception
	{
		String r = session("p3user").rpc("ListMBCS", null, "");
		assertTrue(r, r.contains("<MBCS><CCSID>943</CCSID><CCSID>1386</CCSID></MBCS>"));
	}

	@Test
	public void globalProfileStyle() throws Exception
	{
		kxyTestServer c = session("p3user");
		success(c.rpc("GetGlobalProfile", null, ""));
		File file = new File(kxyTestServer.s_home, "profile/profile.xml");
		String text = new String(Files.readAllBytes(file.toPath()), "UTF-8").replace("<GlobalProfile/>", "<GlobalProfile></GlobalProfile>");
		Files.write(file.toPath(), text.replace("</GlobalProfile>", "<Style><Font>P3Font</Font></Style></GlobalProfile>").getBytes("UTF-8"));
		String r = c.rpc("GetGlobalProfile", null, "<Type>Style</Type>");
		assertTrue(r, r.contains("<GlobalProfile><Style><Font>P3Font</Font></Style></GlobalProfile>"));
	}

	@Test
	public void contextsAndDefaultsWrittenThenRead() throws Exception
	{
		kxyTestServer c = session("p3user");
		success(c.rpc("UpdateGlobalProfile", null, "<Context><Name>P3CTX</Name><URL>file:/p3</URL><Factory>QCF</Factory></Context>"));
		String r = c.rpc("GetGlobalProfile", null, "<Type>Contexts</Type>");
		assertTrue(r, r.contains("<Context><Name>P3CTX</Name><URL>file:/p3</URL><Factory>QCF</Factory></Context>"));
		success(c.rpc("UpdateGlobalProfile", null, "<Defaults/><Context><Name>P3CTX</Name><Count>25</Count></Context>"));
		r = c.rpc("GetGlobalProfile", null, "<Type>Defaults</Type>");
		assertTrue(r, r.contains("<Defaults><Context><Name>P3CTX</Name><Count>25</Count></Context>"));
	}

	@Test
	public void clientConnectionsOnlyForAdminsAndMaskedForOthers() throws Exception
	{
		kxyTestServer user = session("p3user");
		String connection = "<ClientConnection><Name>undefined</Name><Host>p3host</Host><Port>1414</Port>"
			+ "<Channel>P3.SVRCONN</Channel><Resource>P3QM</Resource><Properties><Property>"
			+ "<Name>MQAdminUser</Name><Value>mqm</Value></Property></Properties></ClientConnection>";
		error(user.rpc("UpdateGlobalProfile", null, connection), "KXY_ERR_OWNER");
		kxyTestServer admin = session("admin");
		success(admin.rpc("UpdateGlobalProfile", null, connection));
		String r = admin.rpc("GetGlobalProfile", null, "<Type>ClientConnections</Type>");
		assertTrue(r, r.contains("<Name>p3host$P3QM$P3.SVRCONN</Name>"));
		assertTrue(r, r.contains("<Value>mqm</Value>") && r.contains("<AdminCredentials>Yes</AdminCredentials>"));
		r = user.rpc("GetGlobalProfile", null, "<Type>ClientConnections</Type>");
		assertTrue(r, r.contains("<Name>p3host$P3QM$P3.SVRCONN</Name>"));
		assertTrue(r, !r.contains("<Value>mqm</Value>") && r.contains("<AdminCredentials>No</AdminCredentials>"));
	}

	@Test
	public void userProfileWrittenThenRead() throws Exception
	{
		kxyTestServer c = session("p3user");
		success(c.rpc("UpdateUserProfile", null, "<Type>MQSeries</Type><Backend>P3QM</Backend>"
			+ "<Queue><Name>P3.IN</Name><Namespace>:SAMPLE</Namespace><Depth>50</Depth></Queue>"));
		String r = c.rpc("GetUserProfile", null, "<Type>MQSeries</Type><Backend>P3QM</Backend><Queue>P3.IN</Queue>");
		assertTrue(r, r.contains("<UserProfile><Backend><Queues><Queue><Name>P3.IN</Name><Namespace>:SAMPLE</Namespace><Depth>50</Depth>"));
		r = c.rpc("GetUserProfile", null, "");
		assertTrue(r, r.contains("<LimitEditMsgExBytes>5242880</LimitEditMsgExBytes>"));
	}

	// ---- rules the jobs rest on ----

	@Test
	public void requestWithoutSessionCookieIsRefused() throws Exception
	{
		kxyTestServer other = new kxyTestServer();
		other.m_handle = session("p3user").m_handle;
		error(other.rpc("echo", null, "<A>1</A>"), "KXY_ERR_SECURITY");
	}

	@Test
	public void emptyLoginWithKnownCookieLogsInAgain() throws Exception
	{
		kxyTestServer c = session("p3again");
		String r = c.rpc("Login", null, "");
		success(r);
		assertEquals("p3again", kxyTestServer.value(r, "UserId"));
		assertFalse(r, r.contains("<Password>"));
	}

	@Test
	public void contextWithSameNameIsReplacedAndNameOnlyRemovesIt() throws Exception
	{
		kxyTestServer c = session("p3user");
		success(c.rpc("UpdateGlobalProfile", null, "<Context><Name>P3TWICE</Name><URL>file:/a</URL></Context>"));
		success(c.rpc("UpdateGlobalProfile", null, "<Context><Name>P3TWICE</Name><URL>file:/b</URL></Context>"));
		String r = c.rpc("GetGlobalProfile", null, "<Type>Contexts</Type>");
		assertTrue(r, r.contains("<Name>P3TWICE</Name><URL>file:/b</URL>") && !r.contains("file:/a"));
		success(c.rpc("UpdateGlobalProfile", null, "<Context><Name>P3TWICE</Name></Context>"));
		assertFalse(c.rpc("GetGlobalProfile", null, "<Type>Contexts</Type>").contains("P3TWICE"));
	}

	@Test
	public void queueTakesItsDepthFromTheUserProfile() throws Exception
	{
		kxyTestServer c = session("p3user");
		success(c.rpc("UpdateGlobalProfile", null, "<Context><Name>P3JMS</Name>"
			+ "<URL>vm://p3broker?broker.persistent=false&amp;broker.useJmx=false</URL><Factory>QueueConnectionFactory</Factory>"
			+ "<Provider>org.apache.activemq.jndi.ActiveMQInitialContextFactory</Provider>"
			+ "<Properties><Property><Name>queue.p3.in</Name><Value>P3.IN</Value></Property></Properties></Context>"));
		success(c.rpc("UpdateUserProfile", null, "<Type>JMS</Type><Backend>P3JMS</Backend><Queue><Name>p3.in</Name><Depth>2</Depth></Queue>"));
		String conn = kxyTestServer.value(c.rpc("CreateConnection", null, "<MessagingType>JMS</MessagingType><Resource>P3JMS</Resource>"), "ConnId");
		String r = c.rpc("AccessQueue", conn, "<QName>p3.in</QName>");
		success(r);
		String queue = kxyTestServer.value(r, "ConnId");
		for (int i = 0; i < 3; i++)
			success(c.rpc("Write", queue, "<Message><Header><KXY><KXY_TYPE>RAW_TEXT</KXY_TYPE></KXY><MD><BodyType>Text</BodyType></MD>"
				+ "</Header><Body>p3</Body></Message>"));
		r = c.rpc("Peek", queue, "<Mode>First</Mode>");
		assertEquals(r, 2, r.split("<Message>", -1).length - 1);
	}

	@Test
	public void userQueueWithOnlyNameIsRemoved() throws Exception
	{
		kxyTestServer c = session("p3user");
		success(c.rpc("UpdateUserProfile", null, "<Type>MQSeries</Type><Backend>P3QM2</Backend>"
			+ "<Queue><Name>P3.OUT</Name><Depth>9</Depth></Queue>"));
		success(c.rpc("UpdateUserProfile", null, "<Type>MQSeries</Type><Backend>P3QM2</Backend><Queue><Name>P3.OUT</Name></Queue>"));
		String r = c.rpc("GetUserProfile", null, "<Type>MQSeries</Type><Backend>P3QM2</Backend>");
		assertTrue(r, r.contains("<Name>P3QM2</Name>") && !r.contains("P3.OUT"));
	}
}
