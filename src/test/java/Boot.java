import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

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

	static GameCanvas2 canvas;

	static synchronized GameCanvas2 start() {
		if (canvas == null) {
			if (DeviceFactory.getDevice() == null) {
				System.setProperty("java.awt.headless", "true");
				org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "AppMidlet"});
			}
			midlet = (AppMidlet) MIDletBridge.getCurrentMIDlet();
			while (canvas == null) {
				pause(20);
				canvas = (GameCanvas2) Display.getDisplay(midlet).getCurrent();
			}
		}
		return canvas;
	}

	/** Unless it is open already, waits for the title sign, then opens the main menu with one key. */
	static void toMainMenu() {
		start();
		if (GameCanvas2.state == 0 && menu() == get(canvas, "mainMenu"))
			return;
		waitFor(5);
		long end = System.currentTimeMillis() + 10000;
		while (canvas.pendingKey != 1 && System.currentTimeMillis() < end)
			pause(20);
		press(FIRE);
		waitFor(0);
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

	static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Waits up to 20 s for GameCanvas2.state, and fails when it does not come. */
	static void waitFor(int state) {
		long end = System.currentTimeMillis() + 20000;
		while (GameCanvas2.state != state && System.currentTimeMillis() < end)
			pause(20);
		if (GameCanvas2.state != state)
			throw new AssertionError("state " + GameCanvas2.state + ", expected " + state);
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

	static String[] menu() {
		return (String[]) get(canvas, "currentItems");
	}
}
