package com.evrinor.akamai;

import com.evrinor.support.JsonUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

/**
 * An extension of a {@link AkamaiResponse} that holds identity provider information.
 */
public class AkamaiIdp extends AkamaiResponse
{
    // Storage
    private final String name;
    private final String url;
    private final HashMap<String, String> logos;
    private final String displayName;
    private final String resourceCode;

    /**
     * Parses an identity provider entry
     *
     * @param resourceCode The resource code that refers to this IdP
     * @param json The JSON to parse
     * @throws com.evrinor.akamai.AkamaiResponse.AkamaiResponseException If something goes wrong while parsing the JSON
     */
    public AkamaiIdp(final String resourceCode, final JsonObject json) throws AkamaiResponseException
    {
        super(json);

        // Gson throws a RuntimeException for a missing field (get returns null) or a wrong type.
        // All of these are rethrown as AkamaiResponseException.
        try
        {
            this.resourceCode = resourceCode;
            // url, display_name and name are required, while logos is optional.
            this.url = json.get("url").getAsString();

            logos = new HashMap<>();
            JsonObject logoEntries = JsonUtils.getObject(json, "logos");
            // Without a logos object the map stays empty, and getLogo returns null for every type.
            // Each logo value must be a string.
            if(logoEntries != null)
            {
                for (Map.Entry<String, JsonElement> e : logoEntries.entrySet())
                    logos.put(e.getKey(), e.getValue().getAsString());
            }

            this.displayName = json.get("display_name").getAsString();
            this.name = json.get("name").getAsString();
        }
        catch (final RuntimeException e)
        {
            throw new AkamaiResponseException(e);
        }
    }

    /**
     * Returns the display name of this IdP
     *
     * @return The display name of this IdP
     */
    public final String getDisplayName()
    {
        return this.displayName;
    }

    /**
     * Returns the URL for the logo of the specified type
     *
     * @param type The type of logo that should be returned
     *
     * @return The URL for the logo of the specified type
     */
    @SuppressWarnings("SameParameterValue")
    public final String getLogo(final String type)
    {
        // Returns null for a type that was not in the response.
        return logos.get(type);
    }

    /**
     * Returns the resource code that refers to this IdP
     *
     * @return The resource code that refers to this IdP
     */
    public String getResourceCode()
    {
        return resourceCode;
    }
}
