/*
 * Wraps a JSON screen configuration that must hold a string "screenId", turning any failure to
 * read it into InvalidConfigurationException. Also builds a bindable nested JSON object holding a
 * search query.
 */
package com.evrinor.videa.module.core.screen;

import com.evrinor.videa.module.core.cms.models.BindableJson;
import com.evrinor.videa.module.core.config.JsonBackedConfig;
import com.evrinor.videa.module.core.databinding.Bindable;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.regex.Pattern;

public final class ScreenConfig extends JsonBackedConfig<JsonObject> {

    private final String screenId;

    public ScreenConfig(final JsonObject source) throws InvalidConfigurationException {
        super(source);

        // A missing "screenId" or a value that is not a string throws a RuntimeException here,
        // which is rethrown as a configuration error.
        try {
            screenId = source.get("screenId").getAsString();
        } catch(RuntimeException e) {
            throw new InvalidConfigurationException(e);
        }
    }

    public final String getScreenId() {
        return screenId;
    }

    /**
     * Builds nested JSON objects for the dotted key and binds the query as its leaf value.
     */
    public static Bindable bindSearchQuery(final String query) {
        final String key = "app.session.searchquery";
        // Pattern.quote is needed because split takes a regex, and a bare "." would match every
        // character.
        final String[] keyParts = key.split(Pattern.quote("."));
        JsonObject json = new JsonObject();
        JsonObject current = json;

        // The loop stops before the last part, so "app" and "session" become objects and
        // "searchquery" holds the query.
        for(int i=0; i < keyParts.length - 1; i++) {
            String keyPart = keyParts[i];

            JsonObject child = new JsonObject();
            current.add(keyPart, child);
            current = child;
        }

        current.add(keyParts[keyParts.length - 1], new JsonPrimitive(query));

        return new BindableJson(json);
    }
}
