import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

public class AppMidlet extends MIDlet {

	public static AppMidlet instance;

	public static String[] strings;

	private GameCanvas2 loader;

	/**
	 * instance must be set before loadStrings, which reads resources through it.
	 */
	public AppMidlet() {
		instance = this;
		loadStrings("/lang.dat");
		loader = new GameCanvas2(this);
		((Thread) new Thread(loader)).start();
	}

	public final void startApp() {
	}

	public final void pauseApp() {
		if (loader != null)
			GameCanvas2.paused = true;
	}

	public final void destroyApp(boolean x) {
		// Saves before the loader loop is told to stop.
		loader.saveRecord("MU0");
		loader.running = false;
	}

	/**
	 * Format: an int count, then that many UTF strings. Any failure returns quietly, leaving
	 * strings null or with trailing nulls.
	 */
	public static final void loadStrings(String file) {
		try {
			Object contents = null;
			DataInputStream is = null;
			InputStream stream = instance.getClass().getResourceAsStream(file);
			is = new DataInputStream(stream);
			strings = new String[is.readInt()];
			for (int i = 0; i < strings.length; i++)
				strings[i] = is.readUTF();
			is.close();
		} catch (Exception e) {
			return;
		}
	}
}
