/*
 * Builds a Swing panel that turns front-end preference sets, stored with java.util.prefs, into one
 * binary file of CLARO SPI images. makeMaps walks the EC nodes under RICH/EC and maps each DB DNA
 * string to a preference set under RICH/preferences and to a side, 0 or 1. convert rebuilds those
 * maps, loads each entry into a JniCLARO object, and copies its register arrays into a padded
 * 1024-byte image. It then writes all images to the file named by the inherited prefs field. The
 * Main menu imports preference XML, exports the RICH/preferences subtree, opens the configurator
 * frame or exits.
 */
package cbsw.lhcb;

import cbsw.gui.GuiJPanel;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.InvalidPreferencesFormatException;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.filechooser.FileNameExtensionFilter;

public class JRichXmlToCLARO extends GuiJPanel implements ActionListener
{
	/**
	 * Bytes of register data per DB image; all registers copied by convert must fit in this array.
	 */
	static final int bufSendSize = 388;
	/**
	 * Length of each image written out, so every DB takes exactly this many bytes in the output
	 * file.
	 */
	static final int claroSpiSize = 1024;
	ByteBuffer claroSpi;
	int claroSpiSeq = 0;

	JniCLARO cla;

	/**
	 * Both maps share the same keys, the DNA strings; a DNA value met twice keeps only the last
	 * EC's entry.
	 */
	Map<String, Integer> dbSideMap;
	Map<String, Preferences> prefsFEMap;

    JFrame configuratorFrame;
    
	ActionListener exitAL = new ActionListener()
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			System.exit(0);
		}
	};

	ActionListener configuratorAL = new ActionListener()
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			configuratorFrame.setVisible(true);
		}
	};
	
    /**
     * Stores the source button's selected state under its component name, so the button needs a
     * name set.
     */
    ActionListener abstractButtonAL = new ActionListener()
    {
        @Override
        public void actionPerformed(ActionEvent ae)
        {
            AbstractButton ab = (AbstractButton) ae.getSource();
            prefs.putBoolean(ab.getName(), ab.isSelected());
        }
    };
    
    /**
     * Merges the chosen XML document into the preferences store; errors are only printed. The EC
     * maps pick up the change at the next convert.
     */
    ActionListener importAL = new ActionListener()
    {
        @Override
        public void actionPerformed(ActionEvent ae)
        {
            JFileChooser fc = new JFileChooser();
            fc.setFileFilter(new FileNameExtensionFilter("Preferences (XML)", "xml"));
            if (fc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION)
            {
                try (FileInputStream in = new FileInputStream(fc.getSelectedFile()))
                {
                    Preferences.importPreferences(in);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                catch (InvalidPreferencesFormatException e)
                {
                    e.printStackTrace();
                }
            }
        }
    };
	
    /**
     * The frame is packed but left hidden; configuratorAL shows this one instance, so it keeps its
     * state between openings.
     */
    public JFrame makeConfiguratorFrame()
    {
        JFrame frame = new JFrame("JRichEcConfigurator");
        Container contentPane = frame.getContentPane();
        contentPane.setLayout(new BorderLayout());
        JMenuBar menuBar = new JMenuBar();
        frame.setJMenuBar(menuBar);
        JRichEcConfigurator panel = new JRichEcConfigurator(menuBar);
        contentPane.add(panel, BorderLayout.NORTH);
        frame.pack();
        
        return frame;
    }

    /**
     * An EC node without a "preferences" key uses the set named "default". A DNA left at the
     * placeholder "---- ----" means no DB on that side and is skipped. Any exception stops the
     * walk silently, leaving the maps holding only the ECs read so far. Example: EC "a" with
     * preferences=setA and only db1.dna=X gives prefsFEMap {X: RICH/preferences/setA} and
     * dbSideMap {X: 1}.
     */
    public void makeMaps()
    {
    	Preferences ecprefs = Preferences.userRoot().node("RICH/EC");
    	
    	prefsFEMap = new HashMap<String, Preferences>();
    	dbSideMap = new HashMap<String, Integer>();
    	
		try
		{
	    	for (String ecName : ecprefs.childrenNames())
	    	{
	    		String prefName = ecprefs.node(ecName).get("preferences", "default");
	    		String key = ecprefs.node(ecName).get("db0.dna", "---- ----");
	    		
	    		if (!key.equals("---- ----"))
	    		{
	    			// Preferences.node creates a missing node, so an unknown set name gives an
	    			// empty node rather than an error.
	    			prefsFEMap.put(key, Preferences.userRoot().node("RICH/preferences").node(prefName));
	    			dbSideMap.put(key, 0);
	    		}

	    		key = ecprefs.node(ecName).get("db1.dna", "---- ----");
	    		
	    		if (!key.equals("---- ----"))
	    		{
	    			prefsFEMap.put(key, Preferences.userRoot().node("RICH/preferences").node(prefName));
	    			dbSideMap.put(key, 1);
	    		}
	    	}
		}
		catch (Exception e)
		{
		}
    }
    
	public JRichXmlToCLARO(JMenuBar menuBar)
	{
		// The node given here is the one main reads the title from.
		super(Preferences.userNodeForPackage(JRichXmlToCLARO.class).node("JRichXmlToCLARO"), "runtime.");

		cla = new JniCLARO();
		claroSpi = ByteBuffer.allocate(claroSpiSize);
		claroSpi.order(ByteOrder.LITTLE_ENDIAN);

		// convert() builds the maps again, so that EC nodes added or imported later are seen.
		makeMaps();
		// The configurator frame is built once here, before the menu that shows it.
		configuratorFrame = makeConfiguratorFrame();
		
        // Main menu
        JMenu menu = new JMenu("Main");

        JMenuItem item = new JMenuItem("Import...");
        item.addActionListener(importAL);
        menu.add(item);
        
        menu.addSeparator();

        item = new JMenuItem("Export FE preferences");
        item.setActionCommand("export");
        item.addActionListener(this);
        menu.add(item);

        item = new JMenuItem("Configurator");
        item.addActionListener(configuratorAL);
        menu.add(item);

        item = new JMenuItem("Exit");
        item.addActionListener(exitAL);
        menu.add(item);
        
        menuBar.add(menu);
        
        
		setLayout(new GridBagLayout());

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.VERTICAL;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.insets = new Insets(2, 2, 2, 2);

		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.fill = GridBagConstraints.BOTH;
		JButton button = new JButton("Convert");
		button.setActionCommand("convert");
		button.addActionListener(this);
		add(button, gbc);
	}

	/**
	 * The command "convert" comes from the button and "export" from the menu item.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		if (e.getActionCommand().equals("convert"))
		{
			convert();
		}
		else if (e.getActionCommand().equals("export"))
		{
			exportPreferences();
		}
	}

	public void convert()
	{
		byte inputData[] = new byte[bufSendSize];
		ByteArrayOutputStream images = new ByteArrayOutputStream();
		makeMaps();
		
		for (String key : prefsFEMap.keySet())
		{
			System.out.println("key=" + key);
			
			// The side from dbSideMap tells JniCLARO which DB half of the EC's preference set to
			// load.
			cla.setStateFromPreferences(prefsFEMap.get(key), dbSideMap.get(key));
			
			for (int i = 0; i < cla.getNregisters(); ++i)
			{
				// Register i lands at offset i * registerSize, so register 2 starts at 2 *
				// registerSize.
				cla.getRegisterArray(i, inputData, JniCLARO.registerSize, i * JniCLARO.registerSize);
			}
			
			// Each key clears and refills the same buffer, and its 1024 bytes are kept in images,
			// one image per DB in the map's order (unspecified; the keys are printed above).
			claroSpi.clear();
			claroSpi.put(inputData);
			claroSpi.flip();
			images.write(claroSpi.array(), 0, claroSpiSize);
		}
		
		System.out.println("Writing output data...");

		try
		{
			// A relative default name means claro.spi is created in the working directory.
			FileOutputStream outStream = new FileOutputStream(prefs.get("claro-output-file", "claro.spi"));

			// Each image holds all 1024 bytes, ignoring the limit set by flip(). Bytes 388..1023
			// stay zero, and with an empty map the file is empty.
			outStream.write(images.toByteArray());
			
			outStream.close();
		}
		catch (IOException e)
		{
			System.out.println("convert(): IOException at seq=" + claroSpiSeq);
			System.out.println(e.getMessage());
		}
	}

	public void exportPreferences()
	{
		try
		{
			// The folder is joined to the file name with no separator added, so it must end in
			// one: "/data/" gives "/data/FEprefs.xml".
			String filePath = prefs.get("output-file-folder", "/data/");
			
			File prefsFile = new File(String.format("%1$sFEprefs.xml", filePath));
			FileOutputStream prefsOutStream = new FileOutputStream(prefsFile);

			// One document holding every FE preference set, among them those of the EC list.
			Preferences.userRoot().node("RICH/preferences").exportSubtree(prefsOutStream);
			prefsOutStream.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (BackingStoreException e)
		{
			e.printStackTrace();
		}
	}
	
	public static void main(String[] args)
	{
		try
		{
			// Wait one second before building the GUI
			Thread.sleep(1000);
		}
		catch (InterruptedException e)
		{
			System.err.println("Warning: " + e.getMessage());
		}

		// Use the system look and feel
		String name = UIManager.getSystemLookAndFeelClassName();

		try
		{
			UIManager.setLookAndFeel(name);
		}
		catch (UnsupportedLookAndFeelException e)
		{
			// Just don't set it ...
			System.err.println("Warning: UnsupportedLookAndFeel: " + name);
		}
		catch (Exception e)
		{
			System.err.println("Error loading " + name + ": " + e);
		}

		// Build the GUI
		final JFrame f = new JFrame("JRichXmlToCLARO");
		// Closing the main window ends the process, just as the Exit item does.
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		Container pane = f.getContentPane();
		pane.setLayout(new BorderLayout());
		JMenuBar menuBar = new JMenuBar();

		f.setJMenuBar(menuBar);
		
		final JRichXmlToCLARO p = new JRichXmlToCLARO(menuBar);
		pane.add(p, BorderLayout.NORTH);
		// The suffix comes from the key "runtime.feb-type" in the panel's own node, falling back
		// to "CLARO".
		f.setTitle("JRichXmlToCLARO - " + Preferences.userNodeForPackage(JRichXmlToCLARO.class).node("JRichXmlToCLARO").get("runtime.feb-type", "CLARO"));
		f.pack();
		f.setVisible(true);
	}
}
