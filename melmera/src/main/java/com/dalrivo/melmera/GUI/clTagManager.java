/*
 * Edits the archive's tags through a tree on the left and one tag's fields on the right. refresh
 * loads all tags with clTag.listAll, builds the tree and the parent and similar combos, then
 * reselects the shown tag by id. valueChanged hands the selected node's tag to showTag, which
 * fills the fields and sets current. Most edit handlers write one change through a clTag setter
 * and then call refresh, or showTag for similar tags, so the display is rebuilt from what was
 * stored. The loading flag marks programmatic updates so that listeners firing on them return
 * early.
 */
package com.dalrivo.melmera.GUI;

import com.dalrivo.swing.ZMultiplePagesPanel;
import com.dalrivo.swing.ZPercentFormatterFactory;
import com.dalrivo.melmera.Compute.MyApp;
import com.dalrivo.melmera.Compute.clTag;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;

/**
 * The "Manage" page of the application, where the tags of the archive are managed:
 * the tag tree on the left, the selected tag's label, parent, flags, description
 * and similar tags on the right.
 */
public class clTagManager extends MelmeraPanel
	implements
		TreeSelectionListener ,
		PropertyChangeListener ,
		ZMultiplePagesPanel.MultiplePageComponent {
	JTree lstTags ;
	JTextField txtNewTag ;
	JButton btnCreate ;
	JTextField txtLabel ;
	JComboBox<clTag> cmbParent ;
	JCheckBox chkSelectable ;
	JCheckBox chkAutoselect ;
	JTextField txtDescription ;
	JList<clTag.Similar> lstSimilars ;
	JComboBox<clTag> cmbSimilar ;
	JButton btnAddSimilar ;
	JButton btnRemoveSimilar ;
	JFormattedTextField txtFactor ;
	JButton btnDelete ;
	clTag current = null ; // the tag shown on the right
	/**
	 * Only the cmbParent and txtFactor handlers test this flag. JComboBox selection changes and
	 * JFormattedTextField.setValue fire their listeners, while setText and setSelected fire no
	 * action event.
	 */
	protected boolean loading = false ; // set while the fields are filled, so their listeners do nothing
	protected static Logger logger = Logger.getLogger(clTagManager.class);

	public clTagManager() {
		super();
		MyApp app = MyApp.getInstance() ;
		// There are three columns: the tree (250 to 300lp), the right-aligned labels and the
		// growing fields. Of the nine rows, only the sixth, which holds the similar-tag list,
		// takes spare height.
		setLayout(new MigLayout("fill, wrap 3", "[250lp:300lp]15[align label]5[grow]", "[][][][][][grow][][][]"));

		// new tag
		txtNewTag = new JTextField() ;
		// This client property is shown as a hint in the empty field by look and feels that
		// support it.
		txtNewTag.putClientProperty("JTextField.placeholderText", app.getLabel("labTagManagerNewTag"));
		// Enter in the field and a click on the button both run btnCreate_actionPerformed.
		txtNewTag.addActionListener(this::btnCreate_actionPerformed);
		btnCreate = new JButton(app.getLabel("btnTagManagerCreate")) ;
		btnCreate.addActionListener(this::btnCreate_actionPerformed);
		add(txtNewTag, "split 2, growx");
		add(btnCreate);

		// label
		txtLabel = new JTextField() ;
		// The label is written only on Enter; leaving the field without pressing it writes
		// nothing.
		txtLabel.addActionListener(this::txtLabel_actionPerformed);
		add(new JLabel(app.getLabel("labTagManagerLabel")));
		add(txtLabel, "growx");

		// the tag tree
		lstTags = new JTree(new DefaultTreeModel(new DefaultMutableTreeNode("root"))) ;
		// The root node holds a plain string, so it is hidden and top-level tags get handles.
		// Single selection means valueChanged always has at most one tag to show.
		lstTags.setRootVisible(false);
		lstTags.setShowsRootHandles(true);
		lstTags.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		lstTags.addTreeSelectionListener(this);
		add(new JScrollPane(lstTags), "spany, grow");

		// parent
		cmbParent = new JComboBox<clTag>() ;
		cmbParent.setRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				// The null entry that refresh puts first in the parent model is drawn with the
				// no-parent label.
				return super.getListCellRendererComponent(list, (value == null ? MyApp.getInstance().getLabel("labTagManagerNoParent") : value), index, isSelected, cellHasFocus);
			}
		});
		// This listener also fires when showTag selects the parent, which is why the handler tests
		// loading.
		cmbParent.addActionListener(this::cmbParent_actionPerformed);
		add(new JLabel(app.getLabel("labTagManagerParent")));
		add(cmbParent, "width 150lp:250lp");

		// selectable, autoselect
		chkSelectable = new JCheckBox() ;
		chkSelectable.addActionListener(this::chkSelectable_actionPerformed);
		add(new JLabel(app.getLabel("labTagManagerSelectable")));
		add(chkSelectable);
		chkAutoselect = new JCheckBox() ;
		chkAutoselect.addActionListener(this::chkAutoselect_actionPerformed);
		add(new JLabel(app.getLabel("labTagManagerAutoselect")));
		add(chkAutoselect);

		// description
		txtDescription = new JTextField() ;
		txtDescription.addActionListener(this::txtDescription_actionPerformed);
		add(new JLabel(app.getLabel("labTagManagerDescription")));
		add(txtDescription, "growx");

		// similar tags and their factor
		lstSimilars = new JList<clTag.Similar>() ;
		lstSimilars.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		lstSimilars.setCellRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				clTag.Similar s = (clTag.Similar)value ;
				// Shows the tag label followed by the factor as a percent. For example, a factor
				// of 0.75 is formatted by getPercentInstance as 75% in most locales, giving "label
				// (75%)".
				return super.getListCellRendererComponent(list, s.getTag().getLabel()+" ("+NumberFormat.getPercentInstance().format(s.getFactor())+")", index, isSelected, cellHasFocus);
			}
		});
		lstSimilars.addListSelectionListener(e -> {
			// The previous flag is saved and put back because this listener can also run inside
			// showTag, when setListData clears the selection while loading is already true. The
			// flag keeps setValue from writing the factor back.
			boolean wasloading = loading ;
			loading = true ;
			clTag.Similar s = lstSimilars.getSelectedValue() ;
			txtFactor.setValue(s != null ? s.getFactor() : null);
			txtFactor.setEnabled(s != null);
			btnRemoveSimilar.setEnabled(s != null);
			loading = wasloading ;
		});
		add(new JLabel(app.getLabel("labTagManagerSimilars")), "aligny top");
		add(new JScrollPane(lstSimilars), "grow, hmin 80lp");

		cmbSimilar = new JComboBox<clTag>() ;
		btnAddSimilar = new JButton(app.getLabel("btnTagManagerAddSimilar")) ;
		btnAddSimilar.addActionListener(this::btnAddSimilar_actionPerformed);
		btnRemoveSimilar = new JButton(app.getLabel("btnTagManagerRemoveSimilar")) ;
		btnRemoveSimilar.addActionListener(this::btnRemoveSimilar_actionPerformed);
		// The combo is placed explicitly in the field column of row 6, leaving that row's label
		// cell empty. split 3 puts both buttons beside it.
		add(cmbSimilar, "cell 2 6, split 3, width 150lp:250lp");
		add(btnAddSimilar);
		add(btnRemoveSimilar);

		txtFactor = new JFormattedTextField(new ZPercentFormatterFactory()) ;
		// Only the value property is listened to; it changes when an edit is committed or when
		// setValue is called.
		txtFactor.addPropertyChangeListener("value", this::txtFactor_propertyChange);
		add(new JLabel(app.getLabel("labTagManagerFactor")));
		add(txtFactor, "width 60lp, shrink");

		// delete
		btnDelete = new JButton(app.getLabel("btnTagManagerDelete")) ;
		btnDelete.addActionListener(this::btnDelete_actionPerformed);
		add(btnDelete, "cell 2 8");

		// The tags are loaded before listening for archive changes, so the first display does not
		// wait for one.
		refresh();
		MyApp.getInstance().addPropertyChangeListener("archive", this);
	}

	/**
	 * Reads the tags of the archive again, rebuilds the tree and the lists,
	 * and shows the tag that was shown (if it still exists).
	 */
	public void refresh() {
		// The tag is kept as an id because refresh replaces every clTag object. Also, setting the
		// new tree model clears the selection, which runs showTag(null) and resets current before
		// it could be read.
		long id = (current != null ? current.getId() : clTag.UNKNOWN_ID) ;
		List<clTag> tags = Collections.emptyList() ;
		// With no archive, or when the query fails (which is only logged), tags stays empty: the
		// tree and combos are emptied and no tag is shown.
		if (MyApp.getInstance().getArchive() != null) {
			try {
				tags = clTag.listAll() ;
			} catch (SQLException ex) {
				logger.error("While getting the tags list from database", ex);
			}
		}
		// listAll is sorted by sortlabel: children come in order under their parent
		DefaultMutableTreeNode root = new DefaultMutableTreeNode("root") ;
		Map<Long,DefaultMutableTreeNode> nodes = new HashMap<>() ;
		// Two passes are used: every node is made first, so the second pass can find a parent
		// wherever it lies in the list. For A (id 1) and B (id 2, parent 1), A goes under root and
		// B under A. A tag whose parent id has no node goes under root.
		for (clTag tag : tags) nodes.put(tag.getId(), new DefaultMutableTreeNode(tag)) ;
		for (clTag tag : tags) {
			DefaultMutableTreeNode parent = (tag.getParentid() != null ? nodes.get(tag.getParentid()) : null) ;
			(parent != null ? parent : root).add(nodes.get(tag.getId())) ;
		}
		// The flag is set while the combo models are replaced, so any action event they raise is
		// ignored by cmbParent's handler.
		loading = true ;
		DefaultComboBoxModel<clTag> parents = new DefaultComboBoxModel<clTag>() ;
		// The null first entry stands for no parent; cmbSimilar gets no such entry.
		parents.addElement(null);
		for (clTag tag : tags) parents.addElement(tag);
		cmbParent.setModel(parents);
		cmbSimilar.setModel(new DefaultComboBoxModel<clTag>(tags.toArray(new clTag[0])));
		loading = false ;
		lstTags.setModel(new DefaultTreeModel(root));
		// getRowCount is read at each step and grows as rows open, so children that appear below
		// row i are expanded too and the whole tree ends up open.
		for (int i = 0; i < lstTags.getRowCount(); i++) lstTags.expandRow(i);
		// When no node has the saved id, the fields are cleared explicitly, since no selection
		// event may fire.
		DefaultMutableTreeNode node = nodes.get(id) ;
		if (node != null) {
			TreePath path = new TreePath(node.getPath()) ;
			// This fires valueChanged, which shows the reloaded tag object in the fields.
			lstTags.setSelectionPath(path);
			lstTags.scrollPathToVisible(path);
		} else {
			showTag(null);
		}
	}

	/**
	 * Shows a tag in the fields on the right (none if null).
	 */
	protected void showTag(clTag tag) {
		// current is set first so that handlers fired during the update already see the new tag.
		current = tag ;
		loading = true ;
		txtLabel.setText(tag != null ? tag.getLabel() : "");
		chkSelectable.setSelected(tag != null && tag.isSelectable());
		chkAutoselect.setSelected(tag != null && tag.isAutoselect());
		txtDescription.setText(tag != null && tag.getDescription() != null ? tag.getDescription() : "");
		// A database failure here is logged, and the remaining fields are still reset below.
		try {
			cmbParent.setSelectedItem(tag != null ? tag.getParentTag() : null);
			// showTag calls getSimilarTags on every call, which is how the add and remove handlers
			// redisplay the list.
			lstSimilars.setListData(tag != null ? tag.getSimilarTags().toArray(new clTag.Similar[0]) : new clTag.Similar[0]);
		} catch (SQLException ex) {
			logger.error("While reading the parent and similar tags of "+tag, ex);
		}
		txtFactor.setValue(null);
		loading = false ;
		// Every editing control needs a shown tag. The factor field and the remove button stay off
		// until a similar tag is selected, which the list listener handles.
		for (Component c : new Component[] {txtLabel, cmbParent, chkSelectable, chkAutoselect, txtDescription, lstSimilars, cmbSimilar, btnAddSimilar, btnDelete}) {
			c.setEnabled(tag != null);
		}
		txtFactor.setEnabled(false);
		btnRemoveSimilar.setEnabled(false);
	}

	@Override
	public void valueChanged(TreeSelectionEvent e) {
		TreePath path = lstTags.getSelectionPath() ;
		// The hidden root holds a string, so the instanceof test turns it, like an empty
		// selection, into showing nothing.
		Object uo = (path != null ? ((DefaultMutableTreeNode)path.getLastPathComponent()).getUserObject() : null) ;
		showTag(uo instanceof clTag ? (clTag)uo : null);
	}

	public void btnCreate_actionPerformed(ActionEvent e) {
		String label = txtNewTag.getText().trim() ;
		// A blank name or a missing archive does nothing, and the field keeps its text.
		if (label.isEmpty() || MyApp.getInstance().getArchive() == null) return ;
		try {
			// The new tag is made current so refresh selects it by id. On failure, current is
			// unchanged and refresh still reloads.
			current = clTag.create(label) ;
			txtNewTag.setText("");
		} catch (SQLException ex) {
			showError("While creating the tag "+label, ex);
		}
		refresh();
	}

	public void txtLabel_actionPerformed(ActionEvent e) {
		// A blank label is not written, and since refresh is skipped, the field keeps the blank
		// text.
		if (current == null || txtLabel.getText().trim().isEmpty()) return ;
		try {
			current.setLabel(txtLabel.getText().trim());
		} catch (SQLException ex) {
			showError("While renaming the tag "+current, ex);
		}
		refresh();
	}

	public void cmbParent_actionPerformed(ActionEvent e) {
		if (loading || current == null) return ;
		try {
			// The null entry clears the parent. A refusal comes as an IllegalArgumentException
			// whose message is shown, and refresh then resets the combo from the reloaded tag.
			current.setParent((clTag)cmbParent.getSelectedItem());
		} catch (SQLException | IllegalArgumentException ex) {
			showError("While moving the tag "+current, ex);
		}
		refresh();
	}

	public void chkSelectable_actionPerformed(ActionEvent e) {
		if (current == null) return ;
		try {
			// A refused change arrives as an IllegalArgumentException with its message, and the
			// following refresh resets the box from the reloaded tag.
			current.setSelectable(chkSelectable.isSelected());
		} catch (SQLException | IllegalArgumentException ex) {
			showError("While changing the selectable flag of "+current, ex);
		}
		refresh();
	}

	public void chkAutoselect_actionPerformed(ActionEvent e) {
		if (current == null) return ;
		try {
			current.setAutoselect(chkAutoselect.isSelected());
		} catch (SQLException ex) {
			showError("While changing the autoselect flag of "+current, ex);
		}
		refresh();
	}

	public void txtDescription_actionPerformed(ActionEvent e) {
		if (current == null) return ;
		try {
			// The text is written as typed, blank included, unlike the label.
			current.setDescription(txtDescription.getText());
		} catch (SQLException ex) {
			showError("While changing the description of "+current, ex);
		}
		refresh();
	}

	public void btnAddSimilar_actionPerformed(ActionEvent e) {
		clTag tag = (clTag)cmbSimilar.getSelectedItem() ;
		if (current == null || tag == null) return ;
		try {
			current.addSimilar(tag);
		} catch (SQLException ex) {
			showError("While adding "+tag+" to the similar tags of "+current, ex);
		}
		// showTag is used rather than refresh because the tree is unchanged and only the similar
		// list needs rereading; the other fields are reset from current as well.
		showTag(current);
	}

	public void btnRemoveSimilar_actionPerformed(ActionEvent e) {
		clTag.Similar s = lstSimilars.getSelectedValue() ;
		if (current == null || s == null) return ;
		try {
			current.removeSimilar(s.getTag());
		} catch (SQLException ex) {
			showError("While removing "+s.getTag()+" from the similar tags of "+current, ex);
		}
		showTag(current);
	}

	public void txtFactor_propertyChange(PropertyChangeEvent e) {
		clTag.Similar s = lstSimilars.getSelectedValue() ;
		// Ignores values set by showTag or the list listener (loading), the case where no similar
		// tag is selected, and an emptied field.
		if (loading || s == null || txtFactor.getValue() == null) return ;
		try {
			s.setFactor((Float)txtFactor.getValue());
		} catch (SQLException ex) {
			showError("While changing the factor of "+s.getTag()+" for "+current, ex);
		}
		// Redraws the list so its percentages are formatted again from each entry's getFactor;
		// nothing is reloaded.
		lstSimilars.repaint();
	}

	public void btnDelete_actionPerformed(ActionEvent e) {
		if (current == null) return ;
		int res = JOptionPane.showConfirmDialog(this,
				MyApp.getInstance().getFormattedLabel("msgConfirmDeleteTag", new Object[]{current.getLabel()}),
				MyApp.getInstance().getLabel("title"),
				JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE) ;
		// Any answer other than yes, including closing the dialog, cancels the delete.
		if (res != JOptionPane.YES_OPTION) return ;
		try {
			current.delete();
			// current is cleared only once the delete succeeds, so refresh then shows nothing;
			// after a failure the tag stays shown.
			current = null ;
		} catch (SQLException ex) {
			showError("While deleting the tag "+current, ex);
		}
		refresh();
	}

	/* ----------------------------------------------------------------------------------------------
	 *  Shows a refused change (the label of an IllegalArgumentException) or an error
	 * ---------------------------------------------------------------------------------------------- */
	private void showError(String what, Exception ex) {
		logger.error(what, ex);
		// An IllegalArgumentException carries a message meant for the user and is shown as it is;
		// other exceptions show their toString, which includes the class name.
		JOptionPane.showMessageDialog(this, (ex instanceof IllegalArgumentException ? ex.getMessage() : ex.toString()),
				MyApp.getInstance().getLabel("title"), JOptionPane.WARNING_MESSAGE);
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Only the archive property was registered, but other names are ignored anyway.
		if (!"archive".equals(evt.getPropertyName())) return ;
		// Ids from the previous archive mean nothing in the new one, so no tag is reselected.
		current = null ;
		// The refresh is deferred onto the event dispatch thread, after the event in progress,
		// where Swing components are updated.
		SwingUtilities.invokeLater(this::refresh);
	}

	@Override
	public void gainMPFocus() {
		logger.debug("Tag manager: gained focus");
		// The tags are reloaded on each visit so the tree shows the archive's tags as they are
		// now.
		refresh();
	}

	@Override
	public void lostMPFocus() {
		logger.debug("Tag manager: lost focus");
	}

	@Override
	public boolean losingMPFocus() {
		// every change is stored when it is made
		return true;
	}
}
