import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;

/**
 * Starts AppMidlet once per test JVM in headless MicroEmulator, as the host starts it, and drives
 * its canvas with the key codes the host sends: -1 to -4 the arrows, -5 fire, -6 and -7 the soft
 * keys, 48 to 57 the digits.
 */
public class Boot {

	static final int UP = -1, DOWN = -2, FIRE = -5, BACK = -7;

	static AppMidlet midlet;

	static MainCanvas canvas;

	static synchronized MainCanvas start() {
		if (canvas == null) {
			if (DeviceFactory.getDevice() == null) {
				System.setProperty("java.awt.headless", "true");
				org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "AppMidlet"});
			}
			midlet = (AppMidlet) MIDletBridge.getCurrentMIDlet();
			while (canvas == null) {
				pause(20);
				canvas = (MainCanvas) Display.getDisplay(midlet).getCurrent();
			}
		}
		return canvas;
	}

	/**
	 * Goes back to the main menu from a match, a result, a dialog or another menu, or waits for the
	 * title sign and opens the main menu with one key.
	 */
	static void toMainMenu() {
		start();
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end;) {
			int state = MainCanvas.state;
			if (state == 0 && menu() == get(canvas, "mainMenu"))
				return;
			if (state == 1) {
				press(BACK);
				waitFor(14);
				choose(3);
			} else if (state == 11) {
				press(FIRE);
			} else if (state == 0 || state == 13) {
				press(BACK);
			} else if (state == 5 && canvas.keyStates == 1) {
				press(FIRE);
			}
			pause(100);
		}
		throw new AssertionError("no main menu, state " + MainCanvas.state);
	}

	/** Presses DOWN n times in a menu that starts at its first entry, then FIRE. */
	static void choose(int n) {
		for (int i = 0; i < n; i++)
			press(DOWN);
		press(FIRE);
	}

	static void press(int keyCode) {
		canvas.keyPressed(keyCode);
		pause(90);
		canvas.keyReleased(keyCode);
		pause(150);
	}

	static void hold(int keyCode, long ms) {
		canvas.keyPressed(keyCode);
		pause(ms);
		canvas.keyReleased(keyCode);
	}

	/** Stops the canvas's own loop; frames() then steps it as its run() does. */
	static void stopLoop() {
		canvas.running = false;
		for (int tick = -1; tick != getInt(canvas, "globalTick");) {
			tick = getInt(canvas, "globalTick");
			pause(300);
		}
	}

	static void startLoop() {
		new Thread(canvas).start();
	}

	private static Image screen;

	/** Steps n frames as run() does: a paint, then a tick. */
	static void frames(int n) {
		if (screen == null)
			screen = Image.createImage(176, 208);
		for (int i = 0; i < n; i++) {
			canvas.paint(screen.getGraphics());
			call(canvas, "tick", new Class[0], new Object[0]);
		}
	}

	/** Presses a key for one frame while the loop is stopped. */
	static void tap(int keyCode) {
		canvas.keyPressed(keyCode);
		frames(1);
		canvas.keyReleased(keyCode);
		frames(1);
	}

	static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Waits up to 20 s for MainCanvas.state, and fails when it does not come. */
	static void waitFor(int state) {
		long end = System.currentTimeMillis() + 20000;
		while (MainCanvas.state != state && System.currentTimeMillis() < end)
			pause(20);
		if (MainCanvas.state != state)
			throw new AssertionError("state " + MainCanvas.state + ", expected " + state);
	}

	static Object get(Object target, String name) {
		try {
			Field f = field(target instanceof Class ? (Class) target : target.getClass(), name);
			return f.get(target instanceof Class ? null : target);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static int getInt(Object target, String name) {
		return ((Number) get(target, name)).intValue();
	}

	static void set(Object target, String name, Object value) {
		try {
			Field f = field(target instanceof Class ? (Class) target : target.getClass(), name);
			f.set(target instanceof Class ? null : target, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static Field field(Class c, String name) throws NoSuchFieldException {
		for (; c != null; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		throw new NoSuchFieldException(name);
	}

	/** Calls a private method of the target (a Class for a static one). */
	static Object call(Object target, String name, Class[] types, Object[] args) {
		try {
			Class c = target instanceof Class ? (Class) target : target.getClass();
			Method m = c.getDeclaredMethod(name, types);
			m.setAccessible(true);
			return m.invoke(target instanceof Class ? null : target, args);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Lions against Eagles, built as MainCanvas.startMatch builds a MatchScreen. */
	static MatchScreen screen(int mode, int phase) {
		call(canvas, "loadTeams", new Class[0], new Object[0]);
		canvas.homeScorers = new Vector();
		canvas.awayScorers = new Vector();
		canvas.homeScorers.addElement("Lions");
		canvas.awayScorers.addElement("Eagles");
		MainCanvas.loadResource("/res.bin");
		canvas.plData = MainCanvas.readResource("pl.png");
		return new MatchScreen(canvas, 0, 1, 0, 0, mode, phase);
	}

	static MatchScreen match() {
		return (MatchScreen) get(canvas, "gameView");
	}

	/** Presses FIRE until the match is in open play. */
	static void playOn(MatchScreen match) {
		for (long end = System.currentTimeMillis() + 30000; match.state != 0 && System.currentTimeMillis() < end;)
			press(FIRE);
		assertEquals(0, match.state);
	}

	static void waitMatchState(MatchScreen match, int state) {
		for (long end = System.currentTimeMillis() + 20000; match.state != state && System.currentTimeMillis() < end;)
			pause(20);
		assertEquals(state, match.state);
	}

	/**
	 * Plays on from the kick-off, moving the clock to the last tick of each half, through half
	 * time and full time to the result.
	 */
	static void playToTheResult(MatchScreen match) {
		playOn(match);
		int start = getInt(match, "elapsed");
		pause(500);
		assertTrue(getInt(match, "elapsed") > start);
		int half = getInt(match, "matchDuration");
		set(match, "elapsed", new Integer(half - 60));
		waitMatchState(match, 9);
		assertEquals("Half time", get(match, "message"));
		assertEquals(2, getInt(match, "half"));
		playOn(match);
		set(match, "elapsed", new Integer(2 * half - 60));
		waitMatchState(match, 9);
		assertEquals("Full time", get(match, "message"));
		for (long end = System.currentTimeMillis() + 20000; MainCanvas.state != 11 && System.currentTimeMillis() < end;)
			press(FIRE);
		waitFor(11);
		assertEquals("Result", get(canvas, "title"));
	}

	static String[] menu() {
		return (String[]) get(canvas, "currentItems");
	}
}
