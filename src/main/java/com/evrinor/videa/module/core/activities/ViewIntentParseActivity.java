package com.evrinor.videa.module.core.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.widget.Toast;

import com.evrinor.support.Logger;
import com.evrinor.support.Utils;
import com.evrinor.async.UiThread;
import com.evrinor.holder.ValueHolder;
import com.evrinor.videa.module.core.AppResources;
import com.evrinor.videa.module.core.CoreConfig;
import com.evrinor.videa.module.core.activities.lifecycle.ResetActivity;
import com.evrinor.videa.module.core.components.actions.Action;
import com.evrinor.videa.module.core.components.actions.DefaultActionHandler;
import com.evrinor.videa.module.core.components.actions.NavigationAction;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.config.UIConfig;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The ViewIntentParseActivity is responsible for translating calls via deepLinks into an
 * intended UI action.
 * 
 * <h3>DeepLink Path Translation</h3>
 * <p>Incoming Uri's should be in one of the forms:</p>
 * <ul>
 * 	<li><b>[deep-link-scheme]://[package-id]/[deep-link-path-prefix]/[tokens]</b></li>
 * 	<li><b>[sanitized-package-id]://[package-id]/[deep-link-path-prefix]/[tokens]</b></li>
 * 	<li><b>[app-indexing-scheme]://[package-id]/[app-indexing-path-prefix]/[segment]/[tokens]</b></li>
 * </ul>
 * <p>[tokens] are name / value pairs in any order: <i>configId/[ui-config-id]</i> and
 * <i>screenId/[screen-id]</i>. When no screen id is given, the default screen id of the given
 * UIConfig is used.</p>
 */
public final class ViewIntentParseActivity extends LifecycleAwareActivity
{
	/* *********************************************************************************************
	 * INSTANCE MEMBERS
	 * ********************************************************************************************/

	private boolean contentShown = false;

	/* *********************************************************************************************
	 * INITIALIZATION
	 * ********************************************************************************************/
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		Intent received = this.getIntent();
		
		if(received == null)
		{
			// Every failure path goes through reportFailure, which restarts at ResetActivity and
			// finishes this activity.
			reportFailure(new NullPointerException("No intent supplied to activity"));
		}
		else if(!ConfigManager.getInstance().isInitialized())
		{
			Logger.warn(this.logTag, "We have not been initialized; going through initialization path before parsing intent");
			
			final Intent forwardedIntent = received;
			
			Intent launchIntent = ResetActivity.createIntent(this.getApplication());
			// The received intent travels as an extra under this key so it can be replayed after
			// initialization. Whatever reads it must use the same key string.
			launchIntent.putExtra("ViewIntentParseActivity.INTENT_EXTRA_FORWARD_INTENT", forwardedIntent);
			
			this.startActivity(launchIntent);
			
			this.finish();
		}
		else
		{
			// isolate interesting bits of the incoming intent
			final Uri dataUri	= received.getData();
			
			Logger.debug(this.logTag, "Received Uri: " + dataUri);
			
			if(dataUri == null)
			{
				reportFailure(new NullPointerException("No Uri could be found in intent"));
			}
			else
			{
				String scheme		= dataUri.getScheme();
				String host			= dataUri.getHost();
				String uriPath		= dataUri.getPath();
				// Example: "/p/configId/a/screenId/b" splits into ["", "p", "configId", "a",
				// "screenId", "b"]. The leading slash gives an empty first token, and String.split
				// drops trailing empty tokens.
				String[] pathTokens	= uriPath != null ? uriPath.split("/") : new String[0];
                // Every value for each query name is kept. The map is used only to describe the
                // request in logs and exception messages.
                Map<String, List<String>> queryParams = new HashMap<>();

                for(String queryParamName : dataUri.getQueryParameterNames())
                {
                    queryParams.put(queryParamName, dataUri.getQueryParameters(queryParamName));
                }

				// The host must equal the package id exactly before any scheme is accepted.
				if(scheme == null)
				{
					reportFailure(new IllegalStateException("Missing scheme"));
				}
				else if(host == null || !host.equals(CoreConfig.packageId))
				{
					// only Uris targeting our own package id are accepted
					reportFailure(new IllegalStateException("Invalid host found: " + host + " - Expecting: " + CoreConfig.packageId));
				}
				else if(scheme.equals(this.getString(AppResources.Strings.deep_link_scheme)) ||
                        scheme.equals(CoreConfig.sanitizedPackageId))
				{
					// deep linking scheme is correct; parse the rest of the Uri now
					if(uriPath == null || pathTokens.length < 2 || !uriPath.startsWith(this.getString(AppResources.Strings.deep_link_path_prefix)))
					{
						reportFailure(new ArrayIndexOutOfBoundsException("Invalid path found: " + uriPath));
					}
					else
					{
						// Length is at least 2 here, so the size is never negative. With the
						// example above, the copy is ["configId", "a", "screenId", "b"].
						String[] deepLinkPath = new String[pathTokens.length - 2];	// remove the leading empty token and the path prefix token

						System.arraycopy(pathTokens, 2, deepLinkPath, 0, deepLinkPath.length);

						if(pathTokens.length > 0)
						{
							// we can safely use this path; extract the specific screen id to launch in to
							try
							{
								this.handleDeepLink(deepLinkPath, queryParams);
							}
							catch(DeepLinkException dlex)
							{
								this.reportFailure(dlex);
							}
						}
						else
						{
							// we weren't able to parse anything
							reportFailure(new IndexOutOfBoundsException("Deep link path could not be parsed: " + uriPath));
						}
					}
				}
				else if(scheme.equals(this.getString(AppResources.Strings.deep_link_app_indexing_scheme)))
				{
					// application indexing scheme is correct; parse the rest of the Uri now
					if(uriPath == null || pathTokens.length < 3 || !uriPath.startsWith(this.getString(AppResources.Strings.deep_link_app_indexing_path_prefix)))
					{
						reportFailure(new ArrayIndexOutOfBoundsException("Invalid path found: " + uriPath));
					}
					else
					{
						// Length is at least 3 here. "/prefix/segment/screenId/b" splits to ["",
						// "prefix", "segment", "screenId", "b"], and the copy keeps ["screenId",
						// "b"].
						String[] deepLinkPath = new String[pathTokens.length - 3];	// remove the leading empty token and the two indexing tokens

						System.arraycopy(pathTokens, 3, deepLinkPath, 0, deepLinkPath.length);

						if(pathTokens.length > 0)
						{
							// we can safely use this path; extract the specific screen id to launch in to
							try
							{
								this.handleDeepLink(deepLinkPath, queryParams);
							}
							catch(DeepLinkException dlex)
							{
								this.reportFailure(dlex);
							}
						}
						else
						{
							// we weren't able to parse anything
							reportFailure(new IndexOutOfBoundsException("Deep link path could not be parsed: " + uriPath));
						}
					}
				}
				else
				{
					// unsupported scheme
					reportFailure(new IllegalStateException("Invalid scheme found: " + scheme));
				}
			}
		}
	}

	/* *********************************************************************************************
	 * INSTANCE METHODS
	 * ********************************************************************************************/

	/**
	 * Handle a given deep link request interpreting the populated path / queryParams values to either
	 * execute a given action or generate exceptions describing the request failure and what request
	 * was actually received. This is the entry method for this kind of processing.
	 *
	 * @param path The path tokens following the path prefix.
	 * @param queryParams The query parameters associated with the request. {@link android.net.Uri#getQueryParameterNames()}
	 * @throws DeepLinkException When a UI Config or Screen Id cannot be found, a deep link exception is
	 * generated describing the request.
	 */
	private void handleDeepLink(final String[] path, final Map<String, List<String>> queryParams) throws DeepLinkException
	{
		Logger.debug(this.logTag, "Got path / query request: " + describeRequest(path, queryParams));

		// show the content view while the request is handled
		this.showContentView();

		try
		{
            ValueHolder<String> configId = new ValueHolder<>(null);
			ValueHolder<String> screenId = new ValueHolder<>(null);

			// tokens come in name / value pairs
 			for(int i = 0; i < path.length; )
			{
                String segment = path[i++];

				switch(segment)
				{
					case "configId":
						configId.set(path[i++]);
						break;
					case "screenId":
						screenId.set(path[i++]);
						break;
					default:
						throw new DeepLinkException("Unknown token encountered in path: " + segment);
				}
			}

			String idConfig = configId.get();
			String idScreen = screenId.get();

			// At least one id is required. A config id given without a screen id falls back to
			// that UIConfig's default screen.
			if(TextUtils.isEmpty(idConfig) && TextUtils.isEmpty(idScreen))
			{
				throw new DeepLinkException("A valid UIConfig or Screen ID must be provided; neither could be found");
			}
			else
			{
                final Action action;

				try
				{
					// An unknown config id makes the map lookup return null. The resulting
					// NullPointerException is turned into a DeepLinkException.
					action = NavigationAction.create(idConfig, TextUtils.isEmpty(idScreen) ? ((UIConfig)ConfigManager.getInstance().getUiConfigMap().get(idConfig)).getDefaultScreenId() : idScreen, null);
				}
				catch(NullPointerException npex)
				{
					throw new DeepLinkException("Could not extract default Screen ID from target UIConfig: " + describeRequest(path, queryParams));
				}

				// we have a navigation action now; execute it in the background
				UiThread.runInBackground(new Runnable()
				{
					@Override
					public void run()
					{
						action.execute(DefaultActionHandler.getInstance(), ViewIntentParseActivity.this, null, new ValueCallback<Boolean>()
						{
							@Override
							public void onReceiveValue(Boolean value)
							{
								this.handleResult(value);
							}

							/**
							 * Shows an error if the action failed and finishes the activity, on the UI thread.
							 */
							public void handleResult(final Boolean result)
							{
								ViewIntentParseActivity.this.runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										// if the deeplink failed to execute, let's just show some kind of error
										if(result == null || !result)
										{
											Toast.makeText(ViewIntentParseActivity.this, AppResources.Strings.deep_link_failed, Toast.LENGTH_LONG).show();
										}

										// Finishes after both success and failure, so this
										// activity never stays on the back stack.
										ViewIntentParseActivity.this.finish();
									}
								});
                            }
						});
					}
				});
			}
		}
		catch(IndexOutOfBoundsException iex)
		{
			// we couldn't find a config / screen id value during parsing; re-throw as a deep link exception
			throw new DeepLinkException("Could not decode UI Config / Screen Id from path: " + describeRequest(path, queryParams));
		}
		catch(InvalidConfigurationException icex)
		{
			throw new DeepLinkException("Could not handle navigation action to target screen: " + describeRequest(path, queryParams));
		}
	}
	
	/**
	 * Sets the content view if it has not been shown.
	 */
	private synchronized void showContentView()
	{
		// The layout is set only while contentShown is false.
		if(!this.contentShown)
		{
			this.setContentView(AppResources.Layouts.activity_config_parse);
		}
	}
	
	/* *********************************************************************************************
	 * OVERRIDDEN METHODS
	 * ********************************************************************************************/

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		this.contentShown = false;
	}

	/**
	 * Local helper method that generates a string description of the current request to help
	 * with logging.
	 */
	private static String describeRequest(String[] path, Map<String, List<String>> queryParams)
	{
		StringBuilder descriptionBuilder = new StringBuilder();

		descriptionBuilder.append("Path: ").append(Arrays.toString(path)).append("\n");

		descriptionBuilder.append("Query Params: ");

		Iterator<Map.Entry<String, List<String>>> paramIterator = queryParams.entrySet().iterator();

		while(paramIterator.hasNext())
		{
			Map.Entry<String, List<String>> param = paramIterator.next();

			descriptionBuilder.append("[").append(param.getKey()).append(" -> ").append(Utils.collectionToString(param.getValue())).append("]");

			if(paramIterator.hasNext())
			{
				descriptionBuilder.append(", ");
			}
		}

		return(descriptionBuilder.toString());
	}

	/**
	 * Logs the failure, routes to the reset activity and finishes this one.
	 * @param problem  The problem encountered during processing.
	 */
	private void reportFailure(Throwable problem)
	{
		// A null problem is allowed and logs a generic message.
		String logMessage = "Failed to run " + this.getClass().getSimpleName() + (problem == null ? ": invalid intent provided" : ": " + problem.getMessage());
		
		Logger.error(this.logTag, logMessage);
		// Any failure restarts at ResetActivity rather than leaving the user on a blank screen.
		this.startActivity(ResetActivity.createIntent(this.getApplication()));
		this.finish();
	}

	/**
	 * Describes a failed deep-link request.
	 */
	private final class DeepLinkException extends Exception
	{
		/**
		 * An inner class, so every instance holds a reference to its activity.
		 */
		public DeepLinkException(String msg)
		{
			super(msg);
		}
	}
}
