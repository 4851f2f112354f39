/*
 * Shows the trigger unit's counters in a frame that refreshes them once a second. A Swing Timer
 * started in the constructor calls actionPerformed on the event thread, which rereads the device
 * file and sets the labels, and it skips the read while the frame is hidden. getCount rereads the
 * whole file for a single value, and resetCounts overwrites the file with six zeros.
 */
package cbsw.lhcb;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
Test-beam trigger panel: the six counters of the trigger unit, read from its device file (six
whitespace-separated decimal counts) named by the "device" setting, and shown once a second.
 */
public class JRichTBTrigger extends JFrame implements ActionListener {
	static final int nCounters = 6;
	Preferences prefs = Preferences.userNodeForPackage(JRichTBTrigger.class).node("JRichTBTrigger");
	JLabel[] countLabels = new JLabel[nCounters];
	Timer timer = new Timer(1000, this);

	public JRichTBTrigger() {
		super("JRichTBTrigger");
		JPanel p = new JPanel(new GridLayout(nCounters, 2, 10, 2));
		p.setBorder(BorderFactory.createTitledBorder("Trigger counters"));
		for (int i = 0; i < nCounters; ++i) {
			// Every row is labelled "Counter A" unless its counterN_label key is set.
			p.add(new JLabel(prefs.get("counter" + i + "_label", "Counter A")));
			countLabels[i] = new JLabel("0");
			p.add(countLabels[i]);
		}
		getContentPane().add(p);
		pack();
		timer.start();
	}

	// an unreadable unit prints the error and counts 0
	int[] readCounts() {
		int[] counts = new int[nCounters];
		try (Scanner s = new Scanner(new File(device()))) {
			// A file with fewer than six integers throws part way through, so counts read before
			// the error are kept and the rest stay 0.
			for (int i = 0; i < nCounters; ++i) counts[i] = s.nextInt();
		} catch (IOException | NoSuchElementException e) {
			System.out.println("JRichTBTrigger: cannot read counts from " + device() + ": " + e);
		}
		return counts;
	}

	String device() {
		return prefs.get("device", "/dev/tbtrigger");
	}

	public int getCount(int i) {
		// Each call opens and parses the file again; i outside 0 to 5 throws
		// ArrayIndexOutOfBoundsException.
		return readCounts()[i];
	}

	public void resetCounts() {
		try (FileWriter w = new FileWriter(device())) {
			w.write("0 0 0 0 0 0\n");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (!isVisible()) return;
		int[] counts = readCounts();
		for (int i = 0; i < nCounters; ++i) countLabels[i].setText(Integer.toString(counts[i]));
	}
}
