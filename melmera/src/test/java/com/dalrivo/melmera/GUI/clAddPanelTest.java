package com.dalrivo.melmera.GUI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.dalrivo.melmera.TestSupport.closeMessage;
import static com.dalrivo.melmera.TestSupport.find;
import static com.dalrivo.melmera.TestSupport.runOnEdt;
import static com.dalrivo.melmera.TestSupport.waitUntil;

import com.dalrivo.melmera.TestSupport;
import com.dalrivo.melmera.Compute.MyApp;
import com.dalrivo.melmera.Compute.clArchiveEntry;
import com.dalrivo.melmera.Compute.clEntryTagFeeling;
import com.dalrivo.melmera.Compute.clEntryTagSource;
import com.dalrivo.melmera.Compute.clTag;
import com.dalrivo.melmera.Compute.enRating;

import java.awt.Container;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Add page of the running program (Melmera under Xvfb, on its own new archive): adding files and folders
 * with default values, the default values menu, and files dropped on a results table.
 */
public class clAddPanelTest {

	/**
	 * Started once; the tests share the program and its archive, each in its own subfolder of dir.
	 */
	static Melmera melmera;
	static File dir;
	static clTag drums, studio;

	@BeforeAll
	static void start() throws Exception {
		dir = Files.createTempDirectory("melmera").toFile();
		// Set before main, so the program starts on a new archive in this folder.
		System.setProperty("user.dir", dir.getPath());
		Melmera.main(new String[0]);
		melmera = Melmera.getInstance();
		// Nothing is clicked until the main window shows.
		waitUntil(15000, melmera::isShowing);
		drums = clTag.create("drums");
		studio = clTag.create("studio");
		// files still being written end with ".part.wav"
		MyApp.getInstance().setPreference("ongoingregexp", "\\.part\\.wav$");
	}

	/** Clicks a button of the Add page, found by its label key; later on the EDT, as it may open a modal dialog */
	static void click(String labelKey) throws Exception {
		click(melmera.addPanel, labelKey);
	}

	/** Clicks a menu item shown, found by its label key */
	static void clickMenu(String labelKey) throws Exception {
		click(null, labelKey);
	}

	/**
	 * With no scope, every showing window is searched; the first showing button with that text
	 * wins.
	 */
	static void click(Container scope, String labelKey) throws Exception {
		String text = MyApp.getInstance().getLabel(labelKey);
		AtomicReference<AbstractButton> button = new AtomicReference<>();
		runOnEdt(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && button.get() == null)
					button.set(find(scope != null ? scope : w, AbstractButton.class, b -> b.isShowing() && text.equals(b.getText())));
		});
		assertNotNull(button.get(), labelKey);
		// Clicked later, not inside runOnEdt: a modal dialog opened by the click would otherwise
		// block this thread; the tests then wait through closeMessage.
		SwingUtilities.invokeLater(() -> button.get().doClick());
	}

	/** Selects the Add page, as its button does */
	static clAddPanel addPage() throws Exception {
		runOnEdt(() -> melmera.addPage.select());
		return melmera.addPanel;
	}

	/**
	 * The message expected when n entries are added.
	 */
	static String added(int n) {
		return MyApp.getInstance().getFormattedLabel("labSamplesAdded", new Object[] { n });
	}

	/** @return for each entry of the archive whose file is in the folder: name type rate bits channels rating idtype description extra feeling-tags source-tags */
	static List<String> entries(File folder) throws Exception {
		List<String> rows = new ArrayList<>();
		// A url prefix match, so subfolders count; ordered by url: a.wav, folder/b.wav,
		// folder/known.wav, folder/sub/c.wav. An entry with no tag gives null, appended as the
		// text null.
		try (Statement st = MyApp.getInstance().getArchive().getConnection().createStatement();
				ResultSet res = st.executeQuery("select e.filename || ' ' || e.filetype || ' ' || e.samplerate || ' ' || e.bitrate || ' ' || e.channels, e.rating, e.idtype, e.description, e.extra,"
						+ " (select group_concat(t.label) from entrytagfeeling f join tag t on t.id = f.tagid where f.entryid = e.id),"
						+ " (select group_concat(t.label) from entrytagsource s join tag t on t.id = s.tagid where s.entryid = e.id)"
						+ " from entry e where e.url like '" + folder.getPath() + "%' order by e.url")) {
			while (res.next())
				rows.add(res.getString(1) + " " + res.getString(2) + " " + res.getString(3) + " " + res.getString(4) + " "
						+ res.getString(5) + " " + res.getString(6) + " " + res.getString(7));
		}
		return rows;
	}

	@Test
	void addFilesAndFolderWithDefaultValues() throws Exception {
		File in = new File(dir, "add");
		File a = TestSupport.wav(in, "a.wav", 44100, 16, 2, 1f);
		File folder = new File(in, "folder");
		TestSupport.wav(folder, "b.wav", 22050, 16, 1, 0.5f);
		TestSupport.wav(folder, "sub/c.wav", 8000, 8, 1, 0.5f);
		TestSupport.wav(folder, "d.part.wav", 8000, 8, 1, 0.5f); // still being written: skipped
		File known = TestSupport.wav(folder, "known.wav", 8000, 8, 1, 0.5f); // already in the archive: skipped
		clArchiveEntry.createFileEntry(known);
		// Taken before, to count the one new tab that TONEWTAB adds.
		int tabs = melmera.listPanel.tabbedPane.getTabCount();

		clAddPanel add = addPage();
		runOnEdt(() -> {
			// Values left by an earlier test are cleared first.
			add.clearDefaultValues();
			add.filechooser.setSelectedFiles(new File[] { a, folder });
			add.chkParseSubdir.setSelected(true);
			add.chkIncludeTempFiles.doClick();
			add.lstBehaviour.setSelectedItem(Behaviour.TONEWTAB);
			add.panTags_Feeling.setValues(Arrays.asList(new clEntryTagFeeling((List<clArchiveEntry>) null, drums, 1, null)));
			add.panTags_Source.setValues(Arrays.asList(new clEntryTagSource((List<clArchiveEntry>) null, studio, 1, null)));
			add.lstType.setValue(1);
			add.chkHasBuilder.setValue(true);
			add.selRating.setValue(enRating.R4);
			add.txtDescription.setText("from the add page");
		});
		click("btnFileChooserAudio");
		// 3: a, b and c; d.part.wav matches the ongoing pattern and known.wav is already stored.
		assertEquals(added(3), closeMessage(15000));

		// Shared by the three added rows: rating, idtype, description, extra, then feeling and
		// source tags; known.wav keeps its own values.
		String defaults = " R4 null from the add page [{\"builder\":\"true\"},{\"type\":\"1\"}] drums studio";
		assertEquals(Arrays.asList("a.wav wav 44100.0 16 2" + defaults, "b.wav wav 22050.0 16 1" + defaults,
				"known.wav wav 8000.0 8 1 UR null null [{\"builder\":\"false\"}] null null", "c.wav wav 8000.0 8 1" + defaults), entries(in));
		// shown in a new tab of the List page
		runOnEdt(() -> {
			assertEquals(tabs + 1, melmera.listPanel.tabbedPane.getTabCount());
			// Only the 3 added entries, not known.wav.
			assertEquals(3, melmera.listPanel.getCurrentResultsPanel().getResultsListPanel().getRowCount());
			assertTrue(melmera.listPanel.isShowing());
		});
	}

	@Test
	void aFileAlreadyInTheArchiveIsSkippedWhenNotFilteredOut() throws Exception {
		File in = new File(dir, "again");
		File known = TestSupport.wav(in, "known.wav", 8000, 8, 1, 0.5f), fresh = TestSupport.wav(in, "new.wav", 8000, 8, 1, 0.5f);
		// known is stored beforehand, with drums as its feeling tag.
		clEntryTagFeeling.create(clArchiveEntry.createFileEntry(known), drums);
		clAddPanel add = addPage();
		runOnEdt(() -> {
			add.clearDefaultValues();
			add.chkLimitToUnknown.doClick(); // unticked: files already in the archive are offered too
			add.filechooser.setSelectedFiles(new File[] { known, fresh });
			add.panTags_Feeling.setValues(Arrays.asList(new clEntryTagFeeling((List<clArchiveEntry>) null, drums, 1, null)));
			add.panTags_Source.setValues(Arrays.asList(new clEntryTagSource((List<clArchiveEntry>) null, studio, 1, null)));
			add.selRating.setValue(enRating.R4);
		});
		click("btnFileChooserAudio");
		// One added, new.wav; known.wav, though offered, is skipped and keeps UR, drums and no
		// studio.
		assertEquals(added(1), closeMessage(15000));
		assertEquals(Arrays.asList("known.wav wav 8000.0 8 1 UR null null [{\"builder\":\"false\"}] drums null",
				"new.wav wav 8000.0 8 1 R4 null null [{\"builder\":\"false\"}] drums studio"), entries(in));
	}

	@Test
	void aFileNoAnalyserReadsIsReportedNotStored() throws Exception {
		File txt = new File(dir, "unread/notes.txt");
		txt.getParentFile().mkdirs();
		Files.writeString(txt.toPath(), "not a sound");
		clAddPanel add = addPage();
		runOnEdt(() -> {
			// The all-files filter lets the .txt file be chosen; it is turned away later, as no
			// analyser reads it.
			add.filechooser.setFileFilter(add.filters.get(add.ALL_FILTER));
			add.filechooser.setSelectedFiles(new File[] { txt });
		});
		click("btnFileChooserAudio");
		String msg = closeMessage(15000);
		// The message starts with the no-samples label and a line break, with details after.
		assertTrue(msg.startsWith(MyApp.getInstance().getLabel("labNoSamplesAdded") + "\n"), msg);
		assertEquals(Collections.emptyList(), entries(txt.getParentFile()));
	}

	@Test
	void defaultValuesSaveClearReset() throws Exception {
		clAddPanel add = addPage();
		runOnEdt(() -> {
			add.clearDefaultValues();
			add.panTags_Feeling.setValues(Arrays.asList(new clEntryTagFeeling((List<clArchiveEntry>) null, drums, 1, null)));
			add.lstType.setValue(1);
			add.selRating.setValue(enRating.R2);
			add.txtDescription.setText("saved");
			// ticked then clicked again: the builder box is left mixed, which saves as not ticked
			((AbstractButton) add.chkHasBuilder).doClick();
			((AbstractButton) add.chkHasBuilder).doClick();
			add.chkParseSubdir.setSelected(true);
			add.lstBehaviour.setSelectedItem(Behaviour.REPLACE);
		});
		click("btnDefaultValues");
		clickMenu("btnSaveDefaultValues");
		// An empty task queued behind the menu click, so the save has run before the preference is
		// read.
		runOnEdt(() -> {});
		DefaultValues saved = (DefaultValues) MyApp.getInstance().getSerializablePreference("default.values", null);
		assertEquals("saved", saved.getDescription());
		assertEquals(enRating.R2, saved.getRating());
		assertEquals(1, saved.getType());
		// The mixed builder box is saved as false.
		assertFalse(saved.isRebuildable());
		assertEquals("drums", saved.getTagsFeeling().iterator().next().getRelated().getLabel());

		click("btnDefaultValues");
		// Clear empties the page, not the saved preference, which reset brings back below.
		clickMenu("btnClearDefaultValues");
		runOnEdt(() -> {
			assertEquals("", add.txtDescription.getText());
			assertEquals(enRating.UR, add.selRating.getValue());
			assertEquals(null, add.lstType.getValue());
			assertTrue(add.panTags_Feeling.getRelations().isEmpty());
			assertFalse(add.chkParseSubdir.isSelected());
			assertEquals(Behaviour.APPEND, add.lstBehaviour.getSelectedItem());
		});

		click("btnDefaultValues");
		clickMenu("btnResetDefaultValues");
		runOnEdt(() -> {
			assertEquals("saved", add.txtDescription.getText());
			assertEquals(enRating.R2, add.selRating.getValue());
			assertEquals(1, add.lstType.getValue());
			assertEquals("drums", add.panTags_Feeling.getRelations().iterator().next().getRelated().getLabel());
			assertTrue(add.chkParseSubdir.isSelected());
		});
	}

	@Test
	void dropFilesOnAResultsTableThenAddThem() throws Exception {
		File in = new File(dir, "dropped");
		List<File> files = Arrays.asList(TestSupport.wav(in, "x.wav", 44100, 16, 1, 0.5f),
				TestSupport.wav(in, "y.wav", 44100, 16, 1, 0.5f), new File(in, "notes.txt"));
		Files.writeString(files.get(2).toPath(), "not a sound");
		// Offers only the file list flavour; the list holds the two wavs and the text file.
		Transferable dropped = new Transferable() {
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { DataFlavor.javaFileListFlavor };
			}

			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return DataFlavor.javaFileListFlavor.equals(flavor);
			}

			public Object getTransferData(DataFlavor flavor) {
				return files;
			}
		};
		runOnEdt(() -> {
			melmera.listPage.select();
			clListTable table = melmera.listPanel.getCurrentResultsPanel().getResultsListPanel();
			// importData is called directly in place of a real drag; the drop switches to the Add
			// page.
			assertTrue(table.getTransferHandler().importData(new TransferHandler.TransferSupport(table, dropped)));
			clAddPanel add = melmera.addPanel;
			assertTrue(add.isShowing());
			// the dropped files list shows the files an analyser reads
			assertTrue(add.droppedfilechooser.isShowing());
			// 2: the text file is left out, as no analyser reads it.
			assertEquals(2, add.droppedfilechooser.getRowCount());
			// Cleared after the drop and before adding, so earlier defaults do not carry into
			// these entries.
			add.clearDefaultValues();
		});
		click("btnFileChooserAudio");
		assertEquals(added(2), closeMessage(15000));
		// Only the two wavs are stored.
		assertEquals(2, entries(in).size());
	}
}
