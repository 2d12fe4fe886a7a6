package com.evrinor.videa.module.core.config;

import android.app.Application;

import com.google.gson.JsonElement;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Lifecycle flags for a config. shutdown clears loaded, and load implementations set it through
 * setLoaded.
 */
public abstract class LoadableConfig <T extends JsonElement> extends JsonBackedConfig<T>{
	//DATA

	private final AtomicBoolean loaded = new AtomicBoolean(false);
	/**
	 * Once set, shutdown is never cleared in this class.
	 */
	private final AtomicBoolean shutdown = new AtomicBoolean(false);

	//METHODS

	public LoadableConfig(T element) {
		super(element);
	}

	/**
	 * Attempts to load this config using the passed-in application context.
	 * @param context The application context of this launch.
	 * @return True if initialization was successful, false otherwise.
	 * @throws InterruptedException if the thread is interrupted
	 */
	public abstract boolean load(Application context) throws InterruptedException;

	/**
	 * Checks to see if the configuration has been marked as loaded.
	 * The result will reset to false when the config is shut down.
	 * @return True if the config is marked as loaded, false otherwise.
	 */
	public final boolean isLoaded() {
		return this.loaded.get();
	}

	/**
	 * This is an internal setter that indicates whether a valid load has occurred yet.
	 * @param loaded The value of whether the class was successfully loaded.
	 */
	protected final void setLoaded(boolean loaded) {
		this.loaded.set(loaded);
	}

	/**
	 * Marks this config as shut down and resets its loaded state.
	 * @param application A reference to the application
	 */
	public synchronized void shutdown(Application application) {
		// loaded is cleared before shutdown is set, so a shut-down config never reports a load made
		// before the shutdown. The flags are atomic, so readers do not need to lock.
		setLoaded(false);
		this.shutdown.set(true);
	}

	/**
	 * Checks to see if this config has been shut down.
	 * @return True if the config has been shut down, false otherwise.
	 */
	public final boolean isShutdown() {
		return this.shutdown.get();
	}
}
