/*
 * A selector component whose concrete subclasses render a list of choices in `populate`. The
 * constructor reads a display-name template, an alignment and an optional picker style from JSON.
 * `fetchAssets` runs a CMS asset request, blocks its thread until the request finishes or `cancel`
 * is called, and passes the optionally filtered list to `deliverBindables`. `deliverBindables`
 * pairs each bindable with its resolved display name and hands the pairs to `populate` and the
 * load listener on the main thread. The `cancelled` flag is shared by all of these paths, so
 * results or errors arriving after `cancel` are logged and dropped.
 */
package com.evrinor.videa.module.core.components.containers.selector;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evrinor.support.JsonUtils;
import com.evrinor.support.Logger;
import com.evrinor.holder.ValueHolder;
import com.evrinor.videa.module.core.background.Background;
import com.evrinor.videa.module.core.background.BackgroundFactory;
import com.evrinor.videa.module.core.cms.models.assets.CMSAsset;
import com.evrinor.videa.module.core.cms.sources.AbstractCmsSource;
import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.components.containers.sources.FieldFilter;
import com.evrinor.videa.module.core.databinding.Bindable;
import com.evrinor.videa.module.core.databinding.DataBinder;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.evrinor.videa.module.core.network.RequestFactory;
import com.evrinor.videa.module.core.network.RequestQueueHolder;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbstractSelector extends BaseComponent implements EntrySelectionListener
{
    /**
     * Set by `cancel` and cleared at the start of each `fetchAssets`. It is also the monitor
     * `deliverBindables` locks on, so the cancellation check and the posting of results happen as
     * one step.
     */
    private final AtomicBoolean cancelled;
    private final String displayName;
    private final int alignment;
    private final PlainDescriptor pickerDescriptor;
    /**
     * When true, the picker is hidden once a load yields at most one entry (see
     * `CollectionSelector.onEntries`).
     */
    private final boolean hidePickerForSingleItem;

    protected static class StyledDescriptor extends ComponentStyle
    {
        private final Drawable background;

        protected StyledDescriptor(@NonNull final JsonObject definition) throws InvalidConfigurationException
        {
            super(definition);

            // `backgroundColor` is optional; when the key is absent or the factory yields no
            // `Background`, the drawable stays null.
            final Background background = BackgroundFactory.fromJson(JsonUtils.getObject(definition, "backgroundColor"));
            this.background = (background != null ? background.getDrawable() : null);
        }

        public final Drawable getBackground()
        {
            return this.background;
        }
    }

    protected static final class PlainDescriptor extends ComponentStyle
    {
        private PlainDescriptor(@NonNull final JsonObject definition) throws InvalidConfigurationException
        {
            super(definition);
        }
    }

    protected AbstractSelector(@NonNull final JsonObject definition, final BaseComponent parent) throws InvalidConfigurationException
    {
        super(definition, parent);

        this.cancelled = new AtomicBoolean(false);

        try
        {
            // A missing `displayName` makes `get` return null, so `getAsString` throws a
            // `NullPointerException`, which the catch below turns into an
            // `InvalidConfigurationException`. The string is kept as a template and resolved per
            // entry in `deliverBindables`.
            this.displayName = definition.get("displayName").getAsString();

            //determine how the selector is aligned within the container (0 = left, 1 = center, 2 = right)
            final String hintAlignment = JsonUtils.getStringOrDefault(definition, "alignment", "center");

            // Any unrecognised value falls back to centre; for example, "justify" gives 1, the
            // same as "center". So the stored alignment is always 0, 1 or 2.
            switch (hintAlignment)
            {
                case "left":
                {
                    this.alignment = 0;
                    break;
                }
                case "right":
                {
                    this.alignment = 2;
                    break;
                }
                case "center":
                {
                    this.alignment = 1;
                    break;
                }
                default:
                {
                    this.alignment = 1;
                    break;
                }
            }

            // Without a `pickerStyle` object, `getPickerDescriptor` returns null and subclasses
            // must handle that.
            final JsonObject pickerStyle = JsonUtils.getObject(definition, "pickerStyle");
            this.pickerDescriptor = ((pickerStyle != null) ? new PlainDescriptor(pickerStyle) : null);

            this.hidePickerForSingleItem = JsonUtils.getBooleanOrDefault(definition, "hidePickerForSingleItem", false);
        }
        catch(RuntimeException e)
        {
            throw new InvalidConfigurationException(e);
        }
    }

    public final int getAlignment()
    {
        return this.alignment;
    }

    protected final PlainDescriptor getPickerDescriptor()
    {
        return this.pickerDescriptor;
    }

    protected final boolean shouldHidePickerForSingleItem()
    {
        return this.hidePickerForSingleItem;
    }

    @Override
    protected final boolean isFilledFromStyle()
    {
        return false;
    }

    @Override
    protected ComponentStyle createStyle(@NonNull final JsonObject styleDefinition) throws InvalidConfigurationException
    {
        // Each style definition becomes a `StyledDescriptor`, so its background drawable is
        // available to subclasses through `getBackground`.
        return new StyledDescriptor(styleDefinition);
    }

    /**
     * Because this override does nothing, the style from `createStyle` is never applied to a view
     * here; only the descriptor's getters expose it.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    protected void applyStyle(final View view, final ComponentStyle descriptor)
    {
        //need to leave this empty so we don't attempt to render in the default fashion
    }

    @Override
    public final void onEntrySelected(final Pair<String, Bindable> entry)
    {
        // Selections are forwarded to whoever registered through `setListener`; with no listener
        // set they are silently dropped.
        if(this.listener != null)
        {
            this.listener.onEntrySelected(entry);
        }
    }

    private EntrySelectionListener listener;
    private Request<?> request;
    /**
     * Volatile because `cancel` may run on a different thread from the one blocked in
     * `fetchAssets`; `cancel` counts it down to wake that thread.
     */
    private volatile CountDownLatch pendingWaiter;

    public final void setListener(final EntrySelectionListener listener)
    {
        this.listener = listener;
    }

    /**
     * May be called from a background thread. The display-name resolution runs on the calling
     * thread, while `populate` and every listener callback are posted to the main thread. An empty
     * list is reported through `onError` instead of `onEntries`, so `populate` never receives an
     * empty list from here.
     */
    public final void deliverBindables(@NonNull final List<? extends Bindable> bindables, @NonNull final EntryLoadListener loadListener)
    {
        //immediately lock on our cancellation flag so that we always ensure
        //that if we were cancelled we do NOT deliver any response
        synchronized(this.cancelled)
        {
            //if we are not cancelled, deliver!
            if(!this.isCancelled())
            {
                //sanity check to ensure that we have at least one option to show to the user
                if(bindables.size() == 0)
                {
                    Logger.error(this.tag, "No bindables were returned; nothing to display!");
                    this.postToMain(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            loadListener.onError(new Throwable("No bindables were returned; nothing to display!"));
                        }
                    });
                }
                else
                {
                    // Each pair holds the `displayName` template resolved against that bindable,
                    // plus the bindable itself. Three bindables produce three pairs in the same
                    // order.
                    final List<Pair<String, Bindable>> result = new ArrayList<>(bindables.size());

                    //run through the entries to build our result
                    for(final Bindable b : bindables)
                    {
                        result.add(new Pair<>(new DataBinder.Builder().withComponent(this).withContext(b).build().resolve(this.displayName), b));
                    }

                    this.postToMain(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // A `cancel` may land between posting and running, so the flag is
                            // checked again on the main thread before anything is shown.
                            if(AbstractSelector.this.isCancelled())
                            {
                                Logger.warn(AbstractSelector.this.tag, "We were cancelled before we could deliver the results for this selector");
                                return;
                            }

                            // `populate` runs before `onEntries`, so the subclass has its entries
                            // in place when the listener reacts, for example by selecting the
                            // first one.
                            AbstractSelector.this.populate(result);

                            //callback to deliver extracted entries
                            loadListener.onEntries(result);
                        }
                    });
                }
            }
            else
            {
                Logger.warn(this.tag, "We were cancelled before we could deliver the results for this selector");
            }
        }
    }

    /**
     * Starts a request for the asset list and blocks the calling thread on a latch until a
     * callback releases it, so callers run it off the main thread, as CollectionSelector does
     * through runOnMainThread. A non-null filter may shrink the list before it reaches deliverBindables.
     */
    public final void fetchAssets(@NonNull final String requestLink, @NonNull final AbstractCmsSource cmsProvider, final String collectionPath, @Nullable final FieldFilter filter, @NonNull final EntryLoadListener loadListener)
    {
        // Clearing the flag lets a selector that was cancelled earlier load again.
        this.cancelled.set(false);

        // The request callbacks run on another thread. This latch, together with `holder`, carries
        // the response back to the thread waiting below.
        final CountDownLatch waiter = new CountDownLatch(1);
        this.pendingWaiter = waiter;
        final ValueHolder<List<CMSAsset>> holder = new ValueHolder<>();

        this.request = RequestFactory.createAssetsRequest(requestLink, collectionPath, cmsProvider, new Response.Listener<List<CMSAsset>>()
        {
            @Override
            public final void onResponse(final List<CMSAsset> response)
            {
                holder.set(response);
                waiter.countDown();
            }
        }, new Response.ErrorListener()
        {
            @Override
            public final void onErrorResponse(final VolleyError error)
            {
                // While cancelled, this callback neither reports the error nor counts down the
                // latch; in that case the waiting thread was already released by `cancel`.
                Logger.warn(AbstractSelector.this.tag, "Encountered error while fetching asset list", error);

                //only deliver result if we are not cancelled; we don't
                //care about errors if we were cancelled!
                if(!AbstractSelector.this.isCancelled())
                {
                    AbstractSelector.this.postToMain(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            loadListener.onError(error);
                        }
                    });

                    //only release the latch if we were not cancelled!
                    waiter.countDown();
                }
            }
        });

        // The request is stored in `this.request` before it is enqueued, so a concurrent `cancel`
        // can reach it.
        RequestQueueHolder.enqueue(new Request<?>[]{this.request});

        try
        {
            // Returns after a successful response, an error while not cancelled, or a call to
            // `cancel`; a request that never answers keeps this thread blocked.
            waiter.await();
        }
        catch (final InterruptedException e)
        {
            Logger.warn(this.tag, "Interrupted while waiting for collection selector data", e);

            //only deliver result if we are not cancelled; we don't
            //care about errors if we were cancelled!
            if(!this.isCancelled())
            {
                this.postToMain(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        loadListener.onError(e);
                    }
                });
            }

            return;
        }

        //do one last sanity check to ensure that we were not cancelled before we invoke the callback
        if(!this.isCancelled())
        {
            //retrieve the results from our holder and pass it the caller
            final List<CMSAsset> assets = holder.get();

            // Null when the success callback delivered a null list, or when no response was stored
            // before the latch was released.
            if(assets != null)
            {
                //filter if we should
                final List<? extends Bindable> bindables = (filter != null ? filter.filter(this, this.getBindable(), new LinkedList<Bindable>(assets)) : assets);

                //now save the filtered data and notify the listener
                this.deliverBindables(bindables, loadListener);
            }
            else
            {
                this.postToMain(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        loadListener.onError(new NullPointerException("No assets returned from request"));
                    }
                });

                return;
            }
        }
        else
        {
            Logger.warn(this.tag, "We were cancelled before we could deliver the results for this selector");
        }
    }

    @Override
    public void onDestroy(final Context context)
    {
        super.onDestroy(context);

        //cancel any pending request now
        this.cancel();
    }

    public void cancel()
    {
        // The flag is set before the request is cancelled and the latch released, so the woken
        // thread and any late callback both see it as cancelled.
        this.cancelled.set(true);

        if(this.request != null)
        {
            this.request.cancel();
        }

        this.request = null;

        // Read into a local once, so the null check and `countDown` use the same latch even if
        // `fetchAssets` replaces it concurrently.
        final CountDownLatch waiter = this.pendingWaiter;
        if(waiter != null)
        {
            waiter.countDown();
        }
    }

    public final boolean isCancelled()
    {
        return this.cancelled.get();
    }

    /**
     * Called on the main thread with the pairs built in `deliverBindables`, in list order, just
     * before the load listener's `onEntries`.
     */
    protected abstract void populate(@NonNull final List<Pair<String, Bindable>> entries);
}
