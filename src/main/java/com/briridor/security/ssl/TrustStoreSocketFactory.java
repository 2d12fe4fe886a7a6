package com.briridor.security.ssl;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * An SSL socket factory that presents the client keystore and trusts the certificates of the
 * trust keystore.
 */
class TrustStoreSocketFactory extends SSLSocketFactory {

	TrustStoreSocketFactory(KeyStore clientKeyStore, String password, KeyStore trustKeyStore)
			throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
		super(clientKeyStore, password, trustKeyStore);
	}
}
