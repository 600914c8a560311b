/*
 * Drives the archive jobs of the Options page on one Melmera frame, built once for the whole class
 * with a temporary folder as working directory. Each test clicks a button or a split-button menu
 * item later on the EDT, then picks a file in the chooser or answers the option pane from the test
 * thread. It then polls until the current archive, the Options labels or rows read over the
 * current archive's connection reach the expected state. The static frame, panel and folder are
 * shared by all tests, and each test changes the current archive, so the three tests that need a
 * known one first make their own with newArchive.
 */
package com.dalrivo.melmera.GUI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.dalrivo.melmera.TestSupport.answer;
import static com.dalrivo.melmera.TestSupport.find;
import static com.dalrivo.melmera.TestSupport.inDialog;
import static com.dalrivo.melmera.TestSupport.onEdt;
import static com.dalrivo.melmera.TestSupport.waitUntil;

import com.dalrivo.melmera.TestSupport;
import com.dalrivo.melmera.Compute.EntryTagHashSupport;
import com.dalrivo.melmera.Compute.MyApp;
import com.dalrivo.melmera.Compute.Relation;
import com.dalrivo.melmera.Compute.clArchiveEntry;
import com.dalrivo.melmera.Compute.clEntryEntry;
import com.dalrivo.melmera.Compute.clEntryTagFeeling;
import com.dalrivo.melmera.Compute.clEntryTagSource;
import com.dalrivo.melmera.Compute.clHash;
import com.dalrivo.melmera.Compute.clTag;
import com.dalrivo.melmera.Compute.enTagsCombinaison;
import com.jidesoft.swing.JideSplitButton;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The archive jobs of the Options page, through the program's own frame under Xvfb:
 * its Options panel, the events it fires to Melmera, and the dialogs they ask, answered as a user would.
 */
class MelmeraArchiveJobsTest {

	/** How long each wait may take, in ms: archives are created, upgraded and refreshed meanwhile */
	static final long WAIT = 15000;

	/**
	 * Temporary folder that holds every archive and wav file the tests make.
	 */
	static File dir;
	static Melmera melmera;
	static clOptionsPanel options;

	@BeforeAll
	static void start() throws Exception {
		dir = Files.createTempDirectory("melmera").toFile();
		// Set before new Melmera() so that construction already sees the temporary folder as
		// working directory.
		System.setProperty("user.dir", dir.getPath());
		melmera = new Melmera();
		// Selecting a page is Swing work: invokeAndWait runs it on the EDT and returns only when
		// it is done, before the panel is read below.
		SwingUtilities.invokeAndWait(() -> melmera.optionsPage.select());
		options = (clOptionsPanel) melmera.optionsPanel;
		waitUntil(WAIT, () -> melmera.isShowing());
	}

	/**
	 * Test order is not fixed and a test may leave another page selected, so each test starts from
	 * the Options page again.
	 */
	@BeforeEach
	void showOptions() throws Exception {
		SwingUtilities.invokeAndWait(() -> melmera.optionsPage.select());
	}

	@Test
	void newOpenReopenSetDefault() throws Exception {
		// The archive open at start, used below as the already existing archive.
		File first = MyApp.getInstance().getArchive().getFile();

		// New, with a name without ending: created as fresh.h2.db, the current and default archive
		File fresh = new File(dir, "fresh.h2.db");
		// The click is queued on the EDT and opens the chooser; choose then waits for that chooser
		// and approves the file.
		click(menuItem("mnuNewArchive"));
		choose(new File(dir, "fresh"));
		waitForArchive(fresh);
		assertEquals(fresh.getAbsolutePath(), onEdt(() -> options.labDefaultArchive.getText()));

		// New over an existing archive, named without its ending, asks first; No leaves it alone
		click(menuItem("mnuNewArchive"));
		// Typed without its ending, e.g. ".../X.h2.db" becomes ".../X", which still names the
		// existing file and so must bring the question.
		choose(new File(first.getPath().replace(".h2.db", "")));
		// Answering No must leave the existing archive file in place.
		assertEquals(MyApp.getInstance().getLabel("msgArchiveAlreayExists"), answer(WAIT, JOptionPane.NO_OPTION));
		assertTrue(first.exists());

		// Open for now: the default stays
		click(menuItem("mnuOpenArchive"));
		choose(first);
		waitForArchive(first);
		// Opening an archive for now changes the current archive but not the stored default.
		assertEquals(fresh.getAbsolutePath(), MyApp.getInstance().getDefaultArchivePath());

		// Reopen the default one, then set the other as default
		click(find(options, JButton.class, b -> MyApp.getInstance().getLabel("mnuOpenDefaultArchive").equals(b.getText())));
		waitForArchive(fresh);
		// Pressing the button part rather than picking a menu item: the file chosen after it
		// becomes both current and default, as checked below.
		clickButtonPart(splitButton());
		choose(first);
		waitForArchive(first);
		assertEquals(first.getAbsolutePath(), MyApp.getInstance().getDefaultArchivePath());
		click(menuItem("mnuOpenArchive"));
		choose(fresh);
		waitForArchive(fresh);
		// Now fresh is current and first is the default, so setting the current one as default
		// must be enabled.
		JMenuItem setAsDefault = menuItem("btnOptionsSetArchiveAsDefault");
		assertTrue(onEdt(() -> setAsDefault.isEnabled()));
		click(setAsDefault);
		// Polled, because both the stored default and the label must follow the click.
		waitUntil(WAIT, () -> fresh.getAbsolutePath().equals(MyApp.getInstance().getDefaultArchivePath())
				&& fresh.getAbsolutePath().equals(options.labDefaultArchive.getText()));
	}

	@Test
	void upgradeOlderArchiveAndRefuseNewerOne() throws Exception {
		// A clean archive marked at version 306, older than the 321 expected after the upgrade.
		File old = archiveAtVersion("old", 306);
		clickButtonPart(splitButton());
		choose(old);
		// Two questions come in this order, upgrade then refresh; Yes to both must end at version
		// 321 with a valid archive.
		assertEquals(MyApp.getInstance().getLabel("askUpgradeInvalidArchive"), answer(WAIT, JOptionPane.YES_OPTION));
		// step 311 needs a refresh
		assertEquals(MyApp.getInstance().getLabel("askRefreshArchive"), answer(WAIT, JOptionPane.YES_OPTION));
		waitUntil(WAIT, () -> MyApp.getInstance().getArchive().getVersion() == 321 && MyApp.getInstance().isArchiveValid());

		// Version 400 is above 321, so the program must warn that it is outdated, refuse the
		// archive and report APP_OBSOLETE.
		File newer = archiveAtVersion("newer", 400);
		click(menuItem("mnuOpenArchive"));
		choose(newer);
		assertEquals(MyApp.getInstance().getLabel("wrnOutdatedApp"), answer(WAIT, JOptionPane.OK_OPTION));
		assertEquals(MyApp.ArchiveValidity.APP_OBSOLETE, MyApp.getInstance().getArchiveValidity());
	}

	@Test
	void refreshRebuildsHashesAndSortLabels() throws Exception {
		newArchive("refresh");
		clArchiveEntry a = clArchiveEntry.createFileEntry(TestSupport.wav(dir, "r.wav", 8000f, 16, 1, 0.1f));
		clTag tag = clTag.create("refreshtag");
		clTag feel = clTag.create("feeltag");
		clEntryTagSource.create(a, tag);
		clEntryTagFeeling.create(a, feel);
		// Tagging sets off background hash work; waiting for it to end makes the snapshot below
		// the finished state.
		waitUntil(WAIT, () -> !EntryTagHashSupport.getInstance().isOngoing());
		// source, feeling and all combinations of the entry's tags
		String hashes = LongStream.concat(LongStream.concat(LongStream.of(clHash.buildCombinaisonHashes(tag)),
				LongStream.of(clHash.buildCombinaisonHashes(feel))), LongStream.of(clHash.buildCombinaisonHashes(tag, feel)))
				.sorted().mapToObj(Long::toString).collect(Collectors.joining(","));
		String sortlabel = query("SELECT sortlabel FROM tag WHERE id=" + tag.getId());
		// Both the hashes and the sort labels are wiped after the snapshot, so only the refresh
		// can bring them back.
		update("DELETE FROM entrytaghash");
		update("UPDATE tag SET sortlabel='x'");

		click(options.btnRefresh);
		assertEquals(MyApp.getInstance().getLabel("msgConfirmRefresh"), answer(WAIT, JOptionPane.YES_OPTION));
		// group_concat with ORDER BY hash gives the same comma-joined ascending list as the
		// expected string built with sorted() and joining(","), so the two compare as strings.
		waitUntil(WAIT, () -> hashes.equals(query("SELECT group_concat(hash ORDER BY hash) FROM entrytaghash WHERE entryid=" + a.getId()))
				&& sortlabel.equals(query("SELECT sortlabel FROM tag WHERE id=" + tag.getId())));
	}

	@Test
	void groupsOnAndOff() throws Exception {
		newArchive("groups");
		clArchiveEntry member = clArchiveEntry.createFileEntry(TestSupport.wav(dir, "m.wav", 8000f, 16, 1, 0.1f));
		clArchiveEntry group = clArchiveEntry.createGroupEntry("group");
		clTag tag = clTag.create("grouptag");
		clEntryTagSource.create(group, tag);
		clEntryEntry.create(List.of(member), group, Relation.Type.g);
		// Counts the member's source-tag hash row for the group's tag: 0 while groups are off, 1
		// once the member inherits it.
		String inherited = "SELECT count(*) FROM entrytaghash WHERE entryid=" + member.getId() + " AND combinaison="
				+ enTagsCombinaison.SOURCE.getValueForDB() + " AND hash=" + clHash.buildCombinaisonHashes(tag)[0];
		// Waiting for the hash work to end keeps the count from being read while it still runs.
		waitUntil(WAIT, () -> !EntryTagHashSupport.getInstance().isOngoing());
		assertEquals("0", query(inherited));

		// Toggling groups asks before the hashes are updated; Yes must store the parameter and add
		// the inherited row.
		click(options.chkUseGroups);
		assertEquals(MyApp.getInstance().getLabel("msgUpdateHashForSetUnsetGroups"), answer(WAIT, JOptionPane.YES_OPTION));
		waitUntil(WAIT, () -> "true".equals(query("SELECT value FROM parameters WHERE key='Group'")) && "1".equals(query(inherited)));
		assertTrue(MyApp.getInstance().doGroups());

		click(options.chkUseGroups);
		// The same question on switching off, answered Yes without checking its text.
		answer(WAIT, JOptionPane.YES_OPTION);
		waitUntil(WAIT, () -> "false".equals(query("SELECT value FROM parameters WHERE key='Group'")) && "0".equals(query(inherited)));
		assertFalse(MyApp.getInstance().doGroups());
	}

	@Test
	void highlightOnOffAndClear() throws Exception {
		newArchive("highlight");
		clArchiveEntry a = clArchiveEntry.createFileEntry(TestSupport.wav(dir, "h.wav", 8000f, 16, 1, 0.1f));
		click(options.chkHighlightSearch);
		waitUntil(WAIT, () -> "true".equals(query("SELECT value FROM parameters WHERE key='Highlight'"))
				&& MyApp.getInstance().getArchive().isHighlightSearch());

		// Marking the entry seen must add exactly one row to viewed.
		a.setAlreadySeen(true);
		assertEquals("1", query("SELECT count(*) FROM viewed"));
		SwingUtilities.invokeAndWait(() -> melmera.searchPage.select());
		// The clear button is on the Search page; only a showing button with the label text is
		// taken.
		click(find(melmera, JButton.class, b -> b.isShowing() && MyApp.getInstance().getLabel("btnClearHighlight").equals(b.getText())));
		waitUntil(WAIT, () -> "0".equals(query("SELECT count(*) FROM viewed")));

		// Back on Options, the highlight box is switched off and both the parameter and the
		// archive flag must follow.
		SwingUtilities.invokeAndWait(() -> melmera.optionsPage.select());
		click(options.chkHighlightSearch);
		waitUntil(WAIT, () -> "false".equals(query("SELECT value FROM parameters WHERE key='Highlight'"))
				&& !MyApp.getInstance().getArchive().isHighlightSearch());
	}

	// ---------------------------------------------------------------- helpers

	/** Creates a new archive as the program does it, and waits for the frame to show it */
	private static void newArchive(String name) throws Exception {
		// The ".h2.db" ending is added here; the file must be the one waitForArchive then finds in
		// the frame.
		File file = new File(dir, name + ".h2.db");
		// Created through MyApp directly, so no chooser or dialog is involved.
		MyApp.getInstance().createArchive(file);
		SwingUtilities.invokeAndWait(() -> melmera.optionsPage.select());
		waitForArchive(file);
	}

	/** A copy of the clean archive, set to another version */
	private static File archiveAtVersion(String name, int version) throws Exception {
		File file = new File(dir, name + ".h2.db");
		// A copy of the bundled clean archive, whose version row is then replaced.
		MyApp.getInstance().extractFromRessourceToFile("Clean/Default.h2.db", file);
		// The H2 URL takes the path without ".h2.db"; IFEXISTS=TRUE makes a wrong path fail
		// instead of creating a new empty database.
		try (Connection conn = DriverManager.getConnection("jdbc:h2:" + new File(dir, name) + ";IFEXISTS=TRUE", "sa", "");
				Statement st = conn.createStatement()) {
			// All version rows are removed first, so the inserted version is the only one the
			// archive reports.
			st.execute("DELETE FROM dbversion");
			st.execute("INSERT INTO dbversion(scriptnr) VALUES(" + version + ")");
		}
		return file;
	}

	/**
	 * First column of the first row as text, or null when there is none; it always runs on the
	 * archive current at the time of the call.
	 */
	private static String query(String sql) throws Exception {
		try (Statement st = MyApp.getInstance().getArchive().getConnection().createStatement()) {
			ResultSet res = st.executeQuery(sql);
			return res.next() ? res.getString(1) : null;
		}
	}

	private static void update(String sql) throws Exception {
		try (Statement st = MyApp.getInstance().getArchive().getConnection().createStatement()) {
			st.executeUpdate(sql);
		}
	}

	/** Waits until the archive in use is the file, in the status bar and in the Options fields */
	private static void waitForArchive(File file) throws Exception {
		String path = file.getAbsolutePath();
		// The archive is checked for null first because it may be null while an archive is being
		// switched.
		waitUntil(WAIT, () -> MyApp.getInstance().getArchive() != null && path.equals(MyApp.getInstance().getArchive().toString())
				&& path.equals(melmera.statusBar.getText()) && path.equals(options.txtArchive.getText()));
	}

	private static JideSplitButton splitButton() throws Exception {
		// The first split button in the Options panel, looked up on the EDT.
		return onEdt(() -> find(options, JideSplitButton.class));
	}

	/** The split button's menu item whose tooltip is the label */
	private static JMenuItem menuItem(String label) throws Exception {
		// Items are matched on their action's short description (the tooltip), not their text;
		// other components are skipped, and a missing item fails the test.
		String text = MyApp.getInstance().getLabel(label);
		return onEdt(() -> {
			for (Component c : find(options, JideSplitButton.class).getMenuComponents())
				if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getAction().getValue(Action.SHORT_DESCRIPTION)))
					return (JMenuItem) c;
			throw new AssertionError("no menu item " + label);
		});
	}

	/** Clicks the button part of the split button with the mouse, later on the EDT */
	private static void clickButtonPart(JideSplitButton button) {
		// A press then a release at x 4, mid height, keeps the click on the left edge of the split
		// button; queued later because it may open a modal chooser.
		SwingUtilities.invokeLater(() -> {
			for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED })
				button.dispatchEvent(new MouseEvent(button, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK,
						4, button.getHeight() / 2, 1, false, MouseEvent.BUTTON1));
		});
	}

	/** Clicks later on the EDT: the click may open a modal dialog */
	private static void click(AbstractButton button) {
		// invokeAndWait would block until a modal dialog closed, while the test thread must be
		// free to answer it.
		SwingUtilities.invokeLater(button::doClick);
	}

	/** Picks the file in the archive file chooser and approves it */
	private static void choose(File file) throws Exception {
		// Waits for the chooser's dialog before touching it.
		JFileChooser chooser = inDialog(WAIT, JFileChooser.class);
		// Selection and approval run together on the EDT; approving closes the chooser so the
		// waiting program code goes on with the file.
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
	}
}
