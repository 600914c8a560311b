/*
 * Drives the audio search form shown in a frame against an archive built once with known entries,
 * tags, ratings and relations. Controls are set and buttons clicked on the EDT. Every action event
 * the form fires is collected, and a search takes the single SEARCH event, pulls out its
 * SearchOptions and runs them through the archive's find, as the results tab does. Results are
 * compared as sorted filenames. Dialogs opened by buttons are answered from a helper thread.
 * Background tag-hash refreshes are awaited before results are read, because the form refuses to
 * search while one runs.
 */
package com.dalrivo.melmera.GUI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.dalrivo.melmera.TestSupport.onEdt;
import static com.dalrivo.melmera.TestSupport.runOnEdt;
import static com.dalrivo.melmera.TestSupport.showInFrame;

import com.formdev.flatlaf.FlatIntelliJLaf;
import com.dalrivo.melmera.TestSupport;
import com.dalrivo.melmera.Compute.ColumnField;
import com.dalrivo.melmera.Compute.DataField;
import com.dalrivo.melmera.Compute.EntryTagHashSupport;
import com.dalrivo.melmera.Compute.FileCriteria;
import com.dalrivo.melmera.Compute.FileQuery;
import com.dalrivo.melmera.Compute.ModeAudio;
import com.dalrivo.melmera.Compute.MyApp;
import com.dalrivo.melmera.Compute.NonDatabaseEntry;
import com.dalrivo.melmera.Compute.Relation;
import com.dalrivo.melmera.Compute.SearchOptions;
import com.dalrivo.melmera.Compute.clArchiveEntry;
import com.dalrivo.melmera.Compute.clEntryEntry;
import com.dalrivo.melmera.Compute.clEntryTagFeeling;
import com.dalrivo.melmera.Compute.clEntryTagSource;
import com.dalrivo.melmera.Compute.clTag;
import com.dalrivo.melmera.Compute.enRating;
import com.dalrivo.melmera.Compute.dataComparator.ColumnCriteria;
import com.dalrivo.melmera.Compute.dataComparator.RatingComparator;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The search form of the audio mode, under Xvfb, on a real archive: its controls are set as a user sets them,
 * its buttons are clicked, and the query it hands on is run by the archive as the results tab runs it.
 */
class AudioSearchPanelTest {

	private static File dir;
	/**
	 * Fixture entries and tags, shared by all tests; tests that change files or preferences put
	 * them back or rely only on what they changed.
	 */
	private static clArchiveEntry a, b, c, e, group;
	private static clTag music, rock, calm, loud, spare;

	private AudioSearchPanel panel;
	private JFrame frame;
	/**
	 * Every action event the form fires since the last one was consumed; query() requires exactly
	 * one.
	 */
	private final List<ActionEvent> events = new ArrayList<>();

	@BeforeAll
	static void archive() throws Exception {
		// a is 44.1 kHz stereo with feeling tags rock and calm and rating R4; b is 22.05 kHz mono
		// with feeling tag rock, rating R2 and a drum description; c sits in s/sub with source tag
		// loud, is obsolete, has a builder and belongs to the group; e sits in its own folder; d
		// exists on disk only. rock is a child of music, and a is related to b.
		FlatIntelliJLaf.install();
		dir = TestSupport.newArchive();
		a = clArchiveEntry.createFileEntry(TestSupport.wav(dir, "s/a.wav", 44100, 16, 2, 0.1f));
		b = clArchiveEntry.createFileEntry(TestSupport.wav(dir, "s/b.wav", 22050, 16, 1, 0.1f));
		c = clArchiveEntry.createFileEntry(TestSupport.wav(dir, "s/sub/c.wav", 44100, 16, 1, 0.1f));
		e = clArchiveEntry.createFileEntry(TestSupport.wav(dir, "e/e.wav", 44100, 16, 1, 0.1f));
		TestSupport.wav(dir, "s/d.wav", 44100, 16, 1, 0.1f); // on disk only
		group = clArchiveEntry.createGroupEntry("grp");
		music = clTag.create("music");
		rock = clTag.create("rock");
		rock.setParent(music);
		calm = clTag.create("calm");
		loud = clTag.create("loud");
		spare = clTag.create("spare");
		clEntryTagFeeling.create(a, rock);
		clEntryTagFeeling.create(a, calm);
		clEntryTagFeeling.create(b, rock);
		clEntryTagSource.create(c, loud);
		a.setRating(enRating.R4);
		b.setRating(enRating.R2);
		b.setDescription("a quiet drum loop");
		c.setObsolete(true);
		c.setValue(ModeAudio.EX_HASBUILDER, true);
		clEntryEntry.create(a, b, Relation.Type.R);
		clEntryEntry.create(c, group, Relation.Type.g);
		// Tag relations start a background hash refresh, and searches are refused until it ends.
		waitForTagHashes();
	}

	@BeforeEach
	void panel() throws Exception {
		// A new form for each test, after the previous frame is disposed; the listener feeds
		// events, and the frame is 1200 by 900.
		runOnEdt(() -> {
			if (frame != null)
				frame.dispose();
			panel = new AudioSearchPanel();
			panel.create();
			panel.addActionListener(events::add);
			frame = showInFrame(panel, 1200, 900);
		});
		// An empty EDT task after the build, so the work the form queued while it was shown gets
		// its turn before the test goes on.
		runOnEdt(() -> {
		});
	}

	@AfterEach
	void close() throws Exception {
		runOnEdt(() -> frame.dispose());
	}

	// ----------------------------------------------------------------

	@Test
	void opensFilledWithTheTabQueryAndCancelGoesBack() throws Exception {
		// A query with rock, the Or clause, no groups and rating at most R2 is loaded into the
		// form; reading it back must give the same tags and clause, and the rating row must show
		// R2 with that comparator.
		SearchOptions query = SearchOptions.createEmptyQuery();
		query.setTags(new clTag[] { rock });
		query.setCombineTagsWithAndClause(false);
		query.setUseGroups(false);
		query.addSearchOption(option(ColumnField.RATING, RatingComparator.RATINGLESSOREQUAL, enRating.R2));
		runOnEdt(() -> panel.setSearchOptions(query));
		runOnEdt(() -> {
		});

		SearchOptions shown = onEdt(() -> panel.getSearchOptions());
		assertEquals(List.of(rock), Arrays.asList(shown.getTags()));
		assertFalse(shown.isCombineTagsWithAndClause());
		assertEquals(enRating.R2, editor(ColumnField.RATING).getValue());
		assertEquals(RatingComparator.RATINGLESSOREQUAL, comparator(ColumnField.RATING).getSelectedItem());

		// Cancel must fire exactly one event, a CancelActionEvent.
		runOnEdt(() -> button("OptionPane.cancelButtonText").doClick());
		assertEquals(1, events.size());
		assertTrue(events.get(0) instanceof CancelActionEvent);
	}

	// ----------------------------------------------------------------

	@Test
	void searchesByTagsExactExtendedAndOrWithout() throws Exception {
		// Clearing the obsolete criterion lets the obsolete entry c be found too.
		runOnEdt(() -> editor(ColumnField.OBSOLETE).setValue(null));

		// exact, And then Or
		runOnEdt(() -> {
			// rock and calm with And: only a has both; with Or, b joins through rock.
			check("labSearchTagsExactMatch", false);
			selectTags(rock, calm);
		});
		assertEquals(List.of("a.wav"), names(search()));
		runOnEdt(() -> radio("labSearchCombineTagsWithOr").doClick());
		assertEquals(List.of("a.wav", "b.wav"), names(search()));

		// only where the tags are: rock is no source tag, loud is
		runOnEdt(() -> {
			// Restricted to source tags, rock finds nothing because it is only used as a feeling
			// tag, while loud finds c.
			radio("labSearchCombineTagsWithAnd").doClick();
			radio("labSearchTagsSource").doClick();
			selectTags(rock);
		});
		assertEquals(List.of(), names(search()));
		runOnEdt(() -> selectTags(loud));
		assertEquals(List.of("c.wav"), names(search()));

		// without feeling tags
		runOnEdt(() -> {
			// Without feeling tags: c and e have none, a and b do.
			radio("labSearchTagsFeeling").doClick();
			radio("labSearchWithoutTags").doClick();
		});
		List<String> without = names(search());
		assertTrue(without.containsAll(List.of("c.wav", "e.wav")), without.toString());
		assertFalse(without.contains("a.wav") || without.contains("b.wav"), without.toString());

		// extended: music stands for its child rock at the parent weight; And averages the matches
		MyApp.getInstance().setPreference("tags.parentweight", "0.8");
		runOnEdt(() -> {
			radio("labSearchTagsAll").doClick();
			tagsRadio().doClick();
			check("labSearchTagsExactMatch", true);
			check("labLimitMatching", false);
			selectTags(music, calm);
		});
		Map<String, Float> matching = matching(search());
		assertEquals(0.9f, matching.get("a.wav"), 0.001f);
		assertEquals(0.4f, matching.get("b.wav"), 0.001f);
		runOnEdt(() -> {
			check("labLimitMatching", true);
			spinner().setValue(0.5f);
		});
		assertEquals(List.of("a.wav"), names(search()));
	}

	@Test
	void searchIsRefusedWhileTagHashesAreRecomputed() throws Exception {
		// A new feeling tag on e starts a refresh. Search must then show the warning dialog and
		// fire no event; afterwards the relation is removed and the refresh awaited, so later
		// tests see settled hashes.
		clEntryTagFeeling relation = clEntryTagFeeling.create(e, spare);
		assertTrue(EntryTagHashSupport.getInstance().isOngoing());
		String message = answerDialog(null, () -> button("btnDoSearch").doClick());
		assertEquals(MyApp.getInstance().getLabel("wrnTagHashRefreshOngoing"), message);
		assertTrue(events.isEmpty());
		relation.delete();
		waitForTagHashes();
	}

	// ----------------------------------------------------------------

	@Test
	void searchesByEachKindOfCriteriaRow() throws Exception {
		// The default form excludes obsolete entries, so c is missing. With its default
		// comparator, R3 finds only a (R4); EQUAL finds none; at most R3 finds b (R2) and e, which
		// has no rating set.
		assertEquals(List.of("a.wav", "b.wav", "e.wav"), names(search())); // default: not obsolete
		runOnEdt(() -> editor(ColumnField.RATING).setValue(enRating.R3));
		assertEquals(List.of("a.wav"), names(search()));
		runOnEdt(() -> comparator(ColumnField.RATING).setSelectedItem(ColumnCriteria.EQUAL));
		assertEquals(List.of(), names(search()));
		runOnEdt(() -> comparator(ColumnField.RATING).setSelectedItem(RatingComparator.RATINGLESSOREQUAL));
		assertEquals(List.of("b.wav", "e.wav"), names(search()));
		runOnEdt(() -> {
			editor(ColumnField.RATING).setValue(null);
			// Each row is tried alone, the previous one cleared first: obsolete and builder find
			// c, drum finds b's description, 22050 finds b, two channels find a.
			comparator(ColumnField.RATING).setSelectedItem(RatingComparator.RATINGGREATEROREQUAL);
			editor(ColumnField.OBSOLETE).setValue(true);
		});
		assertEquals(List.of("c.wav"), names(search()));
		runOnEdt(() -> {
			editor(ColumnField.OBSOLETE).setValue(null);
			editor(ModeAudio.EX_HASBUILDER).setValue(true);
		});
		assertEquals(List.of("c.wav"), names(search()));
		runOnEdt(() -> {
			editor(ModeAudio.EX_HASBUILDER).setValue(null);
			editor(ColumnField.DESCRIPTION).setValue("drum");
		});
		assertEquals(List.of("b.wav"), names(search()));
		runOnEdt(() -> {
			editor(ColumnField.DESCRIPTION).setValue(null);
			editor(ColumnField.SAMPLERATE).setValue(22050f);
		});
		assertEquals(List.of("b.wav"), names(search()));
		runOnEdt(() -> {
			editor(ColumnField.SAMPLERATE).setValue(null);
			editor(ColumnField.CHANNELS).setValue(2);
		});
		assertEquals(List.of("a.wav"), names(search()));

		// related entries: a given entry, any, none, a group
		runOnEdt(() -> {
			editor(ColumnField.CHANNELS).setValue(null);
			// The related-entries row: a related to a given entry (b), related to anything
			// (DUMMY_ENTRY: a and b), related to nothing (null: c and e), or members of a group
			// with type G (c).
			editor(ColumnField.RELENTRIES).setValue(new clEntryEntry((List) null, a, null, 1, null));
		});
		assertEquals(List.of("b.wav"), names(search()));
		runOnEdt(() -> editor(ColumnField.RELENTRIES).setValue(new clEntryEntry((List) null, clArchiveEntry.DUMMY_ENTRY, null, 1, null)));
		assertEquals(List.of("a.wav", "b.wav"), names(search()));
		runOnEdt(() -> editor(ColumnField.RELENTRIES).setValue(new clEntryEntry((List) null, null, null, 1, null)));
		assertEquals(List.of("c.wav", "e.wav"), names(search()));
		runOnEdt(() -> editor(ColumnField.RELENTRIES).setValue(new clEntryEntry((List) null, group, Relation.Type.G, 1, null)));
		assertEquals(List.of("c.wav"), names(search()));
	}

	@Test
	void criteriaRowsAreAddedRemovedRestoredAndGreyedOut() throws Exception {
		// add a file type row from the combo, then remove it with its delete button
		runOnEdt(() -> combo(MyApp.getInstance().getLabel("labSearchRating")).setSelectedItem(ColumnField.FILETYPE));
		assertNotNull(editor(ColumnField.FILETYPE));
		runOnEdt(() -> {
			editor(ColumnField.FILETYPE).setValue("wav");
			editor(ColumnField.OBSOLETE).setValue(null);
		});
		assertEquals(List.of("a.wav", "b.wav", "c.wav", "e.wav"), names(search()));
		// a bit size chosen in its row, then none again (the files have 16 bits)
		runOnEdt(() -> combo(null).setSelectedItem(ColumnField.BITRATE));
		// The fixture files are 16-bit, so 8 bits matches none and clearing the value brings all
		// four back.
		runOnEdt(() -> editor(ColumnField.BITRATE).setValue(8));
		assertEquals(List.of(), names(search()));
		runOnEdt(() -> editor(ColumnField.BITRATE).setValue(null));
		assertEquals(List.of("a.wav", "b.wav", "c.wav", "e.wav"), names(search()));
		// A row's delete button removes it, so its editor is no longer found.
		runOnEdt(() -> deleteButtonOf(ColumnField.FILETYPE).doClick());
		assertNull(editor(ColumnField.FILETYPE));
		runOnEdt(() -> deleteButtonOf(ColumnField.RATING).doClick());
		assertNull(editor(ColumnField.RATING));

		// restore the default rows
		runOnEdt(() -> button(null, "btnSearchRestoreLayout").doClick());
		assertNotNull(editor(ColumnField.RATING));
		assertNull(editor(ColumnField.FILETYPE));

		// the file system only search greys out tags and the criteria that the files on disk do not have,
		// also after another row was removed; the folder's validator greys it out until it names a folder
		runOnEdt(() -> deleteButtonOf(ColumnField.DESCRIPTION).doClick());
		// Searching the file system only disables the tag radio and criteria the disk files lack,
		// such as channels, but not rating. The file row's label stays disabled, with the
		// validation tooltip, until the value names a folder, given here with a trailing
		// separator.
		runOnEdt(() -> comparator(ColumnField.FILE).setSelectedItem(FileCriteria.FILESYSTEM_ONLY_CRITERIA));
		assertFalse(tagsRadio().isEnabled());
		assertFalse(((Component) editor(ColumnField.CHANNELS)).isEnabled());
		assertTrue(((Component) editor(ColumnField.RATING)).isEnabled());
		assertFalse(label(ColumnField.FILE).isEnabled());
		assertEquals(MyApp.getInstance().getLabel("SearchValidation_NonFolderFileSystemOnly"), label(ColumnField.FILE).getToolTipText());
		runOnEdt(() -> editor(ColumnField.FILE).setValue(new FileQuery(dir.getPath() + File.separator, true, false)));
		assertTrue(label(ColumnField.FILE).isEnabled());
		runOnEdt(() -> comparator(ColumnField.FILE).setSelectedItem(FileCriteria.ARCHIVE_ONLY_CRITERIA));
		assertTrue(tagsRadio().isEnabled());
		assertTrue(((Component) editor(ColumnField.CHANNELS)).isEnabled());

		// the file row removed while it searches the file system only: the tags and criteria come back
		runOnEdt(() -> comparator(ColumnField.FILE).setSelectedItem(FileCriteria.FILESYSTEM_ONLY_CRITERIA));
		runOnEdt(() -> deleteButtonOf(ColumnField.FILE).doClick());
		assertTrue(tagsRadio().isEnabled());
		assertTrue(((Component) editor(ColumnField.CHANNELS)).isEnabled());
	}

	// ----------------------------------------------------------------

	@Test
	void searchesByFolderInTheArchiveOnDiskOrBoth() throws Exception {
		// Folder s without subfolders finds a and b; with subfolders it adds c from s/sub.
		String s = new File(dir, "s").getPath();
		runOnEdt(() -> {
			editor(ColumnField.OBSOLETE).setValue(null);
			editor(ColumnField.FILE).setValue(new FileQuery(s, false, false));
		});
		assertEquals(List.of("a.wav", "b.wav"), names(search()));
		runOnEdt(() -> editor(ColumnField.FILE).setValue(new FileQuery(s, true, false)));
		assertEquals(List.of("a.wav", "b.wav", "c.wav"), names(search()));

		runOnEdt(() -> {
			editor(ColumnField.FILE).setValue(new FileQuery(s, false, false));
			comparator(ColumnField.FILE).setSelectedItem(FileCriteria.MIXED_CRITERIA);
		});
		// Mixed mode adds d, found only on disk, which comes back as a NonDatabaseEntry.
		List<clArchiveEntry> mixed = search();
		assertEquals(List.of("a.wav", "b.wav", "d.wav"), names(mixed));
		assertTrue(mixed.stream().filter(x -> x.getFilename().equals("d.wav")).allMatch(x -> x instanceof NonDatabaseEntry));

		runOnEdt(() -> comparator(ColumnField.FILE).setSelectedItem(FileCriteria.FILESYSTEM_ONLY_CRITERIA));
		List<clArchiveEntry> disk = search();
		assertEquals(List.of("a.wav", "b.wav", "d.wav"), names(disk));

		// an entry whose file moved to another folder is found there as misplaced
		File moved = new File(dir, "moved");
		moved.mkdirs();
		Files.move(new File(dir, "e/e.wav").toPath(), new File(moved, "e.wav").toPath());
		runOnEdt(() -> {
			comparator(ColumnField.FILE).setSelectedItem(FileCriteria.ARCHIVE_ONLY_CRITERIA);
			editor(ColumnField.FILE).setValue(new FileQuery(moved.getPath(), false, true));
		});
		List<clArchiveEntry> misplaced = search();
		assertEquals(List.of("e.wav"), names(misplaced));
		assertEquals(clArchiveEntry.enFileStatus.MISPLACED, misplaced.get(0).getFileStatus());
		runOnEdt(() -> editor(ColumnField.FILE).setValue(new FileQuery(moved.getPath(), false, false)));
		assertEquals(List.of(), names(search()));
		Files.move(new File(moved, "e.wav").toPath(), new File(dir, "e/e.wav").toPath());
	}

	// ----------------------------------------------------------------

	@Test
	void searchAllShowsGroupsOnlyWhenGroupsAreOn() throws Exception {
		// Groups are off by default: search all gives an all-data query that finds the four files,
		// and turning groups on adds grp; finally turns groups off again for the other tests.
		assertFalse(MyApp.getInstance().doGroups());
		runOnEdt(() -> button("btnDoSearchAll").doClick());
		SearchOptions all = query();
		assertTrue(all.isAllData());
		assertEquals(List.of("a.wav", "b.wav", "c.wav", "e.wav"), names(MyApp.getInstance().getArchive().find(all)));

		MyApp.getInstance().setDoGroups(true);
		try {
			assertEquals(List.of("a.wav", "b.wav", "c.wav", "e.wav", "grp"), names(MyApp.getInstance().getArchive().find(all)));
		} finally {
			MyApp.getInstance().setDoGroups(false);
		}
	}

	// ----------------------------------------------------------------

	@Test
	void savedSearchesAreSavedReloadedRemovedAndSkippedWhenTheirTagIsGone() throws Exception {
		// save as "calm ones": the name is asked
		runOnEdt(() -> {
			// Save as asks for a name, which is answered; the search is written as a .search file
			// in the application folder and becomes the selected entry.
			check("labSearchTagsExactMatch", false);
			selectTags(calm);
		});
		answerDialog("calm ones", () -> menuItem("btnSearchOptionsSaveAs").doClick());
		assertTrue(new File(dir, "calm ones.search").isFile());
		assertEquals("calm ones", onEdt(() -> ((SearchOptions) searches().getSelectedItem()).getName()));

		// changed, then reset to the saved one
		runOnEdt(() -> selectTags(rock));
		// Reset brings back the saved calm search, so only a is found; the empty EDT task lets the
		// reset settle first.
		runOnEdt(() -> button("btnSearchOptionsReset").doClick());
		runOnEdt(() -> {
		});
		assertEquals(List.of("a.wav"), names(search()));

		// saving as an existing name asks before replacing it
		String asked = answerDialog("calm ones", () -> menuItem("btnSearchOptionsSaveAs").doClick(), true);
		assertEquals(MyApp.getInstance().getLabel("msgSearchOptionsSaveAsConflict"), asked);

		// save as default, which cannot be removed
		runOnEdt(() -> menuItem("btnSearchOptionsSaveAsDefault").doClick());
		assertTrue(new File(dir, "last.search").isFile());
		String refused = answerDialog(null, () -> menuItem("btnSearchOptionsRemove").doClick());
		assertEquals(MyApp.getInstance().getLabel("msgSearchOptionRemove"), refused);
		assertTrue(new File(dir, "last.search").isFile());

		// a saved search naming a tag no longer in the archive is skipped
		clTag gone = clTag.create("gone");
		// A saved search naming a tag that is then deleted must be left out when the searches are
		// loaded.
		SearchOptions withGone = SearchOptions.createEmptyQuery();
		withGone.setTags(new clTag[] { gone });
		withGone.saveAs("gone");
		gone.delete();

		// after a restart (a new form on the same application folder) the saved searches come back
		panel();
		List<String> known = onEdt(() -> {
			List<String> names = new ArrayList<>();
			for (int i = 0; i < searches().getItemCount(); i++)
				names.add(searches().getItemAt(i).getName());
			return names;
		});
		assertEquals(Arrays.asList(null, "calm ones", "last"), known);

		// remove "calm ones", confirmed
		runOnEdt(() -> searches().setSelectedLabel("calm ones"));
		answerDialog(null, () -> menuItem("btnSearchOptionsRemove").doClick());
		assertFalse(new File(dir, "calm ones.search").exists());
		assertEquals(-1, onEdt(() -> ((SearchOptionsComboBoxModel) searches().getModel()).indexOfLabel("calm ones")));
	}

	// ---------------------------------------------------------------- helpers

	private static void waitForTagHashes() throws InterruptedException {
		// Polls up to 200 times, 50 ms apart (about 10 seconds), and fails if the refresh is still
		// running after that.
		for (int i = 0; i < 200 && EntryTagHashSupport.getInstance().isOngoing(); i++)
			Thread.sleep(50);
		assertFalse(EntryTagHashSupport.getInstance().isOngoing());
	}

	private static com.dalrivo.melmera.Compute.ExtraSearchOption option(DataField field, com.dalrivo.melmera.Compute.dataComparator.SearchCriteria criteria, Object value) {
		// A criteria row value: the field, its comparator and the value to compare with.
		com.dalrivo.melmera.Compute.ExtraSearchOption option = new com.dalrivo.melmera.Compute.ExtraSearchOption(field);
		option.setDataComparator(criteria);
		option.setValue(value);
		return option;
	}

	/** Clicks "Search" and runs the query it hands on, as the results tab does */
	private List<clArchiveEntry> search() throws Exception {
		// Clicks Search, then runs the single SearchOptions it fired through the current archive.
		runOnEdt(() -> button("btnDoSearch").doClick());
		return MyApp.getInstance().getArchive().find(query());
	}

	private SearchOptions query() {
		// Exactly one event must be pending; removing it leaves the list empty for the next
		// search.
		assertEquals(1, events.size());
		PanelActionEvent event = (PanelActionEvent) events.remove(0);
		assertEquals(PanelActionEvent.PanelEventType.SEARCH, event.getType());
		return (SearchOptions) event.getInstructions();
	}

	private static List<String> names(List<clArchiveEntry> entries) {
		// Sorted, so result order never matters; a group shows under its name.
		return entries.stream().map(clArchiveEntry::getFilename).sorted().collect(Collectors.toList());
	}

	private static Map<String, Float> matching(List<clArchiveEntry> entries) {
		// Matching level by filename; an entry with the same filename as an earlier one would
		// replace it.
		Map<String, Float> map = new LinkedHashMap<>();
		entries.forEach(x -> map.put(x.getFilename(), x.getMatchingLevel()));
		return map;
	}

	private List<Component> components() {
		return TestSupport.components(panel);
	}

	private itMelmeraEditor editor(DataField field) {
		// The first editor bound to the field, or null when its row is absent, which the row tests
		// rely on.
		return (itMelmeraEditor) components().stream()
				.filter(x -> x instanceof itMelmeraEditor && field.equals(((itMelmeraEditor) x).getDataField()))
				.findFirst().orElse(null);
	}

	/** The label before the editor of the field, or the title of its row */
	private javax.swing.JLabel label(DataField field) {
		// The editor sits in a cell of the row container, and the label is the component just
		// before that cell.
		List<Component> row = Arrays.asList(((Component) editor(field)).getParent().getParent().getComponents());
		int at = row.indexOf(((Component) editor(field)).getParent());
		return (javax.swing.JLabel) row.get(at - 1);
	}

	private JComboBox comparator(DataField field) {
		// The comparator is the first combo box inside the editor's own cell.
		return (JComboBox) Arrays.stream(((Component) editor(field)).getParent().getComponents())
				.filter(x -> x instanceof JComboBox).findFirst().get();
	}

	/** The delete button that ends the row of the field */
	private AbstractButton deleteButtonOf(DataField field) {
		// The first button after the editor's cell whose tooltip is the delete-row label, so
		// another row's button is never picked.
		List<Component> row = Arrays.asList(((Component) editor(field)).getParent().getParent().getComponents());
		int from = row.indexOf(((Component) editor(field)).getParent());
		String tip = MyApp.getInstance().getLabel("btnSearchDeleteRow");
		return (AbstractButton) row.subList(from, row.size()).stream()
				.filter(x -> x instanceof AbstractButton && tip.equals(((AbstractButton) x).getToolTipText()))
				.findFirst().get();
	}

	/** The combo box of criteria to add: the one beside the restore button */
	private JComboBox combo(String unused) {
		return (JComboBox) Arrays.stream(button(null, "btnSearchRestoreLayout").getParent().getComponents())
				.filter(x -> x instanceof JComboBox).findFirst().get();
	}

	private AbstractButton button(String key) {
		return button(key, null);
	}

	private AbstractButton button(String key, String tooltipKey) {
		// A null key means no filter on that side; get() throws when no button matches.
		String text = key != null ? MyApp.getInstance().getLabel(key) : null;
		String tip = tooltipKey != null ? MyApp.getInstance().getLabel(tooltipKey) : null;
		return (AbstractButton) components().stream()
				.filter(x -> x instanceof AbstractButton)
				.filter(x -> text == null || text.equals(((AbstractButton) x).getText()))
				.filter(x -> tip == null || tip.equals(((AbstractButton) x).getToolTipText()))
				.findFirst().get();
	}

	private AbstractButton radio(String key) {
		return button(key);
	}

	/** The radio "with these tags", which has no text of its own */
	private JRadioButton tagsRadio() {
		// The first radio button whose text is empty.
		return (JRadioButton) components().stream()
				.filter(x -> x instanceof JRadioButton && ((JRadioButton) x).getText().isEmpty())
				.findFirst().get();
	}

	private void check(String key, boolean selected) {
		// Clicks only when the state differs, so listeners run as on a user click, and never
		// toggles a box that is already set.
		AbstractButton box = button(key);
		if (box.isSelected() != selected)
			box.doClick();
	}

	private JSpinner spinner() {
		return (JSpinner) components().stream().filter(x -> x instanceof JSpinner).findFirst().get();
	}

	private SearchOptionsComboBox searches() {
		return (SearchOptionsComboBox) components().stream().filter(x -> x instanceof SearchOptionsComboBox).findFirst().get();
	}

	/** Opens the "Searches" menu button, then gives its item */
	private AbstractButton menuItem(String key) {
		// Opens the menu, then searches every window, since the popup items may sit in a window of
		// their own; only a showing JMenuItem with the label text is taken.
		button("btnSearchOptionsMenu").doClick();
		String text = MyApp.getInstance().getLabel(key);
		List<Component> items = new ArrayList<>();
		for (Window window : Window.getWindows())
			items.addAll(TestSupport.components(window));
		return (AbstractButton) items.stream()
				.filter(x -> x instanceof JMenuItem && x.isShowing() && text.equals(((AbstractButton) x).getText()))
				.findFirst().get();
	}

	/** Checks the tags in the tag tree, as clicks on their boxes do */
	private void selectTags(clTag... tags) {
		// Clears the checked tags, then checks each given tag by its path in the chooser's tree.
		clTagChooser chooser = (clTagChooser) components().stream().filter(x -> x instanceof clTagChooser).findFirst().get();
		chooser.lstTags.getCheckBoxTreeSelectionModel().clearSelection();
		for (clTag tag : tags)
			chooser.lstTags.getCheckBoxTreeSelectionModel().addSelectionPath(chooser.tagsPath.get(tag));
	}

	private String answerDialog(String input, Runnable action) throws Exception {
		return answerDialog(input, action, false);
	}

	/**
	 * Runs the action on the EDT while another thread answers the option dialogs it opens: with the input if one
	 * is asked, with OK to the first confirmation, or cancel to it when cancelConfirmation is set.
	 * @return the message of the last dialog
	 */
	private String answerDialog(String input, Runnable action, boolean cancelConfirmation) throws Exception {
		// A daemon thread polls the showing dialogs every 50 ms for up to 10 seconds and answers
		// the first JOptionPane of each on the EDT. It fills in the input when one is asked,
		// otherwise treats an OK/Cancel pane as a confirmation, and cancels it only when asked to.
		// The action runs on the EDT and returns once its dialogs are closed; the thread is then
		// interrupted, and the returned message is that of the last pane answered, or null if none
		// opened.
		AtomicReference<String> message = new AtomicReference<>();
		Thread answerer = new Thread(() -> {
			long end = System.currentTimeMillis() + 10000;
			while (System.currentTimeMillis() < end) {
				for (Window window : Window.getWindows()) {
					if (!(window instanceof JDialog) || !window.isShowing())
						continue;
					TestSupport.components(window).stream().filter(x -> x instanceof JOptionPane).map(x -> (JOptionPane) x).findFirst().ifPresent(pane -> {
						try {
							SwingUtilities.invokeAndWait(() -> {
								message.set(String.valueOf(pane.getMessage()));
								if (pane.getWantsInput())
									pane.setInputValue(input);
								boolean confirmation = !pane.getWantsInput() && pane.getOptionType() == JOptionPane.OK_CANCEL_OPTION;
								pane.setValue(confirmation && cancelConfirmation ? JOptionPane.CANCEL_OPTION : JOptionPane.OK_OPTION);
							});
						} catch (Exception ex) {
							throw new IllegalStateException(ex);
						}
					});
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException ex) {
					return;
				}
			}
		});
		answerer.setDaemon(true);
		answerer.start();
		runOnEdt(action::run);
		answerer.interrupt();
		return message.get();
	}
}
