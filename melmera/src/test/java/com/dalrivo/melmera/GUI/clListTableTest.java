/*
 * Checks the List page's results table on a real archive, with entries made from WAV files written
 * by `TestSupport.wav`. Each test builds a new tab through `showTab`, and `cellText` reads a cell
 * through the table's own renderer. The file status test changes files on disk after they are
 * archived, then reads the status column and reruns a folder query on the tab. The tag column
 * tests go through the context menu and its chooser dialog and save the layout to
 * `default.layout`; a second table then shows the same order. A synthetic mouse click on the
 * rating cell must reach the database.
 */
package com.dalrivo.melmera.GUI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.dalrivo.melmera.TestSupport.button;
import static com.dalrivo.melmera.TestSupport.closeMessage;
import static com.dalrivo.melmera.TestSupport.inDialog;
import static com.dalrivo.melmera.TestSupport.onEdt;
import static com.dalrivo.melmera.TestSupport.showInFrame;
import static com.dalrivo.melmera.TestSupport.waitUntil;

import com.dalrivo.melmera.TestSupport;
import com.dalrivo.melmera.Compute.ColumnField;
import com.dalrivo.melmera.Compute.ExtraSearchOption;
import com.dalrivo.melmera.Compute.FileCriteria;
import com.dalrivo.melmera.Compute.FileQuery;
import com.dalrivo.melmera.Compute.MyApp;
import com.dalrivo.melmera.Compute.SearchOptions;
import com.dalrivo.melmera.Compute.clArchiveEntry;
import com.dalrivo.melmera.Compute.clEntryTagSource;
import com.dalrivo.melmera.Compute.clTag;
import com.dalrivo.melmera.Compute.enRating;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The List page's table: file status of found, deleted, changed and moved files, tag-category column and saved layout, rating in the table.
 */
class clListTableTest {

	/** A results tab of the List page, shown in a frame, with these entries */
	private static clResultsPanel showTab(clArchiveEntry... entries) throws Exception {
		// Each call builds a fresh `clListPanel`, so a saved layout is read anew. `validate` lays
		// out the frame, giving columns real widths before any cell rectangle is read.
		return onEdt(() -> {
			clListPanel list = new clListPanel();
			JFrame frame = showInFrame(list, 1200, 800);
			clResultsPanel panel = list.getCurrentResultsPanel();
			panel.show(Arrays.asList(entries));
			frame.validate();
			return panel;
		});
	}

	/** The text a cell of the table shows */
	private static String cellText(clListTable table, int row, Object field) throws Exception {
		return onEdt(() -> {
			// `columns` maps a field or tag column identifier to its TableColumn. The model index
			// is converted to a view index because columns can be moved or hidden.
			int col = table.convertColumnIndexToView(table.columns.get(field).getModelIndex());
			// The renderer is configured for the cell as it would be for painting. It is expected
			// to be a JLabel, otherwise the cast fails.
			Component c = table.prepareRenderer(table.getCellRenderer(row, col), row, col);
			return ((JLabel) c).getText();
		});
	}

	/**
	 * Finds the context-menu item whose text equals the localised label for `key`, or returns
	 * null.
	 */
	private static JMenuItem menu(clListTable table, String key) {
		String text = MyApp.getInstance().getLabel(key);
		for (Component c : table.choicemenu.getComponents())
			if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText()))
				return (JMenuItem) c;
		return null;
	}

	@Test
	void fileStatusOfFoundDeletedChangedAndMovedFiles() throws Exception {
		File dir = TestSupport.newArchive();
		// There are four cases. The kept file is untouched. The deleted file is removed. The
		// changed file gets a modification time 60 s ahead, so it no longer matches what was
		// stored. The moved file is renamed into `other`.
		clArchiveEntry kept = clArchiveEntry.createFileEntry(TestSupport.wav(dir, "snd/kept.wav", 8000, 16, 1, 0.1f));
		File deletedFile = TestSupport.wav(dir, "snd/deleted.wav", 8000, 16, 1, 0.1f);
		clArchiveEntry deleted = clArchiveEntry.createFileEntry(deletedFile);
		File changedFile = TestSupport.wav(dir, "snd/changed.wav", 8000, 16, 1, 0.1f);
		clArchiveEntry changed = clArchiveEntry.createFileEntry(changedFile);
		File movedFile = TestSupport.wav(dir, "snd/moved.wav", 8000, 16, 1, 0.1f);
		clArchiveEntry moved = clArchiveEntry.createFileEntry(movedFile);
		assertTrue(deletedFile.delete());
		assertTrue(changedFile.setLastModified(System.currentTimeMillis() + 60000));
		File elsewhere = new File(dir, "other");
		assertTrue(elsewhere.mkdir() && movedFile.renameTo(new File(elsewhere, "moved.wav")));

		clResultsPanel tab = showTab(kept, deleted, changed, moved);
		clListTable table = tab.getResultsListPanel();
		assertEquals(MyApp.getInstance().getLabel("FileStatusFound"), cellText(table, 0, ColumnField.FILESTATUS));
		assertEquals(MyApp.getInstance().getLabel("FileStatusNotFound"), cellText(table, 1, ColumnField.FILESTATUS));
		assertEquals(MyApp.getInstance().getLabel("FileStatusOutdated"), cellText(table, 2, ColumnField.FILESTATUS));
		// The moved file counts as not found at its stored path, the same as the deleted one.
		assertEquals(MyApp.getInstance().getLabel("FileStatusNotFound"), cellText(table, 3, ColumnField.FILESTATUS));

		// searched in the folder it was moved to, misplaced files included: it is shown misplaced
		SearchOptions query = SearchOptions.createEmptyQuery();
		// A file criterion on `other`; the trailing separator makes the value a folder path.
		ExtraSearchOption folder = new ExtraSearchOption(ColumnField.FILE);
		folder.setDataComparator(FileCriteria.ARCHIVE_ONLY_CRITERIA);
		folder.setValue(new FileQuery(elsewhere.getPath() + File.separator, false, true));
		query.addSearchOption(folder);
		// `setQuery` reruns the search in the background, so the test waits for the single row
		// rather than reading at once.
		SwingUtilities.invokeAndWait(() -> tab.setQuery(query));
		waitUntil(() -> table.getRowCount() == 1);
		assertEquals(MyApp.getInstance().getLabel("FileStatusMisplaced"), cellText(table, 0, ColumnField.FILESTATUS));
	}

	@Test
	void tagColumnAddedOnceAndLayoutReadBack() throws Exception {
		File dir = TestSupport.newArchive();
		clTag instrument = clTag.create("instrument");
		clTag piano = clTag.create("piano");
		piano.setParent(instrument);
		clArchiveEntry entry = clArchiveEntry.createFileEntry(TestSupport.wav(dir, "snd/one.wav", 8000, 16, 1, 0.1f));
		clEntryTagSource.create(entry, piano);
		clListTable table = showTab(entry).getResultsListPanel();

		// "Add column": the chooser dialog, its parent tag selected, OK
		for (int i = 0; i < 2; i++) {
			// `invokeLater` because the chooser is modal and would block the caller; `inDialog`
			// waits for its combo box to appear.
			SwingUtilities.invokeLater(menu(table, "mnuAddColumn")::doClick);
			clTagComboBox tags = inDialog(clTagComboBox.class);
			SwingUtilities.invokeAndWait(() -> {
				tags.setSelectedItem(instrument);
				button(SwingUtilities.getWindowAncestor(tags), MyApp.getInstance().getLabel("OptionPane.okButtonText")).doClick();
			});
			// On the second pass the OK is answered with the duplicate-column message, which
			// `closeMessage` reads and dismisses.
			if (i == 1) {
				// the same column twice is refused
				assertEquals(MyApp.getInstance().getLabel("errDubbelColumn"), closeMessage());
			}
		}
		// The new column is appended last and shows the entry's child tag of "instrument".
		assertEquals("piano", cellText(table, 0, table.getColumnModel().getColumn(table.getColumnCount() - 1).getIdentifier()));

		// hide a column, move two, save the layout, and find it again in a new table
		SwingUtilities.invokeAndWait(() -> {
			table.hideColumn(table.columns.get(ColumnField.DURATION));
			// The tag column goes from last to view position 1, which shifts the former column 1
			// to 2. That column is then moved to the second-to-last place.
			table.moveColumn(table.getColumnCount() - 1, 1);
			table.moveColumn(2, table.getColumnCount() - 2);
		});
		SwingUtilities.invokeAndWait(menu(table, "mnuSaveColumnsLayout")::doClick);
		assertTrue(new File(dir, "default.layout").isFile());
		// A new table must read `default.layout` back: same view order, tag column at position 1,
		// duration hidden.
		clListTable again = showTab(entry).getResultsListPanel();
		assertEquals(onEdt(() -> viewOrder(table)), onEdt(() -> viewOrder(again)));
		assertEquals("piano", cellText(again, 0, again.getColumnModel().getColumn(1).getIdentifier()));
		assertTrue(!onEdt(() -> again.columns.get(ColumnField.DURATION).isVisible()));
	}

	@Test
	void removedTagColumnLeavesTheNextOneItsTags() throws Exception {
		File dir = TestSupport.newArchive();
		clTag instrument = clTag.create("instrument"), piano = clTag.create("piano");
		clTag style = clTag.create("style"), jazz = clTag.create("jazz");
		piano.setParent(instrument);
		jazz.setParent(style);
		clArchiveEntry entry = clArchiveEntry.createFileEntry(TestSupport.wav(dir, "snd/one.wav", 8000, 16, 1, 0.1f));
		clEntryTagSource.create(entry, piano);
		clEntryTagSource.create(entry, jazz);
		clListTable table = showTab(entry).getResultsListPanel();
		TestSupport.runOnEdt(() -> {
			table.addColumnForTag(instrument.getId());
			table.addColumnForTag(style.getId());
			// Removes the "instrument" column, second to last. The remaining "style" column must
			// still show its own tag, "jazz".
			table.removeColumn(table.getColumnModel().getColumn(table.getColumnCount() - 2));
		});
		assertEquals("jazz", cellText(table, 0, table.getColumnModel().getColumn(table.getColumnCount() - 1).getIdentifier()));
	}

	@Test
	void severalEntriesAppendedToASortedTableAreAllShown() throws Exception {
		File dir = TestSupport.newArchive();
		clArchiveEntry[] entries = new clArchiveEntry[3];
		for (int i = 0; i < entries.length; i++)
			entries[i] = clArchiveEntry.createFileEntry(TestSupport.wav(dir, "snd/" + i + ".wav", 8000, 16, 1, 0.1f));
		clListTable table = showTab(entries[0]).getResultsListPanel();
		// Appending two entries after sorting by sample must add both rows to the sorted view: 1 +
		// 2 = 3.
		TestSupport.runOnEdt(() -> {
			table.show(new java.util.ArrayList<>(List.of(entries[0])));
			table.getRowSorter().toggleSortOrder(table.columns.get(ColumnField.SAMPLE).getModelIndex());
			table.append(Arrays.asList(entries[1], entries[2]));
		});
		assertEquals(3, (int) onEdt(table::getRowCount));
	}

	private static List<String> viewOrder(clListTable table) {
		return IntStream.range(0, table.getColumnCount()).mapToObj(table::getColumnName).collect(Collectors.toList());
	}

	@Test
	void ratingClickedInTheTableIsStored() throws Exception {
		File dir = TestSupport.newArchive();
		clArchiveEntry entry = clArchiveEntry.createFileEntry(TestSupport.wav(dir, "snd/one.wav", 8000, 16, 1, 0.1f));
		clListTable table = showTab(entry).getResultsListPanel();

		// a click on the third star of the rating cell
		Rectangle cell = onEdt(() -> table.getCellRect(0, table.convertColumnIndexToView(table.columns.get(ColumnField.RATING).getModelIndex()), false));
		// Aims at the middle of the third star: 2 px inset, plus two icon widths, plus half an
		// icon. With 16 px icons that is 2 + 32 + 8 = 42 px from the cell's left edge.
		int x = cell.x + 2 + clRatingSelector.icoOk.getIconWidth() * 2 + clRatingSelector.icoOk.getIconWidth() / 2;
		int y = cell.y + cell.height / 2;
		SwingUtilities.invokeAndWait(() -> {
			long now = System.currentTimeMillis();
			// Press and release are dispatched directly to the table at the same point, with no
			// real mouse.
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, now, InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_RELEASED, now, 0, x, y, 1, false, MouseEvent.BUTTON1));
		});
		// An empty task on the event thread lets work queued by the click handler finish before
		// the database is read.
		SwingUtilities.invokeAndWait(() -> {});
		assertEquals(enRating.R3, clArchiveEntry.readFromDb(entry.getId()).getRating());
	}
}
