// Stand-in for the NexPlayer engine's caption painter view (com.nexstreaming.nexplayerengine): paints nothing.
package com.nexstreaming.nexplayerengine;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/** Keeps the caption type, style, area and data the app hands it. */
public class NexCaptionPainter extends View {
    public volatile NexCaptionSetting userSettings;
    public volatile NexClosedCaption caption;
    public final Rect renderingArea = new Rect();
    private volatile int captionType;

    public NexCaptionPainter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDataSource(NexClosedCaption caption) { this.caption = caption; }
    public int getCaptionType() { return captionType; }
    public void setCaptionType(int type) { captionType = type; }
    public void setRenderingArea(Rect area, float scale) { renderingArea.set(area); }
    public void clear() { caption = null; }
    public void setUserCaptionSettings(NexCaptionSetting settings) { userSettings = settings; }
}
