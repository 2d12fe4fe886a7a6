package com.evrinor.videa.module.core.config;

import com.evrinor.support.Logger;
import com.google.gson.JsonElement;

/**
 * Wraps the JSON element a config was built from. Subclasses read it through getElement.
 */
public abstract class JsonBackedConfig<T extends JsonElement> {
	//CONSTANTS

	protected final String tag = Logger.getTag(this);

	//DATA

	private final T element;

	//METHODS

	/**
	 * Constructor for JsonBackedConfig.
	 * @param element The json config for this backed class
	 */
	protected JsonBackedConfig(T element) {
		// Stored as passed: no null check, no copy.
		this.element = element;
	}

	protected final T getElement() {
		return element;
	}
}
