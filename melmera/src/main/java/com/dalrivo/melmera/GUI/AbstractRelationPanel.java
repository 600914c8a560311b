/*
 * Shows a horizontal row of relation labels and lets the user add, manage, delete and retype those
 * relations, in one of two modes. After setSamples the relations come from buildRelationList,
 * edits go through createRelation and delete, and the panel reloads itself by calling setSamples
 * again. After setValues the samples are null, and edits only change the in-memory collection.
 * Every change is announced to registered SampleElementListeners as an INSERT or DELETE
 * SampleElementEvent. Subclasses supply the relation list, the selection dialogs, relation
 * creation and error display.
 */
package com.dalrivo.melmera.GUI;

import com.jidesoft.swing.SimpleScrollPane;
import com.jidesoft.swing.StyleRange;
import com.dalrivo.swing.MultiButton;
import com.dalrivo.swing.ZDoubleFlowLayout;
import com.dalrivo.swing.ZSeparatedPanel;
import com.dalrivo.swing.utilities.SwingWorkerCompletionWaiter;
import com.dalrivo.melmera.Compute.MyApp;
import com.dalrivo.melmera.Compute.Relation;
import com.dalrivo.melmera.Compute.Relation.Type;
import com.dalrivo.melmera.Compute.clArchiveEntry;
import com.melmera.db.Constants;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.HeadlessException;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.event.EventListenerList;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;
import org.h2.api.ErrorCode;

/**
 * Generic over the related value T and a relation type R whose getRelated returns T; the panel is
 * the editor for R values through itMelmeraEditor.
 */
public abstract class AbstractRelationPanel<T,R extends Relation<T>> extends JPanel implements itMelmeraEditor<R> {
	protected JPanel panMain;
	/**
	 * Null selects the in-memory mode; non-null makes the add, manage and delete handlers work on
	 * stored relations and then reload from these samples.
	 */
	protected List<clArchiveEntry> samples = null;
	/**
	 * The collection shown on screen. setValues stores the caller's collection as it is, and the
	 * detached handlers then add to it and remove from it directly.
	 */
	protected Collection<R> relations = null;
	/**
	 * Created on the first right-click and shared by all labels; each show call rebinds it to the
	 * clicked label.
	 */
	protected RelationMenu relationMenu;
	private JScrollPane scroll = null;
	
	/**
	 * Created on the first addSampleElementListener call; while it is null, firing events does
	 * nothing.
	 */
	protected EventListenerList listeners; 
	protected MultiButton btnAddToGroupChoice;
	protected GroupMenuItem mnuAdd;
	protected MultiButton btnManageToGroupChoice;
	protected GroupMenuItem mnuManage;
	/**
	 * Both default to true, so the buttons are visible after the no-arg constructor; the
	 * two-argument constructor overrides them afterwards.
	 */
	private boolean modeManage = true, modeAdd = true;
	
	protected static final Logger loggerProcess = Logger.getLogger("com.melmera.Compute");
	protected static final Logger loggerGui = Logger.getLogger(AbstractRelationPanel.class);
	
	//Construction methods
	
	public AbstractRelationPanel() {
		super();
		jbInit();
		setValues(null);
	}

	public AbstractRelationPanel(boolean modeManage, boolean modeAdd) {
		// this() has already built the panel with both modes on, so the new flags only take effect
		// through refreshButtons.
		this();
		this.modeManage = modeManage;
		this.modeAdd = modeAdd;
		
		refreshButtons();
	}
	
	protected void jbInit() {
		// hidemode 3 makes invisible components take no space, so a hidden button or an empty
		// scroll pane collapses; the single row grows, is top-aligned, and is at least 25 pixels
		// high.
		setLayout(new MigLayout("gapx 5lp, ins 0, hidemode 3","[fill][]","[grow,top,25:pref]"));
		
		// Only horizontal scrolling is allowed, so a long list of labels scrolls sideways instead
		// of growing the panel's height.
		scroll = new SimpleScrollPane(JScrollPane.VERTICAL_SCROLLBAR_NEVER,JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		add(scroll);
		scroll.setBorder(null);
		
		// panMain holds one RelationLabel per relation; displayRelations clears it and refills it.
		panMain = new ZSeparatedPanel(new JLabel("-"),new ZDoubleFlowLayout(FlowLayout.LEADING));
		scroll.setViewportView(panMain);
		scroll.setOpaque(false);
		
		panMain.setOpaque(false);
		
		// Each MultiButton is filled by configureButtons with a single GroupMenuItem, whose action
		// decides what a click does.
		btnAddToGroupChoice = new MultiButton(MyApp.getInstance().getIcon("add.png"));
		btnAddToGroupChoice.setToolTipText(MyApp.getInstance().getLabel("btnRelEntryAdd"));
		btnAddToGroupChoice.setOpaque(false);
		btnAddToGroupChoice.setBorder(null);
		btnAddToGroupChoice.setFocusPainted(false);
		btnAddToGroupChoice.setBorderPainted(false);
		btnAddToGroupChoice.setContentAreaFilled(false);
		add(btnAddToGroupChoice);
	
		btnManageToGroupChoice = new MultiButton(MyApp.getInstance().getIcon("manage.png"));
		btnManageToGroupChoice.setToolTipText(MyApp.getInstance().getLabel("btnRelEntryManage"));
		btnManageToGroupChoice.setOpaque(false);
		btnManageToGroupChoice.setBorder(null);
		btnManageToGroupChoice.setFocusPainted(false);
		btnManageToGroupChoice.setBorderPainted(false);
		btnManageToGroupChoice.setContentAreaFilled(false);
		add(btnManageToGroupChoice);
	
	}
	
	/** refresh the add and manage buttons */
	private void refreshButtons(){
		btnAddToGroupChoice.setVisible(modeAdd);
		btnManageToGroupChoice.setVisible(modeManage);
	}
	
	// Interface methods (not clean for now !);
	/** set the value as a list to be joined with relations */
	public final void setSamples(List<clArchiveEntry> samples){
		this.samples = samples;
		this.relations = buildRelationList(samples);
		configureButtons();
		displayRelations();
	}
	
	/** set the value as a list of relations */
	public void setValues(Collection<R> relations){
		samples = null;
		this.relations = relations!=null?relations:new ArrayList<R>();
		configureButtons();
		displayRelations();
	}
	
	/** gets the values as a list of relations */
	public Collection<R> getValues(){
		return relations;
	}
	
	/**
	 * Only called by RelationLabel.refresh when the related value is neither null nor
	 * clArchiveEntry.DUMMY_ENTRY; subclasses can override it to change the label text.
	 */
	protected String formatRelated(T related){
		return related.toString();
	}
	
	/**
	 * The two menu items are created once and then reused; later calls only swap their targeted
	 * entries. removeAll runs first so that each button never holds more than one item. The
	 * anonymous actions capture the samples current on the first call, which is null when the
	 * constructor runs, and are updated through setTargetedEntries after that.
	 */
	private void configureButtons(){
		btnAddToGroupChoice.removeAll();
		if(mnuAdd==null){
			mnuAdd = new GroupMenuItem(new GroupAction(MyApp.getInstance().getLabel("labAddToCurrentSamples"),samples){
				@Override
				public void actionPerformed(ActionEvent e) {
					btnAddRelation_actionPerformed(this);
				}
			});
		} else mnuAdd.setTargetedEntries(samples);
		btnAddToGroupChoice.add(mnuAdd);

		
		btnManageToGroupChoice.removeAll();
		if(mnuManage==null){
			mnuManage = new GroupMenuItem(new GroupAction(MyApp.getInstance().getLabel("labCurrentSamples"),samples){
				@Override
				public void actionPerformed(ActionEvent e) {
					btnManageRelation_actionPerformed(this);
				}
			});
		} else mnuManage.setTargetedEntries(samples);
		btnManageToGroupChoice.add(mnuManage);	
	}

	
	public void setModeManage(boolean modeManage){
		this.modeManage = modeManage;
		refreshButtons();
	}
	
	public void setModeAdd(boolean modeAdd){
		this.modeAdd = modeAdd;
		refreshButtons();
	}
	
	/** Forces a refresh of the screen */
	public void refresh(){
		setSamples(samples);
	}
	
	
	protected abstract List<R> buildRelationList(List<clArchiveEntry> samples);
	
	/** gets the relations */
	public Collection<R> getRelations(){
		return relations;
	}
	
	// Implementation methods
	public boolean isModeManage() {
		return modeManage;
	}

	public boolean isModeAdd() {
		return modeAdd;
	}
	
	/**
	 * Rebuilds every label from scratch. Scrolling to a zero-size rectangle at the origin returns
	 * the view to the first label. An empty list hides the scroll pane, which then takes no space
	 * because of hidemode 3.
	 */
	protected void displayRelations(){
		panMain.removeAll();
		for(Relation<T> entry:relations){
			panMain.add(createRelationLabel(entry));
		}
		scroll.setVisible(relations.size() > 0);
		panMain.scrollRectToVisible(new Rectangle(0,0));
		revalidate();
	}
	
	protected RelationLabel createRelationLabel(Relation<T> entry){
		return new RelationLabel(entry);
	}
	
	/**
	 * selectEntriesToAdd returns null when the user cancels. In both branches, relations whose
	 * level is not 1 are skipped, and an INSERT event is fired only for relations actually added.
	 */
	protected void btnAddRelation_actionPerformed(GroupAction action) {
		loggerGui.debug("btnAddEntry_actionPerformed");
		Set<R> relations = selectEntriesToAdd((String) action.getValue("Name"));	
		if(relations==null) return; // cancelled selection	
		
		// Each selected relation is stored through createRelation. Duplicate-key,
		// opposite-already-exists and invalid-combination errors are tolerated: the loop
		// continues, and the first such error is kept to be shown once. Any other SQLException
		// leaves the loop through the outer catch. Example: if three relations are selected and
		// the second is a duplicate, the first and third are created, two INSERT events fire, and
		// displayError receives the duplicate error. The panel is then reloaded from the samples.
		if(action.getTargetedEntries()!=null){
			Exception sqlex = null;
			try{
				for(R r:relations){
					if(r.getLevel()!=1) continue;
					try{
						Relation<T> relation = createRelation(action.getTargetedEntries(), r.getRelated(), r.getType());
						fireSampleElementChanged(new SampleElementEvent(this,relation,SampleElementEvent.INSERT));
					} catch (SQLException ex){ 
						int code = ex.getErrorCode();
						if(code!=ErrorCode.DUPLICATE_KEY_1 && code != Constants.ERROR_OPPOSITE_ALREADY_EXISTS && code != Constants.ERROR_INVALID_COMBINATION ) throw ex;
						if(sqlex == null) sqlex = ex;
					}
				}
			} catch (SQLException ex){ 
				sqlex = ex;
			} finally {
				if(sqlex!=null)
					displayError(sqlex);
			}
			setSamples(samples);
		} else {
			// The selected objects themselves enter the collection, after setEntries(null) clears
			// their entries.
			for(R r:relations){
				if(r.getLevel()!=1) continue;
				r.setEntries(null);
				this.relations.add(r);
				fireSampleElementChanged(new SampleElementEvent(this,r,SampleElementEvent.INSERT));
			}
			displayRelations();
		}
		validate();
	}
	
	/**
	 * selectEntriesManage returns the complete desired set of relations. That set is compared with
	 * the current one through contained: current level-1 relations missing from it are deleted,
	 * and level-1 relations in it but not present yet are created.
	 */
	protected void btnManageRelation_actionPerformed(GroupAction action) {
		loggerGui.debug("btnManageEntry_actionPerformed");
		
		loggerGui.trace("bMEaP -- going to selection");
		final Set<R> newrelations = selectEntriesManage((String) action.getValue("Name"));	
		loggerGui.trace("bMEaP -- back from selection");
			
		if(newrelations == null) {
			loggerGui.trace("bMEaP -- nothing selected => End");
			return;
		} // cancelled selection
		
		if(action.getTargetedEntries()!=null){
			loggerGui.trace("bMEaP -- managing targetted entries relations");
			
			// The database work runs on a SwingWorker background thread. Events are posted back to
			// the event dispatch thread with invokeLater, because listeners are Swing code.
			SwingWorker<Exception,Object> worker= new SwingWorker<Exception,Object>() {
				protected Exception doInBackground() {
					Exception sqlex = null;
					try{
						//check for deleted elements
						for(R r:relations){
							if(r.getLevel()!=1) continue;
							if(contained(newrelations, r)) continue;
							//entry is not contained in the result set, it has been deleted
							loggerGui.trace("bMEaP -- got a deleted entry. Deleting it ("+ r.toString() + ")");
							r.delete();
							loggerGui.trace("bMEaP -- delete done. Firing SampleElementEvent.DELETE ("+ r.toString() + ")");
							SwingUtilities.invokeLater(() -> fireSampleElementChanged(new SampleElementEvent(AbstractRelationPanel.this,r,SampleElementEvent.DELETE)));
							loggerGui.trace("bMEaP -- fire DELETE done  ("+ r.toString() + ")");
						}
						for(R r:newrelations){
							if(r.getLevel()!=1) continue;
							if(contained(relations, r)) continue;
							//entry is contained in the result set but not in the current, it has to be added
							loggerGui.trace("bMEaP -- got a added entry. Creating it ("+ r.toString() + ")");
							try{
								Relation<T> relation = createRelation(action.getTargetedEntries(), r.getRelated(), r.getType());
								loggerGui.trace("bMEaP -- create done. Firing SampleElementEvent.INSERT ("+ r.toString() + ")");
								SwingUtilities.invokeLater(() -> fireSampleElementChanged(new SampleElementEvent(AbstractRelationPanel.this,relation,SampleElementEvent.INSERT)));
								loggerGui.trace("bMEaP -- fire INSERT done  ("+ r.toString() + ")");
							} catch (SQLException ex){ 
								int code = ex.getErrorCode();
								if(code!=ErrorCode.DUPLICATE_KEY_1 && code != Constants.ERROR_OPPOSITE_ALREADY_EXISTS && code != Constants.ERROR_INVALID_COMBINATION ) throw ex;
								if(sqlex == null) sqlex = ex;
							}
						}
					} catch (SQLException ex){ 
						sqlex = ex;
						return null;
					} finally {
						if(sqlex!=null){
							return sqlex;
						}
					}
					return null;
				}
				// Runs on the event dispatch thread. A returned SQL error goes to displayError,
				// and a failure of the worker itself goes to a warning dialog. In every case the
				// panel is reloaded from the samples afterwards.
				protected void done() {
					Exception sqlex = null;
					try {
						sqlex = get();
						if(sqlex!=null)
							displayError(sqlex);
					}catch (InterruptedException|ExecutionException ex) {
						JOptionPane.showMessageDialog(null, ex.toString(), "", JOptionPane.WARNING_MESSAGE);
					}
					loggerGui.trace("bMEaP -- doing setSamples to refresh the screen");
					setSamples(samples);
					loggerGui.trace("bMEaP -- setSamples done");
				}
			};
			SwingWorkerCompletionWaiter swcw = new SwingWorkerCompletionWaiter(worker,MyApp.getInstance().getLabel("msgWaitDBUpdate")); 
			swcw.setCancelable(false);
			worker.execute();
			swcw.startTheWait();

		} else {
			loggerGui.trace("bMEaP -- no entries to attach the selection to => updating the screen");
			//check for deleted elements (iterate on a copy as elements get removed)
			for(R r:new ArrayList<R>(relations)){
				if(r.getLevel()!=1) continue;
				if(contained(newrelations, r)) continue;
				//entry is not contained in the result set, it has been deleted
				loggerGui.trace("bMEaP -- got a deleted entry. Deleting it ("+ r.toString() + ")");
				relations.remove(r);
				loggerGui.trace("bMEaP -- delete done. Firing SampleElementEvent.DELETE ("+ r.toString() + ")");
				fireSampleElementChanged(new SampleElementEvent(this,r,SampleElementEvent.DELETE));
				loggerGui.trace("bMEaP -- fire DELETE done  ("+ r.toString() + ")");
			}
			for(R r:newrelations){
				if(r.getLevel()!=1) continue;
				if(contained(relations, r)) continue;
				//entry is contained in the result set but not in the current, it has to be added
				loggerGui.trace("bMEaP -- got a added entry. adding it ("+ r.toString() + ")");
				// Like the add branch, a new in-memory relation is detached from any entries
				// before it is stored.
				r.setEntries(null);
				relations.add(r);
				loggerGui.trace("bMEaP -- adding done. Firing SampleElementEvent.INSERT ("+ r.toString() + ")");
				fireSampleElementChanged(new SampleElementEvent(this,r,SampleElementEvent.INSERT));
				loggerGui.trace("bMEaP -- fire INSERT done  ("+ r.toString() + ")");
			}
			displayRelations();
		}
		validate();
		
		
		
	}
	/**
	 * Relations match on related value (null-safe), level and type, not on object equality, so a
	 * freshly built selection matches stored relations. Example: an existing (X, level 1, R) and a
	 * selected (X, level 1, D) do not match, so changing the type in the manage dialog deletes the
	 * old relation and creates the new one. A null relation is never contained.
	 */
	private boolean contained(Collection<R> relations, R relation){
		if(relation==null) return false;
		for(R r:relations){
			if(Objects.equals(relation.getRelated(), r.getRelated())
					&& relation.getLevel() == r.getLevel()
					&& relation.getType() == r.getType())
				return true;
		}
		return false;	
	}
	
	/**
	 * Both selection hooks receive the action's Name as the dialog title and return null on
	 * cancel.
	 */
	protected abstract Set<R> selectEntriesToAdd(String title);
	protected abstract Set<R> selectEntriesManage(String title);
	/**
	 * Must store the relation for all sources and return it. It signals the three tolerated
	 * conflicts through SQLException error codes, which the callers skip.
	 */
	protected abstract R createRelation(List<clArchiveEntry> sources, T related, Type t) throws SQLException;
	/**
	 * Does nothing by default, so tolerated and other SQL errors from add and manage stay silent
	 * unless a subclass overrides it.
	 */
	protected void displayError(Exception sqlex) throws HeadlessException {}
	
	/**
	 * The event source must be the RelationLabel to delete; RelationMenu rebuilds the event with
	 * the label as its source before calling this method.
	 */
	public void btnDeleteRelation_actionPerformed(ActionEvent e) {
		RelationLabel entrylabel = (RelationLabel) e.getSource();
		if(entrylabel==null) return;
		
		if(samples!=null){
			// dealt with sql
			try {
				// A relation of level 1 or lower is deleted directly. A higher-level relation
				// comes through another entry, so the user is asked instead, and the "remove
				// sample" choice deletes the real entry returned by getRealentry.
				if(entrylabel.relation.getLevel()<=1) {
					entrylabel.relation.delete();
					fireSampleElementChanged(new SampleElementEvent(this,entrylabel.relation,SampleElementEvent.DELETE));
				} else {
					JRadioButton rdbDeleteTag = new JRadioButton(MyApp.getInstance().getFormattedLabel("labDeleteRelationChoiceDeleteTag", 
							new Object[]{entrylabel.relation.getRelated(),
								entrylabel.relation.getRealentry().getRelated().getFilename()}));
					JRadioButton rdbRemoveSample = new JRadioButton(MyApp.getInstance().getFormattedLabel("labDeleteRelationChoiceremoveSample",
							new Object[]{entrylabel.relation.getEntries().get(0).getFilename(),
								entrylabel.relation.getRealentry().getRelated().getFilename()}));
					ButtonGroup bg = new ButtonGroup();
					bg.add(rdbDeleteTag);
					bg.add(rdbRemoveSample);
					Object[] messages = {
						MyApp.getInstance().getFormattedLabel("msgDeleteRelEntryThroughGroup",
								new Object[]{entrylabel.relation.getRealentry().getRelated().getFilename()}),
						rdbDeleteTag,
						rdbRemoveSample
						};
					int res = JOptionPane.showConfirmDialog(null, messages, MyApp.getInstance().getLabel("title"), JOptionPane.OK_CANCEL_OPTION,JOptionPane.QUESTION_MESSAGE);
					if(res!=JOptionPane.OK_OPTION) return;
					if(rdbDeleteTag.isSelected()){
						//TODO will have to deal with this sometime ! 
						JOptionPane.showMessageDialog(null, "Not implmented yet !", MyApp.getInstance().getLabel("title"), JOptionPane.INFORMATION_MESSAGE);
					} else if (rdbRemoveSample.isSelected()){
						entrylabel.relation.getRealentry().delete();
						fireSampleElementChanged(new SampleElementEvent(this,entrylabel.relation,SampleElementEvent.DELETE));
					} else {
						JOptionPane.showMessageDialog(null, MyApp.getInstance().getLabel("errDeleteRelationInvalidChoice"), MyApp.getInstance().getLabel("title"), JOptionPane.WARNING_MESSAGE);
						return;
					}
					
				}
			} catch (SQLException ex) {
				// A failed delete shows the error and returns without reloading, so the screen
				// keeps its current labels.
				JOptionPane.showMessageDialog(this, ex.toString(), MyApp.getInstance().getLabel("title"), JOptionPane.WARNING_MESSAGE);
				return;
			}
			setSamples(samples);	
		} else {
			// In-memory mode removes the label's relation from the collection, using the
			// collection's own equality.
			relations.remove(entrylabel.relation);
			fireSampleElementChanged(new SampleElementEvent(this,entrylabel.relation,SampleElementEvent.DELETE));
			displayRelations();
		}
	}
	
	

	
	/**
	 * Only the relation labels and the two buttons are toggled; super.setEnabled is not called, so
	 * the panel's own enabled flag stays as it was.
	 */
	public void setEnabled(boolean enabled){
		for(Component c:panMain.getComponents()){
			c.setEnabled(enabled);
		}
		btnAddToGroupChoice.setEnabled(enabled);
		btnManageToGroupChoice.setEnabled(enabled);
	}
	
	public void addSampleElementListener(SampleElementListener listener){
		// Lazy creation keeps a panel without listeners from allocating the list.
		if(listeners==null) listeners = new EventListenerList();  
		listeners.add(SampleElementListener.class, listener);
	}
	
	public void removeSampleElementListener(SampleElementListener listener){
		if(listeners==null) return;  
		listeners.remove(SampleElementListener.class, listener);
	}
	
	/**
	 * Listeners run synchronously on the caller's thread, which is why the background worker posts
	 * these calls with invokeLater.
	 */
	protected void fireSampleElementChanged(SampleElementEvent event){
		if(listeners==null) return;  
		for(SampleElementListener listener:listeners.getListeners(SampleElementListener.class)) {
			listener.sampleElementChanged(event);
		}
	}
	
	protected RelationMenu createRelationMenu() {
		return new RelationMenu();
	}
	
	/**
	 * Returns null when there is no tooltip text, which makes RelationLabel.refresh unregister the
	 * label from ToolTipManager. Otherwise the text is wrapped in html tags so that line breaks
	 * are rendered.
	 */
	protected String createTooltip(Relation<T> relation){
		if(relation==null) return  null;
		
		StringBuilder tip = buildHeritageTooltip(relation);
	
		if(tip.length()==0) return null;
		else return tip.insert(0, "<html>").append("</html>").toString();
	}
	
	/**
	 * Yields the inherited-relation line, the label text followed by the real entry's related
	 * value, only when the level is above 1, and an empty builder otherwise. Subclasses can append
	 * more lines separated by br tags before createTooltip wraps the result.
	 */
	protected final StringBuilder buildHeritageTooltip(Relation<T> relation){
		if(relation==null) return  null;
		
		StringBuilder tip = new StringBuilder();
		if(relation.getLevel()>1)
			{if(tip.length()>0) tip.append("<br/>");
			tip.append(MyApp.getInstance().getLabel("labHeritedRelation")).append(relation.getRealentry().getRelated());}
	
		return tip;
		
	}
	
	/**
	 * Displays one relation, which stays fixed for the label's lifetime; refresh recomputes its
	 * text, style and tooltip, and a right-click opens the shared RelationMenu.
	 */
	class RelationLabel extends HooverableStyledLabel{
		private final Relation<T> relation;
		
		RelationLabel(Relation<T> relation){
			this.relation=relation;
			setHooverColor(null, Color.PINK);
			setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
			refresh();

		}
		
		public void refresh(){
			T related = relation.getRelated();
			Type reltype = relation.getType();
			
			// A placeholder relation is named by its type instead of a file. Example: type D with
			// DUMMY_ENTRY gives the label labRelationD, a space, and labRelEntryAnyFile. A null
			// type uses labRelationAll, and a null related value uses labRelEntryNoFile.
			if(clArchiveEntry.DUMMY_ENTRY.equals(related) || related==null){
				StringBuilder sb = new StringBuilder();
				if(reltype==null) sb.append(MyApp.getInstance().getLabel("labRelationAll"));
				else sb.append(MyApp.getInstance().getLabel("labRelation"+reltype.toString()));
				sb.append(" ");
				if (related==null) sb.append(MyApp.getInstance().getLabel("labRelEntryNoFile"));
				else sb.append(MyApp.getInstance().getLabel("labRelEntryAnyFile"));
				setText(sb.toString());
			} else {
				setText(formatRelated(relation.getRelated()));
			}
						
			// Old ranges are cleared first, so a null type leaves plain text. Level 1 uses upright
			// styles and higher levels use italic ones; D is underlined, d has a dotted underline,
			// and G and g stay plain at every level.
			super.clearStyleRanges();
			if (reltype!=null) {
				if(relation.getLevel()==1){
					switch(reltype){ 
					case R: setStyleRanges(NORMAL_NORMAL); break ; // just a reference entry do not draw anything
					case G: setStyleRanges(NORMAL_NORMAL); break ; // just a group reference entry do not draw anything
					case g: setStyleRanges(NORMAL_NORMAL); break ; // just a group entry do not draw anything
					case D: setStyleRanges(PRODUCES_NORMAL); break ; // a produces entry 
					case d: setStyleRanges(DERIVED_NORMAL); break ; // a derived entry 
					}
				} else {
					switch(relation.getType()){ 
					case R: setStyleRanges(NORMAL_HERITATED); break ; // just a reference entry do not draw anything
					case G: setStyleRanges(NORMAL_NORMAL); break ; // just a group reference entry do not draw anything
					case g: setStyleRanges(NORMAL_NORMAL); break ; // just a group entry do not draw anything
					case D: setStyleRanges(PRODUCES_HERITATED); break ; // a produces entry 
					case d: setStyleRanges(DERIVED_HERITATED); break ; // a derived entry 
					}
				}
			}
			String tip = createTooltip(relation);
			if(tip!=null){
				ToolTipManager.sharedInstance().registerComponent(this);
				setToolTipText(tip);
			} else {
				ToolTipManager.sharedInstance().unregisterComponent(this);
				setToolTipText(null);
			}
			// TODO: Maybe some change can be made on the tooltip management to just enable it if need be instead of registering and unregistering;
		}
		
		public Relation<T> getRelation(){
			return relation;
		}
		
		@Override
		public void mouseRightClicked(MouseEvent e) {
			loggerGui.debug("mouseRightClicked");
			// The menu is built through the overridable createRelationMenu, so subclasses can
			// supply their own menu.
			if (relationMenu==null)
				relationMenu = createRelationMenu();
			relationMenu.show(RelationLabel.this);
		}
		
	}
		
	

	/**
	 * Its radio items set the relation type. Each item's action command is the type name, or an
	 * empty string for no type; actionPerformed re-sources the event to the bound label before
	 * passing it to lstRelationType_actionPerformed.
	 */
	class RelationMenu extends JPopupMenu implements ActionListener{
		protected RelationLabel entrylabel = null;
		protected JRadioButtonMenuItem rdbAny = null, rdbR = null, rdbD = null, rdbd = null;
		protected Separator sepTypes = null;

		private boolean allowRelationTypeSelection = true;
		private boolean allowNullRelationTypeSelection = false;

		public RelationMenu(){
			ButtonGroup bg = new ButtonGroup();
			
			rdbAny= new JRadioButtonMenuItem(MyApp.getInstance().getLabel("labRelationAllInList"));
			rdbAny.setActionCommand("");
			rdbAny.addActionListener(this);
			bg.add(rdbAny);
			// The explicit indexes 0 to 4 keep the type items and their separator above the delete
			// item, which is appended last.
			add(rdbAny,0);

			rdbR= new JRadioButtonMenuItem(MyApp.getInstance().getLabel("labRelationR"));
			rdbR.setActionCommand(Relation.Type.R.toString());
			rdbR.addActionListener(this);
			bg.add(rdbR);
			add(rdbR,1);

			rdbD= new JRadioButtonMenuItem(MyApp.getInstance().getLabel("labRelationD"));
			rdbD.setActionCommand(Relation.Type.D.toString());
			rdbD.addActionListener(this);
			bg.add(rdbD);
			add(rdbD,2);

			rdbd= new JRadioButtonMenuItem(MyApp.getInstance().getLabel("labRelationd"));
			rdbd.setActionCommand(Relation.Type.d.toString());
			rdbd.addActionListener(this);
			bg.add(rdbd);
			add(rdbd,3);

			sepTypes = new Separator();
			add(sepTypes,4);
			
			JMenuItem mnuDeleteTag = new JMenuItem(MyApp.getInstance().getLabel("btnRelEntryDelete"),MyApp.getInstance().getIcon("delete.png"));
			mnuDeleteTag.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					e = new ActionEvent(entrylabel, e.getID(), e.getActionCommand(), e.getWhen(), e.getModifiers());
					btnDeleteRelation_actionPerformed(e);
				}});
			add(mnuDeleteTag);
			// Applies the default flags, which hide the no-type item because null selection starts
			// out disallowed.
			setAllowRelationTypeSelection(allowRelationTypeSelection);		
			setAllowNullRelationTypeSelection(allowNullRelationTypeSelection);		

		}

		public void show(RelationLabel entrylabel){
			loggerGui.debug("popupmenuShow");
			if(entrylabel==null) throw new NullPointerException("Cannot show menu for null entrylabel");
			this.entrylabel = entrylabel;
			
			if(allowRelationTypeSelection){
				Type type = entrylabel.getRelation().getType();
				if (type==null) rdbAny.setSelected(true);
				else  if (Type.R.equals(type)) rdbR.setSelected(true);
				else if (Type.D.equals(type)) rdbD.setSelected(true);
				else if (Type.d.equals(type)) rdbd.setSelected(true);
			}
			
			// Type items are disabled for relations above level 1, so inherited relations cannot
			// be retyped from this menu.
			if(entrylabel.getRelation().getLevel()>1){
				rdbAny.setEnabled(false);
				rdbR.setEnabled(false);
				rdbD.setEnabled(false);
				rdbd.setEnabled(false);
			} else {
				rdbAny.setEnabled(true);
				rdbR.setEnabled(true);
				rdbD.setEnabled(true);
				rdbd.setEnabled(true);
			}

			// Opens the menu just below the label, aligned with its left edge.
			super.show(entrylabel,0,entrylabel.getHeight());
		}

		public void setAllowRelationTypeSelection(boolean allowRelationTypeSelection) {
			this.allowRelationTypeSelection = allowRelationTypeSelection;
			
			// The no-type item needs both flags. Example: with type selection allowed and null
			// selection disallowed, R, D and d are visible and the no-type item is hidden.
			rdbAny.setVisible(allowRelationTypeSelection && allowNullRelationTypeSelection);
			rdbR.setVisible(allowRelationTypeSelection);
			rdbD.setVisible(allowRelationTypeSelection);
			rdbd.setVisible(allowRelationTypeSelection);
			sepTypes.setVisible(allowRelationTypeSelection);
		}
		
		public void setAllowNullRelationTypeSelection(boolean allowNullRelationTypeSelection) {
			this.allowNullRelationTypeSelection = allowNullRelationTypeSelection;
			
			rdbAny.setVisible(allowRelationTypeSelection && allowNullRelationTypeSelection);
		}

		public boolean isAllowRelationTypeSelection(){
			return allowRelationTypeSelection;
		}
		
		public boolean isAllowNullRelationTypeSelection(){
			return allowNullRelationTypeSelection;
		}

		public void actionPerformed(ActionEvent e) {
			e = new ActionEvent(entrylabel, e.getID(), e.getActionCommand(), e.getWhen(), e.getModifiers());
			lstRelationType_actionPerformed(e);
			
		}
		
		@Override
		public void setVisible(boolean visible){
			super.setVisible(visible);
		}
	}

	/**
	 * setTargetedEntries casts the item's action to GroupAction, which matches the action passed
	 * to the constructor.
	 */
	protected static class GroupMenuItem extends JMenuItem{
		public GroupMenuItem(GroupAction action){
			super(action);
		}
		
		public void setTargetedEntries(List<clArchiveEntry> entries){
			((GroupAction)this.getAction()).setTargetedEntries(entries);
		}
	}
	
	/**
	 * Carries the entries an add or manage click applies to; a null list sends the panel's
	 * handlers to their in-memory branches.
	 */
	protected static abstract class GroupAction extends AbstractAction {
		private List<clArchiveEntry> entries;
		public GroupAction(clArchiveEntry entry){
			this(Relation.singleToArray(entry));
		}
		
		public GroupAction(List<clArchiveEntry> entries){
			// Builds the html name from the first entry's file name, so this constructor needs a
			// non-empty list.
			super("<html>"+MyApp.getInstance().getLabel("labAddToGroup")+" <i>"+entries.get(0).getFilename()+"</i></html>");
			this.entries=entries;
		}
		
		public GroupAction(String name, List<clArchiveEntry> entries){
			super(name);
			this.entries=entries;
		}
			
		public GroupAction(String name, Icon icon, List<clArchiveEntry> entries){
			super(name,icon);
			this.entries=entries;
		}
		
		public List<clArchiveEntry> getTargetedEntries(){
			return entries;
		}
		
		public void setTargetedEntries(List<clArchiveEntry> entries){
			this.entries = entries;
		}
	
	}
	
	/** Simple static Style ranges representing relations for a SELF entries */
	private final static BasicStroke DOTTED_STROKE = new BasicStroke (1.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_ROUND, 1.0f, new float[]{3.0f, 3.0f}, 0.0f);
	/**
	 * Names pair a relation style with a level style: NORMAL is plain, PRODUCES has a solid
	 * underline, and DERIVED has a dotted underline drawn with DOTTED_STROKE (3-unit dashes and
	 * gaps) in the Button.text color. The second word is NORMAL for level 1 and HERITATED (italic)
	 * for higher levels. Each single range covers the whole text, and the UIManager colors are
	 * read once, when the class loads.
	 */
	private final static StyleRange[] NORMAL_NORMAL = new StyleRange[] { new StyleRange(Font.PLAIN) };
	private final static StyleRange[] NORMAL_HERITATED = new StyleRange[] { new StyleRange(Font.ITALIC) };
	private final static StyleRange[] DERIVED_HERITATED = new StyleRange[] { 
		new StyleRange(Font.ITALIC,UIManager.getColor("Button.text"),StyleRange.STYLE_UNDERLINED,UIManager.getColor("Button.text"),DOTTED_STROKE) 
	};
	private final static StyleRange[] PRODUCES_HERITATED = new StyleRange[] { new StyleRange(Font.ITALIC,StyleRange.STYLE_UNDERLINED) };
	private final static StyleRange[] DERIVED_NORMAL = new StyleRange[] { 
		new StyleRange(Font.PLAIN,UIManager.getColor("Button.text"),StyleRange.STYLE_UNDERLINED,UIManager.getColor("Button.text"),DOTTED_STROKE) 
	};
	private final static StyleRange[] PRODUCES_NORMAL = new StyleRange[] { new StyleRange(Font.PLAIN,StyleRange.STYLE_UNDERLINED) };



	/**
	 * The source must be the RelationLabel, as rebuilt by RelationMenu. Example: clicking the D
	 * item yields command "D", which becomes Type.D, while the no-type item's empty command yields
	 * null. A failing setType is shown and logged, but the label and the row are refreshed anyway.
	 */
	public void lstRelationType_actionPerformed(ActionEvent e){
		RelationLabel entrylabel = (RelationLabel) e.getSource();
		if(entrylabel==null) return;
		
		Type newType;
		if("".equals(e.getActionCommand()))
			newType = null;
		else {
			newType = Relation.Type.valueOf(e.getActionCommand());
		}
		try {
			entrylabel.getRelation().setType(newType);
		} catch (Exception ex){
			JOptionPane.showMessageDialog(this, ex.toString(), MyApp.getInstance().getLabel("title"), JOptionPane.WARNING_MESSAGE);
			loggerProcess.error("Changing relation type", ex);
		}
		entrylabel.refresh();
		displayRelations();
		
	}
	
}
