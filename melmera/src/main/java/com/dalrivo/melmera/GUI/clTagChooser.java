/*
 * Lets the user pick tags in two linked views: a tag text field with completion over the
 * selectable tags, and a check-box tree of all tags built from their parent links. A check-box
 * change is copied into the field through valueChanged, and a field change is copied into the tree
 * through itemUpdated; the processingtextupdate flag stops the second copy from echoing back.
 * refreshForArchive reloads the tag lists, tree model and tag-to-path map together, and runs when
 * the "archive" property changes, on refresh() and before each showDialog. Field events are passed
 * on to this panel's own ItemActionListeners.
 */
package com.dalrivo.melmera.GUI;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.jidesoft.hints.ListDataIntelliHints;
import com.jidesoft.swing.CheckBoxTree;
import com.dalrivo.swing.ExtendedTooltip;
import com.dalrivo.swing.ExtendedTootlipBuilder;
import com.dalrivo.swing.ItemActionEvent;
import com.dalrivo.swing.ItemActionListener;
import com.dalrivo.swing.StringBasedFactory;
import com.dalrivo.swing.ZTagField;
import com.dalrivo.melmera.Compute.MyApp;
import com.dalrivo.melmera.Compute.clArchive;
import com.dalrivo.melmera.Compute.clTag;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.apache.log4j.Logger;
import org.h2.api.ErrorCode;

/**
 * Both the field and the tree report to this panel, and MyApp's "archive" property changes reach
 * it through propertyChange.
 */
public class clTagChooser extends JPanel
	implements
		ItemActionListener<clTag> ,
		TreeSelectionListener ,
		PropertyChangeListener {
	ZTagField<clTag> txtTags = null ;
	TagsDialog dialog ;
	List<clTag> availableTags = null ; // tous les tags
	List<clTag> selectableTags = null ; // les tags selectionnables
	/**
	 * Filled only by createListModel, so it stays null until the first reload; setItems and
	 * itemUpdated read it.
	 */
	Map<clTag,TreePath> tagsPath = null ; // tags paths pour sélectionner ceux saisis dans le champ de saisie
	CheckBoxTree lstTags = null ;
	HintsLister hints;
	JScrollPane scroll = null ;
	/**
	 * Long.MIN_VALUE makes the first refresh() always reload, since every long is greater than or
	 * equal to it.
	 */
	protected long lastListTimestamp = Long.MIN_VALUE;
	protected static Logger logger = Logger.getLogger(clTagChooser.class);
	
	public clTagChooser(boolean autocreate, boolean allownull, boolean allowunknown) {
		super(new BorderLayout()) ;
		availableTags = new ArrayList<>() ;
		txtTags = new ZTagField<clTag>(createFactory()) ;
		txtTags.setBorder(BorderFactory.createLoweredBevelBorder());
		txtTags.addActionItemListener(this);
		txtTags.setAllowNullItem(allownull);
		txtTags.setAllowUnknownItems(allowunknown);
		txtTags.setAutoCreate(autocreate);
		add(txtTags,BorderLayout.PAGE_START) ;
		lstTags = new CheckBoxTree() {
			@Override
			public boolean isCheckBoxEnabled(TreePath path) {
				// Only nodes holding a selectable clTag get an enabled check box; the root, whose
				// user object is a String, gets false.
				Object value = null;
				try {
					value = ((DefaultMutableTreeNode)path.getLastPathComponent()).getUserObject() ;
				} catch (NullPointerException e) {
				}
				if (value instanceof clTag) {
					return (((clTag)value).isSelectable());
				}
				return false;
			}
		};
		lstTags.getCheckBoxTreeSelectionModel().addTreeSelectionListener(this);
		ExtendedTooltip.install(new ExtendedTootlipBuilder(lstTags)
				.setDelay(1000)
				.setCompletion(e-> {
					// tooltip
					Point p = e.getPoint();
					// getRowForLocation returns -1 when the mouse is not over a row, and then no
					// tooltip is shown.
					int selRow = lstTags.getRowForLocation(p.x, p.y);
					if (selRow == -1) return null;
					TreePath path = lstTags.getPathForRow(selRow);
					Object sel = path.getLastPathComponent();
					Object uo = ((DefaultMutableTreeNode)sel).getUserObject();
					if (!(uo instanceof clTag)) return null;
					clTag tag = (uo instanceof clTag ? (clTag)uo : null) ;
					// compute similars
					String similars = null;
					try {
						// Similar tags are sorted by similarComparator and shown as label plus
						// percent; a factor of 0.875 gives 87.5, which the int cast cuts to
						// "(87%)".
						similars = tag.getSimilarTags()
								.stream()
								.sorted(similarComparator)
								.map(s -> String.format("%1$s (%2$d%%)", s.getTag().getLabel(),(int)(s.getFactor()*100)))
								.collect(Collectors.joining(", "));
						// "--" marks a tag with no similar tags; after an SQLException null is
						// returned and no tooltip is built.
						return (similars.isEmpty() ? "--" : similars);
					} catch (SQLException ex) {
						logger.error("while looking for tags similars",ex);
					}
					return similars;
				})
				.setMerge(true)
				.build()
		) ;
		//renderers
		DefaultTreeCellRenderer renderer = (new TagRendererWithTooltip()) ;
		renderer.setLeafIcon(null);
		renderer.setClosedIcon(null);
		renderer.setOpenIcon(null);
		lstTags.setCellRenderer(renderer);
		// With dig-in off, checking a parent does not check its children, so each tag is chosen on
		// its own.
		lstTags.setDigIn(false);
		scroll = new JScrollPane(lstTags) ;
		scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scroll.setVerticalScrollBarPolicy( ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		scroll.setBorder( BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5,2,10,2),BorderFactory.createLoweredBevelBorder()));
		add(scroll,BorderLayout.CENTER) ;
		
		// initialiser les données et l'écoute de la base de données
		SwingUtilities.invokeLater(() -> {
		    refresh();
		});
		MyApp.getInstance().addPropertyChangeListener("archive",this);
	}
	
	public clTagChooser() {
		this(false,false,false);
	}
	
	@Override
	public void setPreferredSize(Dimension size) {
		super.setPreferredSize(size);
		// The tree gets the height left after the field's preferred height; 400x300 with a
		// 24-pixel field gives the scroll pane 400x276.
		scroll.setPreferredSize(new Dimension(size.width,size.height-txtTags.getPreferredSize().height));
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		txtTags.setEnabled(enabled);
		lstTags.setEnabled(enabled);
	}
	
	
	/**
	 * Replaces the field's items and rebuilds the tree's check marks from tagsPath, so the tree
	 * must have been built first; null clears both.
	 */
	public void setItems(clTag[] tags) {
		txtTags.setItems(tags);
		TreeSelectionModel model = lstTags.getCheckBoxTreeSelectionModel();
		model.clearSelection();
		if (tags != null) {
			for (clTag tag : tags) {
				model.addSelectionPath(tagsPath.get(tag));
			}
		}
	}
	
	public static StringBasedFactory<clTag> createFactory() {
		return(new TagFactory()) ;
	}
	
	/**
	 * Turns typed text into a tag, creating and storing it, or reusing the stored tag when
	 * creation fails on a duplicate key.
	 */
	public static class TagFactory implements StringBasedFactory<clTag> {
		public clTag createByString(String value) {
			assert(value!=null) ;
			clTag tag = null ;
			try {
				tag = clTag.create(value,true) ;
			} catch (SQLException ex) {
				// a duplicate key: the tag already exists
				if(ex.getErrorCode() == ErrorCode.DUPLICATE_KEY_1) {
					tag = clTag.readFromDb(value) ;
					// An existing selectable tag is returned as is; a non-selectable one is
					// returned only after the user confirms making it selectable and the flag is
					// saved.
					if (tag != null && tag.isSelectable()) return(tag) ;
					if (tag != null && !tag.isSelectable()) {
						int res = JOptionPane.showConfirmDialog(null,
								MyApp.getInstance().getFormattedLabel("errTagNonSelectable",new Object[]{value}),
								MyApp.getInstance().getLabel("title"),
								JOptionPane.OK_CANCEL_OPTION,
								JOptionPane.QUESTION_MESSAGE) ;
						if(res == JOptionPane.OK_OPTION) {
							try {
								tag.setSelectable(true);
								return(tag) ;
							} catch(SQLException ex2) {
								clTagChooser.logger.error("While setting a tag's Selectable flag",ex2) ;
							}
						}
					}
				}
				// Any other failure, a cancelled confirmation or a failed flag update ends here: a
				// warning with the exception text, a log entry and null.
				JOptionPane.showMessageDialog(null,ex.toString(),MyApp.getInstance().getLabel("title"),JOptionPane.WARNING_MESSAGE);
				clTagChooser.logger.error("While creating a new tag for a string",ex) ;
				return(null) ;
			}
			return(tag) ;
		}
	}
	
	protected boolean processingtextupdate = false;
	
	/**
	 * Mirrors one field event into the tree, then passes the same event on to this panel's
	 * listeners.
	 */
	public void itemUpdated(ItemActionEvent<clTag> e) {
		// event types: 1 = created, 2 = added, 3 = removed
		logger.debug("clTagChooser: received update from tag editor : "+
				(e.getType()==ItemActionEvent.REMOVED?"REMOVED":(e.getType()==ItemActionEvent.ADDED)?"ADDED":"CREATED") +
				" tag "+((e.getNewItem()!=null)?"\""+e.getNewItem().getLabel()+"\"":"NULL"));
		// Set while the tree is changed so that valueChanged ignores the selection events this
		// causes; it is cleared before listeners are told.
		processingtextupdate = true;
		if (e.getType()==ItemActionEvent.REMOVED) {
			lstTags.getCheckBoxTreeSelectionModel().removeSelectionPath(tagsPath.get(e.getNewItem()));
		} else {
			clTag nitem = e.getNewItem() ;
			// A tag created from the text is added to availableTags, but it has no tree path until
			// the next reload.
			if (e.getType()==ItemActionEvent.CREATED) availableTags.add(nitem);
			TreeSelectionModel model = lstTags.getCheckBoxTreeSelectionModel();
			// Only tags in availableTags are checked in the tree.
			int i = availableTags.indexOf(nitem);
			if (i != -1) {
				model.addSelectionPath(tagsPath.get(e.getNewItem()));
			}
		}
		processingtextupdate = false;
		fireItemUpdated(e);
	}
	
	@Override
	public void valueChanged(TreeSelectionEvent e) {
		// Tree changes made by itemUpdated are skipped here, so they are not written back to the
		// field.
		if (processingtextupdate) return;
		TreeSelectionModel model = lstTags.getCheckBoxTreeSelectionModel(); 
		TreePath[] paths = e.getPaths();
		for (int i=0 ; i<paths.length ; i++) {
			TreePath p = paths[i];
			clTag tag = (clTag)((DefaultMutableTreeNode)p.getLastPathComponent()).getUserObject();
			// Each added path adds its tag to the field and each removed path removes it, so the
			// field follows every check-box change.
			if (e.isAddedPath(i)) {
				txtTags.addItem(tag);
			} else {
				txtTags.removeItem(tag);
			}
		}
	}

	private EventListenerList listeners = new EventListenerList();

	public void addActionItemListener(ItemActionListener<clTag> listener) {
		listeners.add(ItemActionListener.class, listener);
	}

	public void removeActionItemListener(ItemActionListener<clTag> listener) {
		listeners.remove(ItemActionListener.class, listener);
	}

	protected void fireItemUpdated(clTag item, int type) {
		fireItemUpdated(new ItemActionEvent<clTag>(this, item, type)) ;
	}

	protected void fireItemUpdated(ItemActionEvent<clTag> event) {
		for(ItemActionListener<clTag> l : listeners.getListeners(ItemActionListener.class)) l.itemUpdated(event) ;
	}
	
	/**
	 * Reloads the tags, shows this panel in an OK/Cancel dialog with the given tags preselected,
	 * and returns the dialog result once setVisible returns.
	 */
	public int showDialog(Component parent, clTag... tags){
		refreshForArchive();
		dialog = createDialog(parent);
		Dimension d = txtTags.getPreferredSize();
		txtTags.setPreferredSize(new Dimension(400,d.height));
		scroll.setPreferredSize(new Dimension(400, 300));
		dialog.pack();
		dialog.validate();
		// set location
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension frameSize = dialog.getSize();
		// The dialog size is clamped to the screen before centering; a 420x380 dialog on a
		// 1920x1080 screen is placed at (750, 350).
		if (frameSize.height > screenSize.height){
			frameSize.height = screenSize.height;
		}
		if (frameSize.width > screenSize.width){
			frameSize.width = screenSize.width;
		}
		dialog.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
		setItems(tags);
		dialog.setVisible(true) ;
		int res = dialog.getDialogResult(); 
		// Removing the content before dispose takes this panel out of the dialog, so the chooser
		// can be shown again.
		dialog.removeAll();
		dialog.dispose();
		dialog=null;
		return(res);
	}
	
	/**
	 * A Frame window owns the dialog through the Component constructor; any other window is cast
	 * to Dialog.
	 */
	protected TagsDialog createDialog(Component parent){
		Window window = SwingUtilities.windowForComponent(parent);
		TagsDialog d = null ;
		if (window instanceof Frame) d = new TagsDialog((Frame)window) ;
		else d = new TagsDialog((Dialog)window) ;
		return(d) ;
	}
	
	public clTag[] getSelectedTags() {
		Object[] items = txtTags.getItems() ;
		// Field items come back as Object and are cast one by one into a clTag array.
		if(items.length == 0) return(new clTag[0]) ;
		return(Stream.of(items)
				.map(o -> (clTag)o)
				.toArray(clTag[]::new)) ;
	}
	
	private class TagsDialog extends StandardDialog {
		public TagsDialog(Component parent) {
			super((parent instanceof Frame ? (Frame)parent : null));
		}
		
		public TagsDialog(Dialog parent) {
			super(parent);
		}
		
		public JComponent createBannerPanel() { return(null) ; } 
		/**
		 * The dialog shows the enclosing chooser panel itself as its content.
		 */
		public JComponent createContentPanel() { return(clTagChooser.this) ;	}
		public ButtonPanel createButtonPanel() { return(createOKCancelButtonPanel()) ; } 
	}

	@Deprecated
	private class HintsLister extends ListDataIntelliHints {
		public HintsLister(JTextComponent comp) {
			super(comp,clTagChooser.this.selectableTags) ;
		}
		
		/**
		 * Returns the text between the last ';' before the caret and the caret; for "red;blu" with
		 * the caret at 7 it returns "blu".
		 */
		protected Object getContext() {
			int pos = getTextComponent().getCaretPosition() ;
			if(pos == 0) return("") ;
			String text = getTextComponent().getText() ;
			int start = text.lastIndexOf(';',pos - 1) ;
			return(text.substring(start + 1,pos)) ;
		}

		/**
		 * Puts the chosen tag in the field's tag slot under the caret, then moves the caret past
		 * the next ';', or to the end if there is none.
		 */
		public void acceptHint(Object selected) {
			if(selected == null) return ;
			int caret = getTextComponent().getCaretPosition() ;
			int ct = txtTags.convertCaretPositionToTagPosition(caret) ;
			txtTags.setItem(ct,(clTag)selected) ;
			String newText = getTextComponent().getText() ;
			int separatorIndex = newText.indexOf(';',caret) ;
			getTextComponent().setCaretPosition((separatorIndex == -1 ? newText.length() : separatorIndex + 1)) ;
		}
		
		public AbstractAction autoSelectAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				logger.debug("clTagChooser: selection in hints occured, validating choosen tag");
				if(!isEnabled()) return ;
				hideHintsPopup() ;
				// Only the first entry of the hints list is taken.
				if(getList().getModel().getSize() > 0) {
					// avoid multiple popups to appear
					HintsLister.this.setHintsEnabled(false) ;
					HintsLister.this.acceptHint(getList().getModel().getElementAt(0)) ;
					HintsLister.this.setHintsEnabled(true) ;
				}
			}
		} ;

	}
	
	/**
	 * Reloads all tags and the selectable ones, rebuilds the tree and tagsPath, gives the field
	 * its completion source and clears the selection; with no archive open all lists are empty.
	 */
	private void refreshForArchive() {
		lastListTimestamp = System.currentTimeMillis() ;
		availableTags = new ArrayList<>() ;
		selectableTags = Collections.emptyList() ;
		clArchive archive = MyApp.getInstance().getArchive() ;
		if(archive != null) {
			try {
				availableTags = clTag.listAll() ;
				selectableTags = new ArrayList<>(availableTags.size()) ;
				for (clTag tag : availableTags) {
					if (tag.isSelectable()) selectableTags.add(tag);
				}
			} catch(SQLException ex) {
				logger.error("While getting the tags list from database") ;
			}
		}
		lstTags.setModel(createListModel());
		txtTags.setSourceItems(selectableTags);
		setItems(null);
	}

	/**
	 * Builds the tree from availableTags in list order, so each tag must come after its parent and
	 * before tags outside that parent's branch.
	 */
	private DefaultTreeModel createListModel() {
		DefaultMutableTreeNode root = new DefaultMutableTreeNode("root");
		tagsPath = new HashMap<>(availableTags!=null?availableTags.size():0);
		if (availableTags != null) {
			// nodes and nodesid hold the current chain from the root to the last added node, and
			// pos is the depth of that node.
			DefaultMutableTreeNode[] nodes = new DefaultMutableTreeNode[10];
			long[] nodesid = new long[10];
			int pos = 0;
			nodes[0] = root;
			nodesid[0] = 0;
			for(clTag tag: availableTags) {
				// A root tag hangs under the root; otherwise the stack is unwound until the
				// parent's id is found, or to the root if it is not on the chain.
				if (tag.getParentid() == null) {
					pos = 0;
				} else {
					while (pos > 0 && tag.getParentid() != nodesid[pos]) {
						pos--;
					}
				}
				DefaultMutableTreeNode parent = nodes[pos];
				DefaultMutableTreeNode child = new DefaultMutableTreeNode(tag);
				parent.add(child);
				pos ++;
				nodes[pos] = child;
				nodesid[pos] = tag.getId();
				// The path is kept so that tags typed in the field can check their tree node.
				tagsPath.put(tag, new TreePath(child.getPath()));
			}
		}
		return new DefaultTreeModel(root,false);
	}

	
	/**
	 * Reloads only when tags changed at or after the last load time.
	 */
	public void refresh() {
		if (clTag.getLastModificationTimestamp() >= lastListTimestamp) refreshForArchive();
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if (!"archive".equals(evt.getPropertyName())) return ;
		refreshForArchive();
	}
	
	/**
	 * Orders similar tags by factor, highest first, then by label ignoring case.
	 */
	private static Comparator<clTag.Similar> similarComparator = new Comparator<clTag.Similar>() {
		@Override
		public int compare(clTag.Similar o1, clTag.Similar o2) {
			int res = Float.compare(o2.getFactor(),o1.getFactor());
			if (res != 0) return res;
			res = o1.getTag().getLabel().compareToIgnoreCase(o2.getTag().getLabel());
			return res;
		}
	};
	

	
	/**
	 * Draws tags without icons and gives each row a tooltip of its label, with the description on
	 * a second HTML line when there is one.
	 */
	private class TagRendererWithTooltip extends DefaultTreeCellRenderer {
		
		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
				boolean leaf, int row, boolean hasFocus) {
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			Object uo = ((DefaultMutableTreeNode)value).getUserObject() ;
			if (uo instanceof clTag) {
				// tooltip
				String tip = null;
				clTag t = (clTag)uo;
				if (t.getDescription() != null) {
					tip = "<html>"+t.getLabel()+"<br>"+t.getDescription()+"</html>";
				} else {
					tip = t.getLabel();
				}
				setToolTipText(tip);
			}
			return this;
		}
		
		public String getToolTipText() {
			return super.getToolTipText();
		}
	}
	
}
