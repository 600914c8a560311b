/*
 * Exercises the archive through the MyApp singleton in one temporary folder, shared by every test:
 * creating, reloading and updating an archive, the rules the database enforces on entry relations,
 * tag hashes inherited from a group, serialising and releasing entries, file status, and a hash
 * refresh cut short by a switch of archive. createArchive makes the new archive the current one,
 * and tests that create none use whichever archive is current at that point. Work done in the
 * background, such as tag hashes, is awaited by polling with a time limit, never by a single
 * check.
 */
package com.dalrivo.melmera.Compute;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrivo.melmera.TestSupport;
import com.dalrivo.melmera.Compute.updater.ArchiveUpdater;
import com.dalrivo.melmera.Compute.updater.ArchiveUpdaterProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The archive: the clean archive, its update scripts and the rules of its triggers,
 * through MyApp and clArchive in a temporary application folder, as the program does it.
 */
class clArchiveTest {

	/**
	 * Made once for the whole class by TestSupport.newArchive; every archive and wav file the
	 * tests create goes into it.
	 */
	static File dir;

	@BeforeAll
	static void setUp() throws Exception {
		dir = TestSupport.newArchive();
	}

	@Test
	void createdArchiveIsValidAndOpensAgain() throws Exception {
		MyApp app = MyApp.getInstance();
		File file = new File(dir, "second.h2.db");
		// A fresh archive must report VALID and the version number the test pins, and must become
		// the default archive path.
		assertTrue(app.createArchive(file));
		assertEquals(MyApp.ArchiveValidity.VALID, app.getArchiveValidity());
		assertEquals(321, app.getArchive().getVersion());
		assertEquals(file.getAbsolutePath(), app.getDefaultArchivePath());

		assertTrue(app.loadArchive(file));
		assertEquals(321, app.getArchive().getVersion());
		assertEquals(file, app.getArchive().getFile());

		// Loading a missing file must throw FileNotFoundException and leave the very same archive
		// object current, so the failure cannot leave the application without an archive.
		clArchive current = app.getArchive();
		assertThrows(FileNotFoundException.class, () -> app.loadArchive(new File(dir, "none.h2.db")));
		assertSame(current, app.getArchive());
	}

	@Test
	void obsoleteArchiveIsBroughtUpToDate() throws Exception {
		MyApp app = MyApp.getInstance();
		app.createArchive(new File(dir, "old.h2.db"));
		// Replacing the dbversion rows with a single lower script number makes the current archive
		// read as ARCHIVE_OBSOLETE, so the updater below has scripts to run.
		try (Statement st = app.getArchive().getConnection().createStatement()) {
			st.execute("DELETE FROM dbversion");
			st.execute("INSERT INTO dbversion(scriptnr) VALUES(306)");
		}
		assertEquals(MyApp.ArchiveValidity.ARCHIVE_OBSOLETE, app.getArchiveValidity());

		// check runs before apply; afterwards the archive must be back at the pinned version, read
		// VALID, and report that a refresh is needed.
		ArchiveUpdater updater = ArchiveUpdaterProvider.getInstance().getUpdater(app.getArchive(), app.getRequiredVersion());
		updater.check();
		assertTrue(updater.apply());
		assertTrue(updater.isRefreshNeeded());
		assertEquals(321, app.getArchive().getVersion());
		assertEquals(MyApp.ArchiveValidity.VALID, app.getArchiveValidity());
	}

	@Test
	void triggersRules() throws Exception {
		MyApp app = MyApp.getInstance();
		app.createArchive(new File(dir, "rules.h2.db"));
		// Groups are turned on for this archive before the group membership below is created.
		app.getArchive().setDoGroups(true);
		clArchiveEntry a = clArchiveEntry.createFileEntry(TestSupport.wav(dir, "a.wav", 8000f, 16, 1, 0.1f));
		clArchiveEntry b = clArchiveEntry.createFileEntry(TestSupport.wav(dir, "b.wav", 8000f, 16, 1, 0.1f));

		// The database refuses a relation from an entry to itself and the reverse of an existing
		// relation; each refusal carries its own vendor error code, and the test pins both.
		SQLException self = assertThrows(SQLException.class, () -> clEntryEntry.create(a, a, Relation.Type.R));
		assertEquals(100001, self.getErrorCode());
		clEntryEntry.create(a, b, Relation.Type.R);
		SQLException reverse = assertThrows(SQLException.class, () -> clEntryEntry.create(b, a, Relation.Type.R));
		assertEquals(100000, reverse.getErrorCode());

		// a group with a tag; the entry joins it as clGroupPanel writes it (type g: ENTRYID = group)
		clArchiveEntry group = clArchiveEntry.createGroupEntry("group");
		clTag tag = clTag.create("grouptag");
		clEntryTagSource.create(group, tag);
		clEntryEntry.create(List.of(b), group, Relation.Type.g);

		// The expected value is the first hash clHash builds for the single tag, stored under the
		// SOURCE combination.
		long expected = clHash.buildCombinaisonHashes(tag)[0];
		Connection conn = app.getArchive().getConnection();
		boolean found = false;
		// Hashes are written in the background, so this polls up to 100 times, 100 ms apart (about
		// 10 seconds), for exactly one matching row for the member b.
		for (int i = 0; i < 100 && !found; i++) {
			Thread.sleep(100);
			try (PreparedStatement prep = conn.prepareStatement(
					"SELECT count(*) FROM entrytaghash WHERE entryid=? AND combinaison=? AND hash=?")) {
				prep.setLong(1, b.getId());
				prep.setInt(2, enTagsCombinaison.SOURCE.getValueForDB());
				prep.setLong(3, expected);
				ResultSet res = prep.executeQuery();
				found = res.next() && res.getInt(1) == 1;
			}
		}
		assertTrue(found, "the member inherits the group's tag in its hashes");
		// Besides the hash, the member's alltags column must carry the group's tag name.
		try (Statement st = conn.createStatement()) {
			ResultSet res = st.executeQuery("SELECT alltags FROM entry WHERE id=" + b.getId());
			assertTrue(res.next());
			assertNotNull(res.getString(1));
			assertTrue(res.getString(1).contains("grouptag"));
		}
	}

	@Test
	void deserializedEntryReadsItsData() throws Exception {
		MyApp app = MyApp.getInstance();
		clArchiveEntry entry = clArchiveEntry.createFileEntry(TestSupport.wav(dir, "kept.wav", 8000f, 16, 1, 0.1f));
		// The entry is written as a serialisable preference and read back; the copy must still
		// answer with its filename and rating.
		app.setSerializablePreference("entry", entry);
		clArchiveEntry read = (clArchiveEntry) app.getSerializablePreference("entry", null);
		assertEquals("kept.wav", read.getFilename());
		assertEquals(entry.getRating(), read.getRating());
	}

	@Test
	void entryNoLongerUsedIsReleased() throws Exception {
		clArchiveEntry entry = clArchiveEntry.createFileEntry(TestSupport.wav(dir, "released.wav", 8000f, 16, 1, 0.1f));
		// Only a weak reference to the freshly read entry is kept. GC is requested up to 50 times,
		// 20 ms apart, and the test passes only if nothing else keeps that entry reachable.
		WeakReference<clArchiveEntry> read = new WeakReference<>(clArchiveEntry.readFromDb(entry.getId()));
		for (int i = 0; i < 50 && read.get() != null; i++) {
			System.gc();
			Thread.sleep(20);
		}
		assertNull(read.get());
	}

	@Test
	void entryWithoutRefreshTimeIsOutdated() throws Exception {
		clArchiveEntry entry = clArchiveEntry.createFileEntry(TestSupport.wav(dir, "unrefreshed.wav", 8000f, 16, 1, 0.1f));
		try (Statement st = MyApp.getInstance().getArchive().getConnection().createStatement()) {
			// With filemodified cleared in the database, a fresh read must report OUTDATED.
			st.execute("UPDATE entry SET filemodified=NULL WHERE id=" + entry.getId());
		}
		assertEquals(clArchiveEntry.enFileStatus.OUTDATED, clArchiveEntry.readFromDb(entry.getId()).getFileStatus());
	}

	@Test
	void hashRefreshEndsWhenAnotherArchiveIsOpenedMeanwhile() throws Exception {
		clArchiveEntry entry = clArchiveEntry.createFileEntry(TestSupport.wav(dir, "tagged.wav", 8000f, 16, 1, 0.1f));
		// Twenty source tags start a large hash refresh; the test waits for more than 1000 hash
		// rows, so the refresh is under way before the archive is switched.
		List<clTag> tags = new ArrayList<>();
		for (int i = 0; i < 20; i++)
			tags.add(clTag.create("tag" + i));
		for (clTag tag : tags)
			clEntryTagSource.create(entry, tag);
		TestSupport.waitUntil(() -> TestSupport.count("SELECT count(*) FROM entrytaghash WHERE entryid=" + entry.getId()) > 1000);
		// the running refresh fails on the closed connection: it ends all the same
		MyApp.getInstance().createArchive(new File(dir, "opened.h2.db"));
		// The test passes once the refresh reports that it is no longer ongoing, however it ended.
		TestSupport.waitUntil(() -> !EntryTagHashSupport.getInstance().isOngoing());
	}
}
