/*
 * Supplies a container's children from a fixed JSON array, one component per element, with every
 * component paired with the bindable passed to load. The components are built off the main thread
 * through runAsync. Either the finished list or the first failure is delivered to the callback on
 * the main thread. The source has no change feed, so attaching and detaching do nothing, and it
 * reports itself as not deferred.
 */
package com.evrinor.videa.module.core.components.containers.sources;

import android.util.Pair;

import com.evrinor.support.Logger;
import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.databinding.Bindable;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;

public final class ArraySource extends ContainerSource
{
    /**
     * The array given at construction; copy passes this same array object to the new source.
     */
    private final JsonArray elements;

    public ArraySource(JsonArray elements, BaseComponent parent)
    {
        super(parent);

        this.elements = elements;
    }

    @Override
    public final ContainerSource copy()
    {
        // New source over the same array and parent, with its own cancel flag and refresh
        // listener.
        return new ArraySource(this.elements, getParent());
    }

    @Override
    protected final void load(final BaseComponent ignored, final Bindable bindable, final RenderCallback callback)
    {
        // runAsync runs this in the background. Components are built there, and both
        // callbacks are posted to the main thread through runOnMainThread.
        runAsync(new Runnable()
        {
            @Override
            public void run()
            {
                // Presized to the element count, since each element yields exactly one pair.
                final ArrayList<Pair<BaseComponent, Bindable>> comps = new ArrayList<Pair<BaseComponent, Bindable>>(elements.size());
                try
                {
                    for(JsonElement e : elements)
                    {
                        // Each element is built by createComponent with this source's parent, and
                        // every pair shares the bindable given to load.
                        comps.add(new Pair<BaseComponent, Bindable>(createComponent(e.getAsJsonObject()), bindable));
                    }
                }
                catch(final InvalidConfigurationException e)
                {
                    // The first failure abandons the whole list, so the callback gets onError and
                    // never onSuccess.
                    Logger.warn(tag, "Failed to properly render components", e);
                    runOnMainThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            callback.onError(e);
                        }
                    });
                    return;
                }
                runOnMainThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            // The list is handed over only after every element was built, so the
                            // receiver never sees a partial list.
                            callback.onSuccess(comps);
                        }
                        catch(InvalidConfigurationException e)
                        {
                            // An error thrown by onSuccess is only logged here; onError is not
                            // called for it.
                            Logger.error(tag, "Encountered error during rendering process; no error callback will be made.");
                        }
                    }
                });
            }
        });
    }

    @Override
    public final boolean isDeferred()
    {
        return false;
    }

    @Override
    protected final void onAttach()
    {
        // no-op
    }

    @Override
    protected final void onDetach()
    {
        // no-op
    }

    @Override public final String toString()
    {
        return this.tag;
    }
}
