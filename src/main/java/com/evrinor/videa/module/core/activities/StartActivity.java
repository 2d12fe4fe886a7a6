/*
 * Entry activity that decides where to send the user and then finishes. It first runs the delegate
 * shutdown listeners. If the app was in offline mode and now has a connection, it also shuts the
 * config manager down. An initialized config with update type 2 goes to the splash-complete intent
 * unless an authentication provider declines the refresh. Otherwise the user goes to the home
 * intent. Both target intents pass through attachForwardedIntent.
 */
package com.evrinor.videa.module.core.activities;

import android.content.Context;
import android.os.Bundle;

import com.evrinor.support.AndroidUtils;
import com.evrinor.support.Logger;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.config.state.UpdateConfig;
import com.evrinor.videa.module.core.delegation.DelegateManager;
import com.evrinor.videa.module.core.identity.authentication.AuthenticationProvider;

/**
 * The StartActivity routes the user either to the forwarded intent when the configuration is
 * initialized, or through the launch intent otherwise.
 */
public final class StartActivity extends LifecycleAwareActivity
{
	/* *********************************************************************************************
	 * INITIALIZATION
	 * ********************************************************************************************/
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected final void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		Logger.debug(this.logTag, "Entered StartActivity");

		DelegateManager.getInstance().runShutdownListeners(this.getApplication());
		
		if(ConfigManager.getInstance().isOfflineMode() && AndroidUtils.isConnected(this))
		{
			Logger.warn(this.logTag, "Looks like we got a network connection back after being in offline mode; resetting config manager to go through init flow");
			// Runs before the version and initialization checks, so the routing below sees the
			// state after shutdown.
			ConfigManager.getInstance().shutdown(this.getApplication());
		}
		
		final UpdateConfig updateConfig	= ConfigManager.getInstance().getVersionConfig();
		// With no version config the type defaults to 2, the only value that lets an initialized
		// app skip the home intent.
		final int updateType 			= updateConfig != null ? updateConfig.getUpdateType() : 2;
		
		if(ConfigManager.getInstance().isInitialized() && updateType == 2)
		{
			AuthenticationProvider authProvider = ConfigManager.getInstance().getAuthenticationProvider();
			
			// A null provider skips the authentication check. Otherwise notifyRefreshed must
			// return true to continue to splash completion.
			if(authProvider == null || authProvider.notifyRefreshed())
			{
				this.startActivity(this.attachForwardedIntent(DelegateManager.getInstance().getIntentGenerator().createSplashCompleteIntent(this, null)));
			}
			else
			{
				// the authentication provider handled the invalid state itself
				Logger.warn(this.logTag, "Our configured authentication state was not valid for normal splash completion - authentication " +
						"provider handled it; check authentication provider logs for details.");
			}
		}
		else
		{
			// route through initialization, attaching the current intent so that it can be forwarded
			this.startActivity(this.attachForwardedIntent(DelegateManager.getInstance().getIntentGenerator().createHomeIntent((Context)this, (Bundle)null)));
		}
		
		Logger.debug(this.logTag, "Finished routing StartActivity");
		
		// Reached on every path, including when the provider declined, so this activity does not
		// remain on the back stack.
		this.finish();
	}

	/* *********************************************************************************************
	 * OVERRIDDEN METHODS
	 * ********************************************************************************************/

	/* (non-Javadoc)
	 * @see com.evrinor.ui.base.BaseActivity#isFadeTransitionEnabled()
	 */
	@Override
	protected final boolean isFadeTransitionEnabled() 
	{
		return(true);
	}
}
