/*
 * Edits the EC list kept in the preferences tree. The combo box lists the children of RICH/EC, and
 * choosing one calls load, which fills the fields from that EC's node and builds each DB's MAC and
 * IP from the per-byte keys of its RICH/DB node. save does the reverse, splitting the typed
 * addresses back into per-byte keys, then stamps and flushes RICH. The EC menu, added to the
 * caller's menu bar, creates or removes EC nodes and keeps the combo box in step. load and save
 * act only on the selected EC and return at once when nothing is selected.
 */
package cbsw.lhcb;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
Editor of the EC list under RICH/EC: for each EC its front-end preference set and the DNAs of its
two DBs ("---- ----" = none), and for each DB its MAC and IP address under RICH/DB/dna.
 */
public class JRichEcConfigurator extends JPanel {
	/**
	 * A DB whose DNA equals this marker has no RICH/DB node read or written, and load shows its
	 * MAC and IP as empty.
	 */
	static final String noDna = "---- ----";
	Preferences ecprefs = Preferences.userRoot().node("RICH/EC");
	JComboBox<String> ecCB = new JComboBox<String>();
	JTextField preferencesTF = new JTextField(12);
	/**
	 * Index 0 and 1 are the DB sides, matching the db0 and db1 keys; the constructor fills these
	 * arrays before any load.
	 */
	JTextField[] dnaTF = new JTextField[2];
	JTextField[] macTF = new JTextField[2];
	JTextField[] ipTF = new JTextField[2];

	ActionListener ecAL = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			load();
		}
	};

	ActionListener newEcAL = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			String name = JOptionPane.showInputDialog("Please enter the name of the new EC");
			// A cancelled or empty name adds nothing.
			if (name == null || name.equals("")) return;
			ecprefs.node(name);
			ecCB.addItem(name);
			// Selecting the new item fires ecAL, so the fields show the new EC's defaults:
			// "default" and the no-DNA marker.
			ecCB.setSelectedItem(name);
		}
	};

	ActionListener removeEcAL = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			String ec = (String)ecCB.getSelectedItem();
			if (ec == null) return;
			try {
				// Only the EC node goes; the RICH/DB nodes of its DBs stay, and the item is
				// removed from the list even if the backing store fails.
				ecprefs.node(ec).removeNode();
			} catch (BackingStoreException e1) {
				e1.printStackTrace();
			}
			ecCB.removeItem(ec);
		}
	};

	ActionListener saveAL = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			save();
		}
	};

	public JRichEcConfigurator(JMenuBar menu) {
		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(2,2,2,2);
		c.anchor = GridBagConstraints.WEST;
		addRow("EC", ecCB, c);
		addRow("FE preferences", preferencesTF, c);
		for (int side = 0; side < 2; ++side) {
			dnaTF[side] = new JTextField(10);
			macTF[side] = new JTextField(17);
			ipTF[side] = new JTextField(15);
			addRow("DB" + side + " DNA", dnaTF[side], c);
			addRow("DB" + side + " MAC", macTF[side], c);
			addRow("DB" + side + " IP", ipTF[side], c);
		}
		JButton b = new JButton("Save");
		b.addActionListener(saveAL);
		// The button reuses the REMAINDER width left by the last addRow, so it sits on a row of
		// its own.
		add(b, c);

		try {
			// Items are added before ecAL is attached, so filling the list loads nothing; the
			// empty model selects the first item added, which the explicit load below then shows.
			for (String ec : ecprefs.childrenNames()) ecCB.addItem(ec);
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}
		ecCB.addActionListener(ecAL);
		load();

		JMenu ecMenu = new JMenu("EC");
		JMenuItem mi = new JMenuItem("New EC...");
		mi.addActionListener(newEcAL);
		ecMenu.add(mi);
		mi = new JMenuItem("Remove EC");
		mi.addActionListener(removeEcAL);
		ecMenu.add(mi);
		menu.add(ecMenu);
	}

	void addRow(String label, Component field, GridBagConstraints c) {
		// c is shared and mutated, so gridwidth is set on every call: the label takes one cell and
		// the field ends the row.
		c.gridwidth = 1;
		add(new JLabel(label), c);
		c.gridwidth = GridBagConstraints.REMAINDER;
		add(field, c);
	}

	/** shows the chosen EC's settings and the addresses of its DBs */
	void load() {
		String ec = (String)ecCB.getSelectedItem();
		if (ec == null) return;
		Preferences ecp = ecprefs.node(ec);
		preferencesTF.setText(ecp.get("preferences", "default"));
		for (int side = 0; side < 2; ++side) {
			String dna = ecp.get("db" + side + ".dna", noDna);
			dnaTF[side].setText(dna);
			String mac = "";
			String ip = "";
			if (!dna.equals(noDna)) {
				Preferences db = Preferences.userRoot().node("RICH/DB").node(dna);
				// With net.mac.5 "aa", net.mac.0 "ff" and the rest missing, this gives
				// "aa:00:00:00:00:ff"; missing IP bytes likewise read as 0.
				for (int i = 5; i >= 0; --i) mac += db.get("net.mac." + i, "00") + (i != 0 ? ":" : "");
				for (int i = 3; i >= 0; --i) ip += db.get("net.ip." + i, "0") + (i != 0 ? "." : "");
			}
			macTF[side].setText(mac);
			ipTF[side].setText(ip);
		}
	}

	/** writes the fields to the chosen EC and its DBs, and the time of the save to RICH/timestamp */
	void save() {
		String ec = (String)ecCB.getSelectedItem();
		if (ec == null) return;
		Preferences ecp = ecprefs.node(ec);
		ecp.put("preferences", preferencesTF.getText());
		for (int side = 0; side < 2; ++side) {
			String dna = dnaTF[side].getText();
			ecp.put("db" + side + ".dna", dna);
			// The marker itself has just been stored for the EC, but no DB node is created for it.
			if (dna.equals(noDna)) continue;
			Preferences db = Preferences.userRoot().node("RICH/DB").node(dna);
			// aa:bb:cc:dd:ee:ff gives net.mac.5=aa ... net.mac.0=ff, a.b.c.d net.ip.3=a ... net.ip.0=d;
			// missing parts are stored as 00 and 0.
			String[] mac = macTF[side].getText().split(":");
			for (int i = 0; i < 6; ++i) db.put("net.mac." + (5 - i), i < mac.length ? mac[i] : "00");
			String[] ip = ipTF[side].getText().split("\\.");
			// Parts beyond the fourth are ignored, as are MAC parts beyond the sixth; each part is
			// stored as typed.
			for (int i = 0; i < 4; ++i) db.put("net.ip." + (3 - i), i < ip.length ? ip[i] : "0");
		}
		Preferences rich = Preferences.userRoot().node("RICH");
		rich.put("timestamp", new Date().toString());
		try {
			// Flushing RICH also writes its descendants, so the EC and DB nodes changed above
			// reach the backing store together with the timestamp.
			rich.flush();
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}
	}
}
