/*
 * Parses a JSON response into a token with fixed fields on top of what the AkamaiResponse
 * superclass reads, plus one mutable claimed flag. Any runtime failure while reading the fields,
 * such as a missing key or a value of the wrong type, is rethrown as AkamaiResponseException, so
 * construction either yields a complete token or fails.
 */
package com.evrinor.akamai;

import com.evrinor.support.JsonUtils;

import com.google.gson.JsonObject;

public class AkamaiToken extends AkamaiResponse
{
	private final String resource;
	private final String securityToken;
	private final String message;
	private final boolean authorized;
	private final long expires;
	private final long serverTime;

	/**
	 * Marked transient, so default serialization skips it; it starts false and changes only
	 * through exchangeClaimed.
	 */
	private transient boolean claimed;

	public AkamaiToken(final JsonObject objectResponse) throws AkamaiResponse.AkamaiResponseException
	{
		super(objectResponse);

		try
		{
			this.resource = objectResponse.get("resource").getAsString();
			this.securityToken = JsonUtils.getString(objectResponse, "security_token");
			this.message = JsonUtils.getString(objectResponse, "message");
			this.authorized = objectResponse.get("authorization").getAsBoolean();
			this.expires = objectResponse.get("expires").getAsLong();
			this.serverTime = objectResponse.get("servertime").getAsLong();

			this.claimed = false;
		}
		catch(RuntimeException exception)
		{
			throw new AkamaiResponse.AkamaiResponseException(exception);
		}
	}

	public final String getResource()
	{
		return resource;
	}

	public final boolean getAuthorized()
	{
		return authorized;
	}


	/**
	 * Swaps the value and returns the old one under the instance lock, so among racing
	 * exchangeClaimed(true) calls exactly one sees false and owns the token.
	 */
	public final synchronized boolean exchangeClaimed(final boolean claim)
	{
		final boolean oldClaim = this.claimed;
		this.claimed = claim;
		return oldClaim;
	}

	public final synchronized boolean isClaimed()
	{
		return claimed;
	}

	@Override
	public boolean equals(final Object obj)
	{
		boolean result = false;

		if(obj instanceof AkamaiToken)
		{
			final AkamaiToken otherToken = (AkamaiToken) obj;
			// Equality uses only resource and authorization; token, message and times are ignored.
			result = this.getResource().equals(otherToken.getResource()) && this.getAuthorized() == otherToken.getAuthorized();
		}

		return result;
	}
}
