package com.dalrivo.melmera.GUI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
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

	private static File dir;
	private JFrame frame;
	private AbstractSamplePanel panel;

	@BeforeAll
	static void archive() throws Exception {
		dir = TestSupport.newArchive();
		// the clean archive has no entry type: one is given here so that a type can be chosen
		try (Statement st = MyApp.getInstance().getArchive().getConnection().createStatement()) {
			st.executeUpdate("INSERT INTO entrytype(id, label) VALUES(1, 'Loop')");
		}
		MyApp.getInstance().loadArchive(new File(dir, "test.h2.db"));
	}

	@BeforeEach
	void detailPanel() throws Exception {
		edt(() -> {
			panel = MyApp.getInstance().mode.buildSamplePanel(null);
			frame = new JFrame();
			frame.add(panel);
			frame.setSize(900, 500);
			frame.setVisible(true);
		});
	}

	@AfterEach
	void close() throws Exception {
		edt(() -> {
			panel.setSamples((List<clArchiveEntry>) null);
			for (Window w : Window.getWindows())
				w.dispose();
		});
	}

	@Test
	void editOneThenSeveralEntries() throws Exception {
		clArchiveEntry a = entry("edit/a.wav", 1), b = entry("edit/b.wav", 1);
		Timestamp before = modified(a);
		Thread.sleep(20);

		// one entry: the description, given when the text area loses the focus
		edt(() -> {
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
		edt(() -> {
			panel.setSamples(Arrays.asList(a, b));
			for (Component c : ((Container) editor(ColumnField.RATING)).getComponents())
				if (c instanceof AbstractButton && "R3".equals(((AbstractButton) c).getActionCommand()))
					((AbstractButton) c).doClick();
			((AbstractButton) editor(ColumnField.OBSOLETE)).doClick();
			((AbstractButton) editor(ModeAudio.EX_HASBUILDER)).doClick();
			((javax.swing.JComboBox) editor(ModeAudio.EX_TYPE)).setSelectedItem(1);
		});
		for (clArchiveEntry e : Arrays.asList(a, b)) {
			clArchiveEntry stored = clArchiveEntry.readFromDb(e.getId());
			assertEquals(enRating.R3, stored.getRating());
			assertTrue(stored.isObsolete());
			assertEquals(Boolean.TRUE, stored.getValue(ModeAudio.EX_HASBUILDER).iterator().next());
			assertEquals(1, stored.getValue(ModeAudio.EX_TYPE).iterator().next());
		}

		// "...": the fields not shown in rows, in their dialog
		edt(() -> button("...").doClick());
		MissingFieldsDialog more = (MissingFieldsDialog) window(w -> w instanceof MissingFieldsDialog);
		assertTrue(call(() -> find(more, c -> c instanceof itMelmeraRenderer
				&& ColumnField.FILETYPE.equals(((itMelmeraRenderer) c).getDataField())) != null));
	}

	@Test
	void groupAloneAndDiskOnlyEntriesLimitTheFields() throws Exception {
		clArchiveEntry group = clArchiveEntry.createGroupEntry("drums");
		edt(() -> panel.setSamples(group));
		assertTrue(call(() -> editor(ColumnField.TAGS_FEELING).isEnabled()));
		assertFalse(call(() -> editor(ColumnField.DESCRIPTION).isEnabled()));
		assertFalse(call(() -> ((Container) editor(ColumnField.RATING)).getComponent(0).isEnabled()));
		assertFalse(call(() -> panel.btnRefresh.isVisible()));

		NonDatabaseEntry disk = new NonDatabaseEntry(TestSupport.wav(dir, "disk/d.wav", 8000, 16, 1, 0.2f));
		edt(() -> panel.setSamples(disk));
		assertFalse(call(() -> editor(ColumnField.DESCRIPTION).isEnabled()));
		assertFalse(call(() -> ((Container) editor(ColumnField.RATING)).getComponent(0).isEnabled()));
		assertFalse(call(() -> panel.btnDelete.isEnabled()));
	}

	@Test
	void refreshRelocateAndAddDiskOnlyEntries() throws Exception {
		// a changed file is analysed again
		clArchiveEntry c = entry("refresh/c.wav", 1);
		TestSupport.wav(dir, "refresh/c.wav", 8000, 16, 2, 0.5f).setLastModified(System.currentTimeMillis() + 5000);
		edt(() -> panel.setSamples(clArchiveEntry.readFromDb(c.getId())));
		edt(() -> panel.btnRefresh.doClick());
		waitFor(() -> read(c).getChannels() == 2);

		// a file not found: the user chooses its new place
		File moved = new File(dir, "moved/c.wav");
		moved.getParentFile().mkdirs();
		Files.move(c.getFile().toPath(), moved.toPath());
		edt(() -> panel.setSamples(read(c)));
		assertEquals(clArchiveEntry.enFileStatus.NOTFOUND.name(), call(() -> panel.btnRefresh.getActionCommand()));
		SwingUtilities.invokeLater(() -> panel.btnRefresh.doClick());
		JFileChooser chooser = chooser();
		edt(() -> {
			chooser.setSelectedFile(moved);
			chooser.approveSelection();
		});
		waitFor(() -> moved.equals(read(c).getFile()));

		// several files not found: the user chooses their new folder
		clArchiveEntry d = entry("refresh/d.wav", 1), e = entry("refresh/e.wav", 1);
		File folder = new File(dir, "moved2");
		folder.mkdirs();
		for (clArchiveEntry x : Arrays.asList(d, e))
			Files.move(x.getFile().toPath(), new File(folder, x.getFilename()).toPath());
		edt(() -> panel.setSamples(Arrays.asList(read(d), read(e))));
		SwingUtilities.invokeLater(() -> panel.btnRefresh.doClick());
		JFileChooser folderChooser = chooser();
		edt(() -> {
			folderChooser.setSelectedFile(folder);
			folderChooser.approveSelection();
		});
		waitFor(() -> folder.equals(read(d).getParentFolder()) && folder.equals(read(e).getParentFolder()));

		// a file found only on disk is added
		File f = TestSupport.wav(dir, "disk/f.wav", 8000, 16, 1, 0.2f);
		edt(() -> panel.setSamples(new NonDatabaseEntry(f)));
		edt(() -> panel.btnRefresh.doClick());
		waitFor(() -> clArchiveEntry.readFromDbComplete(f) != null);
	}

	@Test
	void externalEditorOpensTheFileAndMarksItViewed() throws Exception {
		clArchiveEntry g = entry("editor/g.wav", 1);
		File out = new File(dir, "editor-args.txt");
		File script = new File(dir, "editor.sh");
		Files.writeString(script.toPath(), "#!/bin/sh\necho \"$1\" > " + out.getPath() + "\n");
		script.setExecutable(true);
		MyApp.getInstance().setPreference("application.editor", script.getPath());

		edt(() -> {
			panel.setSamples(g);
			panel.btnExternalEditor.doClick();
		});
		waitFor(() -> out.exists() && Files.readString(out.toPath()).trim().equals(g.getFile().getAbsolutePath()));
		try (Statement st = MyApp.getInstance().getArchive().getConnection().createStatement();
				ResultSet res = st.executeQuery("SELECT count(*) FROM viewed WHERE entryid=" + g.getId())) {
			res.next();
			assertEquals(1, res.getInt(1));
		}
	}

	@Test
	void externalEditorOfAGroupRenamesIt() throws Exception {
		clArchiveEntry group = clArchiveEntry.createGroupEntry("pads");
		edt(() -> panel.setSamples(group));
		SwingUtilities.invokeLater(() -> panel.btnExternalEditor.doClick());
		JDialog dialog = (JDialog) window(w -> w instanceof JDialog && find(w, x -> x instanceof javax.swing.JTextField) != null);
		edt(() -> {
			((javax.swing.JTextField) find(dialog, x -> x instanceof javax.swing.JTextField)).setText("soft pads");
			((AbstractButton) find(dialog, x -> x instanceof JButton
					&& MyApp.getInstance().getLabel("OptionPane.okButtonText").equals(((JButton) x).getText()))).doClick();
		});
		waitFor(() -> "soft pads".equals(clArchiveEntry.readFromDb(group.getId()).getFilename()));
	}

	@Test
	void playToTheEndAndStop() throws Exception {
		String play = MyApp.getInstance().getLabel("btnSamplePlay"), stop = MyApp.getInstance().getLabel("btnSampleStop");
		DefaultPlayerBox box = call(() -> panel.getPlayeBox());
		List<String> shown = new CopyOnWriteArrayList<>();
		boolean[] stopWhenShown = new boolean[1];
		edt(() -> box.btnPlay.addPropertyChangeListener("text", e -> {
			shown.add((String) e.getNewValue());
			if (stopWhenShown[0] && stop.equals(e.getNewValue())) {
				stopWhenShown[0] = false;
				box.btnPlay.doClick();
			}
		}));

		// to the end: the button says Stop while the file plays into the null device, then Play again
		edt(() -> panel.setSamples(entry("play/h.wav", 1)));
		assertTrue(call(() -> box.btnPlay.isEnabled()));
		shown.clear();
		edt(() -> box.btnPlay.doClick());
		waitFor(() -> shown.equals(List.of(stop, play)));

		// stopped by the user as soon as Stop shows (the null device takes a file at once: the end may come first)
		edt(() -> panel.setSamples(entry("play/i.wav", 8)));
		shown.clear();
		stopWhenShown[0] = true;
		edt(() -> box.btnPlay.doClick());
		waitFor(() -> !stopWhenShown[0] && play.equals(shown.get(shown.size() - 1)) && !box.playing && !box.slider.isVisible());
	}

	@Test
	void deleteAfterConfirmationKeepsTheFiles() throws Exception {
		clArchiveEntry j = entry("delete/j.wav", 1), k = entry("delete/k.wav", 1);
		edt(() -> panel.setSamples(Arrays.asList(j, k)));
		SwingUtilities.invokeLater(() -> panel.btnDelete.doClick());
		JDialog confirm = (JDialog) window(w -> w instanceof JDialog && find(w, x -> x instanceof JOptionPane) != null);
		edt(() -> ((JOptionPane) find(confirm, x -> x instanceof JOptionPane)).setValue(JOptionPane.YES_OPTION));
		waitFor(() -> count("SELECT count(*) FROM entry WHERE id in (" + j.getId() + "," + k.getId() + ")") == 0);
		assertTrue(j.getFile().exists() && k.getFile().exists());
	}

	// ---------------------------------------------------------------------------------------------

	private static clArchiveEntry entry(String name, float seconds) throws Exception {
		return clArchiveEntry.createFileEntry(TestSupport.wav(dir, name, 8000, 16, 1, seconds));
	}

	private static clArchiveEntry read(clArchiveEntry e) throws Exception {
		return clArchiveEntry.readFromDb(e.getId());
	}

	private static Timestamp modified(clArchiveEntry e) throws Exception {
		try (Statement st = MyApp.getInstance().getArchive().getConnection().createStatement();
				ResultSet res = st.executeQuery("SELECT modified FROM entry WHERE id=" + e.getId())) {
			res.next();
			return res.getTimestamp(1);
		}
	}

	private static int count(String sql) throws Exception {
		try (Statement st = MyApp.getInstance().getArchive().getConnection().createStatement();
				ResultSet res = st.executeQuery(sql)) {
			res.next();
			return res.getInt(1);
		}
	}

	/** the component of the panel's row that shows the field */
	private Component editor(DataField field) {
		return find(panel, c -> c instanceof itMelmeraRenderer && field.equals(((itMelmeraRenderer) c).getDataField()));
	}

	private JButton button(String text) {
		return (JButton) find(panel, c -> c instanceof JButton && text.equals(((JButton) c).getText()));
	}

	private static Component find(Component root, java.util.function.Predicate<Component> test) {
		if (test.test(root))
			return root;
		if (root instanceof Container)
			for (Component c : ((Container) root).getComponents()) {
				Component found = find(c, test);
				if (found != null)
					return found;
			}
		return null;
	}

	/** waits for a shown window */
	private static Window window(java.util.function.Predicate<Window> test) throws Exception {
		Window[] found = new Window[1];
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && test.test(w))
					found[0] = w;
			return found[0] != null;
		});
		return found[0];
	}

	/** waits for the shown file chooser of the panel */
	private JFileChooser chooser() throws Exception {
		Window w = window(x -> find(x, c -> c instanceof JFileChooser) != null);
		return (JFileChooser) find(w, c -> c instanceof JFileChooser);
	}

	interface Check {
		boolean ok() throws Exception;
	}

	private static void waitFor(Check check) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			boolean[] ok = new boolean[1];
			SwingUtilities.invokeAndWait(() -> {
				try {
					ok[0] = check.ok();
				} catch (Exception ex) {
					ok[0] = false;
				}
			});
			if (ok[0])
				return;
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(50);
		}
	}

	interface Job {
		void run() throws Exception;
	}

	private static void edt(Job job) throws Exception {
		Exception[] error = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				job.run();
			} catch (Exception ex) {
				error[0] = ex;
			}
		});
		if (error[0] != null)
			throw error[0];
	}

	private static <T> T call(Callable<T> callable) throws Exception {
		Object[] result = new Object[1];
		edt(() -> result[0] = callable.call());
		assertNotNull(result);
		return (T) result[0];
	}
}
