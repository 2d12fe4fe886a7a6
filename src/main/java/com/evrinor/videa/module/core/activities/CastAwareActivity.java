package com.evrinor.videa.module.core.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;

import com.evrinor.support.Logger;
import com.evrinor.videa.module.core.AppResources;
import com.evrinor.videa.module.core.chromecast.CastManagerHelper;
import com.evrinor.videa.module.core.chromecast.ChromecastMiniController;
import com.evrinor.videa.module.core.chromecast.VideaCastConfig;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;

/**
 * Base activity adding Chromecast support: a media route menu button, UI counting on the cast
 * manager and a mini controller.
 */
public abstract class CastAwareActivity extends LifecycleAwareActivity
{
	/* *********************************************************************************************
	 * MEMBERS
	 * ********************************************************************************************/

	/**
	 * Whether this activity has incremented the cast manager's UI counter.
	 */
	private boolean uiCounted = false;

	/**
	 * If we're allowed to inflate a MiniController, then we'll create a MiniControllerConsumer.
	 */
	private MiniControllerConsumer miniControllerConsumer;

	/* *********************************************************************************************
	 * OVERRIDDEN METHODS
	 * ********************************************************************************************/

	/* (non-Javadoc)
     * @see android.app.Activity#onPostCreate(android.os.Bundle)
     */
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

		// Nothing cast-related is created unless the cast manager helper is initialized.
		if(CastManagerHelper.isInitialized())
		{
			try
			{
				// If the constructor throws, the field keeps its earlier value, because assignment
				// happens only after construction. The cleanup below therefore detaches only a
				// consumer whose registration failed afterwards.
				this.miniControllerConsumer = new MiniControllerConsumer();
				CastManagerHelper.getCastManager().addVideoCastConsumer(this.miniControllerConsumer);
			}
			catch(InvalidConfigurationException|IllegalStateException ex)
			{
				// can't create the MiniControllerConsumer
				Logger.warn(logTag, "Chromecast in configured but we could not attach a MiniController to this activity.");

				// try to clean up the MiniControllerConsumer just in case
				if(this.miniControllerConsumer != null)
				{
					this.miniControllerConsumer.detachMiniController();
				}

				this.miniControllerConsumer = null;
			}
		}
	}

	/* (non-Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The superclass result is kept, and set to true once the cast menu is added so the menu
		// shows.
		boolean inflated = super.onCreateOptionsMenu(menu);

		if(CastManagerHelper.isInitialized())
		{
			this.getMenuInflater().inflate(AppResources.Menus.menu_main_chromecast, menu);
			// Puts the media route button into the menu item inflated just above.
			CastManagerHelper.getCastManager().addMediaRouterButton(menu, AppResources.Ids.media_route_menu_item);

			inflated = true;
		}

		return(inflated);
	}

	/* (non-Javadoc)
     * @see android.app.Activity#onStart()
     */
	@Override
	protected void onStart()
	{
		super.onStart();

		if(CastManagerHelper.isInitialized())
		{
			// The flag allows one increment for each start, matched by exactly one decrement in
			// onStop. Without it, repeated starts would drift the cast manager's UI counter.
			if(!this.uiCounted)
			{
				CastManagerHelper.getCastManager().incrementUiCounter();
				this.uiCounted = true;
			}
		}
	}

	/* (non-Javadoc)
     * @see android.app.Activity#onStop()
     */
	@Override
	protected void onStop()
	{
		super.onStop();

		if(this.uiCounted)
		{
			// onStop checks only the flag, so the decrement pairs with an earlier increment even
			// if cast state changed since then.
			CastManagerHelper.getCastManager().decrementUiCounter();
			this.uiCounted = false;
		}
	}

	/* (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// The consumer is unregistered before the controller is detached, so no callback touches a
		// container being emptied.
		if(this.miniControllerConsumer != null)
		{
			CastManagerHelper.getCastManager().removeVideoCastConsumer(this.miniControllerConsumer);
			this.miniControllerConsumer.detachMiniController();
		}
	}

	/* *********************************************************************************************
	 * INNER CLASS
	 * ********************************************************************************************/

	/**
	 * Attaches a mini controller to the activity and shows its container while connected.
	 */
	private final class MiniControllerConsumer extends VideoCastConsumerImpl
	{
		/**
		 * The castManager instance for the current activity.
		 */
		private final VideoCastManager castManager;
		/**
		 * The overlaid container to house the mini controller.
		 */
		private final FrameLayout container;
		/**
		 * The actual mini controller instance.
		 */
		private final ChromecastMiniController miniController;

		/**
		 * We can only create this if the main container has been defined.
		 * The mini controller itself starts hidden.
		 *
		 * @throws InvalidConfigurationException When the activity is lacking a
		 * {@link com.evrinor.videa.module.core.AppResources.Ids#main_mini_controller_container}.
		 * @throws IllegalStateException When there is no cast configuration;
		 * see {@link com.evrinor.videa.module.core.config.ConfigManager#getChromecastConfig()}.
		 */
		private MiniControllerConsumer() throws InvalidConfigurationException
		{
			// The container must be a FrameLayout with this id. A missing one throws before
			// anything is attached.
			this.container = (FrameLayout)CastAwareActivity.this.findViewById(AppResources.Ids.main_mini_controller_container);

			if(this.container == null)
			{
				throw new InvalidConfigurationException("A CastViewWrapper can only be attached to an Activity that provides a FrameLayout at " + AppResources.Ids.main_mini_controller_container);
			}

			VideaCastConfig castConfig = ConfigManager.getInstance().getChromecastConfig();

			// Checked before the controller is created, so this failure leaves the container
			// untouched.
			if(castConfig == null)
			{
				throw new IllegalStateException("Must have a valid cast configuration before creating this class");
			}

			// create the controller and set it up
			this.miniController = new ChromecastMiniController(CastAwareActivity.this, castConfig);
			// The controller starts hidden inside a visible container. Connection callbacks then
			// toggle the container.
			this.miniController.setVisibility(View.GONE);

			// add the controller to the encompassing view
			this.container.addView(this.miniController);
			this.container.setVisibility(View.VISIBLE);

			this.castManager = CastManagerHelper.getCastManager();

			// register listeners
			this.miniController.setOnMiniControllerChangedListener(castManager);
			// Registered both ways. detachMiniController reverses both registrations.
			this.castManager.addMiniController(miniController);
		}

		/**
		 * Change the visibility of the container.
		 * @param visible  Whether to display or hide the container.
		 */
		private void setContainerVisible(final boolean visible)
		{
			// make sure it gets modified on ui thread
			CastAwareActivity.this.runOnUiThread(new Runnable()
			{
                @Override
				public void run()
				{
					MiniControllerConsumer.this.container.setVisibility(visible ? View.VISIBLE : View.GONE);
				}
			});
		}

		/* (non-Javadoc)
         * @see com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl#onConnected()
         */
		@Override
		public void onConnected()
		{
			// Connecting shows the container. Connection failure and every disconnect callback
			// hide it.
			this.setContainerVisible(true);
		}

		/* (non-Javadoc)
         * @see com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl#onApplicationConnected(com.google.android.gms.cast.ApplicationMetadata, java.lang.String, boolean)
         */
		@Override
		public void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId, boolean wasLaunched)
		{
			this.setContainerVisible(true);
		}

		/* (non-Javadoc)
         * @see com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl#onApplicationConnectionFailed(int)
         */
		@Override
		public void onApplicationConnectionFailed(int errorCode)
		{
			this.setContainerVisible(false);
		}

		/* (non-Javadoc)
         * @see com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl#onApplicationDisconnected(int)
         */
		@Override
		public void onApplicationDisconnected(int errorCode)
		{
			this.setContainerVisible(false);
		}

		/* (non-Javadoc)
 		 * @see com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl#onDisconnected()
         */
		@Override
		public void onDisconnected()
		{
			this.setContainerVisible(false);
		}

		/**
		 * Dereference the various listeners and cached wrappers that the Mini Controller might
		 * have been using.
		 */
		private void detachMiniController()
		{
			// remove the controller from the various listeners
			this.miniController.removeOnMiniControllerChangedListener(this.castManager);
			this.castManager.removeMiniController(this.miniController);

			// hide the controller and detach it
			this.container.setVisibility(View.GONE);
			// Removes every child of the container, not only the mini controller.
			this.container.removeAllViews();
		}
	}
}
