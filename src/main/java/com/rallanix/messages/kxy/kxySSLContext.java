package com.rallanix.messages.kxy;

import java.util.Collection;

/**
 * A user class named by the sslContext property of a client connection: it gives the SSL socket
 * factory and the certificate stores (CRL) of the MQ connection; either may be null.
 */
public interface kxySSLContext
{
	public Object getSSLSocketFactory() throws kxyException;
	public Collection getSSLCertStores() throws kxyException;
}
