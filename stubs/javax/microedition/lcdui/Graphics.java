// Stand-in for the J2ME runtime for Android that shipped with the app (written on the Android API).
package javax.microedition.lcdui;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.yicai.work.plugin.ui.text.TextPaint;

public class Graphics {
	public static final int HCENTER = 1;
	public static final int VCENTER = 2;
	public static final int LEFT = 4;
	public static final int RIGHT = 8;
	public static final int TOP = 16;
	public static final int BOTTOM = 32;
	public static final int BASELINE = 64;

	private final android.graphics.Canvas canvas;
	private final Paint paint = new Paint(0); // not anti-aliased, as J2ME draws
	private final Matrix matrix = new Matrix();
	private int color;
	private int clipSave;

	Graphics(android.graphics.Canvas canvas) {
		this.canvas = canvas;
		clipSave = canvas.save();
	}

	public void setColor(int rgb) {
		color = rgb & 0xffffff;
		paint.setColor(0xff000000 | color);
	}

	public int getColor() {
		return color;
	}

	// Replaces the clip: back to the unclipped state, then clip to the new rectangle.
	public void setClip(int x, int y, int w, int h) {
		canvas.restoreToCount(clipSave);
		clipSave = canvas.save();
		canvas.clipRect(x, y, x + w, y + h);
	}

	public void fillRect(int x, int y, int w, int h) {
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(x, y, x + w, y + h, paint);
	}

	// Outlines cover w + 1 by h + 1 pixels and lines both end points, as in J2ME.
	public void drawRect(int x, int y, int w, int h) {
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawRect(x + 0.5F, y + 0.5F, x + w + 0.5F, y + h + 0.5F, paint);
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawLine(x1, y1, x2, y2, paint);
		canvas.drawPoint(x2 + 0.5F, y2 + 0.5F, paint);
	}

	public void drawRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawRoundRect(new RectF(x + 0.5F, y + 0.5F, x + w + 0.5F, y + h + 0.5F), arcW / 2F, arcH / 2F, paint);
	}

	public void fillRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRoundRect(new RectF(x, y, x + w, y + h), arcW / 2F, arcH / 2F, paint);
	}

	public void drawString(String s, int x, int y, int anchor) {
		Paint p = TextPaint.paint;
		p.setColor(0xff000000 | color);
		Paint.FontMetrics fm = p.getFontMetrics();
		float w = p.measureText(s);
		float bx = (anchor & HCENTER) != 0 ? x - w / 2 : (anchor & RIGHT) != 0 ? x - w : x;
		// VCENTER is accepted here and centres the text, while MIDP's drawString rejects it with
		// IllegalArgumentException.
		float by = (anchor & BASELINE) != 0 ? y : (anchor & BOTTOM) != 0 ? y - fm.descent
				: (anchor & VCENTER) != 0 ? y - (fm.ascent + fm.descent) / 2 : y - fm.ascent;
		canvas.drawText(s, bx, by, p);
	}

	public void drawImage(Image img, int x, int y, int anchor) {
		drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 0, x, y, anchor);
	}

	// Transform numbers as Sprite.TRANS_*: 0 none, 1 mirror+rot180, 2 mirror, 3 rot180,
	// 4 mirror+rot270, 5 rot90, 6 rot270, 7 mirror+rot90 (rotations clockwise).
	private static final int[][] TRANSFORMS = {
		{ 1, 0, 0, 0, 1, 0 }, { 1, 0, 0, 0, -1, 2 }, { -1, 0, 1, 0, 1, 0 }, { -1, 0, 1, 0, -1, 2 },
		{ 0, 1, 0, 1, 0, 0 }, { 0, -1, 2, 1, 0, 0 }, { 0, 1, 0, -1, 0, 1 }, { 0, -1, 2, -1, 0, 1 } };

	/**
	 * No argument checks: MIDP throws IllegalArgumentException for a bad transform, a bad anchor
	 * or a region outside the image, while here a bad transform fails on the array index.
	 */
	public void drawRegion(Image src, int xSrc, int ySrc, int w, int h, int transform, int x, int y, int anchor) {
		// t = {a, b, c, d, e, f}: region point (u, v) goes to (a*u + b*v + [c], d*u + e*v + [f]),
		// where a bracketed 1 stands for w and 2 for h.
		int[] t = TRANSFORMS[transform];
		int tw = transform >= 4 ? h : w, th = transform >= 4 ? w : h;
		if ((anchor & HCENTER) != 0)
			x -= tw / 2;
		else if ((anchor & RIGHT) != 0)
			x -= tw;
		if ((anchor & VCENTER) != 0)
			y -= th / 2;
		else if ((anchor & BOTTOM) != 0)
			y -= th;
		matrix.setValues(new float[] { t[0], t[1], x + (t[2] == 1 ? w : t[2] == 2 ? h : 0),
				t[3], t[4], y + (t[5] == 1 ? w : t[5] == 2 ? h : 0), 0, 0, 1 });
		canvas.save();
		canvas.concat(matrix);
		canvas.clipRect(0, 0, w, h);
		canvas.drawBitmap(src.bitmap, -xSrc, -ySrc, null);
		canvas.restore();
	}
}
