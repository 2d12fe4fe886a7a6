package com.briridor.security.ssl;

import android.os.FileObserver;
import android.text.TextUtils;
import android.util.Base64;

import com.briridor.virtuososdk.utility.CommonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * <p>This class holds a "client" and a "trust" keystore, both loaded from files in a root directory, and watches
 * that directory so the keystores are reloaded when their files change. The password for the client keystore is
 * generated as a hash of the authority. A null password is used to access the trust keystore.</p>
 *
 * <p>Problems loading a keystore file are logged rather than thrown.</p>
 */

class ReloadingSocketFactory {
    private static final String logTag = ReloadingSocketFactory.class.getName();
    /**
     * The root path
     */
    private final String rootPath;
    /**
     * Authority is used to generate client key password
     */
    private final String authority;
    /**
     * Keystore loaded from the "client" file
     */
	private volatile KeyStore clientKeyStore;
	/**
	 * Keystore loaded from the "trust" file
	 */
	private volatile KeyStore trustKeyStore;
	
	/**
	 * When set, the next CLOSE_WRITE or DELETE event for the matching file is consumed once and
	 * the flag cleared, so that one event causes no reload.
	 */
	private boolean ignoreClientEvent = false;
	private boolean ignoreTrustEvent = false;
	/**
	 * Stays null when the root path is empty; then nothing is watched and both keystores stay
	 * null.
	 */
	private FileObserver keyStoreObserver = null;
	
	/**
	 * Construct a reloading socket factory for the given keystore directory and authority.
	 * @throws KeyStoreException 
	 */
	static ReloadingSocketFactory create(String storePath, String authority) throws KeyStoreException {
		ReloadingSocketFactory fac = new ReloadingSocketFactory(storePath, authority, true);
		return fac;
	}
	
	/**
	 * Construct a reloading socket factory for the given keystore directory and authority.
	 * @throws KeyStoreException 
	 */
	static ReloadingSocketFactory createFor(String storePath, String authority) throws KeyStoreException {
		ReloadingSocketFactory fac = new ReloadingSocketFactory(storePath, authority, false);
		return fac;
	}
	
	
	/**
	 * Construct this factory with the root directory containing the key stores and an authority for the client server 
	 * @throws KeyStoreException 
	 */
	private ReloadingSocketFactory(String rootPath, String authority, boolean trustCerts) throws KeyStoreException {
		if (TextUtils.isEmpty(authority))
			throw new IllegalArgumentException("Invalid authority");
		this.authority = authority;
		if (TextUtils.isEmpty(rootPath))
		{
			if (CommonUtil.Log.iLogLevel > 0)
				CommonUtil.Log.w(logTag, "Invalid root directory");
			// In this branch no keystore is loaded and no observer started, so createSocketFactory
			// has no trust keystore to read.
			this.rootPath = "";
		}
		else
		{
			// Appends a trailing slash only if missing so file names can be joined directly, e.g.
			// "keys" becomes "keys/" and the client file is "keys/client".
			this.rootPath = rootPath + (rootPath.endsWith("/") ? "" : "/");
			// Both keystores are loaded before watching starts; a missing file still gives an
			// empty keystore, not an error.
			clientKeyStore = loadKeyStore(false);
			trustKeyStore = loadKeyStore(true);
			// watch the root directory: a finished write or a deletion of a keystore file reloads that keystore,
			// deletion of the directory itself reloads both keystores
			keyStoreObserver = new FileObserver(this.rootPath, FileObserver.CLOSE_WRITE | FileObserver.DELETE | FileObserver.DELETE_SELF) {

				@Override
				public void onEvent(int event, String path) {
					// FileObserver delivers events on its own thread, so these fields are replaced
					// from a thread other than the one calling createSocketFactory.
					if (event == FileObserver.DELETE_SELF)
					{
						// reload both key stores
						try {
							clientKeyStore = loadKeyStore(false);
							trustKeyStore = loadKeyStore(true);
						}
						catch (KeyStoreException ke) {
							if (CommonUtil.Log.iLogLevel > 0)
								CommonUtil.Log.e(logTag, "problem reloading KeyStore", ke);
						}
					} else if (event == FileObserver.CLOSE_WRITE || event == FileObserver.DELETE) {
							if (CommonUtil.Log.iLogLevel > 2)
								CommonUtil.Log.d(logTag, "Handling keystore observer event");
							boolean changeTrust = false;
							boolean handle = false;
							// Matching is by name suffix, so any file ending in "trust" or
							// "client" triggers a reload; other names are ignored. A DELETE
							// reloads from a now missing file, giving an empty keystore.
							if (path.endsWith("trust")) {
								handle = true;
								changeTrust = true;
								if (ignoreTrustEvent) {
									ignoreTrustEvent = false;
									handle = false;
								}
							} else if (path.endsWith("client")) {
								handle = true;
								changeTrust = false;
								if (ignoreClientEvent) {
									ignoreClientEvent = false;
									handle = false;
								}
							}
							if (handle) {
								try {
									if (changeTrust)
										trustKeyStore = loadKeyStore(true);
									else
										clientKeyStore = loadKeyStore(false);
								}
								catch (KeyStoreException ke) {
									if (CommonUtil.Log.iLogLevel > 0)
										CommonUtil.Log.e(logTag, "problem reloading KeyStore", ke);
								}
							}
					}
				}
				
			};
			keyStoreObserver.startWatching();
		}
		
	}

	/**
	 * Create a socket factory using the key store containing client certificates. If the trust store has any
	 * entries, a factory that is also given the trust store is made; otherwise an SSLSocketFactory that
	 * verifies host names in the default browser-compatible way is made.
	 * @return a SocketFactory factory for making https connections
	 * @throws IOException
	 * @throws KeyManagementException
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws UnrecoverableKeyException
	 */
	SocketFactory createSocketFactory() throws IOException, KeyManagementException,
			KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
		SocketFactory result;
		// A non-empty trust keystore selects TrustStoreSocketFactory; an empty one, including one
		// from a missing file, uses the plain factory with browser-compatible host name checks.
		KeyStore clientStore = clientKeyStore;
		KeyStore trustStore = trustKeyStore;
		if (trustStore != null && trustStore.size() > 0)
			result = new TrustStoreSocketFactory(clientStore, getPassword(false), trustStore);
		else {
			SSLSocketFactory sslSocketFactory = new SSLSocketFactory(clientStore,
					getPassword(false));	 
			sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			result = sslSocketFactory;
		}
		return result;
	}
	
	
	/**
	 * Only KeyStoreException propagates. Algorithm, certificate and I/O errors are logged and give
	 * null, while a missing file gives an empty keystore.
	 */
	private KeyStore loadKeyStore(boolean trusted) throws KeyStoreException {
		
		File keyStore = getKeyStoreFile(trusted);		
		KeyStore ks = null;
		FileInputStream fin = null;
		try {
			if (keyStore != null) {
				if(keyStore.exists()) {
					fin = new FileInputStream(keyStore);
				}
			}
			// A null stream here makes KeyStore.load initialise an empty keystore.
			ks = loadKeyStoreFrom(fin, trusted);
			if (fin != null)
			{
				try
				{
					fin.close();
				}
				catch (IOException ie)
				{
					if (CommonUtil.Log.iLogLevel > 0)
						CommonUtil.Log.e(logTag, "problem closing fin", ie);
				}
				// Cleared so the finally block does not close the stream again.
				fin = null;
			}
		} catch (NoSuchAlgorithmException nsae) {
			if (CommonUtil.Log.iLogLevel > 0)
				CommonUtil.Log.e(logTag, "alg problem loading", nsae);
		} catch (CertificateException ce) {
			if (CommonUtil.Log.iLogLevel > 0)
				CommonUtil.Log.e(logTag, "ce problem loading", ce);
		} catch (FileNotFoundException fnfe) {
			if (CommonUtil.Log.iLogLevel > 0)
				CommonUtil.Log.e(logTag, "fnf problem loading", fnfe);
		} catch (IOException ioe) {
			if (CommonUtil.Log.iLogLevel > 0)
				CommonUtil.Log.e(logTag, "io problem loading", ioe);
			try {
				validateKeyStore(trusted ? trustKeyStore : clientKeyStore, trusted ? getPasswordChars(true) : getPasswordChars(false));
			} catch (Exception io) {
				// ignore
			}
		} finally {
			// Only reached with a stream still set when loading threw before the close above.
			if (fin != null)
			{
				try
				{
					fin.close();
				}
				catch (IOException ie)
				{
					if (CommonUtil.Log.iLogLevel > 0)
						CommonUtil.Log.e(logTag, "problem closing fin", ie);
				}
				fin = null;
			}
		}
		return ks;
	}
	/**
	 * get the password for a client or trusted certificate store. The client password is a
	 * hash of the authority, the trust password is null.
	 */
	private String getPassword(boolean isTrust)
	{
		// use a hash of the authority of the client as the password
		String pass = isTrust ? null : hashString(authority);	
		return pass;
	}
	
	private char[] getPasswordChars(boolean isTrust) {
	    // The trust keystore is always loaded with a null password.
	    return isTrust ? null : getPassword(isTrust).toCharArray();
	}

	private KeyStore loadKeyStoreFrom(InputStream fin, boolean isTrust)
			throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
	    // Both files use the platform default keystore type.
	    return loadKeyStoreOfType(fin, KeyStore.getDefaultType(), getPasswordChars(isTrust));
	}
	
	private KeyStore loadKeyStoreOfType(InputStream fin, String keyStoreType, char[] password) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        KeyStore ret = null;
        if (CommonUtil.Log.iLogLevel > 1)
            CommonUtil.Log.i(logTag, "requested KeyStore Type is: "+keyStoreType);
        if (CommonUtil.Log.iLogLevel > 1)
            CommonUtil.Log.i(logTag, "Default KeyStore Type is: "+ KeyStore.getDefaultType());
        try {
            ret = KeyStore.getInstance(keyStoreType);
            // The stream is closed here on success or failure, so callers closing it again is
            // harmless.
            ret.load(fin, password);
        } finally {
            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException ie) {
                    if (CommonUtil.Log.iLogLevel > 0) {
                        CommonUtil.Log.e(logTag, "problem closing input on load", ie);
                    }
                }
            }
        }
        return ret;
    }

	private String getKeyStorePath(boolean trust) {
		return rootPath + (trust ? "trust" : "client");
	}
	
	private File getKeyStoreFile(boolean trust)
	{
		String keyStore = getKeyStorePath(trust);
		return new File(keyStore);
	}

	/**
	 * The client password is the lowercase hex of the MD5 of the authority's bytes in the default
	 * charset: 16 bytes become 32 characters. A null authority gives null.
	 */
	static String hashString(String authority) {
		String result;
		if (authority == null) {
			result = null;
		} else {
			byte[] hash;
			
			try {
				MessageDigest mda = MessageDigest.getInstance("MD5");
				mda.update(authority.getBytes());
				hash = mda.digest();							
			} catch (NoSuchAlgorithmException e) {
				// fallback if md5 algorithm not available
				hash = Base64.encode(authority.getBytes(), Base64.NO_PADDING | Base64.NO_WRAP);
			}
			
			result = toHex(hash);
		}
	
		return result;
	}

	static void validateKeyStore(KeyStore clientKeyStore, char[] password) {
	
	}

	static String toHex(byte[] barray) {
		// Two hex digits per byte. The mask maps negative bytes into 0..255 and small values get a
		// leading zero, e.g. -1 becomes "ff" and 10 becomes "0a".
		StringBuilder builder = new StringBuilder(barray.length * 2);
		int val = 0;
		for (byte b : barray) {
			val = b & 0xFF;
			if (val < 0x10)
				builder.append("0");
			builder.append(Integer.toHexString(val));
		}
		return builder.toString();
	}
}
