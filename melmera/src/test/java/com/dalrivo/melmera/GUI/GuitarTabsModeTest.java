/*
 * Tests that drive the guitar-tabs mode through its Swing panels and check what reaches the
 * archive database. One archive is created once in a temp directory and shared by every test,
 * together with the MyApp singleton. Edits are made on the event dispatch thread by typing and
 * then committing, and the results are read back from the database by id. Search tests click
 * Search, capture the SearchOptions that the panel hands to its listener, and run that query
 * against the archive themselves. Each test keeps its entries in its own folder, because entries
 * from the other tests stay in the archive.
 */
package com.dalrivo.melmera.GUI;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dalrivo.melmera.TestSupport;
import com.dalrivo.melmera.Compute.ColumnField;
import com.dalrivo.melmera.Compute.ModeGuitarTabs;
import com.dalrivo.melmera.Compute.MyApp;
import com.dalrivo.melmera.Compute.SearchOptions;
import com.dalrivo.melmera.Compute.clArchiveEntry;
import com.dalrivo.melmera.Compute.ExtraData.Data;
import com.dalrivo.melmera.Compute.ExtraData.DataSerializer;
import com.dalrivo.melmera.Compute.Guitar.Chord;
import com.dalrivo.melmera.Compute.Guitar.KnownTuning;
import com.dalrivo.melmera.Compute.dataComparator.ChordCriteria;
import com.dalrivo.melmera.Compute.dataComparator.ToleranceComparator;
import com.dalrivo.melmera.GUI.zrenderer.BasicIntegerZEditor;
import com.dalrivo.melmera.GUI.zrenderer.KeyZEditor;
import com.dalrivo.melmera.GUI.zrenderer.PercentageZEditor;
import com.dalrivo.melmera.GUI.zrenderer.TempoZEditor;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The guitar-tabs mode (ModeGuitarTabs) on a real archive, under Xvfb: its detail panel stores the chords and the
 * tuning, its search panel finds chords exactly and alike, and tempos within the tolerance set on the Options page.
 */
class GuitarTabsModeTest {

	/**
	 * Note array of standard six-string tuning, used to build chords and to check the tuning that
	 * a stored chord carries.
	 */
	private static final int[] STANDARD = KnownTuning.GUITAR_6_STANDARD.getNotes();

	/**
	 * Holds the archive file and every test's wav files; entries pile up across tests, which is
	 * why search() filters by folder.
	 */
	private static File dir;

	@BeforeAll
	static void archive() throws Exception {
		// Installed before any component is built, so every panel is created under this look and
		// feel.
		FlatIntelliJLaf.install();
		// as TestSupport.newArchive(), in the guitar-tabs mode
		dir = Files.createTempDirectory("melmera").toFile();
		// Set before init runs, so init sees the temp directory as user.dir.
		System.setProperty("user.dir", dir.getPath());
		// Must come before createArchive; it fixes the mode whose buildSamplePanel and
		// buildSearchPanel the tests call later.
		MyApp.getInstance().init(true, ModeGuitarTabs.build());
		MyApp.getInstance().createArchive(new File(dir, "test.h2.db"));
	}

	@AfterEach
	void close() throws Exception {
		runOnEdt(TestSupport::disposeWindows);
	}

	@Test
	void detailPanelStoresChordsTuningKeyCapoAndTempo() throws Exception {
		clArchiveEntry song = entry("edit/song.wav");
		AbstractSamplePanel panel = call(() -> MyApp.getInstance().mode.buildSamplePanel(null));
		runOnEdt(() -> showInFrame(panel, 1200, 800));
		// Binds the panel to the entry; the commits below are read back from the database, so they
		// must write through to this entry.
		runOnEdt(() -> panel.setSamples(song));

		// the chord: the strings' tuning, then the fingers (C major, x32010), each given with Enter
		runOnEdt(() -> {
			ChordEditor chord = (ChordEditor) editor(panel, ColumnField.CHORDS);
			assertTrue(chord.isEnabled());
			chord.lstNotes.setSelectedItem(KnownTuning.GUITAR_6_STANDARD);
			// An empty field marks a string left unplayed, which is stored as null (see the
			// positions asserted below).
			String[] fingers = { "", "3", "2", "0", "1", "0" };
			for (int i = 0; i < fingers.length; i++) {
				chord.arrTxtFinger[i].setText(fingers[i]);
				// Fires the field's action listeners as Enter would; the chord editor takes the
				// value only then.
				chord.arrTxtFinger[i].postActionEvent();
			}
			// the key, the capo and the tempo, typed then committed
			BasicIntegerZEditor capo = (BasicIntegerZEditor) editor(panel, ModeGuitarTabs.EX_CAPO);
			capo.setText("2");
			capo.commitEdit();
			KeyZEditor key = (KeyZEditor) editor(panel, ModeGuitarTabs.EX_KEYS);
			key.setText("F#");
			key.commitEdit();
			TempoZEditor tempo = (TempoZEditor) editor(panel, ColumnField.SAMPLERATE);
			tempo.setText("120");
			tempo.commitEdit();
		});
		// the tuning, among the fields of the "..." dialog: drop D
		runOnEdt(() -> button(panel, "...").doClick());
		runOnEdt(() -> {
			// get() throws if no MissingFieldsDialog is showing, which fails the test.
			Window more = Arrays.stream(Window.getWindows()).filter(w -> w instanceof MissingFieldsDialog && w.isShowing()).findAny().get();
			NullableTuningEditor tuning = (NullableTuningEditor) editor(more, ModeGuitarTabs.EX_TUNING);
			tuning.lstNotes.setSelectedItem(KnownTuning.GUITAR_6_DROP_D);
		});

		// Read again by id, so the assertions check the database and not the in-memory entry.
		clArchiveEntry stored = clArchiveEntry.readFromDb(song.getId());
		Chord chord = stored.getChords().iterator().next();
		assertEquals(1, stored.getChords().size());
		// The chord keeps the standard tuning picked in the chord editor, even though the entry's
		// own tuning field was set to drop D.
		assertArrayEquals(STANDARD, chord.tuning);
		assertArrayEquals(new Integer[] { null, 3, 2, 0, 1, 0 }, chord.positions);
		assertArrayEquals(KnownTuning.GUITAR_6_DROP_D.getNotes(), (int[]) stored.getValue(ModeGuitarTabs.EX_TUNING).iterator().next());
		// F# comes back as 6 and is read through Number, so the exact boxed type stored does not
		// matter.
		assertEquals(6, ((Number) stored.getValue(ModeGuitarTabs.EX_KEYS).iterator().next()).intValue());
		assertEquals(2, stored.getValue(ModeGuitarTabs.EX_CAPO).iterator().next());
		// The tempo lives in the SAMPLERATE column, so the 120 typed earlier comes back as the
		// sample rate.
		assertEquals(120f, stored.getSampleRate(), 0.01f);

		// shown again as stored
		runOnEdt(() -> panel.setSamples(stored));
		// Index 1 is the second string, given fret 3 above.
		assertEquals("3", call(() -> ((ChordEditor) editor(panel, ColumnField.CHORDS)).arrTxtFinger[1].getText()));
		assertEquals("F#", call(() -> ((KeyZEditor) editor(panel, ModeGuitarTabs.EX_KEYS)).getText()));

		// no key: "--", as shown for none
		runOnEdt(() -> {
			KeyZEditor key = (KeyZEditor) editor(panel, ModeGuitarTabs.EX_KEYS);
			key.setText("--");
			key.commitEdit();
		});
		// "--" is stored as -1 rather than removed.
		assertEquals(-1, ((Number) clArchiveEntry.readFromDb(song.getId()).getValue(ModeGuitarTabs.EX_KEYS).iterator().next()).intValue());

		// a finger field for each string: 6 from the start, 7 once a seventh string is given
		runOnEdt(() -> {
			ChordEditor fingers = (ChordEditor) editor(panel, ColumnField.CHORDS);
			// Finger fields are counted by visibility, because the array can hold more fields than
			// there are strings.
			assertEquals(6, Arrays.stream(fingers.arrTxtFinger).filter(JTextField::isVisible).count());
			fingers.spiCordes.setValue(7);
			assertEquals(7, Arrays.stream(fingers.arrTxtFinger).filter(JTextField::isVisible).count());
		});
	}

	@Test
	void chordSearchExactAndAlikeWithScores() throws Exception {
		clArchiveEntry cmajor = entry("chords/cmajor.wav"), cmaj7 = entry("chords/cmaj7.wav"),
				aminor = entry("chords/aminor.wav");
		// This entry has no chord and must show up in neither the exact search nor the alike
		// search.
		entry("chords/none.wav");
		cmajor.setValue(ColumnField.CHORDS, chord(null, 3, 2, 0, 1, 0));
		cmaj7.setValue(ColumnField.CHORDS, chord(null, 3, 2, 0, 0, 0));
		aminor.setValue(ColumnField.CHORDS, chord(null, 0, 2, 2, 1, 0));

		// Collects the panel's action events; search() expects exactly one per click.
		List<ActionEvent> events = new ArrayList<>();
		GuitarSearchPanel panel = call(() -> (GuitarSearchPanel) MyApp.getInstance().mode.buildSearchPanel(null));
		runOnEdt(() -> panel.addActionListener(events::add));
		runOnEdt(() -> showInFrame(panel, 1200, 800));
		// a Chords row, added from the criteria list; C major typed in it
		runOnEdt(() -> {
			// The criteria list is the clComboBox whose model contains CHORDS; selecting CHORDS in
			// it adds the Chords row that editor() then finds.
			JComboBox add = (JComboBox) find(panel, c -> c instanceof com.dalrivo.swing.clComboBox
					&& ((javax.swing.DefaultComboBoxModel) ((JComboBox) c).getModel()).getIndexOf(ColumnField.CHORDS) >= 0);
			add.setSelectedItem(ColumnField.CHORDS);
			ChordEditor editor = (ChordEditor) editor(panel, ColumnField.CHORDS);
			editor.lstNotes.setSelectedItem(KnownTuning.GUITAR_6_STANDARD);
			String[] fingers = { "", "3", "2", "0", "1", "0" };
			for (int i = 0; i < fingers.length; i++) {
				editor.arrTxtFinger[i].setText(fingers[i]);
				editor.arrTxtFinger[i].postActionEvent();
			}
		});

		// exactly: the same positions only
		runOnEdt(() -> comparator(panel, ColumnField.CHORDS).setSelectedItem(ChordCriteria.CHORD_EQUAL_CRITERIA));
		// Only key sets are compared; Map.of merely builds the expected set {"cmajor.wav"}.
		assertEquals(Map.of("cmajor.wav", 1f).keySet(), search(panel, events, "chords").keySet());

		// alike: the same chord scores 1, C major 7 (one note more) 0.9, A minor stays under 0.75
		runOnEdt(() -> comparator(panel, ColumnField.CHORDS).setSelectedItem(ChordCriteria.CHORD_LIKE_CRITERIA));
		Map<String, Float> alike = search(panel, events, "chords");
		// Two hits: A minor and the entry with no chord are both left out.
		assertEquals(2, alike.size(), alike.toString());
		assertEquals(1f, alike.get("cmajor.wav"), 0.001f);
		assertEquals(0.9f, alike.get("cmaj7.wav"), 0.001f);

		// two notes are too few to look for alike chords: the criteria is shown unused
		JLabel label = call(() -> (JLabel) find(panel, c -> c instanceof JLabel
				&& MyApp.getInstance().getLabel("labSearchChords").equals(((JLabel) c).getText())));
		assertTrue(call(() -> label.isEnabled()));
		runOnEdt(() -> {
			ChordEditor editor = (ChordEditor) editor(panel, ColumnField.CHORDS);
			// Clearing strings 4 to 6 leaves the unplayed first string plus frets 3 and 2, which
			// is two notes.
			for (int i = 3; i < 6; i++) {
				editor.arrTxtFinger[i].setText("");
				editor.arrTxtFinger[i].postActionEvent();
			}
		});
		assertFalse(call(() -> label.isEnabled()));
		// The tooltip gives the reason the criteria is disabled.
		assertEquals(MyApp.getInstance().getLabel("SearchValidation_ChordTooSmallForLike"), call(() -> label.getToolTipText()));
	}

	@Test
	void tempoSearchWithinTheToleranceOfTheOptionsPage() throws Exception {
		// Three tempo entries, one each at 100, 115 and 130 bpm.
		for (int bpm : new int[] { 100, 115, 130 })
			entry("tempo/t" + bpm + ".wav").setValue(ColumnField.SAMPLERATE, (float) bpm);

		// the Options page shows the tolerance (20% by default); 10% is typed in
		clOptionsPanel options = call(() -> {
			clOptionsPanel p = new clOptionsPanel();
			// create() builds the page's components; find() needs them before the page is shown.
			p.create();
			return p;
		});
		runOnEdt(() -> showInFrame(options, 1200, 800));
		runOnEdt(() -> {
			PercentageZEditor tolerance = (PercentageZEditor) find(options, c -> c instanceof PercentageZEditor);
			assertEquals("20%", tolerance.getText());
			tolerance.setText("10%");
			tolerance.commitEdit();
		});
		// The percentage is stored as a fraction: "10%" becomes 0.1.
		assertEquals(0.1f, Float.parseFloat(MyApp.getInstance().getPreference("tolerance.tempo", "")), 0.0001f);

		// about 110: 99 to 121
		List<ActionEvent> events = new ArrayList<>();
		GuitarSearchPanel panel = call(() -> (GuitarSearchPanel) MyApp.getInstance().mode.buildSearchPanel(null));
		runOnEdt(() -> panel.addActionListener(events::add));
		runOnEdt(() -> showInFrame(panel, 1200, 800));
		runOnEdt(() -> {
			// Index 1 of the comparator list must be the tolerance comparator before it is
			// selected.
			assertTrue(comparator(panel, ColumnField.SAMPLERATE).getItemAt(1) instanceof ToleranceComparator);
			comparator(panel, ColumnField.SAMPLERATE).setSelectedIndex(1);
			TempoZEditor tempo = (TempoZEditor) editor(panel, ColumnField.SAMPLERATE);
			tempo.setText("110");
			tempo.commitEdit();
		});
		// At 10% around 110, 100 and 115 fall inside and 130 falls outside; the list is in name
		// order because search() returns a TreeMap.
		assertEquals(List.of("t100.wav", "t115.wav"), new ArrayList<>(search(panel, events, "tempo").keySet()));
	}

	@Test
	void keysWithSeveralValuesGoToJsonAndBack() {
		// Data is serialized only through DataSerializer, which is registered here.
		Gson gson = new GsonBuilder().registerTypeAdapter(Data.class, new DataSerializer()).create();
		// One key field holding two values, 2 and 6.
		Data<Integer> keys = new Data<>(ModeGuitarTabs.EX_KEYS, 2, 6);
		// The round trip must keep both values and the field.
		assertEquals(keys, gson.fromJson(gson.toJson(keys), Data.class));
	}

	// ---------------------------------------------------------------------------------------------

	private static clArchiveEntry entry(String name) throws Exception {
		// Creates a short wav under dir at the relative path given, then an archive entry for that
		// file.
		return clArchiveEntry.createFileEntry(TestSupport.wav(dir, name, 8000, 16, 1, 0.1f));
	}

	private static Chord chord(Integer... positions) {
		// Every chord built here uses the standard tuning; only the fret positions vary.
		return new Chord(STANDARD, positions, null, true);
	}

	/**
	 * Clicks "Search" and runs the query it hands on, as the results tab does: the entries found in the folder
	 * (those of the other tests left aside) and their matching level
	 */
	private static Map<String, Float> search(AbstractSearchPanel panel, List<ActionEvent> events, String folder) throws Exception {
		// Cleared so that the count below sees only the event from this click.
		events.clear();
		runOnEdt(() -> button(panel, MyApp.getInstance().getLabel("btnDoSearch")).doClick());
		assertEquals(1, events.size());
		// The event must be a PanelActionEvent whose instructions are the SearchOptions query.
		SearchOptions query = (SearchOptions) ((PanelActionEvent) events.get(0)).getInstructions();
		Map<String, Float> found = new TreeMap<>();
		// The parent folder's name must equal the folder argument, so entries left by other tests
		// are skipped.
		for (clArchiveEntry e : MyApp.getInstance().getArchive().find(query))
			if (folder.equals(e.getParentFolder().getName()))
				found.put(e.getFilename(), e.getMatchingLevel());
		return found;
	}

	/** {@link TestSupport#onEdt(Callable)}, its result asserted not null */
	private static <T> T call(Callable<T> callable) throws Exception {
		// Runs on the event dispatch thread and returns the callable's value; a null result fails
		// the test at once.
		T result = onEdt(callable);
		assertNotNull(result);
		return result;
	}
}
