package com.evrinor.akamai;

import com.google.gson.JsonObject;

import java.util.List;

/**
 * An extension of an {@link AkamaiResponse} that holds init response information.
 */
@SuppressWarnings("unused")
public class AkamaiInitResponse extends AkamaiResponse
{
    // Storage
    private final boolean authenticated;
    private final String aisuid;
    private final List<AkamaiIdp> idps;
    private final long expires;
    private final long servertime;

    /**
     * Parses an init response
     *
     * @param json The JSON to parse
     * @throws AkamaiResponseException If something goes wrong while parsing the JSON
     */
    public AkamaiInitResponse(final JsonObject json) throws AkamaiResponseException
    {
        super(json);
        try
        {
            // All five fields are required even when authenticated is false, and a missing one
            // fails the whole parse.
            this.authenticated = json.get("authenticated").getAsBoolean();
            this.aisuid = json.get("aisuid").getAsString();
            this.idps = parseEntries(json.getAsJsonObject("idps"));
            // expires and servertime are read as longs. A non-numeric value throws and is wrapped
            // below.
            this.expires = json.get("expires").getAsLong();
            this.servertime = json.get("servertime").getAsLong();
        }
        catch (final RuntimeException e)
        {
            throw new AkamaiResponseException(e);
        }
    }

    /**
     * Returns whether or not the user is authenticated
     *
     * @return True if the sync was authenticated, false otherwise
     */
    public final boolean isAuthenticated()
    {
        return this.authenticated;
    }

    /**
     * Returns the AISUID of the user.
     *
     * @return The AISUID of the user
     */
    public final String getAisuid()
    {
        return this.aisuid;
    }

    /**
     * Returns the epoch at which the login session expires
     *
     * @return The epoch at which the login session expires
     */
    public final long getExpires()
    {
        return this.expires;
    }

    /**
     * Returns the first identity provider if we have not been logged out.
     *
     * @return The first identity provider that was retrieved in this response
     */
    public final AkamaiIdp getFirstIdp()
    {
        // Returns null when not authenticated or when no IdPs were listed, so callers must handle
        // null.
        return isAuthenticated() && idps.size() > 0 ? idps.get(0) : null;
    }
}
