package com.evrinor.videa.module.core.listeners;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;

import com.evrinor.support.JsonUtils;
import com.evrinor.support.Logger;
import com.evrinor.videa.module.core.components.actions.EventAction;
import com.evrinor.videa.module.core.components.containers.screens.Screen;
import com.evrinor.videa.module.core.config.LoadableConfig;
import com.evrinor.videa.module.core.databinding.DataBinder;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.evrinor.videa.module.core.tracking.BundleHandler;
import com.evrinor.videa.module.core.tracking.ComponentHandler;
import com.evrinor.videa.module.core.tracking.ScreenConfig;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * ScreenEventProvider is an EventProvider implementation which directly parses its provider config
 * for defining analytics tracking of events. All screen configurations will be used for binding
 * in order to track screen views, all action event configurations will be used when specified
 * to track action events, and all system event configurations will be used when specified to
 * track implicit and video player events.
 */
public abstract class ScreenEventProvider extends LoadableConfig<JsonObject> implements EventProvider
{
    /**
     * Logger tag for this instance, used when config entries are rejected during parsing.
     */
    protected final String tag2 = Logger.getTag(this);
    private final Application application;

    /**
     * Keyed by screen id. The first config for an id wins; later duplicates are logged and
     * dropped.
     */
    private final Map<String, ScreenConfig> screens;
    /**
     * Keyed by component id, with the same first-wins rule for duplicates as screens.
     */
    private final Map<String, ComponentHandler> actionEvents;
    /**
     * Keyed by event name. Unlike the other maps, several handlers may share a name, and all of
     * them are kept in configuration order.
     */
    private final Map<String, LinkedList<BundleHandler>> implicitEvents;

    /**
     * Initializes this screen provider using the provided analytics configuration json model,
     * which may contain a "screens" array, an "events" array and a "systemEvents" object.
     *
     * @param application The application.
     * @param config The json configuration model of the provider.
     * @throws com.evrinor.videa.module.core.exceptions.InvalidConfigurationException If the configuration could not be parsed.
     */
    protected ScreenEventProvider(final Application application, final JsonObject config)
    throws InvalidConfigurationException
    {
        super(config);
        this.application = application;

        // Any RuntimeException thrown while walking the json is rethrown as
        // InvalidConfigurationException, so construction either fully succeeds or fails. Examples
        // are a "screens" element that is not an object, or an array system event with no "type".
        try
        {
            // Initialize screen event map
            final Map<String, ScreenConfig> screens = new ArrayMap<>();
            // A missing "screens" array leaves the map empty, so every screen view is ignored.
            final JsonArray screenList = JsonUtils.getArray(config, "screens");
            if (null != screenList)
            {
                for (final JsonElement element : screenList)
                {
                    final ScreenConfig screen = this.createScreen(element.getAsJsonObject());
                    if (screens.containsKey(screen.getScreenId()))
                    {
                        Logger.error(this.tag2, "Screens map already contains a screen for id \"" + screen.getScreenId() + "\".");
                        continue;
                    }

                    screens.put(screen.getScreenId(), screen);
                }
            }
            // The map is built in a local and wrapped read-only before the final field is set. It
            // never changes after construction.
            this.screens = Collections.unmodifiableMap(screens);


            // Initialize action events map
            final Map<String, ComponentHandler> actionEvents = new ArrayMap<>();

            final JsonArray eventList = JsonUtils.getArray(config, "events");
            if (null != eventList)
            {
                for (final JsonElement element : eventList)
                {
                    final ComponentHandler event = this.createActionEvent(element.getAsJsonObject());
                    if (actionEvents.containsKey(event.getComponentId()))
                    {
                        Logger.error(this.tag2, "Actions events already contains an event for id \"" + event.getComponentId() + "\".");
                        continue;
                    }

                    actionEvents.put(event.getComponentId(), event);
                }
            }
            this.actionEvents = Collections.unmodifiableMap(actionEvents);


            // Initialize implicit events map
            final Map<String, LinkedList<BundleHandler>> implicitEvents = new ArrayMap<>();

            // Returns a flat list of objects already tagged with "eventType", or null when there
            // is no "systemEvents" section.
            final JsonArray systemEventList = this.parseSystemEvents(config);
            if (systemEventList != null)
            {
                for (final JsonElement element : systemEventList)
                {
                    final BundleHandler event = this.createImplicitEvent(element.getAsJsonObject());

                    // Handlers are grouped per name, creating the list on first use.
                    LinkedList<BundleHandler> eventList2 = implicitEvents.get(event.getEventName());
                    if (null == eventList2)
                    {
                        eventList2 = new LinkedList<>();
                        implicitEvents.put(event.getEventName(), eventList2);
                    }

                    // Appending keeps configuration order, which is the order handlers run in
                    // onImplicitAnalyticsEvent.
                    eventList2.add(event);
                }
            }
            this.implicitEvents = Collections.unmodifiableMap(implicitEvents);
        }
        catch (final RuntimeException e)
        {
            throw new InvalidConfigurationException(e);
        }
    }

    /**
     * Parses the systemEvents section of the analytics provider configuration,
     * tagging each recognized event json model with its event type.
     *
     * @param config The json analytics provider configuration model.
     * @return A json array of json objects representing system event representations, or null.
     */
    private JsonArray parseSystemEvents(final JsonObject config)
    {
        final JsonArray systemEventList;

        // Two shapes are accepted per entry. An object's key names the event, e.g.
        // "signInSuccess". For an array of objects the key is ignored, and each element names its
        // video player event in "type". Values of any other json type are skipped without logging.
        final JsonObject systemEventMap = JsonUtils.getObject(config, "systemEvents");
        if (null != systemEventMap)
        {
            systemEventList = new JsonArray();

            for (final Map.Entry<String, JsonElement> e : systemEventMap.entrySet())
            if (e.getValue() instanceof JsonObject)
            {
                // Keys are matched case-insensitively, so "SignInSuccess" and "signinsuccess" both
                // become "AuthenticationSignInSuccess".
                final String eventType = e.getKey().toLowerCase();
                final JsonObject eventObj = e.getValue().getAsJsonObject();

                switch (eventType)
                {
                    case "search":
                        // These eventType values are the same names CompositeEventProvider
                        // dispatches, e.g. "Search" or "ChromecastConnect".
                        eventObj.addProperty("eventType", "Search");
                        break;

                    case "parentalcontrolssuccess":
                        eventObj.addProperty("eventType", "ParentalControlsSuccess");
                        break;

                    case "parentalcontrolsfailure":
                        eventObj.addProperty("eventType", "ParentalControlsFailure");
                        break;

                    case "signinsuccess":
                        eventObj.addProperty("eventType", "AuthenticationSignInSuccess");
                        break;

                    case "signinfailure":
                        eventObj.addProperty("eventType", "AuthenticationSignInFailure");
                        break;

                    case "chromecastconnect":
                        eventObj.addProperty("eventType", "ChromecastConnect");
                        break;

                    case "chromecastdisconnect":
                        eventObj.addProperty("eventType", "ChromecastDisconnect");
                        break;

                    // The continue skips the add, so an unknown key drops only that entry and the
                    // rest still load.
                    default:
                        Logger.error(this.tag2, "Unrecognized action event type: " + eventType);
                        continue;
                }

                systemEventList.add(eventObj);
            }
            else if (e.getValue() instanceof JsonArray)
            {
                final JsonArray v = e.getValue().getAsJsonArray();

                for (final JsonElement e2 : v)
                {
                    // A non-object element or a missing "type" throws here. The constructor turns
                    // that into InvalidConfigurationException, and the whole provider fails.
                    final JsonObject eventObj = e2.getAsJsonObject();

                    final JsonElement eventEl = eventObj.get("type");
                    final String eventType = eventEl.getAsString().toLowerCase();

                    switch (eventType)
                    {
                        case "percentage":
                            // Matches the "VideoPlayerProgress" events CompositeEventProvider
                            // sends with a lower/upper percentage range in the extras.
                            eventObj.addProperty("eventType", "VideoPlayerProgress");
                            break;

                        case "play":
                            eventObj.addProperty("eventType", "VideoPlayerPlay");
                            break;

                        case "pause":
                            eventObj.addProperty("eventType", "VideoPlayerPause");
                            break;

                        case "resume":
                            eventObj.addProperty("eventType", "VideoPlayerResume");
                            break;

                        case "stop":
                            eventObj.addProperty("eventType", "VideoPlayerStop");
                            break;

                        // Drops only this element; other elements of the array are still added.
                        default:
                            Logger.error(this.tag2, "Unrecognized system event type: " + eventType);
                            continue;
                    }

                    systemEventList.add(eventObj);
                }
            }
        }
        else
        {
            // Null rather than an empty array; the constructor treats both as having no implicit
            // events.
            systemEventList = null;
        }

        return systemEventList;
    }

    /**
     * Helper factory method for creating a ScreenConfig based on the provided configuration model.
     *
     * @param config Json model of a screen configuration.
     * @return Instance of a ScreenConfig implementation.
     */
    protected abstract ScreenConfig createScreen(final JsonObject config) throws InvalidConfigurationException;

    /**
     * Helper factory method for creating a ComponentHandler based on the provided
     * configuration model.
     *
     * @param config Json model of an action event configuration.
     * @return Instance of a ComponentHandler implementation.
     */
    protected abstract ComponentHandler createActionEvent(final JsonObject config) throws InvalidConfigurationException;

    /**
     * Helper factory method for creating a BundleHandler based on the provided
     * configuration model.
     *
     * @param config Json model of a system event configuration
     * @return Instance of a BundleHandler implementation.
     */
    protected abstract BundleHandler createImplicitEvent(final JsonObject config) throws InvalidConfigurationException;

    /**
     * Allows a subclass to handle initialization of this screen event provider. Any prerequisite
     * initialization should be done here such that this instance may be ready to handle screen
     * views, action events, and video player events.
     *
     * @see #load(android.app.Application)
     *
     * @param application The application context for usage by providers.
     * @return Boolean representing whether initialization was successful.
     */
    protected abstract boolean onInitialize(final Application application);

    /**
     * Allows provider implementations to clean up; invoked from {@link #shutdown(android.app.Application)}.
     *
     * @param application Provides the application context.
     */
    protected abstract void onDestroy(final Application application);

    @Override
    public final synchronized boolean load(final Application application)
    {
        return this.onInitialize(application);
    }

    /**
     * The parent shutdown runs first, then the subclass clean-up hook.
     */
    @Override
    public final synchronized void shutdown(final Application application)
    {
        super.shutdown(application);

        // Cleanup
        this.onDestroy(application);
    }

    /**
     * Notifies this analytics provider that a screen view has occurred.
     *
     * @param context The activity context of the execution.
     * @param screen The screen that is being displayed.
     * @param dataBinder The databinder zipped to the location of the invocation of the event.
     */
    public final void onScreenView(final Context context, final Screen screen, final DataBinder dataBinder)
    {
        // Each entry point throws when the provider is not loaded rather than dropping the event
        // silently.
        if (!this.isLoaded())
        {
            throw new IllegalStateException("onScreenView: Provider not initialized. Must call initialize()");
        }

        // Screens with no matching config are ignored.
        final ScreenConfig screenConfig = this.screens.get(screen.getId());
        if (null != screenConfig)
        {
            screenConfig.handle(context, dataBinder);
        }
    }

    /**
     * Notifies this analytics provider that an action event has occurred.
     *
     * @param context The activity context originating the event.
     * @param eventAction The action event that is occurring.
     * @param dataBinder The context of the contextual data at the time of the event.
     */
    public final void onExplicitAnalyticsEvent(final Context context, final EventAction eventAction, final DataBinder dataBinder)
    {
        if (!this.isLoaded())
        {
            throw new IllegalStateException("onExplicitAnalyticsEvent: Provider not initialized. Must call initialize()");
        }

        // Looked up by the action's event id. Actions without a configured handler are ignored.
        final ComponentHandler componentHandler = this.actionEvents.get(eventAction.getEventId());
        if (null != componentHandler)
        {
            componentHandler.bind(context, dataBinder, eventAction);
        }
    }

    /**
     * Sends an implicit analytics event to this provider where the event type is predetermined
     * and cannot be acquired programmatically from any bindable object.
     *
     * @param context The activity context of the execution.
     * @param eventName The name of the type of event that is occurring.
     * @param dataBinder The databinder zipped to the location of the invocation of the event.
     * @param extras The bundle extras, may be null.
     */
    public final void onImplicitAnalyticsEvent(final Context context, final String eventName, final DataBinder dataBinder, final Bundle extras)
    {
        if (!this.isLoaded())
        {
            throw new IllegalStateException("onImplicitAnalyticsEvent: Provider not initialized. Must call initialize()");
        }

        // Every handler registered under this name runs in configuration order. An exception from
        // one stops the rest for this call.
        final List<BundleHandler> bundleHandlers = this.implicitEvents.get(eventName);
        if (null != bundleHandlers)
        {
            for (final BundleHandler implementer : bundleHandlers)
            {
                implementer.handle(context, dataBinder, extras);
            }
        }
    }
}
