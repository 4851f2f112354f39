/*
 * Runs JRichEcControl against the proxy that writes FEB_PROXY_LOG and the logbook that writes
 * ELOG_FILE. It checks what Start and Stop send for EC1's two DBs, and that a recorded Start
 * advances the run, saves preference snapshots and posts an entry. It also checks that Start and
 * Stop finish with proxies that answer together or close their output, and that an empty or
 * cancelled comment starts nothing.
 */
package cbsw.lhcb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JFrame;
import javax.swing.JMenuBar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RunControlTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		Bench.configureEc();
		Preferences db = Preferences.userRoot().node("RICH/DB/1234 5678");
		db.put("net.mac.5", "aa");
		db.put("net.mac.0", "ff");
		db.put("net.ip.3", "10");
		db.put("net.ip.0", "7");
		Preferences.userRoot().node("RICH/preferences/set1").putInt("claro.0.threshold.0", 33);
		// Key 0 is db0's chip 0, channel 0, and key 16 is db1's chip 0 (16*1+0), channel 1.
		Preferences.userRoot().node("RICH/preferences/set1").putInt("claro.16.threshold.1", 5);
	}

	@Test
	public void startConfiguresEachDbAndStopPutsThemInReset() throws Exception {
		JRichEcControl.main(new String[0]);
		JFrame frame = null;
		for (Frame f : Frame.getFrames()) if (f.isShowing() && f.getTitle().equals("JRichEcControl - CLARO")) frame = (JFrame)f;
		JRichEcControl p = (JRichEcControl)frame.getContentPane().getComponent(0);

		long mark = Bench.proxyLog.length();
		Bench.click(p, "Start");
		assertEquals(2, Bench.proxyLines(mark, "setup mac=").size());
		// Only db0 has address keys, so the bytes not set above read as 00 and 0.
		assertEquals(1, Bench.proxyLines(mark, "setup mac=aa:00:00:00:00:ff ip=10.0.0.7 file=/data/feb-12345678-%06d.mdf").size());
		List<String> conf = Bench.proxyLines(mark, "configuration events=0 dna=12345678 ");
		assertEquals(1, conf.size());
		assertEquals(2, Bench.proxyLines(mark, "configuration").size());
		// Recording is off, so no new run is announced.
		assertEquals(0, Bench.proxyLines(mark, "new run").size());
		byte[] b = Bench.payload(conf.get(0));
		// As the offsets below assert, the DB image starts at payload byte 4 and CLARO chip 0's
		// image at byte 132.
		assertEquals(388, b.length);
		assertEquals((byte)0xaa, b[4]);
		assertEquals((byte)0xff, b[9]);
		assertEquals(10, b[10]);
		assertEquals(7, b[13]);
		// 0x76 is bits 1, 2, 4, 5 and 6: dummy ingress reset, gate, fixed MEP destination, TFC
		// decoder and GbE polling.
		assertEquals(0x76, b[4 + 20]);
		assertEquals(7, b[4 + 21]);
		assertEquals(16, Bench.u16(b, 4 + 22));
		assertEquals(16, Bench.u16(b, 4 + 24));
		assertEquals(100, Bench.u16(b, 4 + 26));
		assertEquals(100, Bench.u16(b, 4 + 30));
		assertEquals(0, Bench.u16(b, 4 + 34));
		// The event limit of -1 reads as two 0xffff halves.
		assertEquals(0xffff, Bench.u16(b, 4 + 38));
		assertEquals(0xffff, Bench.u16(b, 4 + 40));
		assertEquals(33, b[132]);
		assertEquals(0, b[132 + 2]);
		assertEquals(5, Bench.payload(Bench.proxyLines(mark, "dna=9abcdef0").get(0))[132 + 2]);

		mark = Bench.proxyLog.length();
		Bench.click(p, "Stop");
		conf = Bench.proxyLines(mark, "configuration events=0");
		assertEquals(2, conf.size());
		// 0x11 is bits 0 and 4: DAQ reset and fixed MEP destination.
		for (String line : conf) assertEquals(0x11, Bench.payload(line)[4 + 20]);
		assertEquals(1, Bench.proxyLines(mark, "end of run").size());
	}

	@Test
	public void recordedStartAdvancesTheRunAndPostsItsEntry() throws Exception {
		Bench.panelPrefs().putBoolean("runtime.recording", true);
		Bench.panelPrefs().put("runtime.saveFileDestination", tmp.getRoot() + "/");
		// With the stored run number at 41, the recorded Start is expected to make it 42.
		Bench.panelPrefs().putInt("runtime.runNumber", 41);
		JMenuBar menu = new JMenuBar();
		JRichEcControl p = new JRichEcControl(menu);
		// Import opens a file chooser, so the answer picks the XML file; the import sets the
		// RICHTB logging server.
		Bench.answer(new File("richtb-logging.xml"));
		Bench.click(menu, "Import...");
		assertEquals("localhost", Preferences.userRoot().node("RICHTB").get("logging.server", null));

		long mark = Bench.proxyLog.length();
		long elogMark = Bench.elogFile.length();
		Bench.answer("first beam");
		Bench.click(p, "Start");
		assertEquals("42", p.runNumberTF.getText());
		assertEquals(42, Bench.panelPrefs().getInt("runtime.runNumber", 0));
		for (String name : new String[] {"prefs", "FEprefs", "DBprefs"}) {
			// Importing each snapshot shows it exists and is valid preferences XML, named with the
			// run number padded to six digits.
			try (FileInputStream in = new FileInputStream(new File(tmp.getRoot(), name + "_000042.xml"))) {
				Preferences.importPreferences(in);
			}
		}
		assertEquals(1, Bench.proxyLines(mark, "new run 42").size());
		assertEquals(2, Bench.proxyLines(mark, "configuration").size());
		String entry = Bench.elogAfter(elogMark);
		assertTrue(entry, entry.contains("host=localhost logbook=RICH+upgrade+testbeam user=guest level=1"));
		assertTrue(entry, entry.contains("Subject=New run started: Run 42"));
		assertTrue(entry, entry.contains("first beam"));
	}

	@Test(timeout = 20000)
	public void startAndStopGoOnWhenRepliesArriveTogetherOrTheProxyEndsItsOutput() throws Exception {
		// The first proxy reads each 12-byte header, takes the payload length from its first two
		// bytes (little-endian), discards the payload and writes the header's last four bytes
		// twice. The second closes its output at once and discards all input.
		String[] proxies = {
			"#!/usr/bin/env python3\nimport struct, sys\nwhile True:\n"
				+ "\th = sys.stdin.buffer.read(12)\n\tif len(h) < 12: break\n\tsys.stdin.buffer.read(struct.unpack('<H', h[:2])[0])\n"
				+ "\tsys.stdout.buffer.write(h[8:] + h[8:])\n\tsys.stdout.buffer.flush()\n",
			"#!/bin/sh\nexec >&-\nexec cat >/dev/null\n"};
		for (String script : proxies) {
			File proxy = tmp.newFile();
			Files.write(proxy.toPath(), script.getBytes());
			proxy.setExecutable(true);
			Bench.panelPrefs().put("proxy.path", proxy.getPath());
			JRichEcControl p = new JRichEcControl(new JMenuBar());
			Bench.click(p, "Start");
			Bench.click(p, "Stop");
			// Both proxies leave the sequence at 7, so Start and Stop went through the same way;
			// the timeout fails a run that hangs.
			assertEquals(7, p.proxyMsgSeq);
		}
	}

	@Test
	public void emptyOrCancelledCommentStartsNoRun() throws Exception {
		Bench.panelPrefs().putBoolean("runtime.recording", true);
		Bench.panelPrefs().put("runtime.saveFileDestination", tmp.getRoot() + "/");
		JRichEcControl p = new JRichEcControl(new JMenuBar());
		long mark = Bench.proxyLog.length();
		Bench.answer("");
		Bench.click(p, "Start");
		// Both the empty answer and the cancel are expected to leave the run number, the proxy and
		// the folder untouched.
		Bench.answer(null);
		Bench.click(p, "Start");
		assertEquals("1", p.runNumberTF.getText());
		assertEquals(1, Bench.panelPrefs().getInt("runtime.runNumber", 1));
		assertEquals(0, Bench.proxyLines(mark, "new run").size());
		assertEquals(0, Bench.proxyLines(mark, "configuration").size());
		// An empty folder shows that no snapshot was written.
		assertEquals(0, tmp.getRoot().list().length);
	}
}
