/*
 * Builds a swipeable container from config: one main child component that can be dragged over up
 * to four trigger components placed at the left, right, top and bottom edges. The constructor
 * parses the main item and each optional trigger. buildView stacks the trigger holders under the
 * main view inside an EdgeSwipeLayout and wires the drag listener, which reveals holders during a
 * drag and runs a trigger's action when a drag settles on its edge. updateAllowedDirections
 * recomputes which edges are swipeable whenever bound conditions or child states change, through a
 * one-second Throttler. onDestroy detaches the listener, drops the views and releases both
 * bindings.
 */
package com.evrinor.videa.module.core.components.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.evrinor.support.JsonUtils;
import com.evrinor.support.Logger;
import com.evrinor.support.Utils;
import com.evrinor.async.Throttler;
import com.evrinor.async.UiThread;
import com.evrinor.holder.ValueHolder;
import com.evrinor.ui.views.EdgeSwipeLayout;
import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.components.BaseComponent.ComponentSize;
import com.evrinor.videa.module.core.components.actions.Action;
import com.evrinor.videa.module.core.components.statechange.StateChangeListener;
import com.evrinor.videa.module.core.components.statechange.StateChangeManager.BindingFactory;
import com.evrinor.videa.module.core.components.viewgroups.ContentStateLayout;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.databinding.Bindable;
import com.evrinor.videa.module.core.databinding.conditionalbinding.ConditionalBindingParserException;
import com.evrinor.videa.module.core.databinding.conditionalbinding.ConditionalExpression;
import com.evrinor.videa.module.core.delegation.DelegateManager;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A {@link BaseComponent} that consists of a primary item displayed horizontally or vertically across the screen, with the ability to swipe to reveal
 * current options available using the quick actions of 4 different components.
 */
public final class SwipeComponent extends BaseComponent {
    /**
     * The component dragged by the user; its view is the only one the drag listener agrees to
     * capture, and every lifecycle, lookup and state call is forwarded to it before the triggers.
     */
    @NonNull
    private final BaseComponent mainItem;
    /**
     * Null when the config has no "left" object; the same holds for the other three edge fields
     * below. Each non-null edge field also appears in triggers.
     */
    @Nullable
    private final SwipeTrigger leftTrigger;
    @Nullable
    private final SwipeTrigger rightTrigger;
    @Nullable
    private final SwipeTrigger topTrigger;
    @Nullable
    private final SwipeTrigger bottomTrigger;
    /**
     * The non-null edge triggers in the fixed order left, right, top, bottom. Loops that forward
     * state to the children use this list instead of the four fields, so an empty list means the
     * component is only its main item.
     */
    @NonNull
    private final List<SwipeTrigger> triggers;

    /* Views created in buildView(...), cleared again in onDestroy(...) */
    @Nullable
    private EdgeSwipeLayout swipeView;
    /**
     * Kept so shouldCaptureView can compare by identity against the dragged view.
     */
    @Nullable
    private View mainView;
    /**
     * Each edge field holds the full-size FrameLayout wrapper built in buildView, not the trigger
     * component's own view, so visibility changes apply to the whole holder.
     */
    @Nullable
    private View leftView;
    @Nullable
    private View rightView;
    @Nullable
    private View topView;
    @Nullable
    private View bottomView;

    // Handles evaluating when the swipe directions / thresholds should be changed due to a conditional change
    @NonNull
    private final ValueHolder<Long> bindingId;
    /**
     * Result of BindingFactory.create for the child-state listener; released and cleared in
     * onDestroy so a second destroy does not release it again.
     */
    @Nullable
    private BindingFactory.Binding bindingResult;

    /**
     * Single drag listener instance built once in the constructor and attached to each
     * EdgeSwipeLayout created by buildView.
     */
    @NonNull
    private final EdgeSwipeLayout.DragListener swipeListener;
    /**
     * Funnels condition and child-state notifications into calls of updateAllowedDirections,
     * configured with a one-second interval in the constructor.
     */
    @NonNull
    private final Throttler availabilityUpdater;
    /**
     * Passed to the state change manager together with the trigger conditions; any change to those
     * expressions schedules an availability update.
     */
    @NonNull
    private final StateChangeListener componentListener;

    /**
     * Constructs the component from the provided MDP config object.
     *
     * @param object the JSON object from the MDP
     * @param parent the parent of the component
     * @throws InvalidConfigurationException if the MDP provided is invalid
     */
    public SwipeComponent(@NonNull final JsonObject object,
                          @Nullable final BaseComponent parent) throws InvalidConfigurationException {
        super(object, parent);

        // The anonymous listeners created here read the trigger and view fields only through
        // SwipeComponent.this when their callbacks fire, so they may be built before those fields
        // are assigned further down the constructor.
        this.swipeListener = new EdgeSwipeLayout.DragListenerAdapter() {
            @Override
            public final boolean shouldCaptureView(@NonNull View view) {
                // Identity comparison: only the main item's view can be dragged; the trigger
                // holders underneath stay in place.
                return (view == SwipeComponent.this.mainView);
            }

            @Override
            public final void onEdgeSettled(@NonNull final EdgeSwipeLayout edgeLayout,
                                            @NonNull final View capturedView,
                                            final int edges) {

                // Edge codes map to triggers with the same numbers that updateAllowedDirections
                // passes to addSwipeDirection: 0 selects the right trigger, 1 the left, 2 the
                // bottom and 3 the top.
                final SwipeTrigger target;
                switch (edges) {
                    case 0: {
                        target = SwipeComponent.this.rightTrigger;
                        break;
                    }
                    case 1: {
                        target = SwipeComponent.this.leftTrigger;
                        break;
                    }
                    case 2: {
                        target = SwipeComponent.this.bottomTrigger;
                        break;
                    }
                    case 3: {
                        target = SwipeComponent.this.topTrigger;
                        break;
                    }
                    default: {
                        throw new IllegalArgumentException("Unhandled trigger direction: " + edges);
                    }
                }

                // A settled edge whose trigger was not configured is logged and ignored rather
                // than treated as an error.
                if (target == null) {
                    Logger.warn(SwipeComponent.this.tag, "No component defined for trigger direction: " + edges);
                    return;
                }

                // The context is captured here on the callback thread so the background runnable
                // does not have to reach back into the layout.
                final Context context = edgeLayout.getContext();

                // The action runs off the calling thread with this component's action context, the
                // layout's context, the trigger's own component as the source and a null final
                // argument.
                UiThread.runInBackground(new Runnable() {
                    @Override
                    public final void run() {
                        target.getAction().execute(SwipeComponent.this.getActionContext(), context, target.getComponent(), null);
                    }
                });
            }

            @Override
            public final void onEdgeDirectionChanged(@NonNull final EdgeSwipeLayout edgeLayout,
                                                     @NonNull final View dragView,
                                                     final int edge) {

                // Uses the same edge codes as onEdgeSettled; -1 hides every holder, while any
                // other code only makes the matching holder visible and leaves the rest as they
                // were.
                switch (edge) {
                    // The only branch that hides holders, so a holder revealed by an earlier drag
                    // stays visible until this code arrives.
                    case -1: {
                        if (SwipeComponent.this.leftView != null) {
                            SwipeComponent.this.leftView.setVisibility(View.INVISIBLE);
                        }
                        if (SwipeComponent.this.rightView != null) {
                            SwipeComponent.this.rightView.setVisibility(View.INVISIBLE);
                        }
                        if (SwipeComponent.this.topView != null) {
                            SwipeComponent.this.topView.setVisibility(View.INVISIBLE);
                        }
                        if (SwipeComponent.this.bottomView != null) {
                            SwipeComponent.this.bottomView.setVisibility(View.INVISIBLE);
                        }
                        break;
                    }
                    case 0: {
                        if (SwipeComponent.this.rightView != null) {
                            SwipeComponent.this.rightView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case 1: {
                        if (SwipeComponent.this.leftView != null) {
                            SwipeComponent.this.leftView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case 2: {
                        if (SwipeComponent.this.bottomView != null) {
                            SwipeComponent.this.bottomView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case 3: {
                        if (SwipeComponent.this.topView != null) {
                            SwipeComponent.this.topView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    default: {
                        throw new IllegalArgumentException("Unhandled capture direction: " + edge);
                    }
                }
            }
        };
        // Starts empty; holds the id returned by bindExpressions once buildView has bound the
        // trigger conditions, and is emptied by onDestroy.
        this.bindingId = new ValueHolder<>(null);
        // The throttled runnable runs on whatever thread the Throttler uses and blocks it until
        // updateAllowedDirections has finished on the main thread, because that method reads and
        // writes the view fields.
        this.availabilityUpdater = new Throttler(new Runnable() {

            // Created once per throttled runnable so every run reuses the same main-thread task.
            @NonNull
            private final Runnable updateRunnable = new Runnable() {
                @Override
                public final void run() {
                    SwipeComponent.this.updateAllowedDirections();
                }
            };

            @Override
            public final void run() {
                // With no triggers buildView never binds anything, so reaching this point is only
                // logged and nothing is recomputed.
                if (SwipeComponent.this.triggers.size() == 0) {
                    Logger.warn(SwipeComponent.this.tag,
                                "Received request to recalculate availabilities on a SwipeComponent that has no SwipComponents!");
                    return;
                }

                Logger.verbose(SwipeComponent.this.tag, "Request received for reevaluating SwipeComponent availabilities");
                try {
                    UiThread.runOnMainAndWait(this.updateRunnable);
                } catch (InterruptedException e) {
                    Logger.error(SwipeComponent.this.tag, "Interrupted while waiting for SwipeComponent availabilities to be calculated", e);
                }
            }
        }, 1L, TimeUnit.SECONDS);

        this.componentListener = new StateChangeListener() {
            @Override
            public void onStateChanged(StateChangeListener.StateType type, Object[] args) {
                // Condition changes reported by the state change manager use scheduleIfIdle, while
                // child state changes in buildView use requestRun; both end in the same runnable
                // above.
                SwipeComponent.this.availabilityUpdater.scheduleIfIdle();
            }
        };

        try {
            // A RuntimeException from any of the parsing below, such as a missing or wrongly typed
            // key, is rethrown as InvalidConfigurationException by the catch at the end.
            this.mainItem = DelegateManager.getInstance().createComponent(object.getAsJsonObject("mainItem"), this);

            // Each edge key is optional: an absent object leaves that trigger null, while a
            // present one must parse fully or the whole component fails.
            final JsonObject leftTriggerObj = JsonUtils.getObject(object, "left");
            this.leftTrigger = (leftTriggerObj != null ? new SwipeTrigger(leftTriggerObj, this) : null);

            final JsonObject rightTriggerObj = JsonUtils.getObject(object, "right");
            this.rightTrigger = (rightTriggerObj != null ? new SwipeTrigger(rightTriggerObj, this) : null);

            final JsonObject topTriggerObj = JsonUtils.getObject(object, "top");
            this.topTrigger = (topTriggerObj != null ? new SwipeTrigger(topTriggerObj, this) : null);

            final JsonObject bottomTriggerObj = JsonUtils.getObject(object, "bottom");
            this.bottomTrigger = (bottomTriggerObj != null ? new SwipeTrigger(bottomTriggerObj, this) : null);

            // Insertion order here decides the order children are searched in findFirstComponent
            // and the order of the runnables in updateAllowedDirections.
            this.triggers = new LinkedList<>();
            if (this.leftTrigger != null) {
                this.triggers.add(this.leftTrigger);
            }
            if (this.rightTrigger != null) {
                this.triggers.add(this.rightTrigger);
            }
            if (this.topTrigger != null) {
                this.triggers.add(this.topTrigger);
            }
            if (this.bottomTrigger != null) {
                this.triggers.add(this.bottomTrigger);
            }
        } catch (RuntimeException e) {
            throw new InvalidConfigurationException(e);
        }
    }

    @Override
    public final void setActive(final boolean active) {
        // Activity is pushed to the main item and to each trigger component, so hidden triggers
        // follow the same active state as the visible main item.
        super.setActive(active);

        this.mainItem.setActive(active);
        for (SwipeTrigger trigger : this.triggers) {
            trigger.getComponent().setActive(active);
        }
    }

    @Override
    protected final void onStateChanged(final boolean visible) {
        super.onStateChanged(visible);

        // This component passes itself as the changed child, unlike onParentStateChanged below,
        // which forwards the child it received.
        this.mainItem.onParentStateChanged(this, visible);
        for (SwipeTrigger trigger : this.triggers) {
            trigger.getComponent().onParentStateChanged(this, visible);
        }
    }

    //
    // onParentStateChanged(...)
    //

    /**
     * See {@link BaseComponent#onParentStateChanged(BaseComponent, boolean)}.
     *
     * @param child   the child that changed
     * @param visible the flag forwarded to all children
     */
    @Override
    public final void onParentStateChanged(@Nullable final BaseComponent child,
                                     final boolean visible) {
        super.onParentStateChanged(child, visible);

        // Sending the child event to all children
        this.mainItem.onParentStateChanged(child, visible);
        // Forwards the original child unchanged, so the notification reaches the whole subtree
        // with the same source.
        for (SwipeTrigger trigger : this.triggers) {
            trigger.getComponent().onParentStateChanged(child, visible);
        }
    }

    @SuppressWarnings("unchecked")
    @NonNull
    @Override
    public final <T extends Action> Set<Pair<BaseComponent, T>> collectComponents(@NonNull final Class<T> actionClass,
                                                                              @NonNull final Set<Pair<BaseComponent, T>> actions) {
        // All levels add to the same caller-supplied set, so the returned set is the argument
        // itself with this component's, the main item's and every trigger's matches added.
        super.collectComponents(actionClass, actions);

        this.mainItem.collectComponents(actionClass, actions);
        for (SwipeTrigger trigger : this.triggers) {
            trigger.getComponent().collectComponents(actionClass, actions);
        }
        return actions;
    }

    @Nullable
    @Override
    public final <T extends Action> Pair<BaseComponent, T> findFirstComponent(@NonNull final Class<T> actionClass) {
        // Search order is this component first, then the main item, then the triggers in list
        // order; the first non-null pair wins and later children are not asked.
        Pair<BaseComponent, T> result = super.findFirstComponent(actionClass);
        if (result == null) {
            result = this.mainItem.findFirstComponent(actionClass);
            if (result == null) {
                for (SwipeTrigger trigger : this.triggers) {
                    result = trigger.getComponent().findFirstComponent(actionClass);
                    if (result != null) {
                        break;
                    }
                }
            }
        }
        return result;
    }

    @Nullable
    @Override
    protected final BaseComponent findComponentNode(@NonNull final String id,
                                                @NonNull final LinkedList<BaseComponent> componentStack,
                                                @NonNull final Set<BaseComponent> skippedChildren) {
        // Children are not searched here; when this node does not match, the main item and each
        // trigger component are appended to componentStack so the caller can continue the
        // traversal with them.
        BaseComponent result = super.findComponentNode(id, componentStack, skippedChildren);
        if (result == null) {
            componentStack.add(this.mainItem);
            for (SwipeTrigger trigger : this.triggers) {
                componentStack.add(trigger.getComponent());
            }
        }
        return result;
    }

    @Override
    protected final boolean isFilledFromStyle() {
        return true;
    }

    @Override
    protected final boolean hasListeners() {
        return false;
    }

    @Override
    protected final void buildView(@NonNull final Context context,
                                   @NonNull final ContentStateLayout contentLayout,
                                   @NonNull final Bindable bindable) {

        // A fresh layout is created on each build; the edge view fields below are only assigned
        // for configured triggers, so unconfigured edges keep whatever value they already held.
        this.swipeView = new EdgeSwipeLayout(context);

        if (this.leftTrigger != null) {
            // The holder fills the whole swipe area while the trigger view inside it takes the
            // size the trigger component reports, pinned by gravity to its edge; here a left-edge
            // view of width w covers only the leftmost w pixels.
            ViewGroup.LayoutParams holderLayout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            FrameLayout holder = new FrameLayout(context);
            holder.setLayoutParams(holderLayout);

            final ComponentSize size = this.leftTrigger.getComponent().getSize();
            FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(size.getWidth(context), size.getHeight(context));
            layout.gravity = Gravity.LEFT;
            View v = this.leftTrigger.getComponent().createView(context, bindable, layout);
            holder.addView(v);

            // Holders start hidden and are shown only by onEdgeDirectionChanged once a drag toward
            // their edge begins.
            holder.setVisibility(View.INVISIBLE);
            this.leftView = holder;
            this.swipeView.addView(holder);
        }

        if (this.rightTrigger != null) {
            ViewGroup.LayoutParams holderLayout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            FrameLayout holder = new FrameLayout(context);
            holder.setLayoutParams(holderLayout);

            final ComponentSize size = this.rightTrigger.getComponent().getSize();
            FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(size.getWidth(context), size.getHeight(context));
            layout.gravity = Gravity.RIGHT;
            final View v = this.rightTrigger.getComponent().createView(context, bindable, layout);
            holder.addView(v);

            holder.setVisibility(View.INVISIBLE);
            this.rightView = holder;
            this.swipeView.addView(holder);
        }

        if (this.topTrigger != null) {
            ViewGroup.LayoutParams holderLayout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            FrameLayout holder = new FrameLayout(context);
            holder.setLayoutParams(holderLayout);

            final ComponentSize size = this.topTrigger.getComponent().getSize();
            FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(size.getWidth(context), size.getHeight(context));
            layout.gravity = Gravity.TOP;
            final View v = this.topTrigger.getComponent().createView(context, bindable, layout);
            holder.addView(v);

            holder.setVisibility(View.INVISIBLE);
            this.topView = holder;
            this.swipeView.addView(holder);
        }

        if (this.bottomTrigger != null) {
            ViewGroup.LayoutParams holderLayout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            FrameLayout holder = new FrameLayout(context);
            holder.setLayoutParams(holderLayout);

            final ComponentSize size = this.bottomTrigger.getComponent().getSize();
            FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(size.getWidth(context), size.getHeight(context));
            layout.gravity = Gravity.BOTTOM;
            final View v = this.bottomTrigger.getComponent().createView(context, bindable, layout);
            holder.addView(v);

            holder.setVisibility(View.INVISIBLE);
            this.bottomView = holder;
            this.swipeView.addView(holder);
        }

        // The main view is added after all holders so it is the last child, which places it above
        // them in the default ViewGroup drawing order and lets it cover them until dragged.
        ViewGroup.LayoutParams mainLayout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.mainView = this.mainItem.createView(context, bindable, mainLayout);
        this.swipeView.addView(this.mainView);

        // The listener is attached before the first updateAllowedDirections call so a drag that
        // starts after the directions are applied already has its callbacks in place.
        this.swipeView.setListener(this.swipeListener);
        // A fixed pair of values handed to the layout for every configuration; per-edge thresholds
        // from the config are applied separately by updateAllowedDirections.
        this.swipeView.setEdgeThreshold(2000.0f, 0.2f);
        // First computation of the allowed edges; its result reaches the view later, after the
        // background condition checks complete.
        updateAllowedDirections();

        // Bindings are only set up when there is at least one trigger, matching the early return
        // in the throttled runnable.
        if (this.triggers.size() > 0) {
            // Every kind of child change, whether state, child state or focused child, just asks
            // the throttler to recompute which edges are allowed.
            BaseComponent.ComponentStateListener listener = new BaseComponent.ComponentStateListener() {

                @Override
                public final void onStateChanged(@NonNull final BaseComponent component,
                                                 final boolean active) {
                    SwipeComponent.this.availabilityUpdater.requestRun();
                }

                @Override
                public final void onChildStateChanged(@NonNull final BaseComponent component,
                                                      @NonNull final BaseComponent child,
                                                      final boolean active) {
                    SwipeComponent.this.availabilityUpdater.requestRun();
                }

                @Override
                public final void onFocusedChildChanged(@NonNull final BaseComponent component,
                                                           @NonNull final BaseComponent child,
                                                           final boolean visible) {
                    SwipeComponent.this.availabilityUpdater.requestRun();
                }
            };

            // One condition per trigger, in triggers order, so the bound expressions match the
            // triggers that updateAllowedDirections evaluates.
            Collection<ConditionalExpression> conditions = new ArrayList<>(this.triggers.size());
            for (SwipeTrigger trigger : this.triggers) {
                conditions.add(trigger.getCondition());
            }

            // Setup the listconfig listener subscription
            this.bindingId.set(ConfigManager.getInstance().getStateChangeManager().bindExpressions(this.componentListener, conditions));

            // Setup the listener that will tell us when an item has changed state
            this.bindingResult = BindingFactory.create(this, listener, conditions);

            // Do an initial update
            this.availabilityUpdater.scheduleIfIdle();
        }

        // Assign the final view
        contentLayout.setContentView(this.swipeView);
    }

    /**
     * Works on the main thread: it reads swipeView, builds one condition runnable per trigger and
     * hands them to UiThread.runAllInBackground, whose completion runnable applies the collected
     * edges to the view. It returns before the conditions are evaluated.
     */
    private void updateAllowedDirections() {
        // After onDestroy the view is gone, so a throttled request arriving later stops here.
        if (this.swipeView == null) {
            Logger.warn(this.tag, "Failed to update allowed directions of Swipe View; view has been destroyed");
            return;
        }

        final Context context = this.swipeView.getContext();
        // Both arrays are sized for every configured trigger, but a slot is only written when that
        // trigger's condition passes. Passing triggers fill the front and any trailing slots keep
        // their defaults of 0 and null. For example, with left, right and top configured and only
        // top passing, directions is [3, 0, 0] and thresholds holds one threshold followed by two
        // nulls. Only the filled front is applied to the view.
        int[] directions = new int[this.triggers.size()];
        EdgeSwipeLayout.EdgeThreshold[] edgeThresholds = new EdgeSwipeLayout.EdgeThreshold[this.triggers.size()];

        // Shared by the background runnables as the next free slot; getAndIncrement gives each
        // passing trigger its own index, so the filled slots follow the order in which passing
        // triggers reach it, not necessarily left, right, top, bottom.
        final AtomicInteger counter = new AtomicInteger(0);
        // The four checks below run in the same order as triggers was filled, so i ends equal to
        // triggers.size() and every slot of this array is set.
        Runnable[] runnables = new Runnable[this.triggers.size()];
        final int[] fdirections = directions;
        final EdgeSwipeLayout.EdgeThreshold[] fedgeThresholds = edgeThresholds;
        int i = 0;

        if (this.leftTrigger != null) {
            runnables[i++] = new Runnable() {
                @Override
                public final void run() {
                    try {
                        // Left uses edge code 1, matching the left branch of onEdgeSettled and
                        // onEdgeDirectionChanged; a parse failure is logged and leaves this edge
                        // out of the result.
                        addSwipeDirection(context, counter, fdirections, fedgeThresholds, 1, SwipeComponent.this.leftTrigger);
                    } catch (ConditionalBindingParserException e) {
                        Logger.error(SwipeComponent.this.tag, "Failed to compute conditional binding result for BottomSwipeComponent", e);
                    }
                }
            };
        }
        if (this.rightTrigger != null) {
            runnables[i++] = new Runnable() {
                @Override
                public final void run() {
                    try {
                        // Right uses edge code 0.
                        addSwipeDirection(context, counter, fdirections, fedgeThresholds, 0, SwipeComponent.this.rightTrigger);
                    } catch (ConditionalBindingParserException e) {
                        Logger.error(SwipeComponent.this.tag, "Failed to compute conditional binding result for BottomSwipeComponent", e);
                    }
                }
            };
        }
        if (this.topTrigger != null) {
            runnables[i++] = new Runnable() {
                @Override
                public final void run() {
                    try {
                        // Top uses edge code 3.
                        addSwipeDirection(context, counter, fdirections, fedgeThresholds, 3, SwipeComponent.this.topTrigger);
                    } catch (ConditionalBindingParserException e) {
                        Logger.error(SwipeComponent.this.tag, "Failed to compute conditional binding result for TopSwipeComponent", e);
                    }
                }
            };
        }
        if (this.bottomTrigger != null) {
            runnables[i++] = new Runnable() {
                @Override
                public final void run() {
                    try {
                        // Bottom uses edge code 2.
                        addSwipeDirection(context, counter, fdirections, fedgeThresholds, 2, SwipeComponent.this.bottomTrigger);
                    } catch (ConditionalBindingParserException e) {
                        Logger.error(SwipeComponent.this.tag, "Failed to compute conditional binding result for BottomSwipeComponent", e);
                    }
                }
            };
        }

        // Evaluates any Conditions to see what should actually display by updating the allowed swipe directions on the actual main item
        UiThread.runAllInBackground(new Runnable() {
                                        @Override
                                        public final void run() {
                                            // This is the only place the computed arrays reach the
                                            // view, so it must run only after every condition
                                            // runnable has written its slot. onDestroy(...) may
                                            // clear swipeView while they run, hence the second
                                            // null check.
                                            if (SwipeComponent.this.swipeView != null) {
                                                // Both arrays are truncated to counter.get(), so
                                                // only the slots written by passing triggers reach
                                                // the view; with no passing trigger both copies are
                                                // empty.
                                                SwipeComponent.this.swipeView.setEdgeThresholds(Arrays.copyOf(fdirections, counter.get()), Arrays.copyOf(fedgeThresholds, counter.get()));
                                            } else {
                                                Logger.warn(SwipeComponent.this.tag,
                                                            "Failed to update allowed directions of Swipe View; view has been destroyed between request start and finish");
                                            }
                                        }
                                    }, new ValueCallback<Throwable>() {

                                        // Receives any Throwable reported by runAllInBackground;
                                        // it is only logged, and the view keeps the edges it had
                                        // before.
                                        @Override
                                        public void onReceiveValue(Throwable throwable) {
                                            logFailure(throwable);
                                        }

                                        private void logFailure(Throwable throwable) {
                                            Logger.error(SwipeComponent.this.tag, "Failed to update allowed directions of Swipe View", throwable);
                                        }
                                    },
                                    runnables);
    }

    /**
     * Evaluates the trigger's condition against its own component and bindable; when it fails
     * nothing is written and the counter does not move. When it passes, the trigger's threshold is
     * converted and stored with the direction in the next free slot.
     */
    private static void addSwipeDirection(@NonNull final Context context,
                                          @NonNull final AtomicInteger counter,
                                          @NonNull final int[] directions,
                                          @NonNull final EdgeSwipeLayout.EdgeThreshold[] thresholds,
                                          final int direction,
                                          @NonNull final SwipeTrigger trigger) throws ConditionalBindingParserException {

        if (trigger.getCondition().evaluate(trigger.getComponent(), trigger.getComponent().getBindable())) {
            SwipeThreshold threshold = trigger.getThreshold();
            EdgeSwipeLayout.EdgeThreshold edgeThreshold;
            // A "DP" threshold of 48 becomes a MinPixelsThreshold of Utils.dpToPx(context, 48)
            // pixels, while a "Percentage" threshold of 0.3 is passed unchanged as a
            // MinPercentThreshold of 0.3.
            switch (threshold.getUnit()) {
                case SwipeThreshold.UNIT_PIXELS: {
                    edgeThreshold = new EdgeSwipeLayout.MinPixelsThreshold(Utils.dpToPx(context, threshold.getValue()));
                    break;
                }
                case SwipeThreshold.UNIT_PERCENTAGE: {
                    edgeThreshold = new EdgeSwipeLayout.MinPercentThreshold(threshold.getValue());
                    break;
                }
                default: {
                    throw new IllegalArgumentException("Unhandled swipe threshold type: " + threshold.getUnit());
                }
            }
            // The slot is claimed only after the threshold is built, so an unknown unit throws
            // before the counter is advanced.
            int index = counter.getAndIncrement();
            directions[index] = direction;
            thresholds[index] = edgeThreshold;
        }
    }

    @Override
    public final void onDestroy(@NonNull final Context context) {
        super.onDestroy(context);

        // The listener is detached before the reference is dropped, and the null swipeView makes
        // any pending or later updateAllowedDirections call log and return.
        if (this.swipeView != null) {
            this.swipeView.clearListener();
            this.swipeView = null;
        }
        this.mainView = null;
        this.leftView = null;
        this.rightView = null;
        this.topView = null;
        this.bottomView = null;

        // The main item and every trigger component are destroyed as well, since this component
        // created them.
        this.mainItem.onDestroy(context);
        for (SwipeTrigger trigger : this.triggers) {
            trigger.getComponent().onDestroy(context);
        }

        // getAndSet(null) makes the unbind happen at most once even if onDestroy is called again.
        Long boundId = this.bindingId.getAndSet(null);
        if (boundId != null) {
            ConfigManager.getInstance().getStateChangeManager().unbind(boundId);
        }

        if (this.bindingResult != null) {
            BindingFactory.release(this.bindingResult);
            this.bindingResult = null;
        }
    }

    /**
     * Parsed form of one edge object: the child component shown under the main item, the condition
     * deciding whether that edge may be swiped, the action run when a drag settles on the edge,
     * and the threshold for that edge.
     */
    private static final class SwipeTrigger {
        @NonNull
        private final ConditionalExpression condition;

        @NonNull
        private final BaseComponent component;

        @NonNull
        private final Action action;

        @NonNull
        private final SwipeThreshold threshold;

        private SwipeTrigger(@NonNull final JsonObject mdp,
                             @NonNull final BaseComponent parent) throws InvalidConfigurationException {
            try {
                this.component = DelegateManager.getInstance().createComponent(mdp.getAsJsonObject("item"), parent);

                // A missing "active" key and an empty string both fall back to the literal "true",
                // so such a trigger's edge is allowed whenever conditions are evaluated.
                final String conditionString = JsonUtils.getStringOrDefault(mdp, "active", Boolean.toString(true));
                this.condition = ConditionalExpression.parse(TextUtils.isEmpty(conditionString) ? Boolean.toString(true) : conditionString);

                this.action = DelegateManager.getInstance().createAction(mdp.getAsJsonObject("action"));
                this.threshold = new SwipeThreshold(mdp.getAsJsonObject("threshold"));
            } catch (RuntimeException | ConditionalBindingParserException e) {
                throw new InvalidConfigurationException(e);
            }
        }

        @NonNull
        private BaseComponent getComponent() {
            return this.component;
        }

        @NonNull
        private ConditionalExpression getCondition() {
            return this.condition;
        }

        @NonNull
        private Action getAction() {
            return this.action;
        }

        @NonNull
        private SwipeThreshold getThreshold() {
            return this.threshold;
        }
    }

    /**
     * Validated threshold for one edge: a unit code and a non-negative value. Percentages must lie
     * in 0 to 1, so 0.25 is accepted and 1.5 is rejected, while "DP" values have no upper limit.
     */
    private static final class SwipeThreshold {
        private static final int UNIT_PIXELS = 1;
        private static final int UNIT_PERCENTAGE = 0;

        private final int unit;
        private final float value;

        private SwipeThreshold(@NonNull final JsonObject mdp) throws InvalidConfigurationException {
            try {
                // A missing "unit" or "value" key fails inside the try as a RuntimeException and
                // is rethrown as InvalidConfigurationException.
                final String unitValue = mdp.get("unit").getAsString();
                if (TextUtils.isEmpty(unitValue)) {
                    throw new InvalidConfigurationException("Missing unit type for threshold");
                }

                // Only the exact strings "DP" and "Percentage" are accepted; any other spelling or
                // case, such as "dp", is rejected.
                switch (unitValue) {
                    case "DP": {
                        this.unit = UNIT_PIXELS;
                        break;
                    }
                    case "Percentage": {
                        this.unit = UNIT_PERCENTAGE;
                        break;
                    }
                    default: {
                        throw new InvalidConfigurationException("Unknown unit type: " + unitValue);
                    }
                }

                final float value = mdp.get("value").getAsFloat();
                // Checked before the final field is assigned, so an instance never holds an
                // out-of-range value.
                if (value < 0.0f || (this.unit == UNIT_PERCENTAGE && value > 1.0f)) {
                    throw new InvalidConfigurationException("Invalid value for provided type: type=" + this.unit + ", value=" + value);
                }
                this.value = value;
            } catch (RuntimeException e) {
                throw new InvalidConfigurationException(e);
            }
        }

        private int getUnit() {
            return this.unit;
        }

        private float getValue() {
            return this.value;
        }
    }

}
