package com.rallanix.messages.kxy;

import com.rallanix.trace.ras1.RAS1Trace;

import java.io.FileInputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Builds the SSL socket factory of an MQ client connection from a JKS key store, whose password
 * kxyJKS keeps in the .crd file beside it. The store gives both the client keys and the trusted
 * certificates.
 */
public class kxyJKSContext
{
	private static RAS1Trace m_Ras1 = new RAS1Trace("kxyJKSContext");

	public String m_keyStore;

	public void setKeyStore(String p_keyStore)
	{
		if (m_Ras1.isOn()) m_Ras1.Entry("setKeyStore");
		m_keyStore = p_keyStore;
		if (m_Ras1.isOn()) m_Ras1.ExitVoid("setKeyStore");
	}

	public Object getSSLSocketFactory() throws kxyException
	{
		if (m_Ras1.isOn()) m_Ras1.Entry("getSSLSocketFactory");
		Object l_factory;
		if (m_keyStore == null)
			throw kxyException.format("KXY_ERR_NULL");
		try {
			char[] l_password = kxyJKS.getPassword(m_keyStore).toCharArray();
			KeyStore l_store = KeyStore.getInstance("JKS");
			FileInputStream l_in = new FileInputStream(m_keyStore);
			try {
				l_store.load(l_in, l_password);
			} finally {
				l_in.close();
			}
			KeyManagerFactory l_keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			l_keys.init(l_store, l_password);
			TrustManagerFactory l_trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			l_trust.init(l_store);
			SSLContext l_context = SSLContext.getInstance("TLS");
			l_context.init(l_keys.getKeyManagers(), l_trust.getTrustManagers(), null);
			l_factory = l_context.getSocketFactory();
		} catch (Throwable t) {
			throw kxyException.fill(t);
		}
		if (m_Ras1.isOn()) m_Ras1.ExitObject("getSSLSocketFactory", l_factory);
		return l_factory;
	}
}
