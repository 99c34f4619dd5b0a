/*
 * Supplies TLS sockets for the Apache HTTP client and checks server certificates against a trust
 * store the caller provides. The constructor builds an SSLContext from that store's trust
 * managers, and both createSocket overrides hand out sockets from this context rather than from
 * the superclass.
 */
package com.daldevik.ads;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

public final class KeyStoreSocketFactory extends SSLSocketFactory {

	/**
	 * This runs during field initialization, so a missing TLS provider surfaces as
	 * NoSuchAlgorithmException from the constructor.
	 */
	private SSLContext sslContext = SSLContext.getInstance("TLS");

	public KeyStoreSocketFactory(KeyStore truststore) throws 
	NoSuchAlgorithmException, KeyManagementException,
	KeyStoreException, UnrecoverableKeyException {
		super(truststore);

		// validate server certificates against the given trust store
		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagerFactory.init(truststore);

		// No key managers are passed, so no client certificate is presented; the null random
		// source makes the context use its default.
		sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
	}

	@Override
	public final Socket createSocket(Socket socket, String host, int port,
			boolean autoClose) throws IOException, UnknownHostException {
		return sslContext.getSocketFactory().createSocket(socket, host, port,
				autoClose);
	}

	@Override
	public final Socket createSocket() throws IOException {
		return sslContext.getSocketFactory().createSocket();
	}

}
