/*
 * Swing window that turns one stored recovery profile (a CSV file) into recovery output files.
 * Choosing a profile directory lists its non-empty .csv files, parses each header into a table row
 * and drops files that fail to parse. Selecting a row sets the shared m_RecoveryProfileHeader, and
 * checkValidity enables Start only once that header and an output directory are both present.
 * Start checks for existing scripts, then generateVolumeRecovery writes three files and creates
 * m_ConfigRecovery, which generateMappingRecovery needs for the fourth file, so their order is
 * fixed. Every failure in that chain ends in a single error dialog.
 */
package ui;

import engine.ConfigRecovery;
import engine.ConfigurationParser;
import engine.CsvParser;
import engine.Resource;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.AbstractTableModel;
import javax.swing.text.html.HTMLEditorKit;

@SuppressWarnings("serial")
public class RecoveryUIFrame extends JFrame implements ActionListener, ListSelectionListener
{
	
	/**
	 * Read once when the class loads and shown in every dialog and window title.
	 */
	private static final String TOOL_VERSION = VersionStamp.getVersion();
	/**
	 * Classpath resource path of the help page, passed to HelpViewer.setTopic.
	 */
	private static final String HELP_RESOURCE = Resource.getString("HELP_RESOURCE");
	
	RecoveryUIFrame m_UI;
	
	JTextPane	m_ExplanationPane = new JTextPane();
	JTable		m_ArrayTable= new JTable();
	
	JLabel m_ProfileInputLabel = new JLabel("Recovery profile location:");
	JLabel m_TableLabel = new JLabel("Select storage array:");
	JLabel m_OutputLocationLabel = new JLabel("Recovery file location:");
	JLabel m_SaveConfigInputLabel = new JLabel("Configuration file location (if known):");
	
	JTextField m_RecovProfileText = new JTextField();
	JTextField	m_SAConfigText = new JTextField();
	JTextField	m_OutputText = new JTextField();
	
	JButton m_RecoveryDirButton = new JButton("Browse...");
	JButton m_ConfigDataButton = new JButton("Browse...");
	JButton m_SaveAsButton = new JButton("Browse...");
	JButton m_StartButton = new JButton("Start");
	JButton m_CloseButton = new JButton("Close");
	JButton m_HelpButton = new JButton("Help");
	JButton m_RefreshButton = new JButton("Refresh");
	
	JPanel	m_RecoveryProfilePanel = new JPanel();
	JPanel	m_ConfigurationPanel = new JPanel();
	JPanel	m_OutputLocationPanel = new JPanel();
	JPanel	m_ButtonPanel = new JPanel();
	
	/**
	 * One chooser is shared by all three Browse actions. Each action resets the selection mode,
	 * dialog type and filters before showing it, because settings from the previous use stay on
	 * the chooser.
	 */
	JFileChooser m_FileChooser = new JFileChooser();
	private ConfigFileFilter m_ConfigFileFilter = new ConfigFileFilter();
	private ArrayTableModel m_ArrayTableModel = new ArrayTableModel();
	
	/**
	 * Header of the selected table row, or null when no row is selected. Start stays disabled
	 * while this is null, so the generate and file-name methods can rely on it.
	 */
	private CSVHeaderData m_RecoveryProfileHeader = null;
	/**
	 * Built by generateVolumeRecovery and then read by generateMappingRecovery, which must run
	 * after it.
	 */
	private ConfigRecovery m_ConfigRecovery = null;
	/**
	 * Last absolute path approved in either open dialog. validatePath falls back to it when the
	 * typed path is not a directory.
	 */
	private String m_DefaultPath = "";
	
	private HelpViewer m_HelpViewer;

	/**
	 * The frame is built on the event dispatch thread. initHelp runs before initUI so the help
	 * dialog exists before any button can be pressed, and closing the window ends the JVM.
	 */
	public static void main(String[] a_Args) 
	{
		
		SwingUtilities.invokeLater(new Runnable() 
		{
			public void run() 
			{
				RecoveryUIFrame recoveryTool = new RecoveryUIFrame();
				recoveryTool.initHelp();
				recoveryTool.initUI();
				recoveryTool.addWindowListener(new WindowAdapter()
				{
					public void windowClosing(WindowEvent a_Event)
					{
						System.exit(0);
					}
				}
				);
				
				recoveryTool.setSize(new Dimension(600, 600));
				recoveryTool.setLocationRelativeTo(null);
				recoveryTool.setVisible(true);
			}
		});
	} 

	/**
	 * Dispatches on the identity of the source. All seven buttons register this frame as listener
	 * in initUI.
	 */
	public void actionPerformed(ActionEvent a_Event)
	{
		Object source = a_Event.getSource();
		
		if (source == m_CloseButton)
		{
			close();
		}
		else if (source == m_StartButton)
		{
			start();
		}
		else if (source == m_SaveAsButton)
		{
			selectOutputLocation();
		}
		else if (source == m_RecoveryDirButton)
		{
			selectRecoveryDir();
		}
		else if (source == m_ConfigDataButton)
		{
			selectConfigFile();
		}
		else if (source == m_HelpButton)
		{
			displayHelp();
		}
		else if (source == m_RefreshButton)
		{
			refresh();
		}
	}

	/**
	 * The page is reloaded only when the topic differs, so repeated Help clicks reuse the loaded
	 * page. If loading throws, the stack trace is printed and the dialog is not shown.
	 */
	private void displayHelp()
	{
		try {
			
			if ( !m_HelpViewer.getTopic( ).equals( HELP_RESOURCE ) ) {
				m_HelpViewer.setTopic( HELP_RESOURCE );
			}
			
			m_HelpViewer.setVisible( true );
			
		} catch (IOException e) {
			
			e.printStackTrace( );
			
		}
		
	}

	/**
	 * Clearing the selection first lets valueChanged drop the old header before the rows it came
	 * from are replaced. The configuration field is emptied because it belonged to the previous
	 * selection.
	 */
	private void refresh()
	{
		m_ArrayTable.clearSelection();
		m_ArrayTableModel.setData(recurseDir(m_RecovProfileText.getText()));
		checkValidity();
		m_SAConfigText.setText("");
	}

	private void close()
	{
		System.exit(0);
	}
	
	/**
	 * Only the volume and mapping scripts are checked; the two CSV outputs are overwritten without
	 * asking. Declining throws, so start's catch shows an error dialog and nothing is written.
	 */
	private void checkForOutputFiles() throws IOException
	{
		File volumeRecoveryScriptFile = getVolumeRecoveryScriptFile();
		File mappingRecoveryScriptFile = getMappingRecoveryScriptFile();
		String storageArrayName = m_RecoveryProfileHeader.getStorageArrayName();
		
		if(volumeRecoveryScriptFile.exists() || mappingRecoveryScriptFile.exists())
		{
			if(JOptionPane.showConfirmDialog(this, 
					"<html>Recovery files for (" + storageArrayName + ") already exist.<P><P>Do you want to overwrite them?</html>", 
					"Configuration Recovery Tool - Version " + TOOL_VERSION, 
					JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION)
			{
				throw new IOException("User did not want to overwrite existing files at " + getOutputDir().getAbsolutePath());
			}
		}
	}
	
	/**
	 * A firmware string starting with "07", for example "07.84.00", sets the flag. A null, empty
	 * or "08..." string leaves it false. The three files are written in order, so a failure stops
	 * the later writes.
	 */
	private void generateVolumeRecovery() throws Exception
	{
		String fwString = m_RecoveryProfileHeader.getControllerFWVersion();
		int fileVersion = m_RecoveryProfileHeader.getFileVersion();
		boolean isFW07 = false;
		
		if(fwString != null && fwString.length() > 0 && fwString.startsWith("07"))
		{
			isFW07 = true;
		}
		
		// A fresh instance per run, so nothing carries over from an earlier Start.
		m_ConfigRecovery = new ConfigRecovery(isFW07, fileVersion);
		
		//Generate Volume Data
		String script = m_ConfigRecovery.processRecoveryFile(m_RecoveryProfileHeader.getFile());
		File volumeRecoveryScriptFile = getVolumeRecoveryScriptFile();
		BufferedWriter bodyWriter;
		bodyWriter = new BufferedWriter(new FileWriter(volumeRecoveryScriptFile));
		bodyWriter.write(script);
		bodyWriter.close();
		
		//Generate Volume Node CSV
		File volumesCsvFile = getVolumesCsvFile();
		bodyWriter = new BufferedWriter(new FileWriter(volumesCsvFile));
		bodyWriter.write(m_ConfigRecovery.getVolumeCsv());
		bodyWriter.close();
		
		//Generate Drive CSV
		File drivesCsvFile = getDrivesCsvFile();
		bodyWriter = new BufferedWriter(new FileWriter(drivesCsvFile));
		bodyWriter.write(m_ConfigRecovery.getDriveCsv());
		bodyWriter.close();
	}
	
	/**
	 * Requires m_ConfigRecovery from generateVolumeRecovery. Which script is built depends on
	 * whether the configuration field holds any text.
	 */
	private void generateMappingRecovery() throws Exception
	{
		BufferedWriter bodyWriter;
		File mappingRecoveryScriptFile = getMappingRecoveryScriptFile();
		// The mapping file is opened, and so truncated, only once the script is built. A failure
		// in the configuration parser leaves no file open and any earlier file as it was.
		String script;
		
		// A non-empty path is parsed together with the volume data; an empty field falls back to
		// default mapping commands.
		if(m_SAConfigText.getText().length() > 0)
		{
			ConfigurationParser configParser = new ConfigurationParser();
			script = configParser.processConfigurationFile(new File(m_SAConfigText.getText()), m_ConfigRecovery);
		}
		else
		{
			script = m_ConfigRecovery.generateDefaultMappingCLICommands();
		}
		
		bodyWriter = new BufferedWriter(new FileWriter(mappingRecoveryScriptFile));
		bodyWriter.write(script);
		bodyWriter.close();
	}
	
	/**
	 * The field is not editable, so its text only comes from the output chooser.
	 */
	private File getOutputDir()
	{
		return new File(m_OutputText.getText());
	}
	
	/**
	 * Each output name is the array name plus a resource suffix, placed in the output directory.
	 * For an array named "ArrayA" this gives "ArrayA" followed by the VOLUME_SCRIPT_FILENAME
	 * suffix.
	 */
	private File getVolumeRecoveryScriptFile()
	{
		String storageArrayName = m_RecoveryProfileHeader.getStorageArrayName();
		return new File(getOutputDir(), storageArrayName + Resource.getString("VOLUME_SCRIPT_FILENAME"));
	}
	
	private File getVolumesCsvFile()
	{
		String storageArrayName = m_RecoveryProfileHeader.getStorageArrayName();
		return new File(getOutputDir(), storageArrayName + Resource.getString("VOLUME_WWN_FILENAME"));
	}
	
	private File getDrivesCsvFile()
	{
		String storageArrayName = m_RecoveryProfileHeader.getStorageArrayName();
		return new File(getOutputDir(), storageArrayName + Resource.getString("DRIVE_FILENAME"));
	}
	
	private File getMappingRecoveryScriptFile()
	{
		String storageArrayName = m_RecoveryProfileHeader.getStorageArrayName();
		return new File(getOutputDir(), storageArrayName + Resource.getString("MAPPING_SCRIPT_FILENAME"));
	}

	private void displayComplete()
	{
		JOptionPane.showMessageDialog(this, 
				new StringBuilder().append("<html>The recovery files have been successfullly created and saved to ")
				.append(getOutputDir().getAbsolutePath())
				.append(".<P><P>Refer to the Readme file for more information on ")
				.append("completing the recovery process.</html>").toString(), 
				"Configuration Recovery Tool - Version " + TOOL_VERSION, 
				JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Runs the steps in the order that the shared state needs. The first exception skips the
	 * remaining steps and the completion message.
	 */
	private void start()
	{
		try
		{
			checkForOutputFiles();
			generateVolumeRecovery();
			generateMappingRecovery();
			displayComplete();
		}
		catch(Exception e)
		{
			handleException(e);
		}
	}

	/**
	 * A null exception message is appended as the text "null". The full trace goes only to the
	 * console.
	 */
	private void handleException(Exception e)
	{
		StringBuilder builder = new StringBuilder();
		builder.append("<html>An error occurred generating the recovery data: <P><P>");
		builder.append(e.getMessage()).append("<P><P>See console for stack trace.</html>");
		e.printStackTrace();
		JOptionPane.showMessageDialog(this, 
				builder.toString(), 
				"Configuration Recovery Tool - Version " + TOOL_VERSION, 
				JOptionPane.ERROR_MESSAGE);
	}
	
	/**
	 * Unlike the two open dialogs, no starting directory is set here, so the chooser opens
	 * wherever it was last left.
	 */
	private void selectOutputLocation()
	{
		m_FileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		m_FileChooser.setDialogType(JFileChooser.SAVE_DIALOG);
		m_FileChooser.resetChoosableFileFilters();
		m_FileChooser.setDialogTitle("Configuration Recovery Tool");
		
		if(m_FileChooser.showDialog(this, "OK") == JFileChooser.APPROVE_OPTION)
		{
			m_OutputText.setText(m_FileChooser.getSelectedFile().getAbsolutePath());
			checkValidity();
		}
		
		return;
	}

	/**
	 * Opens in the typed directory, or else in the remembered path. Approving reloads the table,
	 * which replaces all rows, and re-evaluates the buttons.
	 */
	private void selectRecoveryDir()
	{
		String path;
		m_FileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		m_FileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
		m_FileChooser.resetChoosableFileFilters();
		m_FileChooser.setDialogTitle("Configuration Recovery Tool");
		
		if((path = validatePath(m_RecovProfileText.getText())) != null)
			m_FileChooser.setCurrentDirectory(new File(path));
		
		if(m_FileChooser.showDialog(this, "OK") == JFileChooser.APPROVE_OPTION)
		{
			m_RecovProfileText.setText(m_FileChooser.getSelectedFile().getAbsolutePath());
			m_ArrayTableModel.setData(recurseDir(m_RecovProfileText.getText()));
			checkValidity();
			
			m_DefaultPath = m_FileChooser.getSelectedFile().getAbsolutePath();
		}
	}
	
	/**
	 * The .cfg filter is both added and selected, so it is active when the dialog opens.
	 * Directories still pass it so the user can navigate.
	 */
	private void selectConfigFile()
	{
		String path;
		m_FileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		m_FileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
		m_FileChooser.resetChoosableFileFilters();
		m_FileChooser.addChoosableFileFilter(m_ConfigFileFilter);
		m_FileChooser.setFileFilter(m_ConfigFileFilter);
		m_FileChooser.setDialogTitle("Configuration Recovery Tool");
		m_FileChooser.setApproveButtonText("OK");
		
		if((path = validatePath(m_SAConfigText.getText())) != null)
			m_FileChooser.setCurrentDirectory(new File(path));
		
		if(m_FileChooser.showDialog(this, "OK") == JFileChooser.APPROVE_OPTION)
		{
			m_SAConfigText.setText(m_FileChooser.getSelectedFile().getAbsolutePath());
			m_DefaultPath = m_FileChooser.getSelectedFile().getAbsolutePath();
		}
	}
	
	/**
	 * Returns the given path if it is a directory, otherwise m_DefaultPath if that is one,
	 * otherwise null. For example, an empty field gives new File(""), which is not a directory, so
	 * the remembered path is tried next.
	 */
	private String validatePath(String path)
	{
		File dir;
		String ret = null;
		
		dir = new File(path);
		
		if(dir.isDirectory())
			ret = path;
		else if((dir = new File(m_DefaultPath)).isDirectory())
			ret = m_DefaultPath;
		
		return ret;
	}
	
	/**
	 * Start needs non-empty output text and a selected header. Refresh needs only non-empty
	 * profile text. The configuration file is optional and is not checked here.
	 */
	private void checkValidity()
	{
		boolean canStart, canRefresh;
		canStart = true;
		canRefresh = true;
		
		if(m_OutputText.getText().length() <= 0 || m_RecoveryProfileHeader == null)
		{
			canStart = false;
		}
		if(m_RecovProfileText.getText().length() <= 0)
		{
			canRefresh = false;
		}
		m_StartButton.setEnabled(canStart);
		m_RefreshButton.setEnabled(canRefresh);
	}

	private void initHelp( )
	{
		m_HelpViewer = new HelpViewer( );
		
	}

	/**
	 * Builds the vertical layout of explanation, profile panel, configuration panel, output panel
	 * and buttons. Start and Refresh begin disabled until checkValidity enables them, and Escape
	 * anywhere in the window closes it through the root pane bindings.
	 */
	private void initUI()
	{
		Container cp = getContentPane();
		JPanel mainPanel = new JPanel();
		
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		cp.add(mainPanel);

		m_ExplanationPane.setText("Select the location of the recovery profile and, if known, the configuration file for the storage array " +
				"being recovered. Once the tool is started, these files will be parsed and two recovery script files will be generated and saved " +
				"to the specified location. \n\n" +
				"Two additional files will also be generated that contain mapping information related to drives and volumes.");
			
		// A null background makes the pane take its parent's background, so it reads as a label
		// rather than a text box.
		m_ExplanationPane.setBackground(null);
		m_ExplanationPane.setEditable(false);
		m_ExplanationPane.setBorder(null);
		
		m_RecoveryDirButton.setMnemonic('B');
		m_ConfigDataButton.setMnemonic('O');
		m_SaveAsButton.setMnemonic('W');
		m_StartButton.setMnemonic('S');
		m_CloseButton.setMnemonic('C');
		m_HelpButton.setMnemonic('H');
		m_RefreshButton.setMnemonic('F');

		m_ProfileInputLabel.setDisplayedMnemonic('R');
		m_ProfileInputLabel.setLabelFor(m_RecovProfileText);
		
		m_TableLabel.setDisplayedMnemonic('E');
		m_TableLabel.setLabelFor(m_ArrayTable);
		
		m_SaveConfigInputLabel.setDisplayedMnemonic('N');
		m_SaveConfigInputLabel.setLabelFor(m_SAConfigText);
		
		mainPanel.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
		
		mainPanel.add(Box.createVerticalStrut(10));
		mainPanel.add(m_ExplanationPane);
		mainPanel.add(Box.createVerticalStrut(4));
		
		m_RecoveryProfilePanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Recovery Profile"));
		createRPPanelContent();
		
		createConfigurationPanelContent();
		
		m_OutputLocationPanel.setBorder(BorderFactory.createEmptyBorder());
		createOutputPanelContent();
		
		m_ButtonPanel.setBorder(BorderFactory.createEmptyBorder());
		createButtonPanelContent();
		
		mainPanel.add(m_RecoveryProfilePanel);
		mainPanel.add(Box.createVerticalStrut(4));
		mainPanel.add(m_ConfigurationPanel);

		mainPanel.add(m_OutputLocationPanel);
		mainPanel.add(Box.createVerticalStrut(4));
		
		mainPanel.add(m_ButtonPanel);
		
		setTitle("Configuration Recovery Tool - Version " + TOOL_VERSION);
		m_StartButton.setEnabled(false);
		m_RefreshButton.setEnabled(false);
		
		m_RecoveryDirButton.addActionListener(this);
		m_ConfigDataButton.addActionListener(this);
		m_SaveAsButton.addActionListener(this);
		m_StartButton.addActionListener(this);
		m_CloseButton.addActionListener(this);
		m_RefreshButton.addActionListener(this);
		m_HelpButton.addActionListener(this);
		
		JRootPane rootPane = getRootPane();
		// WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes Escape work whichever child has focus.
		rootPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
		rootPane.getActionMap().put("cancel", new AbstractAction() { public void actionPerformed(ActionEvent e) { close(); }});
	}

	/**
	 * Row 0 holds the label, and row 1 holds the stretching text field and the Browse button.
	 * RELATIVE then places the table label and the table below them; the table spans both columns
	 * and takes the spare vertical space.
	 */
	private void createRPPanelContent()
	{
		GridBagConstraints c = new GridBagConstraints();
		JPanel panel = m_RecoveryProfilePanel;
		
		panel.setLayout(new GridBagLayout());
		
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(3, 3, 0, 3);
		
		c.gridx = 0;
		c.gridy = 0;
		c.fill = GridBagConstraints.NONE;
		c.gridheight = 1;

		panel.add(m_ProfileInputLabel, c);
		
		c.gridy = 1;
		c.weightx = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		
		panel.add(m_RecovProfileText, c);
		c.gridx = 1;
		c.weightx = 0.0;

		panel.add(m_RecoveryDirButton,c);
		
		c.gridx = 0;
		c.gridy = GridBagConstraints.RELATIVE;
		panel.add(m_TableLabel, c);
		
		c.gridwidth = 2;
		c.gridheight = 5;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		JScrollPane tablePane = new JScrollPane(m_ArrayTable);
		tablePane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		tablePane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		// Single selection keeps m_RecoveryProfileHeader tied to exactly one row.
		m_ArrayTable.setModel(m_ArrayTableModel);
		m_ArrayTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		m_ArrayTable.getSelectionModel().addListSelectionListener(this);
		panel.add(tablePane, c);
		
	}
	
	/**
	 * Same two-row grid as the profile panel: the label on top, then a stretching read-only field
	 * beside its Browse button.
	 */
	private void createOutputPanelContent()
	{
		GridBagConstraints c = new GridBagConstraints();
		JPanel panel = m_OutputLocationPanel;
		
		m_OutputText.setEditable(false);
		panel.setLayout(new GridBagLayout());
		c.insets = new Insets(3,5,0,5);
		c.anchor = GridBagConstraints.WEST;

		c.gridx = 0;
		c.gridy = GridBagConstraints.RELATIVE;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridheight = 1;
		panel.add(m_OutputLocationLabel, c);
		
		c.gridy = 1;
		c.weightx = 1.0;

		panel.add(m_OutputText, c);
		c.gridx = 1;
		c.weightx = 0.0;

		panel.add(m_SaveAsButton, c);
	}
	
	/**
	 * Label on row 0, then the path field with weightx 1 beside the fixed-width Browse button on
	 * row 1.
	 */
	private void createConfigurationPanelContent()
	{
		GridBagConstraints c = new GridBagConstraints();
		JPanel panel = m_ConfigurationPanel;
		
		panel.setLayout(new GridBagLayout());
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(5, 3, 0, 5);

		c.gridx = 0;
		c.gridy = GridBagConstraints.RELATIVE;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridheight = 1;
		
		panel.add(m_SaveConfigInputLabel, c);


		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = 1;
		panel.add(m_SAConfigText, c);

		c.gridx = 1;
		c.weightx = 0.0;

		panel.add(m_ConfigDataButton, c);
	}
	
	private void createButtonPanelContent()
	{
		JPanel panel = m_ButtonPanel;
		panel.setLayout(new FlowLayout());
		
		panel.add(m_StartButton);
		panel.add(m_RefreshButton);
		panel.add(m_CloseButton);
		panel.add(m_HelpButton);
	}
	
	/**
	 * Looks only at the direct entries of the directory and returns null when the path is not a
	 * directory or nothing matches. The filter keeps names ending in lower-case ".csv" that are
	 * regular files longer than zero bytes, and the result is a fixed-size list backed by the
	 * array.
	 */
	private List<File> recurseDir(String a_DirPath)
	{
		File entry;
		File[] entries;
		
		entry = new File(a_DirPath);
		
		if(!entry.isDirectory())
		{
			return null;
		}
		
		entries = entry.listFiles(new FilenameFilter(){
			public boolean accept(File a_Parent, String a_Name)
			{
				boolean ret = false;
				
				if(a_Name.matches(".*\\.csv$"))
				{
					File entry = new File(a_Parent, a_Name);
					if(entry.isFile() && entry.length() > 0)
					{
						ret = true;
					}
				}
				return ret;
			}});
		
		if(entries != null && entries.length > 0)
		{
			return Arrays.asList(entries);
		}
		
		return null;
	}
	
	/**
	 * Parsed header of one profile file, read in full when constructed. It serves both as a table
	 * row and as the source for the output file names.
	 */
	private class CSVHeaderData
	{
		private String m_StorageArrayID = null;
		private File m_File;
		private String m_StorageArrayName = null;
		/**
		 * -1 marks a file with no TimeStamp row; the table shows "Not Available" for it.
		 */
		private long m_TimeStamp = -1;
		private String m_ControllerFWVersion = null;
		private int m_FileVersion = 1;
		
		public CSVHeaderData(File file) throws Exception
		{
			m_File = file;
			checkHeader(file);
		}
		
		/**
		 * Rows are keyed by their first field: "Header" must match exactly, while the other keys
		 * ignore case. A short row or a non-numeric number field throws a runtime exception, which
		 * setData catches along with the IOException below.
		 */
		private void checkHeader(File file) throws IOException
		{
			CsvParser parser = new CsvParser(file);
			String line[];
			try
			{
				while((line = parser.nextLine()) != null)
				{
					// Blank rows are skipped before line[0] is read.
					if(line.length == 0) continue;
					if(line[0].equals("Header"))
					{
						// Header row layout: ID at index 1, name at index 2, file version at index
						// 3. A later Header row overwrites an earlier one.
						m_StorageArrayID = line[1];
						m_StorageArrayName = line[2];
						m_FileVersion = Integer.parseInt(line[3]);
					}
					else if(line[0].equalsIgnoreCase("TimeStamp"))
					{
						// The value is later passed to Date, so it is treated as milliseconds
						// since the epoch.
						m_TimeStamp = Long.parseLong(line[3]);
					}
					else if(line[0].equalsIgnoreCase("CtlFirmware"))
					{
						// Only the first CtlFirmware row is kept; later ones are ignored.
						if(m_ControllerFWVersion == null)
						{
							m_ControllerFWVersion = line[2];
						}
					}
				}
			}
			finally
			{
				// The parser is closed even when a parse error escapes the loop.
				parser.close();
			}
			
			// A file without a Header row is rejected, so every instance that is created has an ID
			// and a name.
			if(m_StorageArrayID == null || m_StorageArrayName == null)
			{
				throw new IOException("File " + file.getAbsolutePath() + " is not a RecoveryProfile.");
			}
		}
		
		public String getStorageArrayID()
		{
			return m_StorageArrayID;
		}
		
		public File getFile()
		{
			return m_File;
		}
		
		public String getStorageArrayName()
		{
			return m_StorageArrayName;
		}
		
		public long getTimeStamp()
		{
			return m_TimeStamp;
		}
		
		public String getControllerFWVersion()
		{
			return m_ControllerFWVersion;
		}
		
		public int getFileVersion()
		{
			return m_FileVersion;
		}
	}
	
	/**
	 * Backs the array table with one parsed header per row. Row indexes are used directly as
	 * selection indexes, since no sorter is installed.
	 */
	private class ArrayTableModel extends AbstractTableModel
	{
		private String[] colHeaders = new String[] {"Array Name", "Storage Array ID", "Last Update"};
		private List<CSVHeaderData> m_Data = new ArrayList<CSVHeaderData>();
		private final DateFormat m_DateFormatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
		
		public ArrayTableModel()
		{
		}
		
		public String getColumnName(int i)
		{
			return colHeaders[i];
		}
		
		public int getColumnCount()
		{
			return colHeaders.length;
		}
		
		public int getRowCount()
		{
			if(m_Data == null) return 0;
			return m_Data.size();
		}

		/**
		 * Column 2 formats the timestamp with the locale's medium date and time style, or shows
		 * "Not Available" when it is negative.
		 */
		public Object getValueAt(int i, int j)
		{
			CSVHeaderData data = m_Data.get(i);
			String ret = "";
			
			switch(j)
			{
			case 0:
				ret = data.getStorageArrayName();
				break;
			case 1:
				ret = data.getStorageArrayID();
				break;
			case 2:
				if(data.getTimeStamp() < 0)
				{
					ret = "Not Available";
				}
				else
				{
					ret = m_DateFormatter.format(new Date(data.getTimeStamp()));
				}
				break;
			}
			
			return ret;
		}
		
		/**
		 * A null list, as returned by recurseDir when nothing is found, leaves the table empty.
		 * The change is fired in every case so the view always repaints.
		 */
		void setData(List<File> list)
		{
			m_Data.clear();
			CSVHeaderData data;
			
			if(list != null)
			{
				for(File file : list)
				{
					try
					{
						data = new CSVHeaderData(file);
						m_Data.add(data);
					}
					catch(Exception e)
					{
						continue; // Skip files that are not readable recovery profiles.
					}
				}
			}
			fireTableDataChanged();
		}
		
		CSVHeaderData getRow(int row)
		{
			return m_Data.get(row);
		}
	}
	
	/**
	 * Ignores intermediate drag events and reacts only to the final selection. Row -1 means the
	 * selection was cleared.
	 */
	public void valueChanged(ListSelectionEvent e)
	{
		if(e.getValueIsAdjusting()) return;
		int row = m_ArrayTable.getSelectedRow();
		if(row < 0)
		{
			m_RecoveryProfileHeader = null;
		}
		else
		{
			m_RecoveryProfileHeader = m_ArrayTableModel.getRow(row);
		}
		checkValidity();
		return;
	}
	
	/**
	 * Accepts directories and files whose extension, lower-cased, is "cfg", so "array.CFG" passes
	 * too.
	 */
	private class ConfigFileFilter extends FileFilter
	{
		private static final String CONFIG_EXTENSION = "cfg";
		
		public boolean accept(File f)
		{
			if(f.isDirectory())
			{
				return true;
			}
			String extension = getExtension(f);
			if(extension != null && extension.equals(CONFIG_EXTENSION))
			{
				return true;
			}
			return false;
		}
		
		public String getDescription()
		{
			return "Configuration file (*." + CONFIG_EXTENSION + ")";
		}
		
		/**
		 * Returns null when there is no dot, when the dot comes first as in ".cfg", or when it
		 * comes last, so none of those names match.
		 */
		private String getExtension(File f)
		{
			String ext = null;
			String s = f.getName();
			int i = s.lastIndexOf(".");
			
			if(i > 0 && i < s.length() - 1)
			{
				ext = s.substring(i+1).toLowerCase();
			}
			return ext;
		}
	}
	
	/**
	 * Modeless help window owned by the frame; it shows one HTML page loaded from the classpath.
	 */
	private class HelpViewer extends JDialog {
		
		private JEditorPane mi_EditorPane = new JEditorPane(  );
		
		private String mi_Topic = "";
		
		
		HelpViewer( )
		{
			super( RecoveryUIFrame.this );
			
			final HTMLEditorKit 	kit;
			final JScrollPane		scrollPane;
			
			kit = new HTMLEditorKit( );
			mi_EditorPane.setEditorKit( kit );
			
			mi_EditorPane.setEditable( false );
		
			scrollPane = new JScrollPane( mi_EditorPane );

			getContentPane( ).setLayout( new BorderLayout( ) );
			getContentPane( ).add( scrollPane );

			setTitle( "Configuration Recovery Tool Help - Version " + TOOL_VERSION );
			setSize( 600, 500 );
			setLocationRelativeTo( RecoveryUIFrame.this );
			
		}

		/**
		 * The topic is recorded only after setPage returns, so a failed load is attempted again on
		 * the next Help click.
		 */
		void setTopic( String topic ) throws IOException
		{
			URL			url;
			
			url = getClass( ).getClassLoader( ).getResource( topic );
			
			mi_EditorPane.setPage( url );
			
			mi_Topic = topic;
			
		} /* End setTopic() */
		
		String getTopic( )
		{
			
			return mi_Topic;
			
		} /* End getTopic() */

	} /* End HelpViewer */

}
