/*
 * Runs data taking for RICH front-end boards from a Swing panel. It starts an external proxy
 * process and drives it through the process's standard input and output: each little-endian
 * message is a 12-byte header plus an optional payload, and each reply is matched by sequence
 * number. makeMaps reads the board list from the RICH/EC preference tree. For each run, stop or
 * scan step, every listed board is loaded from preferences into the JniMAPMTFEB and JniCLARO or
 * JniMAROC3 objects, adjusted, and sent by sendConfiguration. Start and Stop are refused while a
 * ScanThread lives, so the shared buffer, counter and pipes are used by one thread at a time.
 */
package cbsw.lhcb;

import cbsw.gui.GuiDaqControl;
import cbsw.gui.GuiJPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.prefs.BackingStoreException;
import java.util.prefs.InvalidPreferencesFormatException;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Acts as the listener for its own Start and Stop buttons; each inner listener below serves one
 * menu item.
 */
public class JRichEcControl extends GuiJPanel implements ActionListener {
/**
RICH run control panel. The DAQ proxy runs in a separate process started via startProxy.sh/feb-proxy and is
driven through its standard input and output. Start and end of runs are posted to the elog when recording.
 */
	static final int bufSendSize = 388;
	/**
	 * Size of proxyMsg in bytes; every header, configuration payload and setup string is staged in
	 * it.
	 */
	static final int proxyMsgSize = 1024;
	/**
	 * Shared buffer for outgoing messages and incoming 4-byte replies; every use begins with
	 * clear, so nothing in it carries over between calls.
	 */
	ByteBuffer proxyMsg;
	/**
	 * Sequence number of the last header sent; sendHeader raises it first, so the first message
	 * carries 1, and readProxyResponse waits for a reply at least this large.
	 */
	int proxyMsgSeq=0;
	boolean logEnd=false; // set true by logStart, reset by logStop
	/**
	 * ostream and ochannel both write the proxy's standard input, with ochannel carrying the bytes
	 * and ostream flushed after each write; ichannel reads the proxy's standard output.
	 * launchProxy replaces all three.
	 */
	OutputStream ostream;
	WritableByteChannel ochannel;
	ReadableByteChannel ichannel;

	/**
	 * Current or last scan thread; its isAlive state gates Start, Stop and new scans.
	 */
	ScanThread scanThread;
	/**
	 * Set before each scan thread starts and read in its loop: true puts the tag into thresholds,
	 * false into the DAC value.
	 */
	boolean isThresholdScan = true;

	/**
	 * Read-only display of the current tag; newRun colours it green and endRun gray.
	 */
	JTextField tagTF;
	JTextField runNumberTF;

	JniMAPMTFEB map;
	JniMAROC3 mar;
	JniCLARO cla;
	/**
	 * All four maps are keyed by DB DNA and hold the same keys, since makeMaps fills them
	 * together; the start, stop, scan and proxy-setup loops iterate prefsDBMap's keys.
	 */
	Map<String,Preferences> prefsDBMap;
	Map<String,Integer> dbSideMap;
	Map<String,Preferences> prefsPCMap;
	Map<String,Preferences> prefsFEMap;
	JRichTBTrigger trig;
	JFrame scanFrame;
	JFrame dbPulserFrame;
	JFrame daqFrame;
	GuiDaqControl daqCP;
	JFrame configuratorFrame;

	/**
	 * countprefs gives the counter labels for the elog table; runprefs gives the trigger source
	 * and the elog settings.
	 */
	Preferences countprefs = Preferences.userNodeForPackage(JRichTBTrigger.class).node("JRichTBTrigger");
	Preferences runprefs = Preferences.userRoot().node("RICHTB");

	ActionListener exitAL = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			System.exit(0);
		}
	};

	ActionListener timestampAL = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				// Syncing first pulls in values written by other processes before the timestamp is
				// read; a missing key prints "-".
				Preferences.userRoot().node("RICH").sync();
			} catch (BackingStoreException e1) {
				e1.printStackTrace();
			}
			System.out.println(Preferences.userRoot().node("RICH").get("timestamp", "-"));
		}
	};

	ActionListener configuratorAL = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			configuratorFrame.setVisible(true);
		}
	};

	ActionListener febTypeAL = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent ev) {
			// Stores the clicked item's label; any other label leaves the setting unchanged. The
			// type is read at every configuration, so it takes effect at the next start, stop or
			// scan step.
			JRadioButtonMenuItem mi = (JRadioButtonMenuItem)ev.getSource();
			if (mi.getText().equals("CLARO")) {
				prefs.put("runtime.feb-type","CLARO");
			} else if(mi.getText().equals("MAROC3")) {
				prefs.put("runtime.feb-type","MAROC3");
			}
		}
	};

	ActionListener abstractButtonAL = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent ev) {
			AbstractButton ab = (AbstractButton)ev.getSource();
			// The button's component name is the preference key, so each item using this listener
			// needs setName, as the PBW Enable and trigger panel items have.
			prefs.putBoolean(ab.getName(),ab.isSelected());
		}
	};

	ActionListener pbwFifoPathAL = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent ev) {
			// A cancelled dialog returns null, new File(null) throws NullPointerException, and the
			// catch leaves the setting unchanged; a relative path is ignored too. The path is sent
			// at the next setupProxy.
			String fifo = JOptionPane.showInputDialog("Please enter FIFO path", prefs.get("proxy.pbw.fifo", "/dev/shm/pbwrly"));
			try {
				if( new File(fifo).isAbsolute() ) prefs.put("proxy.pbw.fifo", fifo);
			} catch(NullPointerException e) {}
		}
	};

	ActionListener proxyPathAL = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent ev) {
			// Same null and relative-path handling as the FIFO dialog. The path is read only by
			// launchProxy, which runs at startup and after an interrupted scan, so the proxy
			// already running stays as it is.
			String pp = JOptionPane.showInputDialog("Please enter full path to proxy program", prefs.get("proxy.path", "/usr/bin/feb-proxy"));
			try {
				if( new File(pp).isAbsolute() ) prefs.put("proxy.path", pp);
			} catch(NullPointerException e) {}
		}
	};

	ActionListener importAL = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent ev) {
			JFileChooser fc = new JFileChooser();
			FileNameExtensionFilter filter = new FileNameExtensionFilter("Preferences (XML)", "xml");
			fc.setFileFilter(filter);
			int returnVal = fc.showOpenDialog(null);
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				try (FileInputStream fi = new FileInputStream(fc.getSelectedFile())) {
					// Merges the XML into the preference tree at the nodes named in the file; I/O
					// and format errors are only printed.
					Preferences.importPreferences(fi);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (InvalidPreferencesFormatException e) {
					e.printStackTrace();
				}
			}

		}
	};

	ActionListener expertDAQAL = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			daqFrame.setVisible(true);
		}
	};

	ActionListener dbPulserAL = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			dbPulserFrame.setVisible(true);
		}
	};

	ActionListener scanAL = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			scanFrame.setVisible(true);
		}
	};

	/**
	 * Scan settings panel; its buttons start or interrupt the ScanThread held by the outer class.
	 */
	public class ScanControl extends GuiJPanel implements ActionListener {
		public ScanControl() {
			// Uses the main panel's preference node; ScanThread reads its settings from the keys
			// scan.maxEvents, scan.step, scan.begin and scan.end.
			super(Preferences.userNodeForPackage(JRichEcControl.class).node("JRichEcControl"),"scan.");
			setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.insets = new Insets(2,2,2,2);
			c.weightx = 1;
			c.weighty = 1;
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.CENTER;
			c.gridwidth = 1;
			c.gridwidth = GridBagConstraints.REMAINDER;
			add(makeTF(new DecimalFormat("#"),"maxEvents","100",20,"Max events per step","Maximum number of events to store per step",true).getParent(),c);
			c.gridwidth = 1;
			add(makeTF(new DecimalFormat("#"),"step","2",10,"Increment","Threshold (DAC) increment size [1,63] ([1,1023])",true).getParent(),c);
			add(makeTF(new DecimalFormat("#"),"begin","0",10,"Begin value","Threshold (DAC) lower limit [0,63] ([0,1023])",true).getParent(),c);
			c.gridwidth = GridBagConstraints.REMAINDER;
			add(makeTF(new DecimalFormat("#"),"end","63",10,"End value","Threshold (DAC) upper limit [0,63] ([0,1023])",true).getParent(),c);
			c.gridwidth = 1;
			JButton b = new JButton("Threshold scan");
			b.addActionListener(this);
			b.setActionCommand("threshScan");
			add(b,c);
			b = new JButton("Test pulse scan");
			b.addActionListener(this);
			b.setActionCommand("DACscan");
			add(b,c);
			b = new JButton("Interrupt");
			b.setToolTipText("Use this button to interrupt a stuck or running scan");
			b.addActionListener(this);
			b.setActionCommand("stopScan");
			c.gridwidth = GridBagConstraints.REMAINDER;
			add(b,c);
		}

		@Override
		public void actionPerformed(ActionEvent ev) {
			String act = ev.getActionCommand();
			// Only Interrupt passes while a scan runs, so two scan threads never share the proxy
			// pipes.
			if (scanThread.isAlive() && !act.equals("stopScan")) {
				System.out.println("Request for new scan ignored while scan is active");
				return;
			}
			if(act.equals("threshScan")) {
				// makeMaps refreshes the DB list before the thread starts, and isThresholdScan is
				// set before start so the new thread sees the value.
				makeMaps();
				savePreferences(prefs, this);
				isThresholdScan=true;
				scanThread = new ScanThread();
				scanThread.start();
			} else if(act.equals("DACscan")) {
				makeMaps();
				savePreferences(prefs, this);
				isThresholdScan=false;
				scanThread = new ScanThread();
				scanThread.start();
			} else if (act.equals("stopScan")) {
				// The interrupt is seen by the scan loop's isInterrupted check, or it ends a
				// blocked proxy read in readProxyResponse.
				scanThread.interrupt();
				int patience = 3;		// patience times 2 seconds before giving up
				System.out.println("Waiting 6s (max) for scan to stop...");
				// Waits on the event thread, so the GUI is blocked for up to three 2 s sleeps
				// (patience values 3, 2 and 1 pass the test), 6 s in all; a thread still alive
				// after that keeps running.
				while (scanThread.isAlive() && patience-- > 0) {
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {}
				}
				System.out.println("Scan is finished");
			}
		}
	}

	/**
	 * Carries one scan from setup to end of run; a fresh instance is made for each scan because a
	 * Thread can be started only once.
	 */
	public class ScanThread extends Thread {
		@Override
		public void run() {
			// Settings are read once when the thread starts, so edits made during a scan do not
			// affect it.
			int step = prefs.getInt("scan.step", 2);
			int begin = prefs.getInt("scan.begin", 0);
			int end = prefs.getInt("scan.end", 63);
			int maxEvents = prefs.getInt("scan.maxEvents", 100);
			String triggerSource = runprefs.get("RunControl.trigsource", "unknown");

			// setupProxy and newRun go first so file names and the run number are in place before
			// any configuration; with recording off newRun sends nothing.
			setupProxy();
			int runNumber = newRun();
			String logbookTitle = (isThresholdScan?"Threshold":"DAC")+" scan: Run " + runNumber;
			String logbookText = "increment = " + step + "; start value = " + begin + "; end value = " + end + "; trigger = " + triggerSource + "; max events = " + maxEvents;
			logStart(logbookTitle,logbookText);
			if(prefs.getBoolean("runtime.triggerPanel", false)) trig.resetCounts();
			// Example: begin 0, end 63 and step 2 give tags 0, 2, …, 62, then stop at 64 because
			// 64 > 63. Begin 63, end 0 and step -2 give 63 down to 1. Begin 63, end 0 and step 2
			// climb from 63 to 125. Step 0 repeats tag begin until the thread is interrupted.
			for (int tag = begin; Math.abs(tag-begin)<=Math.abs(end-begin) && !isInterrupted(); tag += step) {
				Iterator<String> itr = prefsDBMap.keySet().iterator();
				while (itr.hasNext()) {
					String dna = itr.next();
					// Board state is reloaded from preferences at every step before the tag
					// overrides, so values from the previous step do not carry over.
					map.setStateFromPreferences(prefsDBMap.get(dna), prefsPCMap.get(dna), prefs);
					String febType = prefs.get("runtime.feb-type","CLARO");
					if(febType.equals("CLARO")) {
						cla.setStateFromPreferences(prefsFEMap.get(dna), dbSideMap.get(dna).intValue());
					} else if(febType.equals("MAROC3")) {
						mar.setStateFromPreferences(prefsFEMap.get(dna), dbSideMap.get(dna).intValue());
					}
					map.setDaqReset(false);
					map.setDummyIngressReset(true);
					map.setGate(true);
					map.setMepTfcControl(false);
					map.setMepFixedDestination(true);
					map.setTfcDecoderEnable(true);
					map.setGbePollEnable(true);

					map.setMepEventCount(1);
					// Both front-end models get the tag, whatever runtime.feb-type says: DAC 0 of
					// every MAROC3 chip and all 8 channels of every CLARO register set.
					// sendConfiguration serializes only the selected model.
					if(isThresholdScan) {
						for (int d = 0; d < JniMAROC3.nChips; ++d) mar.set_dac(0,tag,d);
						for (int sc = 0; sc < cla.getNregisters(); ++sc) {
							for (int ch = 0; ch < 8; ++ch) cla.set_threshold(ch,tag,sc);
						}
					} else {
						map.setDACval(tag);
					}
					// The tag also goes into the board state; the tag field is updated once every
					// board of the step has been sent.
					map.setTag(tag);

					// only the last front end takes events and waits for the reply
					if (itr.hasNext()) sendConfiguration(dna, 0, false);
					else sendConfiguration(dna, maxEvents, true);
				}
				tagTF.setText(String.format("%1$d",tag));
			}
			// An interrupt closes the proxy's pipes (ClosedByInterruptException), so the flag is
			// cleared, the old proxy's input is closed to end it, and a new proxy takes endRun and
			// every later message.
			if (interrupted()) {
				try {
					ostream.close();
				} catch (IOException e) {}
				launchProxy();
			}
			// endRun runs after both a full and an interrupted scan, so the boards always leave
			// data taking and the proxy gets end-of-run.
			endRun();
			System.out.println("Scan is stopping");
			// The stop entry needs trigger counts, so it is attempted only with the trigger panel
			// enabled; logStop writes nothing unless a logged start came first.
			if(prefs.getBoolean("runtime.triggerPanel", false)) {
				StringBuffer s = makeCounterTable();
				logStop(s);
			}
		}
	}

	/**
	 * Builds the run-control box and assigns tagTF and runNumberTF. newRun, startRun, endRun and
	 * the scan write to these fields, so this must run before any of them.
	 */
	JPanel makeRunJP() {
		JPanel runJP = new JPanel();
		runJP.setBorder(BorderFactory.createTitledBorder("Run control"));
		runJP.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.VERTICAL;
		c.anchor = GridBagConstraints.CENTER;
		c.insets = new Insets(2,2,2,2);
		c.weightx = 1;
		c.weighty = 1;
		tagTF = makeTF(new DecimalFormat("#"),"tag","0",10,"Tag","Current tag value",false);
		tagTF.setEditable(false);
		runJP.add(tagTF.getParent(),c);
		runJP.add(makeTF("saveFileDestination","/data/",25,"Folder","Folder for saved data and preferences",false).getParent(),c);
		// Shows the stored run number; newRun raises it before each recorded run.
		runNumberTF = makeTF(new DecimalFormat("#"),"runNumber","1",6,"Run","Run number (auto-increment)",false);
		c.gridwidth = GridBagConstraints.REMAINDER;
		runJP.add(runNumberTF.getParent(),c);
		JButton b = new JButton("Start");
		b.addActionListener(this);
		b.setActionCommand("start");
		c.gridwidth = 1;
		runJP.add(b,c);
		b = new JButton("Stop");
		b.addActionListener(this);
		b.setActionCommand("stop");
		c.gridwidth = 1;
		runJP.add(b,c);
		c.gridwidth = 1;
		runJP.add(makeCheckBox("recording","Recording",false,false),c);
		return runJP;
	}

	/**
	 * Sends an entry by running the external elog command with settings from the RICHTB node;
	 * nothing runs unless autolog is true there. level true passes "2" after -n, false passes "1".
	 * The process is started but not waited on, and its output is not read.
	 */
	public void elog(String subject, String text, Boolean level){
		String server = runprefs.get("logging.server", "logbook.example");
		String user = runprefs.get("logging.user", "guest");
		String password = runprefs.get("logging.password", "");
		String logbook = runprefs.get("logging.logbook-name", "RICH+upgrade+testbeam");
		String system = runprefs.get("logging.system-name", "Rich");
		String author = runprefs.get("logging.author", "TBTrigger");
		String p = level?"2":"1";
		String [] logcmd = {"elog","-h", server,"-p","8080","-l",logbook, "-u",user,password, "-x", "-a", "Subject="+subject, "-a", "System="+system, "-a", "Author="+author, "-n", p, text};
		try {
			if(runprefs.getBoolean("autolog", false)) {
				Runtime.getRuntime().exec(logcmd);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The configurator has its own menu bar; the frame is built hidden and the Configurator menu
	 * item shows it.
	 */
	public JFrame makeConfiguratorFrame() {
		JFrame ecFrame = new JFrame("JRichEcConfigurator");
		Container c = ecFrame.getContentPane();
		c.setLayout(new BorderLayout());
		JMenuBar menu = new JMenuBar();
		ecFrame.setJMenuBar(menu);
		c.add(new JRichEcConfigurator(menu),BorderLayout.NORTH);
		ecFrame.pack();
		return ecFrame;
	}

	/**
	 * Replaces the four maps with new ones on each call, so DBs removed from preferences drop out
	 * and iterators over the old maps are unaffected.
	 */
	public void makeMaps() {
		// Map each DB DNA found under RICH/EC to its DB, PC and FE preference nodes and its side
		Preferences ecprefs = Preferences.userRoot().node("RICH/EC");
		prefsDBMap = new HashMap<String,Preferences>();
		prefsPCMap = new HashMap<String,Preferences>();
		prefsFEMap = new HashMap<String,Preferences>();
		dbSideMap = new HashMap<String,Integer>();
		String dbDna;
		try {
			// A DB whose DNA is still the default "---- ----" is skipped. A DNA listed under two
			// ECs keeps the entry of the EC read last. An exception leaves only the DBs read so
			// far in the maps.
			for (String ecName : ecprefs.childrenNames()) {
				// fePrefName names the FE preference set shared by both DBs of this EC. Every DB
				// shares the single RICH/PC node; side is 0 for db0 and 1 for db1.
				String fePrefName = ecprefs.node(ecName).get("preferences", "default");
				dbDna = ecprefs.node(ecName).get("db0.dna", "---- ----");
				if (!dbDna.equals("---- ----")) {
					prefsDBMap.put(dbDna, Preferences.userRoot().node("RICH/DB").node(dbDna));
					prefsPCMap.put(dbDna, Preferences.userRoot().node("RICH/PC"));
					prefsFEMap.put(dbDna, Preferences.userRoot().node("RICH/preferences").node(fePrefName));
					dbSideMap.put(dbDna,0);
				}
				dbDna = ecprefs.node(ecName).get("db1.dna", "---- ----");
				if (!dbDna.equals("---- ----")) {
					prefsDBMap.put(dbDna, Preferences.userRoot().node("RICH/DB").node(dbDna));
					prefsPCMap.put(dbDna, Preferences.userRoot().node("RICH/PC"));
					prefsFEMap.put(dbDna, Preferences.userRoot().node("RICH/preferences").node(fePrefName));
					dbSideMap.put(dbDna,1);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Order matters: the buffer and its byte order are set and the maps built before any message
	 * can go out. The proxy is launched here but gets its setup strings only at the next Start,
	 * Stop or scan.
	 */
	public JRichEcControl(JMenuBar menu) {
		super(Preferences.userNodeForPackage(JRichEcControl.class).node("JRichEcControl"),"runtime.");
		map = new JniMAPMTFEB();
		mar = new JniMAROC3();
		cla = new JniCLARO();
		// Little-endian applies to putShort and putInt when sending and to getInt when reading
		// replies.
		proxyMsg = ByteBuffer.allocate(proxyMsgSize);
		proxyMsg.order(ByteOrder.LITTLE_ENDIAN);
		makeMaps();
		launchProxy();

		// scanThread is created but not started so that the isAlive() checks in the button handlers
		// return false before the first scan.
		scanThread = new ScanThread();

		// trig is made whatever runtime.triggerPanel says, so that enabling the panel later in the
		// session leaves runs working; it is shown only when the setting was on at startup.
		trig = new JRichTBTrigger();
		trig.setVisible(prefs.getBoolean("runtime.triggerPanel", false));

		configuratorFrame = makeConfiguratorFrame();

		// Menu items
		JMenu mainMenu = new JMenu("Main");
		JMenuItem mi = new JMenuItem("Import...");
		mi.addActionListener(importAL);
		mainMenu.add(mi);
		mainMenu.addSeparator();
		mi = new JMenuItem("Configurator");
		mi.addActionListener(configuratorAL);
		mainMenu.add(mi);
		mi = new JMenuItem("Timestamp");
		mi.addActionListener(timestampAL);
		mainMenu.add(mi);
		mi = new JMenuItem("Exit");
		mi.addActionListener(exitAL);
		mainMenu.add(mi);
		menu.add(mainMenu);

		// DAQ expert settings panel
		daqFrame = new JFrame("DAQ expert settings");
		// The expert DAQ panel edits RICH/PC, the node makeMaps gives to every DB.
		daqCP = new GuiDaqControl(Preferences.userRoot().node("RICH/PC"),daqFrame);
		daqFrame.getContentPane().add(daqCP);
		daqFrame.pack();
		JMenu settingsMenu = new JMenu("Settings");
		mi = new JMenuItem("Expert DAQ...");
		mi.addActionListener(expertDAQAL);
		settingsMenu.add(mi);

		// DB pulser settings panel
		dbPulserFrame = new JFrame("DB pulser settings");
		Container c = dbPulserFrame.getContentPane();
		JPanel dp = new JPanel();
		// The pulser values are not read directly in this class; prefs is passed to
		// map.setStateFromPreferences at each configuration.
		dp.add(makeTF(new DecimalFormat("#"),"pulseCount","100",10,"Pulse count","Number of pulses, stored as 4 bytes(!)",true).getParent());
		dp.add(makeTF(new DecimalFormat("#"),"pulseDelay","100",10,"Pulse delay","Delay between pulses",true).getParent());
		c.add(dp);
		dbPulserFrame.pack();
		mi = new JMenuItem("DB pulser...");
		mi.addActionListener(dbPulserAL);
		settingsMenu.add(mi);

		// Threshold/DAC scan panel
		scanFrame = new JFrame("Threshold/DAC scans");
		c = scanFrame.getContentPane();
		JPanel sp = new JPanel();
		sp.add(new ScanControl());
		c.add(sp);
		scanFrame.pack();
		mi = new JMenuItem("Threshold/DAC scan...");
		mi.addActionListener(scanAL);
		settingsMenu.add(mi);

		// FEB type radio button
		JMenu FEBmenu = new JMenu("FEB type");
		// Each item is preselected from the stored type; an unrecognised stored value selects
		// neither.
		boolean FEBisCLARO = prefs.get("runtime.feb-type","CLARO").equals("CLARO");
		JRadioButtonMenuItem rbmi = new JRadioButtonMenuItem("CLARO", FEBisCLARO);
		rbmi.addActionListener(febTypeAL);
		FEBmenu.add(rbmi);
		boolean FEBisMAROC3 = prefs.get("runtime.feb-type","CLARO").equals("MAROC3");
		rbmi = new JRadioButtonMenuItem("MAROC3", FEBisMAROC3);
		rbmi.addActionListener(febTypeAL);
		FEBmenu.add(rbmi);
		settingsMenu.add(FEBmenu);

		// Proxy menu
		JMenu proxyMenu = new JMenu("Proxy");
		mi = new JMenuItem("Proxy path...");
		mi.addActionListener(proxyPathAL);
		proxyMenu.add(mi);
		// PBW Enable decides whether the FIFO path goes into the next setupProxy string.
		JRadioButtonMenuItem abmi = new JRadioButtonMenuItem("PBW Enable", prefs.getBoolean("proxy.pbw.enable", false));
		abmi.setName("proxy.pbw.enable");
		abmi.addActionListener(abstractButtonAL);
		proxyMenu.add(abmi);
		mi = new JMenuItem("PBW FIFO path...");
		mi.addActionListener(pbwFifoPathAL);
		proxyMenu.add(mi);
		settingsMenu.add(proxyMenu);

		// Trigger panel menu
		JMenu trigPanelMenu = new JMenu("Trigger panel");
		// This setting is read at each start, stop and scan, so toggling it changes whether counts
		// are reset and the counter table is logged. The panel's visibility is set only at
		// startup.
		JRadioButtonMenuItem trigPanelCBI = new JRadioButtonMenuItem("Enable",prefs.getBoolean("runtime.triggerPanel", false));
		trigPanelCBI.setName("runtime.triggerPanel");
		trigPanelCBI.addActionListener(abstractButtonAL);
		trigPanelMenu.add(trigPanelCBI);
		settingsMenu.add(trigPanelMenu);
		menu.add(settingsMenu);

		// Main content panel
		setLayout(new GridBagLayout());
		GridBagConstraints c2 = new GridBagConstraints();
		c2.fill = GridBagConstraints.VERTICAL;
		c2.anchor = GridBagConstraints.CENTER;
		c2.insets = new Insets(2,2,2,2);
		c2.weightx = 1;
		c2.weighty = 1;

		c2.fill = GridBagConstraints.BOTH;
		// Latency, trigger delay and strobe length are written into the elog start entry by
		// logStart.
		add(makeTF(new DecimalFormat("#"),"latency","16",10,"Latency","Latency, 1=25ns",false).getParent(),c2);
		add(makeTF(new DecimalFormat("#"),"triggerDelay","16",10,"Trigger delay","Trigger delay, 1=25ns",false).getParent(),c2);
		c2.gridwidth = GridBagConstraints.REMAINDER;
		add(makeTF(new DecimalFormat("#"),"strobeLength","7",10,"Strobe length","Strobe length, 1 to 7",false).getParent(),c2);
		c2.gridwidth = 1;
		c2.gridwidth = GridBagConstraints.REMAINDER;
		add(makeRunJP(),c2);
	}

	/**
	handles the Start and Stop buttons of the run control panel; ignored while a scan is active
	@param e the ActionEvent carrying the "start" or "stop" command
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// Start and Stop share the same refresh: makeMaps rebuilds the DB list and setupProxy
		// resends file names before any run message.
		String act = e.getActionCommand();

		if (scanThread.isAlive()) {
			System.out.println("A scan still appears to be active. No action taken.");
			return;
		}

		if (act.equals("start")) {
			makeMaps();
			savePreferences(prefs, this);
			setupProxy();
			if (prefs.getBoolean("runtime.recording", false)) {
				// A cancelled or empty comment returns after setupProxy was already sent, so no
				// run starts and the run number is unchanged.
				String note = JOptionPane.showInputDialog("Please enter a comment");
				if (note == null || note.equals("")) return;		// returns null if dialog cancelled, eg by 'x'
				startRun(note);
			} else {
				// Without recording no comment is asked for; the boards are still configured, but
				// newRun neither raises nor announces a run number.
				startRun(null);
			}
		}
		else if (act.equals("stop")) {
			makeMaps();
			savePreferences(prefs, this);
			setupProxy();
			// Stop is accepted even when no run was started: endRun reconfigures every DB and
			// sends end-of-run each time.
			endRun();			//			end of run
			if(prefs.getBoolean("runtime.triggerPanel", false)) {
				StringBuffer s = makeCounterTable();
				logStop(s);
			}
		}
	}

	// reads 4-byte replies until one carries the current sequence number
	void readProxyResponse() {
		// An interrupt of the calling thread, such as the scan's Interrupt button, ends a blocked
		// read with ClosedByInterruptException, which closes the channel, and this returns
		// silently; the scan thread then starts a new proxy. Other I/O errors, and the end of the
		// proxy's output, are printed and also return without a matching reply.
		int seq = 0;
		try {
			for(;;) {
				proxyMsg.clear();
				// One reply at a time: a second reply already in the pipe stays there for the next wait.
				proxyMsg.limit(4);
				while(proxyMsg.position() != 4) if (ichannel.read(proxyMsg) < 0) throw new EOFException("end of proxy output");
				proxyMsg.flip();
				// Example: with proxyMsgSeq 7 and replies 5 then 7 waiting, 5 is dropped as the
				// answer to an earlier message and 7 ends the wait; any larger number also ends
				// it.
				seq = proxyMsg.getInt();
				if(seq >= proxyMsgSeq) break;
			}
		} catch(ClosedByInterruptException e) {
		} catch (IOException e) {
			System.out.println("readProxyResponse(): IOException at seq="+proxyMsgSeq);
			System.out.println(e.getMessage());
		}
	}


/* ***************************************************************************

	Proxy message header: length (short), type (short), arg (int), seq (int)

type	arg
	1	number of events	configuration data follows
	2	run number	new run, with reply
	3	-	end of run, with reply
	4	-	proxy setup strings (separated by 00) follow

********************************************************************************** */


	// send 12-byte header
	void		sendHeader(short length, short type, int arg, boolean readReply){
		try{
			// The counter rises before the header is built, so the header and the reply that
			// readProxyResponse waits for share the new value.
			proxyMsgSeq += 1;
			proxyMsg.clear();
			// Layout: length and type as 2-byte shorts, then arg and seq as 4-byte ints, 12 bytes
			// in all. Length is the size of the payload that follows, 0 for run start and end.
			proxyMsg.putShort(length);
			proxyMsg.putShort(type);
			proxyMsg.putInt(arg);
			proxyMsg.putInt(proxyMsgSeq);
			proxyMsg.flip();
			ochannel.write(proxyMsg);
			// Flushing the process stream pushes the bytes to the proxy before any reply is
			// awaited.
			ostream.flush();
			if( readReply ) readProxyResponse();
		} catch(IOException e) {
			System.out.println("sendHeader(): IOException at seq="+proxyMsgSeq);
			System.out.println(e.getMessage());
		}
	}

	/** send configuration for one front end, optionally waiting for a second reply
	It is assumed that the FEC variables are set before this is called!
	@param n number of events to take, or 0 to send the configuration only
	 */
	public void sendConfiguration(String febDna, int n, boolean readReply) {
		// The payload is always bufSendSize bytes and starts zero-filled. The DNA is read as "XXXX
		// XXXX", skipping index 4, and stored low byte first: "12AB 34CD" gives buf[0]=0xCD,
		// buf[1]=0x34, buf[2]=0xAB, buf[3]=0x12. A shorter or non-hex DNA throws an unchecked
		// exception after the header has already gone out.
		byte[] buf = new byte[bufSendSize];
		// Post the message type and number of events
		sendHeader((short)buf.length,(short)1,n,false);

		// DNA of the DB in the first 4 bytes
		buf[3] = (byte)Integer.parseInt(febDna.substring(0, 2), 16);
		buf[2] = (byte)Integer.parseInt(febDna.substring(2, 4), 16);
		buf[1] = (byte)Integer.parseInt(febDna.substring(5, 7), 16);
		buf[0] = (byte)Integer.parseInt(febDna.substring(7, 9), 16);
		map.getRegisterArray(buf, JniMAPMTFEB.registerSize, 4);

		// front end configuration starts at offset 132
		String febType = prefs.get("runtime.feb-type","CLARO");
		if(febType.equals("CLARO")) {
			// CLARO register sets are placed 16 bytes apart and MAROC3 chips 128 bytes apart, both
			// from offset 132; any other feb-type leaves that region zero.
			for(int i=0; i<cla.getNregisters(); ++i)	cla.getRegisterArray(i, buf, JniCLARO.registerSize, 132+16*i);
		} else if(febType.equals("MAROC3")) {
			for(int i=0; i<JniMAROC3.nChips; ++i) mar.getRegisterArray(i, buf, JniMAROC3.registerSize, 132+128*i);
		}

		// put data
		try {
			proxyMsg.clear();
			proxyMsg.put(buf);
			proxyMsg.flip();
			ochannel.write(proxyMsg);
			ostream.flush();

			// Every configuration waits once. With readReply, which the scan passes for its last
			// board together with maxEvents, a second reply with a sequence number at least as
			// large is awaited.
			readProxyResponse();

		} catch(IOException e) {
			System.out.println("sendConfiguration(): IOException at seq="+proxyMsgSeq);
			System.out.println(e.getMessage());
		}

		if (readReply) readProxyResponse();
	}

	public void startRun(String note) {
		// Expects the proxy to have its setup strings already; actionPerformed sends them first.
		int runNumber = newRun();
		logStart("New run started: Run " + runNumber, note);
		if(prefs.getBoolean("runtime.triggerPanel", false)) trig.resetCounts();

		Iterator<String> itr = prefsDBMap.keySet().iterator();
		while (itr.hasNext()) { // 1 iteration is 1 DB
			String dna = itr.next();
			map.setStateFromPreferences(prefsDBMap.get(dna), prefsPCMap.get(dna), prefs);
			map.setDaqReset(false); // take DAQ out of reset
			map.setDummyIngressReset(prefs.getBoolean("runtime.dummy-ingress-reset",true));
			map.setGate(true);
			map.setTag(0);
			map.setMepTfcControl(false);
			map.setMepFixedDestination(true);
			map.setTfcDecoderEnable(true);
			map.setGbePollEnable(true);
			map.setEventLimit(-1);

			String febType = prefs.get("runtime.feb-type","CLARO");
			if(febType.equals("CLARO")) {
				cla.setStateFromPreferences(prefsFEMap.get(dna), dbSideMap.get(dna).intValue());
			} else if(febType.equals("MAROC3")) {
				mar.setStateFromPreferences(prefsFEMap.get(dna), dbSideMap.get(dna).intValue());
			}
			// Every DB is sent with n = 0, so no board waits for a second reply; tag 0 is shown
			// once all are sent.
			sendConfiguration(dna, 0, false);
		}
		tagTF.setText("0");
	}

	/**	sends the start-of-run entry to the elog when recording
	 */
	public void logStart(String title, String note) {
		// Returns before logEnd is set when not recording, so a later logStop also writes nothing.
		if (!prefs.getBoolean("runtime.recording", false)) return;
		int latency = prefs.getInt("runtime.latency", 16);
		int triggerDelay = prefs.getInt("runtime.triggerDelay", 16);
		int strobeLength = prefs.getInt("runtime.strobeLength", 7);
		String triggerSource = runprefs.get("RunControl.trigsource", "unknown");
		// Example: note "beam on", trigger "ext" and the defaults give "beam on", a line break,
		// then "trigger=ext; latency=16; triggerDelay=16; strobeLength=7"; a null note puts "New
		// run" on the first line.
		String entry;
		if (note == null)
			entry = String.format("New run%ntrigger=%1$s; latency=%2$d; triggerDelay=%3$d; strobeLength=%4$d",
							triggerSource, latency, triggerDelay, strobeLength);
		else
			entry = String.format("%1$s%ntrigger=%2$s; latency=%3$d; triggerDelay=%4$d; strobeLength=%5$d", note,
							triggerSource, latency, triggerDelay, strobeLength);
		elog(title, entry, false);
		logEnd = true;
	}

	public StringBuffer makeCounterTable() {
		// A counter without a stored label appears as "Counter A".
		StringBuffer b = new StringBuffer("<table><tr><th>Counter</th><th>Count</th></tr>");
		// Six trigger counters are listed. Callers invoke this only when runtime.triggerPanel is
		// set, since the counts come from the trigger unit.
		for(int i=0; i<JRichTBTrigger.nCounters; ++i) {
			int count = trig.getCount(i);
			String name = countprefs.get("counter"+i+"_label","Counter A");
			b.append("<tr><td>"+name+"</td><td>"+count+"</td></tr>");
		}
		b.append("</table>");
		return b;
	}

	public void logStop(StringBuffer table) {
		// logEnd pairs each logged start with one stop entry; a second Stop, or a Stop after an
		// unrecorded start, writes nothing.
		if (!logEnd) return;
		logEnd = false;
		elog("End of run counters",table.toString(),true);
	}

	/**
sends the source MAC, source IP and output file name of each DB, and the optional PBW FIFO path, to the proxy
	 */
	public void setupProxy() {
		Vector<String> fileNames = new Vector<String>();
		Vector<String> macaddrs = new Vector<String>();
		Vector<String> ipaddrs = new Vector<String>();
		String saveFileDestination = prefs.get("runtime.saveFileDestination", "/data/");
		Iterator<String> itr = prefsDBMap.keySet().iterator();
		while (itr.hasNext()) {
			String dna = itr.next();
			Preferences pdb = prefsDBMap.get(dna);
			Preferences ppc = prefsPCMap.get(dna);
			// Example: DNA "12AB 34CD" with the default folder gives
			// "/data/feb-12AB34CD-%06d.mdf"; the %06d stays as literal text in what is sent.
			String dnaDigits = dna.replaceAll("\\s+", "");
			fileNames.add(saveFileDestination + "feb-" + dnaDigits + "-%06d.mdf");
			String macAddr = "";
			// MAC bytes are read from net.mac.5 down to net.mac.0 and joined with colons, a
			// missing one as "00"; the IP is read from net.ip.3 down to net.ip.0 and joined with
			// dots, a missing part as "0".
			for (int i=5; i >= 0; --i) {
				macAddr += pdb.get("net.mac."+i, "00");
				if(i!=0) macAddr += ":";
			}
			macaddrs.add(macAddr);
			String ipAddr = "";
			for (int i=3; i >= 0; --i) {
				ipAddr += pdb.get("net.ip."+i, "0");
				if(i!=0) ipAddr += ".";
			}
			ipaddrs.add(ipAddr);
		}
		// check:
		if (macaddrs.size() != fileNames.size() || ipaddrs.size() != fileNames.size())
				System.out.println("Don't have equal number of filenames, source ip's and source mac addresses");
		// now assemble string to goto proxy program
		StringBuilder s = new StringBuilder();
		// Per DB: MAC, IP and file name, each ended by a zero char; then "--", the FIFO path if
		// PBW is enabled, and a closing "--", each also zero-ended. With no DBs only the markers
		// are sent.
		for (int i = 0; i < fileNames.size(); i++) {
			s.append(macaddrs.get(i));
			s.append('\0');
			s.append(ipaddrs.get(i));
			s.append('\0');
			s.append(fileNames.get(i));
			s.append('\0');
		}
		s.append("--");
		s.append('\0');
		if(prefs.getBoolean("proxy.pbw.enable", false)) {
			s.append(prefs.get("proxy.pbw.fifo", "/dev/shm/pbwrly"));
			s.append('\0');
		}
		s.append("--");
		s.append('\0');
		// The header length is the string's char count as a short; if the bytes exceed
		// proxyMsgSize, put throws BufferOverflowException, which is not caught here.
		sendHeader((short)s.length(),(short)4,0,false);
		try {
			proxyMsg.clear();
			proxyMsg.put(s.toString().getBytes());
			proxyMsg.flip();
			ochannel.write(proxyMsg);
			ostream.flush();
			// The reply is awaited before any run message, since Start, Stop and the scan all call
			// setupProxy first.
			readProxyResponse();
		} catch(IOException e) {
			System.out.println("setupProxy(): IOException at seq="+proxyMsgSeq);
			System.out.println(e.getMessage());
		}
	}

	public void launchProxy() {
		// The default here is the bare name "feb-proxy". The program is started through
		// startProxy.sh with the proxy path and the protocol option as arguments.
		String proxy = prefs.get("proxy.path", "feb-proxy");
		String [] proxyCmd = {"startProxy.sh", proxy, "--protocol", "0xf4"};
		Process p;
		try {
			p = Runtime.getRuntime().exec(proxyCmd);
			// If exec fails, the stack trace is printed and the stream and channel fields keep
			// their earlier values.
			ostream = p.getOutputStream();
			ochannel =  Channels.newChannel(p.getOutputStream());
			ichannel =  Channels.newChannel(p.getInputStream());
		} catch (IOException e) {
			e.printStackTrace();
		} // runs proxy in new process
	}

	public void exportPreferences() {
		// newRun calls this after checking recording. Example: folder "/data/" and run 42 give
		// /data/prefs_000042.xml, /data/FEprefs_000042.xml and /data/DBprefs_000042.xml. The
		// folder is joined without a separator, so it needs its trailing slash. Each export has
		// its own try, so one failure does not stop the others.
		if (!prefs.getBoolean("runtime.recording", true)) return;
		String saveFileDestination = prefs.get("runtime.saveFileDestination", "/data/");
		int runNumber = prefs.getInt("runtime.runNumber", 1);
		try {
			File file = new File(String.format("%1$sprefs_%2$06d.xml", saveFileDestination, runNumber));
			FileOutputStream fo = new FileOutputStream(file);
			// exportSubtree writes this panel's node and all of its children.
			prefs.exportSubtree(fo);
			fo.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}						// my prefs
		try {
			File file = new File(String.format("%1$sFEprefs_%2$06d.xml", saveFileDestination, runNumber));
			FileOutputStream fo = new FileOutputStream(file);
			// One document holding every FE preference set, among them those of the EC list.
			Preferences.userRoot().node("RICH/preferences").exportSubtree(fo);
			fo.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}						// FE prefs
		try {
			File file = new File(String.format("%1$sDBprefs_%2$06d.xml", saveFileDestination, runNumber));
			FileOutputStream fo = new FileOutputStream(file);
			// One document holding every DB node, among them those of the EC list.
			Preferences.userRoot().node("RICH/DB").exportSubtree(fo);
			fo.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}						// DB prefs
	}

	public int newRun() {
		// Example: a stored 41 with recording on becomes 42 and is saved and shown; preferences
		// are exported under 42, then a run-start header with arg 42 waits for its reply. A stored
		// 0 or negative value is sent unchanged. With recording off the stored number is returned
		// and nothing is sent.
		int runNumber = prefs.getInt("runtime.runNumber", 1);
		if (!prefs.getBoolean("runtime.recording", false)) return runNumber;
		if (runNumber > 0) runNumber++;
		prefs.putInt("runtime.runNumber", runNumber);
		runNumberTF.setText(String.format("%1$d",runNumber));
		tagTF.setBackground(Color.green);
		exportPreferences();
		sendHeader((short)0,(short)2,runNumber,true);
		return runNumber;
	}

	public void endRun() {
		// Each DB is sent with n = 0 after setDaqReset(true) and with setGate, setTfcDecoderEnable
		// and setGbePollEnable false; only after all of them does the end-of-run header go out,
		// and its reply is awaited.
		Iterator<String> itr = prefsDBMap.keySet().iterator();
		while (itr.hasNext()) {
			String dna = itr.next();
			map.setStateFromPreferences(prefsDBMap.get(dna), prefsPCMap.get(dna), prefs);
			map.setDaqReset(true);
			map.setGate(false);
			map.setTag(0);
			map.setMepTfcControl(false);
			map.setMepFixedDestination(true);
			map.setTfcDecoderEnable(false);
			map.setGbePollEnable(false);
			String febType = prefs.get("runtime.feb-type","CLARO");
			if(febType.equals("CLARO")) {
				cla.setStateFromPreferences(prefsFEMap.get(dna), dbSideMap.get(dna).intValue());
			} else if(febType.equals("MAROC3")) {
				mar.setStateFromPreferences(prefsFEMap.get(dna), dbSideMap.get(dna).intValue());
			}
			sendConfiguration(dna, 0, false);
		}
		sendHeader((short)0,(short)3,0,true);
		// Gray marks the run as ended; newRun sets green.
		tagTF.setBackground(Color.gray);
	}

	public static void main(String s[]) {
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			System.err.println("Warning: "+e.getMessage());
		}


		// Determine which Look&Feel to use based upon the OS
		String lnfClassname = UIManager.getSystemLookAndFeelClassName();
		// set look&feel
		try {
			UIManager.setLookAndFeel(lnfClassname);
		} catch (UnsupportedLookAndFeelException ex) {
			System.err.println("Warning: UnsupportedLookAndFeel: "+lnfClassname);
		} catch (Exception e) {
			System.err.println("Error loading " + lnfClassname+": "+e);
		}

		JFrame frame = new JFrame("JRichEcControl");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		Container content = frame.getContentPane();
		content.setLayout(new BorderLayout());
		JMenuBar jmb = new JMenuBar();
		frame.setJMenuBar(jmb);
		JRichEcControl p = new JRichEcControl(jmb);
		content.add(p,BorderLayout.NORTH);
		// The title shows the FEB type stored at startup and is not updated when the menu choice
		// changes.
		frame.setTitle("JRichEcControl - "+Preferences.userNodeForPackage(JRichEcControl.class).node("JRichEcControl").get("runtime.feb-type","CLARO"));
		frame.pack();
		frame.setVisible(true);
	}

}
