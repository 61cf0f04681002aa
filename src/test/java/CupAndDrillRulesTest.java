/*
 * Checks the cup, shoot-out, dribbling and challenge rules by calling MatchScreen and MainCanvas
 * members directly, with the canvas loop stopped after start-up. Boot reads and writes private
 * fields and calls private methods by name. Each test arranges a table, a results array or a
 * landing point, runs one or more update calls, and then reads back the state and the fields those
 * calls changed. After each test, MainCanvas.state is set to 8 so that leftover state is not
 * carried into the next test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the cup, the shoot-out, the dribbling drill and the challenge. */
public class CupAndDrillRulesTest {

	@BeforeClass
	public static void boot() {
		Boot.start();
		Boot.waitFor(5);
		Boot.stopLoop();
	}

	@After
	public void idle() {
		// Parks the canvas in state 8, the state the match-rule tests also use to keep the loop
		// idle.
		MainCanvas.state = 8;
	}

	@Test
	public void aNewCupPutsTheUserInRowZeroAndEveryOtherTeamOnce() {
		MatchScreen.initCup(3);
		assertEquals(3, MatchScreen.cupTable[0][0]);
		assertEquals(1, MatchScreen.cupTable[0][6]);
		// A bit set per team seen, starting with the user's team 3; after the five other rows, 63
		// means that teams 0 to 5 each appear exactly once.
		int seen = 1 << 3;
		for (int row = 1; row < 6; row++) {
			seen |= 1 << MatchScreen.cupTable[row][0];
			// Only the user's row starts with column 6 set, so every other row is still waiting
			// for its match.
			assertEquals(0, MatchScreen.cupTable[row][6]);
		}
		assertEquals(63, seen);
		assertTrue(MatchScreen.cupOpponentRow >= 1 && MatchScreen.cupOpponentRow <= 5);
	}

	@Test
	public void aCupResultIsEnteredAndTheTableSortedByPoints() {
		MatchScreen match = Boot.screen(12, -2);
		MatchScreen.initCup(0);
		int opponent = MatchScreen.cupTable[MatchScreen.cupOpponentRow][0];
		Boot.set(match, "playerScore", new Integer(2));
		Boot.set(match, "cpuScore", new Integer(1));
		// The 2-1 score set above is a win for the user, so its row must show one in column 2 and
		// three in column 5.
		Boot.call(match, "recordCupRound", new Class[0], new Object[0]);
		short[] user = MatchScreen.cupTable[MatchScreen.cupUserRow];
		assertEquals(0, user[0]);
		assertEquals(1, user[2]);
		assertEquals(3, user[5]);
		int points = 0;
		for (int row = 0; row < 6; row++) {
			short[] line = MatchScreen.cupTable[row];
			assertEquals(1, line[1]);
			// Column 5 is three per column-2 result plus one per column-3 result, and rows must
			// not rise in column 5 going down the table.
			assertEquals(line[2] * 3 + line[3], line[5]);
			assertTrue(row == 0 || MatchScreen.cupTable[row - 1][5] >= line[5]);
			if (line[0] == opponent) {
				assertEquals(1, line[4]);
				assertEquals(1, line[6]);
			}
			points += line[5];
		}
		// Three matches are played in a round of six teams, each worth 3 points to one side or 1
		// to each, so the total is 6 (three draws) to 9 (three wins).
		assertTrue(points >= 6 && points <= 9);
	}

	private static void nextMatch() {
		// Points the canvas at the cup's next-match menu and fires its first entry, as a FIRE
		// press there would.
		Boot.set(Boot.canvas, "currentItems", Boot.get(Boot.canvas, "cupNextMenu"));
		Boot.set(Boot.canvas, "selection", new Short((short) 0));
		Boot.call(Boot.canvas, "activateMenuItem", new Class[0], new Object[0]);
	}

	@Test
	public void theNextOpponentIsTheLastUnplayedRowAndTheCupEndsWonOrLost() throws Exception {
		Boot.call(Boot.canvas, "loadTeams", new Class[0], new Object[0]);
		MatchScreen.initCup(0);
		// Marking row 5 as played makes row 4 the last unplayed row, so it has to be the one
		// chosen.
		MatchScreen.cupTable[5][6] = 1;
		nextMatch();
		assertEquals(MatchScreen.cupTable[4][0], Boot.getInt(Boot.canvas, "selectedB"));
		assertEquals(4, MatchScreen.cupOpponentRow);
		assertSame(Boot.get(Boot.canvas, "setupMenu"), Boot.menu());

		for (int row = 0; row < 6; row++) {
			MatchScreen.cupTable[row][1] = 5;
			MatchScreen.cupTable[row][6] = 1;
			// Every row has played 5 with points from 10 down to 5, so the table is final and
			// ordered; only cupUserRow decides how the cup ends.
			MatchScreen.cupTable[row][5] = (short) (10 - row);
		}
		MatchScreen.cupUserRow = 0;
		// A record is saved first so that the zero-record check below shows the finished cup
		// removed it.
		Boot.canvas.saveRecord("MU2");
		nextMatch();
		assertEquals(10, MainCanvas.state);
		assertEquals(0, RecordStore.openRecordStore("MU2", true).getNumRecords());

		// The user now sits third, which leads to state 9 and the "Cup over" text instead.
		MatchScreen.cupUserRow = 2;
		nextMatch();
		assertEquals(9, MainCanvas.state);
		assertEquals(5, Boot.getInt(Boot.canvas, "subState"));
		assertEquals("Cup over", Boot.get(Boot.canvas, "title"));
	}

	/** Ends the shoot-out turn after the given kick with the given results of both sides. */
	private static MatchScreen lastKick(int turn, short[] home, short[] away) {
		MatchScreen shootOut = Boot.screen(10, -2);
		Boot.set(shootOut, "homeResults", home);
		Boot.set(shootOut, "awayResults", away);
		Boot.set(shootOut, "turnCounter", new Integer(turn));
		shootOut.countdown = 3;
		MainCanvas.state = 1;
		shootOut.update(0);
		return shootOut;
	}

	@Test
	public void aDecidedShootOutEndsAndALevelOneGoesOn() {
		// After 5 kicks, home has 3 and away 0 with two kicks each left, so no comeback is
		// possible and the shoot-out ends in state 16.
		lastKick(5, new short[] {1, 1, 1, -1, -1}, new short[] {0, 0, 0, -1, -1});
		assertEquals(16, MainCanvas.state);
		// After 9 kicks it is 3-3 with one home kick still to come, so play goes on and the next
		// round is reset to -1 entries.
		MatchScreen level = lastKick(9, new short[] {1, 0, 1, 1, 0}, new short[] {1, 1, 0, 1, 0});
		assertEquals(1, MainCanvas.state);
		assertEquals(0, level.turnCounter);
		assertEquals(-1, ((short[]) Boot.get(level, "homeResults"))[0]);
		// Home has 3 with one kick left against the away side's 4, so home can still level and
		// play goes on.
		lastKick(7, new short[] {1, 1, 1, 0, -1}, new short[] {1, 1, 1, 1, -1});
		assertEquals(1, MainCanvas.state);
	}

	@Test
	public void conesCountOnlyOnAlternateSidesAndTheLastOneFinishesTheDrill() {
		MatchScreen drill = Boot.screen(14, 0);
		MainCanvas.state = 1;
		Sprite[] cones = (Sprite[]) Boot.get(drill, "cones");
		Ball ball = (Ball) Boot.get(drill, "ball");
		// The cone index only drops when the side changes: right 7 to 6, right again stays 6, left
		// to 5, left stays 5, right to 4.
		int[] sides = {1, 1, 0, 0, 1};
		int[] left = {6, 6, 5, 5, 4};
		for (int i = 0; i < sides.length; i++) {
			Sprite cone = cones[Boot.getInt(drill, "coneIndex")];
			// The ball is put 8 px to one side of the current cone and 2 px past it in y, so a
			// single update sees it as passed on that side.
			ball.posX = cone.posX + (sides[i] == 1 ? 2048 : -2048);
			ball.posY = cone.posY + 512;
			drill.update(0);
			assertEquals(left[i], Boot.getInt(drill, "coneIndex"));
		}
		// An index of -1 means no cone is left; 25 updates give the finish time to run into state
		// 18.
		Boot.set(drill, "coneIndex", new Integer(-1));
		for (int i = 0; i < 25; i++)
			drill.update(0);
		assertEquals(18, MainCanvas.state);
	}

	/** Scores one landing point of the challenge, dx and dy px from the target's centre. */
	private static int land(MatchScreen challenge, int dx, int dy) {
		Ball ball = (Ball) Boot.get(challenge, "ball");
		int centre = MatchScreen.eighthW;
		// Both indices are pushed to 100, and the landing point is taken from restartX and
		// restartY at 100 plus eighthW plus the offset.
		Boot.set(challenge, "sideIndex", new Integer(100));
		Boot.set(challenge, "coneIndex", new Integer(100));
		ball.restartX = 100 + centre + dx;
		ball.restartY = 100 + centre + dy;
		int before = Boot.getInt(challenge, "playerScore");
		// With phaseStep 2, one update scores the landing and moves to step 3, or to step 4 after
		// a bull's-eye.
		Boot.set(challenge, "phaseStep", new Integer(2));
		challenge.update(0);
		return Boot.getInt(challenge, "playerScore") - before;
	}

	@Test
	public void ringsScoreTheLandingPointAndABullsEyeGivesAShotMore() {
		MatchScreen challenge = Boot.screen(14, 4);
		// The rings score by distance from the centre: 35 px gives 1, 25 px gives 3, about 17 px
		// (12, 12) gives 5, and about 57 px (40, 40) misses.
		assertEquals(1, land(challenge, 35, 0));
		assertEquals(3, land(challenge, 0, -25));
		assertEquals(5, land(challenge, 12, 12));
		assertEquals(0, land(challenge, 40, 40));
		assertEquals(3, Boot.getInt(challenge, "phaseStep"));
		// A 5 px landing (3, -4) scores 10, and the step after it does not spend a shot: countdown
		// stays the same and phaseStep becomes -1.
		assertEquals(10, land(challenge, 3, -4));
		assertEquals(4, Boot.getInt(challenge, "phaseStep"));
		int shotsLeft = challenge.countdown;
		challenge.update(0);
		assertEquals(shotsLeft, challenge.countdown);
		assertEquals(-1, Boot.getInt(challenge, "phaseStep"));
	}

	@Test
	public void theLastShotAsksForANameOnlyForANewHighScore() {
		MatchScreen challenge = Boot.screen(14, 4);
		// No shots are left, so the step-3 update ends the round and compares score 7 with
		// bestScore.
		challenge.countdown = 0;
		Boot.set(challenge, "playerScore", new Integer(7));
		MatchScreen.bestScore = 9;
		Boot.set(challenge, "phaseStep", new Integer(3));
		MainCanvas.state = 1;
		challenge.update(0);
		assertEquals(26, MainCanvas.state);
		assertEquals(9, MatchScreen.bestScore);
		// 7 beats a best of 5, so the best is replaced and the round goes to state 25, the state
		// that leads to the name form.
		MatchScreen.bestScore = 5;
		Boot.set(challenge, "phaseStep", new Integer(3));
		challenge.update(0);
		assertEquals(25, MainCanvas.state);
		assertEquals(7, MatchScreen.bestScore);
	}
}
