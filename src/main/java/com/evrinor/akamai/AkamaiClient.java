package com.evrinor.akamai;

import android.app.Application;
import android.support.v4.util.ArrayMap;
import android.util.Pair;
import android.webkit.ValueCallback;

import com.evrinor.akamai.AkamaiEndpoints.Endpoint;
import com.evrinor.akamai.AkamaiResponse.ResponseType;
import com.evrinor.support.Logger;
import com.evrinor.support.Utils;
import com.evrinor.async.AsyncTasks;
import com.evrinor.async.AuthorizationProvider;
import com.evrinor.async.UiThread;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/** A class to interface with the Akamai REST SSO authorization API */
@SuppressWarnings("unused")
public final class AkamaiClient
{
    // Tagging
    private static final String tag = Logger.getTag(AkamaiClient.class);

    // Implementation
    private final String baseUrl;
    private final String endpointPath;
    private final int timeoutMillis;
    private final Pair<String, String> redirectPair;
    private CookieHelper cookieHelper;
    /**
     * Maps an access code to its token. A code may map to null after a failed first fetch, and
     * that entry stays until reset. The map also serves as its own lock.
     */
    private final Map<String, AkamaiToken> resourceCache;
    /**
     * Holds every code ever fetched, and a full sync refetches all of them. reset does not clear
     * it.
     */
    private final Set<String> requestedCodes;

    // Our fetch queue
    private final Stack<FutureTask<Boolean>> taskQueue = new Stack<>();
    /**
     * The single task now running, or null when idle. Tasks never run side by side.
     */
    private FutureTask<Boolean> pendingTask;

    // Responses
    private AkamaiInitResponse initResponse;
    private AkamaiIdentity identityResponse;

    // Our current request
    private AkamaiRequest syncRequest;

    /**
     * Creates a new AkamaiClient given the root of the SSO endpoint, the SSO authorization endpoint, the request
     * timeout and the redirect target and source.
     *
     * @param application The application instance that the AkamaiClient will work from
     * @param baseUrl The base URL for the Akamai REST SSO endpoint; a default is used if null
     * @param endpointPath The authorization endpoint appended at the end of the {@param baseUrl}
     * @param timeoutMillis The base timeout of requests in milliseconds
     * @param redirectPair The pair of the redirect target and redirect source
     */
    public AkamaiClient(final Application application, final String baseUrl, final String endpointPath,
                        final int timeoutMillis, final Pair<String, String> redirectPair)
    {
        this.baseUrl = (baseUrl != null) ? baseUrl : "https://idp.securetve.com/rest/1.0/";
        this.endpointPath = endpointPath;
        this.timeoutMillis = timeoutMillis;
        this.redirectPair = redirectPair;
        // ArrayMap is not thread-safe, so every access is synchronized on the map.
        this.resourceCache = new ArrayMap<>();
        this.requestedCodes = new HashSet<>();

        try
        {
            // This blocks until the runnable has run on the main thread, so cookieHelper is
            // already assigned when the check below runs.
            UiThread.runOnMainAndWait(new Runnable()
            {
                @Override
                public void run()
                {
                    // Construct our cookie helper on the main thread
                    cookieHelper = new CookieHelper(application, Utils.getHost(AkamaiClient.this.baseUrl));
                }
            });
        }
        catch (final InterruptedException ie)
        {
            // An interrupt here fails construction rather than leaving a client without a cookie
            // helper.
            throw new IllegalStateException(ie);
        }

        // This is still null if the main-thread block never assigned it.
        if (cookieHelper == null)
        {
            throw new IllegalStateException("Could not initialize the AkamaiHelper; check logs for reason.");
        }

    }

    /**
     * Builds an {@link AkamaiRequest} instance given the endpoint that will be called and the callback that will handle
     * the response.
     *
     * @param endpoint The endpoint that the request will be formatted to
     * @param responseCallback The callback that will receive the response
     * @param tokens The tokens that will be inserted into the resulting URL
     *
     * @return A request that can be executed to request the data indicated by the endpoint
     */
    public final AkamaiRequest createRequest(final Endpoint endpoint, final AkamaiRequest.ResponseCallback responseCallback,
                                      final String... tokens)
    {
        // Requests built here never carry the redirect parameters. The cookie helper lets them
        // send the host's stored cookies.
        return new AkamaiRequest(cookieHelper, buildUrl(endpoint, false, tokens), timeoutMillis, responseCallback);
    }

    /**
     * Formats the given endpoint string and optionally appends a redirect target to the end.
     *
     * @param endpoint  The endpoint that will be formatted
     * @param includeRedirect Whether the redirect target should be appended
     * @param tokens  The tokens that will be inserted into the resulting URL
     *
     * @return The formatted string
     */
    public final String buildUrl(final Endpoint endpoint, final boolean includeRedirect, final String... tokens)
    {
        final StringBuilder urlBuilder = new StringBuilder();

        // Base URL
        urlBuilder.append(baseUrl);
        // Url path
        urlBuilder.append(endpointPath);
        // Endpoint
        urlBuilder.append(endpoint.format(tokens));

        // This starts the query with "?", so the formatted endpoint must not already hold one. The
        // target is appended without encoding.
        if(includeRedirect)
        {
            // We will include a responsemethod and responsetarget on this URL to ask Akamai to redirect to our site
            // when requests come in.
            urlBuilder.append("?responsemethod=redirect&responsetarget=").append(getRedirectTarget());
        }

        return urlBuilder.toString();
    }

    /**
     * Returns the most recent {@link AkamaiInitResponse} if there is one.
     *
     * @return The most recent {@link AkamaiInitResponse} if there is one
     */
    public final AkamaiInitResponse getInitResponse()
    {
        return initResponse;
    }

    /**
     * Returns the most recent {@link AkamaiIdentity} if there is one.
     *
     * @return The most recent {@link AkamaiIdentity} if there is one
     */
    public final AkamaiIdentity getIdentityResponse()
    {
        return identityResponse;
    }

    /**
     * Returns a copy of the resource cache
     *
     * @return A copy of the resource cache
     */
    public final List<AkamaiToken> getResourceCache()
    {
        // Null entries left by failed fetches are skipped, so the list may be shorter than the
        // cache.
        synchronized (resourceCache)
        {
            // Return a copy of the values of the resource cache
            final List<AkamaiToken> resources = new ArrayList<>(resourceCache.size());
            for (final Map.Entry<String, AkamaiToken> resource : resourceCache.entrySet())
            {
                if (resource.getValue() != null)
                {
                    resources.add(resource.getValue());
                }
            }
            return resources;
        }
    }

    /**
     * Returns whether or not our Akamai response indicated that the user is currently authenticated.
     *
     * @return True if the sync was authenticated, false otherwise
     */
    public synchronized boolean isAuthenticated()
    {
        // This is read under this client's lock, the same lock held when the init response is
        // replaced.
        final AkamaiInitResponse initResponse = getInitResponse();
        return (initResponse != null) && (initResponse.isAuthenticated());
    }

    /**
     * Adds the given AuthZ code to the list of requested codes
     *
     * @param code The code to be added to the list of requested codes
     */
    public final void addRequestedCode(final String code)
    {
        synchronized (requestedCodes)
        {
            if(!requestedCodes.contains(code))
            {
                requestedCodes.add(code);
            }
        }
    }

    /**
     * Returns a list of the request codes that we have seen before; if we request a new list of authz tokens then this
     * list represents the codes for which the cache should be updated.
     *
     * @return A copy of the list of requested codes
     */
    public final List<String> getRequestedCodes()
    {
        List<String> codes;
        // The codes are copied under the lock so callers can iterate freely. Their order follows
        // the HashSet and is unspecified.
        synchronized (requestedCodes)
        {
            codes = new ArrayList<>(requestedCodes.size());
            for(final String code : requestedCodes)
            {
                codes.add(code);
            }
        }
        return codes;
    }

    /**
     * Retrieves a list of {@link AkamaiToken} instances for the given list of codes and returns a {@link Future}
     * instance that can be used to wait for resources.
     *
     * @param useCached If true an authorized cached token for any of the codes is enough; if false every cached token
     *                  is marked as claimed and fetched again
     * @param afterFetchRunnable If specified this {@link Runnable} will be run after a blocking fetch succeeded
     * @param codes The list of codes for which tokens should be retrieved
     *
     * @return A future that resolves to true if the request is satisfied
     */
    public final synchronized Future<Boolean> fetchResources(final boolean useCached, final Runnable afterFetchRunnable, final String... codes)
    {
        // Only an authenticated user with codes to look up needs to talk to the server
        if (isAuthenticated() && codes.length != 0)
        {
            // Locks are taken in this order: this client, then resourceCache, then taskQueue or
            // requestedCodes. The fetch callbacks take them in the same order.
            synchronized (resourceCache)
            {
                // Set to true once an authorized cached token was found for one of the codes
                boolean alreadyFetched = false;
                final List<String> codesToFetch = new LinkedList<>();

                for (final String code : codes)
                {
                    if (resourceCache.containsKey(code.intern()))
                    {
                        final AkamaiToken resource = resourceCache.get(code);
                        if (resource != null)
                        {
                            // With useCached false, every cached token is refetched, authorized or
                            // not. With it true, an unauthorized cached token is neither refetched
                            // nor counted.
                            if (!useCached)
                            {
                                // Mark the cached token as claimed and fetch it again
                                resource.exchangeClaimed(true);
                                codesToFetch.add(code);
                            }
                            else if (resource.getAuthorized())
                            {
                                // If we find at least one valid cache entry we don't need to wait on the server
                                alreadyFetched = true;
                                // This stops the scan, so later codes are not examined. Codes
                                // collected before this point are still fetched below.
                                break;
                            }
                        }
                        else
                        {
                            // A null entry marks an earlier failed fetch. It is not retried here
                            // and does not satisfy the request.
                            Logger.error(tag, "Encountered a resource access code that we previously could not fetch: " + code);
                        }
                    }
                    else
                    {
                        // If we don't have this access code in our cache then we definitely need to fetch it
                        codesToFetch.add(code);
                    }
                }

                // If there are any codes left in our codesToFetch set kick off a request
                if(!codesToFetch.isEmpty())
                {
                    // The fetch is submitted even when a cached token already satisfies the call.
                    // In that case it runs in the background and nothing waits for its outcome.
                    final FutureTask<Boolean> fetchTask = submitFetch(codesToFetch);
                    if (!alreadyFetched)
                    {
                        Logger.warn(tag, "Making blocking call for resource access codes: " + Utils.collectionToString(codesToFetch));
                        // This is a blocking wrapper: get waits for the fetch, then answers from
                        // the cache. The result is true when any code ends with an authorized
                        // token, even if some fetch failed.
                        return new Future<Boolean>()
                        {
                            @Override
                            public boolean cancel(final boolean mayInterruptIfRunning)
                            {
                                return fetchTask.cancel(mayInterruptIfRunning);
                            }

                            @Override
                            public boolean isCancelled()
                            {
                                return fetchTask.isCancelled();
                            }

                            @Override
                            public boolean isDone()
                            {
                                return fetchTask.isDone();
                            }

                            /** {@inheritDoc}*/
                            @Override
                            public Boolean get() throws InterruptedException, ExecutionException
                            {
                                // afterFetchRunnable runs on the calling thread, only when no
                                // fetch failed, and again on every call to get. A cancelled fetch
                                // makes this throw CancellationException.
                                if(fetchTask.get())
                                {
                                    if (afterFetchRunnable != null)
                                    {
                                        afterFetchRunnable.run();
                                    }
                                }
                                return hasAnyValidResource(codes);
                            }

                            /** {@inheritDoc}*/
                            @Override
                            public Boolean get(final long timeout, final TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException
                            {
                                if(fetchTask.get(timeout, unit))
                                {
                                    if (afterFetchRunnable != null)
                                    {
                                        afterFetchRunnable.run();
                                    }
                                }
                                return hasAnyValidResource(codes);
                            }
                        };
                    }
                }

                // This is reached when nothing needed fetching or a cached token was enough. The
                // answer is alreadyFetched.
                return new AuthorizationProvider<>(alreadyFetched);
            }
        }

        // An empty code list is always satisfied; otherwise the user isn't authenticated
        return new AuthorizationProvider<>(codes.length == 0);
    }

    /**
     * Returns whether or not this client is currently tracking the given resource
     *
     * @param resourceAccessCodes The list of resource access codes for which we should look for a valid token
     *
     * @return True if one or more of the requested resources is valid
     */
    private synchronized boolean hasAnyValidResource(final String... resourceAccessCodes)
    {
        // One authorized token among the codes is enough.
        boolean complete = false;
        synchronized (resourceCache)
        {
            for(final String code : resourceAccessCodes)
            {
                // If the resource cache contains this key...
                if(resourceCache.containsKey(code.intern()))
                {
                    // Fetch the value
                    final AkamaiToken resource = resourceCache.get(code);

                    // If this resource exists & is authorized then we are considered complete
                    if(resource != null && resource.getAuthorized())
                    {
                        complete = true;
                        break;
                    }
                }
            }
        }

        return complete;
    }

    /**
     * Submits a job to fetch the given list of resource access codes.
     *
     * @param resourceAccessCodes The list of resource access codes that should be fetched
     *
     * @return The future that can be referenced to look up the result
     */
    private FutureTask<Boolean> submitFetch(final List<String> resourceAccessCodes)
    {
        return enqueueFetch(resourceAccessCodes.toArray(new String[resourceAccessCodes.size()]));
    }

    /**
     * Pushes a new delegated AuthZ fetch task onto the stack and processes the queue.
     *
     * @param resourceAccessCodes The list of resource access codes that should be fetched
     *
     * @return The task that was pushed onto the queue
     */
    private synchronized FutureTask<Boolean> enqueueFetch(final String... resourceAccessCodes)
    {
        synchronized (taskQueue)
        {
            Logger.verbose(tag, "Request to fetch resource access codes: " + Arrays.toString(resourceAccessCodes));
            final FutureTask<Boolean> task = new FutureTask<Boolean>(new Callable<Boolean>()
            {
                // This runs on the background thread started by processQueue. Each code must count
                // the latch down exactly once, whether skipped, fetched or failed, because the
                // await below has no timeout.
                @Override
                public Boolean call() throws InterruptedException
                {
                    // A list of all of our access code requests that we wish to execute; we will execute them all in
                    // parallel
                    final List<AkamaiRequest> requests = new ArrayList<>();

                    // Build a failure flag for when any access code fails to download
                    final AtomicBoolean failure = new AtomicBoolean(false);

                    // Our latch is counted down once per access code
                    final CountDownLatch latch = new CountDownLatch(resourceAccessCodes.length);

                    // Attach our listeners
                    synchronized (resourceCache)
                    {
                        for (final String code : resourceAccessCodes)
                        {
                            // If we already have this resource in our cache and it isn't claimed we don't need to
                            // take action
                            addRequestedCode(code);

                            // A code is fetched when it is absent, null from an earlier failure,
                            // or claimed. An unclaimed token is left alone, for example one an
                            // earlier task already refreshed.
                            if (!resourceCache.containsKey(code) || resourceCache.get(code) == null || resourceCache.get(code).isClaimed())
                            {
                                Logger.verbose(tag, "Adding task for resource access code: " + code);

                                requests.add(createRequest(Endpoint.RESOURCE_ACCESS,
                                     // Listener
                                     new AkamaiRequest.ResponseCallback()
                                     {
                                         @Override
                                         public void onSuccess(final JsonObject json)
                                         {
                                             try
                                             {
                                                 // If parsing throws, the countDown below is skipped
                                                 // and onFailure counts down instead, keeping one
                                                 // count per code.
                                                 final AkamaiToken token = new AkamaiToken(json);
                                                 // After reset or logout, isAuthenticated is false,
                                                 // so a late result is dropped instead of refilling
                                                 // the cache.
                                                 synchronized (AkamaiClient.this)
                                                 {
                                                     // Only track this resource if we're still authenticated
                                                     if (isAuthenticated())
                                                     {
                                                         // Track the resource in our download cache
                                                         synchronized (resourceCache)
                                                         {
                                                             Logger.verbose(tag, "Got resource access code: " + token.toString());
                                                             resourceCache.put(code, token);
                                                         }
                                                     }
                                                 }

                                                 // Notify parent that this code was successfully fetched
                                                 latch.countDown();
                                             }
                                             catch (AkamaiResponse.AkamaiResponseException e)
                                             {
                                                 onFailure("Could not parse resource: " + e.getMessage());
                                             }
                                         }

                                         @Override
                                         public void onFailure(final String error)
                                         {
                                             Logger.error(tag, "Failed to fetch akamai resource access code: " + error);
                                             // Notify parent that this code failed
                                             failure.set(true);

                                             // Only touch the cache if we're still authenticated
                                             synchronized (AkamaiClient.this)
                                             {
                                                 if (isAuthenticated())
                                                 {
                                                     // Mark the item as handled
                                                     synchronized (resourceCache)
                                                     {
                                                         // This writes back the current value. An old claimed
                                                         // token stays as it is, and a code never fetched
                                                         // gets a null entry, which fetchResources then
                                                         // treats as failed rather than refetching.
                                                         resourceCache.put(code, resourceCache.get(code));
                                                     }
                                                 }
                                             }

                                             // Notify the parent regardless of the failure
                                             latch.countDown();
                                         }
                                     }, code));
                            }
                            else
                            {
                                Logger.verbose(tag, "No need to fetch resource access code: " + code);
                                // Notify parent that this code needs no fetch
                                latch.countDown();
                            }
                        }
                    }

                    // If we generated requests, we should run them and wait on a latch to see if we get a response...
                    if(requests.size() != 0)
                    {
                        Logger.debug(tag, "Processing " + requests.size() + " resource access code requests...");
                        for (final AkamaiRequest request : requests)
                        {
                            // Requests run in parallel on the pool. AkamaiRequest answers in
                            // onPostExecute, which AsyncTask runs on the main thread, so this wait
                            // needs the main thread to be free.
                            AsyncTasks.executeOnPool(request);
                        }

                        // Dump control back to the pool so that the tasks get scheduled
                        Thread.yield();

                        // Wait for our criteria to match
                        latch.await();

                        Logger.debug(tag, "Done waiting for resource access code requests!");
                    }
                    else
                    {
                        Logger.warn(tag, "No resource access code requests generated; this should be ok if " +
                                                 "nothing changed or other tasks did our work before us.");
                    }

                    // Skipped codes count as success, and a single failed code makes the whole
                    // task false.
                    return !failure.get();
                }
            });

            // We will push this new task onto the queue
            taskQueue.push(task);

            // Execute whatever is next on the queue
            processQueue();

            // Return the task to the caller
            return task;
        }
    }

    /**
     * Processes the next available item in our queue if we aren't currently processing an item.
     */
    private synchronized void processQueue()
    {
        // The queue is a Stack, so pop takes the most recently pushed task. Waiting tasks run
        // newest first, one at a time.
        synchronized (taskQueue)
        {
            // If we aren't running something at the moment we'll process the next item in the queue
            if (pendingTask == null)
            {
                // Grab the next item in the queue if there is one available
                pendingTask = (!taskQueue.isEmpty()) ? taskQueue.pop() : null;
                // The task is kept in a local because cancelPending may null pendingTask while it
                // runs.
                final Runnable next = pendingTask;

                // If we have a next item then run it; when done we'll look up the next thing in the queue
                if (next != null)
                {
                    UiThread.runInBackground(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // FutureTask.run does nothing if the task was cancelled before it
                            // started. Its outcome is read through get.
                            next.run();

                            // Once we have ran our task we want to open up our queue for the next execution
                            synchronized (AkamaiClient.this)
                            {
                                if (pendingTask == next)
                                {
                                    pendingTask = null;
                                }
                            }
                            // Once this task has finished, the next one is chained from this
                            // background thread.
                            processQueue();
                        }
                    });
                }
            }
        }

    }

    /**
     * Clears any existing status information that was retrieved from Akamai and makes a new request
     *
     * @param callback The status callback handler to deliver the optional result to
     */
    public final synchronized void syncStatus(final ValueCallback<Boolean> callback)
    {
        // Cancel any pending request
        cancelPending();

        // Create our new request
        Logger.debug(tag, "Request to sync akamai status");
        // Cancelling the earlier request above keeps its onPostExecute, and so its callback, from
        // running. Only this INIT answer updates the state.
        syncRequest = createRequest(Endpoint.INIT, new AkamaiRequest.ResponseCallback()
        {
            @Override
            public void onSuccess(final JsonObject json)
            {
                synchronized (AkamaiClient.this)
                {
                    try
                    {
                        // Track our response if it is the response that we expect
                        initResponse = ResponseType.INIT.matches(json) ? new AkamaiInitResponse(json) : null;
                        // A response of another type leaves initResponse null and takes the
                        // unauthenticated branch: data is reset and the callback gets true.
                        if ((initResponse != null) && initResponse.isAuthenticated())
                        {
                            // Request an identity and the resource access codes on a background thread and notify
                            // the callback when it's all done.
                            Logger.debug(tag, "Init response success: User appears to be authenticated");
                            // This work moves off the current thread because it blocks on the
                            // fetch and on the latch.
                            UiThread.runInBackground(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // The sync only succeeds if both the identity and the resource syncs succeed
                                    final CountDownLatch latch = new CountDownLatch(2);
                                    // The latch counts 2: the identity part and the resource part
                                    // each count down exactly once.
                                    final AtomicBoolean identitySuccess = new AtomicBoolean(false);
                                    final AtomicBoolean resourceSuccess = new AtomicBoolean(false);

                                    // === IDENTITY REQUEST ===
                                    syncRequest = createRequest(Endpoint.IDENTITY, new AkamaiRequest.ResponseCallback()
                                    {
                                        @Override
                                        public void onSuccess(final JsonObject responseJson)
                                        {
                                            synchronized (AkamaiClient.this)
                                            {
                                                try
                                                {
                                                    // We expect the identity response to be the result of this call
                                                    identityResponse = ResponseType.IDENTITY.matches(responseJson) ?
                                                            new AkamaiIdentity(responseJson) : null;

                                                    if (identityResponse != null)
                                                    {
                                                        Logger.debug(tag, "Identity response success: " + identityResponse.toString());

                                                        identitySuccess.set(true);
                                                        latch.countDown();
                                                    }
                                                    else
                                                    {
                                                        // onFailure supplies the single countDown for this
                                                        // branch.
                                                        onFailure("Identity response did not match expected format");
                                                    }
                                                }
                                                catch (final AkamaiResponse.AkamaiResponseException e)
                                                {
                                                    Logger.error(tag, "Failed to parse IDENTITY response", e);
                                                    onFailure(e.getMessage());
                                                }
                                            }
                                        }

                                        @Override
                                        public void onFailure(final String error)
                                        {
                                            Logger.error(tag, "Failed to request Identity from Akamai: " + error);

                                            identitySuccess.set(false);
                                            latch.countDown();
                                        }
                                    });
                                    // syncRequest now points at the identity request, so
                                    // cancelPending cancels this request rather than the finished
                                    // INIT.
                                    AsyncTasks.executeOnPool(syncRequest);

                                    // === RESOURCE ACCESS CODES ===
                                    // Mark each of our cached resource access codes as claimed so they are fetched
                                    // again.
                                    synchronized (resourceCache)
                                    {
                                        // getResourceCache returns only non-null tokens. Claiming
                                        // them all makes the fetch below refetch each one.
                                        for (final AkamaiToken token : getResourceCache())
                                        {
                                            token.exchangeClaimed(true);
                                        }
                                    }

                                    try
                                    {
                                        // This waits behind any running task in the queue. An
                                        // empty code list still succeeds, because the latch starts
                                        // at 0 and the task returns true. A fetch cancelled by
                                        // reset ends up in the catch.
                                        resourceSuccess.set(submitFetch(getRequestedCodes()).get());
                                        latch.countDown();
                                    }
                                    catch (final Exception e)
                                    {
                                        Logger.error(tag, "Failed to request resource access codes from Akamai", e);

                                        resourceSuccess.set(false);
                                        latch.countDown();
                                    }

                                    // Wait until we're done syncing the identity and the resources
                                    try
                                    {
                                        latch.await();
                                    }
                                    catch (final InterruptedException e)
                                    {
                                        Logger.error(tag, "Interrupted while waiting for identity and resource access codes", e);
                                    }

                                    Logger.debug(tag, "Identity Sync: " + (identitySuccess.get() ? "Success" : "Failure")
                                            + "; Resource Sync: " + (resourceSuccess.get() ? "Success" : "Failure"));

                                    // Callback with whether or not the entire sync was successful or not
                                    if (callback != null)
                                    {
                                        // The callback is called on this background thread, not
                                        // the main thread. It gets true only if both parts
                                        // succeeded.
                                        callback.onReceiveValue(identitySuccess.get() && resourceSuccess.get());
                                    }
                                }
                            });
                        }
                        else
                        {
                            // If the INIT call was successful but the user isn't authenticated it's not an error
                            Logger.debug(tag, "Init response: User is not authenticated");
                            // This clears tokens and queued tasks left from an earlier
                            // authenticated session.
                            reset();
                            if (callback != null)
                            {
                                // A user who is not signed in still counts as a successful sync.
                                callback.onReceiveValue(true);
                            }
                        }
                    }
                    catch (final AkamaiResponse.AkamaiResponseException e)
                    {
                        // Unable to process the response from Akamai
                        Logger.error(tag, "Failed to parse INIT response", e);
                        // A parse failure is treated like a request failure: data is reset and the
                        // callback gets false.
                        onFailure(e.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(final String error)
            {
                Logger.error(tag, "Failed to request INIT from Akamai: " + error);

                // Clear all of our data since a fresh request failed; we can't trust any of our local
                // data anymore
                reset();

                if (callback != null)
                {
                    callback.onReceiveValue(false);
                }
            }
        });
        AsyncTasks.executeOnPool(syncRequest);
    }

    /** Clears any cached status information from Akamai and cancels any pending work */
    public synchronized void reset()
    {
        // After this, isAuthenticated is false, so in-flight fetch callbacks no longer touch the
        // cache. requestedCodes is kept.
        initResponse = null;
        identityResponse = null;

        synchronized (resourceCache)
        {
            resourceCache.clear();
        }

        synchronized (taskQueue)
        {
            // Queued tasks are cancelled and discarded without running.
            for (final FutureTask<Boolean> queued : taskQueue)
            {
                queued.cancel(true);
            }
            taskQueue.clear();
        }

        cancelPending();
    }

    /**
     * Clears all Akamai information and performs a logout request to notify Akamai that the user is logged out.
     *
     * @param callback The status callback handler to deliver the optional result to
     */
    public synchronized void logout(final ValueCallback<Boolean> callback)
    {
        // Resetting before the SLO call means late results from earlier requests are dropped.
        reset();

        syncRequest = createRequest(Endpoint.SLO, new AkamaiRequest.ResponseCallback()
        {
            @Override
            public void onSuccess(final JsonObject json)
            {
                finish();
            }

            @Override
            public void onFailure(final String error)
            {
                Logger.error(tag, "Encountered error while attempting to log out: " + error);

                // Clear the local data regardless
                finish();
            }

            /**
             * Completes the logout operation by clearing all local cookie data and notifying the listener.
             */
            private void finish()
            {
                // This runs after the SLO call on either outcome. The callback reports whether the
                // cookies were cleared, not the server's answer.
                boolean cookiesCleared = cookieHelper.clearHostCookies();

                // Notify the result of the operation to the caller
                if (callback != null)
                {
                    callback.onReceiveValue(cookiesCleared);
                }
            }
        });
        AsyncTasks.executeOnPool(syncRequest);
    }

    /**
     * Cancels any pending request
     */
    private synchronized void cancelPending()
    {
        if (syncRequest != null)
        {
            // Cancelling the AsyncTask stops its callback from being delivered.
            syncRequest.cancel(true);
        }
        syncRequest = null;

        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            // Clearing this lets the next processQueue call start another task.
            pendingTask = null;
        }
    }

    /**
     * Returns the redirect target URL that we are asked to target for our sync calls
     *
     * @return The redirect target URL that we are asked to target for our sync calls
     */
    public final String getRedirectTarget()
    {
        // redirectPair must be non-null, because buildUrl reads this when includeRedirect is true.
        return redirectPair.first;
    }

    /**
     * Returns the redirect source URL that we are asked to source from for our sync calls
     *
     * @return The redirect source URL that we are asked to source from for our sync calls
     */
    public final String getRedirectSource()
    {
        return redirectPair.second;
    }

    /**
     * Returns the cookie representation of the Akamai authentication session
     *
     * @return The cookie representation of the Akamai authentication session
     */
    public final String getCookies()
    {
        return cookieHelper.getHostCookies();
    }

}
