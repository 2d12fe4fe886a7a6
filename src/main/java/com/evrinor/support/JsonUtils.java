/*
 * Reads members from a Gson JsonObject without null checks at the call site. One private lookup
 * turns a null object, a missing key and a JSON null into null. Each typed getter then either
 * returns its default or converts the element with Gson. The plain getters delegate to their
 * OrDefault forms with a null or given default. Conversion happens only after the null test, so a
 * member of the wrong type still throws.
 */
package com.evrinor.support;

import android.graphics.Color;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Null-tolerant getters on a possibly-null {@link JsonObject}: a null object, an absent member or a
 * JSON null gives null or the given default. A member of the wrong type throws the runtime
 * exception Gson raises for it (a bad colour string throws {@link IllegalArgumentException}).
 */
public final class JsonUtils
{
    private JsonUtils()
    {
    }

    /**
     * Returns null for all three absent cases, so each getter needs just one null test; a present
     * element of any type comes back unchanged.
     */
    private static JsonElement get(final JsonObject p_Json, final String p_Key)
    {
        if(p_Json == null)
        {
            return null;
        }

        final JsonElement element = p_Json.get(p_Key);
        // Gson keeps an explicit null member as a JsonNull element, not as Java null, so without
        // this test {"a":null} would reach getAsString and throw.
        return (element == null || element.isJsonNull()) ? null : element;
    }

    public static JsonObject getObject(final JsonObject p_Json, final String p_Key)
    {
        final JsonElement element = get(p_Json, p_Key);
        return (element == null) ? null : element.getAsJsonObject();
    }

    public static JsonArray getArray(final JsonObject p_Json, final String p_Key)
    {
        return getArrayOrDefault(p_Json, p_Key, null);
    }

    public static JsonArray getArrayOrDefault(final JsonObject p_Json, final String p_Key, final JsonArray p_Default)
    {
        final JsonElement element = get(p_Json, p_Key);
        return (element == null) ? p_Default : element.getAsJsonArray();
    }

    public static String getString(final JsonObject p_Json, final String p_Key)
    {
        return getStringOrDefault(p_Json, p_Key, null);
    }

    public static String getStringOrDefault(final JsonObject p_Json, final String p_Key, final String p_Default)
    {
        final JsonElement element = get(p_Json, p_Key);
        // getAsString also accepts a number or boolean primitive and returns its text, so {"n":5}
        // gives "5"; an object or array member throws.
        return (element == null) ? p_Default : element.getAsString();
    }

    public static boolean getBoolean(final JsonObject p_Json, final String p_Key, final boolean p_Default)
    {
        return getBooleanOrDefault(p_Json, p_Key, p_Default);
    }

    public static boolean getBooleanOrDefault(final JsonObject p_Json, final String p_Key, final boolean p_Default)
    {
        final JsonElement element = get(p_Json, p_Key);
        return (element == null) ? p_Default : element.getAsBoolean();
    }

    public static int getIntOrDefault(final JsonObject p_Json, final String p_Key, final int p_Default)
    {
        final JsonElement element = get(p_Json, p_Key);
        // A string primitive is parsed, so "12" gives 12, while "abc" throws
        // NumberFormatException.
        return (element == null) ? p_Default : element.getAsInt();
    }

    public static long getLongOrDefault(final JsonObject p_Json, final String p_Key, final long p_Default)
    {
        final JsonElement element = get(p_Json, p_Key);
        return (element == null) ? p_Default : element.getAsLong();
    }

    public static float getFloatOrDefault(final JsonObject p_Json, final String p_Key, final float p_Default)
    {
        final JsonElement element = get(p_Json, p_Key);
        return (element == null) ? p_Default : element.getAsFloat();
    }

    /**
     * A colour written as {@link Color#parseColor(String)} reads it ("#RRGGBB", "#AARRGGBB" or a
     * colour name).
     */
    public static int getColor(final JsonObject p_Json, final String p_Key, final int p_Default)
    {
        // The int default is boxed on the way in and the result unboxed on the way out; the
        // default can never be null here, so the unboxing cannot fail.
        return getColorOrDefault(p_Json, p_Key, p_Default);
    }

    public static Integer getColorOrDefault(final JsonObject p_Json, final String p_Key, final Integer p_Default)
    {
        final JsonElement element = get(p_Json, p_Key);
        // trim lets " #FF0000 " parse. The boxed result lets a null default pass through
        // untouched, which the int form above cannot express.
        return (element == null) ? p_Default : Integer.valueOf(Color.parseColor(element.getAsString().trim()));
    }
}
