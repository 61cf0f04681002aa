import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The friendly match, the formation editor and the in-match menu, played through the MIDlet. */
public class FriendlyMatchTest {

	private static MatchScreen view() {
		return (MatchScreen) Boot.get(Boot.canvas, "gameView");
	}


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

	/** Presses FIRE until the match is in open play. */
	private static void playOn(MatchScreen match) {
		for (long end = System.currentTimeMillis() + 30000; match.state != 0 && System.currentTimeMillis() < end;)
			Boot.press(Boot.FIRE);
		assertEquals(0, match.state);
	}

	private static void waitMatchState(MatchScreen match, int state) {
		for (long end = System.currentTimeMillis() + 20000; match.state != state && System.currentTimeMillis() < end;)
			Boot.pause(20);
		assertEquals(state, match.state);
	}

	@Test
	public void friendlyMatchRunsFromTeamChoiceThroughBothHalvesToTheResult() {
		Boot.toMainMenu();
		Boot.choose(0);
		Boot.waitFor(2);
		Boot.press(48);
		assertTrue(((Boolean) Boot.get(Boot.canvas, "swapped")).booleanValue());
		Boot.press(Boot.FIRE);
		Boot.press(Boot.FIRE);
		assertEquals(1, Boot.getInt(Boot.canvas, "selectedB"));
		Boot.press(Boot.BACK);
		assertEquals(-1, Boot.getInt(Boot.canvas, "selectedB"));
		Boot.choose(1);
		assertEquals(2, Boot.getInt(Boot.canvas, "selectedB"));
		Boot.press(Boot.FIRE);
		Boot.waitFor(7);
		Boot.press(Boot.FIRE);
		Boot.waitFor(1);

		MatchScreen match = view();
		assertEquals(22, match.players.length);
		assertEquals("Adams", match.players[0].label);
		playOn(match);
		int start = Boot.getInt(match, "elapsed");
		Boot.pause(500);
		assertTrue(Boot.getInt(match, "elapsed") > start);

		int half = Boot.getInt(match, "matchDuration");
		Boot.set(match, "elapsed", new Integer(half - 60));
		waitMatchState(match, 9);
		assertEquals("Half time", Boot.get(match, "message"));
		assertEquals(2, Boot.getInt(match, "half"));
		playOn(match);
		Boot.set(match, "elapsed", new Integer(2 * half - 60));
		waitMatchState(match, 9);
		assertEquals("Full time", Boot.get(match, "message"));
		for (long end = System.currentTimeMillis() + 20000; GameCanvas2.state != 11 && System.currentTimeMillis() < end;)
			Boot.press(Boot.FIRE);
		Boot.waitFor(11);
		assertEquals("Result", Boot.get(Boot.canvas, "title"));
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
		Boot.press(Boot.FIRE); // swap with position 2
		assertTrue(((Boolean) Boot.get(Boot.canvas, "dragging")).booleanValue());
		assertEquals("Clarke", MatchScreen.names[0][1]);
		assertEquals("Baker", MatchScreen.names[0][2]);
		Sprite marker = (Sprite) Boot.get(Boot.canvas, "dragStart");
		int targetX = Boot.getInt(Boot.canvas, "touchX");
		for (long end = System.currentTimeMillis() + 5000; ((Boolean) Boot.get(Boot.canvas, "dragging")).booleanValue()
				&& System.currentTimeMillis() < end;)
			Boot.pause(20);
		assertTrue(Math.abs(marker.posX - targetX) < 3);

		Boot.press(Boot.UP); // previous
		Boot.press(Boot.FIRE);
		assertEquals(1, Boot.getInt(Boot.canvas, "cursorRow"));
		Boot.choose(2); // reset
		assertEquals("Baker", MatchScreen.names[0][1]);

		Boot.press(Boot.UP);
		Boot.press(Boot.FIRE); // select position 1 again
		Boot.press(Boot.FIRE); // and swap it with 2
		Boot.pause(500);
		Boot.press(Boot.BACK);
		Boot.waitFor(7);
		Boot.press(Boot.FIRE);
		Boot.waitFor(1);
		assertEquals("Clarke", view().players[1].label);
		assertEquals("Baker", view().players[2].label);
		leaveMatch();
	}

	private static void leaveMatch() {
		Boot.press(Boot.BACK);
		Boot.waitFor(14);
		Boot.choose(3);
		Boot.waitFor(0);
	}

	@Test
	public void inMatchMenuTogglesSoundShowsHelpAndReturnsToTheMatch() {
		chooseTeams();
		Boot.press(Boot.FIRE);
		Boot.waitFor(1);
		MatchScreen match = view();
		playOn(match);
		Boot.press(Boot.BACK);
		Boot.waitFor(14);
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
		assertSame(match, view());
		assertEquals(elapsed, Boot.getInt(match, "elapsed"), 600);
		assertFalse(GameCanvas2.paused);
		assertNotNull(match.players);
		leaveMatch();
		assertSame(Boot.get(Boot.canvas, "mainMenu"), Boot.menu());
	}
}
