package com.dalrivo.melmera.GUI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.dalrivo.melmera.TestSupport.button;
import static com.dalrivo.melmera.TestSupport.comparator;
import static com.dalrivo.melmera.TestSupport.editor;
import static com.dalrivo.melmera.TestSupport.find;
import static com.dalrivo.melmera.TestSupport.onEdt;
import static com.dalrivo.melmera.TestSupport.runOnEdt;
import static com.dalrivo.melmera.TestSupport.showInFrame;

import com.formdev.flatlaf.FlatIntelliJLaf;
import com.dalrivo.melmera.TestSupport;
import com.dalrivo.melmera.Compute.ColumnField;
import com.dalrivo.melmera.Compute.ModeText;
import com.dalrivo.melmera.Compute.MyApp;
import com.dalrivo.melmera.Compute.Relation;
import com.dalrivo.melmera.Compute.SearchOptions;
import com.dalrivo.melmera.Compute.clArchiveEntry;
import com.dalrivo.melmera.Compute.clEntryEntry;
import com.dalrivo.melmera.Compute.dataComparator.ColumnCriteria;
import com.dalrivo.melmera.Compute.dataComparator.LikeComparator;
import com.dalrivo.melmera.GUI.zrenderer.BasicIntegerZEditor;
import com.dalrivo.melmera.GUI.zrenderer.BasicTriStateBooleanZEditor;
import com.dalrivo.melmera.GUI.zrenderer.TitleZEditor;

import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The texts mode (ModeText) on a real archive, under Xvfb: its detail panel stores and shows the title, its search
 * panel finds entries by title and by small text, with the threshold set on the Options page.
 */
class TextsModeTest {

	/**
	 * Shared by both tests: it holds the config file, the archive and the wav files, each test
	 * using its own subfolder.
	 */
	private static File dir;

	@BeforeAll
	static void archive() throws Exception {
		// Installed before any panel is built, so every component takes this look and feel.
		FlatIntelliJLaf.install();
		// as TestSupport.newArchive(), in the texts mode chosen as a user does, in the application folder's config file
		dir = Files.createTempDirectory("melmera").toFile();
		// Set before init, so the melmera.properties written here is the one read, and the mode is
		// texts, as the next lines check.
		System.setProperty("user.dir", dir.getPath());
		Files.writeString(new File(dir, "melmera.properties").toPath(), "application.mode=texts\n");
		MyApp.getInstance().init(true);
		assertTrue(MyApp.getInstance().mode instanceof ModeText);
		// One archive for the class: entries from both tests pile up in it, which is why search()
		// keeps only the folder "search".
		MyApp.getInstance().createArchive(new File(dir, "test.h2.db"));
	}

	@AfterEach
	void close() throws Exception {
		// Only the windows go; the archive and its entries stay for the next test.
		runOnEdt(TestSupport::disposeWindows);
	}

	@Test
	void titleEditedStoredAndDisplayed() throws Exception {
		// The channel count is what the panel shows as the count, here 2 for story.
		clArchiveEntry story = entry("edit/story.wav", 2), untitled = entry("edit/untitled.wav", 1),
				notes = entry("edit/notes.wav", 1);
		AbstractSamplePanel panel = onEdt(() -> MyApp.getInstance().mode.buildSamplePanel(null));
		runOnEdt(() -> showInFrame(panel, 1200, 800));

		// the title and the second information, typed in the detail panel; the count is shown
		runOnEdt(() -> {
			panel.setSamples(story);
			assertTrue(editor(panel, ColumnField.ISTR1) instanceof TitleZEditor);
			// Typed through the focus listeners, as the value is only given when the field loses
			// the focus.
			type((JTextField) editor(panel, ColumnField.ISTR1), "Long Story");
			type((JTextField) editor(panel, ColumnField.ISTR2), "chapter one");
			assertEquals("2", ((JLabel) editor(panel, ColumnField.CHANNELS)).getText());
			assertNotNull(find(panel, JLabel.class, l -> MyApp.getInstance().getLabel("displaytitle").equals(l.getText())));
		});
		// Read back from the database, so the check is on what was stored, not on the object the
		// panel edited.
		clArchiveEntry stored = clArchiveEntry.readFromDb(story.getId());
		assertEquals("Long Story", stored.getInfoStr1());
		assertEquals("chapter one", stored.getInfoStr2());
		assertEquals("Long Story", stored.getValue(ModeText.DISPLAY_TITLE).iterator().next());

		// shown again as stored
		runOnEdt(() -> panel.setSamples(untitled));
		runOnEdt(() -> panel.setSamples(clArchiveEntry.readFromDb(story.getId())));
		assertEquals("Long Story", onEdt(() -> ((JTextField) editor(panel, ColumnField.ISTR1)).getText()));

		// related entries are named by their title, or by their file name when they have none
		clEntryEntry.create(notes, story, Relation.Type.R);
		clEntryEntry.create(notes, untitled, Relation.Type.R);
		// Read again so that the relations just created come with it.
		runOnEdt(() -> panel.setSamples(clArchiveEntry.readFromDb(notes.getId())));
		assertNotNull(onEdt(() -> find(panel, c -> c instanceof AbstractRelationPanel.RelationLabel
				&& "Long Story".equals(((JLabel) c).getText()))));
		assertNotNull(onEdt(() -> find(panel, c -> c instanceof AbstractRelationPanel.RelationLabel
				&& "untitled.wav".equals(((JLabel) c).getText()))));
	}

	@Test
	void searchByTitleAndBySmallTextWithTheOptionsThreshold() throws Exception {
		// The channel counts 1 and 2 are the sizes set against the small-text threshold: both are
		// under the default 20, and with a threshold of 1 only the 1 stays small.
		clArchiveEntry mono = entry("search/mono.wav", 1), stereo = entry("search/stereo.wav", 2);
		AbstractSamplePanel detail = onEdt(() -> MyApp.getInstance().mode.buildSamplePanel(null));
		runOnEdt(() -> showInFrame(detail, 1200, 800));
		// Each title is typed and stored before the search panel is built.
		for (Object[] e : new Object[][] { { mono, "Short Story" }, { stereo, "Long Novel" } })
			runOnEdt(() -> {
				detail.setSamples((clArchiveEntry) e[0]);
				type((JTextField) editor(detail, ColumnField.ISTR1), (String) e[1]);
			});

		List<ActionEvent> events = new ArrayList<>();
		TextSearchPanel panel = onEdt(() -> (TextSearchPanel) MyApp.getInstance().mode.buildSearchPanel(null));
		runOnEdt(() -> panel.addActionListener(events::add));
		runOnEdt(() -> showInFrame(panel, 1200, 800));
		assertNotNull(onEdt(() -> find(panel, JLabel.class, l -> MyApp.getInstance().getLabel("displaytitle").equals(l.getText()))));

		// by title: alike, then exactly
		runOnEdt(() -> {
			comparator(panel, ColumnField.ISTR1).setSelectedItem(LikeComparator.LIKE);
			((JTextField) editor(panel, ColumnField.ISTR1)).setText("Story");
		});
		assertEquals(Set.of("mono.wav"), search(panel, events));
		runOnEdt(() -> {
			comparator(panel, ColumnField.ISTR1).setSelectedItem(ColumnCriteria.EQUAL);
			((JTextField) editor(panel, ColumnField.ISTR1)).setText("Long Novel");
		});
		assertEquals(Set.of("stereo.wav"), search(panel, events));

		// not small: none under the default threshold (20 lines)
		runOnEdt(() -> {
			((JTextField) editor(panel, ColumnField.ISTR1)).setText("");
			((BasicTriStateBooleanZEditor) editor(panel, ModeText.IS_SMALL_TEXT)).setValue(false);
		});
		assertEquals(Set.of(), search(panel, events));

		// the threshold set to 1 on the Options page: the stereo one (2) is no longer small
		clOptionsPanel options = onEdt(() -> {
			clOptionsPanel p = new clOptionsPanel();
			p.create();
			return p;
		});
		runOnEdt(() -> showInFrame(options, 1200, 800));
		runOnEdt(() -> {
			BasicIntegerZEditor threshold = (BasicIntegerZEditor) find(options, c -> c instanceof BasicIntegerZEditor);
			assertEquals("20", threshold.getText());
			threshold.setText("1");
			threshold.commitEdit();
		});
		assertEquals("1", MyApp.getInstance().getPreference("texts.ismall", ""));
		// Same search panel, not rebuilt: the new threshold is read when the search runs.
		assertEquals(Set.of("stereo.wav"), search(panel, events));
		runOnEdt(() -> ((BasicTriStateBooleanZEditor) editor(panel, ModeText.IS_SMALL_TEXT)).setValue(true));
		// Small ones only: mono, its 1 being within a threshold of 1.
		assertEquals(Set.of("mono.wav"), search(panel, events));
	}

	// ---------------------------------------------------------------------------------------------

	private static clArchiveEntry entry(String name, int channels) throws Exception {
		// 8000 Hz, 16 bits, with the given channel count.
		return clArchiveEntry.createFileEntry(TestSupport.wav(dir, name, 8000, 16, channels, 0.1f));
	}

	/** types the text in the field, given when the field loses the focus */
	private static void type(JTextField field, String text) {
		// Listeners are called directly, so no real focus is needed; gain comes before the text is
		// set and loss after, as when a user types.
		for (FocusListener l : field.getFocusListeners())
			l.focusGained(new FocusEvent(field, FocusEvent.FOCUS_GAINED));
		field.setText(text);
		for (FocusListener l : field.getFocusListeners())
			l.focusLost(new FocusEvent(field, FocusEvent.FOCUS_LOST));
	}

	/**
	 * Clicks "Search" and runs the query it hands on, as the results tab does: the file names of the entries found
	 * in the folder "search"
	 */
	private static Set<String> search(AbstractSearchPanel panel, List<ActionEvent> events) throws Exception {
		// Cleared so that the single event asserted below is this click's.
		events.clear();
		runOnEdt(() -> button(panel, MyApp.getInstance().getLabel("btnDoSearch")).doClick());
		assertEquals(1, events.size());
		// The query the click hands on, run here as the results tab would run it.
		SearchOptions query = (SearchOptions) ((PanelActionEvent) events.get(0)).getInstructions();
		Set<String> found = new TreeSet<>();
		// The archive is shared with the other test, so only this folder's entries are kept; a
		// TreeSet so the result compares as a set.
		for (clArchiveEntry e : MyApp.getInstance().getArchive().find(query))
			if ("search".equals(e.getParentFolder().getName()))
				found.add(e.getFilename());
		return found;
	}
}
