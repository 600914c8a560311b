/*
 * Replacement written for the Melmera project: the maker's library com.dalrivo.swing is
 * not served anywhere. Only the members the program calls, written from its callers.
 */
package com.dalrivo.swing.utilities;

import java.awt.BorderLayout;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import org.apache.log4j.Logger;

/**
 * Shows a modal "please wait" dialog while a SwingWorker runs, and closes it when the worker is done.
 * Built before the worker is executed: the dialog shows by itself after the delay if the worker is
 * not done by then, or at once with {@link #startTheWait()}, which returns when the worker is done.
 * A worker done before the dialog shows never shows it.
 */
public class SwingWorkerCompletionWaiter implements PropertyChangeListener {
	private static final Logger logger = Logger.getLogger(SwingWorkerCompletionWaiter.class);
	/** Delay before the dialog shows, when none is given: quick jobs don't show it */
	private static final int DEFAULT_DELAY = 500;

	private final SwingWorker<?, ?> worker;
	private final String message;
	private final Timer timer;
	private boolean cancelable = true;
	private JDialog dialog;

	public SwingWorkerCompletionWaiter(SwingWorker<?, ?> worker, String message) {
		this(worker, message, DEFAULT_DELAY);
	}

	/**
	 * @param delay the time (ms) after which the dialog shows if the worker is not done
	 */
	public SwingWorkerCompletionWaiter(SwingWorker<?, ?> worker, String message, int delay) {
		this.worker = worker;
		this.message = message;
		worker.addPropertyChangeListener(this);
		timer = new Timer(delay, e -> startTheWait());
		timer.setRepeats(false);
		timer.start();
	}

	/** @param cancelable true (the default) if the user may cancel the worker from the dialog */
	public void setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
	}

	/** Shows the modal dialog now, unless the worker is done; returns when the worker is done */
	public void startTheWait() {
		timer.stop();
		if (worker.isDone() || dialog != null) return;
		dialog = createDialog();
		logger.debug("Waiting for: " + message);
		dialog.setVisible(true); // modal: returns once closed by propertyChange
	}

	/** Closes the dialog once the worker is done */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if ("state".equals(evt.getPropertyName()) && SwingWorker.StateValue.DONE == evt.getNewValue()) {
			timer.stop();
			worker.removePropertyChangeListener(this);
			if (dialog != null) dialog.dispose();
		}
	}

	private JDialog createDialog() {
		Window owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
		JDialog d = new JDialog(owner, message, JDialog.ModalityType.APPLICATION_MODAL);
		d.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		JPanel content = new JPanel(new BorderLayout(10, 10));
		content.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
		content.add(new JLabel(message), BorderLayout.PAGE_START);
		JProgressBar bar = new JProgressBar();
		bar.setIndeterminate(true);
		content.add(bar, BorderLayout.CENTER);
		if (cancelable) {
			JButton cancel = new JButton(UIManager.getString("OptionPane.cancelButtonText"));
			cancel.addActionListener(e -> worker.cancel(true));
			content.add(cancel, BorderLayout.PAGE_END);
			d.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					worker.cancel(true);
				}
			});
		}
		d.setContentPane(content);
		d.pack();
		d.setLocationRelativeTo(owner);
		return d;
	}
}
