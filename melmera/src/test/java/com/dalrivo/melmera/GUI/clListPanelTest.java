package com.dalrivo.melmera.GUI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.dalrivo.melmera.TestSupport.closeMessage;
import static com.dalrivo.melmera.TestSupport.find;
import static com.dalrivo.melmera.TestSupport.onEdt;
import static com.dalrivo.melmera.TestSupport.waitUntil;

import com.dalrivo.melmera.TestSupport;
import com.dalrivo.melmera.Compute.MyApp;
import com.dalrivo.melmera.Compute.SearchOptions;
import com.dalrivo.melmera.Compute.clArchiveEntry;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.IntConsumer;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import com.jidesoft.swing.SearchableBar;

import org.junit.jupiter.api.Test;

/**
 * The List page's result tabs: add a tab, close one, the last one is refused, rerun a tab's query;
 * the quick find bar of a tab.
 */
class clListPanelTest {

	/** Waits until the tab shows that many rows (its query runs in a SwingWorker) */
	private static void waitRows(clResultsPanel panel, int rows) throws Exception {
		// The count is read once more on the EDT, so the assertion uses a value taken on the
		// thread that owns the table.
		waitUntil(() -> panel.getResultsListPanel().getRowCount() == rows);
		assertEquals(rows, (int) onEdt(() -> panel.getResultsListPanel().getRowCount()));
	}

	@Test
	void tabsAddCloseRefuseLastAndRequery() throws Exception {
		File dir = TestSupport.newArchive();
		clArchiveEntry.createFileEntry(TestSupport.wav(dir, "snd/one.wav", 8000, 16, 1, 0.1f));
		clListPanel list = onEdt(clListPanel::new);
		clResultsPanel first = onEdt(list::getCurrentResultsPanel);

		// a new tab with a query: its title says what was searched
		clResultsPanel second = onEdt(() -> list.addNewResultsPanel(SearchOptions.createSearchAllQuery()));
		waitRows(second, 1);
		assertEquals(2, (int) onEdt(list.tabbedPane::getTabCount));
		assertEquals("<html>" + MyApp.getInstance().getLabel("labTabAll") + "</html>", onEdt(() -> list.tabbedPane.getTitleAt(1)));

		// the refresh button of the toolbar reruns the tab's query
		clArchiveEntry.createFileEntry(TestSupport.wav(dir, "snd/two.wav", 8000, 16, 1, 0.1f));
		// The toolbar sits in the tabbed pane's leading component. Its second component is taken
		// as the refresh button, so reordering the toolbar breaks this test.
		JPanel tools = (JPanel) list.tabbedPane.getClientProperty("JTabbedPane.leadingComponent");
		SwingUtilities.invokeAndWait(((JButton) tools.getComponent(1))::doClick);
		waitRows(second, 2);

		// the tab's close button closes it
		IntConsumer close = (IntConsumer) list.tabbedPane.getClientProperty("JTabbedPane.tabCloseCallback");
		// The callback takes the tab index. Closing a tab that is not the last shows no dialog, so
		// invokeAndWait cannot block here.
		SwingUtilities.invokeAndWait(() -> close.accept(1));
		assertEquals(1, (int) onEdt(list.tabbedPane::getTabCount));
		assertSame(first, onEdt(list::getCurrentResultsPanel));

		// closing the last one is refused with the program's message
		SwingUtilities.invokeLater(() -> close.accept(0));
		assertEquals(MyApp.getInstance().getLabel("msgLastTab"), closeMessage());
		assertEquals(1, (int) onEdt(list.tabbedPane::getTabCount));
		assertNotNull(onEdt(list::getCurrentResultsPanel));
		// This is an identity check: the refused close keeps the very same panel and does not put
		// a new one in its place.
		assertTrue(onEdt(() -> list.tabbedPane.getComponentAt(0)) == first);
	}

	@Test
	void ctrlFOpensTheQuickFindBarWhichFindsByFileName() throws Exception {
		File dir = TestSupport.newArchive();
		clArchiveEntry alpha = clArchiveEntry.createFileEntry(TestSupport.wav(dir, "snd/alpha.wav", 8000, 16, 1, 0.1f));
		clArchiveEntry delta = clArchiveEntry.createFileEntry(TestSupport.wav(dir, "snd/delta.wav", 8000, 16, 1, 0.1f));
		clResultsPanel panel = onEdt(() -> {
			clListPanel list = new clListPanel();
			clResultsPanel tab = list.getCurrentResultsPanel();
			tab.show(new ArrayList<>(Arrays.asList(alpha, delta)));
			return tab;
		});
		clListTable table = panel.getResultsListPanel();
		SearchableBar bar = (SearchableBar) find(panel, SearchableBar.class);
		// The bar stays hidden until Ctrl+F.
		assertFalse(bar.isVisible());

		// Ctrl+F as the table registered it, then a part of a file name in the bar
		SwingUtilities.invokeAndWait(() -> {
			// The action is taken from the table's own key binding and run directly, so no real
			// key event or focus owner is needed.
			table.getActionForKeyStroke(KeyStroke.getKeyStroke("control F"))
					.actionPerformed(new ActionEvent(table, ActionEvent.ACTION_PERFORMED, null));
			((JTextField) find(bar, JTextField.class)).setText("elt");
		});
		// "elt" is part of "delta" and not of "alpha", so only delta may end up selected.
		assertTrue(bar.isVisible());
		assertEquals(Arrays.asList(delta), onEdt(table::getSelectedSamples));
	}
}
