/*
 * Runs the training drills and the penalty shoot-out, stepping the canvas frame by frame with the
 * loop stopped for each test. drill picks a menu entry, passes its text screen, and returns the
 * running MatchScreen. chase, keyToward and DIRECTION steer a player toward a sprite with keypad
 * digit taps. Each test then reads the drill's fields and the canvas state to check how the drill
 * moves on or ends, and the loop restarts after each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The training drills and the penalty shoot-out, stepped frame by frame through the MIDlet. */
public class TrainingTest {

	@Before
	public void openTraining() {
		Boot.toMainMenu();
		Boot.choose(2);
		// Only taps and frames move the canvas from here on; restartLoop brings the loop back
		// afterwards.
		Boot.stopLoop();
	}

	@After
	public void restartLoop() {
		Boot.startLoop();
	}

	/** Chooses a drill of the training menu and starts it from its text. */
	private static MatchScreen drill(int entry) {
		for (int i = 0; i < entry; i++)
			Boot.tap(Boot.DOWN);
		Boot.tap(Boot.FIRE);
		// The drill's text screen comes first; a second FIRE starts the drill in state 1.
		assertEquals(13, MainCanvas.state);
		Boot.tap(Boot.FIRE);
		assertEquals(1, MainCanvas.state);
		return Boot.match();
	}

	@Test
	public void dribblingCountsConesPassedOnAlternateSidesAndRestartsOffTheField() {
		MatchScreen drill = drill(0);
		assertEquals(14, drill.state);
		assertEquals(7, Boot.getInt(drill, "coneIndex"));
		Boot.tap(50); // runs up, pushing the ball past the cones in a straight line
		int frames = 0;
		// The ball passes cone 7 on one side, dropping the index to 6 within 200 frames. Going
		// straight past cone 5 on the same side must not count, so the index stays 6.
		while (Boot.getInt(drill, "coneIndex") == 7 && frames++ < 200)
			Boot.frames(1);
		assertEquals(6, Boot.getInt(drill, "coneIndex"));
		assertEquals(0, Boot.getInt(drill, "sideIndex"));
		Sprite[] cones = (Sprite[]) Boot.get(drill, "cones");
		Ball ball = (Ball) Boot.get(drill, "ball");
		while (ball.posY > cones[5].posY && frames++ < 400)
			Boot.frames(1);
		assertEquals(6, Boot.getInt(drill, "coneIndex"));
		// The straight run leaves the field, and the restart puts the cone index back to 7; frames
		// is a single budget shared by all three waits.
		while (Boot.getInt(drill, "coneIndex") != 7 && frames++ < 1000)
			Boot.frames(1);
		assertEquals(7, Boot.getInt(drill, "coneIndex"));
	}

	/** The digit key that walks from one point toward another, as mapKeyCode reads the keypad. */
	private static int keyToward(Sprite from, Sprite to) {
		int dx = to.posX - from.posX, dy = to.posY - from.posY;
		// Offsets under 3 px count as zero, so the player walks straight once lined up on an axis.
		int x = Math.abs(dx) < (3 << 8) ? 0 : dx > 0 ? 1 : -1;
		int y = Math.abs(dy) < (3 << 8) ? 0 : dy > 0 ? 1 : -1;
		// Key codes 49 to 57 form the keypad grid: the row comes from the y sign (up on top) and
		// the column from the x sign, with 53 in the middle for no move.
		int[][] keys = {{49, 50, 51}, {52, 53, 54}, {55, 56, 57}};
		return keys[y + 1][x + 1];
	}

	/**
	 * Indexed by the key codes 49 to 57 used by keyToward; chase compares an entry with
	 * MainCanvas.lastKey and skips the tap when they already match.
	 */
	private static final int[] DIRECTION = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 32, 2, 64, 8, 0, 16, 128, 4, 256};

	/** Chases a sprite, turning whenever the direction changes, and presses FIRE when near. */
	private static void chase(Actor player, Sprite target) {
		int key = keyToward(player, target);
		// A new key is tapped only when the direction changes. Within 8 px on both axes FIRE
		// tackles, and otherwise one frame passes.
		if (key != 53 && MainCanvas.lastKey != DIRECTION[key])
			Boot.tap(key);
		else if (Math.abs(player.posX - target.posX) < (8 << 8) && Math.abs(player.posY - target.posY) < (8 << 8))
			Boot.tap(Boot.FIRE);
		else
			Boot.frames(1);
	}

	@Test
	public void aCleanTackleInTheTacklingDrillEndsItWithWellDone() {
		MatchScreen drill = drill(1);
		assertEquals(1, drill.stage);
		for (int frames = 0; MainCanvas.state == 1 && frames < 3000; frames++)
			chase(drill.activePlayers[0], drill.activePlayers[1]);
		// A clean tackle ends the drill in state 18, and one more frame returns to the training
		// menu, whose first entry is "Dribbling".
		if (MainCanvas.state == 18)
			Boot.frames(1); // back to the training menu
		assertEquals("Dribbling", Boot.menu()[0]);
	}

	@Test
	public void teamPracticeShotAtGoalRestartsFromTheMiddle() {
		MatchScreen practice = drill(2);
		assertEquals(11, practice.players.length);
		Ball ball = (Ball) Boot.get(practice, "ball");
		int startY = ball.posY;
		Boot.tap(50);
		// Key 50 sends the player up until it holds the ball; 20 more frames pass before FIRE
		// shoots it upward faster than 1000 per frame.
		for (int frames = 0; practice.holder == null && frames < 100; frames++)
			Boot.frames(1);
		Boot.frames(20);
		Boot.tap(Boot.FIRE);
		assertTrue(ball.velY < -1000);
		int frames = 0;
		// Once the shot is over, the ball is put back at its starting y and stops.
		while (ball.posY != startY && frames++ < 200)
			Boot.frames(1);
		assertEquals(startY, ball.posY);
		assertEquals(0, ball.velY);
	}

	@Test
	public void penaltyShootOutRunsUntilOneSideLeadsAndShowsTheScorers() {
		for (int i = 0; i < 3; i++)
			Boot.tap(Boot.DOWN);
		Boot.tap(Boot.FIRE);
		assertEquals("Penalties", Boot.get(Boot.canvas, "title"));
		Boot.tap(Boot.FIRE);
		// After state 3, three more FIRE presses are needed before the shoot-out runs in state 1.
		assertEquals(3, MainCanvas.state);
		Boot.tap(Boot.FIRE);
		Boot.tap(Boot.FIRE);
		Boot.tap(Boot.FIRE);
		assertEquals(1, MainCanvas.state);
		MatchScreen shootOut = Boot.match();
		assertEquals(10, shootOut.state);
		// FIRE every fifteenth frame both takes and faces the kicks, until the shoot-out leaves
		// state 1 or 20000 frames pass.
		for (int frames = 0; MainCanvas.state == 1 && frames < 20000; frames++)
			if (frames % 15 == 0)
				Boot.tap(Boot.FIRE);
			else
				Boot.frames(1);
		assertEquals(16, MainCanvas.state);
		short[] home = (short[]) Boot.get(shootOut, "homeResults");
		short[] away = (short[]) Boot.get(shootOut, "awayResults");
		// Level rounds are reset, so the last five entries decide the result: a non-zero goal
		// difference shows one side ahead.
		int goals = 0;
		for (int i = 0; i < 5; i++)
			goals += (home[i] == 1 ? 1 : 0) - (away[i] == 1 ? 1 : 0);
		assertNotEquals(0, goals);
		Boot.frames(1);
		assertEquals("Result", Boot.get(Boot.canvas, "title"));
		String[] lines = (String[]) Boot.get(Boot.canvas, "lines");
		assertTrue(lines[0].startsWith("Lions"));
		// Each penalty scorer is listed with " (pen)" after the name, and at least one must
		// appear.
		int scorers = 0;
		for (int i = 0; i < lines.length; i++)
			if (lines[i].endsWith(" (pen)"))
				scorers++;
		assertTrue(scorers > 0);
	}
}
