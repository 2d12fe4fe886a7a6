// Stand-in for the support library's mediarouter-v7 (28.0.0 API shape; not served): written from the calls in this project.
package android.support.v7.app;

import android.content.Context;
import android.support.v4.view.ActionProvider;
import android.view.View;

/** The menu item's cast button (named by the menu's actionProviderClass). */
public class MediaRouteActionProvider extends ActionProvider {

    private MediaRouteDialogFactory dialogFactory = MediaRouteDialogFactory.getDefault();
    private MediaRouteButton button;

    public MediaRouteActionProvider(Context context) {
        super(context);
    }

    public void setDialogFactory(MediaRouteDialogFactory factory) {
        this.dialogFactory = factory;
        if (this.button != null) {
            this.button.setDialogFactory(factory);
        }
    }

    @Override
    public View onCreateActionView() {
        this.button = new MediaRouteButton(getContext());
        this.button.setDialogFactory(this.dialogFactory);
        return this.button;
    }
}
