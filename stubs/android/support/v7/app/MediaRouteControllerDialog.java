// Stand-in for the support library's mediarouter-v7 (28.0.0 API shape; not served): written from the calls in this project.
package android.support.v7.app;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.media.MediaRouter;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows the selected route's name with a close button and a "Stop casting" button that unselects
 * the route. Its views carry the app's mr_* ids where the app declares them.
 */
public class MediaRouteControllerDialog extends AppCompatDialog {

    public MediaRouteControllerDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final MediaRouter router = MediaRouter.getInstance(getContext());

        LinearLayout area = new LinearLayout(getContext());
        area.setOrientation(LinearLayout.VERTICAL);
        area.setId(id("mr_dialog_area"));

        ImageView close = new ImageView(getContext());
        close.setId(id("mr_close"));
        close.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        area.addView(close);

        TextView name = new TextView(getContext());
        name.setId(id("mr_name"));
        name.setText(router.getSelectedRoute().getName());
        area.addView(name);

        Button stop = new Button(getContext());
        stop.setText("Stop casting");
        stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                router.unselect(MediaRouter.UNSELECT_REASON_STOPPED);
                dismiss();
            }
        });
        area.addView(stop);

        setContentView(area);
    }

    private int id(String name) {
        int id = getContext().getResources().getIdentifier(name, "id", getContext().getPackageName());
        return id != 0 ? id : View.NO_ID;
    }
}
