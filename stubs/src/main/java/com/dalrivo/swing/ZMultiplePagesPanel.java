/*
 * Replacement written for the Melmera project: the maker's library com.dalrivo.swing is
 * not served anywhere. Only the members the program calls, written from its callers.
 */
package com.dalrivo.swing;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import org.apache.log4j.Logger;

/**
 * A panel showing one page at a time, chosen with a bar of page buttons.
 * Main pages get their buttons on the left of the bar, the others on its right.
 */
public class ZMultiplePagesPanel extends JPanel {
	private static final Logger logger = Logger.getLogger(ZMultiplePagesPanel.class);

	private final JPanel mainButtons = new JPanel(new FlowLayout(FlowLayout.LEADING));
	private final JPanel otherButtons = new JPanel(new FlowLayout(FlowLayout.TRAILING));
	private final CardLayout cards = new CardLayout();
	private final JPanel cardPanel = new JPanel(cards);
	private final ButtonGroup group = new ButtonGroup();
	private Page current;

	public ZMultiplePagesPanel() {
		super(new BorderLayout());
		JPanel bar = new JPanel(new BorderLayout());
		bar.add(mainButtons, BorderLayout.LINE_START);
		bar.add(otherButtons, BorderLayout.LINE_END);
		add(bar, BorderLayout.PAGE_START);
		add(cardPanel, BorderLayout.CENTER);
	}

	/** Adds a main page */
	public void addPage(Page page) {
		addPage(page, true);
	}

	/**
	 * Adds a page
	 * @param main true to put its button with the main pages, false with the others (at the right)
	 */
	public void addPage(Page page, boolean main) {
		group.add(page.button);
		(main ? mainButtons : otherButtons).add(page.button);
		if (page.component != null) {
			cardPanel.add(page.component, page.key);
			if (current == null) show(page, null);
		}
	}

	/**
	 * Shows a page, if it accepts to be shown and the current page accepts to be left.
	 * A page without component is only asked; its call-back does the rest.
	 * @return true if the page may be shown
	 */
	private boolean show(Page page, String command) {
		if (page != current) {
			if (!page.canBeShown() || (current != null && current.component instanceof MultiplePageComponent
					&& !((MultiplePageComponent) current.component).losingMPFocus())) {
				if (current != null) current.button.setSelected(true);
				else group.clearSelection();
				return false;
			}
			if (page.component == null) return true;
			if (current != null && current.component instanceof MultiplePageComponent)
				((MultiplePageComponent) current.component).lostMPFocus();
			if (page.component instanceof DifferedCreation && !((DifferedCreation) page.component).isCreated()) {
				logger.debug("Creating the content of page " + page.key);
				((DifferedCreation) page.component).create();
			}
			cards.show(cardPanel, page.key);
			current = page;
		}
		page.button.setSelected(true);
		if (page.component instanceof MultiplePageComponent) {
			if (command == null) ((MultiplePageComponent) page.component).gainMPFocus();
			else ((MultiplePageComponent) page.component).gainMPFocus(command);
		}
		return true;
	}

	/**
	 * A page: its button, and the component shown when it is selected (may be null:
	 * then the page only calls back {@link #actionPerformed(ActionEvent)}).
	 */
	public static class Page implements ActionListener {
		private final ZMultiplePagesPanel panel;
		private final JComponent component;
		private final String key;
		protected JToggleButton button;

		public Page(ZMultiplePagesPanel panel, String label, Icon icon, JComponent component) {
			this.panel = panel;
			this.component = component;
			this.key = label + "#" + System.identityHashCode(this);
			button = new JToggleButton(label, icon);
			button.setMargin(new Insets(2, 6, 2, 6)); // compact, so the six pages fit the default window width
			button.addActionListener(e -> {
				if (panel.show(this, null)) actionPerformed(e);
			});
		}

		/** Call-back asked before the page is shown; a page that refuses stays hidden */
		public boolean canBeShown() {
			return true;
		}

		/** Call-back run once the page was selected, by its button or by {@link #select()} */
		@Override
		public void actionPerformed(ActionEvent e) {
			logger.trace("Page selected: " + e.getActionCommand());
		}

		/** Selects the page, as its button does */
		public void select() {
			select(null);
		}

		/** Selects the page, passing a command to its component ({@link MultiplePageComponent#gainMPFocus(String)}) */
		public void select(String command) {
			if (panel.show(this, command))
				actionPerformed(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, command != null ? command : button.getText()));
		}

		public JComponent getComponent() {
			return component;
		}

		public void setEnabled(boolean enabled) {
			button.setEnabled(enabled);
		}
	}

	/** A page component whose content is only built when the page is first shown */
	public interface DifferedCreation {
		void create();

		boolean isCreated();
	}

	/** A page component told when its page is shown and left */
	public interface MultiplePageComponent {
		/** The page was shown */
		void gainMPFocus();

		/** The page was shown with a command; by default the command is ignored */
		default void gainMPFocus(String command) {
			gainMPFocus();
		}

		/** The page was left */
		void lostMPFocus();

		/** Asked before the page is left; false keeps it shown */
		boolean losingMPFocus();
	}
}
