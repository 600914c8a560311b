package com.dalrivo.melmera.GUI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.dalrivo.melmera.TestSupport.answer;
import static com.dalrivo.melmera.TestSupport.button;
import static com.dalrivo.melmera.TestSupport.count;
import static com.dalrivo.melmera.TestSupport.find;
import static com.dalrivo.melmera.TestSupport.inDialog;
import static com.dalrivo.melmera.TestSupport.onEdt;
import static com.dalrivo.melmera.TestSupport.runOnEdt;
import static com.dalrivo.melmera.TestSupport.showInFrame;
import static com.dalrivo.melmera.TestSupport.waitUntil;
import static com.dalrivo.melmera.TestSupport.window;

import com.dalrivo.melmera.TestSupport;
import com.dalrivo.melmera.Compute.MyApp;
import com.dalrivo.melmera.Compute.Relation;
import com.dalrivo.melmera.Compute.SearchOptions;
import com.dalrivo.melmera.Compute.clArchiveEntry;
import com.dalrivo.melmera.Compute.clTag;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Tags, groups and related entries of the entries shown in the detail panel (AudioEntryPanel, as ModeAudio builds it),
 * in a window, with groups on, on a real archive: the tag chooser, the group chooser, the related-entries file chooser
 * and the labels' popups, as the user reaches them.
 */
class TagsGroupsRelationsTest {

	/**
	 * One archive shared by all tests; entries pile up across them, so each test uses its own
	 * subfolder names.
	 */
	private static File dir;
	private JFrame frame;
	private AbstractSamplePanel panel;
	private final List<PanelActionEvent> searches = new ArrayList<>();

	@BeforeAll
	static void archive() throws Exception {
		dir = TestSupport.newArchive();
		// Groups must be on for the group panel and for tags inherited through groups.
		MyApp.getInstance().setDoGroups(true);
	}

	@BeforeEach
	void detailPanel() throws Exception {
		runOnEdt(() -> {
			// Built on the EDT; the listener records the explore requests the panel sends.
			panel = MyApp.getInstance().mode.buildSamplePanel(null);
			panel.addActionListener(e -> {
				if (e instanceof PanelActionEvent)
					searches.add((PanelActionEvent) e);
			});
			frame = showInFrame(panel, 900, 600);
		});
	}

	@AfterEach
	void close() throws Exception {
		runOnEdt(() -> {
			// The cast chooses the list overload for null; the entries are released before the
			// windows go.
			panel.setSamples((List<clArchiveEntry>) null);
			TestSupport.disposeWindows();
		});
	}

	@Test
	void tagSeveralEntriesThenDeleteExploreAndDetail() throws Exception {
		clArchiveEntry a = entry("tag/a.wav"), b = entry("tag/b.wav");
		clTag mood = clTag.create("mood"), calm = clTag.create("calm"), dark = clTag.create("dark");
		clTag field = clTag.create("field");
		// calm gets a parent, so the detail box below has a parent line to show.
		calm.setParent(mood);
		// With two entries shown, each tag action applies to both.
		runOnEdt(() -> panel.setSamples(Arrays.asList(a, b)));
		DefaultTagsPanel feeling = tags(true), source = tags(false);

		// feeling tags typed in the chooser's field, a source tag ticked in its tree
		manage(feeling, "calm; dark");
		shows(feeling, "calm", "dark");
		// Queued, because the item opens a modal chooser that inDialog waits for.
		SwingUtilities.invokeLater(() -> source.mnuManage.doClick());
		clTagChooser chooser2 = inDialog(clTagChooser.class);
		runOnEdt(() -> {
			// The tag is ticked through the tree's selection model, using the path the chooser
			// keeps for each tag.
			chooser2.lstTags.getCheckBoxTreeSelectionModel().addSelectionPath(chooser2.tagsPath.get(field));
			ok(chooser2);
		});
		shows(source, "field");
		for (clArchiveEntry e : Arrays.asList(a, b)) {
			assertEquals(2, count("select count(*) from entrytagfeeling where entryid=" + e.getId()));
			assertEquals(1, count("select count(*) from entrytagsource where entryid=" + e.getId()));
		}

		// a tag's popup: delete it (for both entries), explore it in a new tab
		runOnEdt(() -> popup(feeling, "dark", "btnRelEntryDelete"));
		assertEquals(0, count("select count(*) from entrytagfeeling where tagid=" + dark.getId()));
		assertEquals(Arrays.asList("calm"), onEdt(() -> labels(feeling)));
		runOnEdt(() -> popup(feeling, "calm", "btnExploreTag"));
		PanelActionEvent explore = searches.get(searches.size() - 1);
		assertEquals(Behaviour.TONEWTAB, explore.getBehaviour());
		SearchOptions query = (SearchOptions) explore.getInstructions();
		assertEquals(Arrays.asList(calm), Arrays.asList(query.getTags()));
		// Waited for, because the search relies on rows that workers write later.
		waitUntil(() -> found(query).containsAll(Arrays.asList(a.getId(), b.getId())));

		// the detail box lists the tags with their parents
		runOnEdt(() -> feeling.btnDetail.doClick());
		Window box = window(w -> w instanceof EntryTagsDetailBox);
		JList<?> list = (JList<?>) find(box, c -> c instanceof JList);
		// Two lines are expected, the second starting with mood [1].
		waitUntil(() -> list.getModel().getSize() == 2 && list.getModel().getElementAt(1).toString().startsWith("mood [1]"));

		// a source tag read back from the entry is deleted from the source tags
		assertTrue(a.getTags_Source().get(0).delete());
		assertEquals(0, count("select count(*) from entrytagsource where entryid=" + a.getId()));
	}

	@Test
	void managedTagsAreAnnouncedByTheirPanelOnTheEventThread() throws Exception {
		clArchiveEntry m = entry("manage/m.wav");
		clTag.create("bright");
		runOnEdt(() -> panel.setSamples(m));
		DefaultTagsPanel feeling = tags(true);
		// The listener may be called from a worker thread while the test thread reads, hence a
		// concurrent list.
		List<Object> sources = new CopyOnWriteArrayList<>();
		runOnEdt(() -> feeling.addSampleElementListener(
				e -> sources.add(SwingUtilities.isEventDispatchThread() ? e.getSource() : Thread.currentThread())));
		manage(feeling, "bright");
		waitUntil(() -> !sources.isEmpty());
		// Exactly one event, from the panel itself.
		assertEquals(List.of(feeling), sources);
	}

	@Test
	void createTagsFromTheChooserField() throws Exception {
		clArchiveEntry c = entry("create/c.wav");
		// Per the test below, an unselectable tag that the chooser must offer to make selectable.
		clTag hidden = clTag.create("hidden", false);
		runOnEdt(() -> panel.setSamples(c));
		DefaultTagsPanel feeling = tags(true);
		SwingUtilities.invokeLater(() -> feeling.mnuManage.doClick());
		clTagChooser chooser = inDialog(clTagChooser.class);

		// two unknown words: one becomes a new tag, the other names an unselectable tag made selectable
		runOnEdt(() -> chooser.txtTags.setText("brandnew; hidden"));
		// Queued, because it opens three modal dialogs in turn that must be answered from the test
		// thread.
		SwingUtilities.invokeLater(() -> chooser.txtTags.postActionEvent());
		// The dialogs come in this order: the question about brandnew, the question about hidden,
		// then the error message.
		assertTrue(answer(JOptionPane.YES_OPTION).contains("brandnew"));
		assertTrue(answer(JOptionPane.YES_OPTION).contains("hidden"));
		assertEquals(MyApp.getInstance().getFormattedLabel("errTagNonSelectable", new Object[] { "hidden" }),
				answer(JOptionPane.OK_OPTION));
		waitUntil(() -> chooser.getSelectedTags().length == 2);
		runOnEdt(() -> ok(chooser));

		shows(feeling, "brandnew", "hidden");
		assertTrue(clTag.readFromDb("brandnew").isSelectable());
		assertTrue(clTag.readFromDb(hidden.getId()).isSelectable());
	}

	@Test
	void groupMembersInheritTagsAndGroupIsExploredAndRenamed() throws Exception {
		clArchiveEntry m1 = entry("group/m1.wav"), m2 = entry("group/m2.wav");
		clTag drumtag = clTag.create("drumtag");

		// an entry joins a new group from the group chooser
		runOnEdt(() -> panel.setSamples(m1));
		SwingUtilities.invokeLater(() -> groups().mnuAdd.doClick());
		// The group chooser is the only window with both a combo box and a text field.
		Window chooser = window(w -> find(w, x -> x instanceof JComboBox) != null && find(w, x -> x instanceof JTextField) != null);
		runOnEdt(() -> {
			((JTextField) find(chooser, x -> x instanceof JTextField)).setText("Drums");
			button(chooser, MyApp.getInstance().getLabel("OptionPane.okButtonText")).doClick();
		});
		shows(groups(), "Drums");
		clArchiveEntry group = MyApp.getInstance().getArchive().getAllGroups().get(0);

		// the group is tagged, then it gets a second child from its children's file chooser
		runOnEdt(() -> panel.setSamples(group));
		manage(tags(true), "drumtag");
		shows(tags(true), "drumtag");
		// On a group, the add item opens the children's file chooser instead of the group chooser.
		SwingUtilities.invokeLater(() -> groups().mnuAdd.doClick());
		clRelatedEntriesFileChooser files = inDialog(clRelatedEntriesFileChooser.class);
		runOnEdt(() -> {
			files.setSelectedFiles(new File[] { m2.getFile() });
			files.approveSelection();
		});
		shows(groups(), "m1.wav", "m2.wav");

		// the member inherits the group's tag in a tag search: shown at level 2, found by the search
		runOnEdt(() -> panel.setSamples(m2));
		assertEquals(2, onEdt(() -> tags(true).getRelations().iterator().next().getLevel()));
		SearchOptions byTag = SearchOptions.createEmptyQuery();
		byTag.setTags(new clTag[] { drumtag });
		waitUntil(() -> found(byTag).contains(m2.getId()));

		// exploring the group from the member's group label searches its members in a new tab
		runOnEdt(() -> popup(groups(), "Drums", "btnRelEntryExplore"));
		PanelActionEvent explore = searches.get(searches.size() - 1);
		assertEquals(Behaviour.TONEWTAB, explore.getBehaviour());
		assertEquals(Set.of(m1.getId(), m2.getId()), Set.copyOf(found((SearchOptions) explore.getInstructions())));

		// the member leaves the group: it no longer inherits the tag
		runOnEdt(() -> popup(groups(), "Drums", "btnRelEntryDelete"));
		assertEquals(Arrays.asList(), onEdt(() -> labels(groups())));
		// Waited for, because leaving the group changes the member's hashes asynchronously.
		waitUntil(() -> !found(byTag).contains(m2.getId()));

		// the group is renamed from the edit button
		runOnEdt(() -> panel.setSamples(group));
		SwingUtilities.invokeLater(() -> panel.btnExternalEditor.doClick());
		// The rename dialog has a text field but no combo box, which rules out the group chooser,
		// and no sample panel, which rules out the main frame.
		Window editor = window(w -> w != chooser && find(w, x -> x instanceof JTextField) != null
				&& find(w, x -> x instanceof JComboBox) == null && find(w, x -> x instanceof AbstractSamplePanel) == null);
		runOnEdt(() -> {
			((JTextField) find(editor, x -> x instanceof JTextField)).setText("Percussion");
			button(editor, MyApp.getInstance().getLabel("OptionPane.okButtonText")).doClick();
		});
		waitUntil(() -> "Percussion".equals(clArchiveEntry.readFromDb(group.getId()).getFilename()));
	}

	@Test
	void relationsAddedRetypedRefusedOpenedAndDeleted() throws Exception {
		clArchiveEntry r1 = entry("rel/r1.wav"), r2 = entry("rel/r2.wav");
		runOnEdt(() -> panel.setSamples(r1));

		// r1 is derived from r2 ("source of" seen from r2)
		addRelation(r2, Relation.Type.D);
		shows(related(), "r2.wav");
		assertEquals("D", type(r1, r2));

		// retyped from the popup
		runOnEdt(() -> popup(related(), "r2.wav", MyApp.getInstance().getLabel("labRelationR")));
		assertEquals("R", type(r1, r2));
		assertEquals(Relation.Type.R, onEdt(() -> related().getRelations().iterator().next().getType()));

		// refused: twice, the opposite direction, to itself
		addRelation(r2, Relation.Type.R);
		assertEquals(MyApp.getInstance().getLabel("errRelEntriesDuplicatedKey"), answer(JOptionPane.OK_OPTION));
		addRelation(r1, Relation.Type.R);
		assertEquals(MyApp.getInstance().getLabel("errRelEntriesToItself"), answer(JOptionPane.OK_OPTION));
		runOnEdt(() -> panel.setSamples(r2));
		addRelation(r1, Relation.Type.R);
		assertEquals(MyApp.getInstance().getLabel("errRelEntriesDuplicatedOppositeKey"), answer(JOptionPane.OK_OPTION));
		// After the three refusals, r1 and r2 share only the one first row.
		assertEquals(1, count("select count(*) from entryentry"
				+ " where entryid in (" + r1.getId() + "," + r2.getId() + ")"));

		// opened in the detail panel from the popup, then deleted there
		runOnEdt(() -> popup(related(), "r1.wav", "btnRelEntryEdit"));
		waitUntil(() -> panel.getSamples().get(0).getId() == r1.getId());
		runOnEdt(() -> popup(related(), "r2.wav", "btnRelEntryDelete"));
		assertEquals(0, count("select count(*) from entryentry where entryid=" + r1.getId()));
		assertEquals(Arrays.asList(), onEdt(() -> labels(related())));
	}

	@Test
	void groupPickedAfterTypingANewNameIsJoined() throws Exception {
		clArchiveEntry p = entry("pick/p.wav");
		clArchiveEntry.createGroupEntry("Existing");
		runOnEdt(() -> panel.setSamples(p));
		SwingUtilities.invokeLater(() -> groups().mnuAdd.doClick());
		Window chooser = window(w -> find(w, JComboBox.class) != null && find(w, JTextField.class) != null);
		runOnEdt(() -> {
			// A new name is typed, then an existing group is picked; the group picked must win.
			find(chooser, JTextField.class).setText("New");
			JComboBox<?> list = find(chooser, JComboBox.class);
			for (int i = 0; i < list.getItemCount(); i++)
				if ("Existing".equals(((clArchiveEntry) list.getItemAt(i)).getFilename()))
					list.setSelectedIndex(i);
			button(chooser, MyApp.getInstance().getLabel("OptionPane.okButtonText")).doClick();
		});
		shows(groups(), "Existing");
	}

	/* ---------------------------------------------------------------- helpers */

	private static clArchiveEntry entry(String name) throws Exception {
		return clArchiveEntry.createFileEntry(TestSupport.wav(dir, name, 8000, 16, 1, 0.2f));
	}

	/**
	 * Returns null when r1 has no relation to r2.
	 */
	private static String type(clArchiveEntry e1, clArchiveEntry e2) throws Exception {
		try (Statement st = MyApp.getInstance().getArchive().getConnection().createStatement()) {
			ResultSet res = st.executeQuery("select type from entryentry where entryid=" + e1.getId() + " and entryid2=" + e2.getId());
			return res.next() ? res.getString(1) : null;
		}
	}

	/** the ids of the entries a search finds */
	private static List<Long> found(SearchOptions query) throws Exception {
		return MyApp.getInstance().getArchive().find(query).stream().map(clArchiveEntry::getId).collect(Collectors.toList());
	}

	/** the related entries panel's ＋ item for the current entries, with an entry chosen in its file chooser */
	private void addRelation(clArchiveEntry to, Relation.Type type) throws Exception {
		SwingUtilities.invokeLater(() -> related().mnuAdd.doClick());
		clRelatedEntriesFileChooser files = inDialog(clRelatedEntriesFileChooser.class);
		runOnEdt(() -> {
			// The type is set before approving, since approving adds the relation.
			files.lstType.setSelectedItem(type);
			files.setSelectedFiles(new File[] { to.getFile() });
			files.approveSelection();
		});
	}

	private DefaultTagsPanel tags(boolean isFeeling) {
		return (DefaultTagsPanel) find(panel, c -> c instanceof DefaultTagsPanel && ((DefaultTagsPanel) c).isFeeling == isFeeling);
	}

	private AbstractRelatedEntriesPanel related() {
		return (AbstractRelatedEntriesPanel) find(panel, c -> c instanceof clRelatedEntriesPanel);
	}

	private AbstractRelatedEntriesPanel groups() {
		return (AbstractRelatedEntriesPanel) find(panel, c -> c instanceof clGroupPanel);
	}

	/**
	 * waits for a relation panel to show these labels and to stay so: the workers that write the tags
	 * also refresh the panel from their own thread (through the entries' property changes)
	 */
	private static void shows(AbstractRelationPanel<?, ?> relations, String... texts) throws Exception {
		// The relations object is kept between polls: the check passes only when two polls 300 ms
		// apart see the wanted labels and the same object. A refresh from a worker in between
		// makes the check start over.
		Object[] last = new Object[1];
		// Gives up after 10 s with the labels last shown.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			Object now = onEdt(() -> labels(relations).equals(Arrays.asList(texts)) ? relations.getRelations() : null);
			if (now != null && now == last[0])
				return;
			last[0] = now;
			assertTrue(System.currentTimeMillis() < end, "shows " + onEdt(() -> labels(relations)));
			Thread.sleep(300);
		}
	}

	/** the texts of the labels a relation panel shows */
	private static List<String> labels(AbstractRelationPanel<?, ?> relations) {
		List<String> texts = new ArrayList<>();
		for (Component c : relations.panMain.getComponents())
			if (c instanceof AbstractRelationPanel.RelationLabel)
				texts.add(((AbstractRelationPanel.RelationLabel) c).getText());
		return texts;
	}

	/** right-clicks a relation label and chooses an item of its popup */
	private static void popup(AbstractRelationPanel<?, ?> relations, String label, String item) {
		// The last label with that text wins; if none is found, the call below throws a
		// NullPointerException.
		AbstractRelationPanel.RelationLabel found = null;
		for (Component c : relations.panMain.getComponents())
			if (c instanceof AbstractRelationPanel.RelationLabel && label.equals(((AbstractRelationPanel.RelationLabel) c).getText()))
				found = (AbstractRelationPanel.RelationLabel) c;
		// A null event is enough to build the label's menu.
		found.mouseRightClicked(null);
		String text = item.startsWith("btn") ? MyApp.getInstance().getLabel(item) : item;
		JPopupMenu menu = relations.relationMenu;
		// The menu is hidden at once; its items are clicked directly.
		menu.setVisible(false);
		for (Component c : menu.getComponents())
			if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText())) {
				((JMenuItem) c).doClick();
				return;
			}
		throw new AssertionError("no item " + text);
	}

	/** the tag panel's manage item: these tags typed in the chooser's field, then OK */
	private static void manage(DefaultTagsPanel tags, String typed) throws Exception {
		SwingUtilities.invokeLater(() -> tags.mnuManage.doClick());
		clTagChooser chooser = inDialog(clTagChooser.class);
		runOnEdt(() -> {
			chooser.txtTags.setText(typed);
			// The typed tags must already exist: an unknown word would open a dialog inside this
			// EDT task, and runOnEdt would not return.
			chooser.txtTags.postActionEvent();
			ok(chooser);
		});
	}

	/** the OK button of the tag chooser's dialog */
	private static void ok(clTagChooser chooser) {
		// The OK button is found by the literal text OK in the chooser's window.
		button(SwingUtilities.getWindowAncestor(chooser), "OK").doClick();
	}
}
