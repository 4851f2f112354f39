/*
 * Checks the trigger counter panel against a temporary file that serves as its device. The first
 * test checks the counters shown, their reset at Start and their report at Stop. The second checks
 * that enabling the panel from the menu leaves normal runs intact.
 */
package cbsw.lhcb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.prefs.Preferences;

import javax.swing.JMenuBar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TriggerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	File unit;

	@Before
	public void setUp() throws Exception {
		Bench.configureEc();
		// Each test gets a fresh device file holding six counter values, and a custom label for
		// counter 5.
		unit = tmp.newFile("tbtrigger");
		Files.write(unit.toPath(), "1 2 3 4 5 6\n".getBytes());
		Preferences trigPrefs = Preferences.userNodeForPackage(JRichTBTrigger.class).node("JRichTBTrigger");
		trigPrefs.put("device", unit.getPath());
		trigPrefs.put("counter5_label", "Scintillator");
	}

	@Test
	public void countersReachTheEndOfRunEntry() throws Exception {
		Bench.logToStub();
		Bench.panelPrefs().putBoolean("runtime.triggerPanel", true);
		Bench.panelPrefs().putBoolean("runtime.recording", true);
		Bench.panelPrefs().put("runtime.saveFileDestination", tmp.getRoot() + "/");
		JRichEcControl p = new JRichEcControl(new JMenuBar());
		// Because runtime.triggerPanel is set before construction, the panel is visible from the
		// start.
		assertTrue(p.trig.isVisible());
		// Counter index 5 is the sixth value in the file, 6, and it shows up only after the panel
		// has read the device.
		Bench.waitFor(() -> p.trig.countLabels[5].getText().equals("6"));
		assertEquals("6", p.trig.countLabels[5].getText());

		Bench.answer("with trigger");
		Bench.click(p, "Start");
		// Start writes six zeros back to the device, which resets the counters.
		assertEquals("0 0 0 0 0 0", new String(Files.readAllBytes(unit.toPath())).trim());
		Files.write(unit.toPath(), "7 8 9 10 11 12\n".getBytes());
		long mark = Bench.elogFile.length();
		Bench.click(p, "Stop");
		String entry = Bench.elogAfter(mark);
		// The end-of-run entry lists counter values read at Stop, here 7 for "Counter A" and 12
		// under the label taken from counter5_label.
		assertTrue(entry, entry.contains("level=2\nSubject=End of run counters"));
		assertTrue(entry, entry.contains("<tr><td>Counter A</td><td>7</td></tr>"));
		assertTrue(entry, entry.contains("<tr><td>Scintillator</td><td>12</td></tr>"));
		p.trig.setVisible(false);
	}

	@Test
	public void panelEnabledDuringTheSessionLeavesRunsWorking() throws Exception {
		JMenuBar menu = new JMenuBar();
		JRichEcControl p = new JRichEcControl(menu);
		// Without the preference the panel starts hidden, and the menu's Enable both shows it and
		// stores the flag.
		assertFalse(p.trig.isVisible());
		Bench.click(menu, "Enable");
		assertTrue(Bench.panelPrefs().getBoolean("runtime.triggerPanel", false));
		long mark = Bench.proxyLog.length();
		Bench.click(p, "Start");
		assertEquals("0 0 0 0 0 0", new String(Files.readAllBytes(unit.toPath())).trim());
		Bench.click(p, "Stop");
		// With the panel on, a run still sends four configuration messages and one end-of-run
		// message.
		assertEquals(4, Bench.proxyLines(mark, "configuration").size());
		assertEquals(1, Bench.proxyLines(mark, "end of run").size());
	}
}
