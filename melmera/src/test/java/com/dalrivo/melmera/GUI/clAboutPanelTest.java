/*
 * Checks the About page on the event dispatch thread, together with how plug-in analysers load.
 * The tests run in order: the first needs the analysers not yet loaded, so it can place a broken
 * plug-in jar in a fresh application folder before `init`. The second opens an archive, builds and
 * shows the page, and reads its labels, link and analyser table. It then clears the archive and
 * shows the page again.
 */
package com.dalrivo.melmera.GUI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.dalrivo.melmera.TestSupport.components;
import static com.dalrivo.melmera.TestSupport.onEdt;

import com.dalrivo.melmera.TestSupport;
import com.dalrivo.melmera.Compute.MyApp;
import com.dalrivo.melmera.Compute.analyzers.FileAnalyserProvider;
import com.dalrivo.swing.ZUrlButton;

import java.awt.Component;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.swing.JLabel;
import javax.swing.JTable;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The About page: link, versions, the archive's versions refreshed when shown, the loaded analysers.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class clAboutPanelTest {

	/** First, while the analysers are not loaded yet: a plug-in jar whose analyser class is missing */
	@Test
	@Order(1)
	void brokenPluginJarIsSkipped() throws Exception {
		// The temporary folder becomes the application folder at the `user.dir` step. The jar is
		// closed by try-with-resources before `init` runs.
		File dir = Files.createTempDirectory("melmera").toFile();
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(dir, "broken.jar")))) {
			// A ServiceLoader provider file for the analyser interface, whose single line names a
			// class the jar does not contain.
			jar.putNextEntry(new ZipEntry("META-INF/services/com.dalrivo.melmera.Compute.analyzers.itFileAnalyser"));
			jar.write("no.such.Analyser\n".getBytes(StandardCharsets.UTF_8));
		}
		System.setProperty("user.dir", dir.getPath());
		MyApp.getInstance().init(true);
		// One analyser still loads and the broken entry adds exactly one initialisation error, so
		// the bad jar is skipped rather than failing `init`.
		assertEquals(1, FileAnalyserProvider.getInstance().getAnalysers().length);
		assertEquals(1, FileAnalyserProvider.getInstance().getInitializationErrors().size());
	}

	@Test
	void aboutShowsVersionsAndTheAudioPlugin() throws Exception {
		TestSupport.newArchive();
		clAboutPanel panel = onEdt(() -> {
			clAboutPanel p = new clAboutPanel();
			p.create();
			// `gainMPFocus` is what fills the archive version labels; the end of this test relies
			// on it doing so again.
			p.gainMPFocus();
			return p;
		});
		List<Component> all = onEdt(() -> components(panel));
		List<String> texts = new ArrayList<>();
		ZUrlButton link = null;
		JTable table = null;
		// All components are flattened into one list; the last link and the last table found are
		// kept.
		for (Component c : all) {
			if (c instanceof JLabel)
				texts.add(((JLabel) c).getText());
			if (c instanceof ZUrlButton)
				link = (ZUrlButton) c;
			if (c instanceof JTable)
				table = (JTable) c;
		}
		assertNotNull(link);
		assertEquals(MyApp.getInstance().getConfig("application.url", null), link.getToolTipText());
		assertTrue(texts.contains(MyApp.getInstance().getConfig("application.version", null)), texts.toString());
		assertTrue(texts.contains("H2 1.3"), texts.toString());
		assertTrue(texts.contains(System.getProperty("java.version")), texts.toString());
		assertTrue(onEdt(panel.labArchiveH2Version::getText).startsWith("H2 1.3.176"));
		assertEquals(MyApp.getInstance().getConfig("db.version", null), onEdt(panel.labArchiveScriptsVersion::getText));

		// the audio plug-in: name, version, category, extensions
		JTable analysers = table;
		// The four cells of row 0 are name, version, category and extensions.
		List<String> row = onEdt(() -> {
			List<String> values = new ArrayList<>();
			for (int c = 0; c < 4; c++)
				values.add(String.valueOf(analysers.getValueAt(0, c)));
			return values;
		});
		assertEquals(1, (int) onEdt(analysers::getRowCount));
		assertEquals("Audio plugin", row.get(0));
		assertEquals("1.0", row.get(1));
		assertEquals(MyApp.getInstance().getLabel("PluginCategoryAudio"), row.get(2));
		assertTrue(row.get(3).contains("wav"), row.get(3));

		// refreshed each time the page is shown
		MyApp.getInstance().setArchive(null);
		// The second `gainMPFocus` with no archive set must replace the scripts version with
		// "---".
		onEdt(() -> {
			panel.gainMPFocus();
			return null;
		});
		assertEquals("---", onEdt(panel.labArchiveScriptsVersion::getText));
	}
}
