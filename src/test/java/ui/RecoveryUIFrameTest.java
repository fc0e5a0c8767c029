/*
 * These tests start the Swing recovery program once through its main and share that one window
 * across all tests. Buttons are clicked through helpers that run on the event thread. Any button
 * that opens a modal dialog is clicked with invokeLater, and the test then polls for that dialog
 * and fills it in. State such as the chosen folders stays on the shared frame, so each test first
 * picks the folders it needs. The results are checked in the files written to the temporary folder
 * and in the table's contents.
 */
package ui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the program as users do and drives its window through its own buttons. Close and
 * Escape are never pressed: they end the JVM.
 */
class RecoveryUIFrameTest
{
	/**
	 * One frame serves every test, so settings made by one test remain for the next.
	 */
	static RecoveryUIFrame s_Frame;

	@TempDir
	File m_Dir;

	@BeforeAll
	static void startProgram() throws Exception
	{
		RecoveryUIFrame.main(new String[0]);
		// main may return before the window shows, so the frames are polled until a showing
		// RecoveryUIFrame appears.
		s_Frame = waitFor(() -> {
			for (Frame frame : Frame.getFrames())
			{
				if (frame instanceof RecoveryUIFrame && frame.isShowing())
				{
					return (RecoveryUIFrame) frame;
				}
			}
			return null;
		});
	}

	static <T> T onEdt(Callable<T> call) throws Exception
	{
		// A lambda cannot assign to local variables, so the result and any exception travel out
		// through one-element arrays; the exception is then rethrown on the calling thread.
		Object[] result = new Object[1];
		Exception[] error = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try { result[0] = call.call(); } catch (Exception e) { error[0] = e; }
		});
		if (error[0] != null) throw error[0];
		@SuppressWarnings("unchecked")
		T value = (T) result[0];
		return value;
	}

	static <T> T waitFor(Callable<T> find) throws Exception
	{
		// The search is retried up to 200 times with 50 ms pauses, about 10 seconds in all.
		// Returning null from find means "not yet".
		for (int i = 0; i < 200; i++)
		{
			T found = onEdt(find);
			if (found != null) return found;
			Thread.sleep(50);
		}
		// fail throws, so this return is never reached; its generic form only satisfies the return
		// type.
		return fail("timed out");
	}

	/**
	 * Depth-first search over the component tree, returning the first match or null.
	 */
	static <T extends Component> T find(Container parent, Class<T> type)
	{
		for (Component child : parent.getComponents())
		{
			if (type.isInstance(child)) return type.cast(child);
			if (child instanceof Container)
			{
				T found = find((Container) child, type);
				if (found != null) return found;
			}
		}
		return null;
	}

	/**
	 * Waits for a shown dialog holding a component of the type.
	 */
	static <T extends Component> T inDialog(Class<T> type) throws Exception
	{
		return waitFor(() -> {
			for (Window window : Window.getWindows())
			{
				// Only dialogs that are showing are searched, so a hidden dialog from an earlier
				// step is not found.
				T found = window instanceof JDialog && window.isShowing() ? find((JDialog) window, type) : null;
				if (found != null) return found;
			}
			return null;
		});
	}

	/**
	 * Presses a button that opens a file chooser, and picks the file in it.
	 */
	static JFileChooser choose(JButton button, File file) throws Exception
	{
		// The click opens a modal chooser, which would block invokeAndWait until it closed, so the
		// click is queued instead and the chooser is then found by polling.
		SwingUtilities.invokeLater(button::doClick);
		JFileChooser chooser = inDialog(JFileChooser.class);
		onEdt(() -> { chooser.setSelectedFile(file); chooser.approveSelection(); return null; });
		return chooser;
	}

	/**
	 * Answers the option pane that is showing, and returns its message.
	 */
	static String answer(int option) throws Exception
	{
		JOptionPane pane = inDialog(JOptionPane.class);
		// The message is read before the value is set, since setting it answers the pane.
		return onEdt(() -> { String message = pane.getMessage().toString(); pane.setValue(option); return message; });
	}

	static void press(JButton button) throws Exception
	{
		// doClick(0) skips the pressed-look delay; only buttons that open no modal dialog are
		// pressed this way.
		onEdt(() -> { button.doClick(0); return null; });
	}

	static void selectArray(String name) throws Exception
	{
		onEdt(() -> {
			for (int row = 0; row < s_Frame.m_ArrayTable.getRowCount(); row++)
			{
				// Column 0 holds the array name; if no row matches, the selection is left
				// unchanged.
				if (s_Frame.m_ArrayTable.getValueAt(row, 0).equals(name))
				{
					s_Frame.m_ArrayTable.setRowSelectionInterval(row, row);
				}
			}
			return null;
		});
	}

	File write(File dir, String name, String text) throws Exception
	{
		dir.mkdirs();
		File file = new File(dir, name);
		Files.writeString(file.toPath(), text);
		return file;
	}

	String read(File dir, String name) throws Exception
	{
		return Files.readString(new File(dir, name).toPath());
	}

	/**
	 * Two profiles and a CSV that is not one. ArrayA has newer firmware and a group that needs its
	 * two spares; ArrayB has older firmware and no time stamp.
	 */
	File profiles() throws Exception
	{
		File dir = new File(m_Dir, "profiles");
		// ArrayA's group is RAID 5 with two drives sparing, so its volume commands are expected to
		// be commented out.
		write(dir, "a.csv", "Header,ID-A,ArrayA,1\nTimeStamp,-,-,0\nCtlFirmware,A,07.15.00.00\n"
			+ "VolumeGroup,G1,G1,5,false,D1,D2,D3,D4\n"
			+ "Volume,V1,Vol A,G1,512,1048576,0,65536,1,0\n"
			+ "Drive,D1,\"0,1\",SN1,G1,1,false,\"\"\n"
			+ "Drive,D2,\"0,2\",SN2,G1,1,false,\"\"\n"
			+ "Drive,D3,\"0,3\",SN3,G1,1,true,\"0,8\"\n"
			+ "Drive,D4,\"0,4\",SN4,G1,1,true,\"0,9\"\n");
		write(dir, "b.csv", "Header,ID-B,ArrayB,1\nCtlFirmware,A,06.60.00.00\n"
			+ "VolumeGroup,G1,Grp,0,false,D1\n"
			+ "Volume,V1,Vol,G1,512,1048576,0,65536,1,0\n"
			+ "Drive,D1,\"0,1\",SN1,G1,1,false,\"\"\n");
		// This CSV has no profile header, and the table is expected to leave it out, listing two
		// rows.
		write(dir, "notes.csv", "just,some,words\n");
		choose(s_Frame.m_RecoveryDirButton, dir);
		return dir;
	}

	@Test
	void startWritesTheFourFilesAndAsksBeforeOverwriting() throws Exception
	{
		File out = new File(m_Dir, "out");
		out.mkdirs();
		profiles();
		choose(s_Frame.m_SaveAsButton, out);
		File config = write(m_Dir, "a.cfg", "create hostGroup userLabel=\"Cluster\";\nset drive [0,3] hotSpare=TRUE;\n");
		JFileChooser chooser = choose(s_Frame.m_ConfigDataButton, config);
		// The configuration chooser's filter accepts the .cfg file and rejects a .csv profile.
		assertTrue(chooser.getFileFilter().accept(config));
		assertFalse(chooser.getFileFilter().accept(new File(m_Dir, "profiles/a.csv")));

		selectArray("ArrayA");
		assertTrue(onEdt(s_Frame.m_StartButton::isEnabled));
		SwingUtilities.invokeLater(s_Frame.m_StartButton::doClick);
		// Start writes the files and then reports the output folder in a message that must be
		// dismissed.
		assertTrue(answer(JOptionPane.OK_OPTION).contains("created and saved to " + out.getAbsolutePath()));

		assertTrue(read(out, "ArrayA_VolumeRecovery.scr").contains(
			"// recover volume drives=(0,1 0,2 ) newVolumeGroup=\"G1\" userLabel=\"Vol_A\""));
		assertEquals("create hostGroup userLabel=\"Cluster\";\n"
			+ "// This command is commented out because this drive was actively sparing for drive [0,8]"
			+ " whose volumeGroup (G1) is not recoverable without using it.\n"
			+ "// set drive [0,3] hotSpare=TRUE;\n", read(out, "ArrayA_MappingRecovery.scr"));
		assertEquals("Vol_A,G1,V1\n", read(out, "ArrayA_Volumes.csv"));
		// All four drives are listed, spares included.
		assertEquals("SN1,Tray 0,Slot 1\nSN2,Tray 0,Slot 2\nSN3,Tray 0,Slot 3\nSN4,Tray 0,Slot 4\n",
			read(out, "ArrayA_Drives.csv"));

		// Refresh drops the configuration file, so ArrayB gets the default mapping commands.
		press(s_Frame.m_RefreshButton);
		// After Refresh the configuration field is empty again.
		assertEquals("", onEdt(s_Frame.m_SAConfigText::getText));
		selectArray("ArrayB");
		SwingUtilities.invokeLater(s_Frame.m_StartButton::doClick);
		answer(JOptionPane.OK_OPTION);
		// ArrayB's older firmware gives the recover command without newVolumeGroup.
		assertTrue(read(out, "ArrayB_VolumeRecovery.scr").contains("recover volume drives=(0,1 ) userLabel=\"Vol\" capacity="));
		assertEquals("on error continue;\nset storageArray mediaScanRate=30;\non error stop;\n",
			read(out, "ArrayB_MappingRecovery.scr"));

		Files.writeString(new File(out, "ArrayB_Drives.csv").toPath(), "kept");
		SwingUtilities.invokeLater(s_Frame.m_StartButton::doClick);
		// A drive file is changed to check that refusing the overwrite leaves files untouched.
		// Refusing produces a second message that also needs answering.
		assertTrue(answer(JOptionPane.NO_OPTION).contains("Recovery files for (ArrayB) already exist."));
		assertTrue(answer(JOptionPane.OK_OPTION).contains("User did not want to overwrite existing files"));
		assertEquals("kept", read(out, "ArrayB_Drives.csv"));
	}

	@Test
	void tableListsProfilesAndRefreshRereadsTheFolder() throws Exception
	{
		File dir = profiles();
		assertEquals(2, (int) onEdt(s_Frame.m_ArrayTable::getRowCount));
		selectArray("ArrayB");
		int row = onEdt(s_Frame.m_ArrayTable::getSelectedRow);
		assertEquals("ID-B", onEdt(() -> s_Frame.m_ArrayTable.getValueAt(row, 1)));
		// b.csv has no TimeStamp record, so its time column shows Not Available, while ArrayA's
		// row shows something else.
		assertEquals("Not Available", onEdt(() -> s_Frame.m_ArrayTable.getValueAt(row, 2)));
		assertNotEquals("Not Available", onEdt(() -> s_Frame.m_ArrayTable.getValueAt(1 - row, 2)));

		// A profile added since is listed after Refresh; one that fails to parse shows the error.
		write(dir, "c.csv", "Header,ID-C,BadArray,1\nVolume,V1,Vol,G1,512,big,0,65536,1,0\n");
		press(s_Frame.m_RefreshButton);
		assertEquals(3, (int) onEdt(s_Frame.m_ArrayTable::getRowCount));
		// After Refresh, Start is disabled until a row is selected again.
		assertFalse(onEdt(s_Frame.m_StartButton::isEnabled));
		choose(s_Frame.m_SaveAsButton, m_Dir);
		selectArray("BadArray");
		SwingUtilities.invokeLater(s_Frame.m_StartButton::doClick);
		assertTrue(answer(JOptionPane.OK_OPTION).contains("c.csv line 2: For input string: \"big\""));
	}

	@Test
	void helpShowsTheHelpPage() throws Exception
	{
		SwingUtilities.invokeLater(s_Frame.m_HelpButton::doClick);
		JEditorPane page = inDialog(JEditorPane.class);
		// The page text is polled rather than checked once, so the test passes as soon as the
		// heading appears within the timeout.
		assertTrue(waitFor(() -> page.getText().contains("Completing the recovery") ? true : null));
	}
}
