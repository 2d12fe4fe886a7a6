// Stand-in for Urban Airship (com.urbanairship.actions): the value of one action in a push.
package com.urbanairship.actions;

import com.google.gson.JsonElement;

public class ActionValue
{
	private final JsonElement value;

	public ActionValue(JsonElement value)
	{
		this.value = value;
	}

	/** The value as a string, or null when it is not a JSON string or number. */
	public String getString()
	{
		return (this.value != null && this.value.isJsonPrimitive()) ? this.value.getAsString() : null;
	}

	@Override
	public String toString()
	{
		return String.valueOf(this.value);
	}
}
