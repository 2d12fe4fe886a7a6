/*
 * Shows a container's item components as a vertical list grouped under letter headers, with a
 * tappable '#' and A to Z index bar on the right. onRenderLayout builds the view tree with the
 * progress bar showing and the list and index bar hidden. populateLayout then sorts the items off
 * the main thread with LetterComparator and builds a QuickScrollAdapter from them. Back on the
 * main thread it installs the adapter and its index bar, and taps on the bar reach
 * SyncedRecyclerView.jumpToPosition. Item rows share a HeightTracker, so each row grows to the
 * tallest height measured so far, and releaseAdapter, called from clearLayout and onDestroy,
 * detaches and disposes the adapter.
 */
package com.evrinor.videa.module.core.components.containers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evrinor.support.JsonUtils;
import com.evrinor.support.Logger;
import com.evrinor.support.Utils;
import com.evrinor.async.UiThread;
import com.evrinor.ui.base.UiUtils;
import com.evrinor.ui.views.colorable.ColorableProgressBar;
import com.evrinor.ui.views.typefaces.FontTextView;
import com.evrinor.ui.views.typefaces.HeightScalableFontTextView;
import com.evrinor.videa.module.core.background.FocusClipFrame;
import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.components.viewgroups.ContentStateLayout;
import com.evrinor.videa.module.core.components.widgets.LabelComponent;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.databinding.Bindable;
import com.evrinor.videa.module.core.databinding.DataBinder;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AlphabeticalGridContainer extends ItemContainer
{
  /**
   * Binding expression whose bound value's first character picks each item's group; braces are
   * stripped before it is bound.
   */
  private final String groupByField;
  /**
   * Optional style for both the letter headers and the index letters; null means the built-in
   * defaults are used.
   */
  private final LabelComponent.LabelStyle headerStyle;

  private SyncedRecyclerView recyclerView;
  private ColorableProgressBar progressBar;
  private FrameLayout quickScrollContainer;
  /**
   * Assigned only on the main thread once populateLayout's background work finishes; it is null
   * before then and after releaseAdapter.
   */
  private QuickScrollAdapter quickScrollAdapter;

  /**
   * Reads groupBy.value, which is required and must be non-empty, and the optional headerStyle.
   * Any RuntimeException from a missing groupBy object, a missing value key or a wrong JSON type
   * is rethrown as InvalidConfigurationException, so a bad config fails construction instead of
   * rendering.
   */
  public AlphabeticalGridContainer(final JsonObject data, final BaseComponent parent) throws InvalidConfigurationException
  {
    super(data, parent);
    try
    {
      final JsonObject value = data.getAsJsonObject("groupBy");
      this.groupByField = value.get("value").getAsString();
      if(TextUtils.isEmpty(this.groupByField))
      {
        throw new InvalidConfigurationException("value must be a valid binding field");
      }

      final JsonObject headerStyle = JsonUtils.getObject(data, "headerStyle");
      this.headerStyle = (headerStyle != null) ? new LabelComponent.LabelStyle(headerStyle) {} : null;
    }
    catch(final RuntimeException e)
    {
      throw new InvalidConfigurationException(e);
    }
  }

  /**
   * Returns true only when data has a layout object whose type is exactly AlphabeticalSortedGrid;
   * a missing layout or type gives false.
   */
  public static boolean isAlphabeticalSortedGrid(final JsonObject data)
  {
    final JsonObject layoutObject = JsonUtils.getObject(data, "layout");
    final String layoutType = (layoutObject != null) ? JsonUtils.getString(layoutObject, "type") : null;
    return ("AlphabeticalSortedGrid".equals(layoutType));
  }

  @Override
  protected final void onRenderLayout(final Context context, final ContentStateLayout target, final Bindable bindable)
  {
    final RelativeLayout layout = new RelativeLayout(context);

    this.quickScrollContainer = new FrameLayout(context);
    final RelativeLayout.LayoutParams quickScrollContainerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
        RelativeLayout.LayoutParams.MATCH_PARENT);
    quickScrollContainerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    this.quickScrollContainer.setLayoutParams(quickScrollContainerLayoutParams);
    // Kept invisible, like the list, until populateLayout has an adapter; the progress bar shows
    // in the meantime.
    this.quickScrollContainer.setVisibility(View.INVISIBLE);
    // The index bar needs its id before the list's layout params are built, because the list's
    // LEFT_OF rule refers to that id.
    this.quickScrollContainer.setId(View.generateViewId());


    this.progressBar = new ColorableProgressBar(context);
    this.progressBar.setColor(ConfigManager.getInstance().getCurrentConfig().getAccentColor(context));
    final RelativeLayout.LayoutParams progressBarLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
        RelativeLayout.LayoutParams.WRAP_CONTENT);
    progressBarLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    this.progressBar.setLayoutParams(progressBarLayoutParams);


    this.recyclerView = new SyncedRecyclerView(context);
    final RelativeLayout.LayoutParams recyclerViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
        RelativeLayout.LayoutParams.MATCH_PARENT);
    recyclerViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    recyclerViewLayoutParams.addRule(RelativeLayout.LEFT_OF, this.quickScrollContainer.getId());
    this.recyclerView.setLayoutParams(recyclerViewLayoutParams);
    this.recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
    // Nested scrolling is turned off so that an enclosing scroller does the scrolling;
    // SyncedRecyclerView routes jumps to that ancestor.
    this.recyclerView.setNestedScrollingEnabled(false);
    this.recyclerView.setHasFixedSize(false);
    this.recyclerView.setVerticalScrollBarEnabled(true);
    this.recyclerView.setVisibility(View.INVISIBLE);

    // When an ancestor FocusClipFrame scrolls, the index bar is shifted down by the same scrollY,
    // so it stays level with the visible area instead of scrolling away.
    this.recyclerView.setScrollListener(new NestedScrollView.OnScrollChangeListener()
    {
      @Override
      public void onScrollChange(final NestedScrollView view, final int scrollX, final int scrollY, final int oldDx, final int oldDy)
      {
        quickScrollContainer.setTranslationY(scrollY);
      }
    });


    // Children draw in the order they are added, so the index bar sits above the list wherever the
    // two overlap.
    layout.addView(this.progressBar);
    layout.addView(this.recyclerView);
    layout.addView(this.quickScrollContainer);

    target.setContentView(layout);
  }

  @Override
  public void onDestroy(final Context context)
  {
    // Must run before the fields are nulled, because releaseAdapter detaches the adapter through
    // recyclerView.
    this.releaseAdapter();

    this.recyclerView = null;
    this.progressBar = null;
    this.quickScrollContainer = null;

    super.onDestroy(context);
  }

  /**
   * Detaches the adapter from the list first, then clears it. Clearing marks it disposed, drops
   * its entries and destroys the component of every item holder it created. A second call does
   * nothing, since both null checks then fail.
   */
  private void releaseAdapter()
  {
    if(this.recyclerView != null)
    {
      this.recyclerView.setAdapter(null);
    }

    if(this.quickScrollAdapter != null)
    {
      this.quickScrollAdapter.clear();
      this.quickScrollAdapter = null;
    }
  }

  /**
   * Returns the adapter's components in sorted order, or null while no adapter is installed, for
   * example before the background sort finishes.
   */
  @Override
  protected final List<BaseComponent> nextInstanceId()
  {
    return ((this.quickScrollAdapter == null) ? null : this.quickScrollAdapter.getItems());
  }

  /**
   * Copying and sorting pairs and building every entry happen on a background thread; only the
   * view changes are posted to the main thread. The caller's pairs list itself is not reordered.
   */
  @Override
  protected final void populateLayout(final ContentStateLayout target, final Bindable bindable, final List<Pair<BaseComponent, Bindable>> pairs)
  {
    UiThread.runInBackground(new Runnable()
    {
      @Override
      public void run()
      {
        final ArrayList<Pair<BaseComponent, Bindable>> sortedItems = new ArrayList<>(pairs);
        Collections.sort(sortedItems, new LetterComparator(groupByField));
        final QuickScrollAdapter adapter = new QuickScrollAdapter(sortedItems, groupByField, headerStyle);

        UiThread.postToMain(new Runnable()
        {
          @Override
          public void run()
          {
            // onDestroy may have nulled these fields while the sort ran; in that case the built
            // adapter is dropped without being used.
            if((recyclerView == null) || (progressBar == null) || (quickScrollContainer == null))
            {
              return;
            }

            quickScrollContainer.addView(adapter.createQuickScrollView(recyclerView), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            recyclerView.setVisibility(View.VISIBLE);
            quickScrollContainer.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            // The field is assigned here, on the main thread, in the same statement that installs
            // the adapter.
            recyclerView.setAdapter(quickScrollAdapter = adapter);
          }
        });
      }
    });
  }

  /**
   * Releases the adapter but leaves the view fields set, unlike onDestroy.
   */
  @Override
  protected final void clearLayout(final ContentStateLayout target)
  {
    this.releaseAdapter();
  }

  /**
   * Row for one letter header: a full-width frame holding a single label. With no header style,
   * the label uses the config's text color at size 24.
   */
  private static final class HeaderViewHolder extends RecyclerView.ViewHolder
  {
    private final FontTextView label;

    public HeaderViewHolder(final Context context, final LabelComponent.LabelStyle headerStyle)
    {
      super(new FrameLayout(context));
      this.itemView.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

      final FrameLayout container = (FrameLayout)this.itemView;

      this.label = new FontTextView(context);
      container.addView(this.label, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

      if(headerStyle != null)
      {
        headerStyle.applyTo(this.label);
        headerStyle.applyViewStyle((View)this.label);
      }
      else
      {
        this.label.setTextColor(ConfigManager.getInstance().getCurrentConfig().getTextColor(context));
        this.label.setTextSize(24f);
      }
    }

    /**
     * Shows the group character, which is '#' for the non-letter group.
     */
    public final void bind(final Character character)
    {
      this.label.setText(character.toString());
    }
  }

  /**
   * Row for one item component. Its frame reports its measured height to the shared HeightTracker.
   * As a listener, it takes the tracker's maximum as its minimum height, so rows only grow to
   * match the tallest row seen so far.
   */
  private static final class ItemViewHolder extends RecyclerView.ViewHolder implements HeightListener
  {
    private final MeasuredFrameLayout container;
    private Pair<BaseComponent, Bindable> item;


    public ItemViewHolder(final Context context, final HeightTracker sharedTracker)
    {
      super(new MeasuredFrameLayout(context, sharedTracker));
      this.container = (MeasuredFrameLayout)this.itemView;
      this.container.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Creates the component's view, sized by the component's own ComponentSize, and adds it to the
     * frame. bind adds without removing anything, so earlier content is cleared by unbind, which
     * onViewRecycled calls.
     */
    public final void bind(final Pair<BaseComponent, Bindable> item)
    {
      this.item = item;

      final BaseComponent.ComponentSize itemSize = this.item.first.getSize();
      final View view = this.item.first.createView(this.container.getContext(), this.item.second,
          new FrameLayout.LayoutParams(itemSize.getWidth(this.container.getContext()), itemSize.getHeight(this.container.getContext())));
      this.container.addView(view);
    }

    /**
     * Destroys the bound component and empties the frame; a second call with no item bound does
     * nothing.
     */
    public final void unbind()
    {
      if(this.item != null)
      {
        this.item.first.onDestroy(this.container.getContext());
        this.container.removeAllViews();
        this.item = null;
      }
    }

    @Override
    public final void onHeightChanged(final int newHeight)
    {
      this.container.onHeightChanged(newHeight);
    }

    @SuppressLint("ViewConstructor")
    private static final class MeasuredFrameLayout extends FrameLayout implements HeightListener
    {
      private final HeightTracker heightTracker;

      public MeasuredFrameLayout(final Context context, final HeightTracker tracker)
      {
        super(context);
        this.heightTracker = tracker;
      }

      /**
       * After the normal measure, a positive height is reported to the tracker, which notifies
       * every listener when it is a new maximum. The height also becomes this frame's minimum, so
       * later measures cannot return less. A height of 0 is ignored, so unmeasured content does
       * not count.
       */
      @Override
      protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
      {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int viewHeight = this.getMeasuredHeight();
        if(viewHeight > 0)
        {
          this.heightTracker.updateHeight(viewHeight);
          this.setMinimumHeight(viewHeight);
        }
      }

      @Override
      public final void onHeightChanged(final int newHeight)
      {
        this.setMinimumHeight(newHeight);
      }
    }
  }


  /**
   * Orders items by the first character of their bound value. Null or empty values count as '#',
   * and any value whose uppercased first character falls outside A to Z sorts before every letter
   * value. Letter values sort by the whole string, ignoring case.
   */
  private static final class LetterComparator implements Comparator<Pair<BaseComponent, Bindable>>
  {
    private final String fieldName;

    private LetterComparator(final String field)
    {
      this.fieldName = DataBinder.stripBraces(field);
    }

    @Override
    public int compare(final Pair<BaseComponent, Bindable> o1, final Pair<BaseComponent, Bindable> o2)
    {
      return this.compareByField(o1, o2);
    }

    /**
     * Example: for the values "beta", "9lives", null and "Alpha", null becomes "#". "#" and
     * "9lives" are both non-letters and compare by their first characters, '#' before '9'. The
     * result is null, "9lives", "Alpha", "beta".
     */
    public final int compareByField(final Pair<BaseComponent, Bindable> o1, final Pair<BaseComponent, Bindable> o2)
    {
      String v1 = o1.second.bindValue(this.fieldName);
      String v2 = o2.second.bindValue(this.fieldName);
      // Null or empty values sort as "#", into the non-letter group.
      v1 = TextUtils.isEmpty(v1) ? "#" : v1;
      v2 = TextUtils.isEmpty(v2) ? "#" : v2;

      if(v1.equals(v2))
      {
        return 0;
      }
      else
      {
        // Only the first character decides the group; uppercasing puts 'a' and 'A' in the same
        // group.
        final char l1 = Character.toUpperCase(v1.charAt(0));
        final char l2 = Character.toUpperCase(v2.charAt(0));

        final boolean firstIsNone = isNonLetter(l1);
        final boolean secondIsNone = isNonLetter(l2);

        if(firstIsNone && secondIsNone)
        {
          // If both values start with non-letters, order by their first characters
          return l1 - l2;
        }
        else if(firstIsNone)
        {
          // If the first value is a non-letter, put it first
          return -1;
        }
        else if(secondIsNone)
        {
          // If the second value is a non-letter, put it first
          return 1;
        }
        else
        {
          // Both values are letters, so alphabetical default will work
          return v1.compareToIgnoreCase(v2);
        }
      }
    }

    /**
     * Accented and other non-ASCII letters count as non-letters here, since only A to Z pass.
     */
    private static boolean isNonLetter(final char l)
    {
      return (l < 'A' || l > 'Z');
    }
  }


  /**
   * Backs the list with a flat sequence of header and item entries, and builds the index bar.
   * hasEntry and letterIndex have one slot per index symbol: slot 0 is '#' and slots 1 to 26 are A
   * to Z. A letter maps to its slot by subtracting '@', the character just before 'A'.
   */
  private static final class QuickScrollAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
  {
    // '#' plus the letters A to Z
    private static final int TOTAL_INDEXES = 27;
    private static final int NONLETTER_SYMBOL_INDEX = 0;
    private static final char NONLETTER_SYMBOL = '#';
    private static final int TYPE_LETTER = 0;
    private static final int TYPE_ITEM = 1;
    private static final float MINIMUM_LETTER_TEXT_SIZE = 8f;
    private static final float MAXIMUM_LETTER_TEXT_SIZE = 14f;
    private static final float DISABLED_LETTER_ALPHA = 0.5f;

    private final String tag;
    /**
     * Set by clear; once set, onBindViewHolder binds nothing, so no component views are created
     * after the components were destroyed.
     */
    private final AtomicBoolean disposed;
    /**
     * Components in sorted order, kept apart from entries, so getItems still returns them after
     * clear empties entries.
     */
    private final List<BaseComponent> items;
    private final List<IndexEntry> entries;
    private final boolean[] hasEntry;
    private final int[] letterIndex;
    private final HeightTracker heightTracker;
    /**
     * Every item holder ever created, so clear can unbind each one and detach it from the tracker
     * even when it is off screen.
     */
    private final Set<ItemViewHolder> holders;
    private final LabelComponent.LabelStyle headerStyle;
    /**
     * True when there are no items or when building the entries threw; the index bar is then a
     * bare View.
     */
    private boolean empty;

    private QuickScrollAdapter(final ArrayList<Pair<BaseComponent, Bindable>> itemComponents, final String groupByField,
        final LabelComponent.LabelStyle headerStyle)
    {
      this.tag = Logger.getTag(this);
      this.disposed = new AtomicBoolean(false);
      this.empty = false;

      this.heightTracker = new HeightTracker();
      this.holders = new HashSet<>();

      final int size = itemComponents.size();

      this.items = new ArrayList<>(itemComponents.size());
      for(final Pair<BaseComponent, Bindable> itemComponent : itemComponents)
      {
        this.items.add(itemComponent.first);
      }

      // The capacity covers every item plus at most 27 headers.
      this.entries = new ArrayList<>(size + TOTAL_INDEXES);
      this.hasEntry = new boolean[TOTAL_INDEXES];
      this.letterIndex = new int[TOTAL_INDEXES];
      this.headerStyle = headerStyle;

      final String stripped = DataBinder.stripBraces(groupByField);

      if(itemComponents.size() == 0)
      {
        this.empty = true;
      }
      else
      {
        try
        {
          // Headers are added only when the first letter changes, so this relies on the list being
          // sorted by LetterComparator. That keeps each letter's items together under a single
          // header. A null or empty bound value is grouped under '#', as the comparator sorts it.
          char currentLetter = firstLetter(itemComponents.get(0).second.bindValue(stripped));
          this.entries.add(new IndexEntry(TYPE_LETTER, currentLetter));
          this.entries.add(new IndexEntry(TYPE_ITEM, itemComponents.get(0)));
          // Example: the sorted values null, "apple", "Avocado", "banana" give header '#', item,
          // header 'A', item, item, header 'B', item, at positions 0 to 6.
          for(int i = 1; i < itemComponents.size(); i++)
          {
            final char newLetter = firstLetter(itemComponents.get(i).second.bindValue(stripped));
            if(currentLetter != newLetter)
            {
              currentLetter = newLetter;
              this.entries.add(new IndexEntry(TYPE_LETTER, currentLetter));
            }
            this.entries.add(new IndexEntry(TYPE_ITEM, itemComponents.get(i)));
          }
        }
        catch(final Exception e)
        {
          Logger.error(this.tag, "Failed to generate required data for quickscroll", e);
          this.empty = true;
        }
      }

      if(!this.empty)
      {
        // Maintain list of which letters have appeared
        for(int i = 0; i < this.entries.size(); i++)
        {
          final IndexEntry entry = this.entries.get(i);
          if(entry.type == TYPE_LETTER)
          {
            // Each header records its own position. In the example, hasEntry is set for '#', A and
            // B, with letterIndex A = 2 and B = 5. A '#' header always comes first when present,
            // since non-letters sort first and all map to '#', so its position is stored as 0.
            int index = (int)((Character)entry.value);
            if(index == '#' || index > 'Z' || index < 'A')
            {
              this.hasEntry[NONLETTER_SYMBOL_INDEX] = true;
              this.letterIndex[NONLETTER_SYMBOL_INDEX] = 0;
            }
            else
            {
              index -= '@';
              this.hasEntry[index] = true;
              this.letterIndex[index] = i;
            }
          }
        }


        // Letters without entries take the position of the closest preceding letter
        int recent = 0;
        // A slot that is still 0 counts as unset. In the example, C to Z all become 5, but those
        // positions are never used because their hasEntry stays false. An A header at position 0
        // also reads as 0 and just leaves recent at 0.
        for(int i = 1; i < this.letterIndex.length; i++)
        {
          if(this.letterIndex[i] == 0)
          {
            this.letterIndex[i] = recent;
          }
          else
          {
            recent = this.letterIndex[i];
          }
        }
      }
    }

    /**
     * Maps a bound value to its group symbol the same way LetterComparator treats it. A null or
     * empty value, or a first character outside A to Z after uppercasing, becomes '#'.
     */
    private static char firstLetter(final String value)
    {
      return TextUtils.isEmpty(value) ? NONLETTER_SYMBOL : normalizeLetter(value.charAt(0));
    }

    private static char normalizeLetter(final char c)
    {
      final char upper = Character.toUpperCase(c);
      return (upper < 'A' || upper > 'Z') ? '#' : upper;
    }

    /**
     * Marks the adapter disposed before emptying entries and notifying, so the list sees zero
     * entries and any later bind is skipped. It then unbinds each holder, which destroys its
     * component, and removes the holder from the tracker.
     */
    public final void clear()
    {
      this.disposed.set(true);
      this.entries.clear();
      this.notifyDataSetChanged();

      for(final ItemViewHolder holder : this.holders)
      {
        holder.unbind();
        this.heightTracker.removeListener(holder);
      }
      this.holders.clear();
    }

    @Override
    public final int getItemCount()
    {
      return this.entries.size();
    }

    /**
     * Returns a Character for a header or a Pair of component and Bindable for an item.
     */
    public final Object getEntry(final int position)
    {
      return this.entries.get(position).value;
    }

    public final List<BaseComponent> getItems()
    {
      return this.items;
    }

    @Override
    public final int getItemViewType(final int position)
    {
      return this.entries.get(position).type;
    }

    /**
     * Builds the index bar: '#' followed by A to Z, each taking an equal share of the height. A
     * touch anywhere on the column is converted to a letter by its position and forwarded as a
     * click on that letter's view.
     */
    public final View createQuickScrollView(final SyncedRecyclerView recyclerView)
    {
      final Context context = recyclerView.getContext();
      final View container;

      if(this.empty)
      {
        container = new View(context);
      }
      else
      {
        // parentScrollView is read at measure time, so the cap follows whichever ancestor the list
        // found when it was attached.
        final FrameLayout frame = new FrameLayout(context)
        {
          @Override
          protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
          {
            if(recyclerView.parentScrollView == null)
            {
              super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else
            {
              // Inside a scrolling parent the height is capped to the visible content height
              super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(UiUtils.getContentHeight(context), MeasureSpec.AT_MOST));
            }
          }
        };
        container = frame;

        final LinearLayout list = new LinearLayout(context);
        list.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
        list.setOrientation(LinearLayout.VERTICAL);
        list.setGravity(Gravity.CENTER);
        final int padding = Utils.dpToPx(context, 4f);
        list.setPadding(padding, 0, padding, 0);

        // The child index comes from dividing the touch y by one letter's height plus its vertical
        // margins, taking all letters as equally tall. Example: with 27 letters 20 px tall and no
        // margins, a touch at y = 130 gives index 6, the letter F, since 0 is '#' and 1 is A.
        list.setOnTouchListener(new View.OnTouchListener()
        {
          @Override
          public boolean onTouch(final View v, final MotionEvent event)
          {
            final int childCount = list.getChildCount();
            final View firstChild = (childCount > 0) ? list.getChildAt(0) : null;
            if(firstChild == null)
            {
              Logger.warn(QuickScrollAdapter.this.tag, "Could not forward click event; child list is empty");
              return false;
            }

            final int childHeight = firstChild.getHeight();
            if(childHeight == 0)
            {
              Logger.warn(QuickScrollAdapter.this.tag, "Could not forward click event; could not determine valid child height");
              return false;
            }

            final ViewGroup.LayoutParams params = firstChild.getLayoutParams();
            final int margins = (params instanceof ViewGroup.MarginLayoutParams) ? ((ViewGroup.MarginLayoutParams)params).topMargin
                + ((ViewGroup.MarginLayoutParams)params).bottomMargin : 0;
            final int totalHeight = childHeight + margins;

            final float offset = event.getY();
            final int index = (int)(offset / totalHeight);

            if(index < 0 || index >= childCount)
            {
              // The touch lies outside the letter list, so ignore it
              Logger.warn(QuickScrollAdapter.this.tag, "Could not forward click event; could not determine valid child index (found " + index + ")");
              return false;
            }

            final View target = list.getChildAt(index);
            // Letters without entries have no click listener, so for them this call does nothing,
            // yet the touch is still consumed.
            target.callOnClick();

            return true;
          }
        });

        // '#' uses slot 0; A to Z use slots 1 to 26 via the letter minus 'A' plus 1.
        list.addView(this.createLetterView(NONLETTER_SYMBOL, this.hasEntry[NONLETTER_SYMBOL_INDEX],
            this.letterIndex[NONLETTER_SYMBOL_INDEX], recyclerView));

        for(char letter = 'A'; letter <= 'Z'; letter++)
        {
          list.addView(this.createLetterView(letter, this.hasEntry[letter - 'A' + 1], this.letterIndex[letter - 'A' + 1], recyclerView));
        }

        frame.addView(list);
      }

      return container;
    }

    /**
     * With height 0 and weight 1, the 27 letters split the column evenly. The text size scales to
     * fit between 8 and either the header style's size or 14.
     */
    private View createLetterView(final char letter, final boolean hasCorrespondingEntry,
        final int positionIndex, final SyncedRecyclerView recyclerView)
    {
      final HeightScalableFontTextView letterTextView = new HeightScalableFontTextView(recyclerView.getContext());
      letterTextView.setText(Character.toString(letter));

      final LinearLayout.LayoutParams letterViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 0);
      letterViewLayoutParams.weight = 1f;
      letterViewLayoutParams.gravity = Gravity.CENTER;
      letterTextView.setLayoutParams(letterViewLayoutParams);

      if(this.headerStyle != null)
      {
        this.headerStyle.applyTo(letterTextView);
        letterTextView.setTextSizeRange(MINIMUM_LETTER_TEXT_SIZE, this.headerStyle.getSize());
      }
      else
      {
        letterTextView.setTextSizeRange(MINIMUM_LETTER_TEXT_SIZE, MAXIMUM_LETTER_TEXT_SIZE);
      }

      // Letters with no header are shown at half alpha and get no click listener.
      if(hasCorrespondingEntry)
      {
        letterTextView.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(final View v)
          {
            // positionIndex is the adapter position of this letter's header, captured when the bar
            // was built.
            recyclerView.jumpToPosition(positionIndex);
          }
        });
      }
      else
      {
        letterTextView.setAlpha(DISABLED_LETTER_ALPHA);
      }

      return letterTextView;
    }

    /**
     * Item holders are registered with the height tracker and given its current maximum straight
     * away, so a new row starts at the tallest height already seen. They are also recorded in
     * holders for clear.
     */
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
    {
      final RecyclerView.ViewHolder viewHolder;

      switch(viewType)
      {
        case TYPE_LETTER:
        {
          viewHolder = new HeaderViewHolder(parent.getContext(), this.headerStyle);
          break;
        }

        case TYPE_ITEM:
        {
          final ItemViewHolder holder = new ItemViewHolder(parent.getContext(), this.heightTracker);
          viewHolder = holder;
          this.heightTracker.addListener(holder, true);
          this.holders.add(holder);
          break;
        }

        default:
        {
          // Entries only ever use TYPE_LETTER or TYPE_ITEM, so any other type is rejected.
          throw new RuntimeException("Unhandled view holder type: " + viewType);
        }
      }

      return viewHolder;
    }

    @Override
    public final void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position)
    {
      // After clear, binding is skipped, so no component views are created for a disposed adapter.
      if(!this.disposed.get())
      {
        switch(holder.getItemViewType())
        {
          case TYPE_LETTER:
          {
            ((HeaderViewHolder)holder).bind((Character)this.getEntry(position));
            break;
          }

          case TYPE_ITEM:
          {
            ((ItemViewHolder)holder).bind((Pair<BaseComponent, Bindable>)this.getEntry(position));
            break;
          }

          default:
          {
            throw new RuntimeException("Unhandled view holder type: " + holder.getItemViewType());
          }
        }
      }
    }

    @Override
    public final void onViewRecycled(final RecyclerView.ViewHolder holder)
    {
      // Headers hold no component, so only item rows need unbinding, which destroys the component
      // before the holder is reused.
      switch(holder.getItemViewType())
      {
        case TYPE_LETTER:
        {
          break;
        }

        case TYPE_ITEM:
        {
          ((ItemViewHolder)holder).unbind();
          break;
        }

        default:
        {
          throw new RuntimeException("Unhandled view holder type: " + holder.getItemViewType());
        }
      }
    }

    /**
     * One list position: type TYPE_LETTER with a Character value, or type TYPE_ITEM with a Pair
     * value.
     */
    private static final class IndexEntry
    {
      private final int type;
      private final Object value;

      private IndexEntry(final int t, final Object v)
      {
        this.type = t;
        this.value = v;
      }
    }
  }


  /**
   * Receives the new shared maximum row height.
   */
  public interface HeightListener
  {
    void onHeightChanged(int newHeight);
  }


  /**
   * Holds the largest positive height reported by any item row and pushes each increase to every
   * listener. The height only grows; a smaller or zero report returns false and notifies no one.
   */
  private static class HeightTracker
  {
    private int maxHeight = 0;
    private final List<HeightListener> listeners;

    private HeightTracker()
    {
      this.listeners = new LinkedList<>();
    }

    /**
     * Adding is guarded by the lock, but the optional immediate notification runs outside it, with
     * the maximum as of that moment.
     */
    private void addListener(final HeightListener l, final boolean notify)
    {
      synchronized(this.listeners)
      {
        this.listeners.add(l);
      }

      if(notify)
      {
        l.onHeightChanged(this.maxHeight);
      }
    }

    private boolean removeListener(final HeightListener newListener)
    {
      synchronized(this.listeners)
      {
        return this.listeners.remove(newListener);
      }
    }

    /**
     * Example: reports of 120, 80 and then 150 notify with 120, ignore 80, and then notify with
     * 150. The reporting frame is itself a listener, so it is told its own height as well.
     */
    private boolean updateHeight(final int newHeight)
    {
      synchronized(this.listeners)
      {
        if(newHeight != 0 && maxHeight < newHeight)
        {
          this.maxHeight = newHeight;
          for(final HeightListener listener : this.listeners)
          {
            listener.onHeightChanged(this.maxHeight);
          }
          return true;
        }
        return false;
      }
    }
  }


  /**
   * RecyclerView that finds its outermost FocusClipFrame ancestor when attached and forwards a
   * scroll listener to it. It routes index jumps either to that ancestor or to its own layout
   * manager.
   */
  private static final class SyncedRecyclerView extends RecyclerView
  {
    private FocusClipFrame parentScrollView;
    private NestedScrollView.OnScrollChangeListener scrollListener;
    private boolean scrollable;

    public SyncedRecyclerView(final Context context)
    {
      super(context);
    }

    @Override
    protected void onAttachedToWindow()
    {
      // The loop walks up to the root and overwrites scrollView at each match, so the last match,
      // the one nearest the root, is kept.
      super.onAttachedToWindow();

      // Use the outermost scrolling ancestor
      ViewParent parent = this;
      FocusClipFrame scrollView = null;
      while((parent = parent.getParent()) != null)
      {
        if(parent instanceof FocusClipFrame)
        {
          scrollView = (FocusClipFrame)parent;
        }
      }

      this.parentScrollView = scrollView;
      if(this.parentScrollView != null && this.scrollListener != null)
      {
        this.parentScrollView.addListener(this.scrollListener);
      }
    }

    @Override
    protected void onDetachedFromWindow()
    {
      super.onDetachedFromWindow();

      if(this.parentScrollView != null && this.scrollListener != null)
      {
        this.parentScrollView.removeListener(this.scrollListener);
      }
      // The listener is kept, so re-attaching registers it again with the ancestor found then.
      this.parentScrollView = null;
    }

    /**
     * Can be called before attach; the listener is then stored and registered in
     * onAttachedToWindow. Any listener already registered with the ancestor is removed first.
     */
    private void setScrollListener(final NestedScrollView.OnScrollChangeListener listener)
    {
      if(this.scrollListener != null && this.parentScrollView != null)
      {
        this.parentScrollView.removeListener(this.scrollListener);
      }

      this.scrollListener = listener;

      if(this.parentScrollView != null)
      {
        this.parentScrollView.addListener(this.scrollListener);
      }
    }

    @Override
    protected void onMeasure(final int widthSpec, final int heightSpec)
    {
      super.onMeasure(widthSpec, heightSpec);

      // Any height mode other than EXACTLY, such as AT_MOST or UNSPECIFIED, marks the list as
      // scrollable through its ancestor.
      this.scrollable = (MeasureSpec.getMode(heightSpec) != MeasureSpec.EXACTLY);
    }

    /**
     * With a scrolling ancestor and a height that was not fixed, the ancestor is scrolled to the
     * top of the child at that index. Otherwise the layout manager puts the position at the top
     * with zero offset, and scrollToPosition is used when no manager is set.
     */
    public final void jumpToPosition(final int position)
    {
      if(this.parentScrollView != null && this.scrollable)
      {
        this.parentScrollView.scrollTo(0, this.getChildAt(position).getTop());
      }
      else
      {
        final LinearLayoutManager lm = (LinearLayoutManager)this.getLayoutManager();

        if(lm != null)
        {
          lm.scrollToPositionWithOffset(position, 0);
        }
        else
        {
          this.scrollToPosition(position);
        }
      }
    }
  }
}
