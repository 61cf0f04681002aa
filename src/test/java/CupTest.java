/*
 * Plays one cup round through the running MIDlet, from a new cup with the Lions to a played match
 * and the table shown afterwards. It then leaves for the main menu, clears MatchScreen.cupTable,
 * and chooses "continue cup", so the table and the user's row can only come back from storage. The
 * test checks both against the copies taken before.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** The cup, played through the MIDlet: a new cup, a match, the table saved and continued. */
public class CupTest {

	@Test
	public void aCupMatchUpdatesTheTableWhichContinueReadsBack() {
		Boot.toMainMenu();
		Boot.choose(1);
		Boot.waitFor(9);
		// With no cup under way the cup menu has a single entry; the second, "continue cup",
		// appears once a cup has been played.
		assertEquals(1, Boot.menu().length);
		Boot.press(Boot.FIRE); // new cup
		assertEquals(1, Boot.getInt(Boot.canvas, "subState"));
		Boot.press(Boot.FIRE); // Lions
		Boot.press(Boot.FIRE);
		assertSame(Boot.get(Boot.canvas, "cupMatchMenu"), Boot.menu());
		assertEquals(0, MatchScreen.cupTable[0][0]);
		int opponent = MatchScreen.cupTable[MatchScreen.cupOpponentRow][0];
		Boot.press(Boot.FIRE); // play match
		Boot.press(Boot.FIRE); // start
		Boot.waitFor(1);
		// Mode 12 is the cup match, and the away side must be the opponent picked by initCup.
		assertEquals(12, MatchScreen.mode);
		assertEquals(opponent, Boot.getInt(Boot.canvas, "selectedB"));
		Boot.playToTheResult(Boot.match());
		Boot.press(Boot.FIRE);
		Boot.waitFor(9);
		assertSame(Boot.get(Boot.canvas, "cupNextMenu"), Boot.menu());
		assertEquals(0, MatchScreen.cupTable[MatchScreen.cupUserRow][0]);
		// Every row has played once after the round, including the pairs the computer settled
		// alongside the user's match.
		for (int row = 0; row < 6; row++)
			assertEquals(1, MatchScreen.cupTable[row][1]);
		short[][] table = MatchScreen.cupTable;
		int userRow = MatchScreen.cupUserRow;

		Boot.choose(1); // main menu
		Boot.waitFor(0);
		// Clearing the static table forces "continue cup" to rebuild it from storage instead of
		// reusing the one in memory.
		MatchScreen.cupTable = null;
		Boot.choose(1);
		Boot.waitFor(9);
		assertEquals(2, Boot.menu().length);
		Boot.choose(1); // continue cup
		assertSame(Boot.get(Boot.canvas, "cupNextMenu"), Boot.menu());
		assertArrayEquals(table, MatchScreen.cupTable);
		assertEquals(userRow, MatchScreen.cupUserRow);
	}
}
