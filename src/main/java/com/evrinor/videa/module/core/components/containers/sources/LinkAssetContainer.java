/*
 * Loads a container's assets from a configured link. load resolves the link template
 * asynchronously against the bound component and context, builds a network request for the
 * resolved address and queues it, then either renders the parsed assets or passes the error to the
 * callback. While attached, the container is bound to the state change manager under the
 * unresolved link, and each notification triggers a refresh on the main thread. cancel and the
 * link-resolution callback take the same lock on this object, and pendingRequest is the only
 * request that cancel can stop.
 */
package com.evrinor.videa.module.core.components.containers.sources;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evrinor.support.Logger;
import com.evrinor.holder.ValueHolder;
import com.evrinor.videa.module.core.cms.models.assets.CMSAsset;
import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.components.statechange.StateChangeListener;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.databinding.Bindable;
import com.evrinor.videa.module.core.databinding.DataBinder;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.evrinor.videa.module.core.network.RequestFactory;
import com.evrinor.videa.module.core.network.RequestQueueHolder;
import com.google.gson.JsonObject;

import java.util.List;

public final class LinkAssetContainer extends CmsDataSource implements StateChangeListener
{
    /**
     * Holds the state change binding token while attached, with null meaning not bound.
     * compareAndSet and getAndSet stop a repeated attach from binding twice and a repeated detach
     * from unbinding a stale token.
     */
    private final ValueHolder<Long> stateListenerToken;
    private final String link;
    /**
     * The most recently queued request. It is written under this object's lock in load's callback
     * and cleared by cancel, and load leaves it set after the response arrives.
     */
    private Request pendingRequest;

    public LinkAssetContainer(final ComponentFactory itemBinder, final JsonObject config, final FieldFilter listFilter, final IndexRange limiter, final BaseComponent parent) throws InvalidConfigurationException
    {
        super(itemBinder, config, listFilter, limiter, parent);
        this.stateListenerToken = new ValueHolder<>(null);

        // If the "link" key is missing, config.get returns null and getAsString throws. That
        // error, like one from a non-string value, is rethrown as InvalidConfigurationException.
        try
        {
            // The link that the assets are loaded from; it is resolved against the
            // bindable when loading.
            this.link = config.get("link").getAsString();
        }
        catch(final RuntimeException e)
        {
            throw new InvalidConfigurationException(e);
        }
    }

    /**
     * Builds a fresh container from the same inputs, so the copy reads the link again and starts
     * unbound with no pending request.
     */
    @Override
    public final ContainerSource copy() throws InvalidConfigurationException
    {
        return new LinkAssetContainer(getItemBinder(), getConfig(), getListFilter(), getLimiter(), getParent());
    }

    @Override
    protected final void onAttach()
    {
        // The binding is made first and dropped again if a token is already held, so a repeated
        // onAttach leaves only the first binding in place.
        final Long token = ConfigManager.getInstance().getStateChangeManager().bind(this, link);
        if(!stateListenerToken.compareAndSet(null, token))
        {
            Logger.warn(tag, "Attempt to register multiple state change listeners to this item renderer!");
            ConfigManager.getInstance().getStateChangeManager().unbind(token);
        }
    }

    @Override
    protected final void onDetach()
    {
        // The holder is cleared before unbinding, so a second onDetach, or one without a prior
        // attach, finds null and does nothing.
        final Long token = stateListenerToken.getAndSet(null);
        if(token != null)
        {
            ConfigManager.getInstance().getStateChangeManager().unbind(token);
        }
    }

    @Override
    public final void onStateChanged(final StateType type, final Object[] payload)
    {
        runOnMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The payload is not used; any change of the watched state refreshes the assets.
                requestRefresh();
            }
        });
    }

    @Override
    protected void load(final BaseComponent component, final Bindable bindable, final RenderCallback callback)
    {
        Logger.debug(tag, "Beginning request for assets: " + link);

        // The link template is resolved with escaping on, against the component and bindable
        // passed in. The result arrives later in onResult rather than as a return value.
        new DataBinder.Builder()
                .withComponent(component)
                .withContext(bindable)
                .withEscape(true)
                .build()
                .resolveAsync(this.link, new DataBinder.Callback()
                {
                    @Override
                    public void onResult(final String link)
                    {
                        // cancel is synchronized on this same object, so it runs either before
                        // this block, where the isCancelled check sees it and no request is made,
                        // or after pendingRequest is set, where it cancels that request.
                        synchronized(LinkAssetContainer.this)
                        {
                        if(!LinkAssetContainer.this.isCancelled())
                        {
                            Logger.debug(tag, "Beginning request for assets with resolved link: " + LinkAssetContainer.this.link + " -> " + link);

                            // The request is built from the resolved link, the collection path and
                            // the provider. On success the list is rendered with the original
                            // component, bindable and callback; on failure the Volley error goes
                            // straight to callback.onError.
                            pendingRequest = RequestFactory.createAssetsRequest(
                                    link, getCollectionPath(), getProvider(),
                                    new Response.Listener<List<CMSAsset>>()
                                    {
                                        @Override
                                        public void onResponse(final List<CMSAsset> assets)
                                        {
                                            Logger.debug(tag, "Finished request for assets: " + link);
                                            renderAssets(component, bindable, assets, callback);
                                        }
                                    }, new Response.ErrorListener()
                                    {
                                        @Override
                                        public void onErrorResponse(final VolleyError error)
                                        {
                                            callback.onError(error);
                                        }
                                    });
                            // The request is queued only after pendingRequest holds it, so a later
                            // cancel can reach the request that is in flight.
                            RequestQueueHolder.enqueue(new Request[]{pendingRequest});
                        }
                        else
                        {
                            Logger.warn(tag, "We were cleaned up before we could resolve the final link.");
                        }
                        }
                    }
                });
    }

    @Override
    public synchronized final void cancel()
    {
        // The base cancel runs first, and both it and stopping the request happen while this
        // container holds the lock that load's callback also takes.
        super.cancel();

        // Also stop the request that may still be pending for this container.
        if(pendingRequest != null)
        {
            pendingRequest.cancel();

            pendingRequest = null;
        }
    }

    @Override
    public boolean isDeferred()
    {
        return true;
    }

    @Override
    public String toString()
    {
        // Shows the unresolved link template, not the address any request actually used.
        return tag + " @ " + link;
    }
}
