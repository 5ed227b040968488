package android.support.v7.app;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.media.MediaRouter;
import android.widget.Button;

/** Stand-in for mediarouter-v7's MediaRouteControllerDialog (not served): names the device and stops casting. */
public class MediaRouteControllerDialog extends Dialog {
    public MediaRouteControllerDialog(Context context) {
        super(context);
    }

    /**
     * Only a stop button is shown, with none of mediarouter's disconnect, volume or media
     * controls.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final MediaRouter router = MediaRouter.getInstance(getContext());
        setTitle(router.getSelectedRoute().getName());
        Button stop = new Button(getContext());
        stop.setText("Stop casting");
        stop.setOnClickListener(view -> {
            router.unselect(MediaRouter.UNSELECT_REASON_STOPPED);
            dismiss();
        });
        setContentView(stop);
    }
}
