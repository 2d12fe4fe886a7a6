package com.evrinor.videa.module.core.components.containers.selector;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.util.Pair;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.evrinor.support.DeviceFormHelper;
import com.evrinor.support.Logger;
import com.evrinor.ui.views.colorable.TintedStateDrawable;
import com.evrinor.ui.views.typefaces.FontManager;
import com.evrinor.ui.views.typefaces.FontTextView;
import com.evrinor.videa.module.core.R;
import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.components.BaseComponent.ComponentStyle;
import com.evrinor.videa.module.core.components.viewgroups.ContentStateLayout;
import com.evrinor.videa.module.core.components.widgets.LabelComponent;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.databinding.Bindable;
import com.evrinor.videa.module.core.exceptions.InvalidConfigurationException;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * <p>An implementation of the AbstractSelector that renders entries within an Android Spinner.</p>
 */
public final class SpinnerContainer extends AbstractSelector
{
	/**
	 * Created in buildView and cleared in onDestroy, so populate and applyStyle must check it
	 * for null.
	 */
	private Spinner spinner;
    
    /*
     *  CONSTRUCTOR
     */
    
    public SpinnerContainer(final JsonObject json, final BaseComponent parent) throws InvalidConfigurationException
    {
        super(json, parent);
    }

    /*
     *  SELECTOR DEFINITION METHODS
     */

    @Override
    @NonNull
    protected ComponentStyle createStyle(@NonNull final JsonObject json) throws InvalidConfigurationException
    {
        return new SpinnerItem(json);
    }
    
    /*
     *  VIEW METHODS
     */
    
    @SuppressWarnings("unchecked")
	@Override
	protected final void buildView(final Context context, final ContentStateLayout rootView, final Bindable bindable)
	{
		// Each buildView call builds a new Spinner, and the listeners below read this field
		// rather than a captured local.
		spinner = new Spinner(context);
        spinner.setBackgroundColor(Color.TRANSPARENT);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public final void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
				try {
					// The entry pair is read from the adapter at this position, so it is available
					// even before a row view is laid out. Any failure is logged so
					// that a selection cannot crash the view.
					onEntrySelected((Pair<String, Bindable>) parent.getItemAtPosition(position));
				} catch (final Exception e) {
					Logger.error(tag, "Failed to react to item selection at position " + id, e);
				}
			}

			@Override
			public final void onNothingSelected(final AdapterView<?> parent) {
				// nothing to do
			}
		});

        spinner.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public final void onFocusChange(final View v, final boolean hasFocus) {
                // When the spinner gains focus, focus moves to the displayed row view, which on
                // television devices is focusable only while the spinner is enabled.
                if((spinner != null) && hasFocus)
                {
                    final View selectedView = spinner.getSelectedView();
                    if(selectedView != null) {
                        selectedView.requestFocus();
                    }
                }   
            }
        });
		rootView.setContentView(spinner);
        
        final PlainDescriptor plainDescriptor = getPickerDescriptor();
        if(plainDescriptor != null)
        {
            plainDescriptor.applyPadding(spinner);
            plainDescriptor.applyMargin(spinner);
        }
	}

    @Override
    protected final void applyStyle(final View view, final ComponentStyle descriptor)
    {
        super.applyStyle(view, descriptor);

        if(spinner != null)
        {
            // Only SpinnerItem descriptors carry a background and a label style; other descriptors
            // get just the base configuration.
            if(descriptor instanceof SpinnerItem)
            {
                final SpinnerItem spinnerItem = (SpinnerItem)descriptor;
                spinner.setBackground(spinnerItem.getBackground());
                
                // No adapter exists until populate has run, so the first style change can arrive
                // before there are any rows to restyle.
                final SpinnerAdapter spinnerAdapter = (SpinnerAdapter)spinner.getAdapter();
                if(spinnerAdapter != null)
                {
                    spinnerAdapter.updateSelectedItem(spinnerItem);
                }
            }
        }
    }

    @Override
	public final void onDestroy(final Context context)
	{
		super.onDestroy(context);

		// A spinner from an earlier view must not be reused, so populate logs an error until
		// buildView creates a new one.
		spinner = null;
	}

    @Override
	protected final void populate(@NonNull final List<Pair<String, Bindable>> entries)
	{
		if (spinner == null)
		{
			// the calls are either done out of order or the view is not created
			Logger.error(tag, "Spinner was null when drawSelectorEntries() was called; a call to onCreateView() must preceded any loading calls!");
		}
		else
		{
			// With zero or one entry there is nothing to choose, so the spinner is disabled and
			// the adapter draws no arrow.
			boolean enabled = entries.size() > 1;
			spinner.setEnabled(enabled);

			// Each populate call builds a new adapter, and it reads the active style once, at
			// construction.
			spinner.setAdapter(new SpinnerAdapter(
				spinner.getContext(),
				R.layout.component_collection_view_spinner_item,
				R.id.collection_view_spinner_item_text,
				entries,
				enabled));
		}
	}

    /*
     *  INNER CLASSES
     */

    private static final class SpinnerItem extends StyledDescriptor
    {
        /**
         * Used the resolve any discreet style related to the default text contents of the SpinnerItem.
         */
        private final LabelComponent.LabelStyle component;

        /*
         *  CONSTRUCTOR
         */

        private SpinnerItem(final JsonObject json) throws InvalidConfigurationException
        {
            super(json);

            // The label style is parsed from the same JSON as the descriptor itself.
            this.component = new LabelComponent.LabelStyle(json) {};
        }

        /*
         *  ACCESSORS
         */

        private int getStyleId() {
            // This returns the label color, which the adapter uses as the arrow tint.
            return this.component.getColor();
        }

        private LabelComponent.LabelStyle getComponent() {
            return this.component;
        }
    }

    private final class SpinnerAdapter extends ArrayAdapter<Pair<String, Bindable>>
	{
		/**
		 * The style the adapter objects should utilize.
		 */
		private SpinnerItem selectedItem;

		// An implementation note, the next two fields are also passed to the parent class's constructor.

		/**
		 * Resource ID of the View layout to inflate.
		 */
		private final int layoutId;

		/**
		 * Reference to the ID of the text view within the layout that should be updated with the displayed Spinner text.
		 *
		 * @see #layoutId
		 */
		private final int textViewId;

		/**
		 * Flag indicating if the containing Spinner is enabled (or not) and the corresponding appearance of the arrows on the right-side of the control.
		 */
		final boolean arrowsEnabled;

		/**
		 * The arrow to display for the right-hand side of the Spinner.
		 */
		private final Drawable arrowDrawable;

		/*
		 *	CONSTRUCTOR
		 */

		/**
		 * Creates a new adapter to adapt values in an Android Spinner container.
		 *
		 * @param context The context the adapter is bound.
		 * @param layoutId The resource ID of the View layout to be inflated. See {@link #layoutId} for more information
		 * @param textViewId The reference to the ID of the text view within the layout that should be updated with the displayed Spinner text. See {@link #textViewId} for more information
		 * @param entries The entries to apply to the View
		 * @param arrowsEnabled Whether the arrows on the Spinner are enabled or not.
		 */
		private SpinnerAdapter(
			@NonNull final Context context,
			final int layoutId,
			final int textViewId,
			@NonNull final List<Pair<String, Bindable>> entries,
			final boolean arrowsEnabled)
		{
			super(context, layoutId, textViewId, entries);

			// The active style is expected to come from createDescriptor, so it is a SpinnerItem
			// or null. Null is handled by the arrow tint and by bindItem.
			this.selectedItem = (SpinnerItem) getActiveStyle();
			this.layoutId = layoutId;
			this.textViewId = textViewId;
			this.arrowsEnabled = arrowsEnabled;

			if (arrowsEnabled)
			{
				// The arrow bitmap is rotated a quarter turn clockwise, and the rotation produces
				// a new bitmap.
				final Bitmap bitmap = BitmapFactory.decodeResource(
					context.getResources(), R.drawable.ic_play_arrow_white_24dp);
				final Matrix matrix = new Matrix();
				matrix.postRotate(90f);
				this.arrowDrawable = new BitmapDrawable(
					context.getResources(),
					Bitmap.createBitmap(
						bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
				// The tint is fixed here. A later updateSelectedItem call restyles the rows but
				// does not recolor the arrow.
				this.arrowDrawable.setColorFilter(
					(selectedItem != null) ? selectedItem.getStyleId() : ConfigManager.getInstance().getCurrentConfig().getDefaultColor(context),
					PorterDuff.Mode.MULTIPLY);
			}
			else
			{
				// A disabled spinner gets a transparent drawable in the same slot, so getView can
				// always set a non-null arrow.
				this.arrowDrawable = new ColorDrawable(Color.TRANSPARENT);
			}
		}

		private void updateSelectedItem(final SpinnerItem spinnerItem)
		{
			this.selectedItem = spinnerItem;
			// Notifying the adapter rebinds the visible rows, so the new label style and
			// background are applied.
			this.notifyDataSetChanged();
		}

		/*
		 *	ADAPTER METHODS
		 */

		@Override
		public final View getView(final int position, final View convertView, @NonNull final ViewGroup parent)
		{
			// this is the currently displayed Spinner text
			final View view = bindItem(position, convertView, parent);

			// add the arrow indicating the dropdown
			final FontTextView textView = view.findViewById(textViewId);
			textView.setCompoundDrawablesWithIntrinsicBounds(null, null, arrowDrawable, null);

			// handling focus for Television devices
			if (DeviceFormHelper.isTelevision()) {
				// On television devices the row view takes the click itself, so the click is
				// forwarded to the spinner to open its list. The spinner field is read at click
				// time and may be null after onDestroy.
				view.setFocusable(arrowsEnabled);
				view.setFocusableInTouchMode(arrowsEnabled);
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public final void onClick(final View v) {
						if (spinner != null) {
							spinner.performClick();
						}
					}
				});
			}
			return view;
		}

		@Override
		public final View getDropDownView(final int position, final View convertView, @NonNull final ViewGroup parent)
		{
			final View view = bindItem(position, convertView, parent);

			// remove the arrow indicating the dropdown
			final FontTextView textView = view.findViewById(textViewId);
			// bindItem may return a recycled view that still has the arrow, so it is cleared
			// explicitly.
			textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

			return view;
		}

		private View bindItem(final int position, final View convertView, @NonNull final ViewGroup parent)
		{
			// Inflating against the parent without attaching gives the row the parent's layout
			// params. The adapter view then adds the row itself.
			final View view = (convertView != null) ? convertView : LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);

			// binds the values for the view
			final Pair<String, Bindable> item = getItem(position);
			// Assertions are normally disabled at runtime, so a null item fails at setText
			// instead.
			assert (item != null);

			final FontTextView textView = view.findViewById(textViewId);
			textView.setText(item.first);

            // Without a selected style the row falls back to the default font and the configured
            // default color.
            final LabelComponent.LabelStyle component = (selectedItem != null) ? this.selectedItem.getComponent() : null;

            // apply the discreet style to the listed item, if it is defined
            if (component != null)
            {
                component.applyTo(textView);
                component.applyViewStyle(textView);

                // One highlight drawable is shared by the pressed, focused, hovered and selected
                // states. A new state drawable is built on every bind.
                final TintedStateDrawable highlightStateDrawable = new TintedStateDrawable(parent.getContext());
                final int highlightColor = ConfigManager.getInstance().getCurrentConfig().getHighlightColor(parent.getContext());

                final GradientDrawable colorDrawable = new GradientDrawable();
                colorDrawable.setColor(highlightColor);

                // add in the normal states at the most specific and highest-priority items
                highlightStateDrawable.addState(new int[]{android.R.attr.state_pressed}, colorDrawable);
                highlightStateDrawable.addState(new int[]{android.R.attr.state_focused}, colorDrawable);
                highlightStateDrawable.addState(new int[]{android.R.attr.state_hovered}, colorDrawable);
                highlightStateDrawable.addState(new int[]{android.R.attr.state_selected}, colorDrawable);

                // use the appropriate default state, if defined
                Drawable stateBackgroundDrawable = this.selectedItem.getBackground();

                // A style without a background gets the configured default color as the background
                // for every other state.
                if(stateBackgroundDrawable == null) {
                    final GradientDrawable defaultDrawable = new GradientDrawable();
                    defaultDrawable.setColor(ConfigManager.getInstance().getCurrentConfig().getDefaultColor(parent.getContext()));

                    stateBackgroundDrawable = defaultDrawable;
                }

                // add in wildcard last
                highlightStateDrawable.addState(StateSet.WILD_CARD, stateBackgroundDrawable);

                view.setBackground(highlightStateDrawable);
            }
            else
            {
                // fallback to a default style if no style is defined
                textView.setFont(FontManager.getDefaultFont());
                textView.setTextColor(ConfigManager.getInstance().getCurrentConfig().getDefaultColor(parent.getContext()));
            }

			// The tag holds this row's entry pair and is set on every bind, including on
			// recycled views.
			view.setTag(item);
			return view;
		}
	}
}
