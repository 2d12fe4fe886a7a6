/*
 * Loads the assets for a container from a remote CMS endpoint, using a link template whose {uid}
 * placeholder is filled from UIDs supplied by the subclass. load runs off the main thread. It
 * resolves the UIDs, optionally slices them with the limiter, and either sends one merged request
 * or one request per UID. It then blocks on a CountDownLatch until every request has responded or
 * failed. Results are then optionally reordered to the UID order and trimmed to the limit, and
 * rendered on the main thread. Every request and latch is recorded under the pendingRequests
 * monitor so that cancel can stop the requests and release any waiting load.
 */
package com.evrinor.videa.module.core.components.containers.sources;

import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evrinor.support.AndroidUtils;
import com.evrinor.support.Logger;
import com.evrinor.support.Utils;
import com.evrinor.videa.module.core.cms.models.assets.CMSAsset;
import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.components.containers.sources.ContainerSource.ComponentFactory;
import com.evrinor.videa.module.core.components.containers.sources.ContainerSource.RenderCallback;
import com.evrinor.videa.module.core.databinding.Bindable;
import com.evrinor.videa.module.core.databinding.DataBinder;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.evrinor.videa.module.core.network.RequestFactory;
import com.evrinor.videa.module.core.network.RequestQueueHolder;
import com.google.gson.JsonObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public abstract class RemoteAssetContainer extends CmsDataSource{
    /**
     * A URL template containing {uid}. After the UIDs are substituted, it is also passed through
     * the DataBinder.
     */
    private final String link;
    /**
     * Accumulates the requests of every load and is cleared only by cancel. Its monitor also
     * guards pendingLatches.
     */
    private final List<Request> pendingRequests = new LinkedList<Request>();
    /**
     * Latches of loads still waiting on their requests. Guarded by the pendingRequests monitor.
     */
    private final List<CountDownLatch> pendingLatches = new LinkedList<CountDownLatch>();

    protected RemoteAssetContainer(
            @NotNull final ComponentFactory factory,
            @NotNull final JsonObject config,
            @NotNull final FieldFilter listFilter,
            @Nullable BaseComponent parent,
            @NotNull final String link,
            @Nullable final IndexRange limiter
    ) throws InvalidConfigurationException{
        super(factory, config, listFilter, limiter, parent);

        this.link = link;
    }

    protected RemoteAssetContainer(
            @NotNull final ComponentFactory factory,
            @NotNull final JsonObject config,
            @NotNull final FieldFilter listFilter,
            @Nullable final IndexRange limiter,
            @Nullable BaseComponent parent
    ) throws InvalidConfigurationException{
        super(factory, config, listFilter, limiter, parent);

        try{
            // A missing "link" key or a non-string value is rethrown as
            // InvalidConfigurationException.
            this.link = config.get("link").getAsString();
        }catch(RuntimeException e){
            throw new InvalidConfigurationException(e);
        }
    }

    protected abstract List<String> resolveUids(@NotNull final DataBinder binder);

    protected abstract boolean isOrdered();

    /**
     * The inverse of appliesLimit. While load applies the limiter itself (the default), this
     * reports false.
     */
    @Override protected final boolean shouldSlice(){
        return !appliesLimit();
    }

    @NotNull public final String getLink(){
        return link;
    }

    protected boolean appliesLimit(){
        return true;
    }

    private Request<List<CMSAsset>> createRequest(
            final String url,
            @NotNull final List<CMSAsset> results,
            @NotNull final CountDownLatch latch
    ){
        // Each request counts the latch down exactly once, on either the success or the error
        // path. An empty response counts as finished and only logs an error, so load never waits
        // on a request that produced nothing.
        return RequestFactory.createAssetsRequest(
                url,
                getCollectionPath(),
                getProvider(),
                new Response.Listener<List<CMSAsset>>(){
                    @Override public void onResponse(final List<CMSAsset> response){
                        if(response.size() > 0) {
                            Logger.debug(tag, "Finished request with count (" + response.size() + ") for: " + url);
                            // Locks the results list while adding, because the list is created on
                            // the loading thread but filled from the response callback.
                            synchronized (results) {
                                results.addAll(response);
                            }
                        }else{
                            Logger.error(tag, "Failed to retrieve any assets for " + url);
                        }

                        latch.countDown();
                    }
                },
                new Response.ErrorListener(){
                    @Override public void onErrorResponse(final VolleyError error){
                        Logger.error(tag, "Failed request for: " + url);

                        latch.countDown();
                    }
                }
        );
    }

    /**
     * A non-null delimiter makes load join all UIDs into one merged request; null forces one
     * request per UID.
     */
    protected String getUidSeparator(){
        return getProvider().getDelimiter();
    }

    @Override protected final void load(
            @NotNull final BaseComponent component,
            @NotNull final Bindable context,
            @NotNull final RenderCallback callback){
        runAsync(new Runnable(){
            @Override public void run(){
                final DataBinder binder = new DataBinder.Builder()
                        .withComponent(component)
                        .withContext(context)
                        .build();

                final List<String> uids = resolveUids(binder);
                final IndexRange limiter = getLimiter();

                final List<String> sliced;

                // Slicing happens before any request, so only the UIDs inside the limiter window
                // are fetched. AndroidUtils.copyElements takes them starting at beginIndex with
                // the limiter's count.
                if(limiter != null && appliesLimit()){
                    final int beginIndex = limiter.getBeginIndex();
                    sliced = new LinkedList<String>();

                    AndroidUtils.copyElements(uids, beginIndex, sliced, 0, limiter.getCount());
                }else{
                    sliced = uids;
                }

                // The error message tells the two empty cases apart. A non-empty UID list that was
                // sliced to nothing means the limiter removed everything; an empty list means no
                // UIDs were found.
                if(sliced.size() == 0){
                    runOnMainThread(new Runnable(){
                        @Override public void run(){
                            callback.onError(new IllegalStateException(uids.size() > 0 ? "Filter removed all possible UIDs from list" : "Failed to query database for stored UIDs"));
                        }
                    });

                }else{
                    final CountDownLatch latch;

                    // requests are kept so that cancel() can stop them
                    final List<List<CMSAsset>> individualAssets;
                    final LinkedList<CMSAsset> assets = new LinkedList<CMSAsset>();

                    final String uidSeparator = getUidSeparator();

                    synchronized (pendingRequests){
                        // Marks where this call's requests begin, since earlier batches stay in
                        // the list until cancel. The subList from batchStart then enqueues only
                        // the new requests.
                        final int batchStart = pendingRequests.size();

                        if(uidSeparator != null){
                            individualAssets = null;
                            latch = new CountDownLatch(1);

                            final StringBuilder builder = new StringBuilder();

                            // Joins the UIDs with the separator and then strips the trailing
                            // separator. For example, a, b and c with "," give "a,b,c,", trimmed
                            // to "a,b,c", which replaces {uid} in the link. A non-empty sliced
                            // list means there is always a separator to remove.
                            for(final String uid : sliced){
                                builder.append(uid).append(uidSeparator);
                            }

                            final int length = builder.length();

                            builder.delete(length - uidSeparator.length(), length);

                            final String url = binder.resolve(link.replaceAll("\\{(uid)\\}", builder.toString()));

                            Logger.debug(tag, "Beginning merged request for assets: " + url);

                            pendingRequests.add(createRequest(url, assets, latch));
                        }else{
                            // One count per UID, with a separate result list for each. Merging
                            // these lists in individualAssets order after await keeps the results
                            // grouped by UID in request order, whatever order the responses arrive
                            // in.
                            latch = new CountDownLatch(sliced.size());
                            individualAssets = new ArrayList<List<CMSAsset>>(sliced.size());

                            for(final String uid : sliced){
                                final List<CMSAsset> uidAssets = new LinkedList<CMSAsset>();

                                individualAssets.add(uidAssets);

                                // A single UID is URL-encoded before substitution. In the merged
                                // request above, the joined string is inserted as it is.
                                final String url = binder.resolve(link.replaceAll("\\{(uid)\\}", Utils.urlEncode(uid)));

                                Logger.warn(tag, "Beginning single request for assets (this is a lot slower than doing a multi version): " + url);

                                pendingRequests.add(createRequest(url, uidAssets, latch));
                            }
                        }

                        // The latch is registered under the same lock as the requests, so a cancel
                        // arriving later will find and release it.
                        pendingLatches.add(latch);

                        RequestQueueHolder.enqueue(new ArrayList<Request>(pendingRequests.subList(batchStart, pendingRequests.size())));
                    }

                    try{
                        Logger.debug(tag, "All asset requests created; waiting for completion...");

                        // Blocks this background thread until every request has called back or
                        // cancel has forced the count to zero. After a cancel, processing
                        // continues with whatever results already arrived.
                        latch.await();

                        Logger.debug(tag, "Done requesting all assets");

                        if(individualAssets != null){
                            for(final List<CMSAsset> currentAssets : individualAssets){
                                for(final CMSAsset asset : currentAssets){
                                    assets.add(asset);
                                }
                            }
                        }

                        // Assets are matched to UIDs by their name. For example, with UIDs [x, y]
                        // and responses y, z, x plus one unnamed asset u, the order becomes x, y,
                        // z, u. When names repeat, the last asset with that name replaces the
                        // earlier ones, and a repeated UID finds nothing the second time.
                        if(isOrdered()){
                            final LinkedHashMap<String, CMSAsset> namedAssets = new LinkedHashMap<String, CMSAsset>();
                            final List<CMSAsset> nullNamedAssets = new LinkedList<CMSAsset>();

                            for(final CMSAsset asset : assets){
                                final String name = asset.getName();

                                if(!TextUtils.isEmpty(name)){
                                    namedAssets.put(name, asset);
                                }else{
                                    nullNamedAssets.add(asset);
                                }
                            }

                            assets.clear();

                            for(final String name : sliced){
                                final CMSAsset foundAsset = namedAssets.remove(name);

                                if(foundAsset != null){
                                    assets.add(foundAsset);
                                }
                            }

                            // then add back anything remaining in
                            // the named assets map
                            assets.addAll(namedAssets.values());
                            assets.addAll(nullNamedAssets);
                        }

                        // trim the result to the limit if one is defined
                        if(limiter != null && appliesLimit()){
                            final int limit = limiter.getCount();

                            // Drops assets from the end. With a limit of 3 and 5 assets, the last
                            // 2 are removed, which after ordering are the unmatched or unnamed
                            // ones.
                            if(assets.size() > limit){
                                while(assets.size() > limit){
                                    assets.removeLast();
                                }

                            }
                        }

                        // Rendering and errors are handed off through runOnMainThread instead of running
                        // on this thread.
                        runOnMainThread(new Runnable(){
                            @Override public void run(){
                                renderAssets(component, context, assets, callback);
                            }
                        });
                    }catch(InterruptedException e){
                        Logger.warn(tag, "Interrupted while waiting for assets", e);

                        runOnMainThread(new Runnable(){
                            @Override public void run(){
                                callback.onError(e);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Cancels every recorded request and counts each latch down to zero, so a load blocked in
     * await wakes and renders its partial results instead of waiting for responses that will never
     * arrive. Both lists are then cleared, so a later load starts a fresh batch at index 0.
     */
    @Override public final synchronized void cancel(){
        super.cancel();

        synchronized (pendingRequests){
            for(final Request request : pendingRequests){
                request.cancel();
            }

            pendingRequests.clear();

            for(final CountDownLatch latch : pendingLatches){
                while(latch.getCount() > 0){
                    latch.countDown();
                }
            }

            pendingLatches.clear();
        }
    }

    @Override public final boolean isDeferred(){
        // assets are requested over the network
        return true;
    }
}
