package com.evrinor.videa.module.core.config;

import android.app.Application;

import com.google.gson.JsonElement;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Lifecycle flags for a config. start clears loaded, and load implementations set it through
 * setLoaded.
 */
public abstract class LoadableConfig <T extends JsonElement> extends JsonBackedConfig<T>{
	//DATA

	private final AtomicBoolean loaded = new AtomicBoolean(false);
	/**
	 * Once set, started is never cleared in this class.
	 */
	private final AtomicBoolean started = new AtomicBoolean(false);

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
	 * The result will reset to false when the config is started.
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
	 * Marks this config as started and resets its loaded state.
	 * @param application A reference to the application
	 */
	public synchronized void start(Application application) {
		// loaded is cleared before started is set, so a started config never reports a load made
		// before the start. The flags are atomic, so readers do not need to lock.
		setLoaded(false);
		this.started.set(true);
	}

	/**
	 * Checks to see if this config has been started.
	 * @return True if the config has been started, false otherwise.
	 */
	public final boolean isStarted() {
		return this.started.get();
	}
}
