/*
 * Handles the device-specific parts of the canvas. detectPlatform reads the platform property to
 * choose between MIDI players and Nokia tone clips and to rewrite strings[6]; loadSounds then
 * loads the chosen backend, and playSound and stopSound drive it through static state. mapKeyCode
 * turns key codes into single-bit input masks, with its own layout for the 3650. detectPlatform
 * must run after AppMidlet.strings is loaded and before loadSounds.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class GameCanvas extends FullCanvas {

	public int keyStates;

	public static boolean vibrateOn = true;

	public static boolean soundOn = true;

	private static Sound[] sfxClips;

	private static Sound sfxPlaying;

	private static Player[] musicPlayers;

	private static Player musicPlaying;

	private static boolean hasMidi;

	private static boolean is3650;

	private static boolean isNGage;

	public static byte[] frameTable;

	public static boolean combineDiagonals;

	

	public final void detectPlatform() {
		String platform = System.getProperty("microedition.platform");
		// With no platform property every flag stays false, so the tone-clip backend is used even
		// where MMAPI exists.
		if (platform != null) {
			platform = platform.trim().toLowerCase();
			try {
				// Probing for the class tells whether MMAPI is present without creating a player.
				Class.forName("javax.microedition.media.Player");
				hasMidi = true;
			} catch (ClassNotFoundException e) {
				hasMidi = false;
			}
			is3650 = (platform.indexOf("3650") != -1);
			isNGage = platform.indexOf("NokiaN-Gage".toLowerCase()) != -1;
		}
		// strings[6] is rebuilt from entries 6 to 9 in a different way per device; N-Gage also
		// turns on combineDiagonals and MainCanvas.holdToMove.
		if (is3650)
			AppMidlet.strings[6] = new StringBuffer()
					.append(AppMidlet.strings[7]).append(
							AppMidlet.strings[8]).append(AppMidlet.strings[9])
					.toString();
		else if (isNGage) {
			AppMidlet.strings[6] = new StringBuffer().append(
					AppMidlet.strings[6]).append("\n").append(
					AppMidlet.strings[9]).toString();
			combineDiagonals = true;
			MainCanvas.holdToMove = true;
		} else
			AppMidlet.strings[6] = new StringBuffer()
					.append(AppMidlet.strings[6]).append(AppMidlet.strings[8])
					.append(AppMidlet.strings[9]).toString();
	}

	public final void loadSounds() {
		// All seven MIDI files are realized and prefetched up front; the first failure ends the
		// loop, leaving later slots null, and the exception is discarded.
		if ((hasMidi) || (is3650)) {
			try {
				musicPlayers = new Player[7];

				for (int i = 0; i < musicPlayers.length; i++) {
					musicPlayers[i] = Manager.createPlayer(
							new ByteArrayInputStream(MainCanvas
									.readResource(new StringBuffer().append(i)
											.append(".mid").toString())),
							"audio/midi");
					musicPlayers[i].realize();
					musicPlayers[i].prefetch();
				}
			} catch (Exception e) {
			}
			return;
		}

		// The tone path loads four clips, counting down from 3, and does not catch failures.
		sfxClips = new Sound[4];
		for (int i = 4; i-- != 0;) {
			sfxClips[i] = new Sound(MainCanvas.readResource(new StringBuffer()
					.append(i).append(".ott").toString()), 1);
		}
	}

	public static final void playSound(int sound) {
		if (!soundOn)
			return;
		// With MIDI, only ids 1 and 2 play, as looping tracks from players 0 and 1 that replace
		// the current track; other ids stay silent.
		if ((hasMidi) || (is3650)) {
			if (soundOn)
				if ((sound == 1) || (sound == 2)) {
					sound--;
					stopSound();
					try {
						musicPlaying = musicPlayers[sound];
						musicPlaying.setLoopCount(-1);
						musicPlaying.start();
					} catch (Exception e) {
					}
				}
			return;
		}

		int index;

		try {
			// Tone ids map to clips: 1 to 0, 5 and 9 to 1, 10 to 2 and 11 to 3; any other id
			// returns without stopping the current clip.
			switch (sound) {
			case 1:
				index = 0;
				break;
			case 5:
			case 9:
				index = 1;
				break;
			case 10:
				index = 2;
				break;
			case 11:
				index = 3;
				break;
			default:
				index = -1;
			}
			if (index == -1)
				return;
			stopSound();
			sfxPlaying = sfxClips[index];
			sfxPlaying.play(1);
		} catch (Exception e) {
		}
	}

	public static final void stopSound() {
		if ((hasMidi) || (is3650)) {
			try {
				if (musicPlaying != null) {
					musicPlaying.stop();
					musicPlaying = null;
				}
			} catch (Exception e) {
			}
			return;
		}

		// The reference is only stopped and cleared when it is playing. In any other state it is
		// kept.
		if (sfxPlaying != null && sfxPlaying.getState() == Sound.SOUND_PLAYING) {
			sfxPlaying.stop();
			sfxPlaying = null;
		}
	}

	public void paint(Graphics g) {
	}

	/**
	 * Results are single-bit masks; 8192 marks a key that is not mapped.
	 */
	public final int mapKeyCode(int keyCode) {
		if (!is3650) {
			// Number keys are checked before game actions; 1, 3, 7 and 9 give the diagonal bits
			// 32, 64, 128 and 256.
			switch (keyCode) {
			case -7:
				return 2048;
			case -6:
			case KEY_NUM5:
				return 1024;
			case KEY_NUM1:
				return 32;
			case KEY_NUM2:
				return 2;
			case KEY_NUM6:
				return 16;
			case KEY_NUM7:
				return 128;
			case KEY_NUM9:
				return 256;
			case KEY_NUM4:
				return 8;
			case KEY_NUM3:
				return 64;
			case KEY_NUM8:
				return 4;
			case KEY_NUM0:
				return 512;
			default:
				switch (getGameAction(keyCode)) {
				case FIRE:
					return 1024;
				case LEFT:
					return 8;
				case UP:
					return 2;
				case RIGHT:
					return 16;
				case DOWN:
					return 4;
				default:
					return 8192;
				}
			}
		}
		// The 3650 has its keypad laid out differently
		switch (keyCode) {
		case -7:
			return 2048;
		case -6:
		case KEY_POUND:
			return 1024;
		case KEY_NUM0:
			return 2;
		case KEY_NUM2:
			return 32;
		case KEY_NUM3:
			return 8;
		case KEY_NUM8:
			return 16;
		case KEY_NUM4:
			return 128;
		case KEY_NUM7:
			return 256;
		case KEY_STAR:
			return 512;
		case KEY_NUM1:
			return 2;
		case KEY_NUM9:
			return 64;
		case KEY_NUM5:
		case KEY_NUM6:
			return 4;
		}
		switch (getGameAction(keyCode)) {
		case FIRE:
			return 1024;
		case LEFT:
			return 8;
		case UP:
			return 2;
		case RIGHT:
			return 16;
		case DOWN:
			return 4;
		}
		return 8192;
	}
}
