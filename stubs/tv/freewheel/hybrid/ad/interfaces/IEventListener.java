// Stand-in for the FreeWheel hybrid SDK (tv.freewheel.hybrid): an event listener.
package tv.freewheel.hybrid.ad.interfaces;

public interface IEventListener {
    void run(IEvent event);
}
