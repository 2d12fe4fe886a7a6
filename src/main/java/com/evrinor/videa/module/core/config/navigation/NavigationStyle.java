package com.evrinor.videa.module.core.config.navigation;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.evrinor.support.JsonUtils;
import com.evrinor.support.Logger;
import com.evrinor.videa.module.core.background.Background;
import com.evrinor.videa.module.core.background.BackgroundFactory;
import com.evrinor.videa.module.core.components.widgets.LabelComponent;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.config.JsonBackedConfig;
import com.evrinor.videa.module.core.config.navigation.menu.NavigationItem;
import com.evrinor.videa.module.core.config.navigation.menu.NavigationMenu;
import com.evrinor.videa.module.core.databinding.Bindable;
import com.evrinor.videa.module.core.databinding.DataBinder;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Class which defines the structural style for a navigation bar.
 */
public final class NavigationStyle extends JsonBackedConfig<JsonObject>
{
	/**
   * Definition for use cases where an object is capable of providing NavigationStyle default
   * configuration.
   */
  public interface StyleProvider
  {
    /**
     * Return the {@link NavigationStyle} for this provider.
     * @return desired {@link NavigationStyle}
     */
    NavigationStyle getNavigationStyle();
  }

  /** Logger tag. */
	private static final String TAG = Logger.getTag(NavigationStyle.class);

  /** Default all-inclusive navigation style configuration. */
  public static final NavigationStyle DEFAULT;
	
	/** Default hidden navigation style configuration. */
	public static final NavigationStyle HIDDEN;
  /**
   * A static initializer cannot throw a checked exception, so construction failures are rethrown
   * unchecked and surface as a class initialization error.
   */
  static
  {
    try
    {
      // DEFAULT shows the menu and the top bar, does not overlay, and enables automatic padding.
      // HIDDEN differs only in hiding both the menu and the top bar. Both have no title,
      // background, title style or actions.
      DEFAULT = new NavigationStyle(true, true, false, true, null, null,
        null, null, Collections.unmodifiableList(Collections.<NavigationItem>emptyList()));
	    HIDDEN = new NavigationStyle(false, false, false, true, null, null,
			    null, null, Collections.unmodifiableList(Collections.<NavigationItem>emptyList()));
    }
    catch(final InvalidConfigurationException ice)
    {
      throw new RuntimeException("Count not initialize default static navigation style", ice);
    }
  }
  
	/**
	 * Matcher used for searching navigation style instances that meet a style requirement.
	 */
	public interface StyleMatcher
	{
		/**
		 * Method invoked to determine if the style object at this position in the stack matches the
		 * requirement criteria.
		 * @param navigationStyle {@link StyleProvider} instance for which to check the navigation style
		 * @return boolean, true if this instance matches the requirement checks
		 */
		boolean matches(final StyleProvider navigationStyle);
	}
	
  /**
   * Class which defines the layout requirements for the menu title.
   */
  public static final class TitleStyle extends LabelComponent.LabelStyle
  {
    /**
     * Constructor which creates a formatting style from the given JSON configuration.
     * @param jsonObject configuration for the label style
     * @throws InvalidConfigurationException if the config is invalid
     */
    private TitleStyle(@NonNull final JsonObject jsonObject) throws InvalidConfigurationException
    {
      super(jsonObject);
    }
  }

	/**
	 * Constructor which creates a navigation style from the given json configuration.
	 * @param configJson configuration
	 * @throws InvalidConfigurationException if the configuration specified is invalid
	 */
  public NavigationStyle(@NonNull final JsonObject configJson) throws InvalidConfigurationException
  {
  	this(configJson, null);
  }

  /**
   * Constructor which creates a navigation style from the given json configuration.
   * @param configJson configuration
   * @param context bindable context used for evaluation
   * @throws InvalidConfigurationException if the configuration specified is invalid
   */
  private NavigationStyle(@NonNull final JsonObject configJson, @Nullable final Bindable context)
      throws InvalidConfigurationException
  {
    super(configJson);

    // JSON defaults when keys are absent: menu visible, top bar visible, no overlay, no automatic
    // padding. Note that DEFAULT enables automatic padding while the JSON default does not.
    this.menuVisible = JsonUtils.getBooleanOrDefault(JsonUtils.getObject(configJson, "menu"),
        "visible", true);

	  final JsonObject topBar = JsonUtils.getObject(configJson, "topBar");
    this.topBarVisible = JsonUtils.getBooleanOrDefault(topBar, "visible", true);
    this.topBarOverlay = JsonUtils.getBooleanOrDefault(topBar, "overlay", false);
    this.automaticPadding = JsonUtils.getBooleanOrDefault(topBar, "automaticPadding", false);

	  // The background sits under topBar.style.backgroundColor. When it is absent, the drawable
	  // stays null and getBackgroundDrawable falls back to the current config's background color.
	  final JsonObject backgroundObject = JsonUtils.getObject(JsonUtils.getObject(topBar, "style"), "backgroundColor");
	  final Background background = BackgroundFactory.fromJson(backgroundObject);
	  this.backgroundDrawable = background != null ? background.getDrawable() : null;

    // The public constructor passes a null context, so bindings in the title are resolved without
    // a bindable here. withBindable later rebinds from the raw title.
    final DataBinder customBinder = new DataBinder.Builder().withContext(context).build();
    this.title = JsonUtils.getString(topBar, "title");
    this.boundTitle = this.title != null ? customBinder.resolve(this.title) : null;
    final JsonObject titleStyleObject = JsonUtils.getObject(topBar, "titleStyle");
    this.titleStyle = titleStyleObject != null ? new TitleStyle(titleStyleObject) : null;

    final JsonArray topBarActionsArray = JsonUtils.getArray(topBar, "topBarActions");
    if(topBarActionsArray != null)
    {
      try
      {
        final List<NavigationItem> actionItemsList = new ArrayList<>(topBarActionsArray.size());
        for(final JsonElement actionElement : topBarActionsArray)
        {
          // An element that is not a JSON object makes getAsJsonObject throw. That exception is
          // wrapped as InvalidConfigurationException below.
          actionItemsList.add(new NavigationItem(actionElement.getAsJsonObject()));
        }
        // Actions are ordered by NavigationItem's natural ordering, then exposed read-only.
        Collections.sort(actionItemsList);
        this.topBarActions = Collections.unmodifiableList(actionItemsList);
      }
      catch(final RuntimeException re)
      {
        throw new InvalidConfigurationException(re);
      }
    }
    else
    {
      this.topBarActions = Collections.unmodifiableList(Collections.<NavigationItem>emptyList());
    }
  }
	
	private NavigationStyle(final boolean menuVisible, final boolean topBarVisible, final boolean topBarOverlay,
	                        final boolean automaticPadding, final String title, final Drawable backgroundDrawable,
	                        @Nullable final Bindable context, @Nullable final TitleStyle titleStyle, final List<NavigationItem> topBarActions)
			throws InvalidConfigurationException
	{
		// Instances built here have an empty backing JsonObject, so no configuration JSON is
		// available from them.
		super(new JsonObject());
		
		// apply the bare variables
		this.menuVisible = menuVisible;
		this.topBarVisible = topBarVisible;
		this.topBarOverlay = topBarOverlay;
		this.automaticPadding = automaticPadding;
		this.backgroundDrawable = backgroundDrawable;
		
		// apply the title
		final DataBinder customBinder = new DataBinder.Builder().withContext(context).build();
		this.title = title;
		this.boundTitle = this.title != null ? customBinder.resolve(this.title) : null;
		
		// apply style and actions
		this.titleStyle = titleStyle;
		// The list is stored as given, without a copy. Every caller shown passes an unmodifiable
		// list.
		this.topBarActions = topBarActions;
	}

  // PUBLIC NAVIGATION STYLE METHODS -------------------------------------------

  /**
   * Returns a boolean indicating whether the navigation menu is visible or not.
   * @return true if menu is visible
   */
  public final boolean isMenuVisible()
  {
    return this.menuVisible;
  }

  /**
   * Returns a boolean indicating whether the top bar is visible or not.
   * @return true if top bar is visible
   */
  public final boolean isTopBarVisible()
  {
    return this.topBarVisible;
  }

  /**
   * Returns a boolean indicating if the content view should be overlaid onto the top bar or not.
   * @return true if content view should be overlaid onto the top bar, false if it should be placed
   * immediately below the top bar
   */
  public final boolean isTopBarOverlay()
  {
    return this.topBarOverlay;
  }

  /**
   * Returns whether the navigation style enables automatic padding or not.
   * @return boolean indicating this style enables automatic padding
   */
  public final boolean hasAutomaticPadding()
  {
    return this.automaticPadding;
  }

	/**
	 * Returns the background drawable for this NavigationStyle
	 * @return the background drawable defined by this NavigationStyle or a color drawable
	 * taken from the current configuration for the given context
	 */
	public final Drawable getBackgroundDrawable(@NonNull final Context context)
	{
		// When no background was configured, this returns a new ColorDrawable on each call. It
		// reads the current config's color at call time, not at construction.
		return this.backgroundDrawable != null ? this.backgroundDrawable :
				new ColorDrawable(ConfigManager.getInstance().getCurrentConfig().getBackgroundColor(context));
	}

  /**
   * Returns the custom title for this navigation style.
   * @return custom title for this style, or null if the default
   * title should be used
   */
  public final String getBoundTitle()
  {
    return this.boundTitle;
  }

  /**
   * Returns the custom TitleStyle for this navigation style.
   * @return custom TitleStyle for this style, or null if the
   * default title style should be used
   */
  public final TitleStyle getTitleStyle()
  {
    return this.titleStyle;
  }

	/**
	 * Returns the action bar specified by this navigation style instance.
	 * @param callback {@link NavigationMenu.Callback} used to support item selection events
	 * @return {@link NavigationMenu} instance specified by this navigation style instance
	 */
  public final NavigationMenu createActionBar(final NavigationMenu.Callback callback)
  {
	  // Each call builds a new menu over the same shared action list.
	  return new NavigationMenu(this.topBarActions, callback);
  }

	/**
	 * Returns a newly-created navigation style instance, using the supplied bindable to resolve any
	 * bindings present in the fields on the new instance.
	 * @param bindable context used to resolve runtime bindings
	 * @return the new instance, or this instance if bindable is null or creation fails
	 */
  public final NavigationStyle withBindable(@Nullable final Bindable bindable)
  {
	  // A null bindable returns this same instance unchanged.
	  if(bindable == null)
	  {
	  	return this;
	  }
	  else
	  {
		  // all this does right now is force rebinding to happen (if there is a bindable)
		  try
		  {
			  // The raw title is passed, not boundTitle, so binding starts from the unresolved
			  // text. The drawable, title style and action list are shared with this instance.
			  return new NavigationStyle(this.menuVisible, this.topBarVisible, this.topBarOverlay,
					  this.automaticPadding, this.title, this.backgroundDrawable, bindable, this.titleStyle,
					  this.topBarActions);
		  }
		  catch(final InvalidConfigurationException e)
		  {
			  // If construction fails, the unbound instance is returned instead of propagating the
			  // error.
			  Logger.warn(TAG, "Failed to create new navigation style with bindable; returning self", e);
			  return this;
		  }
	  }
  }
	
	// PRIVATE CACHE -------------------------------------------------------------------------------
  private final boolean menuVisible;
  private final boolean topBarVisible;
  private final boolean topBarOverlay;
  private final boolean automaticPadding;
	private final Drawable backgroundDrawable;
  private final String title;
  private final String boundTitle;
  private final TitleStyle titleStyle;
  private final List<NavigationItem> topBarActions;
}
