package android.support.v7.app;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.media.MediaRouter;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

/** Stand-in for mediarouter-v7's MediaRouteChooserDialog (not served): lists the devices; a tap selects one. */
public class MediaRouteChooserDialog extends Dialog {
    public MediaRouteChooserDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Cast to");
        final MediaRouter router = MediaRouter.getInstance(getContext());
        // The list is read once and never refreshed, unlike the library's dialog, which updates it
        // from router callbacks while it is shown.
        final List<MediaRouter.RouteInfo> devices = router.getRoutes();
        devices.remove(router.getDefaultRoute());
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1);
        for (MediaRouter.RouteInfo route : devices) {
            adapter.add(route.getName());
        }
        ListView list = new ListView(getContext());
        list.setId(android.R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            router.selectRoute(devices.get(position));
            dismiss();
        });
        setContentView(list);
    }
}
