/*
 * Plays a friendly match, the formation editor and the in-match menu through the running MIDlet,
 * using key presses and Boot.choose. chooseTeams takes the Lions and the Wolves to the match
 * set-up in state 7. From there the tests either start the match, open the editor, or open the
 * menu during play. Each test ends at the main menu, which is where the next one starts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The friendly match, the formation editor and the in-match menu, played through the MIDlet. */
public class FriendlyMatchTest {

	/** Lions against Wolves, on to the match set-up. */
	private static void chooseTeams() {
		Boot.toMainMenu();
		Boot.choose(0);
		Boot.waitFor(2);
		Boot.press(Boot.FIRE);
		Boot.choose(1);
		Boot.press(Boot.FIRE);
		Boot.waitFor(7);
	}

	@Test
	public void friendlyMatchRunsFromTeamChoiceThroughBothHalvesToTheResult() {
		Boot.toMainMenu();
		Boot.choose(0);
		Boot.waitFor(2);
		// Key code 48, the 0 key, switches the home side to its other kit.
		Boot.press(48);
		assertTrue(((Boolean) Boot.get(Boot.canvas, "homeAltKit")).booleanValue());
		Boot.press(Boot.FIRE);
		Boot.press(Boot.FIRE);
		assertEquals(1, Boot.getInt(Boot.canvas, "selectedB"));
		// BACK undoes the away choice and sets selectedB to -1; the next pick then takes team 2.
		Boot.press(Boot.BACK);
		assertEquals(-1, Boot.getInt(Boot.canvas, "selectedB"));
		Boot.choose(1);
		assertEquals(2, Boot.getInt(Boot.canvas, "selectedB"));
		Boot.press(Boot.FIRE);
		Boot.waitFor(7);
		Boot.press(Boot.FIRE);
		Boot.waitFor(1);

		MatchScreen match = Boot.match();
		// Both sides field 11, and the home goalkeeper comes first.
		assertEquals(22, match.players.length);
		assertEquals("Adams", match.players[0].label);
		Boot.playToTheResult(match);
		String[] lines = (String[]) Boot.get(Boot.canvas, "lines");
		assertTrue(lines[0], lines[0].startsWith("Lions "));
		Boot.press(Boot.FIRE);
		Boot.waitFor(0);
		assertSame(Boot.get(Boot.canvas, "mainMenu"), Boot.menu());
	}

	@Test
	public void formationEditorSwapsTwoPositionsForTheMatch() {
		chooseTeams();
		Boot.choose(1);
		Boot.waitFor(6);
		Boot.press(Boot.FIRE); // next: position 1
		Boot.choose(2); // select it
		assertEquals("Swap", Boot.menu()[2]);
		// The swap exchanges the names at once and starts a drag of the marker toward touchX.
		Boot.press(Boot.FIRE); // swap with position 2
		assertTrue(((Boolean) Boot.get(Boot.canvas, "dragging")).booleanValue());
		assertEquals("Clarke", MatchScreen.names[0][1]);
		assertEquals("Baker", MatchScreen.names[0][2]);
		Sprite marker = (Sprite) Boot.get(Boot.canvas, "dragStart");
		int targetX = Boot.getInt(Boot.canvas, "touchX");
		// The drag animates on the running loop, so the test waits up to five seconds for dragging
		// to clear, then checks that the marker came within 3 px.
		for (long end = System.currentTimeMillis() + 5000; ((Boolean) Boot.get(Boot.canvas, "dragging")).booleanValue()
				&& System.currentTimeMillis() < end;)
			Boot.pause(20);
		assertTrue(Math.abs(marker.posX - targetX) < 3);

		Boot.press(Boot.UP); // previous
		Boot.press(Boot.FIRE);
		assertEquals(1, Boot.getInt(Boot.canvas, "cursorRow"));
		// Reset puts back the order from before the swap.
		Boot.choose(2); // reset
		assertEquals("Baker", MatchScreen.names[0][1]);

		Boot.press(Boot.UP);
		Boot.press(Boot.FIRE); // select position 1 again
		Boot.press(Boot.FIRE); // and swap it with 2
		// The pause lets the second drag finish before BACK leaves the editor.
		Boot.pause(500);
		Boot.press(Boot.BACK);
		Boot.waitFor(7);
		Boot.press(Boot.FIRE);
		Boot.waitFor(1);
		// The swapped names reach the players of the match that starts afterwards, so the editor's
		// change is kept.
		assertEquals("Clarke", Boot.match().players[1].label);
		assertEquals("Baker", Boot.match().players[2].label);
		Boot.toMainMenu();
	}

	@Test
	public void inMatchMenuTogglesSoundShowsHelpAndReturnsToTheMatch() {
		chooseTeams();
		// With sound on, the toggle below has to run with that music entry empty.
		GameCanvas.soundOn = true;
		((Object[]) Boot.get(GameCanvas.class, "musicPlayers"))[1] = null; // the match music failed to load
		Boot.press(Boot.FIRE);
		Boot.waitFor(1);
		MatchScreen match = Boot.match();
		Boot.playOn(match);
		Boot.press(Boot.BACK);
		Boot.waitFor(14);
		// elapsed is read when the menu opens so it can be compared after the return.
		int elapsed = Boot.getInt(match, "elapsed");
		String[] menu = Boot.menu();
		assertEquals(4, menu.length);
		boolean sound = GameCanvas.soundOn;
		Boot.press(Boot.FIRE);
		assertEquals(!sound, GameCanvas.soundOn);
		Boot.choose(2);
		Boot.waitFor(15);
		assertEquals("Help", Boot.get(Boot.canvas, "title"));
		Boot.press(Boot.FIRE);
		Boot.waitFor(14);
		Boot.press(Boot.BACK);
		Boot.waitFor(1);
		assertSame(match, Boot.match());
		// The clock may move by at most 600 between the menu opening and play resuming, so it must
		// not run on while the menu and help are shown.
		assertEquals(elapsed, Boot.getInt(match, "elapsed"), 600);
		assertFalse(MainCanvas.paused);
		assertNotNull(match.players);
		Boot.toMainMenu();
	}
}
