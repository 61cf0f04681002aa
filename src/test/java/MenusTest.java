/*
 * Walks the extras, settings, help and about screens of the running MIDlet with key presses and
 * Boot.choose, and reads back the static fields and canvas fields they change. The extras test
 * nulls the squad names and kit colours and reloads them, so the values can only come from
 * storage. After each test, BACK is pressed until the main menu shows again, at most four times.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Extras, settings, help and about, played through the running MIDlet. */
public class MenusTest {

	@BeforeClass
	public static void boot() {
		Boot.start();
	}

	@After
	public void backToMainMenu() {
		// The four-press limit keeps a test that failed deep in a submenu from looping forever.
		for (int i = 0; i < 4 && Boot.menu() != Boot.get(Boot.canvas, "mainMenu"); i++)
			Boot.press(Boot.BACK);
	}


	@Test
	public void squadAndKitColoursAreKeptWhenLeavingExtras() {
		Boot.toMainMenu();
		Boot.choose(3);
		assertSame(Boot.get(Boot.canvas, "extrasMenu"), Boot.menu());
		Boot.choose(0);
		Boot.waitFor(27);
		// choose(1) opens the first defender's list of candidates, and FIRE takes the first one,
		// "Nash", into names[5][1].
		Boot.choose(1); // the first defender's candidates
		String pick = Boot.menu()[0];
		assertEquals("Nash", pick);
		Boot.press(Boot.FIRE);
		assertEquals(pick, MatchScreen.names[5][1]);
		Boot.press(Boot.BACK);
		Boot.choose(1);
		Boot.waitFor(4);
		Boot.choose(1); // shirt colour 2
		assertEquals(0xDE0021, MainCanvas.teamColors[5][0]);
		// Changing the shirt colour also redraws the sprite bitmaps; pixel (7, 8) of the 16-wide
		// first frame must hold the new colour's short value.
		Bitmap[] redrawn = (Bitmap[]) Boot.get(Boot.canvas, "animSprites");
		assertEquals((short) 0xFD02, redrawn[0].pixels[8 * 16 + 7]);
		Boot.press(Boot.BACK);
		Boot.press(Boot.BACK); // leaves extras, saving MU1
		Boot.waitFor(0);
		assertSame(Boot.get(Boot.canvas, "mainMenu"), Boot.menu());

		// Clearing both statics means loadTeams can only restore them from what leaving extras
		// saved. Team 0's untouched name shows the other teams come back unchanged too.
		MainCanvas.teamColors = null;
		MatchScreen.names = null;
		Boot.call(Boot.canvas, "loadTeams", new Class[0], new Object[0]);
		assertEquals(pick, MatchScreen.names[5][1]);
		assertEquals("Baker", MatchScreen.names[0][1]);
		assertEquals(0xDE0021, MainCanvas.teamColors[5][0]);
	}

	@Test
	public void settingsToggleSoundControlsAndCpuLevel() {
		Boot.toMainMenu();
		boolean sound = GameCanvas.soundOn;
		boolean controls = MainCanvas.holdToMove;
		int level = MainCanvas.cpuLevel;
		Boot.choose(5);
		String[] settings = Boot.menu();
		assertEquals(3, settings.length);
		// The three presses each change one setting once: sound and controls flip, and cpuLevel
		// steps through 0, 1 and 2.
		Boot.press(Boot.FIRE);
		Boot.choose(1);
		Boot.choose(1);
		assertEquals(!sound, GameCanvas.soundOn);
		assertEquals(!controls, MainCanvas.holdToMove);
		assertEquals((level + 1) % 3, MainCanvas.cpuLevel);
		// The labels are read from the array taken before the presses, so the menu rewrites its
		// entries in place.
		assertEquals(sound ? "Sound off" : "Sound on", settings[0]);
		assertEquals(controls ? "Controls 1" : "Controls 2", settings[1]);
	}

	@Test
	public void helpScrollsAndAboutShowsItsText() {
		Boot.toMainMenu();
		Boot.choose(6);
		Boot.waitFor(11);
		assertEquals("Help", Boot.get(Boot.canvas, "title"));
		assertTrue(Boot.getInt(Boot.canvas, "maxScroll") > 0);
		// Holding DOWN for 300 ms must scroll the text that maxScroll says is longer than the
		// screen.
		Boot.hold(Boot.DOWN, 300);
		assertTrue(Boot.getInt(Boot.canvas, "scrollOffset") > 0);
		Boot.press(Boot.FIRE);
		Boot.waitFor(0);

		Boot.choose(7);
		Boot.waitFor(11);
		assertEquals("About", Boot.get(Boot.canvas, "title"));
		String[] lines = (String[]) Boot.get(Boot.canvas, "lines");
		assertEquals("ABOUT", lines[0]);
		assertFalse(lines[lines.length - 1].length() == 0);
		Boot.press(Boot.FIRE);
		Boot.waitFor(0);
	}
}
