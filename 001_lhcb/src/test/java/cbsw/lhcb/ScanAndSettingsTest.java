/*
 * Drives the EC control panel through its scan window, expert DAQ dialog and proxy menu, then
 * checks what reaches the proxy log and the payload bytes of the configuration messages. Each test
 * first records the log length as a mark, so only the lines written by its own clicks are counted.
 * The tests that scan join the scan thread before they read the log.
 */
package cbsw.lhcb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JMenuBar;
import javax.swing.JTextField;

import org.junit.Before;
import org.junit.Test;

import cbsw.gui.GuiJPanel;

public class ScanAndSettingsTest {
	JMenuBar menu;
	JRichEcControl p;

	@Before
	public void setUp() throws Exception {
		Bench.configureEc();
		menu = new JMenuBar();
		p = new JRichEcControl(menu);
	}

	/**
	 * Fills the four text fields of the first ScanControl panel found in the scan frame; the
	 * values stay as strings, so the scan panel does any parsing itself.
	 */
	void setScan(String begin, String end, String step, String maxEvents) {
		GuiJPanel sc = Bench.first(p.scanFrame, JRichEcControl.ScanControl.class, null);
		field(sc, "scan.begin").setText(begin);
		field(sc, "scan.end").setText(end);
		field(sc, "scan.step").setText(step);
		field(sc, "scan.maxEvents").setText(maxEvents);
	}

	static JTextField field(Component c, String name) {
		return Bench.first(c, JTextField.class, name);
	}

	@Test
	public void thresholdScanRunsDownwardsAndTheLastDbTakesEvents() throws Exception {
		setScan("4", "0", "-2", "3");
		// Taking the mark before the click keeps lines from setUp or earlier tests out of the
		// counts below.
		long mark = Bench.proxyLog.length();
		Bench.click(p.scanFrame, "Threshold scan");
		p.scanThread.join();
		List<String> conf = Bench.proxyLines(mark, "configuration");
		// A scan from 4 to 0 with step -2 gives the values 4, 2 and 0, so three steps of two
		// configuration messages each, plus two more.
		assertEquals(2 * 3 + 2, conf.size());
		for (int step = 0; step < 3; ++step) {
			// In each step an events=0 message comes first, then one that takes the three
			// requested events.
			assertTrue(conf.get(2 * step).contains(" events=0 "));
			assertTrue(conf.get(2 * step + 1).contains(" events=3 "));
			byte[] b = Bench.payload(conf.get(2 * step + 1));
			// For step 1 the threshold word at payload offset 38 must be 4 - 2 = 2, and the same
			// value fills all 128 bytes read at even offsets from 132.
			assertEquals(4 - 2 * step, Bench.u16(b, 4 + 34));
			for (int i = 0; i < 16 * 8; ++i) assertEquals(4 - 2 * step, b[132 + 2 * i]);
		}
		// The tag field ends on the last scanned value, 0.
		assertEquals("0", p.tagTF.getText());
		assertEquals(1, Bench.proxyLines(mark, "end of run").size());
	}

	@Test
	public void testPulseScanSetsTheDacValue() throws Exception {
		setScan("0", "10", "10", "1");
		long mark = Bench.proxyLog.length();
		Bench.click(p.scanFrame, "Test pulse scan");
		p.scanThread.join();
		List<String> conf = Bench.proxyLines(mark, "dna=12345678");
		// The DAC word at offset 36 follows the scan values 0 and 10, while byte 132 of the second
		// message stays 0.
		assertEquals(0, Bench.u16(Bench.payload(conf.get(0)), 4 + 32));
		assertEquals(10, Bench.u16(Bench.payload(conf.get(1)), 4 + 32));
		assertEquals(0, Bench.payload(conf.get(1))[132]);
		assertEquals("10", p.tagTF.getText());
	}

	@Test
	public void maroc3TypeSendsTheMaroc3Images() throws Exception {
		// The preference is written before the MAROC3 type is chosen, so the second message must
		// carry 600 at offset 260, unlike the scanned 9 in the first.
		Preferences.userRoot().node("RICH/preferences/set1").putInt("maroc3.1.dac.0", 600);
		Bench.click(menu, "MAROC3");
		setScan("9", "9", "1", "1");
		long mark = Bench.proxyLog.length();
		Bench.click(p.scanFrame, "Threshold scan");
		p.scanThread.join();
		byte[] b = Bench.payload(Bench.proxyLines(mark, "dna=12345678").get(0));
		assertEquals(9, Bench.u16(b, 132));
		assertEquals(9, Bench.u16(b, 260));
		b = Bench.payload(Bench.proxyLines(mark, "dna=12345678").get(1));
		assertEquals(600, Bench.u16(b, 260));
	}

	@Test
	public void interruptedScanLeavesTheProxyReachable() throws Exception {
		// A step of 0 keeps the scan from reaching its end, so the scan thread stays alive until
		// it is interrupted.
		setScan("0", "63", "0", "1");
		Bench.click(p.scanFrame, "Threshold scan");
		Thread scan = p.scanThread;
		long mark = Bench.proxyLog.length();
		Bench.waitFor(() -> Bench.proxyLines(mark, "events=1").size() > 0);
		Bench.click(p.scanFrame, "Test pulse scan");
		// A second scan request while one runs must not replace the running thread.
		assertSame(scan, p.scanThread);
		Bench.click(p.scanFrame, "Interrupt");
		assertFalse(scan.isAlive());
		long restart = Bench.proxyLog.length();
		Bench.click(p, "Start");
		// After the interrupt, Start must still reach the proxy, with two setup and two
		// configuration messages.
		assertEquals(2, Bench.proxyLines(restart, "setup mac=").size());
		assertEquals(2, Bench.proxyLines(restart, "configuration").size());
	}

	@Test
	public void expertDaqAndPulserSettingsReachTheNextMessage() throws Exception {
		field(p.daqCP, "net.mac.5").setText("3c");
		field(p.daqCP, "net.ip.0").setText("42");
		p.daqFrame.setVisible(true);
		Bench.click(p.daqCP, "Save");
		// Save also hides the DAQ frame.
		assertFalse(p.daqFrame.isVisible());
		field(p.dbPulserFrame.getContentPane(), "runtime.pulseDelay").setText("250");
		long mark = Bench.proxyLog.length();
		Bench.click(p, "Start");
		byte[] b = Bench.payload(Bench.proxyLines(mark, "dna=12345678").get(0));
		// The MAC byte "3c" arrives at offset 14, the first IP byte at offset 23 and the pulse
		// delay word at offset 34.
		assertEquals(0x3c, b[4 + 10]);
		assertEquals(42, b[4 + 19]);
		assertEquals(250, Bench.u16(b, 4 + 30));
	}

	@Test
	public void proxyMenuKeepsAbsolutePathsAndSendsTheFifo() throws Exception {
		Bench.answer("/opt/daq/feb-proxy");
		Bench.click(menu, "Proxy path...");
		// The relative path and the cancelled dialog (null) both leave the stored absolute path as
		// it was.
		Bench.answer("feb-proxy2");
		Bench.click(menu, "Proxy path...");
		Bench.answer(null);
		Bench.click(menu, "Proxy path...");
		assertEquals("/opt/daq/feb-proxy", Bench.panelPrefs().get("proxy.path", null));
		Bench.click(menu, "PBW Enable");
		Bench.answer("/dev/shm/relay");
		Bench.click(menu, "PBW FIFO path...");
		long mark = Bench.proxyLog.length();
		Bench.click(p, "Start");
		assertEquals(1, Bench.proxyLines(mark, "setup pbw-fifo=/dev/shm/relay").size());
	}
}
