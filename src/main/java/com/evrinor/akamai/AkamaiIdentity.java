package com.evrinor.akamai;

import com.evrinor.support.JsonUtils;
import com.google.gson.JsonObject;

/**
 * An extension of a {@link AkamaiResponse} that holds identity response information.
 */
public class AkamaiIdentity extends AkamaiResponse
{
    // Storage
    private final String platformId;
    private final String nameId;
    private final String aisuid;
    private final JsonObject jsigBlock;

    /**
     * Parses an identity response
     *
     * @param json The JSON to parse
     * @throws AkamaiResponseException If something goes wrong while parsing the JSON
     */
    public AkamaiIdentity(final JsonObject json) throws AkamaiResponseException
    {
        super(json);

        try
        {
            // platform_id, identity, identity.name_id and identity.aisuid are all required.
            this.platformId = json.get("platform_id").getAsString();
            final JsonObject identityBlock = json.getAsJsonObject("identity");
            this.nameId = identityBlock.get("name_id").getAsString();
            this.aisuid = identityBlock.get("aisuid").getAsString();
            // jsig_block goes through JsonUtils instead of being read as a required field.
            this.jsigBlock = JsonUtils.getObject(json, "jsig_block");
        }
        catch (final RuntimeException e)
        {
            // Missing fields or wrong types reported by Gson surface as AkamaiResponseException.
            throw new AkamaiResponseException(e);
        }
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
     * Returns the signed identity block, or null when the response carried none.
     *
     * @return The jsig_block object
     */
    public final JsonObject getJsigBlock()
    {
        return this.jsigBlock;
    }

}
