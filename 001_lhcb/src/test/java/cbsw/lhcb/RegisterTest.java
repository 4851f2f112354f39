/*
 * Checks the register images built from preferences. CLARO and MAROC3 pick each chip's keys by
 * side offset and mask their values, and the DB image is checked byte by byte after loading
 * addresses and runtime settings and applying setters.
 */
package cbsw.lhcb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.prefs.Preferences;

import org.junit.Before;
import org.junit.Test;

public class RegisterTest {
	Preferences fe;

	@Before
	public void setUp() throws Exception {
		Bench.configureEc();
		fe = Preferences.userRoot().node("RICH/preferences/set1");
	}

	@Test
	public void claroTakesItsSideSixBitsAndZeroForMissingKeys() {
		fe.putInt("claro.3.threshold.2", 11);
		// Key 19 is side 1, chip 3 (16*1+3); 86 masked to 6 bits is 22, and channel 2 lands in
		// byte 4.
		fe.putInt("claro.19.threshold.2", 64 + 22);
		JniCLARO cla = new JniCLARO();
		// Set before loading to show that setStateFromPreferences clears it, so chip 0 comes back
		// all zero.
		cla.set_threshold(5, 9, 0);
		cla.setStateFromPreferences(fe, 1);
		byte[] image = new byte[16];
		cla.getRegisterArray(3, image, 16, 0);
		byte[] expected = new byte[16];
		expected[4] = 22;
		assertArrayEquals(expected, image);
		cla.getRegisterArray(0, image, 16, 0);
		assertArrayEquals(new byte[16], image);
		cla.setStateFromPreferences(fe, 0);
		cla.getRegisterArray(3, image, 16, 0);
		assertEquals(11, image[4]);
	}

	@Test
	public void maroc3TakesItsSideAndTenBitDacs() {
		// Key 3 is side 1, chip 1 (2*1+1), and 1724 masked to 10 bits is 700; key 1 belongs to
		// side 0, so chip 0 here reads key 2 and stays 0.
		fe.putInt("maroc3.3.dac.0", 1024 + 700);
		fe.putInt("maroc3.3.dac.1", 5);
		fe.putInt("maroc3.1.dac.0", 1);
		JniMAROC3 mar = new JniMAROC3();
		mar.setStateFromPreferences(fe, 1);
		byte[] buf = new byte[2 * 128];
		mar.getRegisterArray(0, buf, 104, 0);
		mar.getRegisterArray(1, buf, 104, 128);
		assertEquals(0, Bench.u16(buf, 0));
		assertEquals(700, Bench.u16(buf, 128));
		assertEquals(5, Bench.u16(buf, 130));
	}

	@Test
	public void boardImageLayout() {
		Preferences db = Preferences.userRoot().node("RICH/DB/1234 5678");
		db.put("net.mac.5", "12");
		db.put("net.ip.3", "192");
		Preferences pc = Preferences.userRoot().node("RICH/PC");
		pc.put("net.mac.0", "fe");
		pc.put("net.ip.0", "3");
		Preferences run = Bench.panelPrefs();
		run.putInt("runtime.latency", 300);
		run.putInt("runtime.pulseCount", 70000);
		JniMAPMTFEB map = new JniMAPMTFEB();
		// Set before the load, so it is wiped and bytes 34 to 35 stay 0.
		map.setTag(9);
		map.setStateFromPreferences(db, pc, run);
		map.setGate(true);
		map.setGbePollEnable(true);
		map.setGate(false);
		map.setEventLimit(-1);
		map.setDACval(513);
		byte[] b = new byte[76];
		map.getRegisterArray(b, 72, 4);
		// After 4 bytes of offset: DB MAC byte 0x12 and IP 192, then PC 0xfe and 3. Control is
		// 0x40, because only bit 6 is left once the gate is cleared. Latency 300 is 44,1, pulse
		// count 70000 is 0x70,0x11,1,0, DAC 513 is 1,2, and limit -1 fills four bytes with 0xff.
		byte[] expected = {0, 0, 0, 0,
				0x12, 0, 0, 0, 0, 0, (byte)192, 0, 0, 0,
				0, 0, 0, 0, 0, (byte)0xfe, 0, 0, 0, 3,
				0x40, 7, 44, 1, 16, 0, 0x70, 0x11, 1, 0, 100, 0,
				1, 2, 0, 0, 0, 0, -1, -1, -1, -1,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		assertArrayEquals(expected, b);
	}
}
