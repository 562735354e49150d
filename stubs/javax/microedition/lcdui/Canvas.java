// Stand-in for the J2ME runtime for Android that shipped with the app (written on the Android API).
package javax.microedition.lcdui;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import javax.microedition.midlet.MIDlet;

// An Android View that keeps a 384x640 screen bitmap and draws it scaled to the view. Painting and
// the input callbacks hold one lock, so they never run at the same time.
public abstract class Canvas extends View {
	private static final Object LOCK = new Object();
	private final Bitmap screen = Bitmap.createBitmap(384, 640, Bitmap.Config.ARGB_8888);
	private final Graphics graphics = new Graphics(new android.graphics.Canvas(screen));
	private final Paint scaled = new Paint(Paint.FILTER_BITMAP_FLAG);
	private boolean repaintPending;

	protected Canvas() {
		super(MIDlet.getActivity());
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	protected abstract void paint(Graphics g);

	protected void keyPressed(int keyCode) {
	}

	protected void keyReleased(int keyCode) {
	}

	protected void pointerPressed(int x, int y) {
	}

	protected void pointerDragged(int x, int y) {
	}

	protected void pointerReleased(int x, int y) {
	}

	// The port's second finger.
	protected void pointer2Pressed(int x, int y) {
	}

	protected void pointer2Released(int x, int y) {
	}

	protected void hideNotify() {
	}

	// For the Android start (its onPause): the runtime tells the canvas that it is hidden.
	public final void notifyHidden() {
		synchronized (LOCK) {
			hideNotify();
		}
	}

	/**
	 * Does nothing here; in MIDP it switches to full-screen mode, while this screen is always the
	 * 384x640 bitmap.
	 */
	public void setFullScreenMode(boolean mode) {
	}

	/**
	 * Only marks a repaint, so nothing paints until serviceRepaints runs, whereas MIDP services a
	 * repaint request itself.
	 */
	public final void repaint() {
		repaintPending = true;
	}

	// Paints a pending repaint on the calling (game) thread, then has the view redrawn.
	public final void serviceRepaints() {
		if (!repaintPending)
			return;
		repaintPending = false;
		synchronized (LOCK) {
			paint(graphics);
		}
		postInvalidate();
	}

	@Override
	protected void onDraw(android.graphics.Canvas c) {
		synchronized (LOCK) {
			c.drawBitmap(screen, null, new Rect(0, 0, getWidth(), getHeight()), scaled);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		int i = e.getActionIndex();
		int x = (int) (e.getX(i) * 384 / getWidth()), y = (int) (e.getY(i) * 640 / getHeight());
		synchronized (LOCK) {
			switch (e.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				pointerPressed(x, y);
				break;
			case MotionEvent.ACTION_MOVE:
				pointerDragged(x, y);
				break;
			case MotionEvent.ACTION_UP:
				pointerReleased(x, y);
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				pointer2Pressed(x, y);
				break;
			case MotionEvent.ACTION_POINTER_UP:
				pointer2Released(x, y);
				break;
			}
		}
		return true;
	}

	// The back key is the right soft key (-7).
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent e) {
		if (keyCode != KeyEvent.KEYCODE_BACK)
			return super.onKeyDown(keyCode, e);
		synchronized (LOCK) {
			keyPressed(-7);
		}
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent e) {
		if (keyCode != KeyEvent.KEYCODE_BACK)
			return super.onKeyUp(keyCode, e);
		synchronized (LOCK) {
			keyReleased(-7);
		}
		return true;
	}
}
