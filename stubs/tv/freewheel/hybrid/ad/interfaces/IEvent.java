// Stand-in for the FreeWheel hybrid SDK (tv.freewheel.hybrid): an event.
package tv.freewheel.hybrid.ad.interfaces;

import java.util.Map;

public interface IEvent {
    Map<String, Object> getData();
}
