/*
 * Checks the rules a match rests on, such as goals, restarts, bounces, passing, collision boxes,
 * walking, the sine and angle helpers and fouls. Each test uses a fresh MatchScreen, kicked off by
 * the home side and set to open play. The tests place the ball or players by hand, in fixed point
 * with 256 units to a pixel. They then call Ball.move, update or an Actor method and read back the
 * result. The canvas loop is parked in an unused state, so it cannot step the match meanwhile.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules a match rests on, on a MatchScreen built as startMatch builds it. */
public class MatchRulesTest {

	@BeforeClass
	public static void boot() {
		Boot.start();
		Boot.waitFor(5);
		// An unused state holds the loop idle, so it reads no keys and no archive meanwhile.
		MainCanvas.state = 8;
	}

	private static MatchScreen match() {
		return match(true);
	}

	/** Lions against Eagles, kicked off by the Lions and in open play; dry as MainCanvas.startMatch sets MatchScreen.dryWeather for the weather. */
	private static MatchScreen match(boolean dry) {
		// dryWeather is set before the screen is built, as startMatch does.
		MatchScreen.dryWeather = dry;
		MatchScreen match = Boot.screen(0, 0);
		match.startKickoff(0);
		match.state = 0;
		// Player 9, a home player, counts as the last to touch the ball, which decides the scorer
		// and the restart.
		match.passer = match.players[9];
		return match;
	}

	private static Ball ball(MatchScreen match) {
		return (Ball) Boot.get(match, "ball");
	}

	@Test
	public void aBallOverTheGoalLineBetweenThePostsScoresForTheRightSide() {
		MatchScreen match = match();
		Ball ball = ball(match);
		ball.posX = match.topGoal.posX;
		// One pixel past the top goal's line between the posts is a home goal, scored by Jones.
		ball.posY = match.topGoal.posY - 256;
		ball.move();
		assertEquals(1, Boot.getInt(match, "playerScore"));
		assertEquals("Jones, 0", Boot.canvas.homeScorers.lastElement());

		ball.reset();
		match.passer = match.players[20];
		ball.posY = match.bottomGoal.posY - (7 << 8);
		ball.move();
		assertEquals(1, Boot.getInt(match, "cpuScore"));
		assertEquals(match.players[20].label + ", 0", Boot.canvas.awayScorers.lastElement());

		ball.reset();
		// Forty pixels wide of the goal, then 20 px up with posZ negative: neither counts, so the
		// home score stays at 1.
		ball.posX = match.topGoal.posX + (40 << 8);
		ball.posY = match.topGoal.posY - 256;
		ball.move();
		ball.reset();
		ball.posZ = -(20 << 8);
		ball.posY = match.topGoal.posY - 256;
		ball.move();
		assertEquals(1, Boot.getInt(match, "playerScore"));
	}

	/**
	 * One move takes the ball out, and 25 updates let the restart be set up.
	 */
	private static void runOut(Ball ball) {
		ball.move();
		for (int i = 0; i < 25; i++)
			ball.update(0);
	}

	@Test
	public void outOfPlayGivesAThrowInACornerOrAGoalKickByTheLastTouch() {
		MatchScreen match = match();
		Ball ball = ball(match);
		ball.posX = match.leftEdge - 256;
		runOut(ball);
		assertEquals(2, match.state);
		assertEquals("Throw-in", Boot.get(match, "message"));
		assertEquals(1, match.holder.side);

		match = match();
		ball = ball(match);
		ball.posX = match.topGoal.posX + (60 << 8);
		ball.posY = match.topEdge - 256;
		runOut(ball);
		assertEquals(1, match.state);
		assertEquals("Goal kick", Boot.get(match, "message"));
		assertSame(match.players[11], match.holder);

		match = match();
		match.passer = match.players[13];
		ball = ball(match);
		ball.posX = match.topGoal.posX + (60 << 8);
		ball.posY = match.topEdge - 256;
		runOut(ball);
		assertEquals(3, match.state);
		assertEquals("Corner", Boot.get(match, "message"));
		assertSame(match.players[5], match.holder);
	}

	@Test
	public void aLandingBallBouncesLowerAndRollsSlowerOnARainyPitch() {
		MatchScreen match = match(true);
		Ball ball = ball(match);
		// Dry pitch: landing at velZ 512 bounces up at -256, half the speed, and velX drops by a
		// quarter, 400 to 300.
		ball.posZ = -256;
		ball.velZ = 512;
		ball.velX = 400;
		ball.move();
		assertEquals(0, ball.posZ);
		assertEquals(-256, ball.velZ);
		assertEquals(300, ball.velX);
		ball.posZ = -10;
		ball.velZ = 150;
		// A landing at 150 is too slow to bounce. velZ becomes 0, velX again loses a quarter (300
		// to 225), and rolling then takes 40 off per move (225 to 185).
		ball.move();
		assertEquals(0, ball.velZ);
		assertEquals(225, ball.velX);
		ball.move();
		assertEquals(185, ball.velX);

		match = match(false);
		ball = ball(match);
		ball.posZ = -256;
		ball.velZ = 512;
		ball.velX = 400;
		ball.move();
		// Wet pitch: the same landing bounces up at only -128, a quarter of 512. Rolling then
		// takes 55 off per move (300 to 245) instead of 40.
		assertEquals(-128, ball.velZ);
		ball.posZ = 0;
		ball.velZ = 0;
		ball.move();
		assertEquals(300 - 55, ball.velX);
	}

	@Test
	public void aBallRisingAtAMultipleOfTheFallSpeedComesBackDown() {
		Ball ball = ball(match());
		// Thrown up at -220, the ball is back on the ground after five moves, and its single
		// landing cut velX from 400 to 300.
		ball.velZ = -220;
		ball.velX = 400;
		for (int i = 0; i < 5; i++)
			ball.move();
		assertEquals(0, ball.posZ);
		assertEquals(300, ball.velX);
	}

	@Test
	public void anAutoPassGoesToATeammateWithinSixtyDegreesOfTheFacingAcrossNorth() {
		MatchScreen match = match();
		for (int n = 0; n < 11; n++)
			match.players[n].downTimer = 1;
		Actor passer = match.players[9];
		Actor mate = match.players[10];
		mate.downTimer = 0;
		passer.frames = Actor.framesUp;
		// The mate is 30 px ahead and 6 px across, about 11 degrees off the passer's northward
		// facing, which is inside the 60-degree cone.
		mate.posX = passer.posX - (6 << 8);
		mate.posY = passer.posY - (30 << 8);
		passer.passTo(null, true);
		assertSame(mate, match.receivers[0]);

		// Moved 30 px behind the passer, the mate is outside the cone, so no receiver is chosen.
		mate.posY = passer.posY + (30 << 8);
		passer.passTo(null, true);
		assertEquals(null, match.receivers[0]);
	}

	private static Sprite box(int x, int y) {
		Sprite sprite = new Sprite(null);
		sprite.setSize(10, 10, 6);
		sprite.reset();
		sprite.posX = x << 8;
		sprite.posY = y << 8;
		return sprite;
	}

	@Test
	public void spritesOverlapOnlyWhenTheirBoxesCrossAndTellTheSidesApart() {
		Sprite a = box(100, 100);
		// The boxes overlap while the x gap is under 10 px and the y gap under 6 px.
		assertTrue(a.overlaps(box(109, 100)));
		assertFalse(a.overlaps(box(110, 100)));
		assertTrue(a.overlaps(box(100, 105)));
		assertFalse(a.overlaps(box(100, 106)));
		// Bits 0x8 and 0x4 show that the other box lies on the larger-x or the smaller-x side; at
		// the same x, neither bit is set.
		assertEquals(0x8, a.collisionSides(box(106, 100)) & 0xC);
		assertEquals(0x4, a.collisionSides(box(94, 100)) & 0xC);
		assertEquals(0, a.collisionSides(box(100, 100)) & 0xC);
	}

	@Test
	public void aPlayerWalkingToAPointArrivesThereAndStops() {
		Actor actor = match().players[5];
		int x = actor.posX + (30 << 8);
		int y = actor.posY - (12 << 8);
		int steps = 0;
		// At 512 per call (2 px), the 30 px x offset takes 15 calls that return false, and the
		// 16th arrives and returns true. Further calls keep the player where it is.
		while (!actor.glideTo(x, y, 512) && steps < 100)
			steps++;
		assertEquals(15, steps);
		assertEquals(x, actor.posX);
		assertEquals(y, actor.posY);
		assertTrue(actor.glideTo(x, y, 512));
		assertEquals(x, actor.posX);
	}

	@Test
	public void sineAndAngleComeFromTheShippedTables() {
		// The match is built first, before the table-backed calls below.
		match();
		// Sines are scaled so that 127 stands for 1, with the sign and mirror of each quadrant.
		assertEquals(90, Actor.sinOf(45));
		assertEquals(127, Actor.sinOf(90));
		assertEquals(Actor.sinOf(30), Actor.sinOf(150));
		assertEquals(-Actor.sinOf(30), Actor.sinOf(210));
		assertEquals(-127, Actor.sinOf(270));
		assertEquals(127, Actor.cosOf(0));
		// Angles run from the +y direction (0) to -x (90), -y (180) and +x (270). The 30:10 offset
		// expects the table's 74 rather than the exact 71.6.
		assertEquals(0, Actor.angleBetween(0, 10, 0, 0));
		assertEquals(90, Actor.angleBetween(-10, 0, 0, 0));
		assertEquals(180, Actor.angleBetween(0, -10, 0, 0));
		assertEquals(270, Actor.angleBetween(10, 0, 0, 0));
		assertEquals(45, Actor.angleBetween(-10, 10, 0, 0));
		assertEquals(135, Actor.angleBetween(-10, -10, 0, 0));
		assertEquals(225, Actor.angleBetween(10, -10, 0, 0));
		assertEquals(74, Actor.angleBetween(-30, 10, 0, 0));
	}

	/** Plays the foul through: the referee walks up, names the fouler, and play restarts. */
	private static void foul(MatchScreen match, Actor fouler) {
		match.onFoul(fouler);
		assertEquals(6, match.state);
		// The referee's walk-up runs on updates, so the loop steps until the match leaves state 6,
		// capped at 3000 ticks.
		for (int tick = 0; match.state == 6 && tick < 3000; tick++)
			match.update(0);
	}

	@Test
	public void aBadFoulSendsThePlayerOffAndOneInTheBoxGivesAPenalty() {
		MatchScreen match = match();
		Actor fouler = match.players[17];
		// A player already holding two bookings is sent off, and the home side gets the ball in
		// state 7.
		fouler.bookings = 2;
		foul(match, fouler);
		assertTrue(fouler.sentOff);
		assertEquals(7, match.state);
		assertEquals(0, match.holder.side);

		match = match();
		Ball ball = ball(match);
		// The ball sits in the home keeper's zone, so a home foul there gives the away side a
		// penalty in state 8 without a sending-off.
		ball.posX = match.players[0].zoneCenterX;
		ball.posY = match.players[0].zoneCenterY;
		foul(match, match.players[3]);
		assertFalse(match.players[3].sentOff);
		assertEquals(8, match.state);
		assertEquals("Penalty", Boot.get(match, "message"));
		assertEquals(1, match.holder.side);
	}
}
