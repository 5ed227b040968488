// Stand-in for the NexPlayer engine's video view factory (com.nexstreaming.nexplayerengine).
package com.nexstreaming.nexplayerengine;

import android.graphics.Point;

public class NexVideoViewFactory {
    public interface INexVideoView {
        void init(NexPlayer player);
        void setVisibility(int visibility);
        boolean isInitialized();
        void setScreenPixelFormat(int format);
        void setListener(NexVideoRenderer.IListener listener);
        void getVideoSize(Point size);
        void setOutputPos(int left, int top, int width, int height);
        void setPostNexPlayerVideoRendererListener(NexPlayer.IVideoRendererListener listener);
        void release();
    }
}
