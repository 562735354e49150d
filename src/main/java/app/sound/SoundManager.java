/*
 * Plays short effects through a SoundPool filled from the assets folder bin/sound, and looping
 * background music through a MediaPlayer built from raw resources. The constructor stores the
 * context and, when the screen is wider than 320, loads one sample per file name and sets ready.
 * playSoundId needs ready, and both playback paths need musicOn. A single music player is kept,
 * released when the track changes or when stopBgm runs with music on.
 */
package app.sound;

import app.game.GameCanvas;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;

import com.game.pay.R;

import java.io.IOException;
import java.util.HashMap;

public final class SoundManager
{
	private static SoundPool soundPool;
	private static HashMap soundIds;
	private static Context context;
	private static AssetFileDescriptor soundFd;
	public static int bgmTrack = 0;
	private static int currentTrack = 0;
	public static boolean ready = false;
	public static boolean musicOn = false;
	public static boolean bgmPlaying = false;
	private static String[] soundFiles;
	private static int[] bgmRes;
	public static MediaPlayer bgmPlayer;
	
	static {
		soundFiles = new String[] { "explosion.ogg", "clear.wav", "loading.ogg", "lsns.wav", "menuback.ogg", "menuselect.ogg", "pick.wav", "font.wav" };
		bgmRes = new int[] { R.raw.m1, R.raw.m2, R.raw.m3, R.raw.m4, R.raw.m5, R.raw.m6, R.raw.m7, R.raw.mainmenu };
	}
	
	/**
	 * A null context leaves everything unset, so later music and sound calls return early.
	 */
	public SoundManager(final Context ctx) {
		if (ctx == null) {
			return;
		}
		SoundManager.context = ctx;
		if (GameCanvas.screenWidth <= 320) {
			return;
		}
		// One stream per file, on the music stream.
		SoundManager.soundPool = new SoundPool(SoundManager.soundFiles.length, AudioManager.STREAM_MUSIC, 0);
		SoundManager.soundIds = new HashMap();
		for (int i = 0; i < SoundManager.soundFiles.length; ++i) {
			try {
				// Each descriptor is closed before the next is opened, so soundFd keeps only the
				// last file open. The sample id returned by load is stored under the file's index.
				if (SoundManager.soundFd != null)
					SoundManager.soundFd.close();
				SoundManager.soundFd = ctx.getAssets().openFd("bin/sound/" + SoundManager.soundFiles[i]);
			} catch (IOException ex) {
				Log.e("error", ex.toString());
			}
			SoundManager.soundIds.put(i, SoundManager.soundPool.load(SoundManager.soundFd, 0));
		}
		SoundManager.ready = true;
	}
	
	public static void stopBgm() {
		SoundManager.bgmPlaying = false;
		// bgmPlaying is cleared even when no player exists or music is off; the player is released
		// only while music is on.
		if (SoundManager.context != null && SoundManager.musicOn && SoundManager.bgmPlayer != null) {
			SoundManager.bgmPlayer.stop();
			SoundManager.bgmPlayer.release();
			SoundManager.bgmPlayer = null;
		}
	}
	
	public static void playSound(final int id) {
		playSoundId(id);
	}
	
	public static void playBgm(final int track) {
		if (!SoundManager.musicOn) {
			return;
		}
		SoundManager.bgmPlaying = true;
		SoundManager.bgmTrack = track;
		if (SoundManager.context == null || !SoundManager.musicOn) {
			return;
		}
		// A request for the track that is already loaded returns at once without restarting it.
		// For example, with track 2 loaded, playBgm(2) does nothing, while playBgm(3) releases the
		// old player and creates one for bgmRes[3].
		if (SoundManager.bgmPlayer != null) {
			if (SoundManager.currentTrack == track) {
				return;
			}
			SoundManager.bgmPlayer.stop();
			SoundManager.bgmPlayer.release();
			SoundManager.bgmPlayer = null;
			// track indexes bgmRes, so it must be 0 to 7; 7 is the main menu track.
			SoundManager.bgmPlayer = MediaPlayer.create(SoundManager.context, SoundManager.bgmRes[SoundManager.bgmTrack]);
			SoundManager.currentTrack = track;
		} else {
			SoundManager.currentTrack = track;
			SoundManager.bgmPlayer = MediaPlayer.create(SoundManager.context, SoundManager.bgmRes[SoundManager.bgmTrack]);
			// MediaPlayer.create returns null when it cannot build the player, and in that case
			// nothing is started.
			if (SoundManager.bgmPlayer == null) {
				return;
			}
		}
		SoundManager.bgmPlayer.setLooping(true);
		SoundManager.bgmPlayer.start();
	}
	
	/**
	 * Returns the SoundPool stream id, or -1 when sounds are not loaded or music is off.
	 */
	private static int playSoundId(final int id) {
		int streamId;
		if (SoundManager.ready && SoundManager.musicOn) {
			// Sounds missing from the cache are loaded on demand from the last opened asset
			if (!SoundManager.soundIds.containsKey(id)) {
				SoundManager.soundIds.put(id, SoundManager.soundPool.load(SoundManager.soundFd, 0));
				try {
					// SoundPool loads asynchronously, so the short pause gives the new sample time
					// before it is played.
					Thread.sleep(100L);
				} catch (InterruptedException ex) {}
			}
			final int soundId = (Integer) SoundManager.soundIds.get(id);
			final float streamVolume = ((AudioManager) SoundManager.context.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
			streamId = SoundManager.soundPool.play(soundId, streamVolume, streamVolume, 0, 0, 1.0f);
		} else {
			streamId = -1;
		}
		return streamId;
	}
}
