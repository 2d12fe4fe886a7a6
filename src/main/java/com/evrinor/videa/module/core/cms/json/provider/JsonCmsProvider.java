/*
 * CMS source, configured from a JSON object, whose content is parsed with a VideaParser.
 */
package com.evrinor.videa.module.core.cms.json.provider;

import android.app.Application;

import com.evrinor.videa.module.core.cms.models.parsers.videa.VideaParser;
import com.evrinor.videa.module.core.cms.sources.AuthSyncHandler;
import com.evrinor.videa.module.core.cms.sources.JsonCmsSource;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.google.gson.JsonObject;

@SuppressWarnings("unused")
public final class JsonCmsProvider extends JsonCmsSource {

    public JsonCmsProvider(Application context, JsonObject config) throws InvalidConfigurationException {

        // Each provider instance gets its own new parser.
        super(context, config, new VideaParser());
    }

    @Override
    public final AuthSyncHandler getSyncHandler() {

        // No authentication sync handler is offered, so every caller of getSyncHandler gets null.
        return null;
    }
}
