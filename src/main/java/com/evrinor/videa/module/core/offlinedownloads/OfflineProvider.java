/*
 * Base for stores of offline downloads. enqueue fetches playback info for a CMS asset on a
 * background thread, builds an OfflineItem from it and hands it to the subclass's addItem,
 * returning a Future for the result. Subclasses own storage through the abstract methods and
 * announce changes with the notify methods. Those methods run under the listeners lock, as
 * listener registration does. withLimit stores a count that only subclasses read, through
 * getLimit.
 */
package com.evrinor.videa.module.core.offlinedownloads;

import com.evrinor.support.Logger;
import com.evrinor.async.AuthorizationProvider;
import com.evrinor.async.UiThread;
import com.evrinor.holder.ValueHolder;
import com.evrinor.videa.module.core.cms.models.assets.CMSAsset;
import com.evrinor.videa.module.core.cms.sources.AbstractCmsSource;
import com.evrinor.videa.module.core.cms.sources.AuthSyncHandler;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.offlinedownloads.listeners.ItemListener;
import com.evrinor.videa.module.core.videoplayers.data.VideoDataFetchFactory;
import com.evrinor.videa.module.core.videoplayers.data.VideoDataFetchFactory.PlayableAssetInfo;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public abstract class OfflineProvider
{
	protected final String logTag = Logger.getTag(this.getClass());
    /**
     * Guarded by its own monitor; a listener added twice is kept once.
     */
    private final Set<ItemListener> listeners = new HashSet<>();
	/**
	 * Stays at Integer.MAX_VALUE unless withLimit is called; this class never checks it against
	 * the item count.
	 */
	private int limit = Integer.MAX_VALUE;

	protected OfflineProvider() { }

	// Public API
	@SuppressWarnings("UnusedReturnValue")
	public final Future<OfflineItem> enqueue(final CMSAsset asset, final PlayableAssetInfo playableAssetInfo)
	{
		Future<OfflineItem> offlineItemFuture;

		// The asset name is the item uid; no name means nothing is queued.
		final String uid = asset.getName();

		if(uid == null)
		{
			Logger.error(this.logTag, "Could not get a unique identifier for this asset; failed to add to queue.");
			offlineItemFuture = new AuthorizationProvider<>(null); // If it hasn't been added, return null.
		}
		else
		{
			// An item already stored under this uid is handed back at once, with no fetch and no
			// addItem call.
			final OfflineItem existingItem = this.getItem(uid);
			if(existingItem != null)
			{
				offlineItemFuture = new AuthorizationProvider<>(existingItem);
			}
			else
			{
				// Runs on a background thread via UiThread.runInBackground. get on the returned
				// Future blocks until call finishes, and an exception thrown in call, such as the
				// builder's IllegalArgumentException, surfaces as ExecutionException.
				final FutureTask<OfflineItem> offlineItemFutureTask = new FutureTask<>(new Callable<OfflineItem>()
				{
					@Override
					public OfflineItem call() throws InterruptedException
					{
						final ValueHolder<PlayableAssetInfo> newPlayableAssetHolder = new ValueHolder<>(null);
						OfflineItem offlineItem = null;

						// Fetch the asset info from the video data fetch factory
						final CountDownLatch latch = new CountDownLatch(1);
						// The fetch reports through callbacks: onReady, onUnauthorized and onError
						// each count the latch down once, and only onReady fills the holder.
						VideoDataFetchFactory.launch(playableAssetInfo, new VideoDataFetchFactory.Callback()
						{
							@Override
							public void onReady(PlayableAssetInfo fetchedInfo)
							{
								newPlayableAssetHolder.set(fetchedInfo);
								latch.countDown();
							}

							@Override
							public boolean allowsOfflinePlayback()
							{
								return false;
							}

							@Override
							public void onUnauthorized()
							{
								Logger.error(OfflineProvider.this.logTag, "Could not fetch asset information; we are not authorized!");
								latch.countDown();
							}

							@Override
							public void onError(Throwable t)
							{
								Logger.error(OfflineProvider.this.logTag, "Could not fetch asset information", t);
								latch.countDown();
							}
						});
						// Blocks this background thread with no timeout until one callback fires;
						// an interrupt ends call with InterruptedException and fails the Future.
						latch.await();

						final PlayableAssetInfo info = newPlayableAssetHolder.get();
						// An empty holder means the fetch failed or was unauthorized; live assets
						// are refused too, and both cases leave the result null.
						if(info == null)
						{
							Logger.error(OfflineProvider.this.logTag, "Failed to get playback information of the provided CMSAsset; could not add item to queue");
						}
						else if(info.isLive())
						{
							Logger.error(OfflineProvider.this.logTag, "Asset appears to be live; could not add item to queue");
						}
						else
						{
							final AbstractCmsSource source = asset.getProvider();
							// An asset without a CMS source is added with a null sync handler.
							final AuthSyncHandler syncHandler = (source != null) ? source.getSyncHandler() : null;
							// Title, source and MIME type come from the fetched info, not the
							// asset, and a null title or MIME type makes build throw. The current
							// UI config id is recorded so removeItemsForConfig can find the item
							// later.
							offlineItem = new OfflineItem.OfflineItemBuilder()
									.withString("OfflineItem.KEY_UID", uid)
									.withString("OfflineItem.KEY_TITLE", info.getTitle())
									.withString("OfflineItem.KEY_DESCRIPTION", info.getDescription())
									.withString("OfflineItem.KEY_SOURCE_URI", info.getSource().toString())
									.withString("OfflineItem.KEY_MIME_TYPE", info.getStreamFormat())
									.withString("OfflineItem.KEY_FROM_UI_CONFIG", ConfigManager.getInstance().getCurrentConfig().getId())
									.build();

							// enqueue does not call notifyItemAdded itself; a false return leaves
							// the Future's result null.
							boolean addSuccessful = OfflineProvider.this.addItem(offlineItem, syncHandler);

							if(!addSuccessful)
							{
								Logger.error(OfflineProvider.this.logTag, "Provider failed to add item to its internal storage; could not add item to queue");
								offlineItem = null;
							}
						}

						return offlineItem;
					}
				});

				offlineItemFuture = offlineItemFutureTask;
				UiThread.runInBackground(offlineItemFutureTask);
			}
		}

		return offlineItemFuture;
	}

	// Abstract Methods
	public abstract OfflineItem.State getState(OfflineItem offlineItem);
	public abstract OfflineItem getItem(final String uid);
	public abstract Map<String, OfflineItem> getItems();
	public abstract List<String> getItemIds();
	public abstract boolean removeItem(String uid);
    public abstract int getItemCount();

    protected abstract boolean addItem(final OfflineItem item, final AuthSyncHandler syncHandler);

	//==================================================================================================================
	// Utilities
	//==================================================================================================================

	public final int removeItemsForConfig(String uiConfigName)
    {
        int itemsRemoved = 0;

        try
        {
            // The UI config string is always present because OfflineItem validation requires it,
            // so equals never meets null. Only items whose removeItem returns true are counted and
            // announced; an IllegalStateException stops the loop, and the count so far is
            // returned.
            Map<String, OfflineItem> items = this.getItems();
            Iterator<Map.Entry<String, OfflineItem>> itemsIterator = items.entrySet().iterator();

            Map.Entry<String, OfflineItem> item;
            while(itemsIterator.hasNext())
            {
            	item = itemsIterator.next();

                if((item.getValue().get("OfflineItem.KEY_FROM_UI_CONFIG").equals(uiConfigName)) && this.removeItem(item.getKey()))
                {
                    itemsRemoved++;
                    this.notifyItemRemoved(item.getKey());
                }
            }
        }
        catch(IllegalStateException e)
        {
            Logger.error(this.logTag, "Error occurred while getting items from offline provider", e);
        }

        return itemsRemoved;
    }

	//==================================================================================================================
	// Listeners
	//==================================================================================================================

	protected final void notifyItemAdded(OfflineItem item)
	{
		// Listeners run while the lock is held, the same lock that addListener and removeListener
		// take.
		synchronized(this.listeners)
		{
			for(ItemListener listener : this.listeners)
			{
				listener.onItemAdded(item);
			}
		}
	}

	protected final void notifyItemUpdated(OfflineItem item)
	{
		synchronized(this.listeners)
		{
			for(ItemListener listener : this.listeners)
			{
				listener.onItemUpdated(item);
			}
		}
	}

	protected final void notifyItemRemoved(String uid)
	{
		synchronized(this.listeners)
		{
			for(ItemListener listener : this.listeners)
			{
				listener.onItemDeleted(uid);
			}
		}
	}

	public final synchronized void addListener(ItemListener itemListener)
	{
		synchronized(this.listeners)
		{
			if(!this.listeners.contains(itemListener))
				this.listeners.add(itemListener);
		}
	}

	public final synchronized boolean removeListener(ItemListener itemListener)
	{
		synchronized(this.listeners)
		{
			return this.listeners.remove(itemListener);
		}
	}
	
	//==================================================================================================================
	// Convenience Builders
	//==================================================================================================================

	/** A helper for setting an item count limitation on the offline provider. **/
	@SuppressWarnings("unchecked")
	public final <T extends OfflineProvider> T withLimit(int limit)
	{
		this.limit = limit;
		return (T) this;
	}

	/**
	 * The int limit is widened to long.
	 */
	protected final long getLimit()
	{
		return this.limit;
	}
}
