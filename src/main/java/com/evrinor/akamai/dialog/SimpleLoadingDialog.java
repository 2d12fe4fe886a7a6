/*
 * Loading overlay with two styles: style 0 shows only a progress indicator, style 1 also shows a
 * message in a chosen colour and font. The factories put the style, a two-entry colour array, the
 * message and the font name into the arguments bundle. onCreate reads them back, and createView
 * inflates the layout for the style and applies them. An optional dismiss listener runs at most
 * once per registration, from whichever of onStop and onCancel comes first.
 */
package com.evrinor.akamai.dialog;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evrinor.akamai.AppResources;
import com.evrinor.ui.views.colorable.ColorableProgressBar;
import com.evrinor.ui.views.typefaces.FontManager;
import com.evrinor.ui.views.typefaces.FontManager.FontFace;
import com.evrinor.ui.views.typefaces.FontTextView;

import java.util.concurrent.atomic.AtomicBoolean;

public class SimpleLoadingDialog extends AbstractDialogFragment
{
	private static final String BUNDLE_STYLE = "SimpleLoadingDialog.BUNDLE_STYLE";
	private static final String BUNDLE_COLORS = "SimpleLoadingDialog.BUNDLE_COLORS";
	private static final String BUNDLE_MESSAGE = "SimpleLoadingDialog.BUNDLE_MESSAGE";
	private static final String BUNDLE_FONT_NAME = "SimpleLoadingDialog.BUNDLE_FONT_NAME";

	private int style = 0;
	private String message = null;
	private FontFace font = FontManager.getDefaultFont();
	/**
	 * Index 0 colours the progress bar and index 1 the message text; style 0 stores the same
	 * colour in both.
	 */
	private final int[] colors = { Color.GRAY, Color.GRAY };
	private Runnable dismissListener;
	private final AtomicBoolean callbackFired = new AtomicBoolean(false);

	public static SimpleLoadingDialog newInstance(final int color)
	{
		final SimpleLoadingDialog result = new SimpleLoadingDialog();
		final Bundle args = new Bundle();

		args.putInt(BUNDLE_STYLE, 0);
		args.putIntArray(BUNDLE_COLORS, new int[] { color, color });

		result.setArguments(args);
		return result;
	}

	public static SimpleLoadingDialog newInstance(final int overlayColor, final int textColor, final String message, final FontFace font)
	{
		final SimpleLoadingDialog result = new SimpleLoadingDialog();
		final Bundle args = new Bundle();

		args.putInt(BUNDLE_STYLE, 1);
		args.putIntArray(BUNDLE_COLORS, new int[] { overlayColor, textColor });
		args.putString(BUNDLE_MESSAGE, message);
		// The font travels as its toString name and is looked up again with FontManager.getFont in
		// onCreate; a null font keeps the default.
		args.putString(BUNDLE_FONT_NAME, font != null ? font.toString() : null);

		result.setArguments(args);
		return result;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// getArguments is used with no null check, so an instance needs arguments set, as both
		// newInstance methods do.
		final Bundle args = getArguments();
		style = args.getInt(BUNDLE_STYLE);
		final int[] argColors = args.getIntArray(BUNDLE_COLORS);

		// A missing or wrong-length array fails here, before the copy into the fixed two-slot
		// field.
		if(argColors == null || argColors.length != 2)
		{
			throw new IllegalArgumentException("Provided colors must be of length 2");
		}
		else
		{
			System.arraycopy(argColors, 0, colors, 0, 2);
		}

		// Message and font are read only for style 1; style 0 keeps a null message and the default
		// font.
		if(style == 1)
		{
			this.message = args.getString(BUNDLE_MESSAGE);

			final String fontName = args.getString(BUNDLE_FONT_NAME);
			if(fontName != null)
			{
				font = FontManager.getFont(fontName);
			}
		}
	}

	@Override
	protected final int getThemeResource()
	{
		return AppResources.style.SimpleLoadingDialog;
	}

	@Override
	protected boolean isCanceledOnTouchOutside()
	{
		return false;
	}

	@Override
	public final View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View view;
		switch(style)
		{
			case 0:
				view = inflater.inflate(AppResources.layout.simple_loading_dialog_overlay, container, false);
				break;
			case 1:
				view = inflater.inflate(AppResources.layout.simple_loading_dialog_message, container, false);
				final FontTextView text = (FontTextView) view.findViewById(AppResources.id.message);
				text.setText(message);
				text.setTextColor(colors[1]);
				text.setFont(font);
				break;
			default:
				// Any style other than 0 or 1 fails here, at view creation, not in onCreate.
				throw new RuntimeException("Unknown style for SimpleLoadingDialog: "+style);
		}

		final ColorableProgressBar progress = (ColorableProgressBar) view.findViewById(AppResources.id.progress);
		progress.setColor(colors[0]);
		return view;
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// getAndSet checks and marks the flag in one step, so when onCancel and onStop both run
		// for one dismissal, the listener runs only in whichever comes first.
		if(dismissListener != null && !callbackFired.getAndSet(true))
		{
			dismissListener.run();
		}
	}

	@Override
	public void onCancel(final DialogInterface dialog)
	{
		super.onCancel(dialog);
		if(dismissListener != null && !callbackFired.getAndSet(true))
		{
			dismissListener.run();
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Dropping the listener here means the fragment stops referencing it after destruction,
		// and the reset flag lets a newly registered listener fire again.
		dismissListener = null;
		callbackFired.set(false);
	}

	/**
	 * Registering resets the once-only flag and returns this, so it can be chained after
	 * newInstance.
	 */
	public SimpleLoadingDialog setDismissListener(final Runnable dismissListener)
	{
		this.dismissListener = dismissListener;
		this.callbackFired.set(false);
		return this;
	}
}
