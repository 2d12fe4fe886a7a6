package com.evrinor.ui.views.colorable;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.SparseArray;
import android.util.StateSet;

import java.util.ArrayList;

/**
 * An extension of {@link StateListDrawable} that allows a {@link PorterDuffColorFilter} color filter to be associated with each state.
 * <p>
 * This is particularly useful for defining states when only the color of this view is changing.
 * <p>
 * All of the standard StateListDrawable configurations are still supported.  In addition, a color filter can be associated to a state by
 * using {@link #addStateFilter(int[], Drawable, PorterDuffColorFilter)}. Passing a null {@link PorterDuffColorFilter} simply associates
 * that state with no color filter. A transparent color filter is associated, under the hoods, for the default color filter.
 * <p>
 * Apply the {@link TintedStateDrawable} anywhere a {@link Drawable} would normally be acceptable. The drawable will change based on
 * the appropriate listed states (in added order) and apply the appropriate color filter.
 */
public class TintedStateDrawable extends StateListDrawable
{
    //******************************************************************************************************************
    //Member Data
    //******************************************************************************************************************
    private final PorterDuffColorFilter defaultFilter;
    /**
     * The filter for the empty (wildcard) state set. It may be null, and a later wildcard entry
     * replaces it.
     */
    private PorterDuffColorFilter wildcardFilter = null;

    /**
     * Keyed by the index of the matching entry in stateSets, so each whole state set keeps its own
     * filter in added order.
     */
    private final SparseArray<PorterDuffColorFilter> stateFilters = new SparseArray<>();

    /**
     * The non-wildcard state sets in the order they were added.
     */
    private final ArrayList<int[]> stateSets = new ArrayList<>();

    //******************************************************************************************************************
    //Constructors
    //******************************************************************************************************************
    public TintedStateDrawable(Context context)
    {
        // Acts as a marker for "matched, no filter". onStateChange clears the filter when it finds
        // this instance, so its transparent color is never drawn.
        this.defaultFilter = new PorterDuffColorFilter(context.getResources().getColor(android.R.color.transparent), PorterDuff.Mode.SRC_ATOP);
    }

    //******************************************************************************************************************
    //Logic
    //******************************************************************************************************************
    @Override
    public void addState(int[] stateSet, Drawable drawable)
    {
        // Plain addState registers the states with no filter.
        this.addStateFilter(stateSet, drawable, null);
    }

    /**
     * Adds a new {@link Drawable} with the given <code>colorFilter</code> and the list of states
     * corresponding to the StateSet.  Be sure to place the most specific states first in your method calls.
     * <p>
     * The {@link Drawable} is (re)assigned any time the StateSet matches the current drawable state.
     * <p>
     * Pass an empty array to provide a default drawable.
     *
     * @param stateSet     the new set of states to match for this Drawable.
     * @param drawable     the Drawable to assign.
     * @param colorFilter  the color filter to apply (can be null for no color filter).
     */
    public void addStateFilter(int[] stateSet, Drawable drawable, PorterDuffColorFilter colorFilter)
    {
        if(StateSet.isWildCard(stateSet))
        {
            this.wildcardFilter = colorFilter;
        }
        else
        {
            // A null filter is stored as defaultFilter rather than null. The state set then still
            // counts as a match in findFilter and stops the search there.
            this.stateSets.add(stateSet);
            this.stateFilters.put(this.stateSets.size() - 1, (colorFilter != null ? colorFilter : this.defaultFilter));
        }

        super.addState(stateSet, drawable);
    }

    @Override
    protected boolean onStateChange(int[] states)
    {
        // The superclass picks the drawable first. Its return value is passed back unchanged.
        final boolean flag = super.onStateChange(states);

        final PorterDuffColorFilter filter = this.findFilter(states);

        // Apply the right color filter
        if((filter == null) || (filter == this.defaultFilter))
        {
            clearColorFilter();
        }
        else
        {
            setColorFilter(filter);
        }

        // Invalidates on every state change, even when the filter is the same.
        invalidateSelf();

        return flag;
    }

    /**
     * Invokes this class to find the correct filter to apply to this view.
     *
     * @param states  the state change array.
     *
     * @return the matching filter (if any).
     */
    private PorterDuffColorFilter findFilter(int[] states)
    {
        if(!StateSet.isWildCard(states))
        {
            // The first added state set that matches the current states wins, as for the drawable.
            for(int i = 0; i < this.stateSets.size(); i++)
            {
                if(StateSet.stateSetMatches(this.stateSets.get(i), states))
                {
                    return this.stateFilters.get(i);
                }
            }

            // no match
            return this.wildcardFilter;
        }

        // With no match, the wildcard filter applies. If it is null, onStateChange clears the
        // filter.
        return this.wildcardFilter;
    }
}
