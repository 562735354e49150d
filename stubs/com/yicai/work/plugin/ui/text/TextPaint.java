// Stand-in for the J2ME runtime for Android that shipped with the app (written on the Android API).
package com.yicai.work.plugin.ui.text;

import android.graphics.Paint;

public class TextPaint {
	// The font Graphics.drawString draws with; GameCanvas switches its size between 14 and 18.
	public static Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	static {
		paint.setTextSize(14.0F);
	}
}
