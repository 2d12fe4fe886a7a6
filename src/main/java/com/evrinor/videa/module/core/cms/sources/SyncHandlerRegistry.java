package com.evrinor.videa.module.core.cms.sources;

import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;

import java.util.HashSet;
import java.util.Set;

public abstract class SyncHandlerRegistry<ItemSet, Item> extends AbstractCmsSource<ItemSet, Item>
{
    private final Set<SyncListener> listeners = new HashSet<>();

    /**
     * Add the {@link SyncListener} if it is not registered yet.
     *
     * @param listener A sync listener to add
     */
    public final synchronized void addListener(SyncListener listener)
    {
        // Both this and the set are locked, so add and remove are serialized. The contains check
        // keeps each listener registered at most once. remove reports false when the listener was
        // absent.
        synchronized(this.listeners)
        {
            if(!this.listeners.contains(listener))
            {
                this.listeners.add(listener);
            }
        }
    }

    /**
     * Remove the {@link SyncListener}.
     *
     * @param listener A sync listener to remove
     * @return Whether the listener was removed (found in listeners)
     */
    public final synchronized boolean removeListener(SyncListener listener)
    {
        synchronized(this.listeners)
        {
            return this.listeners.remove(listener);
        }
    }

    public abstract boolean isSupported(String source);

    protected SyncHandlerRegistry() throws InvalidConfigurationException
    {
        super(null, null);
    }

    public interface SyncListener
    {
    }
}
