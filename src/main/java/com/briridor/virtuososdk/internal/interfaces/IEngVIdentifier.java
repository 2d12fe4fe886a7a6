/*
 * Extends the client identifier with a settable id and a provider authority that can be both set
 * and read.
 */
package com.briridor.virtuososdk.internal.interfaces;

import com.briridor.virtuososdk.client.IIdentifier;

/**
 * Engine view of an identifier.
 */
public interface IEngVIdentifier extends IIdentifier {

	void setId(int id);

	void setClientProviderAuth(String authority);

	String clientProviderAuth();
}
