/*
 * Tests the Manage page of tags against a new archive that setUp creates for each test. Tags are
 * made directly through clTag, the page is refreshed with show(), a tag is picked in the tree with
 * select(), and one field is then changed as the user would change it. Results are checked both in
 * the database, through clTag.readFromDb, and in the page's state: tree rows, current and fields.
 * Actions that open a modal message are queued with invokeLater and answered from the test thread
 * by answer(); all others run with invokeAndWait.
 */
package com.dalrivo.melmera.GUI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static com.dalrivo.melmera.TestSupport.answer;

import com.dalrivo.melmera.TestSupport;
import com.dalrivo.melmera.Compute.MyApp;
import com.dalrivo.melmera.Compute.clArchiveEntry;
import com.dalrivo.melmera.Compute.clEntryTagFeeling;
import com.dalrivo.melmera.Compute.clTag;

import java.io.File;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The Manage page on a real archive: each job through the page's own fields and handlers.
 */
class clTagManagerTest {
	/**
	 * The application folder given by newArchive; it also holds WAV files and a second archive.
	 */
	File dir;
	clTagManager m;

	@BeforeEach
	void setUp() throws Exception {
		dir = TestSupport.newArchive();
		// Built on the EDT for each test, after the archive exists.
		SwingUtilities.invokeAndWait(() -> m = new clTagManager());
	}

	/** Shows the page again, as Melmera does when its button is pressed */
	void show() throws Exception {
		// The tests call this after creating tags through clTag and before select, so the tree
		// lists those tags.
		SwingUtilities.invokeAndWait(() -> m.gainMPFocus());
	}

	/** Selects the tag of that label in the tree */
	void select(String label) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// Only visible rows are walked, since a JTree counts expanded rows only, and the first
			// node whose user object prints as the label is selected.
			for (int i = 0; i < m.lstTags.getRowCount(); i++) {
				TreePath p = m.lstTags.getPathForRow(i);
				if (label.equals(((DefaultMutableTreeNode) p.getLastPathComponent()).getUserObject().toString())) {
					m.lstTags.setSelectionPath(p);
					return;
				}
			}
			// The AssertionError is thrown on the EDT, so invokeAndWait wraps it in an
			// InvocationTargetException, which still fails the test.
			fail("no tag " + label + " in the tree");
		});
	}

	static clTag item(JComboBox<clTag> cmb, String label) {
		for (int i = 0; i < cmb.getItemCount(); i++) {
			// Null entries, such as an empty choice, are skipped, and the first tag with the label
			// is returned.
			if (cmb.getItemAt(i) != null && label.equals(cmb.getItemAt(i).getLabel())) return cmb.getItemAt(i);
		}
		// fail always throws; its generic return type only lets the method compile.
		return fail("no " + label + " in the list");
	}

	@Test
	void create() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			m.txtNewTag.setText("rock");
			// doClick runs the listeners at once on the EDT, so the tag exists once invokeAndWait
			// returns.
			m.btnCreate.doClick();
		});
		clTag tag = clTag.readFromDb("rock");
		assertTrue(tag.isSelectable());
		assertEquals(tag, m.current);
		assertEquals(1, m.lstTags.getRowCount());
		assertEquals("rock", m.txtLabel.getText());
	}

	@Test
	void rename() throws Exception {
		clTag.create("rok");
		show();
		select("rok");
		SwingUtilities.invokeAndWait(() -> {
			m.txtLabel.setText("rock");
			// Fires the field's action listeners as Enter does; this is what renames the tag.
			m.txtLabel.postActionEvent();
		});
		assertNull(clTag.readFromDb("rok"));
		assertEquals("rock", m.lstTags.getPathForRow(0).getLastPathComponent().toString());
	}

	@Test
	void reparent() throws Exception {
		clTag.create("music");
		clTag.create("jazz");
		show();
		select("jazz");
		// Choosing an entry in the parent list stores the parent at once, with no button.
		SwingUtilities.invokeAndWait(() -> m.cmbParent.setSelectedItem(item(m.cmbParent, "music")));
		assertEquals(clTag.readFromDb("music").getId(), (long) clTag.readFromDb("jazz").getParentid());
		TreePath p = m.lstTags.getSelectionPath();
		// The tree selects jazz again under its new parent; the path includes the root node.
		assertEquals("[root, music, jazz]", p.toString());
	}

	@Test
	void reparentLoopRefused() throws Exception {
		clTag music = clTag.create("music");
		clTag.create("jazz").setParent(music);
		show();
		select("music");
		// Making jazz the parent of its own parent is refused with a modal message; afterwards
		// music has no parent and the list has no selection.
		SwingUtilities.invokeLater(() -> m.cmbParent.setSelectedItem(item(m.cmbParent, "jazz")));
		String msg = answer(JOptionPane.OK_OPTION);
		assertEquals(MyApp.getInstance().getLabel("errTagCannotBeOwnParent"), msg);
		assertNull(clTag.readFromDb("music").getParentid());
		assertNull(m.cmbParent.getSelectedItem());
	}

	@Test
	void selectable() throws Exception {
		clTag.create("rock");
		show();
		select("rock");
		// Each click toggles the flag and stores it, so two clicks restore it.
		SwingUtilities.invokeAndWait(() -> m.chkSelectable.doClick());
		assertFalse(clTag.readFromDb("rock").isSelectable());
		SwingUtilities.invokeAndWait(() -> m.chkSelectable.doClick());
		assertTrue(clTag.readFromDb("rock").isSelectable());
		assertTrue(m.chkSelectable.isSelected());
	}

	@Test
	void unselectableRefusedWhenUsed() throws Exception {
		clTag rock = clTag.create("rock");
		// A silent WAV of 0.2 s at 8000 Hz, 16 bits, mono (1600 frames) becomes an entry tagged
		// rock, so rock is in use.
		clEntryTagFeeling.create(clArchiveEntry.createFileEntry(TestSupport.wav(dir, "a.wav", 8000, 16, 1, 0.2f)), rock);
		show();
		select("rock");
		SwingUtilities.invokeLater(() -> m.chkSelectable.doClick());
		String msg = answer(JOptionPane.OK_OPTION);
		assertEquals(MyApp.getInstance().getLabel("errCannotMakeTagUnselectable"), msg);
		assertTrue(clTag.readFromDb("rock").isSelectable());
		assertTrue(m.chkSelectable.isSelected());
	}

	@Test
	void autoselect() throws Exception {
		clTag.create("rock");
		show();
		select("rock");
		SwingUtilities.invokeAndWait(() -> m.chkAutoselect.doClick());
		assertTrue(clTag.readFromDb("rock").isAutoselect());
	}

	@Test
	void description() throws Exception {
		clTag.create("rock");
		show();
		select("rock");
		SwingUtilities.invokeAndWait(() -> {
			m.txtDescription.setText("loud guitars");
			m.txtDescription.postActionEvent();
		});
		assertEquals("loud guitars", clTag.readFromDb("rock").getDescription());
	}

	@Test
	void similarWithFactor() throws Exception {
		clTag.create("rock");
		clTag.create("metal");
		// Set before the click, so the new link takes 0.5 as its factor.
		MyApp.getInstance().setPreference("tags.similaritydefaultweight", "0.5");
		show();
		select("rock");
		SwingUtilities.invokeAndWait(() -> {
			m.cmbSimilar.setSelectedItem(item(m.cmbSimilar, "metal"));
			m.btnAddSimilar.doClick();
		});
		// The link is read from metal's side, which shows that it is seen from both tags.
		List<clTag.Similar> sims = clTag.readFromDb("metal").getSimilarTags();
		assertEquals("rock", sims.get(0).getTag().getLabel());
		assertEquals(0.5f, sims.get(0).getFactor());
		SwingUtilities.invokeAndWait(() -> {
			m.lstSimilars.setSelectedIndex(0);
			// The factor of the selected link is stored as soon as the value is set; it is then
			// read back from rock.
			m.txtFactor.setValue(0.75f);
		});
		assertEquals(0.75f, clTag.readFromDb("rock").getSimilarTags().get(0).getFactor());
		SwingUtilities.invokeAndWait(() -> {
			m.lstSimilars.setSelectedIndex(0);
			m.btnRemoveSimilar.doClick();
		});
		assertTrue(clTag.readFromDb("rock").getSimilarTags().isEmpty());
		assertEquals(0, m.lstSimilars.getModel().getSize());
	}

	@Test
	void similarTagChangedWhenStoredReversed() throws Exception {
		clTag rock = clTag.create("rock"), metal = clTag.create("metal"), punk = clTag.create("punk");
		// The link is made from metal, so rock's entry names metal; setting that entry to punk
		// links rock with punk and leaves metal with no link.
		metal.addSimilar(rock);
		rock.getSimilarTags().get(0).setTag(punk);
		assertEquals("punk", rock.getSimilarTags().get(0).getTag().getLabel());
		assertTrue(metal.getSimilarTags().isEmpty());
	}

	@Test
	void delete() throws Exception {
		clTag.create("rock");
		show();
		select("rock");
		// The confirmation question names the tag; YES deletes it, then clears the tree and
		// current.
		SwingUtilities.invokeLater(() -> m.btnDelete.doClick());
		String msg = answer(JOptionPane.YES_OPTION);
		assertTrue(msg.contains("rock"));
		assertNull(clTag.readFromDb("rock"));
		assertEquals(0, m.lstTags.getRowCount());
		assertNull(m.current);
	}

	@Test
	void followsArchive() throws Exception {
		clTag.create("rock");
		show();
		assertEquals(1, m.lstTags.getRowCount());
		MyApp.getInstance().createArchive(new File(dir, "other.h2.db"));
		// An empty job waits for the EDT events queued by the archive change, so the page has
		// cleared its tree without show().
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals(0, m.lstTags.getRowCount());
	}
}
