package com.rallanix.messages.kxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** JMS jobs through /RPC2 with ActiveMQ's JNDI provider and its embedded vm:// broker. */
public class kxyJMSTest
{
	static final String PROVIDER = "org.apache.activemq.jndi.ActiveMQInitialContextFactory";

	@BeforeClass
	public static void start() throws Exception
	{
		kxyTestServer.start();
	}

	/** Logs in and adds a JMS Context with two queue bindings; returns the client. */
	static kxyTestServer client(String user, String context, String broker) throws Exception
	{
		kxyTestServer c = new kxyTestServer();
		c.login(user, "secret");
		String r = c.rpc("UpdateGlobalProfile", null, "<Context><Name>" + context + "</Name>"
			+ "<URL>vm://" + broker + "?broker.persistent=false&amp;broker.useJmx=false</URL>"
			+ "<Factory>QueueConnectionFactory</Factory><Provider>" + PROVIDER + "</Provider>"
			+ "<Properties><Property><Name>queue.jobs8/in</Name><Value>JOBS8.IN</Value></Property>"
			+ "<Property><Name>queue.jobs8/out</Name><Value>JOBS8.OUT</Value></Property></Properties></Context>");
		assertEquals(r, "Success", kxyTestServer.value(r, "ReturnCode"));
		return c;
	}

	static String ok(String r)
	{
		assertEquals(r, "Success", kxyTestServer.value(r, "ReturnCode"));
		return r;
	}

	@Test
	public void explore() throws Exception
	{
		kxyTestServer c = client("jms8a", "AMQ8", "jobs8a");
		System.out.println(c.rpc("GetGlobalProfile", null, "<Type>Contexts</Type>"));
		System.out.println(c.rpc("ListResources", null, "<MessagingType>JMS</MessagingType>"));
		String r = c.rpc("CreateConnection", null, "<MessagingType>JMS</MessagingType><Resource>AMQ8</Resource>");
		System.out.println(r);
		String conn = kxyTestServer.value(r, "ConnId");
		System.out.println(c.rpc("ListQueues", conn, "<QName>*</QName>"));
		System.out.println(c.rpc("ListQueues", conn, ""));
		r = c.rpc("AccessQueue", conn, "<QName>jobs8/in</QName>");
		System.out.println(r);
		String q = kxyTestServer.value(r, "ConnId");
		r = c.rpc("Write", q, "<Message><Header><KXY><KXY_TYPE>RAW_TEXT</KXY_TYPE></KXY><MD><BodyType>Text</BodyType>"
			+ "<JMSCorrelationID>c1</JMSCorrelationID><JMSPriority>7</JMSPriority></MD></Header><Body>hello</Body></Message>");
		System.out.println(r);
		r = c.rpc("Peek", q, "<Mode>First</Mode><Count>10</Count>");
		System.out.println(r);
	}
}
