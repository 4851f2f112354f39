/*
 * Checks both ways fields reach preferences: a field made with save true writes on every edit,
 * while save-false fields and check boxes change only when savePreferences walks the panel, nested
 * panels included, skipping unnamed components.
 */
package cbsw.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.junit.Test;

public class GuiJPanelTest {
	@Test
	public void fieldsAreSavedAsEditedOrBySavePreferences() throws Exception {
		Preferences prefs = Preferences.userRoot().node("cbsw/gui/test");
		prefs.clear();
		prefs.put("p.kept", "5");
		GuiJPanel panel = new GuiJPanel(prefs, "p.");
		JPanel inner = new JPanel();
		panel.add(inner);
		JTextField live = panel.makeTF("live", "1", 5, "Live", "", true);
		JTextField kept = panel.makeTF(new java.text.DecimalFormat("#"), "kept", "2", 5, "Kept", "", false);
		JCheckBox box = panel.makeCheckBox("box", "Box", true, false);
		inner.add(kept.getParent());
		inner.add(box);
		panel.add(live.getParent());
		panel.add(new JTextField("unnamed"));
		// The stored "5" wins over the default "2".
		assertEquals("5", kept.getText());
		live.setText("7");
		kept.setText("8");
		box.setSelected(false);
		assertEquals("7", prefs.get("p.live", null));
		// Neither the save-false field nor the check box has written anything yet.
		assertEquals("5", prefs.get("p.kept", null));
		assertNull(prefs.get("p.box", null));

		Preferences saved = Preferences.userRoot().node("cbsw/gui/saved");
		saved.clear();
		panel.savePreferences(saved, panel);
		assertEquals("7", saved.get("p.live", null));
		assertEquals("8", saved.get("p.kept", null));
		assertFalse(saved.getBoolean("p.box", true));
		// Three keys only: the unnamed text field adds none.
		assertEquals(3, saved.keys().length);
	}
}
