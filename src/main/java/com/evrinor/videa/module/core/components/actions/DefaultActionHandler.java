package com.evrinor.videa.module.core.components.actions;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;
import android.view.View;
import android.webkit.ValueCallback;

import com.evrinor.async.AsyncTasks;
import com.evrinor.async.UiThread;
import com.evrinor.support.Logger;
import com.evrinor.ui.base.UiUtils;
import com.evrinor.videa.module.core.challenge.ChallengeDialog;
import com.evrinor.videa.module.core.chromecast.CastLoadTask;
import com.evrinor.videa.module.core.chromecast.CastManagerHelper;
import com.evrinor.videa.module.core.cms.models.assets.CMSAsset;
import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.components.containers.screens.ScreenNavigationBindableResolver;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.databinding.Bindable;
import com.evrinor.videa.module.core.delegation.DelegateManager;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.evrinor.videa.module.core.identity.authentication.AuthenticationProvider;
import com.evrinor.videa.module.core.identity.favourites.FavouritesProvider;
import com.evrinor.videa.module.core.identity.watchhistory.PlayableAssetRegistry;
import com.evrinor.videa.module.core.identity.watchhistory.WatchHistoryProvider;
import com.evrinor.videa.module.core.listeners.CompositeEventProvider;
import com.evrinor.videa.module.core.config.WelcomeScreenConfig;
import com.evrinor.videa.module.core.store.booleans.BooleanTable;
import com.evrinor.videa.module.core.store.uids.UidTable;
import com.evrinor.videa.module.core.videoplayers.data.VideoDataFetchFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Default action handler for any {@link ActionVisitor} derivative.
 */
@SuppressWarnings("ConstantConditions")
public class DefaultActionHandler extends ActionVisitor
{
    private static final String LOG_TAG = Logger.getTag(DefaultActionHandler.class);

    /**
     * Protected so subclasses can override single visit methods; other callers use getInstance.
     */
    protected DefaultActionHandler()
    {
        super(false);
    }

    /**
     * Returns the singleton instance of {@code DefaultActionHandler} that is suitable for interacting with as an
     * {@link ActionVisitor}.
     *
     * @return the singleton instance of {@code DefaultActionHandler}.
     */
    public static ActionVisitor getInstance()
    {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Processes an action that will lead to a move from one screen to another, possibly also involving the
     * switching of a UIConfig (when a UIConfig identifier is available within the action).
     *
     * @param context        the contextual information for the processing of the action.  It is advised not to
     *                       increase the reference count of this {@code Context} if it is deemed to be an
     *                       {@link android.app.Activity} instance, since such behaviour will create a leak.
     * @param component      the {@code BaseComponent} that is associated with the action being processed
     * @param navigationType the navigation action which is to be inspected as to whether or not it contains the
     *                       information necessary to create the mapping needed to determine which intents should be
     *                       opened.
     * @param resultCallback (optional) callback to be invoked when the value of the action being processed is deemed to
     *                       be known; {@code value} will be of type {@code boolean} indicating the success of the
     *                       execution
     */
    @Override
    protected void visit(final Context context, final BaseComponent component, final NavigationAction navigationType, final ValueCallback<Boolean> resultCallback)
    {
        //Read the parameters out of the navigation action
        final String screenId = navigationType.getScreenId();
        final ScreenNavigationBindableResolver bindableResolver = navigationType.getResolver();

        //Prepare any extra information for the screens
        Bundle additionalBundle = null;
        // The extras bundle exists only when the action carries a resolver; otherwise null goes to
        // the intent factories.
        if(bindableResolver != null)
        {
            additionalBundle = new Bundle();
            additionalBundle.putParcelable("ScreenActivity.BUNDLE_TARGET_BINDABLE_RESOLVER", bindableResolver);
        }

        //Determine whether or not there is a UIConfig we need to throw into the mix
        Intent configIntent = null;
        final String configId = navigationType.getConfigId();
        if(configId != null)
        {
            // Only result code 0 builds a config intent. Code 1 leaves configIntent null and the
            // action goes on with the screen intent alone. Any other code ends the action with
            // false before any activity is started.
            switch(ConfigManager.getInstance().selectUiConfig(configId).getStatus())
            {
                case 0:
                {
                    //The UIConfig is being switched, so restart the task with it
                    configIntent = DelegateManager.getInstance().getIntentGenerator().createSplashCompleteIntent(context, additionalBundle);
                    // setFlags replaces any flags the delegate set. NEW_TASK with CLEAR_TASK
                    // starts the config intent in a fresh task, dropping the current back stack.
                    configIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    break;
                }

                case 1:
                {
                    Logger.debug(LOG_TAG, "No need to switch UIConfigs; already in UIConfig " + configId);

                    break;
                }

                default:
                {
                    Logger.error(LOG_TAG, "Failed to move to target config for action: " + this.toString());
                    Logger.error(LOG_TAG, "Stopping action due to fatal config switch error");

                    if(resultCallback != null)
                    {
                        resultCallback.onReceiveValue(false);
                    }

                    return;
                }
            }
        }

        Intent screenIntent = null;
        if(screenId != null)
        {
            // getWelcomeScreen may return null; every screen id then goes to createScreenIntent.
            WelcomeScreenConfig currentScreen = ConfigManager.getInstance().getCurrentConfig().getWelcomeScreen();

            // Screen ids compare case-insensitively. The home screen intent gets neither the
            // bindable nor the extras bundle, so a resolver on the action is not passed to it.
            if(currentScreen != null && screenId.equalsIgnoreCase(currentScreen.getScreenId()))
            {
                //We are trying to transition to the home screen
                screenIntent = DelegateManager.getInstance().getIntentGenerator().createHomeIntent(context, null);
            }
            else
            {
                //An actual screen was specified; get that intent
                screenIntent = DelegateManager.getInstance().getIntentGenerator().createScreenIntent(context, screenId, (component != null) ? component.getBindable() : null, false, additionalBundle);
            }
        }

        //Finally, process any of the intents that have been generated
        final List<Intent> intents = new ArrayList<>(2);
        // Order matters: startActivities puts the last intent on top, so the config intent, when
        // present, always goes first. At most two intents are ever added.
        if(configIntent != null)
        {
            intents.add(configIntent);
        }

        boolean shouldResetScreenId = false;
        if(screenId != null)
        {
            shouldResetScreenId = ConfigManager.getInstance().getCurrentConfig().isHomeScreen(screenId, true, true);
        }

        // Example: code 0 plus a screen id outside the navigation gives intents = [config,
        // screen]. If the screen is a navigation screen, or no screen intent was built, only the
        // config intent starts and the screen id goes into its extras instead.
        if(configIntent != null && (screenIntent == null || shouldResetScreenId))
        {
            //Instead of stacking a screen intent, point the UIConfig intent at the target screen
            if(screenId != null)
            {
                String configScreenId = configIntent.getStringExtra("ScreenActivity.BUNDLE_SCREEN_ID");

                // The override applies only when the config intent already names a screen; with an
                // empty one the target screen id is not carried over.
                if(!TextUtils.isEmpty(configScreenId))
                {
                    Logger.warn(LOG_TAG, "Odd configuration of target UIConfig and screen ids: a UIConfig switch was requested while targeting a screen within the navigation that is not the default screen");
                    Logger.warn(LOG_TAG, "Overriding default screen (" + configScreenId + ") to (" + screenId + ") and hoping for the best.");

                    configIntent.putExtra("ScreenActivity.BUNDLE_SCREEN_ID", screenId);
                }
            }
        }
        else if(screenIntent != null)
        {
            intents.add(screenIntent);
        }

        //One last sanity check to make sure there is something to start
        if(intents.size() == 0)
        {
            // Reached when no config intent was built and no screen id was given, for example code
            // 1 with a null screen id.
            Logger.error(LOG_TAG, "Failed to generate set of intents for action: " + this.toString());

            if(resultCallback != null)
            {
                resultCallback.onReceiveValue(false);
            }

            return;
        }

        //Everything looks good and sane; off we go
        try
        {
            // Android rejects starting an activity from a non-Activity context without
            // FLAG_ACTIVITY_NEW_TASK by throwing AndroidRuntimeException, which the retry below
            // handles.
            context.startActivities(intents.toArray(new Intent[intents.size()]));
        }
        catch(AndroidRuntimeException e)
        {
            Logger.info(LOG_TAG, "Failed to start activities in the normal way; attempting to resolve", e);

            //attempt to reset the task stack by starting a new, cleared task
            intents.get(0).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Flags go only onto the first intent, the root of the new task. A second failure is
            // not caught, so it propagates and resultCallback is never called.
            context.startActivities(intents.toArray(new Intent[intents.size()]));
        }

        //Notify the program that we were successful
        if(resultCallback != null)
        {
            // true reports only that startActivities returned without throwing.
            resultCallback.onReceiveValue(true);
        }
    }

    /**
     * Processes an action that will execute an analytics event with the currently set analytics implementation.
     *
     * @param context       the contextual information for the processing of the action.  It is advised not to increase
     *                      the reference count of this {@code Context} if it is deemed to be an {@link
     *                      android.app.Activity} instance, since such behaviour will create a leak.
     * @param component     the {@code BaseComponent} that is associated with the action being processed; normally, this
     *                      is the source of the action being run
     * @param eventAction   the event action which is to be executed
     * @param resultCallback (optional) callback to be invoked when the value of the action being processed is deemed to
     *                      be known; {@code value} will be of type {@code boolean} indicating the success of the
     *                      execution
     */
    @Override
    protected void visit(Context context, BaseComponent component, EventAction eventAction, ValueCallback<Boolean> resultCallback)
    {
        //There may be no analytics provider configured
        CompositeEventProvider provider = ConfigManager.getInstance().getCurrentConfig().getAnalyticsTracker();

        // true is reported as soon as onExplicitAnalyticsEvent returns; a null component passes a
        // null bindable to the provider.
        if(provider != null)
        {
            //call the analytic event with the action and component
            Bindable bindable = (component != null) ? component.getBindable() : null;

            provider.onExplicitAnalyticsEvent(context, eventAction, component, bindable);

            if(resultCallback != null)
            {
                resultCallback.onReceiveValue(true);
            }
        }
        else
        {
            Logger.error(LOG_TAG, "Attempt to send an analytics event with no analytics providers defined");
            if(resultCallback != null)
            {
                resultCallback.onReceiveValue(false);
            }
        }
    }

    /**
     * Processes an action that will either log a user in or log a user out.
     *
     * @param context           the contextual information for the processing of the action.  It is advised not to
     *                          increase the reference count of this {@code Context} if it is deemed to be an
     *                          {@link android.app.Activity} instance, since such behaviour will create a leak.
     * @param component         the {@code BaseComponent} that is associated with the action being processed; normally,
     *                          this is the source of the action being run
     * @param authenticationAction the authentication action which is to be executed
     * @param resultCallback       (optional) callback to be invoked when the value of the action being processed is deemed to be known;
     *                          {@code value} will be of type {@code boolean} indicating the success of the execution
     */
    @Override
    protected void visit(Context context, final BaseComponent component, AuthenticationAction authenticationAction, final ValueCallback<Boolean> resultCallback)
    {
        final AuthenticationProvider authProvider = ConfigManager.getInstance().getAuthenticationProvider();

        if(authProvider == null)
        {
            Logger.error(LOG_TAG, "Attempt to process an authentication action with no authentication provider defined.");

            if(resultCallback != null)
            {
                resultCallback.onReceiveValue(false);
            }

            return;
        }

        // Authentication needs an Activity; a non-Activity context ends the action with false
        // before any provider call.
        final Activity activity = UiUtils.getActivity(context);

        if(activity == null)
        {
            Logger.error(LOG_TAG, "Attempt to process an authentication action with a context which is not an Activity.");

            if(resultCallback != null)
            {
                resultCallback.onReceiveValue(false);
            }

            return;
        }

        final String actionType = authenticationAction.getActionType();
        // The login bundle is built here on the calling thread, before the work is posted to the
        // main thread.
        final Bundle loginBundle = authenticationAction.buildLoginBundle(context, component);

        //Get our authentication state and make sure they're doing something which makes sense
        boolean isAuthenticated = authProvider.isAuthenticated();

        // State is read once, here. Only Signout while signed in and Signin while signed out reach
        // the provider; each runs on the main thread with the caller's callback, so the provider
        // reports the result.
        if(isAuthenticated && actionType.equals("Signout"))
        {
            UiThread.postToMain(new Runnable()
            {
                @Override
                public void run()
                {
                    authProvider.logout(activity, loginBundle, resultCallback);
                }
            });
        }
        else if(!isAuthenticated && actionType.equals("Signin"))
        {
            UiThread.postToMain(new Runnable()
            {
                @Override
                public void run()
                {
                    authProvider.authenticate(activity, loginBundle, resultCallback);
                }
            });
        }
        else
        {
            Logger.error(LOG_TAG, "Invalid combination of authentication state and action type: Authenticated=" + isAuthenticated + ", Action=" + actionType);

            if(resultCallback != null)
            {
                resultCallback.onReceiveValue(false);
            }
        }
    }

    /**
     * Utilizes the built-in application functionality for starting a video player, alongside chromecast connectivity,
     * to behave according to the current client configuration and state.
     *
     * @param context        the contextual information for the processing of the action.  It is advised not to
     *                       increase the reference count of this {@code Context} if it is deemed to be an
     *                       {@link android.app.Activity} instance, since such behaviour will create a leak.
     * @param component      the {@code BaseComponent} that is associated with the action being processed; normally, this
     *                       is the source of the action being run
     * @param playbackAction the playback action containing information about the player and playback parameters which
     *                       are to be used when acutally attempting to start playback.
     * @param resultCallback (optional) callback to be invoked when the value of the action being processed is deemed to
     *                       be known; {@code value} will be of type {@code boolean} indicating the success of the
     *                       execution
     */
    @Override
    protected void visit(Context context, BaseComponent component, PlaybackAction playbackAction, final ValueCallback<Boolean> resultCallback)
    {
        final VideoDataFetchFactory.PlayableAssetInfo assetInfo;

        //Grab the asset info out of the action so we can start the player in the appropriate case
        try
        {
            // A null component or a bindable that is not a CMSAsset throws here
            // (NullPointerException or ClassCastException), and the catch below turns it into a
            // false result.
            assetInfo = playbackAction.buildPlayableAssetInfo(component, (CMSAsset) component.getBindable());
        }
        catch(Exception e)
        {
            Logger.warn(LOG_TAG, "Failed to extract playback information from action or asset", e);

            //Notify the program that we were not successful
            if(resultCallback != null)
            {
                resultCallback.onReceiveValue(false);
            }

            return;
        }

        if(CastManagerHelper.isConnected())
        {
            Logger.debug(LOG_TAG, "We are connected to a chromecast; requesting asset to be loaded");

            // The latch blocks the calling thread until CastLoadTask reports back, so this method
            // returns only after the cast result has been forwarded.
            final CountDownLatch casterCountDownLatch = new CountDownLatch(1);

            AsyncTasks.executeOnPool(new CastLoadTask(context, assetInfo, new ValueCallback<Boolean>()
            {
                @Override
                public void onReceiveValue(Boolean aBoolean)
                {
                    Logger.debug(LOG_TAG, "Received cast loader task result: " + aBoolean);

                    if(resultCallback != null)
                    {
                        resultCallback.onReceiveValue(aBoolean);
                    }

                    // The caller's callback runs before the latch is released.
                    casterCountDownLatch.countDown();
                }
            }));

            try
            {
                casterCountDownLatch.await();
            }
            catch(InterruptedException e)
            {
                Logger.warn(LOG_TAG, "Interrupted while waiting for cast loader task", e);

                if(resultCallback != null)
                {
                    resultCallback.onReceiveValue(false);
                }
            }
        }
        else
        {
            //Launch the video player configured for this action
            try
            {
                // InvalidConfigurationException from building the intent and
                // ActivityNotFoundException from starting it both end as false, and the asset is
                // then not registered.
                Intent playableAssetIntent = DelegateManager.getInstance().createVideoPlayerIntent(playbackAction.getPlayer(), context, assetInfo);

                // The asset is added to PlayableAssetRegistry only after startActivity returns;
                // the cast path never registers it.
                context.startActivity(playableAssetIntent);

                //We've successfully started the activity so store this asset as a playable asset
                PlayableAssetRegistry.getInstance().addPlayableAsset(assetInfo);

                //Notify the program that we were successful
                if(resultCallback != null)
                {
                    resultCallback.onReceiveValue(true);
                }
            }
            catch(InvalidConfigurationException | ActivityNotFoundException e)
            {
                //Notify the program that we were not successful
                Logger.warn(LOG_TAG, "Failed to launch video player", e);

                if(resultCallback != null)
                {
                    resultCallback.onReceiveValue(false);
                }
            }
        }
    }

    /**
     * Processes an action that will update a table with an item with the {@code SaveUID} or {@code RemoveUID} type.
     *
     * @param context       the contextual information for the processing of the action.  It is advised not to increase
     *                      the reference count of this {@code Context} if it is deemed to be an {@link
     *                      android.app.Activity} instance, since such behaviour will create a leak.
     * @param component     the {@code BaseComponent} that is associated with the action being processed; normally, this
     *                      is the source of the action being run
     * @param uidAction      the UID store action which is to be executed
     * @param resultCallback (optional) callback to be invoked when the value of the action being processed is deemed to
     *                      be known; {@code value} will be of type {@code boolean} indicating the success of the
     *                      execution
     */
    @Override
    protected void visit(Context context, BaseComponent component, UidStorageAction uidAction, ValueCallback<Boolean> resultCallback)
    {
        final String actionType = uidAction.getActionType();
        final Bindable bindable = (component != null) ? component.getBindable() : null;

        // Stays false for an unknown action type, so such actions report false without throwing.
        boolean result = false;

        // A null component also lands here, since a null bindable is never an instance of
        // CMSAsset.
        if(!(bindable instanceof CMSAsset))
        {
            Logger.error(LOG_TAG, actionType + " requires a CMSAsset in order to resolve this action!");

            if(resultCallback != null)
            {
                resultCallback.onReceiveValue(false);
            }

            return;
        }

        CMSAsset currentAsset = ((CMSAsset) bindable);

        // Path and group are bound outside the try below, so exceptions from binding propagate to
        // the caller instead of reporting false.
        final String path = uidAction.resolvePath(component, currentAsset);
        final String group = uidAction.resolveGroup(component, currentAsset);
        final String identifier = currentAsset.getName();

        // Only null is rejected; an empty name still reaches the table.
        if(identifier == null)
        {
            Logger.error(LOG_TAG, actionType + " requires a non-null identifier for the bound CMSAsset in order to resolve this action!");

            if(resultCallback != null)
            {
                resultCallback.onReceiveValue(false);
            }

            return;
        }

        //Perform the appropriate action based on the type
        try
        {
            switch(actionType)
            {
                case "SaveUID":
                {
                    result = UidTable.getInstance().saveUid(path, identifier, group);

                    // Snackbars appear only while the handler is enabled; the result is reported
                    // either way.
                    if(getEnabled())
                    {
                        ActionSnackbars.showUidStoreSnackbar(DefaultActionHandler.this, context, component, path, group, result);
                    }

                    break;
                }

                case "RemoveUID":
                {
                    // Removal passes no group; only path and identifier reach the table.
                    result = UidTable.getInstance().removeUid(path, identifier);

                    if(getEnabled())
                    {
                        ActionSnackbars.showUidRevertSnackbar(context, result);
                    }

                    break;
                }

                default:
                {
                    Logger.error(LOG_TAG, "Could not determine what to do with UID action type : " + actionType);

                    break;
                }
            }

            //Notify the program of the result
            if(resultCallback != null)
            {
                resultCallback.onReceiveValue(result);
            }
        }
        catch(Exception error)
        {
            // Exceptions from the table calls or the snackbars all end as false.
            Logger.warn(LOG_TAG, "Failed to alter table", error);
            if(resultCallback != null)
            {
                resultCallback.onReceiveValue(false);
            }
        }
    }

    /**
     * Processes an action that will update any favourites provider with an item with the {@code AddFavorite} or
     * {@code RemoveFavorite} type.
     *
     * @param context         the contextual information for the processing of the action.  It is advised not to
     *                        increase the reference count of this {@code Context} if it is deemed to be an {@link
     *                        android.app.Activity} instance, since such behaviour will create a leak.
     * @param component       the {@code BaseComponent} that is associated with the action being processed; normally,
     *                        this is the source of the action being run
     * @param favouriteAction the favourite store action which is to be executed
     * @param resultCallback   (optional) callback to be invoked when the value of the action being processed is deemed
     *                        to be known; {@code value} will be of type {@code boolean} indicating the success of the
     *                        execution
     */
    @Override
    protected void visit(Context context, BaseComponent component, FavouriteAction favouriteAction, ValueCallback<Boolean> resultCallback)
    {
        final String actionType = favouriteAction.getActionType();
        final Bindable bindable = (component != null) ? component.getBindable() : null;

        boolean result = false;

        if(!(bindable instanceof CMSAsset))
        {
            Logger.error(LOG_TAG, actionType + " requires a CMSAsset in order to resolve this action!");

            if(resultCallback != null)
            {
                resultCallback.onReceiveValue(false);
            }

            return;
        }

        CMSAsset currentAsset = ((CMSAsset) bindable);

        //Get our favourites provider
        final FavouritesProvider favouritesProvider = ConfigManager.getInstance().getFavouritesProvider();
        // Unknown action types are only detected when a provider exists; without one the result is
        // false either way.
        if(favouritesProvider != null)
        {
            //Perform the appropriate action based on the type
            switch(actionType)
            {
                case "AddFavorite":
                {
                    // The group is resolved only for additions: the configured group bound to the
                    // asset, or else the asset's description.
                    String group = favouriteAction.resolveGroup(component, bindable);

                    // Success means addFavourite returned a non-null value.
                    result = (favouritesProvider.getFavouriteFactory().create(currentAsset, group, true) != null);

                    if(getEnabled())
                    {
                        ActionSnackbars.showFavouriteStoreSnackbar(DefaultActionHandler.this, context, component, group, result);
                    }

                    break;
                }

                case "RemoveFavorite":
                {
                    // Removal passes a null group.
                    result = favouritesProvider.getFavouriteFactory().remove(currentAsset, null, true);

                    if(getEnabled())
                    {
                        ActionSnackbars.showFavouriteRevertSnackbar(context, result);
                    }

                    break;
                }

                default:
                {
                    // Unknown types report false with no log line.
                    result = false;

                    break;
                }
            }

            //Notify the program of the result
            if(resultCallback != null)
            {
                resultCallback.onReceiveValue(result);
            }
        }
        else
        {
            Logger.error(LOG_TAG, "Attempt to handle a favourite event with no favourite providers defined");
            if(resultCallback != null)
            {
                resultCallback.onReceiveValue(false);
            }
        }
    }

    /**
     * Processes an action that will update offline storage with the {@code SaveOffline} or {@code RemoveOffline}
     * type.
     *
     * @param context       the contextual information for the processing of the action.  It is advised not to increase
     *                      the reference count of this {@code Context} if it is deemed to be an {@link
     *                      android.app.Activity} instance, since such behaviour will create a leak.
     * @param component     the {@code BaseComponent} that is associated with the action being processed; normally, this
     *                      is the source of the action being run
     * @param offlineAction the offline store action which is to be executed
     * @param resultCallback   (optional) callback to be invoked when the value of the action being processed is deemed
     *                      to be known; {@code value} will be of type {@code boolean} indicating the success of the
     *                      execution
     */
    @Override
    protected void visit(final Context context, final BaseComponent component, OfflineStoreAction offlineAction, final ValueCallback<Boolean> resultCallback)
    {
        final String actionType = offlineAction.getActionType();

        // The permissions snackbar shows here even when the handler is disabled, unlike the result
        // snackbars below.
        if(ConfigManager.getInstance().getOfflineProvider() == null)
        {
            Logger.error(LOG_TAG, "Offline provider not available");
            ActionSnackbars.showPermissionsSnackbar(context);

            if(resultCallback != null)
            {
                resultCallback.onReceiveValue(false);
            }

            return;
        }

        final Bindable bindable = (component != null) ? component.getBindable() : null;

        if(!(bindable instanceof CMSAsset))
        {
            Logger.error(LOG_TAG, actionType + " requires a CMSAsset in order to resolve this action!");

            if(resultCallback != null)
            {
                resultCallback.onReceiveValue(false);
            }

            return;
        }

        final CMSAsset currentAsset = ((CMSAsset) bindable);
        final String identifier = currentAsset.getName();

        if(identifier == null)
        {
            Logger.error(LOG_TAG, actionType + " requires a non-null identifier for the bound CMSAsset in order to resolve this action!");

            if(resultCallback != null)
            {
                resultCallback.onReceiveValue(false);
            }

            return;
        }

        //Disable the component's view while the operation runs
        final View contentView = component.getContentView();
        // component is non-null here: a null component gives a null bindable, which the CMSAsset
        // check above already rejected.
        if(contentView != null)
        {
            // The view stays disabled until the save or remove callback runs; every branch below
            // re-enables a view.
            ActionSnackbars.setViewEnabled(contentView, false);
        }

        switch(actionType)
        {
            case "SaveOffline":
            {
                //Save the asset for offline use
                saveAsset(offlineAction, component, currentAsset, new ValueCallback<Boolean>()
                {
                    @Override
                    public void onReceiveValue(Boolean aBoolean)
                    {
                        // The view is fetched again, so the view current at completion is
                        // re-enabled, which need not be the one disabled above.
                        View currentView = component.getContentView();
                        if(currentView != null)
                        {
                            ActionSnackbars.setViewEnabled(currentView, true);
                        }
                        if(getEnabled())
                        {
                            ActionSnackbars.showOfflineAddSnackbar(context, currentAsset, aBoolean);
                        }

                        if(resultCallback != null)
                        {
                            resultCallback.onReceiveValue(aBoolean);
                        }
                    }
                });
                break;
            }

            case "RemoveOffline":
            {
                //Remove assets
                removeOfflineAsset(currentAsset, new ValueCallback<Boolean>()
                {
                    @Override
                    public void onReceiveValue(Boolean aBoolean)
                    {
                        View currentView = component.getContentView();
                        if(currentView != null)
                        {
                            ActionSnackbars.setViewEnabled(currentView, true);
                        }
                        if(getEnabled())
                        {
                            ActionSnackbars.showOfflineRevertSnackbar(context, aBoolean);
                        }

                        if(resultCallback != null)
                        {
                            resultCallback.onReceiveValue(aBoolean);
                        }
                    }
                });
                break;
            }

            default:
            {
                Logger.error(LOG_TAG, "Could not determine what to do with action type : " + actionType);

                // No operation was started, so the view is re-enabled at once.
                if(contentView != null)
                {
                    ActionSnackbars.setViewEnabled(contentView, true);
                }

                if(resultCallback != null)
                {
                    resultCallback.onReceiveValue(false);
                }

                break;
            }
        }
    }

    /**
     * Processes an action that will update a boolean store.
     *
     * @param context       the contextual information for the processing of the action.  It is advised not to increase
     *                      the reference count of this {@code Context} if it is deemed to be an {@link
     *                      android.app.Activity} instance, since such behaviour will create a leak.
     * @param component     the {@code BaseComponent} that is associated with the action being processed; normally, this
     *                      is the source of the action being run
     * @param booleanAction the boolean store action which is to be executed
     * @param resultCallback   (optional) callback to be invoked when the value of the action being processed is deemed
     *                      to be known; {@code value} will be of type {@code boolean} indicating the success of the
     *                      execution
     */
    @Override
    protected void visit(Context context, BaseComponent component, BooleanStoreAction booleanAction, ValueCallback<Boolean> resultCallback)
    {
        // Path, group and value come straight from the action; no component, bindable or asset is
        // needed.
        final String path = booleanAction.getPath();
        final String group = booleanAction.getGroup();
        final boolean value = booleanAction.getValue();

        try
        {
            // Exceptions from the table or the snackbar end as false.
            boolean result = BooleanTable.getInstance().save(path, group, value);

            if(getEnabled())
            {
                ActionSnackbars.showBooleanSaveSnackbar(DefaultActionHandler.this, context, path, group, value, result);
            }

            //Notify the program of the result
            if(resultCallback != null)
            {
                resultCallback.onReceiveValue(result);
            }
        }
        catch(Exception error)
        {
            Logger.warn(LOG_TAG, "Failed to alter table", error);

            //Notify the program that we were not successful
            if(resultCallback != null)
            {
                resultCallback.onReceiveValue(false);
            }
        }
    }

    /**
     * Processes a challenge action by showing its challenge dialog with the component's action handler.
     *
     * @param context         the contextual information for the processing of the action.  It is advised not to
     *                        increase the reference count of this {@code Context} if it is deemed to be an {@link
     *                        android.app.Activity} instance, since such behaviour will create a leak.
     * @param component       the {@code BaseComponent} that is associated with the action being processed; normally,
     *                        this is the source of the action being run
     * @param challengeAction the ChallengeAction instance being processed.
     * @param resultCallback   (optional) callback to be invoked when the value of the action being processed is deemed
     *                        to be known; {@code value} will be of type {@code boolean} indicating the success of the
     *                        execution
     */
    @Override
    protected void visit(Context context, BaseComponent component, ChallengeAction challengeAction, ValueCallback<Boolean> resultCallback)
    {
        // The dialog gets the component's own action context, not this handler, so the fallback
        // action runs under the component's visitor.
        ActionVisitor visitor = (component != null) ? component.getActionContext() : null;

        if(visitor != null)
        {
            showChallengeDialog(context, component, challengeAction, visitor, resultCallback);
        }
        else
        {
            Logger.error(LOG_TAG, "Cannot use default implementation of handleChallengeAction with a null Component or Component Action Handler.");
            if(resultCallback != null)
            {
                resultCallback.onReceiveValue(false);
            }
        }
    }

    /**
     * Protected hook method used to show the challenge dialog of a challenge action.
     *
     * @param context         the contextual information for the processing of the action.  It is advised not to
     *                        increase the reference count of this {@code Context} if it is deemed to be an {@link
     *                        android.app.Activity} instance, since such behaviour will create a leak.
     * @param component       the {@code BaseComponent} that is associated with the action being processed; normally,
     *                        this is the source of the action being run
     * @param challengeAction the ChallengeAction instance being processed.
     * @param visitor         the component's action handler, handed to the challenge dialog
     * @param resultCallback   (optional) callback to be invoked when the value of the action being processed is deemed
     *                        to be known; {@code value} will be of type {@code boolean} indicating the success of the
     *                        execution
     */
    protected void showChallengeDialog(final Context context, final BaseComponent component, final ChallengeAction challengeAction, final ActionVisitor visitor, final ValueCallback<Boolean> resultCallback)
    {
        // Subclasses may override this hook; this version needs an Activity to reach a fragment
        // manager.
        final Activity activity = UiUtils.getActivity(context);
        if(activity == null)
        {
            Logger.error(LOG_TAG, "Attempt to process a challenge action with a context which is not an Activity.");

            if(resultCallback != null)
            {
                resultCallback.onReceiveValue(false);
            }

            return;
        }

        //Show the dialog
        UiThread.postToMain(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Runs on the main thread; getFallbackAction may throw
                    // InvalidConfigurationException, which ends as false.
                    ChallengeDialog challengeDialog = challengeAction.getChallengeDialog();

                    // A false from showFragment becomes IllegalStateException so it shares the
                    // failure path below. On success nothing is reported here; the dialog is
                    // handed resultCallback.
                    if(!UiUtils.showFragment(activity.getFragmentManager(), "ChallengeAction", challengeDialog.setAction(challengeAction.getFallbackAction(), visitor).setMessages(challengeAction.getLabel(), challengeAction.getDescription()).setResultCallback(resultCallback)))
                    {
                        throw new IllegalStateException("Fragment manager could not display challenge dialog");
                    }
                }
                catch(InvalidConfigurationException | IllegalStateException e)
                {
                    Logger.warn(LOG_TAG, "Failed to display challenge dialog", e);
                    if(resultCallback != null)
                    {
                        resultCallback.onReceiveValue(false);
                    }
                }
            }
        });
    }

    /**
     * Processes an action that will open the resolved link of a {@link LinkAction}.
     *
     * @param context       the contextual information for the processing of the action.  It is advised not to increase
     *                      the reference count of this {@code Context} if it is deemed to be an {@link
     *                      android.app.Activity} instance, since such behaviour will create a leak.
     * @param component     the {@code BaseComponent} that is associated with the action being processed; normally, this
     *                      is the source of the action being run
     * @param linkAction    the link action which is to be executed
     * @param resultCallback   (optional) callback to be invoked when the value of the action being processed is deemed
     *                      to be known; {@code value} will be of type {@code boolean} indicating the success of the
     *                      execution
     */
    @Override
    protected void visit(Context context, BaseComponent component, LinkAction linkAction, ValueCallback<Boolean> resultCallback)
    {
        try
        {
            // Only ActivityNotFoundException is caught; exceptions from binding, Uri parsing or
            // the intent delegate propagate and the callback is not called.
            Bindable bindable = (component != null) ? component.getBindable() : null;

            Uri resolvedUri = linkAction.resolveUri(component, bindable);

            Intent attemptedIntent = DelegateManager.getInstance().getIntentGenerator().createViewIntent(context, resolvedUri);

            context.startActivity(attemptedIntent);

            if(resultCallback != null)
            {
                resultCallback.onReceiveValue(true);
            }
        }
        catch(ActivityNotFoundException error)
        {
            //No activity is capable of handling the link
            Logger.error(LOG_TAG, "Failed to find an activity to handle the requested action: " + linkAction);
            if(resultCallback != null)
            {
                resultCallback.onReceiveValue(false);
            }
        }
    }

    /**
     * Processes an action that will remove the bound asset from the watch history.
     *
     * @param context the contextual information for the processing of the action.  It is advised not to increase the
     *                reference count of this {@code Context} if it is deemed to be an {@link android.app.Activity}
     *                instance, since such behaviour will create a leak.
     * @param resource the {@code BaseComponent} that is associated with the action being processed
     * @param nooptype the action being processed
     * @param resultCallback (optional) callback to be invoked when the value of the action being processed is deemed to
     *                be known; {@code value} will be of type {@code boolean} indicating the success of the
     *                execution
     */
    @Override
    protected void visit(Context context, BaseComponent resource, NoOpAction nooptype, ValueCallback<Boolean> resultCallback)
    {
        Bindable bindable = (resource != null) ? resource.getBindable() : null;

        //The action must have an asset in order to continue
        if (!(bindable instanceof CMSAsset))
        {
            Logger.error(LOG_TAG, nooptype + " requires a CMSAsset in order to resolve this action!");

            if (resultCallback != null)
            {
                resultCallback.onReceiveValue(false);
            }

            return;
        }


        //must have an identifier, otherwise the clear operation cannot happen
        String identifier = ((CMSAsset)bindable).getName();
        // TextUtils.isEmpty rejects both null and an empty name, stricter than the null-only
        // checks in the UID and offline visits.
        if (TextUtils.isEmpty(identifier))
        {
            Logger.error(LOG_TAG, nooptype + " requires a non-null identifier for the bound CMSAsset in order to resolve this action!");

            if (resultCallback != null)
            {
                resultCallback.onReceiveValue(false);
            }

            return;
        }

        //clear operation
        WatchHistoryProvider watchHistoryProvider = ConfigManager.getInstance().getWatchHistoryProvider();
        if (watchHistoryProvider != null)
        {
            // true is reported once deleteWatchHistory returns; without a provider the result is
            // false and nothing is logged.
            watchHistoryProvider.deleteWatchHistory(identifier);

            if(resultCallback != null)
            {
                resultCallback.onReceiveValue(true);
            }
        }
        else if (resultCallback != null)
        {
            resultCallback.onReceiveValue(false);
        }
    }

    /**
     * Private static inner-class to hold the singleton instance of the DefaultActionHandler.
     */
    private static final class SingletonHolder
    {
        /**
         * Built by class initialization the first time getInstance touches SingletonHolder, so
         * exactly one instance is created, and only when first needed.
         */
        public static final ActionVisitor INSTANCE = new DefaultActionHandler();
    }
}
