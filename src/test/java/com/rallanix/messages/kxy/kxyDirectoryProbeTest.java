/*
 * The output of checkRuntime is captured by pointing kxyServer.m_stderr at a buffer, once with the
 * in-memory directory up and once after it is shut down. The fields keep the stream and the
 * directory URL from before the test, so that restore can put them back.
 */
package com.rallanix.messages.kxy;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;

/** kxyServer's directory probe checkRuntime with a running and a stopped directory. */
public class kxyDirectoryProbeTest
{
	PrintStream m_saved = kxyServer.m_stderr;
	String m_savedURL = kxyFreeFormStanza.m_KXCDIR;

	@After
	public void restore()
	{
		kxyServer.m_stderr = m_saved;
		kxyFreeFormStanza.m_KXCDIR = m_savedURL;
	}

	String probe()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		kxyServer.m_stderr = new PrintStream(out, true);
		kxyServer.checkRuntime();
		kxyServer.m_stderr = m_saved;
		return out.toString();
	}

	@Test
	public void checkRuntimeWarnsOnlyWhenTheDirectoryIsStopped() throws Exception
	{
		// The URL is built from getListenPort, the port the server actually listens on.
		InMemoryDirectoryServer ds = kxyUtilsTest.startDirectory(0);
		kxyFreeFormStanza.m_KXCDIR = "LDAP://127.0.0.1:" + ds.getListenPort()
			+ "/cn=RomaContext,dc=Context,dc=Roma,dc=candle,dc=com";
		String running = probe();
		ds.shutDown(true);
		String stopped = probe();
		assertFalse(running, running.contains("LDAP is not running"));
		assertTrue(stopped, stopped.contains("WARNING: LDAP is not running."));
	}
}
