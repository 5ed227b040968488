package android.support.v7.app;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.media.MediaRouter;
import android.view.View;

/**
 * Stand-in for mediarouter-v7's MediaRouteButton (not served): shown while a device is found,
 * and it opens the chooser, or the controller while a device is selected.
 */
public class MediaRouteButton extends View {
    private final MediaRouter router;
    private MediaRouteDialogFactory dialogFactory = new MediaRouteDialogFactory();

    public MediaRouteButton(Context context) {
        super(context);
        router = MediaRouter.getInstance(context);
        refreshVisibility();
        router.addCallback(new MediaRouter.Callback() {
            @Override
            public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
                refreshVisibility();
            }
        });
    }

    private void refreshVisibility() {
        setVisibility(router.getRoutes().size() > 1 ? VISIBLE : GONE);
    }

    public void setDialogFactory(MediaRouteDialogFactory factory) {
        dialogFactory = factory;
    }

    public boolean showDialog() {
        // A context that is not a FragmentActivity gives false here, whereas the library's button
        // throws IllegalStateException in that case.
        if (!(getContext() instanceof FragmentActivity)) {
            return false;
        }
        FragmentManager fragmentManager = ((FragmentActivity) getContext()).getSupportFragmentManager();
        if (router.getSelectedRoute().isDefault()) {
            dialogFactory.onCreateChooserDialogFragment().show(fragmentManager, "MediaRouteChooserDialogFragment");
        } else {
            dialogFactory.onCreateControllerDialogFragment().show(fragmentManager, "MediaRouteControllerDialogFragment");
        }
        return true;
    }
}
