import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Exit from the main menu saves the settings in MU0 and ends the MIDlet; start-up reads them. */
public class ExitTest {

	@Test
	public void exitSavesTheSettingsThatStartUpReadsBack() throws Exception {
		Boot.toMainMenu();
		Boot.choose(5);
		Boot.press(Boot.FIRE); // sound off
		Boot.press(Boot.BACK);
		Boot.waitFor(0);
		Boot.choose(8);
		Boot.pause(300);
		assertFalse(Boot.canvas.running);
		RecordStore store = RecordStore.openRecordStore("MU0", false);
		assertEquals(1, store.getNumRecords());
		store.closeRecordStore();

		GameCanvas.soundOn = true;
		assertTrue((Boolean) Boot.call(Boot.canvas, "loadRecord", new Class[] {String.class, int.class},
				new Object[] {"MU0", new Integer(0)}));
		assertFalse(GameCanvas.soundOn);
	}
}
