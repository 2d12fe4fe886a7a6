/*
 * Turns a config-defined master key into the on/off state of push notifications. The constructor
 * reads the key from the JSON field "all" and hands it to Prefs. When LocalStorageBindable treats
 * the key as a boolean token, the constructor also registers with the BooleanTable singleton.
 * After that, every table change runs syncMasterFlag, which resolves the key through DataBinder
 * and passes the parsed result to the subclass's applyEnabled.
 */
package com.evrinor.videa.module.core.notifications;

import android.app.Application;
import android.text.TextUtils;

import com.evrinor.support.Logger;
import com.evrinor.videa.module.core.config.LoadableConfig;
import com.evrinor.videa.module.core.databinding.DataBinder;
import com.evrinor.videa.module.core.databinding.LocalStorageBindable;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.evrinor.videa.module.core.helpers.Prefs;
import com.evrinor.videa.module.core.cache.Table;
import com.evrinor.videa.module.core.store.booleans.BooleanTable;
import com.google.gson.JsonObject;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class MasterNotificationToggle extends LoadableConfig<JsonObject> implements Table.Listener
{
	private final AtomicBoolean enabled = new AtomicBoolean(false);
	private final String masterKey;

	protected MasterNotificationToggle(Application application, JsonObject ref) throws InvalidConfigurationException
	{
		super(ref);

		try
		{
			// A missing "all" field gives a null element and a NullPointerException, and a
			// non-string element fails in getAsString; both are RuntimeExceptions and become
			// InvalidConfigurationException.
			this.masterKey = ref.get("all").getAsString();
		}
		catch (RuntimeException re)
		{
			throw new InvalidConfigurationException("Failed to parse notifications master toggle field", re);
		}

		Prefs.setNotificationsToggle(application, this.masterKey);

		if(LocalStorageBindable.isBooleanToken(this.masterKey))
		{
			BooleanTable.getInstance().addListener(this);
		}
	}

	protected abstract boolean applyEnabled(boolean enabled);

	public final synchronized void setEnabled(boolean enabled)
	{
		Logger.debug(this.tag, (enabled ? "Enabling" : "Disabling") + " push notifications");
		// The flag stores what applyEnabled returns, not the requested value, so it reflects what
		// the subclass actually applied.
		this.enabled.set(this.applyEnabled(enabled));
	}

	protected final void syncMasterFlag()
	{
		Logger.debug(this.tag, "Request to sync master notification flag...");

		if(!TextUtils.isEmpty(this.masterKey))
			this.setEnabled(Boolean.parseBoolean(DataBinder.getInstance().resolve(this.masterKey)));
	}

	@Override
	public final void onChanged(Table table, int changeCount, int code)
	{
		this.syncMasterFlag();
	}
}
