/*
 * Supplies a fixed MenuItem whose id is android.R.id.home, so code that branches on the item id
 * can be driven as if the home button were pressed. It keeps no fields, so every instance behaves
 * alike. Its getters return fixed values: null, 0 or false, except true for the visible and
 * enabled checks. The one void setter, setShowAsAction, does nothing.
 */
package com.evrinor.support;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

/**
 * An inert {@link MenuItem} standing for the home (up) item, for handing to
 * {@code onOptionsItemSelected} without a menu. Setters change nothing and return this item.
 */
public class HomeMenuItem implements MenuItem
{
    @Override
    public int getItemId()
    {
        // This is the only value that carries meaning: callers that compare getItemId() with
        // android.R.id.home take their home branch.
        return android.R.id.home;
    }

    @Override
    public int getGroupId()
    {
        return 0;
    }

    @Override
    public int getOrder()
    {
        return 0;
    }

    @Override
    public MenuItem setTitle(final CharSequence p_Title)
    {
        return this;
    }

    @Override
    public MenuItem setTitle(final int p_Title)
    {
        return this;
    }

    /**
     * No title is stored, so code that reads the title must cope with null.
     */
    @Override
    public CharSequence getTitle()
    {
        return null;
    }

    @Override
    public MenuItem setTitleCondensed(final CharSequence p_Title)
    {
        return this;
    }

    @Override
    public CharSequence getTitleCondensed()
    {
        return null;
    }

    @Override
    public MenuItem setIcon(final Drawable p_Icon)
    {
        return this;
    }

    @Override
    public MenuItem setIcon(final int p_IconRes)
    {
        return this;
    }

    @Override
    public Drawable getIcon()
    {
        return null;
    }

    @Override
    public MenuItem setIntent(final Intent p_Intent)
    {
        return this;
    }

    @Override
    public Intent getIntent()
    {
        return null;
    }

    @Override
    public MenuItem setShortcut(final char p_NumericChar, final char p_AlphaChar)
    {
        return this;
    }

    @Override
    public MenuItem setNumericShortcut(final char p_NumericChar)
    {
        return this;
    }

    /**
     * A zero char here means no numeric shortcut is set; the alphabetic shortcut below behaves the
     * same way.
     */
    @Override
    public char getNumericShortcut()
    {
        return 0;
    }

    @Override
    public MenuItem setAlphabeticShortcut(final char p_AlphaChar)
    {
        return this;
    }

    @Override
    public char getAlphabeticShortcut()
    {
        return 0;
    }

    @Override
    public MenuItem setCheckable(final boolean p_Checkable)
    {
        return this;
    }

    @Override
    public boolean isCheckable()
    {
        return false;
    }

    @Override
    public MenuItem setChecked(final boolean p_Checked)
    {
        return this;
    }

    @Override
    public boolean isChecked()
    {
        return false;
    }

    @Override
    public MenuItem setVisible(final boolean p_Visible)
    {
        return this;
    }

    /**
     * Reported as visible, and as enabled below, so handlers that skip hidden or disabled items
     * still act on this one.
     */
    @Override
    public boolean isVisible()
    {
        return true;
    }

    @Override
    public MenuItem setEnabled(final boolean p_Enabled)
    {
        return this;
    }

    @Override
    public boolean isEnabled()
    {
        return true;
    }

    @Override
    public boolean hasSubMenu()
    {
        return false;
    }

    /**
     * Returns null, which agrees with hasSubMenu() returning false.
     */
    @Override
    public SubMenu getSubMenu()
    {
        return null;
    }

    /**
     * The listener is not kept, so nothing will ever call it; callers must run their click
     * handling themselves.
     */
    @Override
    public MenuItem setOnMenuItemClickListener(final OnMenuItemClickListener p_Listener)
    {
        return this;
    }

    @Override
    public ContextMenu.ContextMenuInfo getMenuInfo()
    {
        return null;
    }

    /**
     * Unlike the other setters, this interface method returns void, so there is no item to chain.
     */
    @Override
    public void setShowAsAction(final int p_ActionEnum)
    {
    }

    @Override
    public MenuItem setShowAsActionFlags(final int p_ActionEnum)
    {
        return this;
    }

    @Override
    public MenuItem setActionView(final View p_View)
    {
        return this;
    }

    @Override
    public MenuItem setActionView(final int p_Resource)
    {
        return this;
    }

    @Override
    public View getActionView()
    {
        return null;
    }

    @Override
    public MenuItem setActionProvider(final ActionProvider p_ActionProvider)
    {
        return this;
    }

    @Override
    public ActionProvider getActionProvider()
    {
        return null;
    }

    /**
     * There is no action view, so both expanding and collapsing return false, meaning nothing
     * changed.
     */
    @Override
    public boolean expandActionView()
    {
        return false;
    }

    @Override
    public boolean collapseActionView()
    {
        return false;
    }

    @Override
    public boolean isActionViewExpanded()
    {
        return false;
    }

    /**
     * The expand listener is not kept either, which fits the missing action view above.
     */
    @Override
    public MenuItem setOnActionExpandListener(final OnActionExpandListener p_Listener)
    {
        return this;
    }
}
