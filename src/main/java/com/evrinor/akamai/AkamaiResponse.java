/*
 * Holds the parsed JSON of a response, exposes it and uses its text as this object's string form.
 * parseEntries turns each key/value pair of an object into an AkamaiIdp and returns them in
 * iteration order. A null object gives an empty list, and any runtime failure while building
 * entries becomes the checked AkamaiResponseException. ResponseType tells a response's kind by
 * comparing its "_type" string, and logs and answers false when that cannot be read.
 */
package com.evrinor.akamai;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.evrinor.support.Logger;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/*package*/ abstract class AkamaiResponse {
    protected final JsonObject json;

    protected AkamaiResponse(@NonNull final JsonObject json) {
        this.json = json;
    }

    @NonNull
    public final JsonObject getJson() {
        return this.json;
    }

    @NonNull
    protected static List<AkamaiIdp> parseEntries(@Nullable final JsonObject json) throws AkamaiResponseException {
        try {
            List<AkamaiIdp> idps;

            if (json != null) {
                Set<Map.Entry<String, JsonElement>> entries = json.entrySet();
                // Sized to the entry count, since each entry yields exactly one AkamaiIdp.
                idps = new ArrayList<>(entries.size());

                // Each entry maps a key to a JSON object body
                for (Map.Entry<String, JsonElement> entry : entries)
                    idps.add(new AkamaiIdp(entry.getKey(), entry.getValue().getAsJsonObject()));
            } else {
                idps = new ArrayList<>();
            } // end if... else...

            return idps;
        } catch (final RuntimeException e) {
            throw new AkamaiResponseException(e);
        } // end try... catch...
    } // end parseEntries method

    @NonNull
    @Override
    public String toString() {
        return this.getJson().toString();
    } // end toString method

    public static final class AkamaiResponseException extends Exception {
        public AkamaiResponseException(@NonNull final Throwable cause) {
            super(cause);
        }
    } // end AkamaiResponseException

    public enum ResponseType {
        CHOOSER("chooser"),
        INIT("init"),
        IDENTITY("identity"),
        RESOURCE("authz_query");

        private static final String TAG = Logger.getTag(ResponseType.class);

        private final String typeName;

        ResponseType(@NonNull final String typeName) {
            this.typeName = typeName;
        }

        public boolean matches(@NonNull final JsonObject json) {
            boolean match;

            try {
                // Matches on the wire name, so {"_type":"authz_query"} matches RESOURCE. A missing
                // "_type" makes get return null, and the resulting NullPointerException is caught
                // below.
                match = json.get("_type").getAsString().equals(this.typeName);
            } catch (final RuntimeException e) {
                Logger.error(TAG, "Failed to determine _type attribute", e);
                match = false;
            } // end try... catch...

            return match;
        } // end matches method
    } // end ResponseType enum
} // end AkamaiResponse class
