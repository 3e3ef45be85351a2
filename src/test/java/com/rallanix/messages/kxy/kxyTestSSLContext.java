package com.rallanix.messages.kxy;

import java.net.InetAddress;
import java.net.Socket;
import java.util.Collection;

import javax.net.ssl.SSLSocketFactory;

/**
 * An sslContext class of a client connection for the tests: the JVM's default socket factory,
 * offering one more cipher suite, TLS_Q5_TEST, so a test can tell that this factory was used.
 */
public class kxyTestSSLContext implements kxySSLContext
{
	public static final String SUITE = "TLS_Q5_TEST";

	public Object getSSLSocketFactory()
	{
		final SSLSocketFactory l_default = (SSLSocketFactory)SSLSocketFactory.getDefault();
		return new SSLSocketFactory()
		{
			public String[] getDefaultCipherSuites() { return l_default.getDefaultCipherSuites(); }
			public String[] getSupportedCipherSuites() { return new String[] { SUITE }; }
			public Socket createSocket(Socket s, String h, int p, boolean a) throws java.io.IOException { return l_default.createSocket(s, h, p, a); }
			public Socket createSocket(String h, int p) throws java.io.IOException { return l_default.createSocket(h, p); }
			public Socket createSocket(String h, int p, InetAddress a, int lp) throws java.io.IOException { return l_default.createSocket(h, p, a, lp); }
			public Socket createSocket(InetAddress h, int p) throws java.io.IOException { return l_default.createSocket(h, p); }
			public Socket createSocket(InetAddress h, int p, InetAddress a, int lp) throws java.io.IOException { return l_default.createSocket(h, p, a, lp); }
		};
	}

	public Collection getSSLCertStores()
	{
		return null;
	}
}
