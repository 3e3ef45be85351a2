/*
 * Tests the server's HTTP side on the shared kxyTestServer: which static pages a client gets
 * before and after logging in, and the refusal of an empty password at /RPC2.
 */
package com.rallanix.messages.kxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The server as the README starts it: static pages and the /RPC2 login. */
public class kxyServerTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		kxyTestServer.start();
	}

	@Test
	public void servesLoginPagesOnlyWithoutSession() throws Exception
	{
		kxyTestServer client = new kxyTestServer();
		// With no session cookie only the login page is served, and other pages answer 403.
		assertTrue(client.send("GET", "/login.htm", null).startsWith("200\n<html>"));
		assertTrue(client.send("GET", "/index.htm", null).startsWith("403"));
	}

	@Test
	public void aSessionGetsOnlyTheListedKindsOfFiles() throws Exception
	{
		// Puts a .txt file in the copied web folder, so the 403 comes from its kind of file and
		// not from a missing file.
		java.nio.file.Files.write(new java.io.File(kxyTestServer.s_home, "web/notes.txt").toPath(), "notes".getBytes());
		kxyTestServer client = new kxyTestServer();
		kxyTestServer.ok(client.login("u1", "secret"));
		assertTrue(client.send("GET", "/index.htm", null).startsWith("200\n<html>"));
		assertTrue(client.send("GET", "/notes.txt", null).startsWith("403"));
	}

	@Test
	public void loginWithEmptyPasswordIsRefused() throws Exception
	{
		String response = new kxyTestServer().login("u1", "");
		kxyTestServer.refused(response, "The password is empty.");
		// The refusal carries both the message text and the KXY_ERR_LOGIN completion code.
		assertEquals("KXY_ERR_LOGIN", kxyTestServer.value(response, "CompletionCode"));
	}
}
