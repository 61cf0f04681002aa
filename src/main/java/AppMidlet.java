/*
 * Sets the shared instance and the string table when constructed, then runs the canvas on its own
 * thread; pausing raises MainCanvas.paused, and destroying saves first.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

public class AppMidlet extends MIDlet {

	public static AppMidlet instance;

	public static String[] strings;

	private MainCanvas canvas;

	public AppMidlet() {
		instance = this;
		loadStrings("/lang.dat");
		canvas = new MainCanvas(this);
		new Thread(canvas).start();
	}

	public final void startApp() {
	}

	public final void pauseApp() {
		if (canvas != null)
			MainCanvas.paused = true;
	}

	public final void destroyApp(boolean unconditional) {
		// Saves before the canvas loop is told to stop.
		canvas.saveRecord("MU0");
		canvas.running = false;
	}

	/**
	 * Reads an int count, then that many UTF strings; any failure returns quietly, leaving strings
	 * null or only partly filled.
	 */
	public static final void loadStrings(String file) {
		try {
			InputStream stream = instance.getClass().getResourceAsStream(file);
			DataInputStream is = new DataInputStream(stream);
			strings = new String[is.readInt()];
			for (int i = 0; i < strings.length; i++)
				strings[i] = is.readUTF();
			is.close();
		} catch (Exception e) {
			return;
		}
	}
}
