/*
 * Keeps the state of a MIDP Player-based sound system while routing playback to SoundManager.
 * Sound ids go to SoundManager's effect pool, and effect ids go to its background music.
 * stopEffect updates which cached player counts as playing and which is next. As the listener,
 * playerUpdate counts finished players down and detaches itself.
 */
package app.sound;

import app.game.GameCanvas;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener
{
	public static boolean playing;
	public static boolean enabled;
	public static byte soundState;
	public static byte volume = 50;
	private static SoundPlayer instance;
	public static SoundPlayer current;
	private static VolumeControl musicVolume;
	private static VolumeControl effectVolume;
	public static byte loopCount;
	private static final String[] fileNames;
	public static Player[] players;
	private static byte activeCount;
	private static byte pendingCount;
	public static Player[] cachedPlayers;
	public static byte pending;
	public static int playingId;
	private static int[] queue;
	public static int nextId;
	private static final String[][] mimeTypes;
	
	static {
		instance = null;
		SoundPlayer.current = null;
		SoundPlayer.musicVolume = null;
		SoundPlayer.effectVolume = null;
		SoundPlayer.loopCount = 0;
		// cachedPlayers is sized from this list, so valid effect ids are 0 to 20.
		fileNames = new String[] { "font.ogg", "0.wav", "1.wav", "2.wav", "3.wav", "4.wav", "5.wav", "6.wav", "7.wav", "8.wav", "9.wav", "10.wav", "11.wav", "12.wav", "13.wav", "14.wav", "x-1.wav", "x-2.wav", "x-3.wav", "x-4.wav", "x-5.wav" };
		SoundPlayer.players = null;
		SoundPlayer.activeCount = 0;
		SoundPlayer.pendingCount = 0;
		SoundPlayer.cachedPlayers = new Player[SoundPlayer.fileNames.length];
		SoundPlayer.pending = 0;
		SoundPlayer.playingId = -1;
		SoundPlayer.queue = new int[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
		SoundPlayer.nextId = -1;
		mimeTypes = new String[][] { { "mid", "audio/midi" }, { "amr", "audio/amr" }, { "wav", "audio/x-wav" }, { "ogg", "audio/ogg" } };
	}
	
	public static void resumeMusic() {
		if (SoundPlayer.enabled) {
			try {
				// Without a loaded level, music track 0 is played.
				SoundManager.playBgm((GameCanvas.level == null) ? 0 : GameCanvas.level.musicId);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	public static void playSound(byte id) {
		SoundManager.playSound(id);
	}
	
	public static void playEffect(int id) {
		SoundManager.playBgm(id);
	}
	
	public static void stopEffect(int id) {
		// Does nothing for a negative id, when nothing is playing, or when no player is cached for
		// the id. For example, with playingId 3 and nextId 5, stopEffect(3) makes 5 the playing
		// id, clears nextId and stops player 3. A nextId of 0 is not promoted, because the test is
		// greater than zero.
		if (id >= 0 && SoundPlayer.playingId >= 0 && SoundPlayer.cachedPlayers[id] != null) {
			if (SoundPlayer.playingId == id) {
				SoundPlayer.playingId = -1;
				if (SoundPlayer.nextId > 0) {
					SoundPlayer.playingId = SoundPlayer.nextId;
					SoundPlayer.nextId = -1;
				}
			}
			if (SoundPlayer.nextId == id) {
				SoundPlayer.nextId = -1;
			}
			final Player player = SoundPlayer.cachedPlayers[id];
			try {
				player.stop();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	@Override
	public final void playerUpdate(final Player player, final String event, final Object data) {
		// The condition reduces to the event being endOfMedia; other events, including started,
		// are ignored.
		if (!event.equals("started") && event.equals("endOfMedia")) {
			SoundPlayer.activeCount--;
			player.removePlayerListener(SoundPlayer.instance);
		}
	}
}
