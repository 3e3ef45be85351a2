/*
 * Checks the kxyJKS main, run in a child java process in the temporary folder that also holds the
 * keystore. Given a keystore and its password, it exits 0 and writes client.crd, from which
 * kxyJKS.getPassword reads the password back. A keystore that is not there gives exit 1 and an
 * ERROR line.
 */
package com.rallanix.messages.kxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class kxyJKSTest
{
	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();

	@Test
	public void writesCrdThatGetPasswordReads() throws Throwable
	{
		File ks = m_tmp.newFile("client.jks");
		KeyStore store = KeyStore.getInstance("JKS");
		// Loading from null makes an empty keystore, which is then saved under the same password
		// the child is given.
		store.load(null, null);
		try (OutputStream out = new FileOutputStream(ks))
		{
			store.store(out, "s3cret-Pw".toCharArray());
		}
		kxyJavaChild run = new kxyJavaChild(m_tmp.getRoot(), "com.rallanix.messages.kxy.kxyJKS", ks.getPath(), "s3cret-Pw");
		assertEquals(run.m_out, 0, run.m_exit);
		assertTrue(run.m_out, new File(m_tmp.getRoot(), "client.crd").isFile());
		assertEquals("s3cret-Pw", kxyJKS.getPassword(ks.getPath()));
	}

	@Test
	public void refusesMissingKeystore() throws Exception
	{
		kxyJavaChild run = new kxyJavaChild(m_tmp.getRoot(), "com.rallanix.messages.kxy.kxyJKS", "none.jks", "pw");
		assertEquals(run.m_out, 1, run.m_exit);
		assertTrue(run.m_out, run.m_out.startsWith("ERROR: Invalid keystore none.jks"));
	}
}
