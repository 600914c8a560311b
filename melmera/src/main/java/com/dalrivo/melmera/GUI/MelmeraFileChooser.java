/*
 * A JFileChooser that hides the look and feel's own approve and cancel buttons and puts its own
 * bottom panel, with a player box and select and cancel buttons, into the dialog that createDialog
 * builds. A combo box of known folders sits on the chooser's border; its list lives in the MyApp
 * singleton, picking an entry moves the chooser there, and each approved selection records its
 * folder. Each constructor runs initComponent after the superclass constructor, so the
 * "samples.dir" preference sets the start directory even when one is passed in. Closing the dialog
 * stops the player box.
 */
package com.dalrivo.melmera.GUI;

import com.jidesoft.dialog.ButtonPanel;
import com.dalrivo.swing.ZTopContainerBorder;
import com.dalrivo.melmera.Compute.MyApp;
import com.dalrivo.melmera.Compute.analyzers.FileAnalyserProvider;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Locale;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.filechooser.FileSystemView;
import javax.swing.plaf.basic.BasicFileChooserUI;

import net.miginfocom.swing.MigLayout;

public class MelmeraFileChooser extends JFileChooser {

    protected JComboBox lstKnownFolders;
    protected DefaultPlayerBox playerBox;
    protected JPanel panel;

    public MelmeraFileChooser() {
        initComponent();
    }

    public MelmeraFileChooser(String currentDirectoryPath) {
        super(currentDirectoryPath);
        initComponent();
    }

    public MelmeraFileChooser(File currentDirectory) {
        super(currentDirectory);
        initComponent();
    }

    public MelmeraFileChooser(FileSystemView fsv) {
        super(fsv);
        initComponent();
    }

    public MelmeraFileChooser(File currentDirectory, FileSystemView fsv) {
        super(currentDirectory, fsv);
        initComponent();
    }

    public MelmeraFileChooser(String currentDirectoryPath, FileSystemView fsv) {
        super(currentDirectoryPath, fsv);
        initComponent();
    }

    /**
     * Hides the standard control buttons (a custom control panel replaces
     * them) and adds the known folders list and the player box.
     */
    protected void initComponent() {
        // The buttons must stay hidden because initControlPanel supplies the replacements; the
        // override below rejects any later attempt to show them.
        super.setControlButtonsAreShown(false);

        lstKnownFolders = new JComboBox(new KnownFilesModel());
        lstKnownFolders.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                File f = (File) lstKnownFolders.getSelectedItem();
                // In directory mode the known folder itself becomes the selection, shown inside
                // its parent; otherwise the chooser opens inside it and the selection is cleared.
                if (getFileSelectionMode() == JFileChooser.DIRECTORIES_ONLY) {
                    setCurrentDirectory(f.getParentFile());
                    setSelectedFile(f);
                } else {
                    setCurrentDirectory(f);
                    setSelectedFile(null);
                }
            }
        });

        ZTopContainerBorder border = new ZTopContainerBorder(lstKnownFolders);
        border.installe(this);

        setCurrentDirectory(MyApp.getInstance().getApplicationFile(MyApp.getInstance().getPreference("samples.dir", "")));

        playerBox = new FileChooserPlayerBox(this);
        // The player box is shown only when the analysers report supported files as playable; the
        // panel's "hidemode 3" then gives a hidden box no space.
        playerBox.setVisible(FileAnalyserProvider.getInstance().areSupportedFilesPlayable());

        // The panel is built here but added to the window only in createDialog.
        panel = initControlPanel();
    }

    @Override
    public void approveSelection() {
        // The folder is recorded before super.approveSelection, which fires the approve event and
        // ends the dialog.
        addCurrentFolderAsKnownFolder();
        super.approveSelection();
    }

    //**************************************************************************
    // Known Folder management
    //**************************************************************************
    @Override
    public void setControlButtonsAreShown(boolean b) {
        if (b) {
            throw new IllegalArgumentException("Control buttons must stay hidden");
        }
        super.setControlButtonsAreShown(b);
    }

    public void addCurrentFolderAsKnownFolder() {

        // An approve with nothing selected records nothing.
        if (getSelectedFile() == null)
            return;
        
        // A selected directory is recorded as is; for a selected file the folder being shown is
        // recorded, so picking a.wav while viewing /x records /x.
        File fld = (getSelectedFile().isDirectory() ? getSelectedFile() : getCurrentDirectory());
        ((KnownFilesModel)lstKnownFolders.getModel()).addElement(fld);
    }

    @Override
    public Locale getLocale() {
        return MyApp.getInstance().getLocale();
    }

    /**
     * The list itself is not held here: size and elements are read from the MyApp known-folders
     * list on every call, and only the current selection is local.
     */
    private class KnownFilesModel extends AbstractListModel implements ComboBoxModel {

        File currentselection = null;

        public KnownFilesModel() {
            super();
        }

        @Override
        public void setSelectedItem(Object anItem) {
            currentselection = (File) anItem;
        }

        @Override
        public Object getSelectedItem() {
            return currentselection;
        }

        @Override
        public int getSize() {
            return MyApp.getInstance().getKnownFolders().size();
        }

        @Override
        public Object getElementAt(int index) {
            return MyApp.getInstance().getKnownFolders().get(index);
        }

        public void addElement(File fld) {
            MyApp.getInstance().addFolderAsKnownFolder(fld);
            // Reports one new row at index 0, whatever position addFolderAsKnownFolder gave the
            // folder.
            fireIntervalAdded(this, 0, 0);
        }
    }

    public JComponent getPlayerBox() {
        return playerBox;
    }

    @Override
    protected JDialog createDialog(Component parent) throws HeadlessException {

        JDialog dialog = super.createDialog(parent);

        dialog.addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosed(WindowEvent e) {
                // Stops playback so that sound does not go on after the dialog is gone.
                playerBox.stop();
            }
        });

        // The custom panel goes at the bottom, then pack resizes for it; centring comes after pack
        // so it uses the final size.
        dialog.getContentPane().add(panel, BorderLayout.PAGE_END);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);//center it into its parent
        return dialog;
    }

    //--------------------------------------------------------------------------
    // Custom ControlPanel
    //--------------------------------------------------------------------------
    protected JPanel initControlPanel() {

        ButtonPanel bp = new ButtonPanel();
        JButton btnSearch = new JButton(MyApp.getInstance().getLabel("btnFileChooserRelEntrySelect"));

        btnSearch.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // through the look and feel's approve action: a typed file name is taken as the selection too
                ((BasicFileChooserUI) getUI()).getApproveSelectionAction().actionPerformed(e);
            }
        });

        JButton btnAnnuler = new JButton(MyApp.getInstance().getLabel("OptionPane.cancelButtonText"));

        btnAnnuler.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                cancelSelection();
            }
        });

        bp.addButton(btnSearch, "AFFIRMATIVE");
        bp.addButton(btnAnnuler, "CANCEL");

        // In "[grow]" the single column takes the width, and "gap push" moves the button panel to
        // the right-hand end.
        JPanel panel = new JPanel(new MigLayout("hidemode 3", "[grow]"));
        panel.add(getPlayerBox());

        panel.add(bp, "gap push");
        return panel;
    }
}
