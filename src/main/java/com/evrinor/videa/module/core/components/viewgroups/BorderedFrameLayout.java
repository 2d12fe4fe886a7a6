/*
 * Draws an optional border drawable sized to the layout's tracked bounds. setBorder sizes it at
 * once and refreshes the will-not-draw flag, and onBoundsChanged resizes it after later size
 * changes.
 */
package com.evrinor.videa.module.core.components.viewgroups;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

class BorderedFrameLayout extends SelectableFrameLayout {
	private Drawable border;
	
	public BorderedFrameLayout(Context context) {
		super(context);
	}
	
	@Override
	protected boolean shouldDraw() {
		// Keeps onDraw enabled while a border is set, even when the base layouts would skip
		// drawing.
		return super.shouldDraw() || border != null;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if(border != null) border.draw(canvas);
	}
	
	@Override
	protected void onBoundsChanged(Rect bounds) {
		super.onBoundsChanged(bounds);
		
		if(border != null) {
			border.setBounds(bounds);
		}
		
		//since drawing state could have changed due to the border...
		invalidate();
	}
	
	public final void setBorder(Drawable border) {
		this.border = border;
		
		if(this.border != null) {
			this.border.setBounds(getBoundsRect());
		}
		
		//because drawing state could have changed
		updateWillNotDraw();
	}
}
