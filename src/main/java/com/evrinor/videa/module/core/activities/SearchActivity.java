/*
 * Search screen that shows a centered prompt on a white background. When the current config has a
 * search config, it also shows a search widget in the toolbar that stays expanded. Queries reach
 * updateQuery either from the widget's submit listener or from ACTION_SEARCH intents in
 * handleIntent; they are trimmed there, and blank ones become null. performSearch then pushes the
 * configured search screen with the query bound and reports the search to the analytics tracker if
 * one is set. The close button clears the query and the field and reopens the keyboard.
 */
package com.evrinor.videa.module.core.activities;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.evrinor.support.DeviceFormHelper;
import com.evrinor.support.Logger;
import com.evrinor.ui.views.typefaces.FontTextView;
import com.evrinor.videa.module.core.AppResources;
import com.evrinor.videa.module.core.activities.screens.ToolbarScreenActivity;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.config.navigation.NavigationStyle;
import com.evrinor.videa.module.core.databinding.Bindable;
import com.evrinor.videa.module.core.listeners.CompositeEventProvider;
import com.evrinor.videa.module.core.screen.ScreenConfig;

/**
 * Shows a search prompt with a search widget. When a query is submitted, the screen given by
 * the current config's search config is pushed with the query bound using
 * {@link com.evrinor.videa.module.core.screen.ScreenConfig#bindSearchQuery(String)}.
 *
 * @deprecated
 */
@Deprecated
public final class SearchActivity extends ToolbarScreenActivity
{
	/* *********************************************************************************************
	 * INSTANCE MEMBERS
	 * ********************************************************************************************/
	
	private String currentQuery = null;
	
	/* *********************************************************************************************
	 * INITIALIZATION
	 * ********************************************************************************************/

	/* (non-Javadoc)
	 * @see com.evrinor.videa.module.core.activities.screens.ToolbarScreenActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// add a centered prompt text view behind the search widget
		FrameLayout contentView = (FrameLayout)this.findViewById(AppResources.Ids.main_root_view);
		FontTextView addedTextView = new FontTextView(this);
		addedTextView.setText(AppResources.Strings.search_initial_prompt);
		// setTextSize with a single argument uses scaled pixels, so 24 follows the user's font
		// size setting.
		addedTextView.setTextSize(24);
		addedTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
		// The accent color is read from the current config, so a current config must already be
		// loaded when this activity is created.
		addedTextView.setTextColor(ConfigManager.getInstance().getCurrentConfig().getAccentColor(this));
		
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams
		(
			FrameLayout.LayoutParams.WRAP_CONTENT,
			FrameLayout.LayoutParams.WRAP_CONTENT
		);
		layoutParams.gravity = Gravity.CENTER;
		addedTextView.setLayoutParams(layoutParams);
		
		contentView.addView(addedTextView);
		// Opaque white, set on the same root view that holds the prompt.
		contentView.setBackgroundColor(0xFFFFFFFF);
	}

	/* (non-Javadoc)
	 * @see com.evrinor.videa.module.core.activities.screens.ToolbarScreenActivity#setupToolbar2(android.support.v7.widget.Toolbar)
	 */
	@Override
	protected void setupToolbar2(Toolbar toolbar2)
	{
		super.setupToolbar2(toolbar2);

		ActionBar ab = this.getSupportActionBar();
		// The support action bar can be absent, so the up arrow is enabled only when one exists.
		if(ab != null){ab.setDisplayHomeAsUpEnabled(true);}
	}

	/* (non-Javadoc)
	 * @see com.evrinor.videa.module.core.activities.screens.ToolbarScreenActivity#setupActionBarTitleClick()
	 */
	@Override
	protected final NavigationStyle setupActionBarTitleClick()
	{
		// Always returns the default navigation style for this screen.
		return(NavigationStyle.DEFAULT);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPostCreate(android.os.Bundle)
	 */
	@SuppressLint("SwitchIntDef")
	@Override
	protected void onPostCreate(Bundle savedInstanceState) 
	{
		super.onPostCreate(savedInstanceState);
		
		// on some device forms, start with an empty query
		switch(DeviceFormHelper.getDeviceForm())
		{
			// Device forms 0 and 3 pass an empty string, which updateQuery turns into null, so no
			// search runs until the user submits one.
			case 0:
			case 3:
				this.updateQuery("");
				break;
			default:
				break;
		}
	}

	/* *********************************************************************************************
	 * INSTANCE METHODS
	 * ********************************************************************************************/

	/**
	 * {@inheritDoc}
	 * <p><i>We override this method to catch any {@link android.content.Intent#ACTION_SEARCH}
	 * search text that is delivered and perform the search.</i></p>
	 */
	@Override
	protected void handleIntent(Intent intent)
	{
		// Intents are ignored while the activity is finishing, and only ACTION_SEARCH intents are
		// handled. Other intents return without calling the base method.
		if(!this.isFinishing() && Intent.ACTION_SEARCH.equals(intent.getAction()))
		{
			// The query extra may be missing and give null, which updateQuery keeps as null, so
			// performSearch then does nothing.
			this.updateQuery(intent.getStringExtra(SearchManager.QUERY));
			this.performSearch();
		}
	}
	
	/**
	 * Adjust the current query with the value supplied.
	 * @param query  The query value to use.
	 */
	private synchronized void updateQuery(String query)
	{
		// Example: "  cats " is stored as "cats", while "   " and "" become null, and null stays
		// null. currentQuery is therefore either null or a trimmed non-blank string.
		if(query != null && query.trim().length() == 0)
		{
			this.currentQuery = null;
		}
		else
		{
			this.currentQuery = query == null ? null : query.trim();
		}
	}
	
	/* *********************************************************************************************
	 * OVERRIDDEN METHODS
	 * ********************************************************************************************/

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@SuppressLint("RtlHardcoded")
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// only show the search widget when search is configured
		if(ConfigManager.getInstance().getCurrentConfig().getSearchConfig() != null)
		{
			this.getMenuInflater().inflate(AppResources.Menus.menu_search, menu);

			MenuItem searchItem = menu.findItem(AppResources.Ids.search_widget);
			SearchManager searchManager = (SearchManager)this.getSystemService(Context.SEARCH_SERVICE);
			final SearchView searchView = (SearchView)MenuItemCompat.getActionView(searchItem);

			// Ties the widget to this activity's searchable info, so the system can deliver
			// submitted searches here as ACTION_SEARCH intents, which handleIntent picks up.
			searchView.setSearchableInfo(searchManager.getSearchableInfo(this.getComponentName()));

			// Turning iconification off both by default and right now keeps the text field open
			// instead of collapsing it to an icon. expandActionView below does the same for the
			// menu item.
			searchView.setIconifiedByDefault(false);
			searchView.setIconified(false);
			searchView.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.RIGHT));

			searchItem.expandActionView();

			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
			{
				@Override
				public boolean onQueryTextSubmit(String query)
				{
					SearchActivity.this.updateQuery(query);
					SearchActivity.this.performSearch();
					SearchActivity.this.hideKeyboard();

					// Returning true tells SearchView the submit was handled, so it does not also
					// fire its own search.
					return(true);
				}

				@Override
				public boolean onQueryTextChange(String newText)
				{
					// Returning false leaves text changes to SearchView's default handling.
					// Nothing is searched while the user types.
					return(false);
				}
			});

			// Both lookups use the support SearchView's internal view ids and expect those views
			// to be present.
			final View closeButton = searchView.findViewById(AppResources.Ids.search_close_btn);
			final EditText searchText = (EditText)searchView.findViewById(AppResources.Ids.search_src_text);

			closeButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// With the query null, performSearch returns without pushing a screen. The
					// field and the SearchView query are then cleared and the keyboard reopened
					// for new input.
					SearchActivity.this.updateQuery((String)null);
					SearchActivity.this.performSearch();
					searchText.setText("");
					searchView.setQuery("", false);
					SearchActivity.this.showKeyboard(searchText);
				}
			});
		}
		
		// Returns true even without a search config, so the options menu is still shown.
		return true;
	}
	
	/**
	 * Perform a search using the current query using the target screen specified by
	 * the current search config's screen id, <i>if there's a query to perform.</i>
	 */
	private void performSearch()
	{
		// TextUtils.isEmpty treats null and "" alike, though updateQuery already maps blank input
		// to null.
		if(!TextUtils.isEmpty(this.currentQuery))
		{
			Logger.debug(this.logTag, "Performing search: " + this.currentQuery);
			
			try
			{
				Bindable searchQuery = ScreenConfig.bindSearchQuery(this.currentQuery);

                // The search screen id is read from the current config each time a search runs,
                // not cached.
                this.pushScreen
                (
                    ConfigManager.getInstance().getCurrentConfig().getSearchConfig().getScreenId(),
                    true,
                    null,
                    searchQuery
                );

                CompositeEventProvider tracker = ConfigManager.getInstance().getCurrentConfig().getAnalyticsTracker();

                // Analytics is optional, and the search runs the same way without a tracker.
                if(tracker != null)
                {
                	tracker.onSearch(this, searchQuery);
                }
			}
			catch(Exception ex)
			{
				// Any failure while binding or pushing is logged and closes this activity,
				// including a null search config that raises a NullPointerException.
				Logger.warn(this.logTag, "Could not create search screen", ex);
				this.finish();
			}
		}
	}
}
