package com.evrinor.videa.module.core.identity.sync;

import com.evrinor.support.Logger;
import com.evrinor.async.UiThread;
import com.evrinor.videa.module.core.channel.DataChannel;
import com.evrinor.videa.module.core.channel.DataChannel.DataChannelListener;
import com.evrinor.videa.module.core.channel.DataChannelImpl;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.config.JsonBackedConfig;
import com.google.gson.JsonObject;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * <p>Base class for data channels that keep their data in sync with a linked {@link DataChannel} of type T.</p>
 *
 */
public abstract class AbstractDataChannelSync<T extends DataChannel> extends JsonBackedConfig<JsonObject> implements DataChannel, DataChannelListener {
	
	// For management of destroyed state
	private final AtomicBoolean destroyed = new AtomicBoolean(false);
	
	/**
	 * Registry used to notify listeners of sync results
	 */
	private final DataChannelImpl registry = new DataChannelImpl(this);
	
	/**
	 * <p>Constructs a new instance of the {@link AbstractDataChannelSync} class against the specified
	 * {@link JsonObject} containing configuration information for this {@link AbstractDataChannelSync}</p>
     *
     * @param json the {@link JsonObject} configuration for this {@link AbstractDataChannelSync}
     * @param register whether this instance registers itself with the {@link ConfigManager} as a data channel
	 */
	protected AbstractDataChannelSync(JsonObject json, boolean register) {
		// Registration happens here, so the instance is handed to the ConfigManager before
		// subclass constructors finish.
		super(json);

        if(register) {
            ConfigManager.getInstance().registerDataChannel(this);
        }
	}
	
	/**
	 * Implementation of {@link DataChannel#addListener(WeakReference)}
	 */
	@Override
	public final void addListener(WeakReference<DataChannelListener> listener) {

        this.registry.addListener(listener);

	}
	
	/**
	 * Removes the specified listener from the registry of this {@link AbstractDataChannelSync}
	 */
	@Override
	public final boolean removeListener(DataChannelListener listener) {

        return this.registry.removeListener(listener);

	}
	
	/**
	 * Used to access the {@link #destroyed} state of this {@link AbstractDataChannelSync}
	 */
	protected final boolean isDestroyed() {

        return this.destroyed.get();

	}
	
	/**
	 * <p>
	 * {@inheritDoc}
	 * </p>
	 * <p>Calls through to {@link #onChannelAttached(DataChannel)} if
	 * {@link #destroyed} is {@code false}, then requests a sync in the background through
	 * {@link #onDetached(DataChannel)}. A {@link DataChannel} that does not match the type T
	 * is logged and not passed on to {@link #onChannelAttached(DataChannel)}.</p>
	 */
	@SuppressWarnings("unchecked")
	@Override
	public final void onAttached(final DataChannel channel) {
		
		if (this.destroyed.get()) {
			
			Logger.warn(tag, "Got data channel callback while destroyed; ignoring");
			
		} else {

            Logger.debug(tag, "We have attached to " + Logger.getTag(channel));

            try {

                // T is erased, so this cast checks nothing. A mismatched channel only throws
                // inside the bridge method of a subclass that overrides onChannelAttached with its
                // concrete type. With the default no-op, a mismatch passes silently.
                onChannelAttached((T) channel);

            } catch (ClassCastException e) {

                Logger.warn(tag, "Attached to a DataChannel instance we were not expecting", e);

            }

            // syncWithChannel blocks, so the first sync runs off the calling thread. It goes
            // through onDetached so it uses the same sync-and-notify path as later changes.
            UiThread.runInBackground(new Runnable() {

                @Override
                public void run() {

                    AbstractDataChannelSync.this.onDetached(channel);

                }

            });

		}
		
	}
	
	/**
	 * <p>Called when this instance is attached to a {@link DataChannel} of the expected type.</p>
	 * 
	 * <p>The default implementation does nothing.</p>
	 * 
	 * @param provider the attached {@link DataChannel}
	 */
	protected void onChannelAttached(final T provider) {}
	
	/**
	 * <p>Called when the registered {@link DataChannel} changes.</p>
	 * 
	 * <p>Calls through to {@link #syncWithChannel(com.evrinor.videa.module.core.channel.DataChannel)} and notifies
	 * the listeners of this instance afterwards. A {@link DataChannel} that does not match the type T is logged
	 * and ignored.</p>
	 */
	@SuppressWarnings("unchecked")
	@Override
	public final void onDetached(DataChannel channel) {
		
		if (this.destroyed.get()) {
			
			Logger.warn(tag, "Got data channel callback while destroyed; ignoring");

		} else {
			
			try {

                Logger.debug(tag, "Detected change in registered data channel; requesting sync...");

                // As with attach, a type mismatch shows up as a ClassCastException from the
                // subclass's bridge into syncWithChannel. Listener notification is then skipped.
                if (this.syncWithChannel((T) channel)) {

                    Logger.debug(tag, "Sync successful");

                } else {

                    Logger.error(tag, "Sync failed");

                }

                // Listeners are notified whether the sync succeeded or failed, but not when the
                // channel had the wrong type.
                this.registry.notifyDetached();

			} catch (ClassCastException e) {
				
				Logger.warn(tag, "Received DataChannel change callback from a DataChannel instance we were not expecting", e);

			}
			
		}
		
	}
	
	/*
	 * Unimplemented abstract features
	 */
	
	/**
	 * <p>Syncs with the specified {@link DataChannel}. This is a blocking operation.</p>
	 * 
	 * @param provider the {@link DataChannel} to sync with
	 * 
	 * @return {@code boolean} indicating the success or failure of the sync operation
	 */
	protected abstract boolean syncWithChannel(final T provider);
	
	/**
	 * <p>Returns the string stored in the user profile data at the specified path.
	 * The implementation of this is left to the specific inheriting {@link AbstractDataChannelSync}.</p>
	 * 
	 * @param path the path string acceptable to the specific underlying implementation
	 * 
	 * @return {@link String} containing the stored information against the specified path if it is available (null
	 * if not).
	 */
	public abstract String getProfileField(String path);
	
}
