/*
 * Starts the real program through Melmera.main in a temporary working folder and checks a first
 * start, a close followed by a restart, and pages refused without a valid archive. The three tests
 * run in @Order and build on each other: the first makes the instance and its archive, the second
 * closes it and starts a new one from the stored files, and the third uses what the second left.
 * Exceptions uncaught on any thread go to one shared list, which tests check at their end.
 */
package com.dalrivo.melmera.GUI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.dalrivo.melmera.TestSupport.closeMessage;
import static com.dalrivo.melmera.TestSupport.components;
import static com.dalrivo.melmera.TestSupport.onEdt;
import static com.dalrivo.melmera.TestSupport.runOnEdt;
import static com.dalrivo.melmera.TestSupport.waitUntil;

import com.dalrivo.melmera.TestSupport;
import com.dalrivo.melmera.Compute.MyApp;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The program as Melmera.main starts it: first start in an empty application folder,
 * closing and starting again, pages refused without a valid archive.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MelmeraTest {

	static File dir;
	static boolean logExisted;
	/**
	 * Filled by the default handler set in folder(); the second test removes the SecurityException
	 * its exit causes.
	 */
	static final List<Throwable> uncaught = new ArrayList<>();

	/** Starts the program as its main does, and waits for its window */
	private static Melmera start() throws Exception {
		Melmera.main(new String[0]);
		Melmera melmera = Melmera.getInstance();
		waitUntil(15000, melmera::isShowing);
		// Returns only after the EDT has run the tasks queued before it, so the window is fully
		// set up when start returns.
		onEdt(() -> null); // the EDT task that showed the window is over
		return melmera;
	}

	@BeforeAll
	static void folder() throws Exception {
		dir = Files.createTempDirectory("melmera").toFile();
		System.setProperty("user.dir", dir.getPath());
		// Recorded before any start, so only a log this run created is deleted afterwards.
		logExisted = new File("melmera.log").exists();
		Thread.setDefaultUncaughtExceptionHandler((t, ex) -> uncaught.add(ex));
	}

	@AfterAll
	static void log() {
		if (!logExisted)
			new File("melmera.log").delete(); // Melmera.main logs to the working directory
	}

	@Test
	@Order(1)
	void firstStartCreatesTheArchiveAndShowsSixPages() throws Exception {
		Melmera melmera = start();

		// The configured default archive name, resolved in the temporary folder.
		File archive = new File(dir, MyApp.getInstance().getConfig("application.defaultarchive", null));
		assertTrue(archive.exists());
		assertEquals(archive.getPath(), MyApp.getInstance().getArchive().toString());
		assertTrue(MyApp.getInstance().isArchiveValid());
		assertEquals(archive.getPath(), onEdt(melmera.statusBar::getText));

		Set<String> buttons = new HashSet<>();
		// The page bar is read on the EDT; each page button is a JToggleButton labelled with its
		// page's text.
		runOnEdt(() -> {
			for (Component c : components(melmera.pagespanel))
				if (c instanceof JToggleButton)
					buttons.add(((JToggleButton) c).getText());
		});
		// All six page labels must be present.
		for (String key : Arrays.asList("mnuShowList", "mnuSearch", "mnuAppendEntry", "mnuManage", "mnuOptionsEntry", "mnuAboutEntry"))
			assertTrue(buttons.contains(MyApp.getInstance().getLabel(key)), key);

		// each page opens; Search shows the search panel of the List page
		for (ZPage page : ZPage.values()) {
			onEdt(() -> {
				page.of(melmera).select();
				return null;
			});
			// Selecting Search shows the list panel, so that panel is checked instead of the
			// page's own component.
			Component shown = onEdt(() -> page == ZPage.SEARCH ? melmera.listPanel : page.of(melmera).getComponent());
			assertTrue(onEdt(shown::isShowing), page.name());
		}
		assertTrue(uncaught.isEmpty(), uncaught.toString());
	}

	@Test
	@Order(2)
	void closingStoresSizeLayoutFoldersAndNextStartReopens() throws Exception {
		Melmera melmera = Melmera.getInstance();
		File folder = TestSupport.wav(dir, "snd/one.wav", 8000, 16, 1, 0.1f).getParentFile();
		// One-element array, so the lambda below can hand back the column name.
		String[] third = new String[1];
		// Runs the close and gives the status the program exits with, expected to be 0.
		Integer status = TestSupport.exitStatus(() -> {
			third[0] = onEdt(() -> {
				melmera.setSize(777, 555);
				clListTable table = melmera.listPanel.getCurrentResultsPanel().getResultsListPanel();
				// Column 0 moved to index 2; the name now at index 2 is kept to check that the
				// next start restores the order.
				table.moveColumn(0, 2);
				// as after an add from that folder
				melmera.addPanel.filechooser.setCurrentDirectory(folder);
				melmera.addPanel.filechooser.setSelectedFile(new File(folder, "one.wav"));
				melmera.addPanel.addCurrentFolderAsKnownFolder();
				// A window-closing event as a user's close would send.
				melmera.dispatchEvent(new WindowEvent(melmera, WindowEvent.WINDOW_CLOSING));
				return table.getColumnName(2);
			});
			onEdt(() -> null); // windowClosed ran: it stores all and calls MyApp.exit, which ends the program
		});
		assertEquals(0, status);
		uncaught.removeIf(SecurityException.class::isInstance); // that exit, forbidden in the test, thrown on the EDT
		Properties p = new Properties();
		try (java.io.InputStream in = Files.newInputStream(new File(dir, "preferences.properties").toPath())) {
			p.load(in);
		}
		// Size, first known folder and layout file must all be stored in the temporary folder by
		// the close.
		assertEquals("777", p.getProperty("window.width"));
		assertEquals("555", p.getProperty("window.height"));
		assertEquals(folder.getPath(), p.getProperty("folder0.dir"));
		assertTrue(new File(dir, "default.layout").exists());

		// A second start must bring back the size, the archive, the column order and the known
		// folder.
		Melmera next = start();
		assertEquals(new Dimension(777, 555), onEdt(next::getSize));
		assertEquals(new File(dir, "Melmera.h2.db").getPath(), MyApp.getInstance().getArchive().toString());
		assertEquals(third[0], onEdt(() -> next.listPanel.getCurrentResultsPanel().getResultsListPanel().getColumnName(2)));
		assertEquals(folder, MyApp.getInstance().getKnownFolders().get(0));
		assertTrue(uncaught.isEmpty(), uncaught.toString());
	}

	@Test
	@Order(3)
	void searchAddManageRefusedWithoutValidArchive() throws Exception {
		Melmera melmera = Melmera.getInstance();
		// an archive of a later version
		try (Statement st = MyApp.getInstance().getArchive().getConnection().createStatement()) {
			// An extra version row above any the program knows; reloading the archive then makes
			// it invalid.
			st.execute("INSERT INTO DBVERSION(SCRIPTNR) VALUES(999)");
		}
		MyApp.getInstance().loadArchive(new File(dir, "Melmera.h2.db"));
		assertFalse(MyApp.getInstance().isArchiveValid());
		// Queued later because selecting opens a message dialog; closeMessage closes it and gives
		// its text.
		SwingUtilities.invokeLater(() -> melmera.searchPage.select());
		assertEquals(MyApp.getInstance().getLabel("msgInvalidArchive"), closeMessage());

		// no archive
		MyApp.getInstance().setArchive(null);
		for (ZPage page : new ZPage[] { ZPage.ADD, ZPage.MANAGE }) {
			SwingUtilities.invokeLater(() -> page.of(melmera).select());
			assertEquals(MyApp.getInstance().getLabel("msgNoArchive"), closeMessage(), page.name());
			assertFalse(onEdt(() -> page.of(melmera).getComponent().isShowing()), page.name());
			assertFalse(onEdt(() -> melmera.statusBar.getText().contains("Melmera.h2.db")));
		}
	}

	/** The six pages of the window */
	enum ZPage {
		LIST, SEARCH, ADD, MANAGE, OPTIONS, ABOUT;

		/**
		 * Maps each value to the frame's page field; ABOUT is the default branch.
		 */
		com.dalrivo.swing.ZMultiplePagesPanel.Page of(Melmera m) {
			switch (this) {
			case LIST: return m.listPage;
			case SEARCH: return m.searchPage;
			case ADD: return m.addPage;
			case MANAGE: return m.tagManagerPage;
			case OPTIONS: return m.optionsPage;
			default: return m.aboutPage;
			}
		}
	}
}
