package com.evrinor.videa.module.core.components;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.TextView;

import com.evrinor.async.Throttler;
import com.evrinor.async.UiThread;
import com.evrinor.holder.ValueHolder;
import com.evrinor.support.JsonUtils;
import com.evrinor.support.Logger;
import com.evrinor.support.Utils;
import com.evrinor.ui.base.UiUtils;
import com.evrinor.videa.module.core.AppResources;
import com.evrinor.videa.module.core.CoreConfig;
import com.evrinor.videa.module.core.components.actions.Action;
import com.evrinor.videa.module.core.components.actions.ActionVisitor;
import com.evrinor.videa.module.core.components.actions.DefaultActionHandler;
import com.evrinor.videa.module.core.components.containers.screens.Screen;
import com.evrinor.videa.module.core.components.event.EventActionPairs;
import com.evrinor.videa.module.core.components.event.EventActionPairs.EventActionPair;
import com.evrinor.videa.module.core.components.event.EventType;
import com.evrinor.videa.module.core.components.statechange.StateChangeListener;
import com.evrinor.videa.module.core.components.statechange.StateChangeManager.BindingFactory;
import com.evrinor.videa.module.core.components.viewgroups.ContentStateLayout;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.databinding.Bindable;
import com.evrinor.videa.module.core.databinding.DataBinder;
import com.evrinor.videa.module.core.databinding.conditionalbinding.ConditionalBindingParserException;
import com.evrinor.videa.module.core.databinding.conditionalbinding.ConditionalExpression;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * BaseComponent is the base class for all component that we use to define how UI elements
 * should be created and configured.
 */
@SuppressWarnings({"WeakerAccess", "unused", "UnusedReturnValue"})
public abstract class BaseComponent implements StateChangeListener {
	
	/* ============================================================================================
	 * PRIVATE STATIC CONSTANTS
	 * ============================================================================================
	 */
	
	private static final AtomicLong ID_COUNTER = new AtomicLong(0L); //used to determine each instance's unique instanceId
	
	// Ids start at 1 and are unique across threads for the life of the process.
	private static long nextInstanceId() {
		return ID_COUNTER.incrementAndGet();
	}
	
	/* ============================================================================================
	 * INNER CLASSES
	 * ============================================================================================
	 */
	
	/**
	 * Defines a method for supplying a value to other components.
	 */
	public interface PropertySupplier {
		
		Object getValue();
		
	}
	
	/**
	 * Defines a style to use for components.
	 */
	public static class ComponentStyle {
		
		protected final String logTag = Logger.getTag(this);
		
		/**
		 * Conditional expression to use to indicate whether it or another style should be applied
		 */
		private final ConditionalExpression conditional;
		
		/**
		 * Border to use to draw this style
		 */
		private final StyleBorder border;
		
		/**
		 * Padding to use for this style
		 */
		private final float[] padding = new float[4];
		
		/**
		 * Margin to use for this style
		 */
		private final float[] margin = new float[4];
		
		/**
		 * Constructor to build a style from json.
		 *
		 * @param json {@link JsonObject} to use as a style definition
		 * @throws InvalidConfigurationException if a style cannot be built from the provided json
		 */
		protected ComponentStyle(final JsonObject json) throws InvalidConfigurationException {
			//read conditional expression
			final String activeExpression = JsonUtils.getString(json, "active");
			// A missing or empty "active" becomes an always-true expression, so that style matches
			// in every state. Parse errors surface as InvalidConfigurationException.
			try {
				if (!TextUtils.isEmpty(activeExpression)) {
					this.conditional = ConditionalExpression.parse(activeExpression);
				} else {
					//empty expression is ALWAYS TRUE - i.e. the default style
					this.conditional = ConditionalExpression.parse("true");
				}
			} catch (final ConditionalBindingParserException e) {
				throw new InvalidConfigurationException(e);
			}
			
			//read padding dimensions
			final String padding = JsonUtils.getString(json, "padding");
			// Without "padding", all four values stay 0.
			if (padding != null) {
				try {
					// The JSON order is top, right, bottom, left; storage order is left, top,
					// right, bottom. For example, "1 2 3 4" is stored as {4, 1, 2, 3}. A leading
					// space produces an empty first token, giving five parts, which is rejected.
					final String[] dimensions = padding.split("\\s+");
					if (dimensions.length != 4) {
						throw new InvalidConfigurationException("Padding must define all 4 dimensions");
					}
					
					this.padding[0] = Float.parseFloat(dimensions[3]); //left
					this.padding[1] = Float.parseFloat(dimensions[0]); //top
					this.padding[2] = Float.parseFloat(dimensions[1]); //right
					this.padding[3] = Float.parseFloat(dimensions[2]); //bottom
				} catch (final NumberFormatException e) {
					throw new InvalidConfigurationException("Could not convert padding values to valid dp numbers", e);
				}
			}
			
			//read margin dimensions
			final String margin = JsonUtils.getString(json, "margin");
			if (margin != null) {
				try {
					// This uses the same four-value order and the same rules as padding. For
					// example, "0 8 0 8" is stored as {8, 0, 8, 0}.
					final String[] dimensions = margin.split("\\s+");
					if (dimensions.length != 4) {
						throw new InvalidConfigurationException("Margin must define all 4 dimensions");
					}
					
					this.margin[0] = Float.parseFloat(dimensions[3]); //left
					this.margin[1] = Float.parseFloat(dimensions[0]); //top
					this.margin[2] = Float.parseFloat(dimensions[1]); //right
					this.margin[3] = Float.parseFloat(dimensions[2]); //bottom
				} catch (final NumberFormatException e) {
					throw new InvalidConfigurationException("Could not convert margin values to valid dp numbers", e);
				}
			}
			
			//read border style
			StyleBorder border;
			try {
				// A border is read only when the "border" key is present. Any runtime failure
				// while reading it, such as a value that is not an object, is wrapped as
				// InvalidConfigurationException.
				border = json.has("border") ? new StyleBorder(json.getAsJsonObject("border")) : null;
			} catch (final RuntimeException ex) {
				throw new InvalidConfigurationException("Failed to parse border style", ex);
			}
			this.border = border;
		}
		
		/**
		 * Checks to see if this style defines any padding.
		 *
		 * @return {@code true} if any padding is defined for this style, {@code false} otherwise
		 */
		public boolean resetRipple() {
			// This returns true only if some padding value is positive. Zero or negative values
			// count as no padding, and applyPadding then leaves the view's padding untouched.
			return (this.padding[0] > 0f) || (this.padding[1] > 0f) || (this.padding[2] > 0f) || (this.padding[3] > 0f);
		}
		
		/**
		 * Retrieves the margins configured for this style.
		 *
		 * @return an array of floats representing margins for {left, top, right, bottom} respectively.
		 */
		public final float[] getMargin() {
			final float[] result = new float[this.margin.length];
			// A copy is returned, so callers cannot alter this style's margins.
			System.arraycopy(this.margin, 0, result, 0, this.margin.length);
			
			return result;
		}
		
		/**
		 * Checks to see if this component has any margins defined for it.
		 *
		 * @return {@code true} if any margins are defined for this component, {@code false} otherwise
		 */
		public boolean hasMargin() {
			return (this.margin[0] > 0f) || (this.margin[1] > 0f) || (this.margin[2] > 0f) || (this.margin[3] > 0f);
		}
		
		/**
		 * Applies the padding defined in this style to the provided view.
		 *
		 * @param view {@link View} to apply padding to
		 */
		public final void applyPadding(final View view) {
			if (this.resetRipple()) {
				final Context context = view.getContext();
				// Once any value is positive, all four sides are set. Zero sides become 0 px
				// without going through the dp conversion.
				view.setPadding(this.padding[0] != 0 ? Utils.dpToPx(context, this.padding[0]) : 0,
						this.padding[1] != 0 ? Utils.dpToPx(context, this.padding[1]) : 0,
						this.padding[2] != 0 ? Utils.dpToPx(context, this.padding[2]) : 0,
						this.padding[3] != 0 ? Utils.dpToPx(context, this.padding[3]) : 0);
			}
		}
		
		/**
		 * Applies the margin defined in this style to the provided view.
		 *
		 * @param view {@link View} to apply margin to
		 */
		public final void applyMargin(final View view) {
			if (this.hasMargin()) {
				final ViewGroup.LayoutParams params = view.getLayoutParams();
				// Margins can be applied only to MarginLayoutParams. Otherwise the problem is
				// logged and nothing changes.
				if (params instanceof ViewGroup.MarginLayoutParams) {
					final Context context = view.getContext();
					((ViewGroup.MarginLayoutParams)params).setMargins(this.margin[0] != 0 ? Utils.dpToPx(context, this.margin[0]) : 0,
							this.margin[1] != 0 ? Utils.dpToPx(context, this.margin[1]) : 0,
							this.margin[2] != 0 ? Utils.dpToPx(context, this.margin[2]) : 0,
							this.margin[3] != 0 ? Utils.dpToPx(context, this.margin[3]) : 0);
				} else {
					//Shouldn't happen - we're not provided with the root layout we use, but if we have margins, we ought to have a MarginLayoutParams class...
					Logger.error(this.logTag, "Margins are defined for this component but we were not provided with a MarginLayoutParams as our root layout param class.");
				}
			}
		}
		
		/**
		 * Retrieves the border defined in this style. May be {@code null}.
		 *
		 * @return the {@link StyleBorder} to use with this style, or {@code null} if none is defined
		 */
		public final StyleBorder getBorder() {
			return this.border;
		}
		
		/**
		 * Checks to see if this style has a border defined.
		 *
		 * @return {@code true} if this style has a border defined, {@code false} otherwise
		 */
		public boolean hasBorder() {
			return this.border != null;
		}
		
		/**
		 * Retrieves the conditional expression to use to determine whether this style should be applied.
		 *
		 * @return a {@link ConditionalExpression} defining how to choose this style
		 */
		public final ConditionalExpression getConditional() {
			return this.conditional;
		}
		
		/**
		 * A simple style border definition.
		 */
		public final class StyleBorder {
			
			/**
			 * The thickness of the border, in dp.
			 */
			private final float thickness;
			
			/**
			 * The color of the border.
			 */
			private final int color;
			
			/**
			 * The radius of the border, in dp
			 */
			private final float radius;
			
			private StyleBorder(final JsonObject json) {
				this.thickness = JsonUtils.getFloatOrDefault(json, "thickness", 0f);
				// The color is read from the "value" field of the nested "color" object and
				// defaults to 0 when absent.
				this.color = JsonUtils.getColorOrDefault(JsonUtils.getObject(json, "color"), "value", 0);
				this.radius = JsonUtils.getFloatOrDefault(json, "radius", 0f);
			}
			
			/**
			 * Retrieves the border thickness, in dp
			 *
			 * @return a float representing the thickness of the border in dp
			 */
			public final float getThickness() {
				return this.thickness;
			}
			
			/**
			 * Retrieves the border color to use
			 *
			 * @return an int representing an ARGB color to use as the border color
			 */
			public final int getColor() {
				return this.color;
			}
			
			/**
			 * Retrieves the border radius. Defaults to 0.
			 *
			 * @return a float representing the radius of this border
			 */
			public final float getRadius() {
				return this.radius;
			}
			
			/**
			 * Constructs a {@link Drawable border} drawable to use for the border.
			 *
			 * @param context {@link Context} to use in constructing the drawable
			 * @return a new drawable
			 */
			public final Drawable buildDrawable(final Context context) {
				final GradientDrawable drawable = new GradientDrawable();
				// The fill is transparent so only the stroke draws over the content.
				drawable.setColor(Color.TRANSPARENT);
				drawable.setStroke(Utils.dpToPx(context, this.getThickness()), this.getColor());
				drawable.setCornerRadius(Utils.dpToPx(context, this.getRadius()));
				
				return drawable;
			}
		}
		
	}
	
	/**
	 * Specifies modes for component sizing.
	 */
	public enum SizeMode {
		/**
		 * Indicates that the size of the view should be the minimum necessary to fit all its contained content.
		 */
		WRAP_CONTENT(ViewGroup.LayoutParams.WRAP_CONTENT),
		
		/**
		 * Indicates that the view should expand to fill the given dimension of the parent.
		 */
		MATCH_PARENT(ViewGroup.LayoutParams.MATCH_PARENT),
		
		/**
		 * Indicates that the view should expand to fill the given dimension of the parent.
		 */
		FILL_PARENT(ViewGroup.LayoutParams.MATCH_PARENT),
		
		/**
		 * Indicates that the size of the view has been explicitly defined.
		 */
		EXPLICIT(0);
		
		/**
		 * For the keyword modes this holds the LayoutParams constant as a float. EXPLICIT's own
		 * value is never read; parseSize pairs EXPLICIT with the parsed dp number instead.
		 */
		private final float value;
		
		SizeMode(final float _value) {
			this.value = _value;
		}

		/**
		 * Parse the size mode from JSON.
		 */
		private static Pair<SizeMode, Float> parseSize(final String sizeString) throws InvalidConfigurationException {
			final Pair<SizeMode, Float> result;
			
			// Any string other than the three keywords is parsed as a dp number: "48" gives
			// (EXPLICIT, 48f). "fillParent" shares MATCH_PARENT's value. A null string throws
			// NullPointerException from the switch.
			switch (sizeString) {
				case "wrapContent":
					result = new Pair<>(WRAP_CONTENT, WRAP_CONTENT.value);
					break;
				case "matchParent":
					result = new Pair<>(MATCH_PARENT, MATCH_PARENT.value);
					break;
				case "fillParent":
					result = new Pair<>(FILL_PARENT, FILL_PARENT.value);
					break;
				default:
					try {
						result = new Pair<>(EXPLICIT, Float.parseFloat(sizeString));
					} catch (final NumberFormatException e) {
						throw new InvalidConfigurationException("Could not determine static dp value from string", e);
					}
					break;
			}
			
			return result;
		}
	}
	
	/**
	 * Holds a size of a component (either fixed size, or wrap, fill, match, etc)
	 */
	public static final class ComponentSize {
		
		public static final ComponentSize DEFAULT = new ComponentSize();
		
		private final Pair<SizeMode, Float> width;
		private final Pair<SizeMode, Float> height;
		
		private ComponentSize(final JsonObject json) throws InvalidConfigurationException {
			final Pair<SizeMode, Float> width, height;
			try {
				// A missing or non-primitive field throws a runtime exception, which is reported
				// as a configuration error.
				width = SizeMode.parseSize(json.get("width").getAsString());
				height = SizeMode.parseSize(json.get("height").getAsString());
			} catch (final RuntimeException e) {
				throw new InvalidConfigurationException("Could not find width or height field", e);
			}
			
			this.width = width;
			this.height = height;
		}
		
		private ComponentSize() {
			Pair<SizeMode, Float> result1, result2;
			
			try {
				// Keyword parsing cannot fail; the catch exists only to satisfy the checked
				// exception.
				result1 = SizeMode.parseSize("matchParent");
				result2 = SizeMode.parseSize("matchParent");
			} catch (final InvalidConfigurationException e) {
				throw new RuntimeException("Could not find default width or height field", e);
			}
			
			this.width = result1;
			this.height = result2;
		}
		
		public SizeMode getWidthMode() {
			return this.width.first;
		}
		
		/**
		 * Keyword modes return the LayoutParams constant unchanged (-1 for match, -2 for wrap).
		 * Explicit sizes are converted from dp to px.
		 */
		public int getWidth(final Context context) {
			final int result;
			
			if (this.width.first == SizeMode.EXPLICIT) {
				result = Utils.dpToPx(context, this.width.second);
			} else {
				result = this.width.second.intValue();
			}
			
			return result;
		}

		public SizeMode getHeightMode() {
			return this.height.first;
		}
		
		public int getHeight(final Context context) {
			final int result;
			
			if (this.height.first == SizeMode.EXPLICIT) {
				result = Utils.dpToPx(context, this.height.second);
			} else {
				result = this.height.second.intValue();
			}

			return result;
		}
		
	}
	
	/**
	 * Notifies that the state of a component has changed.
	 */
	public interface ComponentStateListener {
		
		void onStateChanged(final BaseComponent source, final boolean state);
		
		void onChildStateChanged(final BaseComponent source, final BaseComponent child, final boolean state);
		
		void onFocusedChildChanged(final BaseComponent source, final BaseComponent child, final boolean state);
		
	}
	
	/**
	 * Allows other components to know when the style changes.
	 */
	public interface StyleListener {
		
		/**
		 * Raised when the active style changes.
		 *
		 * @param target   The BaseComponent that is reporting the update
		 * @param newStyle The new style that was just applied
		 */
		void onStyleChanged(final BaseComponent target, final ComponentStyle newStyle);
		
	}
	
	/**
	 * Pooled task that delivers a component state change to a component on a background thread.
	 */
	@SuppressWarnings("WeakerAccess")
	private static final class PendingStateChange implements Runnable {
		
		/**
		 * The pool is an unbounded lock-free queue shared by all components. Instances go back
		 * into it only after run() finishes, so a fresh instance is created whenever every pooled
		 * one is still pending.
		 */
		private static final Queue<PendingStateChange> POOL = new ConcurrentLinkedQueue<>();
		
		//data items; all must be set prior to scheduling to execute.
		private BaseComponent component = null;
		private BaseComponent source    = null;
		private String        key       = null;
		private Object        value     = null;
		
		/**
		 * All four fields must be set before scheduling, because the background run may start as
		 * soon as runInBackground returns.
		 */
		private void prepare(final BaseComponent component, final BaseComponent source, final String key, final Object value) {
			this.component = component;
			this.source = source;
			this.key = key;
			this.value = value;
			
			UiThread.runInBackground(this);
		}
		
		@Override
		public final void run() {
			// The fields are cleared before offer() on purpose: once pooled, another thread may
			// obtain() and prepare() this instance, and clearing afterwards would wipe its new
			// data. An exception from handleStateChange skips both the clearing and the
			// re-pooling.
			this.component.handleStateChange(this.source, this.key, this.value);
			this.component = null;
			this.source = null;
			this.key = null;
			this.value = null;
			
			POOL.offer(this);
		}
		
		private static PendingStateChange obtain() {
			final PendingStateChange t = POOL.poll();
			return ((t == null) ? new PendingStateChange() : t);
		}
	}
	
	/* ============================================================================================
	 * PROTECTED FINAL MEMBERS
	 * ============================================================================================
	 */
	
	//log tag of this component
	protected final String tag;
	
	private final long instanceId;
	
	private final Map<String, PropertySupplier> properties;
	
	private final ValueHolder<Long>                        dynamicStyleToken;
	private final ValueHolder<Long>                        visibilityToken;
	private final List<Pair<StateType, Object[]>>          pendingEvents;
	private final Throttler                                visibilityRecalculator;
	private final StateChangeListener                      visibilityListener;
	private final Throttler                                styleRecalculator;
	private final StateChangeListener                      styleChangeListener;
	private final Set<BaseComponent.ComponentStateListener> stateListeners;
	private final Set<StyleListener> styleListeners;
	private final boolean hasBorderStyle;

	/* ============================================================================================
	 * PRIVATE/PROTECTED MEMBERS
	 * ============================================================================================
	 */
	
	private final JsonObject json;
	
	private final BaseComponent parent;
	
	private final AtomicBoolean viewCreated;
	
	private final ComponentSize size;
	
	private final String componentId;
	
	private final ConditionalExpression visibleCondition;
	
	private final List<ComponentStyle> dynamicStyles;
	
	private final List<EventActionPair> listeners;
	
	private final float aspectRatio;

	//0 = not calculated, 1 = gone, 2 = visible
	private int visibility;
	private ComponentStyle activeStyle;
	private View contentView;
	private ActionVisitor actionContext;
	private Bindable bindable;
	private BindingFactory.Binding dynamicStyleSubscription;
	private BindingFactory.Binding visibilitySubscription;
	//0 = not set yet, 1 = active, 2 = inactive
	private int state;
	private boolean focused;
	private boolean parentFocused;
	private BaseComponent focusedChild;
	private int focusCount;

	/**
	 * Constructs a new {@link BaseComponent base component}.
	 *
	 * @param json   {@link JsonObject} instance describing this component
	 * @param parent {@link BaseComponent parent} component
	 * @throws InvalidConfigurationException if any of the component properties are malformed or invalid
	 */
	protected BaseComponent(final JsonObject json, final BaseComponent parent) throws InvalidConfigurationException {
		this.tag = Logger.getTag(this);
		this.instanceId = nextInstanceId();
		
		this.dynamicStyleToken = new ValueHolder<>(null);
		this.visibilityToken = new ValueHolder<>(null);
		this.pendingEvents = new LinkedList<>();
		this.state = 0;
		// Listeners are held weakly and vanish once nothing else references them.
		this.stateListeners = Collections.newSetFromMap(new WeakHashMap<>());
		this.focused = false;
		this.focusedChild = null;
		this.focusCount = 0;
		this.styleListeners = new HashSet<>();
		this.properties = new ConcurrentHashMap<>();
		this.parent = parent;
		this.json = json;
		this.viewCreated = new AtomicBoolean(false);
		// Components start visible. Only components that have a visible condition are reset to 0
		// and hidden in createView.
		this.visibility = 2; //visible
		
		//define throttlers
		this.visibilityRecalculator = new Throttler(new Runnable() {
			@Override
			public final void run() {
				if (BaseComponent.this.visibleCondition == null) {
					Logger.error(BaseComponent.this.tag, "Received request to recalculate conditional visibility on a view that has no conditional visibility express!");
					return;
				}
				
				try {
					Logger.verbose(BaseComponent.this.tag, "Request received for reevaluating component visibility");
					
					final boolean visible = BaseComponent.this.evaluateVisibility(BaseComponent.this.bindable);
					final int oldVisibility = BaseComponent.this.visibility;
					// Visibility is stored as 2 for visible and 1 for gone. Because createView
					// sets it to 0 before the first evaluation, the first result always differs
					// from the old value, so the GONE placeholder set there is always replaced.
					BaseComponent.this.visibility = visible ? 2 : 1;
					
					if (oldVisibility == BaseComponent.this.visibility) {
						Logger.verbose(BaseComponent.this.tag, "No visibility change detected");
					} else {
						final StringBuilder logMsg = new StringBuilder().append("Conditional visibility valuation :: ");
						appendVisibility(logMsg, oldVisibility);
						logMsg.append(" -> ");
						appendVisibility(logMsg, BaseComponent.this.visibility);
						
						UiThread.runOnMainAndWait(new Runnable() {
							public void run() {
								if (BaseComponent.this.contentView != null) {
									// contentView is null before createView and after onDestroy,
									// and a throttled run can still arrive then.
									BaseComponent.this.contentView.setVisibility(visible ? View.VISIBLE : View.GONE);
								}
							}
						});
						
						Logger.verbose(BaseComponent.this.tag, logMsg.toString());
					}
				} catch (final InterruptedException e) {
					Logger.warn(BaseComponent.this.tag, "Interrupted while waiting for conditional visibility to be calculated", e);
				}
			}
			
			private StringBuilder appendVisibility(final StringBuilder txt, final int vis) {
				switch (vis) {
					case 2:
						txt.append("VISIBLE");
						break;
					case 1:
						txt.append("GONE");
						break;
					case 0:
						txt.append("NOT_CALCULATED");
						break;
					default:
						txt.append("UNKNOWN");
						break;
				}
				
				return txt;
			}
		}, 1L, TimeUnit.SECONDS);
		this.visibilityListener = new StateChangeListener() {
			@Override
			public void onStateChanged(final StateType changeType, final Object[] changeArgs) {
				BaseComponent.this.visibilityRecalculator.scheduleIfIdle();
			}
		};
		this.styleRecalculator = new Throttler(new Runnable() {
			@Override
			public final void run() {
				if (BaseComponent.this.dynamicStyles.size() == 0) {
					Logger.error(BaseComponent.this.tag, "Received request to recalculate dynamic styles on a view that has no dynamic styles!");
					return;
				}
				
				try {
					Logger.verbose(BaseComponent.this.tag, "Request received for reevaluating dynamic styles");
					
					//query the list of available styles for the first style that has a valuation of TRUE
					ComponentStyle activeStyle = null;
					// The first style whose condition is true wins. The order is the
					// "dynamicStyle" array order, with the "style" object last. A style without
					// "active" is always true, so it acts as the catch-all. A style whose
					// evaluation throws is skipped.
					for (final ComponentStyle style : BaseComponent.this.dynamicStyles) {
						try {
							if (style.getConditional().evaluate(BaseComponent.this, BaseComponent.this.bindable)) {
								activeStyle = style;
								break;
							}
						} catch (final ConditionalBindingParserException e) {
							Logger.error(BaseComponent.this.tag, "Failed to evaluate dynamic style binding: " + e.getMessage());
						}
					}
					
					if (activeStyle == null) {
						//shouldn't happen since last expression in the list should ALWAYS be TRUE, but if it does we'll use the final
						Logger.warn(BaseComponent.this.tag, "No style was found with a true valuation; there should always be at least one");
						activeStyle = BaseComponent.this.dynamicStyles.get(BaseComponent.this.dynamicStyles.size() - 1);
					}
					
					// Styles are compared by identity. Re-selecting the style that is already
					// active causes no reapply and no listener calls.
					if (BaseComponent.this.activeStyle == activeStyle) {
						//no style change
						Logger.verbose(BaseComponent.this.tag, "No change in dynamic style");
						return;
					}
					
					Logger.verbose(BaseComponent.this.tag, "New dynamic style being applied: " + activeStyle);
					
					//grab this style locally so that even if a new style is set before the UiThread runs at which point
					//it will determine the active style, the correct style will still be applied
					final ComponentStyle style = activeStyle;
					
					//applies the style to ourselves and any listeners all together
					UiThread.runOnMainAndWait(new Runnable() {
						public void run() {
							BaseComponent.this.activeStyle = style;
							
							if (BaseComponent.this.contentView != null) {
								BaseComponent.this.applyStyle(BaseComponent.this.contentView, style);
							}
							
							synchronized (BaseComponent.this.styleListeners) {
								for (final StyleListener listener : BaseComponent.this.styleListeners) {
									listener.onStyleChanged(BaseComponent.this, style);
								}
							}
						}
					});
				} catch (final InterruptedException e) {
					Logger.warn(BaseComponent.this.tag, "Interrupted while waiting for conditional visibility to be calculated", e);
				}
			}
		}, 1L, TimeUnit.SECONDS);
		this.styleChangeListener = new StateChangeListener() {
			@Override
			public void onStateChanged(final StateType changeType, final Object[] changeArgs) {
				BaseComponent.this.styleRecalculator.scheduleIfIdle();
			}
		};
		
		// Both dimensions are required before ComponentSize parses them.
		if (!this.json.has("width") || !this.json.has("height")) {
			throw new InvalidConfigurationException("Component must define a width and height.");
		}
		
		this.size = new ComponentSize(this.json);
		this.componentId = JsonUtils.getString(this.json, "id");
		this.aspectRatio = JsonUtils.getFloatOrDefault(this.json, "aspectRatio", 0f);
		
		// A missing array yields an empty list. Each element is cast to JsonObject, so a
		// non-object element throws ClassCastException, and that exception is not wrapped.
		final JsonArray styles = JsonUtils.getArrayOrDefault(this.json, "dynamicStyle", new JsonArray());
		assert (styles != null);
		this.dynamicStyles = new ArrayList<>(styles.size());
		boolean hasBorderStyle = false;
		for (final JsonElement element : styles) {
			// createStyle is overridable and runs during this constructor, before any subclass
			// constructor body. Overrides must not depend on subclass fields. A null return drops
			// that entry.
			final ComponentStyle createdStyle = this.createStyle((JsonObject)element);
			if (createdStyle != null) {
				this.dynamicStyles.add(createdStyle);
				hasBorderStyle |= createdStyle.hasBorder();
			}
		}
		
		//add styles on the style object to the bottom of the dynamic styles list
		final JsonObject styleObject = JsonUtils.getObject(this.json, "style");
		if (styleObject != null) {
			final ComponentStyle createdStyle = this.createStyle(styleObject);
			if (createdStyle != null) {
				this.dynamicStyles.add(createdStyle);
				hasBorderStyle |= createdStyle.hasBorder();
			}
		}

		this.hasBorderStyle = hasBorderStyle;

		final JsonArray listeners = JsonUtils.getArray(this.json, "listeners");
		if (listeners != null) {
			this.listeners = EventActionPairs.parseAll(listeners);
		} else {
			this.listeners = new ArrayList<>(0);
		}
		
		// A missing "visible" key leaves the condition null, which means always visible. A
		// malformed expression fails construction.
		final String visibile = JsonUtils.getString(this.json, "visible");
		if (visibile != null) {
			try {
				this.visibleCondition = ConditionalExpression.parse(visibile);
			} catch (final ConditionalBindingParserException e) {
				throw new InvalidConfigurationException(e);
			}
		} else {
			this.visibleCondition = null;
		}
		
		//register internal properties
		this.setProperty("name", new PropertySupplier() {
			@Override
			public final Object getValue() {
				return BaseComponent.this.componentId;
			}
		});
	}
	
	/* ============================================================================================
	 * PUBLIC METHODS
	 * ============================================================================================
	 */
	
	public void onUpdate() {
	}
	
	public final BaseComponent getParent() {
		return this.parent;
	}
	
	public final Screen getScreen() {
		BaseComponent iterator = this;
		
		// This walks up the parents to the first Screen and returns null if none is found.
		while ((iterator != null) && !(iterator instanceof Screen)) {
			iterator = iterator.getParent();
		}
		
		return ((iterator instanceof Screen) ? (Screen)iterator : null);
	}
	
	public final String getComponentId() {
		return this.componentId;
	}
	
	/**
	 * Handles a state change notification.
	 */
	@Override
	public final void onStateChanged(final StateType changeType, final Object[] changeArgs) {
		// Deferred events are queued on the main thread. They are delivered immediately unless the
		// state is 2 (inactive); state 0 (not set yet) counts as active. Non-deferred events are
		// handled synchronously on the caller's thread as a one-element list.
		if (this.isEventDeferred()) {
			this.postToMain(new Runnable() {
				public void run() {
					synchronized (BaseComponent.this.pendingEvents) {
						BaseComponent.this.pendingEvents.add(new Pair<>(changeType, changeArgs));
					}
					if (BaseComponent.this.getState() != 2) {
						BaseComponent.this.deliverPendingEvents();
					}
				}
			});
		} else {
			final List<Pair<StateType, Object[]>> events = new ArrayList<>(1);
			events.add(new Pair<>(changeType, changeArgs));
			
			handleEvents(events);
		}
	}

	private void deliverPendingEvents() {
		synchronized (this.pendingEvents) {
			Logger.debug(this.tag, "Delivering " + this.pendingEvents.size() + " events that were fired while this component was inactive.");
			// The queue is copied and cleared under the lock so each event is delivered once.
			// Handling runs in the background, outside the lock.
			final List<Pair<StateType, Object[]>> pending = new ArrayList<>(this.pendingEvents);
			this.pendingEvents.clear();
			
			this.runInBackground(new Runnable() {
				public void run() {
					BaseComponent.this.handleEvents(pending);
				}
			});
		}
	}
	
	/**
	 * Handles a list of events.
	 *
	 * @param events the list of events to handle
	 */
	protected void handleEvents(final List<Pair<StateType, Object[]>> events) {
	
	}
	
	protected boolean isEventDeferred() {
		return false;
	}
	
	protected ComponentStyle createStyle(final JsonObject styleJson) throws InvalidConfigurationException {
		return new ComponentStyle(styleJson);
	}
	
	public final ComponentStyle getActiveStyle() {
		return this.activeStyle;
	}
	
	public final ComponentStyle getDefaultStyle() {
		// The last entry is the default: the "style" object if one exists, otherwise the last
		// dynamicStyle entry.
		return ((this.dynamicStyles.size() == 0) ? null : this.dynamicStyles.get(this.dynamicStyles.size() - 1));
	}
	
	public final boolean hasDynamicStyles() {
		// A single style never changes, so it does not count as dynamic.
		return this.dynamicStyles.size() > 1;
	}
	
	public final ComponentSize getSize() {
		return this.size;
	}
	
	public void addListener(final EventType handledEventType, final Action action) {
		// Click and long-press handlers are built from this list inside createView. Listeners
		// added after that call are stored but never attached to the view.
		this.listeners.add(new EventActionPairs.EventActionPair(handledEventType, action));
	}
	
	public final List<EventActionPair> getListeners() {
		return Collections.unmodifiableList(this.listeners);
	}
	
	/* ============================================================================================
	 * PROTECTED METHODS
	 * ============================================================================================
	 */
	
	// Posts the runnable to the main thread for execution.
	protected final void postToMain(final Runnable runnable) {
		UiThread.postToMain(runnable);
	}
	
	// Causes the runnable to be executed on a non-main thread.
	protected final void runInBackground(final Runnable runnable) {
		UiThread.runInBackground(runnable);
	}
	
	/**
	 * Refreshes the active state of this component: it is active unless its parent is inactive.
	 */
	public final void refreshActive() {
		// The field is read directly. A parent whose state is 0 (not set yet) counts as active,
		// and a root component is always active.
		this.setActive(this.parent == null || this.parent.state != 2);
	}
	
	/**
	 * Sets the active state of this component. When the component becomes active and defers
	 * events, any events fired while it was inactive are delivered.
	 *
	 * @param active true to set the component active, false to force it inactive
	 */
	public void setActive(final boolean active) {
		// The state is written before delivery, so events that arrive during delivery see the
		// active state. Re-entering the pendingEvents lock inside deliverPendingEvents is allowed
		// because Java monitors are reentrant.
		this.state = (active ? 1 : 2);
		if (active && this.isEventDeferred()) {
			synchronized (this.pendingEvents) {
				if (this.pendingEvents.size() > 0) {
					this.deliverPendingEvents();
				}
			}
		}
	}
	
	protected final int getState() {
		return this.state;
	}
	
	public final void addStateListener(final ComponentStateListener listener) {
		if (!this.stateListeners.contains(listener)) {
			this.stateListeners.add(listener);
		}
	}
	
	public final boolean removeStateListener(final ComponentStateListener listener) {
		return this.stateListeners.remove(listener);
	}
	
	protected boolean hasListeners() {
		return !this.listeners.isEmpty();
	}
	
	/**
	 * Indicates whether this component currently has focus.
	 */
	public boolean isFocusable() {
		return this.focused;
	}
	
	/**
	 * Indicates whether this component or any of its descendants is focused.
	 */
	public boolean hasFocusedDescendant() {
		return this.focusCount > 0;
	}
	
	/**
	 * Indicates whether this component has a focused child.
	 *
	 * @return {@code true} if this component contains a focused child, {@code false} otherwise
	 */
	public final boolean hasFocusedChild() {
		return this.focusedChild != null;
	}
	
	protected final BaseComponent getFocusedChild() {
		return this.focusedChild;
	}
	
	protected void setFocused(final boolean focused) {
		if (this.focused != focused) {
			// focusCount counts this component's own focus plus every focused descendant reported
			// through onChildStateChanged. It changes only on a real transition, which keeps
			// increments and decrements paired.
			this.focusCount += (focused ? 1 : -1);
			this.focused = focused;
			this.onStateChanged(this.isFocusable());
			
			if (this.parent != null) {
				this.parent.onChildStateChanged(this, this.isFocusable());
				this.parent.onFocusedChildChanged(this, this.isFocusable());
			}
			
			for (final ComponentStateListener listener : this.stateListeners) {
				if (listener != null) {
					listener.onStateChanged(this, this.isFocusable());
				}
			}
		}
	}
	
	/**
	 * Called when the focus state of this component changes; containers pass it on to their
	 * children through {@link #onParentStateChanged(BaseComponent, boolean)}.
	 *
	 * @param state the new focus state of this component
	 */
	protected void onStateChanged(final boolean state) {
	}
	
	/**
	 * Receives the focus state of a parent, passed down by the containers above this component.
	 *
	 * @param parent the component whose state is reported
	 * @param parentState the reported focus state
	 */
	public void onParentStateChanged(final BaseComponent parent, final boolean parentState) {
		if (this.parentFocused != parentState) {
			this.parentFocused = parentState;
			
			for (final ComponentStateListener listener : this.stateListeners) {
				if (listener != null) {
					listener.onFocusedChildChanged(this, parent, parentState);
				}
			}
		}
	}
	
	/**
	 * Indicates whether the last state passed down by a parent was focused.
	 */
	public final boolean hasFocusedParent() {
		return this.parentFocused;
	}
	
	protected void onChildStateChanged(final BaseComponent child, final boolean stateOn) {
		// Every ancestor adjusts its own count and forwards the original child, so each level's
		// count includes all focused descendants below it.
		this.focusCount += (stateOn ? 1 : -1);
		
		if (this.parent != null) {
			this.parent.onChildStateChanged(child, stateOn);
		}
		
		for (final ComponentStateListener listener : this.stateListeners) {
			if (listener != null) {
				listener.onChildStateChanged(this, child, stateOn);
			}
		}
	}
	
	public void onFocusedChildChanged(final BaseComponent child, final boolean stateOn) {
		this.focusedChild = (stateOn ? child : null);
		
		for (final ComponentStateListener listener : this.stateListeners) {
			if (listener != null) {
				listener.onFocusedChildChanged(this, child, stateOn);
			}
		}
	}
	
	public void applySelection(final boolean selected) {
		final View view = this.contentView;
		if (this.contentView != null) {
			final Context context = view.getContext();
			
			if (selected) {
				//drawable to use for selection
				final Drawable selectedBackground = context.getResources().getDrawable(AppResources.drawable.selected_item_drawable);
				selectedBackground.setColorFilter(ConfigManager.getInstance().getCurrentConfig().getHighlightColor(context), PorterDuff.Mode.SRC_ATOP);
				view.setBackground(selectedBackground);
			} else {
				view.setBackground(context.getResources().getDrawable(android.R.color.transparent));
			}
		}
	}
	
	/**
	 * Recursively searches for a component with the provided id by querying every ancestor
	 * component to see if it has the provided id, and every descendent.
	 *
	 * @param componentId the id of the component to search for
	 * @return a {@link BaseComponent} representing the component with the provided id, if
	 * one was found, or {@code null} if one was not.
	 */
	public final BaseComponent findComponent(final String componentId) {
		// This is a breadth-first walk over a graph, not a tree: the visited set stops cycles. The
		// base node enqueues only its parent, so from a leaf the search moves upward; overrides of
		// findComponentNode decide what else is enqueued. componentId must be non-null.
		final LinkedList<BaseComponent> queue = new LinkedList<>();
		final Set<BaseComponent> components = new HashSet<>();
		queue.add(this);
		
		while (!queue.isEmpty()) {
			final BaseComponent target = queue.pop();
			if (components.contains(target)) {
				continue;
			}
			
			final BaseComponent result = target.findComponentNode(componentId, queue, components);
			if (result != null) {
				return result;
			}
		}
		
		return null;
	}
	
	protected BaseComponent findComponentNode(final String componentId, final LinkedList<BaseComponent> queue, final Set<BaseComponent> visited) {
		if (componentId.equals(this.getComponentId())) {
			return this;
		} else {
			// A node is marked visited before its parent is queued, so a parent already seen is
			// not queued again.
			visited.add(this);
			if (this.parent != null && !visited.contains(this.parent)) {
				queue.add(this.parent);
			}
		}

		return null;
	}
	
	/**
	 * Creates a new view from the providing this component. This may be either one view,
	 * or a view hierarchy, depending on the nature of the view.
	 *
	 * @param context  a valid {@link Context}
	 * @param data     the data to use for binding this view
	 * @param defaultParams layout parameters to use by default on any root level views created for this component outside of overrides (accessible via {@link #getContentView()})
	 * @return a {@link View} describing this view or view hierarchy
	 */
	public final View createView(final Context context, final Bindable data, final ViewGroup.LayoutParams defaultParams) {
		// getAndSet marks the view as created. A second call is only warned about, and only when
		// analytics is enabled; it still proceeds and replaces bindable and contentView.
		if (this.viewCreated.getAndSet(true) && CoreConfig.analyticsEnabled) {
			Logger.warn(this.tag, "An attempt was made to create a components view more than once; this can lead to memory leaks");
		}
		
		this.bindable = data;
		
		//create our component content layout
		final ContentStateLayout layout = new ContentStateLayout(context);
		this.buildView(context, layout, data);
		
		View contentView = layout.getContentView();
		
		final boolean hasAspectRatio = this.aspectRatio > 0f;
		// The wrapper layout is dropped only when all of these hold: the subclass fills from
		// style, there is no aspect ratio, no dynamicStyle entry has a border, the scrolling
		// behaviour is 0, and buildView supplied a content view. Otherwise the wrapper becomes the
		// root. Either branch leaves contentView non-null, which every call below relies on.
		if (this.isFilledFromStyle() && !hasAspectRatio && !this.hasBorderStyle && (layout.getScrollingBehaviour() == 0) &&
				(contentView != null)) {
			//no need for the layout.root ContentStateContainer, it's covered by our counterpart
			layout.setContentView(null);
		} else {
			//need the layout.root ContentStateContainer... though clip padding will crop view when actual padding is used... tricky!
			if (hasAspectRatio) {
				layout.setAspectRatio(this.aspectRatio);
			}
			
			contentView = layout;
		}
		
		this.contentView = contentView;

		//set the default layout params on the root view
		contentView.setLayoutParams(defaultParams);
		
		if (!this.listeners.isEmpty()) {
			Logger.verbose(this.tag, "Adding listeners to self: " + Utils.collectionToString(this.listeners));
			final List<Action> clickActions = new ArrayList<>();
			final List<Action> longPressActions = new ArrayList<>();
			
			for (final EventActionPair pair : this.listeners) {
				switch (pair.getEvent()) {
					case SELECT:
						clickActions.add(pair.getAction());
						break;
					case LONG_PRESS:
						longPressActions.add(pair.getAction());
						break;
					default:
						Logger.error(this.tag, "Could not determine how to attach event type to component: " + pair.getAction());
						break;
				}
			}
			
			if (!clickActions.isEmpty()) {
				contentView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						// The activity is resolved on the main thread at click time. The actions
						// then run in the background, and each click looks up the action context
						// anew.
						final Activity activity = UiUtils.getActivity(v);
						if (activity == null) {
							Logger.error(BaseComponent.this.tag, "Failed to execute actions; activity could not be inferred.");
						} else {
							UiThread.runInBackground(new Runnable() {
								public void run() {
									ActionVisitor toVisit = BaseComponent.this.getActionContext();
									for (final Action action : clickActions) {
										action.execute(toVisit, activity, BaseComponent.this, null);
									}
								}
							});
						}
					}
				});
			}
			if (!longPressActions.isEmpty()) {
				contentView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(final View v) {
						final Activity activity = UiUtils.getActivity(v);
						final boolean result;
						if (activity == null) {
							Logger.error(BaseComponent.this.tag, "Failed to execute actions; activity could not be inferred.");
							result = false;
						} else {
							UiThread.runInBackground(new Runnable() {
								public void run() {
									ActionVisitor toVisit = BaseComponent.this.getActionContext();
									for (final Action action : longPressActions) {
										action.execute(toVisit, activity, BaseComponent.this, null);
									}
								}
							});
							// Returning true consumes the long press. A failed lookup returns
							// false so the platform can handle the press instead.
							result = true;
						}
						
						return result;
					}
				});
			}
			
			// View.setForeground requires API 23.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				final Drawable rippleDrawable = context.getDrawable(AppResources.drawable.ripple);
				contentView.setForeground(rippleDrawable);
			}
		}
		
		//configure state management
		if (this.hasListeners()) {
			contentView.setFocusable(true);
			contentView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(final View v, final boolean focused) {
					Logger.verbose(BaseComponent.this.tag, "Focus changed: " + focused);
					BaseComponent.this.setFocused(focused);
					BaseComponent.this.applySelection(BaseComponent.this.focused);
				}
			});
		} else {
			contentView.setFocusable(false);
		}
		
		if (this.visibleCondition != null) {
			// The view stays hidden, with state 0, until the first evaluation decides its
			// visibility.
			this.visibility = 0; //not calculated
			
			contentView.setVisibility(View.GONE); //default to hidden while we determine what the actual visibility should be
			
			// Both registrations are kept so that onDestroy can release them.
			this.visibilityToken.set(ConfigManager.getInstance().getStateChangeManager().bind(this.visibilityListener, this.visibleCondition));
			this.visibilitySubscription = BindingFactory.create(this, new ComponentStateListener() {
				final public void onStateChanged(final BaseComponent source, final boolean state) {
					BaseComponent.this.visibilityRecalculator.requestRun();
				}
				
				final public void onChildStateChanged(final BaseComponent source, final BaseComponent child, final boolean state) {
					BaseComponent.this.visibilityRecalculator.requestRun();
				}
				
				final public void onFocusedChildChanged(final BaseComponent source, final BaseComponent child, final boolean state) {
					BaseComponent.this.visibilityRecalculator.requestRun();
				}
			}, this.visibleCondition);
			this.visibilityRecalculator.scheduleIfIdle();
		}
		
		if (this.dynamicStyles.size() > 0) {
			//apply the default style until the dynamic style has been calculated
			final ComponentStyle defaultStyle = this.getDefaultStyle();
			assert (defaultStyle != null);
			// The default style is applied synchronously so the view has its padding and border
			// before the first dynamic evaluation. activeStyle stays null here, so the first
			// recalculation never matches it by identity and always applies and notifies.
			this.applyStyle(this.contentView, defaultStyle);
			
			//register to watch for state changes that would set off listeners for these dynamic styles, and let them recalculate
			final ComponentStateListener styleWatcher = new ComponentStateListener() {
				final public void onStateChanged(final BaseComponent source, final boolean state) {
					BaseComponent.this.styleRecalculator.requestRun();
				}
				
				final public void onChildStateChanged(final BaseComponent source, final BaseComponent child, final boolean state) {
					BaseComponent.this.styleRecalculator.requestRun();
				}
				
				final public void onFocusedChildChanged(final BaseComponent source, final BaseComponent child, final boolean state) {
					BaseComponent.this.styleRecalculator.requestRun();
				}
			};
			
			final Collection<ConditionalExpression> styleExpressions = new ArrayList<>(this.dynamicStyles.size());
			for (final ComponentStyle style : this.dynamicStyles) {
				styleExpressions.add(style.getConditional());
			}
			this.dynamicStyleToken.set(ConfigManager.getInstance().getStateChangeManager().bindExpressions(this.styleChangeListener, styleExpressions));
			this.dynamicStyleSubscription = BindingFactory.create(this, styleWatcher, styleExpressions);
			this.styleRecalculator.scheduleIfIdle();
		}
		
		// Set the content description for this view as the component id.
		// This is useful for both testing and accessibility.
		contentView.setContentDescription(this.getComponentId());
		
		// Ensure each view has an id set on it.
		if (contentView.getId() == View.NO_ID) {
			contentView.setId(View.generateViewId());
		}
		
		return contentView;
	}
	
	/* ============================================================================================
	 * IMPLEMENT THIS SUBCLASSING METHODS!
	 * ============================================================================================
	 */
	
	protected abstract void buildView(final Context context, final ContentStateLayout layout, final Bindable data);

	protected void applyStyle(final View view, final ComponentStyle style) {
		final ComponentStyle.StyleBorder border = style.getBorder();
		if (border != null) {
			// Borders are drawn only on the wrapper layout. hasBorderStyle keeps that wrapper when
			// the style or a dynamicStyle entry defines a border.
			if (view instanceof ContentStateLayout) {
				((ContentStateLayout)view).setBorder(border.buildDrawable(view.getContext()));
			} else {
				Logger.warn(this.tag, "Attempt to apply a border to a view which is not a ComponentLayout; view generation failed somehow");
			}
		}
		// Padding and margin are written only when the style defines positive values. Switching to
		// a style without them leaves the previous values on the view.
		style.applyPadding(view);
		style.applyMargin(view);
	}
	
	/**
	 * Indicates whether this component relies on style to fill. By default this is {@code false}.
	 *
	 * @return {@code true} if this component relies on style to fill, {@code false} otherwise
	 */
	protected boolean isFilledFromStyle() {
		return false;
	}
	
	/* ============================================================================================
	 * CLEAN-UP METHODS
	 * ============================================================================================
	 */
	
	public void onDestroy(final Context context) {
		// A mismatched call is only warned about; cleanup still runs.
		if (!this.viewCreated.getAndSet(false)) {
			Logger.warn(this.tag, "A call was made to onDestroyView out of step with onCreateView; this can lead to undefined behaviour within component views.");
		}
		
		if (this.visibleCondition != null) {
			// getAndSet(null) ensures each token is unbound at most once.
			final Long toUnbind = this.visibilityToken.getAndSet(null);
			if (toUnbind != null) {
				ConfigManager.getInstance().getStateChangeManager().unbind(toUnbind);
			}
			if (this.visibilitySubscription != null) {
				BindingFactory.release(this.visibilitySubscription);
				this.visibilitySubscription = null;
			}
		}
		
		if (this.dynamicStyles.size() > 0) {
			final Long toUnbind = this.dynamicStyleToken.getAndSet(null);
			if (toUnbind != null) {
				ConfigManager.getInstance().getStateChangeManager().unbind(toUnbind);
			}
			if (this.dynamicStyleSubscription != null) {
				BindingFactory.release(this.dynamicStyleSubscription);
				this.dynamicStyleSubscription = null;
			}
		}
		
		// Discard any events that were never delivered
		synchronized (this.pendingEvents) {
			final int count = this.pendingEvents.size();
			if (count > 0) {
				Logger.warn(this.tag, "Number of undelivered state change events: " + count);
			}
			this.pendingEvents.clear();
		}
		
		// Throttled runs still in flight check contentView for null after this.
		this.contentView = null;
		this.bindable = null;
		
		if (this.actionContext != null) {
			this.actionContext.clearCache();
		}
	}
	
	/* ============================================================================================
	 * ACTION RELATED METHODS
	 * ============================================================================================
	 */
	
	public final View getContentView() {
		return this.contentView;
	}
	
	public final void setActionContext(final ActionVisitor actionContext) {
		this.actionContext = actionContext;
	}
	
	public ActionVisitor getActionContext() {
		// The action context is resolved at call time: first this component's own context, then
		// the nearest ancestor that has one, then the DefaultActionHandler singleton.
		return ((this.actionContext != null) ? this.actionContext : ((this.parent != null) ? this.parent.getActionContext() : DefaultActionHandler.getInstance()));
	}
	
	@SuppressWarnings("unchecked")
	public final <T extends Action> Set<Pair<BaseComponent, T>> collectComponents(final Class<T> typeToCollect) {
		final Set<Pair<BaseComponent, T>> result = new HashSet<>();
		return this.collectComponents(typeToCollect, result);
	}
	
	@SuppressWarnings("unchecked")
	public <T extends Action> Set<Pair<BaseComponent, T>> collectComponents(final Class<T> typeToCollect, final Set<Pair<BaseComponent, T>> result) {
		for (final EventActionPair pair : this.listeners) {
			//intentionally withheld instanceof check; short of matching sub-types, there is no reason that this cast SHOULD fail
			if (pair.getAction().getClass() == typeToCollect) {
				result.add(new Pair<BaseComponent, T>(this, (T)pair.getAction()));
			}
		}
		
		return result;
	}
	
	@SuppressWarnings("unchecked")
	public <T extends Action> Pair<BaseComponent, T> findFirstComponent(final Class<T> typeToFind) {
		for (final EventActionPair eventPair : this.listeners) {
			//intentionally withheld instanceof check; short of matching sub-types, there is no reason that this cast SHOULD fail
			if (eventPair.getAction().getClass() == typeToFind) {
				return new Pair<>(this, (T)eventPair.getAction());
			}
		}
		
		return null;
	}
	
	/* ============================================================================================
	 * GETTERS
	 * ============================================================================================
	 */
	
	public final Bindable getBindable() {
		return this.bindable;
	}
	
	protected final boolean isCreated() {
		return this.viewCreated.get();
	}
	
	private boolean evaluateVisibility(final Bindable data) {
		final boolean result;
		
		try {
			// A null condition means the component is always visible. An evaluation error also
			// yields visible.
			result = (this.visibleCondition == null || this.visibleCondition.evaluate(this, data));
		} catch (final ConditionalBindingParserException e) {
			Logger.error(this.tag, "Failed to determine visibility for component: " + e.getMessage());
			return true;
		}
		
		return result;
	}
	
	public final JsonObject getJson() {
		return this.json;
	}
	
	/* ============================================================================================
	 * HELPERS
	 * ============================================================================================
	 */
	
	// Fades in a view after the given start delay, in ms.
	protected final void fadeIn(final View viewToFadeIn, final int delay) {
		// Alpha is set to 0 before making the view visible, so it does not flash at full opacity.
		viewToFadeIn.setAlpha(0f);
		viewToFadeIn.setVisibility(View.VISIBLE);
		
		viewToFadeIn.animate()
				.alpha(1f)
				.setDuration(viewToFadeIn.getResources().getInteger(android.R.integer.config_shortAnimTime))
				.setStartDelay(delay)
				.setInterpolator(new AccelerateInterpolator())
				.start();
	}
	
	// Fades in a view after a 100 ms delay.
	protected final void fadeIn(final View viewToFadeIn) {
		this.fadeIn(viewToFadeIn, 100);
	}
	
	protected final void applyErrorStyle(final TextView view) {
		view.setBackground(view.getResources().getDrawable(AppResources.drawable.error_text_view_background));
		view.setTextSize(16);
		
		final int backgroundColor = ConfigManager.getInstance().getCurrentConfig().getHighlightColor(view.getContext());
		view.setTextColor(Utils.selectContrastColor(backgroundColor, 0.7f, Utils.adjustLightness(backgroundColor, -0.25f)));
		
		final int padding = Utils.dpToPx(view.getContext(), 4f);
		view.setPadding(padding, padding, padding, padding);
	}
	
	/**
	 * Notifies all up the hierarchy from this component upward
	 *
	 * @param key the key of the property changed (e.g. "selected")
	 * @param object the new value for the property (e.g. true)
	 */
	protected void notifyStateChange(final String key, final Object object) {
		// Each level, starting with this component, gets its own pooled background task. The
		// source stays the originating component all the way up.
		this.postStateChange(this, key, object);
		
		if (this.parent != null) {
			this.parent.notifyStateChange(this, key, object);
		}
	}
	
	/**
	 * Notifies all up the hierarchy from this component upward
	 *
	 * @param source the component raising the notification
	 * @param key the key of the property changed (e.g. "selected")
	 * @param object the new value for the property (e.g. true)
	 */
	protected void notifyStateChange(final BaseComponent source, final String key, final Object object) {
		this.postStateChange(source, key, object);
		
		if (this.parent != null) {
			this.parent.notifyStateChange(source, key, object);
		}
	}
	
	private void postStateChange(final BaseComponent source, final String key, final Object value) {
		PendingStateChange.obtain().prepare(this, source, key, value);
	}
	
	private void handleStateChange(final BaseComponent source, final String key, final Object value) {
		if (this.visibleCondition != null) {
			// A recalculation is scheduled only when the source has a non-empty id that
			// DataBinder.ComponentStateBindable.referencesDescendant against the expression. The key is not
			// consulted.
			if (matchesCondition(this.visibleCondition, source, key)) {
				this.visibilityRecalculator.scheduleIfIdle();
			}
		}
		
		for(final ComponentStyle style : this.dynamicStyles) {
			if (matchesCondition(style.getConditional(), source, key)) {
				this.styleRecalculator.scheduleIfIdle();
				// One schedule covers every style, so the loop stops at the first style that
				// matches.
				break;
			}
		}
	}
	
	private static boolean matchesCondition(final ConditionalExpression visibleCondition, final BaseComponent source, final String key) {
		final String id = source.getComponentId();
		return (!TextUtils.isEmpty(id) &&
				DataBinder.ComponentStateBindable.referencesDescendant(id, visibleCondition.getExpression()));
	}
	
	/**
	 * Registers an internal property access point on this component that can be used by
	 * other components to fetch derived data.
	 *
	 * @param key      the key to use to reference this property
	 * @param supplier the supplier to use to provide the property value
	 */
	protected final void setProperty(final String key, final PropertySupplier supplier) {
		// ConcurrentHashMap rejects a null key or supplier. A later call replaces an earlier one,
		// including the "name" property set in the constructor.
		this.properties.put(key, supplier);
	}
	
	/**
	 * Retrieves the value of a property by key.
	 *
	 * @param key the key of the property to retrieve
	 * @return the value of the associated property, or {@code null} if one was not found
	 */
	public final Object getProperty(final String key) {
		final PropertySupplier supplier = this.properties.get(key);
		// A missing key and a supplier that returns null both yield null.
		return ((supplier != null) ? supplier.getValue() : null);
	}
	
	/**
	 * Adds a new style listener to this component.
	 *
	 * @param listener {@link StyleListener listener} to add
	 */
	public final void addStyleListener(final StyleListener listener) {
		synchronized (this.styleListeners) {
			this.styleListeners.add(listener);
		}
	}
	
	/**
	 * Removes an existing style listener from this component.
	 *
	 * @param listener {@link StyleListener listener} to remove
	 * @return {@code true} if the listener was successfully removed, {@code false} otherwise
	 */
	public final boolean removeStyleListener(final StyleListener listener) {
		synchronized (this.styleListeners) {
			return this.styleListeners.remove(listener);
		}
	}

}
