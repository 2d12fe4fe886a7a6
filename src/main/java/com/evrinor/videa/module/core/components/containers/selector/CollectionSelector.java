/*
 * Combines a picker (an `AbstractSelector`) with an item container: the entry picked in the picker
 * becomes the data bound into the container's item source. The constructor builds a loader from
 * the `collection` definition and creates both child components from JSON, registering this object
 * as their listener. `buildView` lays out a spinner, a hidden error label and a hidden column
 * holding the picker above the item container, then runs the loader in the background. The picker
 * reports back through `onEntries` or `onError`, which switch the visible view, and each selection
 * replaces the container's source with a copy bound to the chosen entry. `refresh` repeats that
 * replacement, and `onDestroy` clears the view fields and cancels the picker's load.
 */
package com.evrinor.videa.module.core.components.containers.selector;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.evrinor.support.JsonUtils;
import com.evrinor.support.Logger;
import com.evrinor.support.Utils;
import com.evrinor.ui.views.colorable.ColorableProgressBar;
import com.evrinor.ui.views.typefaces.FontTextView;
import com.evrinor.videa.module.core.AppResources;
import com.evrinor.videa.module.core.CoreConfig;
import com.evrinor.videa.module.core.cms.models.BindableJson;
import com.evrinor.videa.module.core.cms.sources.AbstractCmsSource;
import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.components.actions.Action;
import com.evrinor.videa.module.core.components.containers.ItemContainer;
import com.evrinor.videa.module.core.components.containers.sources.ContainerSource;
import com.evrinor.videa.module.core.components.containers.sources.FieldFilter;
import com.evrinor.videa.module.core.components.viewgroups.ContentStateLayout;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.databinding.Bindable;
import com.evrinor.videa.module.core.databinding.DataBinder;
import com.evrinor.videa.module.core.delegation.DelegateManager;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public final class CollectionSelector extends BaseComponent implements ContainerSource.Refreshable, EntrySelectionListener, EntryLoadListener
{
    final private static String TAG = Logger.getTag(CollectionSelector.class);

    /**
     * Built once from the `collection` object; it is either a remote "link" loader or an inline
     * "data" loader.
     */
    private final AssetLoader collection;
    private final ItemContainer itemRenderer;
    private final AbstractSelector pickerRenderer;

    private ColorableProgressBar progressBar;
    private FontTextView errorText;
    private LinearLayout contentLayout;
    private View pickerView;

    /**
     * The last entry passed to `onEntrySelected`, compared by reference. It stays null until the
     * first selection, and `refresh` reuses it.
     */
    private Pair<String, Bindable> selectedEntry;

    /**
     * one strategy per collection mode, chosen once in createCollection; load may block, so it is
     * called from runOnMainThread.
     */
    private interface AssetLoader
    {
        void load(@NonNull final AbstractSelector destination, @NonNull final EntryLoadListener loadListener) throws InvalidConfigurationException;
    }

    public CollectionSelector(@NonNull final JsonObject definition, final BaseComponent parent) throws InvalidConfigurationException
    {
        super(definition, parent);

        try
        {
            // A missing `collection`, `itemRenderer` or `pickerRenderer` object leads to a
            // `RuntimeException`, for example in `getAsJsonObject` or the `ItemContainer` cast,
            // which the catch wraps as an `InvalidConfigurationException`.
            this.collection = this.createCollection(definition.getAsJsonObject("collection"));

            this.itemRenderer = (ItemContainer) DelegateManager.getInstance().createComponent(definition.getAsJsonObject("itemRenderer"), this);
            // Rendering starts disabled; the container only gets content once
            // `replaceItemRenderer` binds a selected entry.
            this.itemRenderer.setRenderEnabled(false);
            this.itemRenderer.setListener(this);

            this.pickerRenderer = DelegateManager.getInstance().createSelector(definition.getAsJsonObject("pickerRenderer"), this);
            this.pickerRenderer.setListener(CollectionSelector.this);
        }
        catch(RuntimeException e)
        {
            throw new InvalidConfigurationException(e);
        }
    }

    @Override
    public <T extends Action> Set<Pair<BaseComponent, T>> collectComponents(Class<T> actionClass, Set<Pair<BaseComponent, T>> renderers)
    {
        // Results are gathered in order: this component's own, then the picker's, then the item
        // container's, all into the same `renderers` set that is returned.
        super.collectComponents(actionClass, renderers);

        this.pickerRenderer.collectComponents(actionClass, renderers);
        this.itemRenderer.collectComponents(actionClass, renderers);

        return renderers;
    }

    @Override
    public final <T extends Action> Pair<BaseComponent, T> findFirstComponent(Class<T> actionClass)
    {
        // The first non-null result wins. A match on this component hides both children, and a
        // match in the picker hides one in the item container.
        @Nullable Pair<BaseComponent, T> entry = super.findFirstComponent(actionClass);

        if(entry == null)
        {
            entry = this.pickerRenderer.findFirstComponent(actionClass);

            if(entry == null)
            {
                entry = this.itemRenderer.findFirstComponent(actionClass);
            }
        }

        return entry;
    }

    @Override
    protected final BaseComponent findComponentNode(@NonNull final String requestUri, @NonNull final LinkedList<BaseComponent> stack, @NonNull final Set<BaseComponent> set)
    {
        // When nothing is found here, the children are appended to the caller's stack (item
        // container first, then picker), skipping any already in `set`. Null is still returned, so
        // the caller goes on to search them.
        final BaseComponent focusedChild = super.findComponentNode(requestUri, stack, set);

        if(focusedChild == null)
        {
            //fall back to searching the item renderer and then the picker renderer
            if(!set.contains(this.itemRenderer))
            {
                stack.add(this.itemRenderer);
            }

            if(!set.contains(this.pickerRenderer))
            {
                stack.add(this.pickerRenderer);
            }
        }

        return focusedChild;
    }

    @Override
    public final void setActive(final boolean activeStatus)
    {
        super.setActive(activeStatus);

        // Both children follow this component's active state; they get no separate activation.
        this.itemRenderer.setActive(activeStatus);
        this.pickerRenderer.setActive(activeStatus);
    }

    @Override
    protected final void onStateChanged(final boolean displayed)
    {
        super.onStateChanged(displayed);

        // the children are told about the change with this component as the ancestor, the same way
        // onParentStateChanged passes on a farther ancestor.
        this.itemRenderer.onParentStateChanged(this, displayed);
        this.pickerRenderer.onParentStateChanged(this, displayed);
    }

    @Override
    public final void onParentStateChanged(final BaseComponent ancestor, final boolean displayed)
    {
        super.onParentStateChanged(ancestor, displayed);

        // A farther ancestor's change is forwarded as is, so the children see the same ancestor
        // this component was given.
        this.itemRenderer.onParentStateChanged(ancestor, displayed);
        this.pickerRenderer.onParentStateChanged(ancestor, displayed);
    }

    @Override
    @SuppressLint("RtlHardcoded")
    protected final void buildView(final Context context, final ContentStateLayout stateLayout, final Bindable bindable)
    {
        // The children's active state is refreshed before their views are built.
        this.itemRenderer.refreshActive();
        this.pickerRenderer.refreshActive();

        //pass our focused child down to our renderers
        final BaseComponent focused = this.getFocusedChild();

        if(focused != null)
        {
            // The focused child is announced to both renderers as a displayed ancestor before
            // their views are created.
            this.itemRenderer.onParentStateChanged(focused, true);
            this.pickerRenderer.onParentStateChanged(focused, true);
        }

        //set up our main container
        final FrameLayout container = new FrameLayout(context);
        final ComponentSize size = this.getSize();
        final int width = size.getWidth(context);
        final int height = size.getHeight(context);
        container.setLayoutParams(new FrameLayout.LayoutParams(width, height));

        //set up our main content block
        final LinearLayout contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // The content column stays hidden until `onEntries` or `onEntrySelected` shows it; until
        // then only the progress bar is visible.
        contentLayout.setVisibility(View.GONE);
        container.addView(contentLayout);

        //set up our loading view
        final ColorableProgressBar progressBar = new ColorableProgressBar(context);
        final int p = Utils.dpToPx(context, 4f);
        progressBar.setPadding(p, p, p, p);
        final FrameLayout.LayoutParams lp3 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        lp3.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(lp3);

        progressBar.setColor(ConfigManager.getInstance().getCurrentConfig().getProgressColor(context));
        container.addView(progressBar);

        //set up our error view
        final FontTextView errorText = new FontTextView(context);
        final FrameLayout.LayoutParams lp4 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        lp4.gravity = Gravity.CENTER;
        errorText.setLayoutParams(lp4);
        errorText.setVisibility(View.GONE);
        this.applyErrorStyle(errorText);
        container.addView(errorText);

        //set up and attach our picker view
        final ComponentSize pickerSize = this.pickerRenderer.getSize();
        final int pickerWidth = pickerSize.getWidth(context);
        final int pickerHeight = pickerSize.getHeight(context);
        final LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(pickerWidth, pickerHeight);

        // Maps the picker's alignment of 0, 1 or 2 to left, centre or right gravity.
        // `AbstractSelector` only stores those three values, and for any other value the gravity
        // stays at the `LayoutParams` default.
        switch(this.pickerRenderer.getAlignment())
        {
            case 0:
            {
                lp1.gravity = Gravity.LEFT;
                break;
            }
            case 1:
            {
                lp1.gravity = Gravity.CENTER_HORIZONTAL;
                break;
            }
            case 2:
            {
                lp1.gravity = Gravity.RIGHT;
                break;
            }
            default:
            {
                Logger.warn(TAG, "Unhandled alignment for collection selector: " + this.pickerRenderer.getAlignment());
                break;
            }
        }

        final View selectorView = this.pickerRenderer.createView(context, bindable, lp1);
        contentLayout.addView(selectorView);

        //set up and attach our item renderer
        final ComponentSize innerSize = this.itemRenderer.getSize();
        final int innerWidth = innerSize.getWidth(context);
        final int innerHeight = innerSize.getHeight(context);
        final LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(innerWidth, innerHeight);
        lp2.gravity = Gravity.CENTER_HORIZONTAL;
        contentLayout.addView(this.itemRenderer.createView(context, bindable, lp2));

        //save our views for later use
        this.progressBar = progressBar;
        this.errorText = errorText;
        this.contentLayout = contentLayout;
        this.pickerView = selectorView;

        //fire up our loading!
        this.runInBackground(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Off the main thread because the link loader blocks inside `fetchAssets`
                    // until the request ends. Results come back through this object's `onEntries`
                    // and `onError`.
                    CollectionSelector.this.collection.load(CollectionSelector.this.pickerRenderer, CollectionSelector.this);
                }
                catch(final InvalidConfigurationException e)
                {
                    Logger.warn(TAG, "Failed to populate collection selector", e);

                    // A configuration failure, such as an unknown provider or a malformed `data`
                    // element, is shown through the same error view as a failed load.
                    CollectionSelector.this.postToMain(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            CollectionSelector.this.onError(e);
                        }
                    });
                }
            }
        });

        //update the container layout to have our container displayed as its main content
        stateLayout.setContentView(container);
    }

    @Override
    public final void onDestroy(final Context context)
    {
        super.onDestroy(context);

        // With the view fields cleared, any late `onEntries` or `onError` takes its logging branch
        // instead of touching discarded views.
        this.progressBar = null;
        this.errorText = null;
        this.contentLayout = null;
        this.pickerView = null;

        // Cancelling releases a background thread blocked in `fetchAssets` and stops results from
        // being delivered.
        this.pickerRenderer.cancel();

        this.itemRenderer.onDestroy(context);
    }


    @Override
    public final void onEntries(final List<Pair<String, Bindable>> entries)
    {
        Logger.info(TAG, "Loaded " + entries.size() + " selectable entries");

        if(this.pickerView != null)
        {
            //hide the picker if configured to do so and we have at most one item
            final boolean skipPicker = this.pickerRenderer.shouldHidePickerForSingleItem() && entries.size() <= 1;
            this.pickerView.setVisibility(skipPicker ? View.GONE : View.VISIBLE);

            //select the first item if the collection picker is hidden
            if(skipPicker && !entries.isEmpty())
            {
                // Selection happens before the visibility updates below; `onEntrySelected` itself
                // also makes the content visible.
                this.onEntrySelected(entries.get(0));
            }
        }

        // all three views are null after onDestroy until buildView runs again.
        if(this.progressBar != null && this.contentLayout != null && this.errorText != null)
        {
            this.progressBar.setVisibility(View.GONE);
            this.contentLayout.setVisibility(View.VISIBLE);
            this.errorText.setVisibility(View.GONE);
        }
        else
        {
            Logger.error(TAG, "Failed to set layout visibilities of the component layout on selector population");
        }
    }

    @Override
    @SuppressLint("SetTextI18n")
    public final void onError(final Throwable e)
    {
        Logger.warn(TAG, "Failed to load any selectable entries", e);

        if(this.progressBar != null && this.contentLayout != null && this.errorText != null)
        {
            this.progressBar.setVisibility(View.GONE);
            this.contentLayout.setVisibility(View.GONE);

            final CharSequence error = this.errorText.getContext().getResources().getText(AppResources.Strings.error_item_rendering_failed);
            // The exception message is appended only when `CoreConfig.analyticsEnabled` is set;
            // for example, the localised error text becomes "…: No assets returned from request".
            this.errorText.setText(error + (CoreConfig.analyticsEnabled ? ": " + e.getMessage() : ""));
            this.errorText.setVisibility(View.VISIBLE);
        }
        else
        {
            Logger.error(TAG, "Failed to set layout visibilities of the component layout on an error");
        }
    }

    @Override
    public final void onEntrySelected(final Pair<String, Bindable> entry)
    {
        // Compared by reference: the same `Pair` object is ignored, while a different `Pair` with
        // equal contents still triggers a replacement.
        if(this.selectedEntry == entry)
        {
            Logger.info(TAG, "Detected same entry selected, ignoring: " + entry.first + " :: " + entry.second);
            return;
        }

        this.selectedEntry = entry;
        Logger.info(TAG, "Detected change in selected entry: " + entry.first + " :: " + entry.second);

        if(this.errorText != null && this.contentLayout != null)
        {
            this.errorText.setVisibility(View.GONE);
            this.contentLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            Logger.error(TAG, "Failed to set layout visibilities of the component layout on selector population");
        }

        // runs even if the views were cleared by onDestroy.
        this.replaceItemRenderer(this.selectedEntry);
    }

    /**
     * Gives the item container a copy of its current `ContainerSource` with the entry's bindable
     * as data. It returns false, after logging, when the container has no source or the
     * replacement throws an `InvalidConfigurationException`.
     */
    private boolean replaceItemRenderer(final Pair<String, Bindable> newRenderer)
    {
        try
        {
            final ContainerSource source = this.itemRenderer.getItemCollection();

            if(source == null)
            {
                throw new InvalidConfigurationException("the container does not currently have a registered item renderer; cannot copy");
            }

            //swap out the renderers
            this.itemRenderer.replaceItemRenderer(source.copy(), newRenderer.second);

            return true;
        }
        catch(final InvalidConfigurationException e)
        {
            Logger.warn(TAG, "Failed to replace item renderer within container", e);

            return false;
        }
    }

    private AssetLoader createCollection(@NonNull final JsonObject collectionDefinition) throws InvalidConfigurationException
    {
        try
        {
            final JsonObject filterDefinition = JsonUtils.getObject(collectionDefinition, "filter");
            // The filter is built once and shared by every `load` call of the returned loader.
            final FieldFilter filter = (filterDefinition != null ? new FieldFilter(filterDefinition) : null);

            // When both `link` and `data` are present, `link` wins. When neither is present,
            // control reaches the final throw.
            if(collectionDefinition.has("link"))
            {
                return new AssetLoader()
                {
                    @Override
                    public void load(@NonNull final AbstractSelector destination, @NonNull final EntryLoadListener loadListener) throws InvalidConfigurationException
                    {
                        try
                        {
                            // The provider lookup and the binding of `link` and `collectionPath`
                            // happen on each `load`, so they use this component's bindable as it
                            // is at load time.
                            final String providerKey = collectionDefinition.get("provider").getAsString();
                            final AbstractCmsSource provider = ConfigManager.getInstance().getCmsProvider(providerKey);

                            if (provider == null)
                            {
                                throw new InvalidConfigurationException("Could not find configured cms provider: " + providerKey);
                            }

                            final DataBinder binder = new DataBinder.Builder().withComponent(CollectionSelector.this).withContext(CollectionSelector.this.getBindable()).build();

                            final String rawRequestUri = collectionDefinition.get("link").getAsString();
                            final String rawRequestPath = JsonUtils.getString(collectionDefinition, "collectionPath");
                            final String requestUri = binder.resolve(rawRequestUri);
                            // `collectionPath` is optional and passes through to `fetchAssets` as
                            // null when absent.
                            final String requestPath = (rawRequestPath != null ? binder.resolve(rawRequestPath) : null);

                            destination.fetchAssets(requestUri, provider, requestPath, filter, loadListener);
                        }
                        catch (RuntimeException e)
                        {
                            throw new InvalidConfigurationException(e);
                        }
                    }
                };
            }
            else if(collectionDefinition.has("data"))
            {
                return new AssetLoader()
                {
                    @Override
                    public void load(@NonNull final AbstractSelector destination, @NonNull final EntryLoadListener loadListener) throws InvalidConfigurationException
                    {
                        try
                        {
                            final JsonArray dataArray = collectionDefinition.getAsJsonArray("data");
                            final LinkedList<Bindable> bindables = new LinkedList<>();

                            for(final JsonElement e : dataArray)
                            {
                                // Every element of `data` must be a JSON object; otherwise
                                // `getAsJsonObject` throws and the error is rethrown as an
                                // `InvalidConfigurationException`.
                                bindables.add(new BindableJson(e.getAsJsonObject()));
                            }

                            if(filter != null)
                            {
                                // The return value of `filter` is not used here; the `bindables`
                                // list itself is what gets delivered.
                                filter.filter(destination, destination.getBindable(), bindables);
                            }

                            // Delivery is posted to the main thread; `deliverBindables` then posts
                            // `populate` and the listener callback once more.
                            CollectionSelector.this.postToMain(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    destination.deliverBindables(bindables, loadListener);
                                }
                            });
                        }
                        catch(final RuntimeException e)
                        {
                            throw new InvalidConfigurationException(e);
                        }
                    }
                };
            }
        }
        catch (RuntimeException e)
        {
            throw new InvalidConfigurationException(e);
        }

        throw new InvalidConfigurationException(TAG + " only supports LINK and DATA modes");
    }

    @Override
    public boolean refresh()
    {
        // Nothing can be refreshed before the first selection, so false is returned instead of
        // rebinding.
        if(this.selectedEntry == null)
        {
            Logger.error(TAG, "Failed to replace item renderer in nested container; last selector entry is null!");
            return false;
        }

        return this.replaceItemRenderer(this.selectedEntry);
    }
}
