package com.game.pay;

import android.app.Activity;
import android.os.Bundle;

import app.game.GameCanvas;

import javax.microedition.midlet.MIDlet;

/**
 * 程序入口：把 Activity 交给 J2ME 运行时，创建 CMIDlet 并按 Activity 的生命周期驱动它。
 */
public class GameActivity extends Activity {
	private MIDlet midlet;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GameCanvas.activity = this;
		GameCanvas.screenWidth = getResources().getDisplayMetrics().widthPixels;
		MIDlet.setActivity(this);
		try {
			// CMIDlet lies in the default package, so it is found by name as a J2ME runtime does.
			midlet = (MIDlet) Class.forName("CMIDlet").newInstance();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		midlet.startApp();
	}

	@Override
	protected void onPause() {
		if (GameCanvas.instance != null)
			GameCanvas.instance.notifyHidden();
		midlet.pauseApp();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		midlet.destroyApp(true);
		super.onDestroy();
	}
}
