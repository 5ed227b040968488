// Stand-in for the NexPlayer engine's video renderer view (com.nexstreaming.nexplayerengine): draws no video.
package com.nexstreaming.nexplayerengine;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/** Keeps the output rectangle the app asks for; draws nothing. */
public class NexVideoRenderer extends View implements NexVideoViewFactory.INexVideoView {
    public final Rect outputPos = new Rect();
    private NexPlayer player;

    public interface IListener {
        void onFirstVideoRenderCreate();
        void onVideoSizeChanged();
        void onDisplayedRectChanged();
        void onSizeChanged();
    }

    public NexVideoRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUseSurfaceTexture(boolean useSurfaceTexture, boolean useRenderThread) {}

    @Override public void init(NexPlayer player) { this.player = player; }
    @Override public boolean isInitialized() { return player != null; }
    @Override public void setScreenPixelFormat(int format) {}
    /**
     * The listener is dropped, so no callback ever fires.
     */
    @Override public void setListener(IListener listener) {}
    /**
     * Always reports a 0x0 size, since nothing is decoded, whereas the engine's renderer reports
     * the video's size.
     */
    @Override public void getVideoSize(Point size) { size.set(0, 0); }
    @Override public void setOutputPos(int left, int top, int width, int height) { outputPos.set(left, top, left + width, top + height); }
    @Override public void setPostNexPlayerVideoRendererListener(NexPlayer.IVideoRendererListener listener) {}
    @Override public void release() { player = null; }
}
