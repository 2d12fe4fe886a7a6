package com.briridor.security.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * A class that provides the default JVM or Android trust managers, each falling back to the
 * X509 trust manager associated with a keyStore.
 *
 */

class FallbackTrustManagers {

    private final TrustManager[] trustManagers;

    /**
     * Construct this class with a keyStore of trusted certificates.
     * @param store the keyStore that contains the trusted certificates
     */

    public FallbackTrustManagers(final KeyStore store) throws KeyStoreException, NoSuchAlgorithmException {
        // load default trust managers
        String defaultAlg = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory defaultSource = TrustManagerFactory.getInstance(defaultAlg);
        // Initialising with a null keystore yields the platform's default trust managers.
        defaultSource.init((KeyStore) null);
        TrustManager defaultTms[] = defaultSource.getTrustManagers();
        // At least one default trust manager is required; none is reported as
        // NoSuchAlgorithmException.
        if (defaultTms.length == 0)
        {
            throw new NoSuchAlgorithmException("no trust manager found");
        }
        // find the keyStore trust managers
        TrustManagerFactory keyStoreSource = null;
        TrustManager keyStoreTms = null;
        // Only the first X509TrustManager from the store is kept. With a null store or none found
        // the fallback is null and the wrappers act like the defaults.
        if (store != null)
        {
            keyStoreSource = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            keyStoreSource.init(store);
            TrustManager tms[] = keyStoreSource.getTrustManagers();
            for (int ii=0; ii< tms.length; ii++)
            {
                if (tms[ii] instanceof X509TrustManager)
                {
                    keyStoreTms = tms[ii];
                    break;
                }
            }
        }
        // create FallbackX509 trust managers for each trust manager
        // obtained from the default system
        final int count = defaultTms.length;
        trustManagers = new TrustManager[count];
        for (int ii = 0; ii < count; ii++) {
            TrustManager current = defaultTms[ii];
            TrustManager replace = current;
            // Non-X509 managers pass through unchanged, keeping the defaults' order and count.
            if (current instanceof X509TrustManager)
                replace = new FallbackX509TrustManager((X509TrustManager) current, (X509TrustManager) keyStoreTms);
            trustManagers[ii] = replace;
        }
    }

    /**
     * Returns the internal array itself, so changes made by callers affect this instance.
     */
    public final TrustManager[] getTrustManagers() {
        return trustManagers;
    }

}
