// Stand-in for the support library's mediarouter-v7 (28.0.0 API shape; not served): written from the calls in this project.
package android.support.v7.app;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.media.MediaRouter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/** Lists the cast routes; a tap selects one. */
public class MediaRouteChooserDialog extends AppCompatDialog {

    public MediaRouteChooserDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Cast to");
        final List<MediaRouter.RouteInfo> routes = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (MediaRouter.RouteInfo route : MediaRouter.getInstance(getContext()).getRoutes()) {
            // Every non-default route is listed in publishing order; the library also drops
            // disabled, Bluetooth or off-selector routes and sorts them by name.
            if (!route.isDefault()) {
                routes.add(route);
                names.add(route.getName());
            }
        }
        ListView list = new ListView(getContext());
        list.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                routes.get(position).select();
                dismiss();
            }
        });
        setContentView(list);
    }
}
