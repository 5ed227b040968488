package android.support.v7.app;

/** Stand-in for mediarouter-v7's MediaRouteDialogFactory (not served): makes the route dialogs. */
public class MediaRouteDialogFactory {
    public MediaRouteChooserDialogFragment onCreateChooserDialogFragment() {
        return new MediaRouteChooserDialogFragment();
    }

    public MediaRouteControllerDialogFragment onCreateControllerDialogFragment() {
        return new MediaRouteControllerDialogFragment();
    }
}
