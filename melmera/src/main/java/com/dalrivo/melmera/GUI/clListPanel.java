/*
 * Holds search result panels as tabs, with a leading toolbar that adds a tab, reruns the selected
 * tab's query and steps back and forward through its history. Each clResultsPanel reports to this
 * panel as an ActionListener: selection events refresh the history buttons, and searches marked
 * for a new tab open one. The history buttons follow the selected tab and are refreshed after tab
 * switches, additions, removals and history moves. At least one tab is kept: closing the last one
 * is refused, and a lone tab is marked not closable.
 */
package com.dalrivo.melmera.GUI;

import com.dalrivo.swing.ZIconButton;
import com.dalrivo.swing.ZMultiplePagesPanel;
import com.dalrivo.utils.ZExtra;
import com.dalrivo.melmera.Compute.MyApp;
import com.dalrivo.melmera.Compute.SearchOptions;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.function.IntConsumer;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

public class clListPanel extends MelmeraPanel implements ZMultiplePagesPanel.MultiplePageComponent, ActionListener {

	protected static Logger loggerGUI = Logger.getLogger(clListPanel.class);

	/**
	 * Created through createTabbedPane; its toolbar also creates the two history buttons.
	 */
	protected JTabbedPane tabbedPane;
	
	/**
	 * Assigned while the tabbed pane is built, so they exist before the first results panel is
	 * added and setUpHistoryButtons reads them.
	 */
	protected JButton btnHistoryNext;
	protected JButton btnHistoryPrev;

	public clListPanel() {
		loggerGUI.trace("--["+ ZExtra.ObjectToString(this) +"]--");
		loggerGUI.debug("Instanciate new List panel");

		this.jbInit();
	}

	private void jbInit() {

		loggerGUI.info("List panel: init");

		this.setLayout(new BorderLayout());

		// The tabbed pane must be built before the first panel is added, because adding a panel
		// uses both the pane and the history buttons it creates.
		tabbedPane = createTabbedPane();
		
		add(tabbedPane,BorderLayout.CENTER);

		this.addNewResultsPanel();
	}

	public clResultsPanel addNewResultsPanel(){
		return this.addNewResultsPanel(null);
	}
	/**
	 * The new tab starts with an empty title and is selected at once. This panel registers for the
	 * tab's events, so its selection and search events come back here.
	 */
	public clResultsPanel addNewResultsPanel(SearchOptions query){
		loggerGUI.info("List panel: init");
		clResultsPanel resultsPanel = new clResultsPanel(this, query);

		tabbedPane.addTab("", resultsPanel);
		tabbedPane.setSelectedComponent(resultsPanel);
		resultsPanel.showResultsPanel();

		loggerGUI.trace("--Panel is ["+ ZExtra.ObjectToString(resultsPanel) +"]--");

		resultsPanel.addActionListener(this);

		this.setUpHistoryButtons();

		return resultsPanel;
	}

	public clResultsPanel closePanel(clResultsPanel panel) {
		// Refuses to remove the only tab, warns the user and returns null. Otherwise it removes
		// the tab, stops listening to it and returns it.
		if (tabbedPane.getTabCount() == 1) {
			loggerGUI.debug("Last tab, so I don't allow closing it.");
			JOptionPane.showMessageDialog(this,
					MyApp.getInstance().getLabel("msgLastTab"), 
					MyApp.getInstance().getLabel("title"),
					JOptionPane.WARNING_MESSAGE);
			return null;
		} else {
			loggerGUI.debug("Not last tab, so I allow closing it.");

			tabbedPane.remove(panel);
			panel.removeActionListener(this);

			this.setUpHistoryButtons();
			
		}
		return panel;
	}

	/**
	 * These methods act on the selected tab and do nothing when there is none.
	 */
	public void refreshResultsPanel(){
		clResultsPanel panel = (clResultsPanel) tabbedPane.getSelectedComponent();
		if (panel == null)
			return;
		panel.requery();

	}
	public void historyNext(){
		clResultsPanel panel = (clResultsPanel) tabbedPane.getSelectedComponent();
		if (panel == null)
			return;
		panel.historyNext();
		

		this.setUpHistoryButtons();

	}
	public void historyPrevious(){
		clResultsPanel panel = (clResultsPanel) tabbedPane.getSelectedComponent();
		if (panel == null)
			return;
		panel.historyPrevious();
		
		this.setUpHistoryButtons();
	}

	/**
	 * Both buttons are disabled when no tab is selected.
	 */
	protected void setUpHistoryButtons(){
		clResultsPanel panel = (clResultsPanel) tabbedPane.getSelectedComponent();
		btnHistoryNext.setEnabled((panel != null && panel.historyHasNext()));
		btnHistoryPrev.setEnabled((panel != null && panel.historyHasPrevious()));
	}

	/**
	 * Never returns null: with no tab selected, a new results panel is created and selected.
	 */
	public clResultsPanel getCurrentResultsPanel() {
		clResultsPanel panel = (clResultsPanel) tabbedPane.getSelectedComponent();
		if (panel != null){
			return panel;
		} else {
			//if there is no panel, we have to create one.
			return this.addNewResultsPanel();
		}
	}

	/**
	 * For a panel not held in the tabs, the title stays unchanged and an error is logged.
	 */
	void setTitleFor(clResultsPanel panel, String title, String tooltip) {
		int index = tabbedPane.indexOfComponent(panel);
		if (index == -1) {
			loggerGUI.error("Cannot find the requested component in the tabs, so I cannot change its title");
			return;
		}
		tabbedPane.setTitleAt(index, title);
		tabbedPane.setToolTipTextAt(index, tooltip);

	}

	/**
	 * Only the selected tab stores its layout, and a tab is created first if none is selected.
	 */
	public void storeLayoutPreferences() {
		this.getCurrentResultsPanel().storeLayoutPreferences();
	}
	
	public void gainMPFocus() {
		loggerGUI.trace("--["+ ZExtra.ObjectToString(this) +"]--");
		loggerGUI.debug("List panel: gained focus");
	}
	
	public void lostMPFocus() {
		loggerGUI.trace("--["+ ZExtra.ObjectToString(this) +"]--");
		loggerGUI.debug("List panel: lost focus");
	}
	
	/**
	 * Always lets focus move away from this panel.
	 */
	public boolean losingMPFocus() {
		loggerGUI.trace("--["+ ZExtra.ObjectToString(this) +"]--");
		loggerGUI.debug("List panel: about to loose focus");
		return true;
	}

	protected JTabbedPane createTabbedPane() {
		return new ListPanelTabbedPane();
	}
	
	private final class ListPanelTabbedPane extends JTabbedPane {

		public ListPanelTabbedPane() {
			super();

			// Registers closeActionPerformed under the tab-close callback client key, so a close
			// request for a tab index is routed to it.
			putClientProperty( "JTabbedPane.tabCloseCallback", (IntConsumer) 
				  tabIndex -> closeActionPerformed(tabIndex) );
			// Switching tabs changes which history the buttons reflect.
			this.addChangeListener(new ChangeListener(){
				@Override
				public void stateChanged(ChangeEvent e) {
					setUpHistoryButtons();
				}
			});
					
			JPanel panTabTools = this.createToolbar();

			this.putClientProperty("JTabbedPane.leadingComponent", panTabTools);
			
			// With no tabs yet this does nothing; it runs again on every insertion.
			checkClosableTabs();
		}

		protected JPanel createToolbar() {
			JPanel panTabTools = new JPanel();
			panTabTools.setLayout(new BoxLayout(panTabTools, BoxLayout.LINE_AXIS));
			panTabTools.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
			panTabTools.setAlignmentX(0.5f);
			panTabTools.setAlignmentY(0.5f);
			
			JButton button = new ZIconButton(
					new AbstractAction("", MyApp.getInstance().getIcon("addtab.png")) {

						@Override
						public void actionPerformed(ActionEvent e) {
							addNewResultsPanel();
						}

					}, MyApp.getInstance().getLabel("labAddTab"));
			
			panTabTools.add(button);

			button = new ZIconButton(
					new AbstractAction("", MyApp.getInstance().getIcon("refresh.png")) {

						@Override
						public void actionPerformed(ActionEvent e) {
							refreshResultsPanel();
						}

					}, MyApp.getInstance().getLabel("labRefreshTab"));
			
			panTabTools.add(button);
			
			//history buttons (prev and next)
			btnHistoryPrev = new ZIconButton(
					new AbstractAction("", MyApp.getInstance().getIcon("prev.png")) {

			@Override
			public void actionPerformed(ActionEvent e) {
				historyPrevious();
			}

				}, MyApp.getInstance().getLabel("labHistoryPrevious"));
			
			panTabTools.add(btnHistoryPrev);
			
			btnHistoryNext = new ZIconButton(
					new AbstractAction("", MyApp.getInstance().getIcon("next.png")) {
		
			@Override
			public void actionPerformed(ActionEvent e) {
				historyNext();
			}

				}, MyApp.getInstance().getLabel("labHistoryNext"));
	
			panTabTools.add(btnHistoryNext);
			
			return panTabTools;
		}

		/**
		 * Close action handler used to close a specified tab.
		 * 
		 * @param tabIndex
		 *            Index of the tab to close.
		 */
		public void closeActionPerformed(int tabIndex) {
			loggerGUI.debug("Close Tab requested.");
			// Indexes that do not hold a results panel are ignored. After a close, closability is
			// recomputed, because closePanel may have left a single tab.
			final Component c = clListPanel.this.tabbedPane.getComponentAt(tabIndex);
			if (c == null || !(c instanceof clResultsPanel)) {
				return;
			}
			clResultsPanel panel = (clResultsPanel) c;
			closePanel(panel);
			
			checkClosableTabs();
		}

		/**
		 * Add the given component to the tabbed pane.
		 */
		@Override
		public void insertTab(String title, Icon icon, Component component,
				String tip, int index) {
			// addTab goes through insertTab, so closability is updated on each addition.
			super.insertTab(title, icon, component, tip, index);
			checkClosableTabs();
		}

		/**
		 * Only allow closing tabs when there is more than one.
		 */
		protected void checkClosableTabs()
		{
			// Example: going from one tab to two marks both as closable, and closing back to one
			// marks the remaining tab as not closable.
			int nbtabs = getTabCount();
			if (nbtabs == 1){
				JComponent compo = (JComponent) this.getComponentAt(0);
				if (compo != null) {
					compo.putClientProperty("JTabbedPane.tabClosable", Boolean.FALSE);
				}
			} else {
				for (int i = 0; i < nbtabs; ++i) {
					JComponent compo = (JComponent) this.getComponentAt(i);
					if (compo != null) {
						compo.putClientProperty("JTabbedPane.tabClosable", Boolean.TRUE);
					}
				}
				
			}
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// SEARCH events whose behaviour is not TONEWTAB are ignored here. A TONEWTAB search opens
		// a new tab built from the event's instructions.
		if(e.getSource() instanceof AbstractSamplePanel && "selection".equals(e.getActionCommand())){
			//A selection change may alter the history, so refresh the history buttons.
			this.setUpHistoryButtons();
		} else if((e instanceof PanelActionEvent) && PanelActionEvent.PanelEventType.SEARCH.equals(((PanelActionEvent)e).getType())) {
				PanelActionEvent pe = (PanelActionEvent) e;
				if(!Behaviour.TONEWTAB.equals(pe.getBehaviour())){
					return;
				}
				this.addNewResultsPanel((SearchOptions) pe.getInstructions());
		} 
		
	}

}
