/*
 * Shows a modal, resizable dialog in which the user picks one parent tag from a clTagComboBox, and
 * returns OK_OPTION, CANCEL_OPTION or ERROR_OPTION. showDialog builds the dialog, sets the result
 * to ERROR_OPTION, and blocks until the dialog is hidden; the OK and Cancel buttons or closing the
 * window set the result. After a return of OK_OPTION, getSelectedGroup gives the chosen tag.
 */
package com.dalrivo.melmera.GUI;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.swing.ResizableDialog;
import com.dalrivo.melmera.Compute.MyApp;
import com.dalrivo.melmera.Compute.clTag;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

/**
 * 
 * Cree une dialog JDialog demandant d'effectuer une selection unique
 * permettant à l'utilsateur de choisir un groupe
 * 
 *
 */
public class clTagColumnChooser {

	JDialog	dialog;
	int		returnValue;
	/**
	 * Return value if an error occured.
	 */
	public static final int	ERROR_OPTION	= -1;
	/**
	 * Return value if cancel is chosen.
	 */
	public static final int	CANCEL_OPTION	= 0;
	/**
	 * Return value if approve (yes, ok) is chosen.
	 */
	public static final int	OK_OPTION		= 1;
	private clTag tag = null ;
	protected clTagComboBox	lstTags ;
	
	/**
	 * Shows the modal dialog.
	 * @param parent
	 * @return OK_OPTION, CANCEL_OPTION or ERROR_OPTION
	 */
	public int showDialog(Component parent) throws HeadlessException{
		// An open archive is required, since the combo box loads its tags from it.
		if (MyApp.getInstance().getArchive() == null) throw new IllegalArgumentException(MyApp.getInstance().getLabel("errNoArchiveForFindRelEntries"));
		dialog = createDialog(parent) ;
		// Closing the window with the title-bar button counts as a cancel.
		dialog.addWindowListener(new WindowAdapter(){
			public void windowClosing(WindowEvent e){
				returnValue = CANCEL_OPTION ;
			}
		});
		// ERROR_OPTION is returned only if the dialog is hidden without going through a button or
		// the close event.
		returnValue=ERROR_OPTION ;
		// The dialog is modal, so this call returns only after the dialog is hidden.
		dialog.setVisible(true) ;
		dialog.removeAll() ;
		dialog.dispose() ;
		dialog=null ;
		return(returnValue) ;
	}

	protected JDialog createDialog(Component parent) throws HeadlessException {
		Window window = SwingUtilities.windowForComponent(parent);
		ResizableDialog popup ;
		if (window instanceof Frame) popup = new ResizableDialog((Frame)window, MyApp.getInstance().getLabel("labRelEntrySelectGroup"), true) ;
		else popup = new ResizableDialog((Dialog)window,MyApp.getInstance().getLabel("labRelEntrySelectGroup"), true) ;
		popup.setModal(true) ;
		popup.getResizable().setResizableCorners(136) ;
	    popup.getContentPane().setLayout(new MigLayout("gapx 5lp, gapy 15lp","[align left,grow]"));
	    // Liste des groupes
	    lstTags = new clTagComboBox(clTagComboBox.ONLY_PARENTS); 
		popup.add(lstTags, "width 40:100%");
		ButtonPanel bp = new ButtonPanel(); 
		JButton btnOk = new JButton(MyApp.getInstance().getLabel("OptionPane.okButtonText")) ;
		btnOk.addActionListener(new ActionListener(){
			 public void actionPerformed(ActionEvent e){ btnOk_actionPerformed(e); } 
		}) ;
		JButton btnAnnuler = new JButton(MyApp.getInstance().getLabel("OptionPane.cancelButtonText")) ;
		btnAnnuler.addActionListener(new ActionListener(){
			 public void actionPerformed(ActionEvent e){ btnAnnuler_actionPerformed(e); } 
		}) ;
		bp.addButton(btnOk,ButtonPanel.AFFIRMATIVE_BUTTON) ; 
		bp.addButton(btnAnnuler,ButtonPanel.CANCEL_BUTTON) ;
		popup.add(bp,"newline,gap push");
		popup.pack() ;
		popup.setLocationRelativeTo(window);
		return(popup) ;
	}

	/**
	 * gets the tag which was selected.
	 * @return clTag or null if canceled
	 */
	public clTag getSelectedGroup() {
		return (tag);
	}

	/**
	 * actionPerformed when buttons are clicked
	 * @param e
	 */
	protected void btnAnnuler_actionPerformed(ActionEvent e) {
		if(dialog!=null) {
			returnValue=CANCEL_OPTION ;
			// Cancel clears the choice, so getSelectedGroup returns null.
			tag=null ;
			dialog.setVisible(false) ;
		}
	}

	protected void btnOk_actionPerformed(ActionEvent e) {
		if(dialog!=null) {
			tag = (clTag)lstTags.getSelectedItem() ;
			// OK with the empty first entry selected does nothing and leaves the dialog open.
			if(tag==null) return ;
			returnValue=OK_OPTION ;
			dialog.setVisible(false) ;
		}
	}

}
