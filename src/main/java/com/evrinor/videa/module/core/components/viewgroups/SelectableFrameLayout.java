package com.evrinor.videa.module.core.components.viewgroups;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;

import com.evrinor.ui.views.colorable.ColorableAttributes;
import com.evrinor.videa.module.core.AppResources;
import com.evrinor.videa.module.core.config.ConfigManager;

/**
 * Frame layout that can draw a selection overlay on top of its children and scale itself while selected.
 */
@SuppressWarnings("unused")
class SelectableFrameLayout extends BoundsTrackingLayout {
	private final int animDuration;
	private final TransitionDrawable transitionDrawable;

	private boolean selected = false;
	// bit 2: scale while selected, bit 1: fade in the overlay while selected
	private int focusDisplayMode = 2;

	public SelectableFrameLayout(Context context) {
		this(context, null);
	}

	@SuppressWarnings("ConstantConditions")
    public SelectableFrameLayout(Context context, AttributeSet attrs) {
		// The parent only accepts a context, so attrs are used here solely to read the overlay
		// color.
		super(context);

		// configure the animation duration
		animDuration = context.getResources().getInteger(android.R.integer.config_shortAnimTime);

		// instantiate the transition drawable
		transitionDrawable = new TransitionDrawable(new Drawable[]{
				new ColorDrawable(Color.TRANSPARENT),
				context.getResources().getDrawable(AppResources.drawable.selected_item_drawable)
		});
		// With cross-fade on, the transparent layer fades out as the overlay fades in, rather than
		// the overlay being drawn over a layer that stays opaque.
		transitionDrawable.setCrossFadeEnabled(true);

		// parse a color from the passed attributes and assign it to the overlay drawable
		setColor(ColorableAttributes.getCustomColor(
				context,
				attrs,
				ConfigManager.getInstance().getCurrentConfig().getAccentColor(context)
		));

		// let this view redraw when the transition drawable changes
		transitionDrawable.setCallback(this);
	}

	@Override
	protected void onBoundsChanged(Rect bounds) {
		super.onBoundsChanged(bounds);

		//update the transition drawable's bounds
		transitionDrawable.setBounds(bounds);

		//invalidate
		invalidate();
	}

	public void applySelection(boolean select) {
		boolean wasSelected = selected;
		//assign the selection state
		selected = select;
		
		//if we're responsible for scaling...
		if((focusDisplayMode & 2) == 2) {
			//apply/remove scaling
			if(selected) {
				animate().scaleX(1.1f).scaleY(1.1f).setDuration(animDuration).start();
				
			} else {
				animate().scaleX(1.0f).scaleY(1.0f).setDuration(animDuration).start();
			}
		}
		
		//if we're responsible for overlay rendering
		if((focusDisplayMode & 1) == 1) {
			//cross fade to the overlay if it is selected
			if(selected) {
				transitionDrawable.startTransition(animDuration);
				
			} else if(wasSelected) {
				//jump to the overlay without animation, then fade it out
				transitionDrawable.startTransition(0);
				transitionDrawable.reverseTransition(animDuration);
			}
		}
	}
	
	/**
	 * Clears both the scale and the overlay whatever the current mode, because the mode is about
	 * to be replaced. Does nothing when not selected.
	 */
	private void unselectVisuals() {
		//if we were selected
		if(selected) {
			//remove our selection visuals
			transitionDrawable.startTransition(0);
			transitionDrawable.reverseTransition(animDuration);
			animate().scaleX(1.0f).scaleY(1.0f).setDuration(animDuration).start();
		}
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		
		//draw the selection overlay on top of the children
		transitionDrawable.draw(canvas);
	}
	
	@Override
	protected boolean verifyDrawable(Drawable who) {
		// Without this, invalidations coming from the transition drawable's callback would be
		// ignored, because it is not the view's background.
		return who == transitionDrawable || super.verifyDrawable(who);
	}
	
	public void setColor(int color) {
		// Only layer 1, the selected-item drawable, is tinted. Layer 0 stays transparent.
		transitionDrawable.getDrawable(1).setColorFilter(color, PorterDuff.Mode.MULTIPLY);
	}
	
	public final void setFocusDisplayMode(int focusDisplayMode) {
		// Order matters: visuals shown under the old mode are cleared first, then the current
		// selection is reapplied under the new mode.
		unselectVisuals();
		this.focusDisplayMode = focusDisplayMode;
		applySelection(selected);
	}
}
