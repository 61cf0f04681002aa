/*
 * Drives the challenge from the main menu with the canvas loop stopped, so each frame is stepped
 * by hand. A seeded Random is installed before FIRE starts the round, and FIRE is tapped every
 * tenth frame until the round leaves state 1. The test counts the shots, checks that a positive
 * best score was stored, and waits for the name form. It then enters a name through the form's OK
 * command and checks that the name and score appear in the text shown afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** The challenge, stepped frame by frame through the MIDlet, to a new high score and its name. */
public class ChallengeTest {

	@Test
	public void fiveTargetShotsSetAHighScoreThatAsksForAName() {
		Boot.toMainMenu();
		Boot.choose(4);
		Boot.waitFor(13);
		assertEquals("Challenge", Boot.get(Boot.canvas, "title"));
		// From here on, Boot.tap and Boot.frames step the canvas directly; startLoop at the end
		// gives later tests a running loop again.
		Boot.stopLoop();
		// A fixed seed places the targets where the straight shots score.
		Boot.set(MainCanvas.class, "random", new Random(1));
		Boot.tap(Boot.FIRE);
		MatchScreen challenge = Boot.match();
		assertEquals(4, challenge.stage);
		int shots = 0;
		// An update with phaseStep 2 scores one landing and moves on, so each shot counts once;
		// the 5000-frame cap only bounds a round that never ends.
		for (int frames = 0; MainCanvas.state == 1 && frames < 5000; frames++) {
			if (Boot.getInt(challenge, "phaseStep") == 2)
				shots++;
			if (frames % 10 == 0)
				Boot.tap(Boot.FIRE);
			else
				Boot.frames(1);
		}
		assertEquals(5, shots);
		assertEquals(25, MainCanvas.state);
		int score = MatchScreen.bestScore;
		assertTrue(score > 0);

		Boot.frames(1);
		Displayable form = Display.getDisplay(Boot.midlet).getCurrent();
		// The form can reach the Display after the frame that requests it, so it is polled every
		// 20 ms for up to about a second.
		for (int wait = 0; !(form instanceof Form) && wait < 50; wait++) {
			Boot.pause(20);
			form = Display.getDisplay(Boot.midlet).getCurrent();
		}
		assertTrue(form instanceof Form);
		((TextField) Boot.get(Boot.canvas, "nameField")).setString("Ace");
		Boot.canvas.commandAction((Command) Boot.get(Boot.canvas, "okCommand"), form);
		assertEquals(26, MainCanvas.state);
		assertEquals("Ace", MatchScreen.bestScoreName);
		// One more frame leaves state 26 for state 13, whose text shows the best score after its
		// holder's name.
		Boot.frames(1);
		assertEquals(13, MainCanvas.state);
		String[] lines = (String[]) Boot.get(Boot.canvas, "lines");
		assertEquals("Ace: " + score, lines[1]);
		Boot.startLoop();
	}
}
