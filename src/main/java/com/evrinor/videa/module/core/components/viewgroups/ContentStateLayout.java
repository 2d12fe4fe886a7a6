package com.evrinor.videa.module.core.components.viewgroups;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evrinor.support.Logger;
import com.evrinor.support.Utils;
import com.evrinor.ui.views.colorable.ColorableProgressBar;
import com.evrinor.videa.module.core.background.FocusClipFrame;
import com.evrinor.videa.module.core.background.FocusClipLayout;
import com.evrinor.videa.module.core.components.BaseComponent;
import com.evrinor.videa.module.core.components.containers.ItemContainer;
import com.evrinor.videa.module.core.config.ConfigManager;
import com.evrinor.videa.module.core.databinding.DataBinder;

/**
 * Shows one of three children by state: content, loading or error. The content can be wrapped in a
 * scroll container.
 */
public final class ContentStateLayout extends BorderedFrameLayout {
	//CONSTANTS

	private static final String TAG = Logger.getTag(ContentStateLayout.class);

	//DATA
	
	// 0: content, 1: loading, 2: error
	private int state = 0;

	/**
	 * Left, top, right, bottom, in setPadding order. This padding goes on the scroll container
	 * while one exists, and on this layout otherwise.
	 */
	private final int[] padding = new int[4];
	
	// 0: no scrolling, 1 and 2: content wrapped in a scroll container
	private int scrollBehaviour = 0;
	private ViewGroup scrollContainer;
	private View contentView;
	private Drawable contentBackground;

	private View loadingView;
	private View errorView;
	
	public ContentStateLayout(Context context) {
		super(context);
		setClipChildren(false);
		setClipToPadding(false);
	}
	
	@SuppressWarnings("deprecation")
	public final void setScrollingBehaviour(int scrollingBehaviour) {
		//only do this if we have a change to make
		if(this.scrollBehaviour == scrollingBehaviour) return;
		
		//cache whether we had a scrolling behaviour for later
		boolean hadScrollBehaviour = this.scrollBehaviour != 0;
		
		//update our local scrolling behaviour
		this.scrollBehaviour = scrollingBehaviour;
		
		switch(this.scrollBehaviour) {
			case 0: {
				//remove the clipping frame
				if(scrollContainer != null) {
					// The content is detached from the container first so it can be added back
					// directly to this layout.
					scrollContainer.removeAllViews();
					removeView(scrollContainer);
				}
				scrollContainer = null;
				
				//attach the content view
				if(contentView != null) {
					// Index 0 keeps the content below the loading and error views, which are
					// appended later.
					addView(contentView, 0);
				}
				
				break;
			} case 1: {
				//remove any old scroll container
				if(hadScrollBehaviour && scrollContainer != null) {
					//detach the content view from the old container, then remove the container
					scrollContainer.removeAllViews();
					removeView(scrollContainer);
				}
				
				//add the scroll container
				scrollContainer = new FocusClipLayout(getContext());
				addView(scrollContainer, 0);
				
				//parent the existing content view (if we have one)
				if(contentView != null) {
					// When there was no scroll container, the content is a direct child and must
					// be detached before it can be re-parented.
					if(!hadScrollBehaviour) {
						//remove it from the view hierarchy
						removeView(contentView);
					}
					scrollContainer.addView(contentView);
				}
				
				break;
			} case 2: {
				//remove any old scroll container
				if(hadScrollBehaviour && scrollContainer != null) {
					//detach the content view from the old container, then remove the container
					scrollContainer.removeAllViews();
					removeView(scrollContainer);
				}
				
				//add the scroll container
				scrollContainer = new FocusClipFrame(getContext());
				addView(scrollContainer, 0);
				
				//parent the existing content view (if we have one)
				if(contentView != null) {
					if(!hadScrollBehaviour) {
						//remove it from the view hierarchy
						removeView(contentView);
					}
					scrollContainer.addView(contentView);
				}
				
				break;
			}
		}
		
		//if we have a scroll container
		if(scrollContainer != null) {
			//zero the padding on ourselves and set it on our scroll container
			scrollContainer.setClipChildren(false);
			scrollContainer.setClipToPadding(false);
			scrollContainer.setVerticalScrollBarEnabled(false);
			scrollContainer.setHorizontalScrollBarEnabled(false);
			scrollContainer.setPadding(padding[0], padding[1], padding[2], padding[3]);
			// Own padding is zeroed so it is not applied twice on top of the container's padding.
			setPadding(0, 0, 0, 0);
			
		} else {
			//not scrolling, apply the padding to ourselves
			setPadding(padding[0], padding[1], padding[2], padding[3]);
		}
	}
	
	public final int getScrollingBehaviour() {
		return this.scrollBehaviour;
	}
	
	public final void setAdditionalPadding(int[] contentPadding) {
		// Exactly four entries are copied. A shorter array throws IndexOutOfBoundsException. The
		// caller's array is not kept.
		System.arraycopy(contentPadding, 0, padding, 0, 4);
		
		if(scrollBehaviour == 0) {
			setPadding(padding[0], padding[1], padding[2], padding[3]);
			
		} else if(scrollContainer != null) {
			scrollContainer.setPadding(padding[0], padding[1], padding[2], padding[3]);
		}
	}
	
	//assigns a view to this content layout as "the content"
	@SuppressWarnings("deprecation")
	public final void setContentView(View view) {
		//if we have an existing content view, remove it from parenthood
		if(contentView != null) {
			if(scrollContainer != null) {
				// The container holds only the content view. Resetting the scroll makes new
				// content start at the top.
				scrollContainer.removeAllViews();
				scrollContainer.scrollTo(0, 0); //reset the scroll position
			} else {
				removeView(contentView);
			}
		}
		
		//assign the new reference to the content view
		contentView = view;
		
		//if the view is non-null, parent it
		if(contentView != null) {
			//assign the content background if we have one
			contentView.setBackground(contentBackground);
			
			//parent the content view to us
			if(scrollContainer != null) {
				scrollContainer.addView(contentView);
				
			} else {
				// Index 0, as in setScrollingBehaviour, keeps the content under the loading and
				// error views.
				addView(contentView, 0);
			}
		}
	}
	
	public final View getContentView() {
		return contentView;
	}
	
	@SuppressWarnings("deprecation")
	public final void setContentViewBackground(Drawable contentBackground) {
		this.contentBackground = contentBackground;
		
		//update our content background if we have one
		if(contentView != null) {
			contentView.setBackground(this.contentBackground);
		}
	}
	
	public final void setErrorView(View errorView) {
		if(this.errorView != null) {
			removeView(this.errorView);
		}
		
		this.errorView = errorView;
		
		if(this.errorView != null) {
			// The error view is added on top. setState then hides it unless the current state is
			// error.
			addView(this.errorView);
		}
		
		setState(state);
	}
	
	public final void setState(int state) {
		this.state = state;
		
		// Any state other than 0, 1 or 2 is stored but changes no visibility.
		switch(this.state) {
			case 0: {
				if(contentView != null) contentView.setVisibility(View.VISIBLE);
				if(loadingView != null) loadingView.setVisibility(View.GONE);
				if(errorView != null) errorView.setVisibility(View.GONE);
				break;
			} case 1: {
				// The spinner is created only once, on the first loading state, and is kept for
				// later loading states.
				if(loadingView == null) {
					ColorableProgressBar spinner = new ColorableProgressBar(getContext());
					
					//calculate a padding value
					int simplePadding = Utils.dpToPx(getContext(), 4.0f);
					spinner.setPadding(simplePadding, simplePadding, simplePadding, simplePadding);
					
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.WRAP_CONTENT,
							FrameLayout.LayoutParams.WRAP_CONTENT
					);
					// Only the horizontal gravity is set, so the spinner sits at the top of the
					// frame.
					params.gravity = Gravity.CENTER_HORIZONTAL;
					spinner.setLayoutParams(params);
					spinner.setColor(ConfigManager.getInstance().getCurrentConfig().getAccentColor(getContext()));
					
					loadingView = spinner;
					
					addView(loadingView);
				}
				
				if(contentView != null) contentView.setVisibility(View.GONE);
				if(loadingView != null) loadingView.setVisibility(View.VISIBLE);
				if(errorView != null) errorView.setVisibility(View.GONE);
				break;
			} case 2: {
				if(contentView != null) contentView.setVisibility(View.GONE);
				if(loadingView != null) loadingView.setVisibility(View.GONE);
				if(errorView != null) errorView.setVisibility(View.VISIBLE);
				break;
			}
		}
	}

	/**
	 * Applies the background of the given container style to the content view, bound against the given component.
	 * @param styleContext The component the style is bound against, may be null.
	 * @param style The container style providing the background.
	 */
	public final void bindContent(BaseComponent styleContext, ItemContainer.ContainerStyle style) {
		// Goes through setContentViewBackground so the drawable is also stored for content views
		// set later.
		ItemContainer.ContainerStyle.DrawableSink backgroundSink = new ItemContainer.ContainerStyle.DrawableSink() {
			@Override
			public final void applyDrawable(Drawable drawable) {
				setContentViewBackground(drawable);
			}
		};

		// A null styleContext yields a binder with a null bindable context.
		DataBinder binder = new DataBinder.Builder().withComponent(styleContext)
				.withContext(styleContext != null ? styleContext.getBindable() : null).build();

		style.applyBackground(getContext(), backgroundSink, binder);
	}
}
