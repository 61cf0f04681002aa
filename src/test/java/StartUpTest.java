/*
 * Starts the MIDlet and checks the title screen, the number of strings loaded, and the nine-entry
 * main menu opened by two FIRE presses.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartUpTest {

	@Test
	public void startUpShowsTheTitleAndTwoKeysOpenTheMainMenu() {
		Boot.start();
		Boot.waitFor(5);
		assertNotNull(Boot.get(Boot.canvas, "signSprite"));
		assertEquals(112, AppMidlet.strings.length);
		Boot.press(Boot.FIRE);
		Boot.press(Boot.FIRE);
		Boot.waitFor(0);
		String[] menu = Boot.menu();
		assertSame(Boot.get(Boot.canvas, "mainMenu"), menu);
		assertEquals(9, menu.length);
		assertEquals("Friendly match", menu[0]);
		assertEquals("Exit", menu[8]);
	}
}
