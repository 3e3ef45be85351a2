package com.rallanix.messages.kxy;

import org.junit.BeforeClass;
import org.junit.Test;

public class kxyFilterTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		kxyTestServer.start();
	}

	@Test
	public void probe() throws Exception
	{
		kxyTestServer c = new kxyTestServer();
		System.out.println(c.login("fu1", "pw"));
		System.out.println(c.rpc("GetFilters", null, ""));
		System.out.println(c.rpc("AddFilter", null, "<Name>FA</Name><Type>row</Type><Format>ORDER</Format><Selector>message</Selector><Value>OrderNo &gt; 1</Value>"));
		System.out.println(c.rpc("GetFilters", null, ""));
		System.out.println(c.rpc("ValidateDictionary", null, ""));
		System.out.println(c.rpc("GetVariants", null, ""));
	}
}
