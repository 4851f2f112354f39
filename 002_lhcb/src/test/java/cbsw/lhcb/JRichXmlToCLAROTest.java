/*
 * Builds two EC preference trees from scratch and checks the binary CLARO image written by
 * "convert" and the XML written by the export menu item. EC1 uses preference set set1 with a DNA
 * on db1, and EC2 uses set2 with a DNA on db0.
 */
package cbsw.lhcb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.prefs.Preferences;

import javax.swing.JMenuBar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JRichXmlToCLAROTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	JMenuBar menu = new JMenuBar();
	JRichXmlToCLARO p;

	@Before
	public void setUp() throws Exception {
		// Removing the RICH node first leaves only the values set below, so the expected images
		// start as all zeros.
		Preferences.userRoot().node("RICH").removeNode();
		Preferences ec = Preferences.userRoot().node("RICH/EC/EC1");
		ec.put("preferences", "set1");
		ec.put("db1.dna", "9abc def0");
		Preferences fe = Preferences.userRoot().node("RICH/preferences/set1");
		// The value 1 for claro.0 in set1 must not show up, because EC1 has only a db1 DNA and its
		// image starts from claro.16.
		fe.putInt("claro.0.threshold.0", 1);
		fe.putInt("claro.16.threshold.0", 33);
		fe.putInt("claro.31.threshold.7", 63);
		Preferences.userRoot().node("RICH/EC/EC2").put("preferences", "set2");
		Preferences.userRoot().node("RICH/EC/EC2").put("db0.dna", "1234 5678");
		Preferences.userRoot().node("RICH/preferences/set2").putInt("claro.0.threshold.0", 5);
		Preferences own = Preferences.userNodeForPackage(JRichXmlToCLARO.class).node("JRichXmlToCLARO");
		own.put("claro-output-file", tmp.getRoot() + "/claro.spi");
		own.put("output-file-folder", tmp.getRoot() + "/");
		p = new JRichXmlToCLARO(menu);
	}

	@Test
	public void convertWritesTheClaroImagesOfEachDbSide() throws Exception {
		p.actionPerformed(new ActionEvent(p, ActionEvent.ACTION_PERFORMED, "convert"));
		byte[] expected = new byte[1024];
		expected[0] = 33;
		// The position matches 16 bytes per CLARO and 2 per threshold: (31 - 16) * 16 + 2 * 7 =
		// 254.
		expected[15 * 16 + 14] = 63;
		byte[] other = new byte[1024];
		other[0] = 5;
		byte[] out = Files.readAllBytes(new File(tmp.getRoot(), "claro.spi").toPath());
		assertEquals(2048, out.length);
		// The order of the two 1024-byte images in the file is not fixed, so the first byte, 33
		// only in EC1's image, picks which half is which.
		int first = out[0] == 33 ? 0 : 1024;
		assertArrayEquals(expected, Arrays.copyOfRange(out, first, first + 1024));
		assertArrayEquals(other, Arrays.copyOfRange(out, 1024 - first, 2048 - first));
	}

	@Test
	public void exportItemWritesTheFrontEndPreferences() throws Exception {
		// Clicks every item of the first menu whose text matches, and skips null entries such as
		// separators.
		for (int i = 0; i < menu.getMenu(0).getItemCount(); ++i) {
			if (menu.getMenu(0).getItem(i) != null && menu.getMenu(0).getItem(i).getText().equals("Export FE preferences")) {
				menu.getMenu(0).getItem(i).doClick();
			}
		}
		String xml = new String(Files.readAllBytes(new File(tmp.getRoot(), "FEprefs.xml").toPath()));
		assertTrue(xml, xml.contains("<entry key=\"claro.31.threshold.7\" value=\"63\"/>"));
		assertTrue(xml, xml.contains("<entry key=\"claro.0.threshold.0\" value=\"5\"/>"));
		// Importing the file again fails with an exception if the XML is not a valid preferences
		// document.
		Preferences.importPreferences(new ByteArrayInputStream(xml.getBytes()));
	}
}
