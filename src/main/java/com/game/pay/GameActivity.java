/*
 * Android entry point that hosts the J2ME game. onCreate gives the activity and screen width to
 * GameCanvas, hands the activity to the MIDlet runtime, starts a background update check and
 * creates the game's MIDlet by class name. Resume, pause and destroy then map to startApp,
 * pauseApp and destroyApp. The update check runs apart from the game and only leaves its result in
 * static GameCanvas fields that the game reads.
 */
package com.game.pay;

import android.app.Activity;
import android.os.Bundle;

import app.game.GameCanvas;

import javax.microedition.midlet.MIDlet;

import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpVersion;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * 程序入口：把 Activity 交给 J2ME 运行时，创建 CMIDlet 并按 Activity 的生命周期驱动它。
 */
public class GameActivity extends Activity {
	private MIDlet midlet;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// GameCanvas.activity must be set before any asset is opened, because ResourceLoader reads
		// assets through it.
		GameCanvas.activity = this;
		GameCanvas.screenWidth = getResources().getDisplayMetrics().widthPixels;
		MIDlet.setActivity(this);
		// The update.server setting points the check at another server (this machine's stand-in).
		String server = System.getProperty("update.server");
		if (server != null)
			GameCanvas.updateUrl = GameCanvas.updateUrl.replaceFirst("^http://[^/]+", server);
		// The network call runs on its own thread, so onCreate does not wait for it.
		new Thread() {
			@Override
			public void run() {
				checkUpdate();
			}
		}.start();
		try {
			// CMIDlet lies in the default package, so it is found by name as a J2ME runtime does.
			midlet = (MIDlet) Class.forName("CMIDlet").newInstance();
		} catch (Exception e) {
			// Nothing can run without the MIDlet, so a failure is rethrown and onCreate fails.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Asks the update server once. An empty answer means cur_ver is the newest; otherwise the first
	 * line is the download address and the rest the dialog's text, and the upgrade dialog opens.
	 * HttpURLConnection fetches it: Android's own org.apache.http classes clash with HttpClient 4.5's.
	 */
	static void checkUpdate() {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(GameCanvas.updateUrl).openConnection();
			BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, connection.getResponseCode(),
					connection.getResponseMessage());
			String text = EntityUtils.toString(new InputStreamEntity(connection.getInputStream()), "UTF-8");
			response.setEntity(new StringEntity(text, "UTF-8"));
			// The response and its text are stored before the status is checked, so they are kept
			// even for an error status or an empty answer.
			GameCanvas.httpResponse = response;
			GameCanvas.httpResponseText = text;
			// The text is trimmed and split at its first newline only, so the dialog text may span
			// many lines.
			String[] answer = text.trim().split("\n", 2);
			if (connection.getResponseCode() != 200 || answer[0].length() == 0)
				return;
			GameCanvas.upgradeUrl = answer[0].trim();
			if (answer.length > 1 && answer[1].trim().length() > 0)
				GameCanvas.emptyDataMessage = answer[1].trim();
			GameCanvas.showUpgradeDialog = true;
		} catch (Exception e) {
			e.printStackTrace();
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
