/*
 * Drives the detail panel that the current mode builds, shown in a frame, against a real archive
 * made once for the class. Each test gets a new panel and frame. Edits and button clicks run on
 * the EDT, and their effect is checked by reading the archive back, often by polling with
 * waitUntil because refresh, relocation, renaming, deletion and playback finish asynchronously.
 * Buttons that open modal dialogs are clicked through invokeLater so the test thread stays free to
 * find the dialog and answer it.
 */
package com.dalrivo.melmera.GUI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.dalrivo.melmera.TestSupport.button;
import static com.dalrivo.melmera.TestSupport.count;
import static com.dalrivo.melmera.TestSupport.find;
import static com.dalrivo.melmera.TestSupport.inDialog;
import static com.dalrivo.melmera.TestSupport.onEdt;
import static com.dalrivo.melmera.TestSupport.runOnEdt;
import static com.dalrivo.melmera.TestSupport.showInFrame;
import static com.dalrivo.melmera.TestSupport.waitUntil;
import static com.dalrivo.melmera.TestSupport.window;

import com.dalrivo.melmera.TestSupport;
import com.dalrivo.melmera.Compute.ColumnField;
import com.dalrivo.melmera.Compute.DataField;
import com.dalrivo.melmera.Compute.ModeAudio;
import com.dalrivo.melmera.Compute.MyApp;
import com.dalrivo.melmera.Compute.NonDatabaseEntry;
import com.dalrivo.melmera.Compute.clArchiveEntry;
import com.dalrivo.melmera.Compute.enRating;
import com.dalrivo.melmera.GUI.zrenderer.LongStringZRenderer;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The detail panel of the results (AudioEntryPanel, as ModeAudio builds it) in a window, on a real archive:
 * edit, refresh/relocate, external editor, playback, delete.
 */
class AudioEntryPanelTest {

	/**
	 * One archive folder for the whole class; every wav file and the editor script are written
	 * under it.
	 */
	private static File dir;
	private JFrame frame;
	private AbstractSamplePanel panel;

	@BeforeAll
	static void archive() throws Exception {
		dir = TestSupport.newArchive();
	}

	/**
	 * The panel comes from mode.buildSamplePanel(null), and both it and the 900 by 500 frame are
	 * created on the EDT before each test.
	 */
	@BeforeEach
	void detailPanel() throws Exception {
		runOnEdt(() -> {
			panel = MyApp.getInstance().mode.buildSamplePanel(null);
			frame = showInFrame(panel, 900, 500);
		});
	}

	/**
	 * The samples are cleared before the windows are disposed, so the panel lets go of the entries
	 * of the finished test.
	 */
	@AfterEach
	void close() throws Exception {
		runOnEdt(() -> {
			panel.setSamples((List<clArchiveEntry>) null);
			TestSupport.disposeWindows();
		});
	}

	@Test
	void editOneThenSeveralEntries() throws Exception {
		clArchiveEntry a = entry("edit/a.wav", 1), b = entry("edit/b.wav", 1);
		// The stored modified time before the edit; the 20 ms pause lets a later timestamp compare
		// strictly after it.
		Timestamp before = modified(a);
		Thread.sleep(20);

		// one entry: the description, given when the text area loses the focus
		runOnEdt(() -> {
			// The focus listeners are called directly to stand in for a user entering and leaving
			// the text area, because the description is stored only when focus is lost.
			panel.setSamples(a);
			JTextArea text = (JTextArea) ((LongStringZRenderer) editor(ColumnField.DESCRIPTION)).getViewport().getView();
			for (FocusListener l : text.getFocusListeners())
				l.focusGained(new FocusEvent(text, FocusEvent.FOCUS_GAINED));
			text.setText("kick");
			for (FocusListener l : text.getFocusListeners())
				l.focusLost(new FocusEvent(text, FocusEvent.FOCUS_LOST));
		});
		assertEquals("kick", clArchiveEntry.readFromDb(a.getId()).getDescription());
		assertTrue(modified(a).after(before));

		// two entries: rating, obsolete, builder and type, each stored for both
		runOnEdt(() -> {
			panel.setSamples(Arrays.asList(a, b));
			// The rating editor is a container of buttons; the one whose action command is R3 is
			// clicked.
			for (Component c : ((Container) editor(ColumnField.RATING)).getComponents())
				if (c instanceof AbstractButton && "R3".equals(((AbstractButton) c).getActionCommand()))
					((AbstractButton) c).doClick();
			((AbstractButton) editor(ColumnField.OBSOLETE)).doClick();
			((AbstractButton) editor(ModeAudio.EX_HASBUILDER)).doClick();
			((javax.swing.JComboBox) editor(ModeAudio.EX_TYPE)).setSelectedItem(1);
		});
		// With two entries shown, each edit must be stored on both, so each entry is read back
		// from the database.
		for (clArchiveEntry e : Arrays.asList(a, b)) {
			clArchiveEntry stored = clArchiveEntry.readFromDb(e.getId());
			assertEquals(enRating.R3, stored.getRating());
			assertTrue(stored.isObsolete());
			assertEquals(Boolean.TRUE, stored.getValue(ModeAudio.EX_HASBUILDER).iterator().next());
			assertEquals(1, stored.getValue(ModeAudio.EX_TYPE).iterator().next());
		}

		// "...": the fields not shown in rows, in their dialog
		runOnEdt(() -> button(panel, "...").doClick());
		MissingFieldsDialog more = (MissingFieldsDialog) window(w -> w instanceof MissingFieldsDialog);
		assertTrue(onEdt(() -> find(more, c -> c instanceof itMelmeraRenderer
				&& ColumnField.FILETYPE.equals(((itMelmeraRenderer) c).getDataField())) != null));
	}

	@Test
	void groupAloneAndDiskOnlyEntriesLimitTheFields() throws Exception {
		clArchiveEntry group = clArchiveEntry.createGroupEntry("drums");
		runOnEdt(() -> panel.setSamples(group));
		assertTrue(onEdt(() -> editor(ColumnField.TAGS_FEELING).isEnabled()));
		assertFalse(onEdt(() -> editor(ColumnField.DESCRIPTION).isEnabled()));
		assertFalse(onEdt(() -> ((Container) editor(ColumnField.RATING)).getComponent(0).isEnabled()));
		assertFalse(onEdt(() -> panel.btnRefresh.isVisible()));

		NonDatabaseEntry disk = new NonDatabaseEntry(TestSupport.wav(dir, "disk/d.wav", 8000, 16, 1, 0.2f));
		runOnEdt(() -> panel.setSamples(disk));
		assertFalse(onEdt(() -> editor(ColumnField.DESCRIPTION).isEnabled()));
		assertFalse(onEdt(() -> ((Container) editor(ColumnField.RATING)).getComponent(0).isEnabled()));
		assertFalse(onEdt(() -> panel.btnDelete.isEnabled()));
	}

	@Test
	void sampleRateShowsItsFractionOfKilohertz() throws Exception {
		// 22050 Hz must show as 22.05 kHz; commas become dots so the check also holds under
		// locales that use a decimal comma.
		File file = TestSupport.wav(dir, "rate/r.wav", 22050, 16, 1, 0.1f);
		runOnEdt(() -> panel.setSamples(clArchiveEntry.createFileEntry(file)));
		assertEquals("22.05 kHz", onEdt(() -> ((JLabel) editor(ColumnField.SAMPLERATE)).getText().replace(',', '.')));
	}

	@Test
	void refreshRelocateAndAddDiskOnlyEntries() throws Exception {
		// a changed file is analysed again
		clArchiveEntry c = entry("refresh/c.wav", 1);
		// The same file is rewritten with two channels and its modification time set five seconds
		// ahead, so refresh must analyse it again; the wait ends once the stored entry reports 2
		// channels.
		TestSupport.wav(dir, "refresh/c.wav", 8000, 16, 2, 0.5f).setLastModified(System.currentTimeMillis() + 5000);
		runOnEdt(() -> panel.setSamples(clArchiveEntry.readFromDb(c.getId())));
		runOnEdt(() -> panel.btnRefresh.doClick());
		waitUntil(() -> read(c).getChannels() == 2);

		// a file not found: the user chooses its new place
		File moved = new File(dir, "moved/c.wav");
		moved.getParentFile().mkdirs();
		Files.move(c.getFile().toPath(), moved.toPath());
		runOnEdt(() -> panel.setSamples(read(c)));
		// Once the file is gone, the refresh button carries NOTFOUND as its action command, and
		// clicking it opens a file chooser for the new place.
		assertEquals(clArchiveEntry.enFileStatus.NOTFOUND.name(), onEdt(() -> panel.btnRefresh.getActionCommand()));
		SwingUtilities.invokeLater(() -> panel.btnRefresh.doClick());
		JFileChooser chooser = inDialog(JFileChooser.class);
		runOnEdt(() -> {
			// typed in the file name field, then Select, as a user does
			find(chooser, JTextField.class).setText(moved.getPath());
			// The path is typed into the chooser's text field and the select button, found by its
			// label key, is clicked; the wait ends when the stored file is the moved one.
			button(SwingUtilities.getWindowAncestor(chooser), MyApp.getInstance().getLabel("btnFileChooserRelEntrySelect")).doClick();
		});
		waitUntil(() -> moved.equals(read(c).getFile()));

		// several files not found: the user chooses their new folder
		clArchiveEntry d = entry("refresh/d.wav", 1), e = entry("refresh/e.wav", 1);
		File folder = new File(dir, "moved2");
		folder.mkdirs();
		for (clArchiveEntry x : Arrays.asList(d, e))
			Files.move(x.getFile().toPath(), new File(folder, x.getFilename()).toPath());
		// With several missing entries the chooser asks for a folder: selecting it and approving
		// must relocate both entries to that folder.
		runOnEdt(() -> panel.setSamples(Arrays.asList(read(d), read(e))));
		SwingUtilities.invokeLater(() -> panel.btnRefresh.doClick());
		JFileChooser folderChooser = inDialog(JFileChooser.class);
		runOnEdt(() -> {
			folderChooser.setSelectedFile(folder);
			folderChooser.approveSelection();
		});
		waitUntil(() -> folder.equals(read(d).getParentFolder()) && folder.equals(read(e).getParentFolder()));

		// a file found only on disk is added
		File f = TestSupport.wav(dir, "disk/f.wav", 8000, 16, 1, 0.2f);
		// Refresh on an entry that exists only on disk must add it; readFromDbComplete stops
		// returning null once the file is in the archive.
		runOnEdt(() -> panel.setSamples(new NonDatabaseEntry(f)));
		runOnEdt(() -> panel.btnRefresh.doClick());
		waitUntil(() -> clArchiveEntry.readFromDbComplete(f) != null);
	}

	@Test
	void externalEditorOpensTheFileAndMarksItViewed() throws Exception {
		clArchiveEntry g = entry("editor/g.wav", 1);
		File out = new File(dir, "editor-args.txt");
		File script = new File(dir, "editor.sh");
		// A shell script that writes its first argument to a file is set as the editor, so the
		// test can see which path the editor was started with.
		Files.writeString(script.toPath(), "#!/bin/sh\necho \"$1\" > " + out.getPath() + "\n");
		script.setExecutable(true);
		MyApp.getInstance().setPreference("application.editor", script.getPath());

		runOnEdt(() -> {
			panel.setSamples(g);
			panel.btnExternalEditor.doClick();
		});
		// The editor must receive the entry's absolute path, and exactly one viewed row must then
		// exist for the entry.
		waitUntil(() -> out.exists() && Files.readString(out.toPath()).trim().equals(g.getFile().getAbsolutePath()));
		try (Statement st = MyApp.getInstance().getArchive().getConnection().createStatement();
				ResultSet res = st.executeQuery("SELECT count(*) FROM viewed WHERE entryid=" + g.getId())) {
			res.next();
			assertEquals(1, res.getInt(1));
		}
	}

	@Test
	void externalEditorOfAGroupRenamesIt() throws Exception {
		clArchiveEntry group = clArchiveEntry.createGroupEntry("pads");
		runOnEdt(() -> panel.setSamples(group));
		// For a group, the external editor button opens a dialog with a text field; the new name
		// is typed and OK, found by its label, is clicked; the stored filename must become that
		// name.
		SwingUtilities.invokeLater(() -> panel.btnExternalEditor.doClick());
		JDialog dialog = (JDialog) window(w -> w instanceof JDialog && find(w, x -> x instanceof javax.swing.JTextField) != null);
		runOnEdt(() -> {
			((javax.swing.JTextField) find(dialog, x -> x instanceof javax.swing.JTextField)).setText("soft pads");
			((AbstractButton) find(dialog, x -> x instanceof JButton
					&& MyApp.getInstance().getLabel("OptionPane.okButtonText").equals(((JButton) x).getText()))).doClick();
		});
		waitUntil(() -> "soft pads".equals(clArchiveEntry.readFromDb(group.getId()).getFilename()));
	}

	@Test
	void playToTheEndAndStop() throws Exception {
		String play = MyApp.getInstance().getLabel("btnSamplePlay"), stop = MyApp.getInstance().getLabel("btnSampleStop");
		DefaultPlayerBox box = onEdt(() -> panel.getPlayerBox());
		// Every text the play button shows is recorded; the one-element array is a flag the
		// listener lambda can both read and clear.
		List<String> shown = new CopyOnWriteArrayList<>();
		boolean[] stopWhenShown = new boolean[1];
		runOnEdt(() -> box.btnPlay.addPropertyChangeListener("text", e -> {
			shown.add((String) e.getNewValue());
			// When the flag is set, the first time Stop shows the flag is cleared and the button
			// is clicked again, stopping playback as a user would.
			if (stopWhenShown[0] && stop.equals(e.getNewValue())) {
				stopWhenShown[0] = false;
				box.btnPlay.doClick();
			}
		}));

		// to the end: the button says Stop while the file plays into the null device, then Play again
		runOnEdt(() -> panel.setSamples(entry("play/h.wav", 1)));
		// A one-second file played to the end must show Stop and then Play, and nothing else.
		assertTrue(onEdt(() -> box.btnPlay.isEnabled()));
		shown.clear();
		runOnEdt(() -> box.btnPlay.doClick());
		waitUntil(() -> shown.equals(List.of(stop, play)));

		// stopped by the user as soon as Stop shows (the null device takes a file at once: the end may come first)
		runOnEdt(() -> panel.setSamples(entry("play/i.wav", 8)));
		// An eight-second file, stopped by the listener: the wait needs the flag cleared, Play
		// shown last, playing false and the slider hidden.
		shown.clear();
		stopWhenShown[0] = true;
		runOnEdt(() -> box.btnPlay.doClick());
		waitUntil(() -> !stopWhenShown[0] && play.equals(shown.get(shown.size() - 1)) && !box.playing && !box.slider.isVisible());
	}

	@Test
	void deleteAfterConfirmationKeepsTheFiles() throws Exception {
		// Deleting two entries opens a confirmation; setting YES on its option pane answers it.
		// Their rows must leave the archive, their files must stay on disk, and the panel must end
		// up showing no samples.
		clArchiveEntry j = entry("delete/j.wav", 1), k = entry("delete/k.wav", 1);
		runOnEdt(() -> panel.setSamples(Arrays.asList(j, k)));
		SwingUtilities.invokeLater(() -> panel.btnDelete.doClick());
		JDialog confirm = (JDialog) window(w -> w instanceof JDialog && find(w, x -> x instanceof JOptionPane) != null);
		runOnEdt(() -> ((JOptionPane) find(confirm, x -> x instanceof JOptionPane)).setValue(JOptionPane.YES_OPTION));
		waitUntil(() -> count("SELECT count(*) FROM entry WHERE id in (" + j.getId() + "," + k.getId() + ")") == 0);
		assertTrue(j.getFile().exists() && k.getFile().exists());
		// the panel no longer shows the deleted entries
		waitUntil(() -> panel.getSamples() == null);
	}

	// ---------------------------------------------------------------------------------------------

	private static clArchiveEntry entry(String name, float seconds) throws Exception {
		// An 8000 Hz, 16-bit mono wav of the given length, written under the archive folder and
		// entered into the archive.
		return clArchiveEntry.createFileEntry(TestSupport.wav(dir, name, 8000, 16, 1, seconds));
	}

	private static clArchiveEntry read(clArchiveEntry e) throws Exception {
		// A fresh copy from the database, so the checks never look at a stale entry object.
		return clArchiveEntry.readFromDb(e.getId());
	}

	private static Timestamp modified(clArchiveEntry e) throws Exception {
		// Reads the modified column straight from the entry table, without going through the entry
		// object.
		try (Statement st = MyApp.getInstance().getArchive().getConnection().createStatement();
				ResultSet res = st.executeQuery("SELECT modified FROM entry WHERE id=" + e.getId())) {
			res.next();
			return res.getTimestamp(1);
		}
	}

	/** the component of the panel's row that shows the field */
	private Component editor(DataField field) {
		// The editor of the field's row, found by TestSupport.editor.
		return TestSupport.editor(panel, field);
	}
}
