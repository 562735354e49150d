// Stand-in for the J2ME runtime for Android that shipped with the app (written on the Android API).
package javax.microedition.lcdui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

public class Image {
	final Bitmap bitmap;

	private Image(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	// "/bin/x.png" is the asset bin/x.png; a missing or unreadable file throws IOException.
	public static Image createImage(String name) throws IOException {
		// Always drops the first character as a leading slash, while MIDP resolves the name as a
		// resource of the application.
		InputStream in = MIDlet.getActivity().getAssets().open(name.substring(1));
		try {
			Bitmap b = BitmapFactory.decodeStream(in);
			if (b == null)
				throw new IOException(name);
			return new Image(b);
		} finally {
			in.close();
		}
	}

	public static Image createRGBImage(int[] argb, int width, int height, boolean processAlpha) {
		if (!processAlpha) {
			argb = argb.clone();
			for (int i = 0; i < argb.length; i++)
				argb[i] |= 0xff000000;
		}
		return new Image(Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888));
	}

	public int getWidth() {
		return bitmap.getWidth();
	}

	public int getHeight() {
		return bitmap.getHeight();
	}
}
