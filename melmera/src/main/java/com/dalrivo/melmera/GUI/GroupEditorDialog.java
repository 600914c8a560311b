/*
 * Runs a modal dialog that renames an archive entry standing for a group. showDialog stores the
 * entry and builds the dialog with createDialog. It then blocks in setVisible(true) until a button
 * or the window close hides the dialog. The handlers set returnValue, and OK writes the non-blank
 * text to the entry with setFileName before closing. Callers read the returned code and
 * getSelectedGroup, which is null after the Cancel button.
 */
package com.dalrivo.melmera.GUI;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.swing.ResizableDialog;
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
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

/**
 * This class is strictly for creating a GUI editing session for the group-name.
 */
public class GroupEditorDialog {

  /**
   * Set only while showDialog runs; both button handlers do nothing while it is null.
   */
  JDialog dialog;

  /**
   * Result reported by showDialog, one of the three constants below; the window listener and the
   * button handlers write it while the dialog is shown.
   */
  int returnValue;
  
  public static final int ERROR_OPTION =-1;
  public static final int CANCEL_OPTION=0;
  public static final int OK_OPTION=1;

  private clArchiveEntry group=null;
  protected JTextField txtNewGroup;
 

  /**
   * Display a modal dialog for "Edit group".
   * 
   * @param parent
   * @param group The archive-entry which represents a group
   * @return
   * @throws HeadlessException
   */
  public int showDialog(Component parent,clArchiveEntry group) throws HeadlessException {
	
	// With no group there is nothing to edit, so a warning is shown and ERROR_OPTION is returned
	// without opening the dialog.
	if (group==null) {
		JOptionPane.showMessageDialog(null,MyApp.getInstance().getLabel("NoGroupProvided"),MyApp.getInstance().getLabel("title"),JOptionPane.WARNING_MESSAGE);
		return ERROR_OPTION;
	}
	
	//Store group
	this.group=group;
	
	//some constraints, enforce:
	if (MyApp.getInstance().getArchive() == null) throw new IllegalArgumentException(MyApp.getInstance().getLabel("errNoArchiveForFindRelEntries"));

	//Create popup
    dialog = createDialog(parent);
    // Closing the window with its frame control counts as cancel, but unlike the Cancel button it
    // leaves group set.
    dialog.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        returnValue = CANCEL_OPTION;
      }
    });
    // Reset just before showing, so ERROR_OPTION is returned if the dialog is hidden without a
    // button or close event setting a result.
    returnValue = ERROR_OPTION;
    // The dialog is modal, so this call blocks until a handler or a window close hides it; the
    // cleanup below runs only after that.
    dialog.setVisible(true);
    dialog.removeAll();
    dialog.dispose();
    // Cleared so that button events arriving after disposal fall into the handlers' null checks.
    dialog = null;
    
    return returnValue;
  }
  

  /**
   * Create dialog to edit the group
   * @param parent
   * @return
   * @throws HeadlessException
   */
  protected JDialog createDialog(Component parent) throws HeadlessException {
	
	JDialog popup;
    Window window = SwingUtilities.windowForComponent(parent);
	
    //Specific title
    if (window instanceof Frame) {
      popup = new ResizableDialog((Frame) window, MyApp.getInstance().getLabel("labRelEntrySelectGroup"), true);
    }
    else {
      // Any owner window that is not a Frame is cast to Dialog here.
      popup = new ResizableDialog((Dialog) window, MyApp.getInstance().getLabel("labRelEntrySelectGroup"), true);
    }
    popup.setModal(true);
    ((ResizableDialog)popup).getResizable().setResizableCorners(136);
    // One left-aligned, growing column; every component added below starts its own row through its
    // newline constraint.
    popup.getContentPane().setLayout(new MigLayout("gapx 5lp, gapy 15lp", "[align left,grow]"));
    

    //Text box editor for group title (filename)
    txtNewGroup=new JTextField();
    // The field starts with the group's current filename, which is the value being edited.
    txtNewGroup.setText(group.getFilename());
    // Minimum width 40, preferred width the full column.
    popup.add(txtNewGroup,"newline,width 40:100%");
    
    //Bottom panel
    ButtonPanel bp=new ButtonPanel();
    JButton btnOk=new JButton(MyApp.getInstance().getLabel("OptionPane.okButtonText"));
    btnOk.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        btnOk_actionPerformed(e);
      }
    });
    JButton btnAnnuler=new JButton(MyApp.getInstance().getLabel("OptionPane.cancelButtonText"));
    btnAnnuler.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        btnAnnuler_actionPerformed(e);
      }
    });
    bp.addButton(btnOk, ButtonPanel.AFFIRMATIVE_BUTTON);
    bp.addButton(btnAnnuler, ButtonPanel.CANCEL_BUTTON);
    popup.add(bp,"newline,gap push"); 

    // pack sizes the dialog to its contents before setLocationRelativeTo places it.
    popup.pack();

    // position popup relative to parent
    popup.setLocationRelativeTo(window);

    return popup;
  }
  

  /**
   * Returns the entry given to showDialog, or null after Cancel or before any call; after OK its
   * filename holds the new label.
   */
  public clArchiveEntry getSelectedGroup() {
		return group;
  }

  /**
   * Cancel also drops the stored group, so getSelectedGroup returns null afterwards.
   */
  protected void btnAnnuler_actionPerformed(ActionEvent e) {
    if (dialog != null) {
      returnValue = CANCEL_OPTION;
      group=null;
      dialog.setVisible(false);
    }
  }

  protected void btnOk_actionPerformed(ActionEvent e) {
    if (dialog == null) return;
    
    String label=txtNewGroup.getText();
    // A blank or whitespace-only label is ignored and the dialog stays open; a non-blank label is
    // saved as typed, surrounding spaces included.
    if ("".equals(label.trim())) return; //do not allow blank title
    
    try {
    	// The rename is applied before the result is set, so a failure leaves returnValue
    	// unchanged and the dialog open.
    	group.setFileName(label);
    } catch (SQLException ex) {
    	JOptionPane.showMessageDialog(null,ex.toString(),MyApp.getInstance().getLabel("title"),JOptionPane.WARNING_MESSAGE);
    	return; //not renamed: the dialog stays open
    } 
    
    returnValue = OK_OPTION;
    dialog.setVisible(false);
  }
}
