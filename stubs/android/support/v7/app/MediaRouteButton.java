// Stand-in for the support library's mediarouter-v7 (28.0.0 API shape; not served): written from the calls in this project.
package android.support.v7.app;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.media.MediaRouter;
import android.util.AttributeSet;
import android.view.View;

/**
 * The cast button: a click shows the chooser dialog while this device's own route is selected,
 * else the controller dialog, both made by the dialog factory.
 */
public class MediaRouteButton extends View {

    private static final String CHOOSER_FRAGMENT_TAG = "android.support.v7.mediarouter:MediaRouteChooserDialogFragment";
    private static final String CONTROLLER_FRAGMENT_TAG = "android.support.v7.mediarouter:MediaRouteControllerDialogFragment";

    private MediaRouteDialogFactory dialogFactory = MediaRouteDialogFactory.getDefault();
    private Drawable remoteIndicator;

    public MediaRouteButton(Context context) {
        this(context, null);
    }

    public MediaRouteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setContentDescription("Cast");
        // A plain gray square stands in for the library's cast icon drawable.
        GradientDrawable indicator = new GradientDrawable();
        indicator.setColor(Color.GRAY);
        indicator.setSize(48, 48);
        setRemoteIndicatorDrawable(indicator);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog();
            }
        });
    }

    public void setRemoteIndicatorDrawable(Drawable drawable) {
        this.remoteIndicator = drawable;
        setBackground(drawable);
    }

    public void setDialogFactory(MediaRouteDialogFactory factory) {
        this.dialogFactory = factory != null ? factory : MediaRouteDialogFactory.getDefault();
    }

    public boolean showDialog() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return false;
        }
        FragmentManager fm = activity.getSupportFragmentManager();
        MediaRouter router = MediaRouter.getInstance(getContext());
        // Only the default route leads to the chooser here; the library also shows it for a
        // Bluetooth route or one not matching the button's route selector, which this stub lacks.
        if (router.getSelectedRoute().isDefault()) {
            if (fm.findFragmentByTag(CHOOSER_FRAGMENT_TAG) == null) {
                this.dialogFactory.onCreateChooserDialogFragment().show(fm, CHOOSER_FRAGMENT_TAG);
            }
        } else if (fm.findFragmentByTag(CONTROLLER_FRAGMENT_TAG) == null) {
            this.dialogFactory.onCreateControllerDialogFragment().show(fm, CONTROLLER_FRAGMENT_TAG);
        }
        return true;
    }

    private FragmentActivity getActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof FragmentActivity) {
                return (FragmentActivity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
