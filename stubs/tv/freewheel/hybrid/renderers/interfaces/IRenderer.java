// Stand-in for the FreeWheel hybrid SDK (tv.freewheel.hybrid): a renderer plug-in.
package tv.freewheel.hybrid.renderers.interfaces;

import java.util.HashMap;

public interface IRenderer {
    void load(IRendererContext context);
    void start();
    void pause();
    void resume();
    void stop();
    void dispose();
    double getDuration();
    double getPlayheadTime();
    HashMap<String, String> getModuleInfo();
    void resize();
}
