/*
 * Checks certificate chains against a primary X509TrustManager and retries with an optional
 * fallback only when the primary rejects the chain with a CertificateException; the fallback's
 * verdict then stands. With no fallback, the primary's exception is rethrown. The accepted issuers
 * are the union of both managers' lists, with the fallback's issuers first.
 */
package com.briridor.security.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

class FallbackX509TrustManager implements X509TrustManager {

    private final X509TrustManager primary;
    /**
     * May be null; every method checks it before use, and null means the primary alone decides.
     */
    private final X509TrustManager fallback;

    public FallbackX509TrustManager(
            final X509TrustManager primary,
            final X509TrustManager fallback) {
        super();
        this.primary = primary;
        // this may be null
        this.fallback = fallback;
    }

    @Override
    public void checkClientTrusted(
            final X509Certificate[] chain,
            final String authType) throws CertificateException {
        try {
            this.primary.checkClientTrusted(chain, authType);
        } catch (CertificateException ex) {
            // A chain the fallback also rejects throws the fallback's exception, not the
            // primary's.
            if (this.fallback != null) {
                this.fallback.checkClientTrusted(chain, authType);
            } else {
                throw ex;
            }
        }
    }

    @Override
    public void checkServerTrusted(
            final X509Certificate[] chain,
            final String authType) throws CertificateException {
        try {
            this.primary.checkServerTrusted(chain, authType);
        } catch (CertificateException ex) {
            if (this.fallback != null) {
                this.fallback.checkServerTrusted(chain, authType);
            } else {
                throw ex;
            }
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        final X509Certificate[] primary = this.primary.getAcceptedIssuers();
        if (this.fallback != null)
        {
            final X509Certificate[] fb = this.fallback.getAcceptedIssuers();
            int count = 0;
            if (fb != null)
                count += fb.length;
            if (primary != null)
                count += primary.length;
            // When both lists are null or empty there is nothing to merge, so the primary's own
            // result, possibly null, is returned. Example: 2 fallback issuers and 3 primary
            // issuers give a 5-entry array, with the fallback's at indexes 0-1 and the primary's
            // at 2-4.
            if (count > 0)
            {
                final X509Certificate[] result = new X509Certificate[count];
                int current = 0;
                if (fb != null)
                    for (int ii =0; ii < fb.length; ii++)
                        result[current++] = fb[ii];
                if (primary != null)
                    for (int ii =0; ii < primary.length; ii++)
                        result[current++] = primary[ii];
                return result;
            }
        }
        return primary;
    }

}
