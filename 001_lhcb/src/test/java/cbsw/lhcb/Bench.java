package cbsw.lhcb;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
Test fixture: a clean preferences tree with one EC, the logs of the stand-in proxy and logbook
(FEB_PROXY_LOG, ELOG_FILE), and a user's clicks and dialog answers.
 */
class Bench {
	static final File proxyLog = new File(System.getenv("FEB_PROXY_LOG"));
	static final File elogFile = new File(System.getenv("ELOG_FILE"));

	/** removes all settings, then configures EC1: db0 "1234 5678", db1 "9abc def0", FE set "set1" */
	static void configureEc() throws Exception {
		for (String node : new String[] {"RICH", "RICHTB", "cbsw"}) Preferences.userRoot().node(node).removeNode();
		Preferences ec = Preferences.userRoot().node("RICH/EC/EC1");
		ec.put("preferences", "set1");
		ec.put("db0.dna", "1234 5678");
		ec.put("db1.dna", "9abc def0");
	}

	static Preferences panelPrefs() {
		return Preferences.userNodeForPackage(JRichEcControl.class).node("JRichEcControl");
	}

	/** points the logbook settings at the stand-in, as the shipped richtb-logging.xml does */
	static void logToStub() {
		Preferences.userRoot().node("RICHTB").putBoolean("autolog", true);
	}

	/** the lines of a log written after position mark */
	static List<String> linesAfter(File log, long mark) throws IOException {
		List<String> lines = new ArrayList<String>();
		try (RandomAccessFile f = new RandomAccessFile(log, "r")) {
			f.seek(mark);
			for (String line = f.readLine(); line != null; line = f.readLine()) lines.add(line);
		}
		return lines;
	}

	/** the proxy's log lines since mark that contain text */
	static List<String> proxyLines(long mark, String text) throws IOException {
		List<String> lines = new ArrayList<String>();
		for (String line : linesAfter(proxyLog, mark)) if (line.contains(text)) lines.add(line);
		return lines;
	}

	/** the payload bytes of a logged configuration message */
	static byte[] payload(String line) {
		String hex = line.substring(line.indexOf("payload=") + 8);
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; ++i) b[i] = (byte)Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	static int u16(byte[] b, int off) {
		return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8;
	}

	static String elogAfter(long mark) throws Exception {
		waitFor(() -> elogFile.length() > mark);
		Thread.sleep(300);
		return String.join("\n", linesAfter(elogFile, mark));
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 100 && !condition.call(); ++i) Thread.sleep(50);
	}

	/** the button or menu item labelled text inside c, menus included */
	static AbstractButton find(Component c, String text) {
		if (c instanceof AbstractButton && text.equals(((AbstractButton)c).getText())) return (AbstractButton)c;
		if (c instanceof JMenu) return find(((JMenu)c).getPopupMenu(), text);
		if (c instanceof Container) {
			for (Component child : ((Container)c).getComponents()) {
				AbstractButton b = find(child, text);
				if (b != null) return b;
			}
		}
		return null;
	}

	static void click(Component c, String text) {
		find(c, text).doClick();
	}

	/** the first component of type in c (c included) named name, or of any name when name is null */
	static <T> T first(Component c, Class<T> type, String name) {
		if (type.isInstance(c) && (name == null || name.equals(c.getName()))) return type.cast(c);
		if (c instanceof Container) {
			for (Component child : ((Container)c).getComponents()) {
				T t = first(child, type, name);
				if (t != null) return t;
			}
		}
		return null;
	}

	/** answers the next dialog: a File picks it in a file chooser, a String is typed in, null cancels */
	static void answer(final Object reply) {
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					for (;;) {
						for (Window w : Window.getWindows()) {
							if (w instanceof JDialog && w.isShowing()) {
								SwingUtilities.invokeAndWait(() -> reply(w, reply));
								return;
							}
						}
						Thread.sleep(50);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	static void reply(Window dialog, Object reply) {
		JFileChooser fc = first(dialog, JFileChooser.class, null);
		if (fc != null) {
			fc.setSelectedFile((File)reply);
			fc.approveSelection();
		} else if (reply == null) {
			click(dialog, "Cancel");
		} else {
			first(dialog, JTextField.class, null).setText((String)reply);
			click(dialog, "OK");
		}
	}
}
