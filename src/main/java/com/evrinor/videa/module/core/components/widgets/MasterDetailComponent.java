/*
 * Builds a vertical column of child components from the "items" array; an item with an "action"
 * gets that action as its SELECT listener. On most device forms the column sits beside a detail
 * pane, and the first navigation action found among the items is run at once. A NavigationHandler,
 * wrapped around the action context on the first split build, catches navigation actions that name
 * only a screen. It swaps a ScreenFragment into the detail pane and remembers the selected screen
 * id in selectedKey. Lifecycle, state and search calls are passed on to each item's component, and
 * onDestroy removes the detail fragment and clears the view fields the handler checks.
 */
package com.evrinor.videa.module.core.components.widgets;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Pair;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.evrinor.support.DeviceFormHelper;
import com.evrinor.support.JsonUtils;
import com.evrinor.support.Logger;
import com.evrinor.async.UiThread;
import com.evrinor.ui.base.UiUtils;
import com.evrinor.ui.views.RippleFrameLayout;
import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.components.event.EventType;
import com.evrinor.videa.module.core.components.actions.Action;
import com.evrinor.videa.module.core.components.actions.ActionVisitor;
import com.evrinor.videa.module.core.components.actions.ForwardingActionVisitor;
import com.evrinor.videa.module.core.components.actions.NavigationAction;
import com.evrinor.videa.module.core.components.viewgroups.ContentStateLayout;
import com.evrinor.videa.module.core.databinding.Bindable;
import com.evrinor.videa.module.core.delegation.DelegateManager;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.evrinor.videa.module.core.fragments.ScreenFragment;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Widget that displays a column of master items next to a detail area.
 *
 * The top-level component JSON takes in a list of "items"; the "master" configuration of each entry
 * is created through {@link com.evrinor.videa.module.core.delegation.DelegateManager} and wrapped
 * as a {@link MasterItem}. An entry that also has an "action" is wrapped as an {@link ActionItem}.
 *
 * On device forms that show the detail area, the first master item carrying a
 * {@link com.evrinor.videa.module.core.components.actions.NavigationAction} is navigated to,
 * and navigation actions that target a screen of the current UIConfig replace the
 * {@link com.evrinor.videa.module.core.fragments.ScreenFragment} shown in the detail area.
 */
public final class MasterDetailComponent extends BaseComponent {
    /**
     * Keeps the order of the config's "items" array, and that order sets both the column layout
     * and which item wins in findFirstComponent. The list is filled once in the constructor.
     */
    private final List<MasterItem> items;
    /**
     * Flipped by getAndSet in buildView so the action context is wrapped in a NavigationHandler
     * only once, even when the view is built again.
     */
    private final AtomicBoolean initialized = new AtomicBoolean(false);

    /**
     * The ScreenFragment most recently swapped into the detail pane; onDestroy removes it from the
     * activity.
     */
    private Fragment detailFragment;
    /**
     * Null until a split layout is built and again after onDestroy; the handler reads null as a
     * destroyed view.
     */
    private FrameLayout detailContainer;
    /**
     * Screen id now shown in the detail pane. It is reset to null on each split build, so the
     * first navigation after a rebuild always swaps the fragment.
     */
    private String selectedKey;

    private static class MasterItem {
        private final BaseComponent component;

        /**
         * A RuntimeException from Gson or the delegate manager, such as one thrown when "master"
         * is not a JSON object, is rethrown as InvalidConfigurationException.
         */
        private MasterItem(@NonNull final JsonObject object, @NonNull final BaseComponent parent) throws InvalidConfigurationException {
            try {
                final DelegateManager delegateManager = DelegateManager.getInstance();
                this.component = delegateManager.createComponent(object.getAsJsonObject(MASTER_FIELD), parent);
            } catch(RuntimeException e) {
                throw new InvalidConfigurationException(e);
            }
        }

        @NonNull
        public final BaseComponent getComponent() {
            return this.component;
        }

        /**
         * Factory method to create the appropriate MasterItem subclass based on action's presence or
         * absence.
         */
        @NonNull
        public static MasterItem create(@NonNull final JsonObject object, @NonNull final BaseComponent parent) throws InvalidConfigurationException {
            // The "action" object decides the subclass. A RuntimeException from createAction is
            // not caught here; it reaches the constructor's catch, which wraps it.
            final JsonObject actionObject = JsonUtils.getObject(object, ACTION_FIELD);
            if(actionObject == null) {
                return new MasterItem(object, parent);
            } else {
                return new ActionItem(object, parent, DelegateManager.getInstance().createAction(actionObject));
            }
        }
    }

    private static final class ActionItem extends MasterItem {
        private final Action action;

        private ActionItem(@NonNull final JsonObject object, @NonNull final BaseComponent parent, @NonNull final Action action) throws InvalidConfigurationException {
            super(object, parent);

            try {
                this.action = action;
            } catch(RuntimeException e) {
                throw new InvalidConfigurationException(e);
            }
        }

        @NonNull
        public final Action getAction() {
            return this.action;
        }
    }

    /**
     * Items are required. If "items" is absent, getAsJsonArray returns null and size() throws,
     * which surfaces as InvalidConfigurationException. Example: two entries, the second with an
     * "action", give [MasterItem, ActionItem].
     */
    public MasterDetailComponent(@NonNull final JsonObject object, @NonNull final BaseComponent parent) throws InvalidConfigurationException {
        super(object, parent);
        try {
            final JsonArray itemArray = object.getAsJsonArray(ITEMS_FIELD);
            this.items = new ArrayList<>(itemArray.size());
            for(JsonElement itemElement : itemArray) {
                this.items.add(MasterItem.create(itemElement.getAsJsonObject(), this));
            }
        } catch(RuntimeException e) {
            throw new InvalidConfigurationException(e);
        }
    }

    /**
     * Visibility goes to this component first, then to each item's component in list order.
     */
    @Override
    public final void setActive(boolean isVisible) {
        super.setActive(isVisible);
        for(MasterItem item : this.items) {
            item.getComponent().setActive(isVisible);
        }
    }

    /**
     * Each item is told that this component changed, with the same flag.
     */
    @Override
    protected final void onStateChanged(boolean isHidden) {
        super.onStateChanged(isHidden);
        for(MasterItem item : this.items) {
            item.getComponent().onParentStateChanged(this, isHidden);
        }
    }

    /**
     * The changed child is passed on as given, so items also learn of changes that did not start
     * here.
     */
    @Override
    public final void onParentStateChanged(@NonNull BaseComponent child, boolean isHidden) {
        super.onParentStateChanged(child, isHidden);
        for(MasterItem item : this.items) {
            item.getComponent().onParentStateChanged(child, isHidden);
        }
    }

    /**
     * Everything lands in the caller's results set: this component's own matches first, then each
     * item's subtree in order.
     */
    @Override
    public final <T extends Action> Set<Pair<BaseComponent, T>> collectComponents(@NonNull final Class<T> actionClass, @NonNull final Set<Pair<BaseComponent, T>> results) {
        super.collectComponents(actionClass, results);
        for(MasterItem item : this.items) {
            item.getComponent().collectComponents(actionClass, results);
        }
        return results;
    }

    /**
     * A match on this component wins; otherwise the first item in list order whose subtree has
     * one; null when none does.
     */
    @Override
    public final <T extends Action> Pair<BaseComponent, T> findFirstComponent(@NonNull final Class<T> actionClass) {
        Pair<BaseComponent, T> pairResult = super.findFirstComponent(actionClass);
        if(pairResult == null) {
            for(MasterItem item : this.items) {
                pairResult = item.getComponent().findFirstComponent(actionClass);
                if(pairResult != null) {
                    break;
                }
            }
        }
        return pairResult;
    }

    /**
     * Items are not searched here. They are queued on traversalQueue, and only when this node did
     * not match, so the caller's walk reaches them later.
     */
    @Override
    protected final BaseComponent findComponentNode(@NonNull final String componentId, @NonNull final LinkedList<BaseComponent> traversalQueue, @NonNull final Set<BaseComponent> blacklist) {
        BaseComponent result = super.findComponentNode(componentId, traversalQueue, blacklist);
        if(result == null) {
            for(MasterItem item : this.items) {
                traversalQueue.add(item.getComponent());
            }
        }

        return result;
    }

    @SuppressLint("SwitchIntDef")
    @Override
    protected final void buildView(@NonNull final Context context, @NonNull final ContentStateLayout contentStateLayout, @NonNull final Bindable bindable) {
        Pair<BaseComponent, NavigationAction> navAction = null;
        // Device form values 0, 3, 4 and 5 get only the master column. Any other value builds the
        // split layout with the detail pane.
        switch(DeviceFormHelper.getDeviceForm()) {
            // on these device forms only the master items are shown
            case 0:
            case 3:
            case 4:
            case 5:
                contentStateLayout.setContentView(buildLayout(context, bindable));
                break;
            default:
                // On later builds the existing handler stays in place, so handlers are never
                // nested around each other.
                if (!this.initialized.getAndSet(true)) {
                    // if not yet initialized, we add our handler visitor to listen for navigation actions
                    setActionContext(new MasterDetailComponent.NavigationHandler(getActionContext()));
                }

                final LinearLayout container = new LinearLayout(context);
                container.setOrientation(LinearLayout.HORIZONTAL);

                // A fresh container with a generated id on each build, because
                // FragmentTransaction.replace finds the container by that id.
                this.detailContainer = new FrameLayout(context);
                this.selectedKey = null;
                this.detailContainer.setId(View.generateViewId());
                // Zero widths with weights 2 (detail) and 1 (master) split the width in thirds.
                // Example: 900 px gives 300 px master and 600 px detail.
                LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                detailParams.weight = 2f;
                this.detailContainer.setLayoutParams(detailParams);

                final View masterLayout = buildLayout(context, bindable);
                LinearLayout.LayoutParams masterParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                masterParams.weight = 1f;
                masterLayout.setLayoutParams(masterParams);

                // add to parent
                container.addView(masterLayout);
                container.addView(this.detailContainer);

                // Takes the first item in list order whose subtree has a NavigationAction.
                for(MasterItem item : this.items) {
                    navAction = item.getComponent().findFirstComponent(NavigationAction.class);
                    if(navAction != null) {
                        break;
                    }
                }

                if(navAction != null) {
                    final Pair<BaseComponent, NavigationAction> navPair = navAction;
                    final Activity activity = UiUtils.getActivity(context);
                    // navigate to the first screen
                    if(activity != null) {
                        // Execution goes through getActionContext(), which on this path is the
                        // NavigationHandler installed above, so the first screen is shown in the
                        // detail pane.
                        postToMain(new Runnable() {
                            @Override
                            public void run() {
                                navPair.second.execute(getActionContext(), activity, navPair.first, new ValueCallback<Boolean>() {
                                    @Override
                                    public void onReceiveValue(Boolean value) {
                                        handleResult(value);
                                    }

                                    public void handleResult(Boolean successful) {
                                        // Null or false both count as failure, and failure is only
                                        // logged.
                                        if(successful == null || !successful) {
                                            Logger.error(tag, "Failed to navigate to first screen!");
                                        }
                                    }
                                });
                            }
                        });
                    } else {
                        Logger.error(tag, "Failed to navigate to first screen; activity could not be inferred!");
                    }
                } else {
                    Logger.error(tag, "Could not find a component with a navigation action on it; could not navigate to first screen!");
                }

                contentStateLayout.setContentView(container);
                break;
        }
    }

    @Override
    protected final boolean isFilledFromStyle() {
        return true;
    }

    @NonNull
    private View buildLayout(@NonNull final Context context, @NonNull final Bindable bindable) {
        final LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);

        // ask sub-components to create their own views
        for(final MasterItem item : this.items) {
            final BaseComponent component = item.getComponent();

            component.refreshActive();
            final BaseComponent.ComponentSize size = component.getSize();

            if(item instanceof ActionItem) {
                // if we have an action, then send a SELECT event to the wrapped component
                // pass the action that we are injecting so it can handle it if it wants
                component.addListener(EventType.SELECT, ((ActionItem) item).getAction());
            }

            // Goes on the ripple wrapper when there is one; otherwise on the component's own view.
            // Inside the wrapper the component gets FrameLayout params of the same size.
            LinearLayout.LayoutParams componentParams = new LinearLayout.LayoutParams(size.getWidth(context), size.getHeight(context));
            if(item instanceof ActionItem && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // if the component is wrapping an action with it, make it selectable
                final RippleFrameLayout rippleFrameLayout = new RippleFrameLayout(context);
                final View componentView = component.createView(context, bindable, new FrameLayout.LayoutParams(
                    size.getWidth(context),
                    size.getHeight(context)
                ));
                rippleFrameLayout.addView(componentView);
                rippleFrameLayout.setLayoutParams(componentParams);
                container.addView(rippleFrameLayout);
            } else {
                container.addView(component.createView(context, bindable, componentParams));
            }
        }

        // When a child holds focus, every item is told about that child with true, the same call
        // the state-change paths use.
        final BaseComponent focusedChild = getFocusedChild();
        if(focusedChild != null) {
            for(final MasterItem item : items) {
                item.getComponent().onParentStateChanged(focusedChild, true);
            }
        }

        return container;
    }

    @Override
    public final void onDestroy(@NonNull Context context) {
        super.onDestroy(context);

        for(MasterItem item : this.items) {
            item.getComponent().onDestroy(context);
        }

        // remove fragment from activity
        if(this.detailFragment != null && this.detailContainer != null) {
            try {
                final AppCompatActivity bindingActivity = (AppCompatActivity) UiUtils.getActivity(this.detailContainer);
                final FragmentManager manager = bindingActivity.getSupportFragmentManager();
                final FragmentTransaction transaction = manager.beginTransaction();
                transaction.remove(this.detailFragment);
                transaction.commit();
            } catch (Exception e) {
                Logger.warn(tag, "Failed to remove master detail fragment; may cause a memory leak", e);
            }
        }
        // Cleared even when removal failed, so a navigation still queued finds no container and
        // reports failure.
        this.detailFragment = null;
        this.detailContainer = null;
    }

    /**
     * Passes every action on to the wrapped visitor except navigation to a screen of the current
     * UIConfig.
     */
    private final class NavigationHandler extends ForwardingActionVisitor {
        private NavigationHandler(@NonNull final ActionVisitor visitor) {
            super(visitor, true);
        }

        @Override
        protected void visit(@NonNull final Context context, @Nullable final BaseComponent childComponent, @NonNull final NavigationAction action, @Nullable final ValueCallback<Boolean> callback) {
            final String screenId = action.getScreenId();
            // Example: screenId "home" with a null configId takes the detail path. A null screenId
            // or any configId is handed to the wrapped visitor unchanged.
            if(screenId == null || action.getConfigId() != null) {
                // a configId means the action may switch to another UIConfig, so the normal navigation handles it
                Logger.debug(tag, "Provided action appears to do UIConfig swapping; delegating to normal navigation method.");
                super.visit(context, childComponent, action, callback);
            } else {
                // the screen is in the current UIConfig, so it is shown in the detail container
                UiThread.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if(MasterDetailComponent.this.detailContainer == null) {
                            Logger.error(tag, "Could not react to navigation action; view has been destroyed!");
                            notifyResult(callback, false);
                        } else if(MasterDetailComponent.this.selectedKey != null && MasterDetailComponent.this.selectedKey.equals(screenId)) {
                            Logger.debug(tag, "Detected click on same master item; doing nothing");
                            notifyResult(callback, true);
                        } else {
                            // swap the new screen into the detail FrameLayout
                            final Activity activity = UiUtils.getActivity(MasterDetailComponent.this.detailContainer);
                            if(activity == null) {
                                Logger.error(tag, "Failed to extract activity from view; cannot replace master detail fragment");
                                notifyResult(callback, false);
                            } else {
                                try {
                                    final AppCompatActivity bindingActivity = (AppCompatActivity) activity;
                                    final FragmentManager manager = bindingActivity.getSupportFragmentManager();
                                    final FragmentTransaction transaction = manager.beginTransaction();
                                    // The new screen binds against the selecting child's bindable,
                                    // or against null when no child is given.
                                    MasterDetailComponent.this.detailFragment = ScreenFragment.newInstance(screenId, null, (childComponent != null ? childComponent.getBindable() : null));
                                    transaction.replace(MasterDetailComponent.this.detailContainer.getId(), MasterDetailComponent.this.detailFragment);
                                    transaction.commit();
                                } catch (Exception e) {
                                    Logger.warn(tag, "Failed to replace master detail fragment", e);
                                    notifyResult(callback, false);
                                    // Returning here leaves selectedKey unchanged, so selecting
                                    // the same screen again tries a new swap.
                                    return;
                                }

                                // Set only after commit returned without throwing.
                                MasterDetailComponent.this.selectedKey = screenId;
                                notifyResult(callback, true);
                            }
                        }
                    }
                });
            }
        }

        private void notifyResult(@Nullable final ValueCallback<Boolean> callback, final boolean success) {
            // A callback is optional, so results are sent only when one was given.
            if(callback != null) {
                callback.onReceiveValue(success);
            }
        }
    }

    /**
     * JSON keys read by the constructors: the items array, and in each entry its component and
     * optional action.
     */
    private static final String ITEMS_FIELD = "items";
    private static final String MASTER_FIELD = "master";
    private static final String ACTION_FIELD = "action";
}
