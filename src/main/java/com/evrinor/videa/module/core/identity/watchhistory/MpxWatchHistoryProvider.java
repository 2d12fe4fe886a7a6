package com.evrinor.videa.module.core.identity.watchhistory;

import android.app.Application;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.evrinor.holder.ValueHolder;
import com.evrinor.support.JsonUtils;
import com.evrinor.support.Logger;
import com.evrinor.videa.module.core.channel.DataChannel;
import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.components.containers.sources.ContainerSource;
import com.evrinor.videa.module.core.components.containers.sources.FieldFilter;
import com.evrinor.videa.module.core.components.containers.sources.IndexRange;
import com.evrinor.videa.module.core.components.containers.sources.ManagedWatchHistoryContainer;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.evrinor.videa.module.core.identity.authentication.basic.MpxAuthenticator;
import com.evrinor.videa.module.core.network.RequestFactory;
import com.evrinor.videa.module.core.network.RequestQueueHolder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Watch history kept on a remote layer service. It can only sync while an MpxAuthenticator is
 * attached through the data channel and holds a session; otherwise fetches return nothing and
 * saves are dropped.
 */
public final class MpxWatchHistoryProvider extends BaseWatchHistoryProvider implements DataChannel.DataChannelListener {
    // Variables
    private final String baseUrl;
    /**
     * Weak so this provider never keeps an authenticator alive. An empty reference means "not
     * attached", so every reader must handle get() returning null.
     */
    private WeakReference<MpxAuthenticator> authRef = new WeakReference<>(null);

    // Constructors
    public MpxWatchHistoryProvider(final Application application,
                        final JsonObject configJson) throws InvalidConfigurationException {
        super(application, configJson);

        // A missing or non-string "host" throws here and is reported as a configuration error.
        try {
            String host = configJson.get("host").getAsString();
            // Appends a slash only if one is missing, so paths such as "api/UserList" can be added
            // directly: "a.b" becomes "a.b/", and "a.b/" stays as it is.
            this.baseUrl = (host + (host.endsWith("/") ? "" : "/"));
        } catch (RuntimeException e) {
            throw new InvalidConfigurationException(e);
        }

        // Subscribed last: an attach callback triggers a refresh, and that fetch builds its URL
        // from baseUrl.
        ConfigManager.getInstance().subscribeChannelListener(this, MpxAuthenticator.class);
    }

    // Super-overrides
    @Override
    protected final boolean initialize(final Application app) {
        // The fetched list is discarded here; entries are only stored by refreshEntries. Returning
        // true lets load enable background refresh.
        fetchEntries();
        return true;
    }

    @Override
    public final synchronized void shutdown(final Application app) {
        super.shutdown(app);
        // A restart forgets the authenticator, so nothing syncs until onAttached supplies one
        // again.
        this.authRef = new WeakReference<MpxAuthenticator>(null);
    }

    @Override
    protected final List<WatchHistoryEntry> fetchEntries() {
        // Returns an immutable empty list; callers only iterate the result.
        if (this.isShutdown()) {
            // we're killed
            return Collections.emptyList();
        } else {
            final MpxAuthenticator auth = this.authRef.get();
            final MpxAuthenticator.MpxSession session = (auth != null) ? auth.getSession() : null;

            final boolean canSync;
            if (auth == null) {
                canSync = false;
                Logger.debug(tag, "We are not attached to an MPX auth instance; cannot sync watch history");
            } else if (session == null) {
                // this isn't fatal - it just means we should dump the local data silently
                canSync = false;
                Logger.debug(tag, "We are not authenticated with MPX; cannot sync watch history");
            } else {
                canSync = true;
            }

            if (!canSync) {
                // disable our background refresh calls so we're not constantly running refreshes when
                //  we cannot actually retrieve data
                this.setRefreshEnabled(false);

                // we don't have a valid session; set the data list to nothing
                return new ArrayList<>();
            } else {
                // we can proceed with the refresh; enable refreshing
                this.setRefreshEnabled(true);

                // so, this is a "synchronous" request - which is a little tricky, since retrieving
                //  data from the instance has to be asynchronous
                // we can make use of a CountDownLatch to allow us to make a request in the background
                //  but block the current thread
                final CountDownLatch latch = new CountDownLatch(1);
                // Stays null if the error listener fires, which is how a failure is detected once
                // the latch opens.
                final ValueHolder<JsonObject> holder = new ValueHolder<>(null);

                // now try and request the layer service and try to retrieve some entries
                final Request<?> request = RequestFactory.createJsonRequest(baseUrl +
                        String.format("api/UserList?brand=%1$s&id=%2$s&token=%3$s", "", session.getUserId(), session.getToken()), null,
                        new Response.Listener<JsonObject>() {
                            @Override
                            public void onResponse(final JsonObject response) {
                                Logger.debug(tag, "Got response from MPX layer service: " + response);

                                // we have some data - store it!
                                holder.set(response);

                                // we are done - count down
                                latch.countDown();
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(final VolleyError error) {
                                Logger.warn(tag, "Failed to fetch response for MPX layer service", error);

                                // we are done - count down
                                latch.countDown();
                            }
                        });

                // now we will enqueue the request
                RequestQueueHolder.enqueue(request);

                // Waits with no timeout until one of the listeners fires. This must not run on the
                // thread that delivers those callbacks, or the latch never reaches zero.
                // refreshEntries calls it from a background thread.
                try {
                    // now we will wait until we are signaled that our data is available
                    latch.await();
                } catch (InterruptedException ie) {
                    // failed - immediately
                    Logger.warn(tag, "Interrupted while waiting for response from MPX layer service", ie);
                    // An empty result makes refreshEntries clear the local data, so an interrupted
                    // refresh empties the history.
                    return new ArrayList<>();
                }

                final JsonObject json = holder.get();

                if (json == null) {
                    // we failed, which just means we have no data to give back
                    return new ArrayList<>();
                } else {
                    final JsonArray arr = JsonUtils.getArray(json, "data");

                    // A missing "data" array and an empty one both give an empty list; only the
                    // log level tells them apart.
                    if ((arr == null) || (arr.size() == 0)) {
                        if (json.has("data")) {
                            Logger.debug(tag, "Got empty data response from service");
                        } else {
                            Logger.error(tag, "Could not find \"data\" array in response");
                        }

                        return new ArrayList<>();
                    }

                    final List<WatchHistoryEntry> entries = new ArrayList<>(arr.size());

                    // Each element is parsed on its own. A non-object element, or one missing a
                    // required field, is skipped, so the result can be shorter than arr.
                    for (final JsonElement e : arr) {
                        try {
                            // here we specifically use our converter
                            entries.add(new EntryConverter(e.getAsJsonObject()).getEntry());
                        } catch (RuntimeException re) {
                            // only the offending entry is logged, not the exception
                            Logger.warn(tag, "Failed to parse entry: " + e);
                        }
                    }

                    return entries;
                }
            }
        }
    }

    @Override
    public final void onAttached(final DataChannel channel) {
        // Any non-authenticator channel clears the reference. The following refresh then empties
        // local data, because fetchEntries cannot sync.
        if (this.isShutdown()) {
            Logger.warn(tag, "Got data channel callback while destroyed; ignoring");
        } else {
            Logger.debug(tag, "Attached to channel: " + channel);

            // swap auth instance
            this.authRef = new WeakReference<MpxAuthenticator>((channel instanceof MpxAuthenticator)
                    ? ((MpxAuthenticator)channel) : null);

            // likewise - we will need to try and attempt to refresh our data
            this.refreshEntries();
        }
    }

    @Override
    public final void onDetached(final DataChannel channel) {
        // Same swap as onAttached: the given channel becomes the authenticator only if it is one.
        // The refresh then reflects whatever is left.
        if (this.isShutdown()) {
            Logger.warn(tag, "Got data channel callback while destroyed; ignoring");
        } else {
            Logger.debug(tag, "Data channel changed: " + channel);

            // do we have another auth instance?
            this.authRef = new WeakReference<MpxAuthenticator>((channel instanceof MpxAuthenticator)
                    ? ((MpxAuthenticator)channel) : null);

            // refresh our data against the new channel
            this.refreshEntries();
        }
    }

    /**
     * Saving is server-first: the local index changes only in the success callback, so a failed
     * POST leaves local data untouched. Without a session, nothing is stored at all, not even
     * locally.
     */
    @Override
    protected final void persistEntry(final WatchHistoryEntry entry) {
        final MpxAuthenticator auth = this.authRef.get();
        final MpxAuthenticator.MpxSession session = (auth != null) ? auth.getSession() : null;

        if (auth == null) {
            Logger.debug(tag, "We are not attached to an MPX auth instance; cannot save watch history");
        } else if (session == null) {
            Logger.debug(tag, "We are not authenticated with MPX; cannot save watch history");
        } else {
            // a JSON-bodied request whose response is read as a plain string
            final class PutRequest extends JsonRequest<String> {
                public PutRequest(final int method, final String url, final String body,
                                  final Response.Listener<String> listener,
                                  final Response.ErrorListener errorListener) {
                    super(method, url, body, listener, errorListener);
                }

                @Override
                protected Response<String> parseNetworkResponse(final NetworkResponse response) {
                    // Only HTTP 200 counts as success. Any other status goes to the error
                    // listener, so the entry is never indexed locally.
                    if (response == null) {
                        return Response.error(new VolleyError("Empty response from server"));
                    } else if (response.statusCode != HttpURLConnection.HTTP_OK) {
                        return Response.error(new VolleyError("Unknown status from server: " + response.statusCode));
                    } else {
                        // Decoded with the platform default charset.
                        String s = new String(response.data);

                        // cache header handling is left to HttpHeaderParser
                        return Response.success(s, HttpHeaderParser.parseCacheHeaders(response));
                    }
                }
            }

            // start our request
            final PutRequest request = new PutRequest(Request.Method.POST, baseUrl +
                    String.format("api/UpdateUserList/%1$s/%2$s", entry.getGroup(), session.getToken()),
                    EntryConverter.toJson(entry), new Response.Listener<String>() {
                // The base implementation indexes the entry locally and notifies listeners. It
                // runs only after the service has accepted the entry.
                @Override
                public void onResponse(final String response) {
                    Logger.debug(tag, "Successfully set watch history: " + response);

                    // call super, since we're actually the one to have saved the data
                    MpxWatchHistoryProvider.super.persistEntry(entry);
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(final VolleyError error) {
                    Logger.warn(tag, "Failed to set watch history; not propagating result to local data", error);
                }
            });

            //Now send the request.
            RequestQueueHolder.enqueue(request);
        }
    }

    /**
     * The service cannot delete entries, so local data is never changed here and listeners get no
     * deletion event.
     */
    @Override
    protected final void removeEntry(final String uniqueId) {
        final MpxAuthenticator auth = this.authRef.get();
        final MpxAuthenticator.MpxSession session = (auth != null) ? auth.getSession() : null;

        if (auth == null) {
            Logger.debug(tag, "We are not attached to an MPX auth instance; cannot delete watch history");
        } else if (session == null) {
            Logger.debug(tag, "We are not authenticated with MPX; cannot delete watch history");
        } else {
            // the service cannot delete individual entries
            Logger.error(tag, "MPX layer service does not support deleting individual entries");
        }
    }

    // Classes

    private static final class EntryConverter {
        // we can define a converter class that sits between a JSON object and a watch history instance
        private final WatchHistoryEntry entry;
        private final JsonObject json;

        /**
         * "guid", "lastViewed", "duration" and "resumePoint" are required; "brand" is read through
         * JsonUtils.getString. A missing or non-numeric field throws, and the exception is
         * rethrown as IllegalArgumentException for the fetch loop to skip.
         */
        private EntryConverter(final JsonObject json) {
            this.json = json;

            try {
                this.entry = new WatchHistoryEntry(json.get("guid").getAsString(),
                        json.get("lastViewed").getAsLong(),
                        json.get("duration").getAsLong(),
                        json.get("resumePoint").getAsLong(),
                        JsonUtils.getString(json, "brand"));
            } catch (RuntimeException e) {
                throw new IllegalArgumentException(e);
            }
        }

        public final WatchHistoryEntry getEntry() {
            return this.entry;
        }

        /**
         * Only resumePoint, duration and guid go in the body. The group is sent in the URL path,
         * and lastViewed is not sent.
         */
        public static String toJson(final WatchHistoryEntry entry) {
            //Convert our watch history entry to JSON for the MPX layer service.
            final JsonObject json = new JsonObject();
            json.addProperty("resumePoint", entry.getPositionMs());
            json.addProperty("duration", entry.getDurationMs());
            json.addProperty("guid", entry.getUid());
            return json.toString();
        }
    }

    /**
     * Delegates so callers get the concrete ManagedWatchHistoryContainer bound to this provider.
     */
    @Override
    public ContainerSource createContainer(ContainerSource.ComponentFactory componentFactory, JsonObject configJson, FieldFilter filter, IndexRange indexRange, BaseComponent parent) throws InvalidConfigurationException {
        return buildContainer(componentFactory, configJson, filter, indexRange, parent);
    }

    public final ManagedWatchHistoryContainer buildContainer(final ContainerSource.ComponentFactory componentFactory,
                                           final JsonObject configJson,
                                           final FieldFilter filter,
                                           final IndexRange indexRange,
                                           final BaseComponent parent) throws InvalidConfigurationException {
        return new ManagedWatchHistoryContainer(this, componentFactory, configJson, filter, indexRange, parent);
    }
}
