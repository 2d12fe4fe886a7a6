/*
 * Sets up a JSON CMS source that needs no authentication. Its items are parsed by a
 * GenericJsonParser built from the configuration's "collectionPath" string, and it offers no sync
 * handler.
 */
package com.evrinor.videa.module.core.cms.sources.generic;

import android.app.Application;

import com.evrinor.support.JsonUtils;
import com.evrinor.videa.module.core.cms.sources.AuthSyncHandler;
import com.evrinor.videa.module.core.cms.sources.JsonCmsSource;
import com.evrinor.videa.module.core.cms.models.parsers.generic.GenericJsonParser;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.google.gson.JsonObject;

public final class CollectionCmsSource extends JsonCmsSource
{
    public CollectionCmsSource(Application application, JsonObject configuration) throws InvalidConfigurationException
    {
        super(application, configuration, new GenericJsonParser(JsonUtils.getString(configuration, "collectionPath")));
    }

    @Override
    public final AuthSyncHandler getSyncHandler()
    {
        // Returns null, the "no handler" case that AbstractCmsSource.getSyncHandler allows,
        // because this source never creates a handler.
        return null;
    }
}
