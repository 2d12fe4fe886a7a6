package com.evrinor.videa.module.core.components.containers.screens;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evrinor.support.JsonUtils;
import com.evrinor.holder.ValueHolder;
import com.evrinor.videa.module.core.cms.sources.AbstractCmsSource;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.cms.models.assets.CMSAsset;
import com.evrinor.videa.module.core.databinding.Bindable;
import com.evrinor.videa.module.core.databinding.DataBinder;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.evrinor.videa.module.core.network.RequestFactory;
import com.evrinor.videa.module.core.network.RequestQueueHolder;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Resolver that will take a single object from a CMS Asset Collection for use with binding to a screen.
 * It will reference a CMS link and select the first asset found from a designated path.
 */
public final class ScreenCMSAssetCollectionBindableResolver implements ScreenNavigationBindableResolver
{
    /*
     *  FIELDS
     */

    private final String provider;
    private final String link;
    private final String collectionPath;

    /*
     *  PUBLIC ACCESSORS
     */

    /**
     * Returns the provider to use for retrieving data from the CMS.
     * This value should match a CMS provider specified in the configuration JSON.
     *
     * @return The provider to use for retrieving data from the CMS
     */
    public final String getProvider()
    {
        return this.provider;
    }

    /**
     * Returns the link to the resource to be loaded to resolve the asset or asset set.
     * This will typically be a type of binding expression, potentially against the parent Screen Descriptor's
     * bindings.
     *
     * @return The link to the resource to be loaded
     */
    public final String getLink()
    {
        return this.link;
    }

    /**
     * Returns the JSON path within the CMS response to look for the collection of assets.
     *
     * @return The JSON path within the CMS response to look for the collection of assets
     */
    public final String getCollectionPath()
    {
        return this.collectionPath;
    }

    /*
     * CONSTRUCTOR
     */

    public ScreenCMSAssetCollectionBindableResolver(final JsonObject json)
        throws InvalidConfigurationException
    {
        try
        {
            // provider and link are required. A missing key makes get return null, and the
            // resulting exception is wrapped as InvalidConfigurationException.
            this.provider = json.get("provider").getAsString();
            this.link = json.get("link").getAsString();
            this.collectionPath = JsonUtils.getString(json, "collectionPath");
        }
        catch (final RuntimeException e)
        {
            throw new InvalidConfigurationException(e);
        }
    }

    /*
     * OBJECT METHODS
     */

    @Override
    public final boolean equals(final Object o)
    {
        if(o instanceof ScreenCMSAssetCollectionBindableResolver)
        {
            final ScreenCMSAssetCollectionBindableResolver other = (ScreenCMSAssetCollectionBindableResolver)o;
            // collectionPath may be null, and two null paths count as equal.
            return (this.provider.equals(other.provider) && this.link.equals(other.link) &&
                (((this.collectionPath == null) && (other.collectionPath == null)) ||
                    ((this.collectionPath != null) && this.collectionPath.equals(other.collectionPath))));
        }
        else
        {
            return false;
        }
    }

    /*
     * PARCELABLE
     */

    public static final Parcelable.Creator<ScreenCMSAssetCollectionBindableResolver> CREATOR =
        new Parcelable.Creator<ScreenCMSAssetCollectionBindableResolver>()
        {
            @Override
            public ScreenCMSAssetCollectionBindableResolver createFromParcel(final Parcel source)
            {
                return new ScreenCMSAssetCollectionBindableResolver(source);
            }

            @Override
            public ScreenCMSAssetCollectionBindableResolver[] newArray(final int size)
            {
                return new ScreenCMSAssetCollectionBindableResolver[size];
            }
        };

    /**
     * Parcel reads are positional, so the fields must be read in the same order writeToParcel
     * writes them.
     */
    protected ScreenCMSAssetCollectionBindableResolver(final Parcel in)
    {
        this.provider = in.readString();
        this.link = in.readString();
        this.collectionPath = in.readString();
    }

    @Override
    public final int describeContents()
    {
        return 0;
    }

    @Override
    public final void writeToParcel(final Parcel dest, final int flags)
    {
        dest.writeString(this.provider);
        dest.writeString(this.link);
        dest.writeString(this.collectionPath);
    }

    /*
     * BINDABLE RESOLVER INTERFACE
     */

    @Override
    public final Bindable resolve(final Context context, final Bindable parentBindable)
    {
        try
        {
            final AbstractCmsSource provider =
                ConfigManager.getInstance().getCmsProvider(this.getProvider());

            if (provider == null)
            {
                throw new InvalidConfigurationException(
                    "Could not find CMSProvider matching provided value: " + this.getProvider());
            }

            // This blocks the calling thread with no timeout until a callback counts down. If
            // callbacks are delivered on the calling thread, await never returns.
            final CountDownLatch latch = new CountDownLatch(1);
            final ValueHolder<Bindable> result = new ValueHolder<>();
            // The holders carry the outcome across threads. countDown before await makes the
            // values set in the callbacks visible here.
            final ValueHolder<IllegalStateException> error = new ValueHolder<>();

            final DataBinder binder = new DataBinder.Builder().withContext(parentBindable).build();
            // The link is a binding expression resolved against the parent bindable before the
            // request is built.
            final String resolvedPath = binder.resolve(this.getLink());

            final Request<?> request =
                RequestFactory.createAssetsRequest(resolvedPath, this.getCollectionPath(), provider,
                    new Response.Listener<List<CMSAsset>>()
                    {
                        @Override
                        public void onResponse(final List<CMSAsset> response)
                        {
                            // Only the first asset is used. An empty list is reported as an error
                            // instead of returning null.
                            if(response.size() > 0)
                            {
                                result.set(response.get(0));
                            }
                            else
                            {
                                error.set(new IllegalStateException("No assets returned"));
                            }

                            latch.countDown();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public final void onErrorResponse(final VolleyError errorObject)
                        {
                            error.set(
                                new IllegalStateException("Encountered error while fetching " +
                                    "asset", errorObject));
                            latch.countDown();
                        }
                    });
            RequestQueueHolder.enqueue(new Request<?>[]{request});

            latch.await();

            // A recorded error takes precedence over any result.
            final IllegalStateException errorResult = error.get();
            if(errorResult != null)
            {
                throw errorResult;
            }
            else
            {
                return result.get();
            }
        }
        catch(final Throwable t)
        {
            // Every Throwable, including InterruptedException and checked exceptions, is rethrown
            // unwrapped even though resolve declares none.
            throw sneakyThrow(t);
        }
    }

    // Java trick used to rethrow checked exceptions but satisfy the static verifier.
    // Allows throwing a checked exception without declaring it, and without wrapping it in a runtime
    // exception.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable t)
        throws T
    {
        // The cast is erased, so nothing is checked at runtime. Callers write "throw
        // sneakyThrow(t)" so the compiler knows the method does not return.
        throw (T)t;
    }
}
