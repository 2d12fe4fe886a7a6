// Stand-in for Urban Airship (com.urbanairship.push): a received push, held as its bundle. The
// title, the alert and the actions (a JSON object of action name to value) sit under the keys
// below.
package com.urbanairship.push;

import android.os.Bundle;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.urbanairship.actions.ActionValue;

import java.util.HashMap;
import java.util.Map;

public class PushMessage
{
	public static final String EXTRA_TITLE = "com.urbanairship.title";
	public static final String EXTRA_ALERT = "com.urbanairship.push.ALERT";
	public static final String EXTRA_ACTIONS = "com.urbanairship.actions";

	private final Bundle pushBundle;

	public PushMessage(Bundle pushBundle)
	{
		this.pushBundle = pushBundle != null ? pushBundle : new Bundle();
	}

	public Bundle getPushBundle()
	{
		return this.pushBundle;
	}

	public String getTitle()
	{
		return this.pushBundle.getString(EXTRA_TITLE);
	}

	public String getAlert()
	{
		return this.pushBundle.getString(EXTRA_ALERT);
	}

	/** The push's actions; empty when it has none or they are not a JSON object. */
	public Map<String, ActionValue> getActions()
	{
		final Map<String, ActionValue> actions = new HashMap<>();
		final String raw = this.pushBundle.getString(EXTRA_ACTIONS);
		if(raw != null)
		{
			try
			{
				final JsonElement parsed = new JsonParser().parse(raw);
				if(parsed.isJsonObject())
				{
					for(Map.Entry<String, JsonElement> entry : ((JsonObject) parsed).entrySet())
					{
						actions.put(entry.getKey(), new ActionValue(entry.getValue()));
					}
				}
			}
			catch(RuntimeException e)
			{
				// malformed actions count as none
			}
		}
		return actions;
	}
}
