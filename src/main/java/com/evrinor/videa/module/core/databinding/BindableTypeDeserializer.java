/*
 * Turns a type marker that has already been read into a Bindable instance, for the ten types in
 * its supported set. As a BindableParser it is looked up by type, then parseBindable is called
 * with the stream positioned after the marker, the order BindableStreamCodec.read follows. Five
 * types are built from that stream; the other five return the object each class's getInstance
 * supplies and read nothing.
 */
package com.evrinor.videa.module.core.databinding;

import com.evrinor.videa.module.core.cms.models.BindableJson;
import com.evrinor.videa.module.core.cms.models.assets.generics.GenericJsonAsset;
import com.evrinor.videa.module.core.cms.models.assets.theplatform.ThePlatformAsset;
import com.evrinor.videa.module.core.cms.models.assets.theplatform.ThePlatformEntertainmentAsset;
import com.evrinor.videa.module.core.cms.models.assets.videa.VideaAsset;
import com.evrinor.videa.module.core.databinding.Bindable.BindableType;
import com.evrinor.videa.module.core.delegation.BindableParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

public final class BindableTypeDeserializer implements BindableParser
{
    /**
     * The full list of types supported by this implementation
     *
     * @see #bindableTypes()
     */
    private static final Set<BindableType> SUPPORTED_TYPES;
    /**
     * Built once at class load and returned as is by bindableTypes. It lists exactly the ten cases
     * the switch handles, so the set and the switch must change together.
     */
    static
    {
        SUPPORTED_TYPES = new HashSet<>();
        SUPPORTED_TYPES.add(BindableType.JSON);
        SUPPORTED_TYPES.add(BindableType.VIDEA);
        SUPPORTED_TYPES.add(BindableType.THE_PLATFORM);
        SUPPORTED_TYPES.add(BindableType.THE_PLATFORM_ENTERTAINMENT);
        SUPPORTED_TYPES.add(BindableType.GENERIC_JSON);
        SUPPORTED_TYPES.add(BindableType.SYSTEM);
        SUPPORTED_TYPES.add(BindableType.APP_INFO);
        SUPPORTED_TYPES.add(BindableType.LOCAL_STORAGE);
        SUPPORTED_TYPES.add(BindableType.USER_PROFILE);
        SUPPORTED_TYPES.add(BindableType.SESSION);
    }

    @Override
    public final Bindable parseBindable(final BindableType pType, final InputStream pDataStream) throws IOException
    {
        //Detect the desired type and create an instance of the required Bindable subclass
        final Bindable bindable;
        // The first five cases construct a new Bindable from the data following the marker.
        switch (pType)
        {
            case JSON:
                bindable = new BindableJson(pDataStream);
                break;
            case VIDEA:
                bindable = new VideaAsset(pDataStream);
                break;
            case THE_PLATFORM:
                bindable = new ThePlatformAsset(pDataStream);
                break;
            case THE_PLATFORM_ENTERTAINMENT:
                bindable = new ThePlatformEntertainmentAsset(pDataStream);
                break;
            case GENERIC_JSON:
                bindable = new GenericJsonAsset(pDataStream);
                break;
            // These cases pass no stream, so none of the following bytes are consumed for them.
            case SYSTEM:
                bindable = SystemBindable.getInstance();
                break;
            case APP_INFO:
                bindable = AppInfoBindable.getInstance();
                break;
            case LOCAL_STORAGE:
                bindable = LocalStorageBindable.getInstance();
                break;
            case USER_PROFILE:
                bindable = UserProfileBindable.getInstance();
                break;
            case SESSION:
                bindable = SessionBindable.getInstance();
                break;
            // Any other type becomes an IOException, the same error kind the stream codec raises
            // when no parser is registered for a type.
            default:
                throw new IOException("This BindableDeserializer does not support the provided type: " + pType.toString());
        }

        return bindable;
    }

    @Override
    public final Set<BindableType> bindableTypes()
    {
        return SUPPORTED_TYPES;
    }
}
