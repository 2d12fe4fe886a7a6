package com.briridor.security.ssl.keystore;

import com.briridor.marker.Marker;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;

/**
 * The SSL keystore of an authority, kept in the keystore folder of the SDK.
 */
public class SslKeyStore implements Marker {
	private final String keyStoreRoot;
	private final String authority;
	private final KeyStore keyStore;

	public SslKeyStore(String keyStoreRoot, String authority) throws KeyStoreException {
		this.keyStoreRoot = keyStoreRoot;
		this.authority = authority;
		keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		File file = storeFile();
		InputStream in = null;
		try {
			if (file != null && file.exists()) {
				in = new FileInputStream(file);
			}
			keyStore.load(in, null);
		} catch (Exception e) {
			throw new KeyStoreException("cannot load the keystore of " + authority, e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception ignored) {
				}
			}
		}
	}

	/**
	 * @return the keystore file of the authority, or null without a keystore folder
	 */
	public File storeFile() {
		return keyStoreRoot == null ? null : new File(keyStoreRoot, authority + ".keystore");
	}

	public KeyStore keyStore() {
		return keyStore;
	}
}
