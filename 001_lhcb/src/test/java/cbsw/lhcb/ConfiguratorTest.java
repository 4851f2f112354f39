/*
 * Drives the configurator that JRichEcControl builds, as a user would. New ECs are made through
 * the menu with the name dialog answered, then the fields are filled and saved. The tests then
 * check the preferences written and the lines the next Start logs to the proxy log.
 */
package cbsw.lhcb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.prefs.Preferences;

import javax.swing.JMenuBar;

import org.junit.Before;
import org.junit.Test;

public class ConfiguratorTest {
	JMenuBar menu;
	JRichEcControl p;
	JRichEcConfigurator conf;

	@Before
	public void setUp() throws Exception {
		Bench.configureEc();
		// Dropping RICH/EC removes the EC1 set up by configureEc, so the list is empty before the
		// control is built.
		Preferences.userRoot().node("RICH/EC").removeNode();
		menu = new JMenuBar();
		p = new JRichEcControl(menu);
		conf = Bench.first(p.configuratorFrame, JRichEcConfigurator.class, null);
	}

	@Test
	public void configuredEcIsWhatTheNextStartSends() throws Exception {
		// The answer thread is started first because the input dialog blocks the click until it is
		// answered.
		Bench.answer("EC7");
		Bench.click(p.configuratorFrame.getJMenuBar(), "New EC...");
		conf.preferencesTF.setText("set7");
		conf.dnaTF[0].setText("1111 2222");
		conf.macTF[0].setText("01:02:03:04:05:0a");
		conf.ipTF[0].setText("10.1.2.3");
		Bench.click(conf, "Save");
		// Marking after the save means only lines logged by this Start are counted.
		long mark = Bench.proxyLog.length();
		Bench.click(p, "Start");
		assertEquals(1, Bench.proxyLines(mark, "setup mac=").size());
		assertEquals(1, Bench.proxyLines(mark, "setup mac=01:02:03:04:05:0a ip=10.1.2.3 file=/data/feb-11112222-%06d.mdf").size());
		assertEquals(1, Bench.proxyLines(mark, "configuration events=0 dna=11112222").size());
		assertEquals("set7", p.prefsFEMap.get("1111 2222").name());

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			// Timestamp is expected to print the value save stored, which is captured from
			// System.out here.
			Bench.click(menu, "Timestamp");
		} finally {
			System.setOut(out);
		}
		String timestamp = Preferences.userRoot().node("RICH").get("timestamp", null);
		assertEquals(timestamp, printed.toString().trim());

		Bench.click(p.configuratorFrame.getJMenuBar(), "Remove EC");
		mark = Bench.proxyLog.length();
		Bench.click(p, "Start");
		// With the only EC removed, Start sends no setup and no configuration.
		assertEquals(0, Bench.proxyLines(mark, "setup mac=").size());
		assertEquals(0, Bench.proxyLines(mark, "configuration").size());
	}

	@Test
	public void shortAddressesAreFilledWithZeros() throws Exception {
		Bench.answer("EC8");
		Bench.click(p.configuratorFrame.getJMenuBar(), "New EC...");
		conf.dnaTF[1].setText("3333 4444");
		conf.macTF[1].setText("aa:bb");
		conf.ipTF[1].setText("10.1");
		Bench.click(conf, "Save");
		Preferences db = Preferences.userRoot().node("RICH/DB/3333 4444");
		// Listed from net.mac.0 up: "aa:bb" stores mac.5 aa and mac.4 bb, and "10.1" stores ip.3
		// 10 and ip.2 1, with zeros for the rest.
		String[] mac = {"00", "00", "00", "00", "bb", "aa"};
		for (int i = 0; i < 6; ++i) assertEquals(mac[i], db.get("net.mac." + i, null));
		String[] ip = {"0", "0", "1", "10"};
		for (int i = 0; i < 4; ++i) assertEquals(ip[i], db.get("net.ip." + i, null));
		assertTrue(Preferences.userRoot().nodeExists("RICH/EC/EC8"));
		assertEquals("---- ----", Preferences.userRoot().node("RICH/EC/EC8").get("db0.dna", null));
		// The untouched db0 field saved the marker, so only the db1 node was created.
		assertArrayEquals(new String[] {"3333 4444"}, Preferences.userRoot().node("RICH/DB").childrenNames());
	}
}
