// Stand-in for the FreeWheel hybrid SDK (tv.freewheel.hybrid): what a renderer is handed.
package tv.freewheel.hybrid.renderers.interfaces;

import tv.freewheel.hybrid.ad.interfaces.IAdInstance;
import tv.freewheel.hybrid.ad.interfaces.IConstants;

public interface IRendererContext {
    IConstants getConstants();
    void setRendererCapability(String event, int status);
    IAdInstance getAdInstance();
    void dispatchEvent(String event);
}
