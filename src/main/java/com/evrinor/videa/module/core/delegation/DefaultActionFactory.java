/*
 * Maps an action type key from JSON configuration to a concrete Action, passing the JSON on to
 * that action's constructor. The static key set returned by getActionTypes lists the same sixteen
 * keys that createAction's switch handles, so a caller can check support before creating. Any
 * RuntimeException raised while building an action is rethrown wrapped as
 * InvalidConfigurationException.
 */
package com.evrinor.videa.module.core.delegation;

import com.evrinor.videa.module.core.components.actions.Action;
import com.evrinor.videa.module.core.components.actions.AuthenticationAction;
import com.evrinor.videa.module.core.components.actions.BooleanStoreAction;
import com.evrinor.videa.module.core.components.actions.EventAction;
import com.evrinor.videa.module.core.components.actions.FavouriteAction;
import com.evrinor.videa.module.core.components.actions.LinkAction;
import com.evrinor.videa.module.core.components.actions.NavigationAction;
import com.evrinor.videa.module.core.components.actions.NoOpAction;
import com.evrinor.videa.module.core.components.actions.OfflineStoreAction;
import com.evrinor.videa.module.core.components.actions.PlaybackAction;
import com.evrinor.videa.module.core.components.actions.UidStorageAction;
import com.evrinor.videa.module.core.components.actions.ValueAction;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.config.UIConfig;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.evrinor.videa.module.core.screen.ScreenConfig;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("WeakerAccess")
final class DefaultActionFactory implements ActionFactory {
    /**
     * Filled once in the static initializer; getActionTypes hands out this same instance rather
     * than a copy.
     */
    private final static Set<String> supportedTypes = new HashSet<>();

    static {
        supportedTypes.add("Analytics");
        supportedTypes.add("Navigation");
        supportedTypes.add("Search");
        supportedTypes.add("Playback");
        supportedTypes.add("Signin");
        supportedTypes.add("Signout");
        supportedTypes.add("SaveUID");
        supportedTypes.add("RemoveUID");
        supportedTypes.add("AddFavorite");
        supportedTypes.add("RemoveFavorite");
        supportedTypes.add("SaveOffline");
        supportedTypes.add("RemoveOffline");
        supportedTypes.add("SaveBoolean");
        supportedTypes.add("OkDialog");
        supportedTypes.add("Link");
        supportedTypes.add("RemoveWatchHistory");
    }

    @Override
    public final Action createAction(
            final String actionType,
            final JsonObject config
    ) throws InvalidConfigurationException {
        try {
            // Paired keys such as Signin and Signout share one action class, which receives the
            // full config. A null actionType makes the String switch throw NullPointerException,
            // which the catch below converts.
            switch (actionType) {
                case "Analytics":
                    return new EventAction(config);
                case "Navigation":
                    return new NavigationAction(config);
                // Search ignores config and builds a navigation action to the screen ID of the
                // current UI config's search screen. When that search config is null, the block
                // ends and control falls through to the throw that follows it.
                case "Search": {
                    UIConfig uiConfig = ConfigManager.getInstance().getCurrentConfig();
                    ScreenConfig searchConfig = uiConfig.getSearchConfig();

                    if (searchConfig != null) {
                        return NavigationAction.create(null, searchConfig.getScreenId(), null);
                    }
                }

                throw new InvalidConfigurationException("Search action defined but no search provider is initialized!");
                case "Playback":
                    return new PlaybackAction(config);
                case "Signin":
                case "Signout":
                    return new AuthenticationAction(config);
                case "SaveUID":
                case "RemoveUID":
                    return new UidStorageAction(config);
                case "AddFavorite":
                case "RemoveFavorite":
                    return new FavouriteAction(config);
                case "SaveOffline":
                case "RemoveOffline":
                    return new OfflineStoreAction(config);
                case "SaveBoolean":
                    return new BooleanStoreAction(config);
                case "OkDialog":
                    return new ValueAction(config);
                case "Link":
                    return new LinkAction(config);
                case "RemoveWatchHistory":
                    return new NoOpAction(config);
                // Any key not in the set above ends here, including keys that differ only in case,
                // such as "navigation", because String switch matching is case-sensitive.
                default:
                    throw new InvalidConfigurationException("Could not determine action type: " + actionType);
            }
        } catch (RuntimeException exception) {
            throw new InvalidConfigurationException(exception);
        }
    }

    @Override
    public final Set<String> getActionTypes() {
        return supportedTypes;
    }
}
