package com.evrinor.videa.module.core.components.viewgroups;

import android.content.Context;

import com.evrinor.ui.views.AspectRatioFrameLayout;

/**
 * Internal extension of AspectRatioFrameLayout that controls whether onDraw is called, by default or because a subclass needs it.
 */
class DefaultDrawFrameLayout extends AspectRatioFrameLayout {
	private boolean drawByDefault = false;
	
	public DefaultDrawFrameLayout(Context context) {
		super(context);
		// Calls the overridable shouldDraw while subclass fields are still at their defaults.
		updateWillNotDraw();
	}
	
	public final void setShouldDrawByDefault(boolean shouldDrawByDefault) {
		this.drawByDefault = shouldDrawByDefault;
		updateWillNotDraw();
	}
	
	@Override
	public final void setWillNotDraw(boolean willNotDraw) {
		// An external setWillNotDraw only changes the default. shouldDraw in a subclass can still
		// force drawing.
		setShouldDrawByDefault(!willNotDraw);
	}
	
	protected final void updateWillNotDraw() {
		super.setWillNotDraw(!shouldDraw());
	}

	/**
	 * Subclasses OR their own needs into this and call updateWillNotDraw whenever those needs
	 * change.
	 */
	protected boolean shouldDraw() {
		return drawByDefault;
	}
}
