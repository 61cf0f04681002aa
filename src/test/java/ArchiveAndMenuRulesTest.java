/*
 * Tests rules behind the game's menus by calling MainCanvas directly, some members through
 * reflection: archive reads, the key queue, text wrapping, recolouring of the player sheet, and
 * the squad check. A single booted MIDlet and canvas are shared by all tests and parked in an idle
 * state first. Some tests mutate shared statics and arrays, so each one sets or restores what it
 * touches.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.zip.CRC32;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the menus: archives, the key queue, wrapping, kit recolouring, the squad. */
public class ArchiveAndMenuRulesTest {

	@BeforeClass
	public static void boot() {
		Boot.start();
		// Fails the whole class if the canvas does not reach state 5 within 20 seconds.
		Boot.waitFor(5);
		// An unused state holds the loop idle, so it reads no keys and no archive meanwhile.
		MainCanvas.state = 8;
	}

	@Test
	public void readsEntriesAndReopensTheArchiveForOneBehindTheLastRead() {
		MainCanvas.loadResource("/res.bin");
		byte[] sine = MainCanvas.readResource("SIN");
		assertEquals(90, sine.length);
		assertEquals(90, sine[45]);
		byte[] sheet = MainCanvas.readResource("pl.png");
		assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, new byte[] {sheet[0], sheet[1], sheet[2], sheet[3]});
		Image image = Image.createImage(sheet, 0, sheet.length);
		assertEquals(128, image.getWidth());
		assertEquals(112, image.getHeight());
		// A name absent from the archive must yield null, not an exception.
		assertNull(MainCanvas.readResource("none.png"));
	}

	@Test
	public void aFullKeyQueueDropsTheOldestAndAMatchingPollEmptiesIt() {
		MainCanvas.clearKeys();
		MainCanvas.pushKey(2);
		MainCanvas.pushKey(4);
		MainCanvas.pushKey(8);
		// After pushing 2, 4 and 8, a poll for 2 must miss, so 2 is no longer held.
		assertFalse(MainCanvas.pollKey(2));
		assertTrue(MainCanvas.pollKey(8));
		// The earlier successful poll for 8 must have emptied the queue, so 4 is gone as well.
		assertFalse(MainCanvas.pollKey(4));
	}

	/**
	 * wrapText is private, so it is called by reflection with the same bold small font the test
	 * measures with.
	 */
	private static String[] wrap(String text, int width) {
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		return (String[]) Boot.call(MainCanvas.class, "wrapText", new Class[] {String.class, int.class, Font.class},
				new Object[] {text, new Integer(width), font});
	}

	@Test
	public void wrapsAtTheWidthAtHardNewlinesAndCutsAWordWiderThanTheLine() {
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		assertArrayEquals(new String[] {"aaa bbb", "ccc"}, wrap("aaa bbb ccc", font.stringWidth("aaa bbb")));
		assertArrayEquals(new String[] {"one", "two three"}, wrap("one\ntwo three", 154));
		int width = font.stringWidth("abcde");
		String[] lines = wrap("abcdefghijkl", width);
		// With a width of five letters, the twelve-letter word cannot fit on one line and must be
		// cut, and no letters may be lost.
		assertTrue(lines.length > 1);
		StringBuffer joined = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			assertTrue(font.stringWidth(lines[i]) <= width);
			joined.append(lines[i]);
		}
		assertEquals("abcdefghijkl", joined.toString());
	}

	@Test
	public void recolouredSheetKeepsAValidPaletteChunkAndShowsTheKit() {
		MainCanvas.loadResource("/res.bin");
		byte[] sheet = MainCanvas.readResource("pl.png");
		MainCanvas.patchImageColors(sheet, 1, 0);
		// Offset 8 skips the PNG signature. Each chunk holds a 4-byte length, a 4-byte type, the
		// data and a 4-byte CRC, so the next chunk starts 12 + length bytes on.
		int at = 8;
		while (!new String(sheet, at + 4, 4).equals("PLTE"))
			at += 12 + ((sheet[at] & 0xFF) << 24 | (sheet[at + 1] & 0xFF) << 16 | (sheet[at + 2] & 0xFF) << 8 | sheet[at + 3] & 0xFF);
		int length = (sheet[at + 2] & 0xFF) << 8 | sheet[at + 3] & 0xFF;
		CRC32 crc = new CRC32();
		// The CRC covers the type and the data but not the length.
		crc.update(sheet, at + 4, 4 + length);
		int end = at + 8 + length;
		int stored = (sheet[end] & 0xFF) << 24 | (sheet[end + 1] & 0xFF) << 16 | (sheet[end + 2] & 0xFF) << 8 | sheet[end + 3] & 0xFF;
		assertEquals((int) crc.getValue(), stored);

		Image image = Image.createImage(sheet, 0, sheet.length);
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, 7, 8, 1, 1);
		assertEquals(MainCanvas.teamColors[1][0], pixel[0] & 0xFFFFFF);
		image.getRGB(pixel, 0, 1, 5, 14, 1, 1);
		int shorts = MainCanvas.teamColors[1][1];
		int red = shorts >> 16 & 0xFF;
		// The shaded pixel must show three quarters of the kit's red: a red of 200 gives 100 + 50
		// = 150.
		assertEquals((red >> 1) + (red >> 2), pixel[0] >> 16 & 0xFF);
	}

	private boolean candidate(int type, int row) {
		return ((Boolean) Boot.call(Boot.canvas, "addRosterEntry", new Class[] {int.class, int.class, int.class},
				new Object[] {new Integer(0), new Integer(type), new Integer(row)})).booleanValue();
	}

	@Test
	public void theSquadOffersNoPlayerItHoldsFromTheSameTeam() {
		// Fresh arrays keep earlier tests from affecting addRosterEntry.
		Boot.set(Boot.canvas, "candidates", new int[20]);
		Boot.set(Boot.canvas, "currentItems", new String[4]);
		assertFalse(candidate(0, 0));
		assertTrue(candidate(1, 0));
		String saved = MatchScreen.names[1][0];
		MatchScreen.names[1][0] = MatchScreen.names[0][0];
		try {
			// Giving the away player a home player's name still lets them through, so the check is
			// not made by name alone.
			assertTrue(candidate(1, 0));
		} finally {
			MatchScreen.names[1][0] = saved;
		}
	}
}
