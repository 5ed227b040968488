// Stand-in for the FreeWheel hybrid SDK (tv.freewheel.hybrid): an ad instance and its ad context's event listeners.
package tv.freewheel.hybrid.ad;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.freewheel.hybrid.ad.interfaces.IAdInstance;
import tv.freewheel.hybrid.ad.interfaces.ICreativeRendition;
import tv.freewheel.hybrid.ad.interfaces.IEvent;
import tv.freewheel.hybrid.ad.interfaces.IEventListener;

public class AdInstance implements IAdInstance {
    private final ICreativeRendition rendition;
    private final AdContext context = new AdContext();

    public AdInstance(double duration) {
        rendition = () -> duration;
    }

    @Override
    public ICreativeRendition getActiveCreativeRendition() { return rendition; }

    public AdContext getAdContext() { return context; }

    public static class AdContext {
        private final Map<String, List<IEventListener>> listeners = new ConcurrentHashMap<>();

        public void addEventListener(String type, IEventListener listener) {
            listeners.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>()).add(listener);
        }

        public void removeEventListener(String type, IEventListener listener) {
            List<IEventListener> list = listeners.get(type);
            if (list != null) list.remove(listener);
        }

        /** Hands an event to the listeners of its type, as the SDK does during playback. */
        public void dispatch(String type, IEvent event) {
            for (IEventListener l : listeners.getOrDefault(type, new CopyOnWriteArrayList<>())) l.run(event);
        }
    }
}
