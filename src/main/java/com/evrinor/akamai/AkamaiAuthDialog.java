/*
 * Runs a sign-in flow inside a dialog. When the session from getSession is not authenticated,
 * createView fetches a chooser list and shows it as a grid of tiles in a RecyclerView. Tapping a
 * tile loads that entry's LOGIN URL in the embedded WebView. When the WebView is asked to navigate
 * to a URL beginning with the session's redirect source, handleAuthRedirect shows a spinner, syncs
 * the session, passes the Boolean outcome to the result callback and dismisses; an already
 * authenticated session is logged out and then goes straight to that sync. The state field,
 * changed under the dialog's monitor, tells the back button whether to close, step back in the
 * WebView or return to the grid, and onDismiss reports false when no result was sent and drops
 * every view reference.
 */
package com.evrinor.akamai;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import com.evrinor.akamai.dialog.AbstractDialogFragment;
import com.evrinor.async.AsyncTasks;
import com.evrinor.support.DeviceFormHelper;
import com.evrinor.support.Logger;
import com.evrinor.support.Utils;
import com.evrinor.ui.base.UiUtils;
import com.evrinor.ui.views.AspectRatioFrameLayout;
import com.evrinor.ui.views.RippleFrameLayout;
import com.evrinor.ui.views.colorable.ColorableProgressBar;
import com.evrinor.ui.views.typefaces.FontTextView;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AkamaiAuthDialog extends AbstractDialogFragment
{
	//region Logging
	protected final String logTag2 = Logger.getTag(getClass());
	//endregion

	//region Customization/resources side of things
	protected abstract String getPromptText(final @NonNull Context context);

	/**
	 * Fills the grid panel, the opaque top of the fade gradient and the background behind each
	 * tile's image.
	 */
	protected abstract int getBackgroundColor(final @NonNull Context context);

	/**
	 * Used for the prompt and for the display-name label that replaces a logo that could not be
	 * loaded.
	 */
	protected abstract int getTextColor(final @NonNull Context context);

	/**
	 * Applied with SRC_IN to each row holder's border drawable, so only the drawable's shape is
	 * kept and its colour is replaced.
	 */
	protected abstract int getBorderColor(final @NonNull Context context);

	/**
	 * Colours both the full-panel spinner and the WebView page-load bar.
	 */
	protected abstract int getAccentColor(final @NonNull Context context);

	/**
	 * bindItem passes a callback that, when invoked, hides the image and shows the entry's display
	 * name instead; entries with an empty URL are routed to that callback and never reach this
	 * method.
	 */
	protected abstract void loadImage(final @NonNull ImageView imageView, final @NonNull String url, final @Nullable ErrorCallback errorCallback);

	/**
	 * Failure hook handed to loadImage for one tile.
	 */
	public interface ErrorCallback
	{
		void onError(final @NonNull Throwable exception);
	}
	//endregion

	//region Authentication machinery
	private ColorableProgressBar progressBar;
	/**
	 * These view references are filled by createView and set to null again by onDismiss. Every
	 * posted UI runnable and WebView callback therefore checks them for null, since network and
	 * page callbacks can arrive after dismissal.
	 */
	private ViewGroup idpsLayout;
	private FontTextView idpsPrompt;
	private RecyclerView idpsRecycler;
	private ViewGroup webViewContainer;
	private WebView webView;
	private ColorableProgressBar webViewProgress;

	/**
	 * The chooser request started by createView, kept so that a back press in LOGGING_IN and
	 * onDismiss can cancel it.
	 */
	private AkamaiRequest loginTask;
	/**
	 * Receives the sync result from handleAuthRedirect, or false from onDismiss when the dialog
	 * closes without one.
	 */
	private ValueCallback<Boolean> resultCallback;

	/**
	 * INIT until the chooser loads, SHOWING_IDPS while the grid is up, SHOWING_IDP_PAGE once a
	 * tile is tapped, LOGGING_IN after the redirect or logout. Reads and writes happen under
	 * synchronized(this).
	 */
	enum LoginState { INIT, SHOWING_IDPS, SHOWING_IDP_PAGE, LOGGING_IN }
	private LoginState state = LoginState.INIT;
	/**
	 * Set to true only after the sync result has been delivered, so that onDismiss does not report
	 * a second, false result.
	 */
	private final AtomicBoolean resultSent = new AtomicBoolean(false);

	protected abstract AkamaiClient getSession();
	//endregion

	//region DialogFragment lifecycle
	protected AkamaiAuthDialog()
	{
		super();
	}

	@Override
	protected final boolean isCanceledOnTouchOutside()
	{
		return false;
	}

	/**
	 * Returns this so the call can be chained when the dialog is built.
	 */
	public final @NonNull AkamaiAuthDialog setResultCallback(final @NonNull ValueCallback<Boolean> callback)
	{
		resultCallback = callback;
		return this;
	}

	/**
	 * Leaving the foreground ends the flow; no login state survives a stop.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		dismissAuth();
	}

	@Override
	protected final @StyleRes int getThemeResource()
	{
		return AppResources.style.AuthenticationDialog;
	}

	@Override
	public final @NonNull Dialog createDialog(@Nullable final Bundle savedInstanceState)
	{
		// Reset so that a dialog created again for the same fragment can report a fresh result.
		this.resultSent.set(false);
		final Dialog dialog = new Dialog(this.getActivity(), getThemeResource())
		{
			@Override
			public void onBackPressed()
			{
				// Locks the same monitor that guards every write to state, so the branch taken
				// matches the current screen.
				synchronized(AkamaiAuthDialog.this)
				{
					// The WebView is null before createView and after onDismiss, and in both cases
					// back just closes the dialog.
					if (webView == null)
					{
						super.onBackPressed();
					}
					else switch (state)
					{
						case INIT:
						case SHOWING_IDPS:
							super.onBackPressed();
							break;
						case SHOWING_IDP_PAGE:
							// Stops any page load in progress before navigating, so that late load
							// events do not replace the page chosen here.
							webView.stopLoading();

							//region If we can just back out of the flow, do so
							if (webView.canGoBack())
							{
								webView.goBack();
							}
							//endregion
							//region Else, return to the IDP select screen
							else
							{
								// With no WebView history left, the state goes back to the grid.
								// The blank page also lets onPageFinished wipe the provider pages
								// from history, so a later back press cannot return to them.
								state = LoginState.SHOWING_IDPS;
								webView.loadUrl("about:blank");
								showIdps();
							}
							//endregion

							break;
						// Cancels the stored request and clears the field, then falls through to
						// close the dialog.
						case LOGGING_IN:
							if (loginTask != null)
							{
								loginTask.cancel(true);
							}
							loginTask = null;

							//fall through
						default:
							super.onBackPressed();
							break;
					}
				}
			}


		};

		// The transparent window background leaves all drawing to the inflated layout.
		// ADJUST_RESIZE shrinks the window when the soft keyboard opens, so form fields in the
		// WebView stay reachable.
		final Window window = dialog.getWindow();
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		return dialog;
	}

	@Override
	public final @NonNull View createView(final @NonNull LayoutInflater inflater, final @Nullable ViewGroup container, final @Nullable Bundle savedInstanceState)
	{
		final View v = inflater.inflate(AppResources.layout.dialog_akamai_authentication, container, false);

		this.progressBar = (ColorableProgressBar)v.findViewById(AppResources.id.akamai_auth_progress);
		this.webViewContainer = (ViewGroup)v.findViewById(AppResources.id.akamai_auth_webview_container);
		this.webView = (WebView)v.findViewById(AppResources.id.akamai_auth_webview);
		this.webViewProgress = (ColorableProgressBar)v.findViewById(AppResources.id.akamai_auth_webview_progress);
		// The accent colour is read before bindWebView, so the page-load bar is coloured before
		// its first page.
		this.webViewProgress.setColor(this.getAccentColor(this.webViewProgress.getContext()));
		this.idpsLayout = (ViewGroup)v.findViewById(AppResources.id.akamai_auth_idps_layout);
		this.idpsRecycler = (RecyclerView)v.findViewById(AppResources.id.akamai_auth_idps_recycler);
		this.idpsPrompt = (FontTextView)v.findViewById(AppResources.id.akamai_auth_idps_prompt);

		// The fader gets a top-to-bottom gradient from the background colour to transparent, so
		// content slides under the panel's top edge.
		final View fader = v.findViewById(AppResources.id.fader_view);
		final GradientDrawable fade = new GradientDrawable();
		fade.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
		fade.setColors(new int[]{ this.getBackgroundColor(fader.getContext()), Color.TRANSPARENT });
		fader.setBackground(fade);

		idpsRecycler.setLayoutManager(new LinearLayoutManager(idpsRecycler.getContext(), LinearLayoutManager.VERTICAL, false));

		idpsLayout.setBackgroundColor(this.getBackgroundColor(idpsLayout.getContext()));

		// A null prompt hides the prompt view entirely instead of showing empty text.
		final String promptText = this.getPromptText(idpsPrompt.getContext());
		if (promptText == null)
		{
			idpsPrompt.setVisibility(View.GONE);
		}
		else
		{
			idpsPrompt.setText(promptText);
			idpsPrompt.setTextColor(this.getTextColor(idpsPrompt.getContext()));
		}

		progressBar.setColor(this.getAccentColor(progressBar.getContext()));

		this.bindWebView(this.webView);

		// The two branches are exclusive: an unauthenticated session loads the chooser, while an
		// authenticated one is logged out and then synced with no grid shown.
		final AkamaiClient session = this.getSession();
		if (!session.isAuthenticated())
		{
			final AkamaiRequest request = session.createRequest(AkamaiEndpoints.Endpoint.CHOOSER, new AkamaiRequest.ResponseCallback()
			{
				@Override
				public void onSuccess(final @NonNull JsonObject e)
				{
					try
					{
						final ChooserResponse response = new ChooserResponse(e);
						// An empty list is handled like a parse error: it is logged, a toast is
						// shown and the dialog closes, so the adapter never sees zero entries.
						if (response.getIdps().size() == 0)
						{
							this.onFailure("Empty chooser list");
							return;
						}

						showChooser(response);
					}
					catch(final AkamaiResponse.AkamaiResponseException ex)
					{
						this.onFailure(ex.toString());
					}
				}

				@Override
				public void onFailure(final @NonNull String error)
				{
					Logger.error(logTag2, "Failed to fetch chooser entries: " + error);
					Toast.makeText(getActivity(), AppResources.string.authentication_failed_general, Toast.LENGTH_SHORT).show();
					dismissAuth();
				}
			}, new String[0]);

			// The request is stored in loginTask in the same expression that submits it, so it can
			// be cancelled as soon as it starts.
			AsyncTasks.executeOnPool(this.loginTask = request, new String[0]);
		}
		else
		{
			// The dialog cannot be cancelled while the logout is running. The callback then
			// re-enables cancelling and ignores the logout's Boolean; the reported result comes
			// from the sync in handleAuthRedirect.
			this.setCancelable(false);
			session.logout(new ValueCallback<Boolean>()
			{
				@Override
				public void onReceiveValue(final Boolean result)
				{
					AkamaiAuthDialog.this.setCancelable(true);
					AkamaiAuthDialog.this.handleAuthRedirect(null);
				}
			});
		}

		return v;
	}

	private void bindWebView(@NonNull final WebView webViewInput)
	{
		UiUtils.configureWebView(webViewInput);

		webViewInput.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public final void onProgressChanged(final WebView view, final int progress)
			{
				super.onProgressChanged(view, progress);

				// The progress bar can already be null here when the page reports progress after
				// onDismiss.
				if (AkamaiAuthDialog.this.webViewProgress != null)
				{
					AkamaiAuthDialog.this.webViewProgress.setProgress(progress);
					AkamaiAuthDialog.this.webViewProgress.setIndeterminate(false);
				}
			}
		});

		webViewInput.setWebViewClient(new WebViewClient()
		{
			// The redirect prefix is read once, when the client is attached, and compared against
			// each navigation.
			private final String redirectSource = AkamaiAuthDialog.this.getSession().getRedirectSource();

			@Override
			public final boolean shouldOverrideUrlLoading(final WebView view, final String url)
			{
				// A URL with this prefix ends the web part of the flow: loading stops and the
				// entry that onIdpSelected stored as the WebView's tag is passed on. Returning
				// true for every URL keeps all other navigation inside this same WebView.
				if (url.startsWith(this.redirectSource))
				{
					view.stopLoading();
					AkamaiAuthDialog.this.handleAuthRedirect((AkamaiIdp)view.getTag());
				}
				else
				{
					view.loadUrl(url);
				}

				return true;
			}

			@Override
			public final void onPageStarted(final WebView view, final String url, final Bitmap favicon)
			{
				super.onPageStarted(view, url, favicon);

				Logger.verbose(logTag2, "Starting page: " + url);

				if (AkamaiAuthDialog.this.webViewProgress != null)
				{
					// The bar is reset to indeterminate at page start and switches to determinate
					// at the first onProgressChanged call.
					AkamaiAuthDialog.this.webViewProgress.setProgress(0);
					AkamaiAuthDialog.this.webViewProgress.setIndeterminate(true);
					AkamaiAuthDialog.this.webViewProgress.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public final void onPageFinished(final WebView view, final String url)
			{
				super.onPageFinished(view, url);

				Logger.verbose(logTag2, "Page finished: " + url);

				if (AkamaiAuthDialog.this.webView != null && AkamaiAuthDialog.this.webViewProgress != null)
				{
					AkamaiAuthDialog.this.webViewProgress.setVisibility(View.GONE);

					//region Manually keep the user from going "back" to the loading page
					if (url.contains("about:blank"))
					{
						AkamaiAuthDialog.this.webView.clearHistory();

						while (AkamaiAuthDialog.this.webView.canGoBack())
						{
							AkamaiAuthDialog.this.webView.goBack();
						}

						AkamaiAuthDialog.this.showIdps();
					}
					//endregion
				}
			}
		});
	}
	//endregion

	//region UI State Management
	@SuppressLint("SwitchIntDef")
	private void showChooser(final ChooserResponse response)
	{
		Logger.debug(logTag2, "Chooser loaded: " + Utils.collectionToString(response.getIdps()));
		synchronized(this)
		{
			// The state changes before any views do, so a back press arriving now already closes
			// the dialog as it does on the grid.
			this.state = LoginState.SHOWING_IDPS;
		}

		final Activity activity = this.getActivity();
		// A null activity means the fragment has been detached, so there is no context for the
		// adapter and the flow is abandoned.
		if (activity == null)
		{
			Logger.error(logTag2, "Failed to react to chooser loading; we have been detached.");
			this.dismissAuth();
		}
		else if (this.idpsRecycler != null)
		{
			final int numberColumns;

			// Column count depends on the device form reported by DeviceFormHelper
			switch(DeviceFormHelper.getDeviceForm())
			{
				case 1:
				case 2:
					numberColumns = 3;
					break;
				case 3:
					numberColumns = 1;
					break;
				default:
					numberColumns = 2;
					break;
			}

			// numberColumns is always 1, 2 or 3 here, which are the only values IdpAdapter and the
			// holders accept.
			idpsRecycler.setAdapter(new IdpAdapter(activity, response.getIdps(), numberColumns));

			this.showIdps();
		}
		else
		{
			this.dismissAuth();
		}
	}

	/**
	 * Reached from a tile click. The state changes first, so a back press during loading steps
	 * back through the WebView rather than closing.
	 */
	private void onIdpSelected(final AkamaiIdp idp)
	{
		Logger.debug(logTag2, "IDP Selected: " + idp.toString());
		synchronized(this)
		{
			this.state = LoginState.SHOWING_IDP_PAGE;
		}

		this.showWebView();
		this.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				final WebView wv = AkamaiAuthDialog.this.webView;
				if (wv == null)
				{
					Logger.error(logTag2, "Failed to react to IDP selection; webview appears to be null!");
				}
				else
				{
					//region Simply populate and show the URL in the WebView
					wv.setTag(idp);
					// The entry's resource code fills the %1$s placeholder in the LOGIN path
					// template.
					wv.loadUrl(getSession().buildUrl(AkamaiEndpoints.Endpoint.LOGIN, true, new String[]{ idp.getResourceCode() }));
					//endregion
				}
			}
		});
	}

	/**
	 * hintIdp is null when this is reached from the logout branch of createView, and it is used
	 * only in the log line.
	 */
	private void handleAuthRedirect(final AkamaiIdp hintIdp)
	{
		//region If we got a redirection event, then we *should* just need to sync to reset the session variables
		Logger.debug(logTag2, "Got authentication redirection event" + (hintIdp != null ? " with provider: " + hintIdp.toString() : ""));
		synchronized(this)
		{
			this.state = LoginState.LOGGING_IN;
		}

		this.showLoading();

		//region Close the window when we return
		Logger.debug(logTag2, "Requesting sync");
		AkamaiAuthDialog.this.getSession().syncStatus(new ValueCallback<Boolean>()
		{
			@Override
			public void onReceiveValue(final Boolean result)
			{
				Logger.debug(logTag2, "Finished sync with response: " + String.valueOf(result) + ". Tearing down.");

				// The callback fires before resultSent is set and before dismissal. onDismiss then
				// finds resultSent true and does not send a second, false value.
				if (resultCallback != null)
				{
					resultCallback.onReceiveValue(result);
				}

				resultSent.set(true);
				AkamaiAuthDialog.this.dismissAuth();
			}
		});
		//endregion
		//endregion
	}

	private void dismissAuth()
	{
		this.dismissSafely();
	}

	@Override
	public void onDismiss(DialogInterface di)
	{
		super.onDismiss(di);

		// Any dismissal without a delivered result (back press, onStop, chooser failure) reports
		// false exactly once, because the callback is cleared right after.
		if (this.resultCallback != null && !this.resultSent.get())
		{
			this.resultCallback.onReceiveValue(false);
		}
		this.resultCallback = null;

		// Cancels the stored chooser request if there is one.
		if (this.loginTask != null)
		{
			this.loginTask.cancel(true);
		}
		this.loginTask = null;

		// Views are released here; later runnables see null and skip their work.
		this.idpsLayout = null;
		this.idpsPrompt = null;
		this.idpsRecycler = null;

		this.progressBar = null;
		this.webViewContainer = null;
		this.webView = null;
		this.webViewProgress = null;
	}

	/**
	 * showLoading, showIdps and showWebView each post a change that leaves exactly one of the
	 * three panels visible. The other two become INVISIBLE rather than GONE, so the layout keeps
	 * its size.
	 */
	private void showLoading()
	{

		this.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (AkamaiAuthDialog.this.progressBar != null && AkamaiAuthDialog.this.webViewContainer != null && AkamaiAuthDialog.this.idpsLayout != null)
				{
					AkamaiAuthDialog.this.webViewContainer.setVisibility(View.INVISIBLE);
					AkamaiAuthDialog.this.idpsLayout.setVisibility(View.INVISIBLE);
					AkamaiAuthDialog.this.progressBar.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * Shows the grid panel and hides the other two.
	 */
	private void showIdps()
	{
		this.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (AkamaiAuthDialog.this.progressBar != null && AkamaiAuthDialog.this.webViewContainer != null && AkamaiAuthDialog.this.idpsLayout != null)
				{
					AkamaiAuthDialog.this.webViewContainer.setVisibility(View.INVISIBLE);
					AkamaiAuthDialog.this.idpsLayout.setVisibility(View.VISIBLE);
					AkamaiAuthDialog.this.progressBar.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	/**
	 * Shows the WebView panel and hides the other two.
	 */
	private void showWebView()
	{
		this.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (AkamaiAuthDialog.this.progressBar != null && AkamaiAuthDialog.this.webViewContainer != null && AkamaiAuthDialog.this.idpsLayout != null)
				{
					AkamaiAuthDialog.this.webViewContainer.setVisibility(View.VISIBLE);
					AkamaiAuthDialog.this.idpsLayout.setVisibility(View.INVISIBLE);
					AkamaiAuthDialog.this.progressBar.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	/**
	 * One RecyclerView row: a horizontal LinearLayout holding getColumnCount tiles, padded with
	 * weighted spacers so that each tile is as wide as one column of the grid.
	 */
	private abstract class IdpRowHolder extends RecyclerView.ViewHolder
	{
		private final Drawable borderDrawable;
		private final int columns;

		protected IdpRowHolder(final @NonNull LinearLayout itemView, final int numberColumns)
		{
			super(itemView);

			// A holder cannot have more tiles than the grid has columns; for example, a
			// ThreeColumnHolder in a two-column grid throws here.
			if (numberColumns < this.getColumnCount())
			{
				throw new RuntimeException("Invalid combination of numberColumns and IDPRecyclerViewHolder");
			}

			// mutate() gives this holder its own drawable state, so the colour filter does not
			// tint other users of the same resource.
			this.borderDrawable = itemView.getContext().getResources().getDrawable(AppResources.drawable.simple_border_drawable).mutate();
			this.borderDrawable.setColorFilter(AkamaiAuthDialog.this.getBorderColor(itemView.getContext()), PorterDuff.Mode.SRC_IN);
			this.columns = numberColumns;
		}

		/**
		 * Binds an IDP to an ImageView/TextView pair; accepts a couple of different permutations of Views and is not concerned with figuring out what to inflate
		 * @param root the parent layout for the two subviews; this is where the click event will be bound
		 * @param previewImage the loaded image
		 * @param text the (possible) text that would show up should the image fail to load
		 */
		protected final void bindItem(final @NonNull ViewGroup root, final @NonNull ImageView previewImage, final @NonNull TextView text, final @NonNull AkamaiIdp idp)
		{
			//region Reset both views to default state
			previewImage.setImageBitmap(null);
			// Holders are reused across rows, so a label left visible from a previous entry's
			// failed image must be hidden again.
			previewImage.setVisibility(View.VISIBLE);
			text.setVisibility(View.INVISIBLE);
			//endregion

			//region Swap in error handling that shows the AkamaiIDPProvider's display name instead of the image
			final String imageUrl = idp.getLogo("full");
			final ErrorCallback errorCallback = new ErrorCallback()
			{
				@Override
				public void onError(final @NonNull Throwable exception)
				{
					Logger.warn(logTag2, "Error loading image for IDP (" + exception.getMessage() + "): " + idp.toString());

					text.setText(idp.getDisplayName());

					previewImage.setVisibility(View.INVISIBLE);
					text.setVisibility(View.VISIBLE);
				}
			};
			//endregion
			//region Try loading the provided image and then fall back to the error callback should we fail at anything
			if (TextUtils.isEmpty(imageUrl))
			{
				// A null or empty URL goes straight to the text fallback without calling
				// loadImage.
				errorCallback.onError(new NullPointerException("Target image url is empty"));
			}
			else
			{
				AkamaiAuthDialog.this.loadImage(previewImage, imageUrl, errorCallback);
			}
			//endregion

			root.setTag(idp);
		}

		/**
		 * The tile's root, image and label, returned together by createItemViews.
		 */
		protected final class ItemViews
		{
			private final FrameLayout container;
			private final ImageView image;
			private final FontTextView label;

			protected ItemViews(final FrameLayout container, final ImageView image, final FontTextView label)
			{
				this.container = container;
				this.image = image;
				this.label = label;
			}
		}

		@SuppressLint("SwitchIntDef")
		protected final @NonNull ItemViews createItemViews(final @NonNull Context context, final int weight)
		{
			// Each tile gets half the item padding as its left and right margin, so two
			// neighbouring tiles are one full item padding apart.
			final int halfItemPadding = context.getResources().getDimensionPixelSize(AppResources.dimen.dialog_akamai_item_padding_half);
			final int form = DeviceFormHelper.getDeviceForm();
			// The inset is 2dp on device forms 1 and 2 and 1dp otherwise; it exposes that much of
			// the border drawable around the image.
			final int rippleMultiplier = (form == 1 || form == 2) ? 2 : 1;
			final int rippleDp = Utils.dpToPx(context, rippleMultiplier);

			final RippleFrameLayout root = new RippleFrameLayout(context);
			root.setBackground(this.getBorderDrawable());
			root.setPadding(rippleDp, rippleDp, rippleDp, rippleDp);
			final LinearLayout.LayoutParams imageRowLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
			// The width comes only from this weight against its siblings, because the layout width
			// is 0.
			imageRowLp.weight = weight;
			imageRowLp.setMargins(halfItemPadding, 0, halfItemPadding, 0);
			root.setLayoutParams(imageRowLp);

			final ImageView image = new ImageView(context);
			image.setAdjustViewBounds(true);
			image.setBackgroundColor(AkamaiAuthDialog.this.getBackgroundColor(itemView.getContext()));
			final FrameLayout.LayoutParams imageLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			imageLp.gravity = Gravity.CENTER_VERTICAL;
			image.setLayoutParams(imageLp);

			final FontTextView textView = new FontTextView(context);
			// setTextSize(float) takes sp, so the pixel dimension is converted first.
			textView.setTextSize(Utils.pxToSp(context, context.getResources().getDimensionPixelSize(AppResources.dimen.dialog_akamai_text_size)));
			textView.setTextColor(AkamaiAuthDialog.this.getTextColor(context));
			textView.setGravity(Gravity.CENTER);
			textView.setVisibility(View.INVISIBLE);
			final FrameLayout.LayoutParams textLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			textLp.gravity = Gravity.CENTER_VERTICAL;
			textView.setLayoutParams(textLp);

			final AspectRatioFrameLayout aspect = new AspectRatioFrameLayout(context);
			aspect.setAspectRatio(3.0f);

			root.addView(image);
			root.addView(textView);
			// The click handler reads the entry that bindItem stores as the root's tag; a tile
			// clicked before any binding only logs a warning.
			root.setOnClickListener(new View.OnClickListener()
			{
				@SuppressWarnings("NullableProblems")
				@Override
				public void onClick(final View v)
				{
					final AkamaiIdp idp = (AkamaiIdp)v.getTag();
					if (idp == null)
					{
						Logger.warn(logTag2, "An AkamaiIDPProvider was not bound to the root of this ViewHolder!");
					}
					else
					{
						onIdpSelected(idp);
					}
				}
			});

			return new ItemViews(root, image, textView);
		}

		/**
		 * An empty view with zero width and the given weight, used to push tiles toward the centre
		 * of a row.
		 */
		protected final @NonNull Space createSpacer(final @NonNull Context context, final int weight)
		{
			final Space space = new Space(context);
			final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.weight = weight;
			space.setLayoutParams(lp);
			return space;
		}

		/**
		 * A constant for each subclass. It is checked against the grid's column count in the
		 * constructor and against the row's entry count in bindProviders.
		 */
		protected abstract int getColumnCount();

		protected final @NonNull Drawable getBorderDrawable()
		{
			return this.borderDrawable;
		}

		/**
		 * Receives the entries for this row from IdpAdapter.bindRow, which must be exactly
		 * getColumnCount of them.
		 */
		protected abstract void bindProviders(final @NonNull Vector<AkamaiIdp> providers);
	}

	/**
	 * The tile has weight 2. In a two-column grid the weights are 1+2+1, so the tile takes half
	 * the width like each TwoColumnHolder tile (2 of 2+2). In three columns they are 2+2+2, one
	 * third like a ThreeColumnHolder tile.
	 */
	private class SingleColumnHolder extends IdpRowHolder
	{
		private final ItemViews item;

		public SingleColumnHolder(final @NonNull LinearLayout itemView, final int numberColumns)
		{
			super(itemView, numberColumns);

			this.item = this.createItemViews(itemView.getContext(), 2);

			switch(numberColumns)
			{
				case 1:
					//Turn the LinearLayout into the binder for one holder
					itemView.addView(this.item.container);
					break;
				case 2:
					//Wrap the holder within spacers to center the item
					itemView.addView(this.createSpacer(itemView.getContext(), 1));
					itemView.addView(this.item.container);
					itemView.addView(this.createSpacer(itemView.getContext(), 1));
					break;
				case 3:
					//Wrap the holder within spacers to show the item on the center
					itemView.addView(this.createSpacer(itemView.getContext(), 2));
					itemView.addView(this.item.container);
					itemView.addView(this.createSpacer(itemView.getContext(), 2));
					break;
				default:
					throw new RuntimeException("Unhandled numberColumns: " + numberColumns);
			}
		}

		@Override
		protected int getColumnCount() { return 1; }

		@Override
		protected void bindProviders(@NonNull Vector<AkamaiIdp> providers)
		{
			// A mismatch means the adapter chose the wrong holder type for this position.
			if (providers.size() != this.getColumnCount())
			{
				throw new IndexOutOfBoundsException("Excepted " + this.getColumnCount() + " items; Got " + providers.size());
			}

			this.bindItem(this.item.container, this.item.image, this.item.label, providers.get(0));
		}
	}

	/**
	 * Each tile has weight 2. In a three-column grid the spacers make 1+2+2+1, so each tile takes
	 * 2/6, one third of the row.
	 */
	private class TwoColumnHolder extends IdpRowHolder
	{
		private final ItemViews firstItem;
		private final ItemViews secondItem;

		public TwoColumnHolder(final @NonNull LinearLayout itemView, final int numberColumns)
		{
			super(itemView, numberColumns);

			this.firstItem = this.createItemViews(itemView.getContext(), 2);
			this.secondItem = this.createItemViews(itemView.getContext(), 2);

			switch(numberColumns)
			{
				case 1:
				case 2:
					//Put the items in the two columns of the LinearLayout itself
					itemView.addView(this.firstItem.container);
					itemView.addView(this.secondItem.container);
					break;
				case 3:
					//Wrap the holder within spacers to center the pair in the parent
					itemView.addView(this.createSpacer(itemView.getContext(), 1));
					itemView.addView(this.firstItem.container);
					itemView.addView(this.secondItem.container);
					itemView.addView(this.createSpacer(itemView.getContext(), 1));
					break;
				default:
					throw new RuntimeException("Unhandled numberColumns: " + numberColumns);
			}
		}

		@Override
		protected int getColumnCount() { return 2; }

		@Override
		protected void bindProviders(@NonNull Vector<AkamaiIdp> providers)
		{
			if (providers.size() != this.getColumnCount())
			{
				throw new IndexOutOfBoundsException("Excepted " + this.getColumnCount() + " items; Got " + providers.size());
			}

			this.bindItem(this.firstItem.container, this.firstItem.image, this.firstItem.label, providers.get(0));
			this.bindItem(this.secondItem.container, this.secondItem.image, this.secondItem.label, providers.get(1));
		}
	}

	/**
	 * Each tile has weight 1 with no spacers, so each takes a third of the row.
	 */
	private class ThreeColumnHolder extends IdpRowHolder
	{
		private final ItemViews firstItem;
		private final ItemViews secondItem;
		private final ItemViews thirdItem;

		public ThreeColumnHolder(final @NonNull LinearLayout itemView, final int numberColumns)
		{
			super(itemView, numberColumns);

			firstItem = this.createItemViews(itemView.getContext(), 1);
			secondItem = this.createItemViews(itemView.getContext(), 1);
			thirdItem = this.createItemViews(itemView.getContext(), 1);

			switch(numberColumns)
			{
				case 1:
				case 2:
				case 3:
					itemView.addView(firstItem.container);
					itemView.addView(secondItem.container);
					itemView.addView(thirdItem.container);
					break;
				default:
					throw new RuntimeException("Unhandled numberColumns: " + numberColumns);
			}
		}

		@Override
		protected int getColumnCount() { return 3; }

		@Override
		protected void bindProviders(@NonNull Vector<AkamaiIdp> providers)
		{
			if (providers.size() != this.getColumnCount())
			{
				throw new IndexOutOfBoundsException("Excepted " + this.getColumnCount() + " items; Got " + providers.size());
			}

			this.bindItem(this.firstItem.container, this.firstItem.image, this.firstItem.label, providers.get(0));
			this.bindItem(this.secondItem.container, this.secondItem.image, this.secondItem.label, providers.get(1));
			this.bindItem(this.thirdItem.container, this.thirdItem.image, this.thirdItem.label, providers.get(2));
		}
	}

	/**
	 * Each adapter position is one row of up to columnCount entries taken from the flat list. The
	 * view type equals the number of entries in that row and selects the holder class.
	 */
	private class IdpAdapter extends RecyclerView.Adapter
	{
		private final List<AkamaiIdp> providers;
		private final int columnCount;
		private final int rowPadding;

		private IdpAdapter(final @NonNull Context context, final @NonNull List<AkamaiIdp> providers, final int columnCount)
		{
			this.providers = providers;
			this.columnCount = columnCount;
			this.rowPadding = context.getResources().getDimensionPixelSize(AppResources.dimen.dialog_akamai_item_padding);
		}

		public IdpRowHolder createRowHolder(final @NonNull ViewGroup parent, final int viewType)
		{
			final LinearLayout itemView = new LinearLayout(parent.getContext());
			itemView.setOrientation(LinearLayout.HORIZONTAL);
			// The row height of 250 is in pixels. The top margin separates each row from the one
			// above.
			final RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, 250);
			lp.setMargins(0, this.rowPadding, 0, 0);
			itemView.setLayoutParams(lp);

			final IdpRowHolder idpRowHolder;

			// viewType is the row's entry count from getItemViewType, so it always matches the
			// holder's getColumnCount.
			switch(viewType)
			{
				case 1:
					idpRowHolder = new SingleColumnHolder(itemView, this.columnCount);
					break;
				case 2:
					idpRowHolder = new TwoColumnHolder(itemView, this.columnCount);
					break;
				case 3:
					idpRowHolder = new ThreeColumnHolder(itemView, this.columnCount);
					break;
				default:
					throw new RuntimeException("Unhandled IDP view type: " + viewType);
			}

			return idpRowHolder;
		}

		@Override
		public @NonNull RecyclerView.ViewHolder onCreateViewHolder(final @NonNull ViewGroup parent, final int viewType)
		{
			return this.createRowHolder(parent, viewType);
		}

		@SuppressWarnings("SwitchStatementWithTooFewBranches")
		@Override
		public int getItemViewType(final int position)
		{
			// Example: with 7 entries and 3 columns, position 2 starts at index 6, the remainder
			// is 1 and the row gets type 1, a SingleColumnHolder; position 0 has a remainder of 7
			// and gets type 3.
			final int partitionBegin = position * this.columnCount;
			final int remainder = this.providers.size() - partitionBegin;

			// A remainder of zero or less means the position lies past the last row.
			if (remainder <= 0)
			{
				throw new RuntimeException("Invalid remainder when determine view type (should be positive): " + remainder);
			}

			switch(this.columnCount)
			{
				case 1:
					return 1;
				case 2:
					switch(remainder)
					{
						case 1:
							return 1;
						default:
							return 2;
					}
				case 3:
					switch(remainder)
					{
						case 1:
							return 1;
						case 2:
							return 2;
						default:
							return 3;
					}
			}

			throw new RuntimeException("Unhandled maximum number of columns: " + this.columnCount);
		}

		@Override
		public void onBindViewHolder(final @NonNull RecyclerView.ViewHolder holder, final int position)
		{
			this.bindRow((IdpRowHolder)holder, position);
		}

		public void bindRow(final IdpRowHolder holder, final int position)
		{
			final Vector<AkamaiIdp> rowProviders = new Vector<>();

			// Collects the slice from position*columnCount up to columnCount items, stopping early
			// at the end of the list, so the last row may be short.
			final int partitionBegin = position * this.columnCount;
			for(int i = 0; i < this.columnCount; ++i)
			{
				if (partitionBegin + i < this.providers.size())
				{
					rowProviders.add(this.providers.get(partitionBegin + i));
				}
				else
				{
					break;
				}
			}

			holder.bindProviders(rowProviders);
		}

		@Override
		public int getItemCount()
		{
			// This is a ceiling division. Seven entries in 3 columns give 7/3 = 2 plus 1 for the
			// leftover entry, so 3 rows; 6 entries give exactly 2.
			return this.providers.size() / this.columnCount + (this.providers.size() % this.columnCount > 0 ? 1 : 0);
		}
	}
	//endregion
}
