/*
 * Parses a chooser reply into an authenticated flag and the entry list read from its
 * "possible_idps" object, turning malformed input into AkamaiResponseException.
 */
package com.evrinor.akamai;

import android.support.annotation.NonNull;

import com.google.gson.JsonObject;

import java.util.List;

public class ChooserResponse extends AkamaiResponse
{
    //region Object Model
    private final boolean authenticated;
    private final List<AkamaiIdp> idps;
    //endregion

    //region Instantiation
    protected ChooserResponse(final @NonNull JsonObject json) throws AkamaiResponseException
    {
        super(json);

        // Gson's get returns null for a missing key, so getAsBoolean throws. Catching
        // RuntimeException wraps that, and any type mismatch, as AkamaiResponseException.
        try
        {
            this.authenticated = json.get("authenticated").getAsBoolean();
            this.idps = parseEntries(json.getAsJsonObject("possible_idps"));
        }
        catch(final RuntimeException e)
        {
            throw new AkamaiResponseException(e);
        }
    }
    //endregion

    //region Data Extraction
    public final @NonNull List<AkamaiIdp> getIdps()
    {
        return this.idps;
    }
    //endregion
}
