package cbsw.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.Format;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
Panel whose fields show and store preferences. Each field's component name is its full preference
key, prefix + name, which savePreferences uses to write it back.
 */
public class GuiJPanel extends JPanel {
	protected Preferences prefs;
	protected String prefix;

	public GuiJPanel(Preferences prefs, String prefix) {
		this.prefs = prefs;
		this.prefix = prefix;
	}

	/**
	makes a labelled text field, formatted by f when given; the caller adds its parent panel
	@param save true to write the text to prefs as it is edited, false to leave it to savePreferences
	 */
	public JTextField makeTF(Format f, String name, String def, int columns, String label, String tooltip, boolean save) {
		final String key = prefix + name;
		final JTextField tf = (f == null) ? new JTextField() : new JFormattedTextField(f);
		tf.setColumns(columns);
		tf.setName(key);
		tf.setText(prefs.get(key, def));
		tf.setToolTipText(tooltip);
		if (save) {
			tf.getDocument().addDocumentListener(new DocumentListener() {
				@Override
				public void insertUpdate(DocumentEvent e) {
					prefs.put(key, tf.getText());
				}

				@Override
				public void removeUpdate(DocumentEvent e) {
					prefs.put(key, tf.getText());
				}

				@Override
				public void changedUpdate(DocumentEvent e) {
				}
			});
		}
		JPanel p = new JPanel();
		p.add(new JLabel(label));
		p.add(tf);
		return tf;
	}

	public JTextField makeTF(String name, String def, int columns, String label, String tooltip, boolean save) {
		return makeTF(null, name, def, columns, label, tooltip, save);
	}

	public JCheckBox makeCheckBox(String name, String label, boolean def, boolean save) {
		final String key = prefix + name;
		final JCheckBox cb = new JCheckBox(label, prefs.getBoolean(key, def));
		cb.setName(key);
		if (save) {
			cb.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					prefs.putBoolean(key, cb.isSelected());
				}
			});
		}
		return cb;
	}

	/** puts the text of every named text field and the state of every named check box in c into p */
	public void savePreferences(Preferences p, Container c) {
		for (Component comp : c.getComponents()) {
			String key = comp.getName();
			if (key != null && comp instanceof JTextField) {
				p.put(key, ((JTextField)comp).getText());
			} else if (key != null && comp instanceof JCheckBox) {
				p.putBoolean(key, ((JCheckBox)comp).isSelected());
			} else if (comp instanceof Container) {
				savePreferences(p, (Container)comp);
			}
		}
	}
}
