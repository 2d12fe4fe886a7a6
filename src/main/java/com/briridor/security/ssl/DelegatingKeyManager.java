/*
 * Wraps an X509KeyManager and forwards each alias, certificate-chain and private-key query to it,
 * returning the delegate's answer unchanged, so this object can stand wherever an X509KeyManager
 * is expected.
 */
package com.briridor.security.ssl;

import java.net.Socket;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

class DelegatingKeyManager implements X509KeyManager {

    /**
     * Receives every call; it is set once in the constructor and never replaced.
     */
    private final X509KeyManager delegate;

    public DelegatingKeyManager(X509KeyManager delegate, final KeyStore store, final char[] password) {
        super();

        this.delegate = delegate;
    }

    @Override
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        return this.delegate.chooseClientAlias(keyType, issuers, socket);
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return this.delegate.chooseServerAlias(keyType, issuers, socket);
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        // The chain comes straight from the delegate, so a null returned for an unknown alias
        // passes through as null.
        final X509Certificate[] chain = this.delegate.getCertificateChain(alias);
        return chain;
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return this.delegate.getClientAliases(keyType, issuers);
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        final PrivateKey pk = this.delegate.getPrivateKey(alias);
        return pk;
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return this.delegate.getServerAliases(keyType, issuers);
    }

}
