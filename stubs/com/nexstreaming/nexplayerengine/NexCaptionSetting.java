// Stand-in for the NexPlayer engine's caption style (com.nexstreaming.nexplayerengine).
package com.nexstreaming.nexplayerengine;

import android.graphics.Typeface;

public class NexCaptionSetting {
    public enum EdgeStyle { DEFAULT, NONE, UNIFORM, RAISED, DEPRESSED, DROP_SHADOW }
    public enum StringStyle { DEFAULT, APPLY, REMOVE }

    public int mFontColor, mBackgroundColor, mWindowColor, mEdgeColor, mGravity;
    public int mPaddingLeft, mPaddingRight, mPaddingTop, mPaddingBottom;
    public float mEdgeWidth, mFontScale, mFontSize;
    public Typeface mFontFamily;
    public EdgeStyle mEdgeStyle = EdgeStyle.DEFAULT;
    public StringStyle mBold = StringStyle.DEFAULT, mItalic = StringStyle.DEFAULT, mUnderLine = StringStyle.DEFAULT;
    public NexCaptionWindowRect mRelativeWindowRect;
}
