/*
 * Turns caption choices from the web bridge into caption setting objects for the player engine,
 * either an untouched default or a custom style. getCustomStyle packs each color with its opacity
 * into ARGB and maps font, edge and size through the helper switches. It stores the result in
 * mSettings, which every call replaces.
 */
package com.syvelor.vue.nexplayer.app.caption;

import android.graphics.Typeface;

import com.nexstreaming.nexplayerengine.NexCaptionSetting;
import com.nexstreaming.nexplayerengine.NexCaptionWindowRect;
import com.syvelor.vue.webview.bridge.CaptionBridge;

public class CaptionUtil {
	private static final String TAG = CaptionUtil.class.getSimpleName();
	/**
	 * Holds only the most recent setting built by either public method; each call makes a new
	 * instance rather than editing the previous one.
	 */
	private NexCaptionSetting mSettings;

	public NexCaptionSetting getDefaultCaptionStyle() {
		mSettings = new NexCaptionSetting();
		return mSettings;
	}

	public NexCaptionSetting getCustomStyle(CaptionBridge.FontFamily fontFamily,
			CaptionBridge.FontSize fontSize, CaptionBridge.FontEdge fontEdge, CaptionBridge.CaptionColor textColor,
			CaptionBridge.CaptionColor backgroundColor, CaptionBridge.CaptionColor windowColor,
			CaptionBridge.CaptionColor edgeColor, CaptionBridge.Opacity textOpacity,
			CaptionBridge.Opacity backgroundOpacity, CaptionBridge.Opacity windowOpacity) {

		mSettings = new NexCaptionSetting();
		// Keeps the low 24 RGB bits and puts the opacity's alpha in the top byte, so color
		// 0x336699 with alpha 0x80 gives 0x80336699. The font and background colors below use the
		// same packing.
		mSettings.mWindowColor = windowColor.color & 0xffffff
				| (windowOpacity.alpha << 24);
		// edge color takes its alpha from the text opacity
		mSettings.mEdgeColor = edgeColor.color & 0xffffff
				| (textOpacity.alpha << 24);
		// The same constant goes into edge width, gravity, font scale and all four paddings.
		mSettings.mEdgeWidth = 0xFFFFFE;
		mSettings.mGravity = 0xFFFFFE;
		mSettings.mFontScale = 0xFFFFFE;
		mSettings.mPaddingLeft = 0xFFFFFE;
		mSettings.mPaddingRight = 0xFFFFFE;
		mSettings.mPaddingTop = 0xFFFFFE;
		mSettings.mPaddingBottom = 0xFFFFFE;
		mSettings.mFontFamily = getFont(fontFamily);
		mSettings.mEdgeStyle = getEdgeType(fontEdge);
		mSettings.mFontColor = textColor.color & 0xffffff
				| (textOpacity.alpha << 24);
		mSettings.mBackgroundColor = backgroundColor.color & 0xffffff
				| (backgroundOpacity.alpha << 24);
		mSettings.mBold = NexCaptionSetting.StringStyle.DEFAULT;
		mSettings.mItalic = NexCaptionSetting.StringStyle.DEFAULT;
		mSettings.mUnderLine = NexCaptionSetting.StringStyle.DEFAULT;
		mSettings.mFontSize = getCaptionSize(fontSize);
		// A freshly constructed window rect, so its fields keep their constructor defaults.
		mSettings.mRelativeWindowRect = new NexCaptionWindowRect();
		return mSettings;
	}

	/**
	 * Small gives 14, Large gives 23, and any other size, including the default, gives 18. A null
	 * size throws NullPointerException at the switch, as it does in the other helpers.
	 */
	public static float getCaptionSize(CaptionBridge.FontSize size) {
		float curSize;
		switch (size) {
		case Small:
			curSize = (float) 14.0;
			break;
		case Large:
			curSize = (float) 23.0;
			break;

		default:
			curSize = (float) 18.0;
			break;
		}

		return curSize;
	}

	/**
	 * Both shadow directions collapse to DROP_SHADOW, and a constant with no case keeps the
	 * DEFAULT assigned first.
	 */
	private NexCaptionSetting.EdgeStyle getEdgeType(CaptionBridge.FontEdge fontEdge) {
		NexCaptionSetting.EdgeStyle edgeStyle = NexCaptionSetting.EdgeStyle.DEFAULT;
		switch (fontEdge) {
		case None:
			edgeStyle = NexCaptionSetting.EdgeStyle.NONE;
			break;
		case Uniform:
			edgeStyle = NexCaptionSetting.EdgeStyle.UNIFORM;
			break;
		case Raised:
			edgeStyle = NexCaptionSetting.EdgeStyle.RAISED;
			break;
		case Depressed:
			edgeStyle = NexCaptionSetting.EdgeStyle.DEPRESSED;
			break;
		case ShadowLeft:
		case ShadowRight:
			edgeStyle = NexCaptionSetting.EdgeStyle.DROP_SHADOW;
			break;
		case DEFAULT:
			edgeStyle = NexCaptionSetting.EdgeStyle.DEFAULT;
			break;
		}
		return edgeStyle;
	}

	/**
	 * ProportionalSerif maps to SERIF, both sans-serif choices to SANS_SERIF, and MonospaceSerif
	 * to MONOSPACE. SmallCapitals becomes DEFAULT_BOLD and Cursive an italic variant of DEFAULT
	 * built by Typeface.create. Casual, DEFAULT and any unlisted constant stay at DEFAULT.
	 */
	private static Typeface getFont(CaptionBridge.FontFamily fontFamily) {
		Typeface typeface = Typeface.DEFAULT;
		switch (fontFamily) {
		case ProportionalSerif:
			typeface = Typeface.SERIF;
			break;

		case MonospaceSansSerif:
		case ProportionalSansSerif:
			typeface = Typeface.SANS_SERIF;
			break;
		case MonospaceSerif:
			typeface = Typeface.MONOSPACE;
			break;

		case Casual:
		case DEFAULT:
			typeface = Typeface.DEFAULT;
			break;
		case SmallCapitals:
			typeface = Typeface.DEFAULT_BOLD;
			break;
		case Cursive:
			typeface = Typeface.create(Typeface.DEFAULT, Typeface.ITALIC);
			break;
		}
		return typeface;
	}
}
