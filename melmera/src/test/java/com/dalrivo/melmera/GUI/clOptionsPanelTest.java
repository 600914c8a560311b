/*
 * Tests the Options page by building it on the EDT the way the pages panel does, changing values
 * through its own fields, then checking the stored preferences, the values shown after a simulated
 * restart and their effect on tags. Each test first calls TestSupport.newArchive, so MyApp works
 * in a new temporary folder. restart() turns the program's exit into a returned status and starts
 * MyApp again on its default archive. typeAndLeave changes a field on the EDT while this thread
 * closes any message that shows up and records its text.
 */
package com.dalrivo.melmera.GUI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.dalrivo.melmera.TestSupport.find;
import static com.dalrivo.melmera.TestSupport.onEdt;

import com.dalrivo.melmera.TestSupport;
import com.dalrivo.melmera.Compute.MyApp;
import com.dalrivo.melmera.Compute.WeightedTagMap;
import com.dalrivo.melmera.Compute.clTag;
import com.dalrivo.melmera.GUI.zrenderer.BasicStringZEditor;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The Options page: general options and the audio mode's external editor, each stored in
 * the preferences and in force after a restart; refused values are not kept.
 */
class clOptionsPanelTest {

	/** The Options page as the pages panel shows it */
	private static clOptionsPanel shown() throws Exception {
		// Runs on the EDT through onEdt, so the Swing components are built on the event thread and
		// any assertion error comes back to the test thread.
		return onEdt(() -> {
			clOptionsPanel panel = new clOptionsPanel();
			panel.create();
			panel.gainMPFocus();
			return panel;
		});
	}

	/** The program stopped (preferences written, then the exit asked for) and started again on its default archive */
	private static void restart() throws Exception {
		// exitStatus blocks System.exit and returns the first status requested; expecting 0 also
		// proves an exit was requested, since null would mean none.
		assertEquals(0, TestSupport.exitStatus(MyApp.getInstance()::exit));
		// The checks made after restart() rely on these two calls rebuilding MyApp from what the
		// exit stored, not from the values still in memory.
		MyApp.getInstance().init(true);
		MyApp.getInstance().loadDefaultArchive();
	}

	/** Types a value in the field and leaves it, as the user does; returns the messages shown meanwhile (closed) */
	private static List<String> typeAndLeave(BasicStringZEditor field, String text) throws Exception {
		AtomicBoolean done = new AtomicBoolean();
		// invokeLater rather than invokeAndWait: the focus-lost handler may open a modal message,
		// so this thread must stay free to close it; done marks the end of the handler.
		SwingUtilities.invokeLater(() -> {
			field.setText(text);
			// The listeners are called directly with a synthetic FOCUS_LOST event, so no real
			// focus change is needed.
			FocusEvent lost = new FocusEvent(field, FocusEvent.FOCUS_LOST);
			for (FocusListener l : field.getFocusListeners())
				l.focusLost(lost);
			done.set(true);
		});
		List<String> messages = new ArrayList<>();
		// Polls for at most 10 s; if done never turns true, it returns the messages gathered so
		// far without failing.
		long end = System.currentTimeMillis() + 10000;
		while (!done.get() && System.currentTimeMillis() < end) {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing()) {
					// Assumes the first content component of a dialog is its JOptionPane;
					// invokeAndWait still returns while the modal dialog runs, because that dialog
					// pumps EDT events.
					messages.add(String.valueOf(((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).getMessage()));
					SwingUtilities.invokeAndWait(w::dispose);
				}
			Thread.sleep(50);
		}
		return messages;
	}

	@Test
	void generalOptionsStoredAndInForceAfterRestart() throws Exception {
		TestSupport.newArchive();
		clOptionsPanel panel = shown();
		Locale[] locales = MyApp.getInstance().getAvailableLocales("labels");
		assertTrue(Arrays.asList(locales).contains(Locale.ENGLISH));
		onEdt(() -> {
			// The language list holds one item for each locale found for "labels".
			assertEquals(locales.length, panel.lstLanguage.getItemCount());
			panel.lstLanguage.setSelectedItem(Locale.ENGLISH);
			// Both "75%" and a bare "60" are accepted; commitEdit pushes the text into the field's
			// value, which is stored as a fraction: "0.75" and "0.6".
			panel.txtParentWeight.setText("75%");
			panel.txtParentWeight.commitEdit();
			panel.txtDefSimilarWeight.setText("60");
			panel.txtDefSimilarWeight.commitEdit();
			return null;
		});
		assertEquals("0.75", MyApp.getInstance().getPreference("tags.parentweight", null));
		assertEquals("0.6", MyApp.getInstance().getPreference("tags.similaritydefaultweight", null));

		restart();
		assertEquals(Locale.ENGLISH, MyApp.getInstance().getLocale());
		clOptionsPanel again = shown();
		assertEquals("75%", onEdt(again.txtParentWeight::getText));
		// The bare "60" comes back as "60%" once it has gone through storage.
		assertEquals("60%", onEdt(again.txtDefSimilarWeight::getText));
		// tag searches weigh parents and new similar tags with them
		clTag parent = clTag.create("parent");
		clTag child = clTag.create("child");
		child.setParent(parent);
		WeightedTagMap weights = new WeightedTagMap();
		// With a child weight of 1, the parent gets 0.75, the parent weight stored above.
		weights.addAllParents(child, 1f);
		assertEquals(0.75f, weights.get(parent), 0.0001f);
		// A new similar link takes the default similar weight, 0.6.
		assertEquals(0.6f, child.addSimilar(clTag.create("other")).getFactor(), 0.0001f);
	}

	@Test
	void setAsDefaultDisabledWithoutAnArchive() throws Exception {
		TestSupport.newArchive();
		// The archive is created and then dropped, so the page is built with no current archive.
		MyApp.getInstance().setArchive(null);
		clOptionsPanel panel = shown();
		assertFalse(onEdt(panel.aSetAsDef::isEnabled));
	}

	@Test
	void useGroupsAnsweredNoKeepsTheArchivesSetting() throws Exception {
		TestSupport.newArchive();
		clOptionsPanel panel = shown();
		// Read before the click, so the assertion holds whichever value the archive had.
		boolean groups = MyApp.getInstance().getArchive().doGroups();
		// The click opens a question that blocks the EDT, so it is queued, and answer replies No
		// from this thread.
		SwingUtilities.invokeLater(panel.chkUseGroups::doClick);
		TestSupport.answer(JOptionPane.NO_OPTION);
		assertEquals(groups, onEdt(panel.chkUseGroups::isSelected));
	}

	@Test
	void invalidOngoingPatternOutlinedAndNotKept() throws Exception {
		TestSupport.newArchive();
		clOptionsPanel panel = shown();
		onEdt(() -> {
			// "[abc" has an unclosed character class, so it is not a valid Java regular
			// expression.
			panel.txtOngoingFilePattern.setText("[abc");
			panel.txtOngoingFilePattern.postActionEvent();
			return null;
		});
		assertEquals("error", onEdt(() -> panel.txtOngoingFilePattern.getClientProperty("JComponent.outline")));
		String tip = onEdt(panel.txtOngoingFilePattern::getToolTipText);
		// Formatting the label with an empty argument leaves only its fixed part, which the
		// tooltip must start with.
		assertTrue(tip.startsWith(MyApp.getInstance().getFormattedLabel("errInvalidOngoingPattern", new Object[] { "" })), tip);
		assertEquals("", MyApp.getInstance().getPreference("ongoingregexp", ""));

		onEdt(() -> {
			panel.txtOngoingFilePattern.setText("\\.part$");
			panel.txtOngoingFilePattern.postActionEvent();
			return null;
		});
		restart();
		assertEquals("\\.part$", onEdt(shown().txtOngoingFilePattern::getText));
	}

	@Test
	void externalEditorRefusedUnlessAnExecutableFile() throws Exception {
		java.io.File dir = TestSupport.newArchive();
		clOptionsPanel panel = shown();
		BasicStringZEditor field = find(panel, BasicStringZEditor.class);
		String refused = MyApp.getInstance().getLabel("errInvalidExeternalEditor");
		// Two refused paths: one that does not exist, and the archive folder, which exists but is
		// a directory.
		for (String bad : new String[] { "/nonexistent/editor", dir.getPath() }) {
			List<String> messages = typeAndLeave(field, bad);
			assertTrue(!messages.isEmpty() && messages.get(0).contains(refused), bad + ": " + messages);
			assertNull(MyApp.getInstance().getPreference("application.editor", null), bad);
		}
		// On a Unix-like system /bin/sh is an executable file; it is accepted without any message
		// and is stored.
		assertEquals(List.of(), typeAndLeave(field, "/bin/sh"));
		assertEquals("/bin/sh", MyApp.getInstance().getPreference("application.editor", null));

		restart();
		assertEquals("/bin/sh", onEdt(find(shown(), BasicStringZEditor.class)::getText));
	}

	@Test
	void advancedOptionsShownWhenExpandedAndArchiveButtonsAskForAnArchive() throws Exception {
		TestSupport.newArchive();
		clOptionsPanel panel = shown();
		assertFalse(onEdt(panel.panAdvanced::isVisible));
		List<ActionEvent> events = new ArrayList<>();
		onEdt(() -> {
			// The listener is added before the archive button is clicked, so the event the button
			// fires is caught.
			find(panel, clCollapsibleSeparator.class).btnShow.doClick();
			panel.addActionListener(events::add);
			TestSupport.button(panel, MyApp.getInstance().getLabel("mnuOpenDefaultArchive")).doClick();
			return null;
		});
		assertTrue(onEdt(panel.panAdvanced::isVisible));
		// The button does not open the archive itself; its first event asks the panel's listeners
		// for one, with type ARCHIVE.
		assertEquals(PanelActionEvent.PanelEventType.ARCHIVE, ((PanelActionEvent) events.get(0)).getType());
	}
}
