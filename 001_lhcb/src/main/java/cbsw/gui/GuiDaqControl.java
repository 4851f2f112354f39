package cbsw.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
Expert DAQ settings: the MAC and IP address of the DAQ PC, the destination of the boards' event
packets, kept as net.mac.5 ... net.mac.0 (hex) and net.ip.3 ... net.ip.0 (decimal) in pc.
 */
public class GuiDaqControl extends GuiJPanel implements ActionListener {
	JFrame frame;

	public GuiDaqControl(Preferences pc, JFrame frame) {
		super(pc, "net.");
		this.frame = frame;
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		JPanel macJP = new JPanel();
		macJP.setBorder(BorderFactory.createTitledBorder("DAQ PC MAC address"));
		for (int i = 5; i >= 0; --i) {
			macJP.add(makeTF("mac." + i, "00", 2, i == 5 ? "" : ":", "MAC address byte " + i + " (hex)", false).getParent());
		}
		add(macJP);
		JPanel ipJP = new JPanel();
		ipJP.setBorder(BorderFactory.createTitledBorder("DAQ PC IP address"));
		for (int i = 3; i >= 0; --i) {
			ipJP.add(makeTF("ip." + i, "0", 3, i == 3 ? "" : ".", "IP address byte " + i, false).getParent());
		}
		add(ipJP);
		JButton b = new JButton("Save");
		b.addActionListener(this);
		add(b);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		savePreferences(prefs, this);
		frame.setVisible(false);
	}
}
