/*
 * Shows a modal dialog in which the user picks an existing group of the current archive from a
 * drop-down list or, when creation is allowed, types the name of a new group to create. showDialog
 * builds the dialog through createDialog, blocks while it is visible, then disposes it and returns
 * one of the three option codes. The OK handler fills the group field, which is read afterwards
 * through getSelectedGroup. The list and the text field exclude each other: choosing a list item
 * empties the field, and typing clears the list selection.
 */
package com.dalrivo.melmera.GUI;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.swing.ResizableDialog;
import com.jidesoft.swing.TitledSeparator;
import com.dalrivo.melmera.Compute.MyApp;
import com.dalrivo.melmera.Compute.clArchiveEntry;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.SQLException;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

import net.miginfocom.swing.MigLayout;

public class clGroupChooser {
	JDialog dialog;
	/**
	 * Result code of the current showDialog call, written by the window-closing listener and the
	 * two button handlers while the modal dialog is shown.
	 */
	int returnValue;
	public static final int ERROR_OPTION = -1;
	public static final int CANCEL_OPTION = 0;
	public static final int OK_OPTION = 1;
	/**
	 * Group chosen or created by the OK handler; the Cancel handler sets it back to null.
	 */
	private clArchiveEntry group = null;
    protected JComboBox lstGroups;
    protected JTextField txtNewGroup;
    /**
     * Decides whether createDialog adds the new-group field and whether OK may create a group from
     * its text, so it must be set before showDialog to affect that dialog.
     */
    private boolean allowCreation = true;

	public clGroupChooser() {
		super();
	}

	/**
	 * Throws IllegalArgumentException when no archive is open, because the list is filled from the
	 * archive's groups. Returns OK_OPTION only after OK with a group, CANCEL_OPTION after Cancel
	 * or a window close, and ERROR_OPTION if the dialog is hidden in any other way.
	 */
	public int showDialog(Component parent) throws HeadlessException {
		if(MyApp.getInstance().getArchive() == null) {
			throw new IllegalArgumentException(MyApp.getInstance().getLabel("errNoArchiveForFindRelEntries"));
		}
		
		dialog = createDialog(parent);
		dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				returnValue = CANCEL_OPTION;
			}
		});

		// Preset before showing, so a dialog hidden without going through a handler reports an
		// error instead of a value left from an earlier call.
		returnValue = ERROR_OPTION;

		// The dialog is modal, so this call blocks until a button handler hides it or the window
		// is closed.
		dialog.setVisible(true);

		// Clearing the dialog field afterwards makes late button events do nothing, because both
		// handlers check it for null.
		dialog.removeAll();
		dialog.dispose();
		dialog = null;
		return returnValue;

	}

	protected JDialog createDialog(Component parent) throws HeadlessException {
		Window window = SwingUtilities.windowForComponent(parent);
		// The owner comes from the parent's window: it is used as a Frame when it is one, and
		// otherwise it is cast to a Dialog.
		ResizableDialog popup = window instanceof Frame ? new ResizableDialog(
				(Frame) window, MyApp.getInstance().getLabel("labRelEntrySelectGroup"), true)
				: new ResizableDialog((Dialog) window, MyApp.getInstance().getLabel("labRelEntrySelectGroup"), true);
		popup.setModal(true);
		// left and right edges only
		popup.getResizable().setResizableCorners(136);

		popup.getContentPane().setLayout(new MigLayout("gapx 5lp, gapy 15lp",
				"[align left,grow]"));

		lstGroups = new JComboBox<clArchiveEntry>(MyApp.getInstance().getArchive()
                .getAllGroups().toArray(new clArchiveEntry[0])); 
		// Picking a list item empties the new-group field, so the OK handler then uses the list
		// choice.
		final ActionListener ddlistener = new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				if (txtNewGroup != null) {
					txtNewGroup.setText(null);
				}
			}
		};
		CaretListener listener = new CaretListener(){
			@Override
			public void caretUpdate(CaretEvent e) {
				if (txtNewGroup.getDocument().getLength() == 0) {
					return; // no new group named, as when a group picked in the list clears the field
				}
				// The list listener is detached while the selection is cleared, so this
				// programmatic change does not fire it and wipe the text being typed.
				lstGroups.removeActionListener(ddlistener);
				lstGroups.setSelectedItem(null);
				lstGroups.addActionListener(ddlistener);
			}
			
		};
	    lstGroups = new JComboBox<clArchiveEntry>(MyApp.getInstance().getArchive().getAllGroups().toArray(new clArchiveEntry[0])); 
	    lstGroups.addActionListener(ddlistener);
	    popup.add(lstGroups, "width 40:100%");
	    // Without creation the dialog holds only the list, and no text field is built here.
	    if(allowCreation) {
		    popup.getContentPane().add(new TitledSeparator(MyApp.getInstance().getLabel("labRelEntryCreateGroup"),SwingConstants.CENTER),"newline, width 100%");
		    txtNewGroup = new JTextField();
		    txtNewGroup.addCaretListener(listener);
		    popup.add(txtNewGroup, "newline,width 40:100%");
	    }
	    ButtonPanel bp = new ButtonPanel();
	    final JButton btnOk = new JButton(MyApp.getInstance().getLabel("OptionPane.okButtonText"));
	    btnOk.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				btnOk_actionPerformed(e);
			}
	    });
	    final JButton btnAnnuler = new JButton(MyApp.getInstance().getLabel("OptionPane.cancelButtonText"));
	    btnAnnuler.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				btnAnnuler_actionPerformed(e);
			}
	    });
	    bp.addButton(btnOk,"AFFIRMATIVE");
	    bp.addButton(btnAnnuler,"CANCEL");
	    popup.add(bp, "newline,gap push");
	    
		popup.pack();
		popup.setLocationRelativeTo(window);
		return popup;
	}

	public clArchiveEntry getSelectedGroup() {
		return group;
	}

	protected void btnAnnuler_actionPerformed(ActionEvent e) {
		if (dialog != null) {
			this.returnValue = CANCEL_OPTION;
			group = null;
			dialog.setVisible(false);
		}
	}
	/**
	 * Uses the list selection first. Only when nothing is selected and creation is allowed does it
	 * create a group named from the text field. If creation throws, a warning is shown; then, as
	 * with an empty choice, the handler returns with the dialog still open so the user can try
	 * again.
	 */
	protected void btnOk_actionPerformed(ActionEvent e) {
		if (dialog != null) {
			group = (clArchiveEntry) lstGroups.getSelectedItem();
			if(group == null && allowCreation) {
				//new Group
				try {
					group = clArchiveEntry.createGroupEntry(txtNewGroup.getText());
				} catch (SQLException ex) {
					JOptionPane.showMessageDialog(null, ex.toString(), MyApp.getInstance().getLabel("title"), JOptionPane.WARNING_MESSAGE);
				}
			}
			if(group == null) {
				return;
			}
			this.returnValue = OK_OPTION;
			dialog.setVisible(false);
		}

	}
	
	public void setAllowCreation(boolean allowCreation) {
		this.allowCreation = allowCreation;
	}
}
