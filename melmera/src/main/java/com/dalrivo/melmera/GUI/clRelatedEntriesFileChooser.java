package com.dalrivo.melmera.GUI;

import com.jidesoft.swing.TitledSeparator;
import com.dalrivo.swing.clComboBox;
import com.dalrivo.swing.clComboBoxModel;
import com.dalrivo.melmera.Compute.MyApp;
import com.dalrivo.melmera.Compute.Relation;
import com.dalrivo.melmera.Compute.clArchive;
import com.dalrivo.melmera.Compute.clArchiveEntry;
import com.dalrivo.melmera.Compute.clEntryEntry;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.accessibility.AccessibleContext;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JRootPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;

import net.miginfocom.swing.MigLayout;

/**
 * A file chooser dialog for Melmera. It adds the possibility to chose the relation type for the relations to files which are
 * going to be created
 */

public class clRelatedEntriesFileChooser extends MelmeraFileChooser {
    /**
     * True if the group selection button and combo box can be displayed
     */
    private boolean allowGroupSelection = true;
    /**
     * True if the relation type combo box can be displayed and used
     */
    private boolean allowRelationTypeSelection = true;
    /**
     * True if one can choose to select any entry
     */
    private boolean allowAnyEntrySelection = false;
    /**
     * True if one can choose to select no entry
     */
    private boolean allowNullEntrySelection = false;
    /**
     * True if one can choose the null relation type ("all in list")
     */
    private boolean allowNullRelationTypeSelection = false;
    /**
     * True if the group relation type can be chosen when a group is selected
     */
    private boolean allowGroupRelationTypeSelection = false;
    /**
     * A file selector radio button
     */
    protected JRadioButton rdbFile;
    /**
     * The label for the file selector
     */
    protected JLabel labSelectFile;
    /**
     * A group selector radio button
     */
    protected JRadioButton rdbGroup;
    /**
     * The label for the group selector
     */
    protected JLabel labSelectGroup;
    /**
     * The group list (contains the full list of all the groups in the archive)
     */
    protected JComboBox lstGroups;
    /**
     * A no entry selector radio button
     */
    protected JRadioButton rdbNone;
    /**
     * The label for the no entry selector radio button
     */
    protected JLabel labSelectNone;
    /**
     * An any entry selector radio button
     */
    protected JRadioButton rdbAny;
    /**
     * The label for the any entry selector radio button
     */
    protected JLabel labSelectAny;
    /**
     * The options separator
     */
    protected JComponent labOptions;
    /**
     * The relation type choice label
     */
    protected JLabel labRelationType;
    /**
     * The relation type combo box
     */
    protected JComboBox lstType;
    /**
     * The relation type currently selected in the combo box
     */
    protected Relation.Type currentType = Relation.Type.R;
    /**
     * The relation type used by default when creating relations
     */
    private Relation.Type defaultRelationType = Relation.Type.R;
    /**
     * A map of the labels of the different types plus a null parent label
     */
    private Map<Relation.Type, JLabel> typeLabels;

    /**
     * Initializes the GUI components of the dialog
     */
    protected void initComponent() {
        super.initComponent();
        FileFilter filter = new FileFilter() {
            public boolean accept(File f) {
                /*
                 * If we cannot find it in the database,
                 * the .zpl file cannot be related
                 */
                clArchive archive = MyApp.getInstance().getArchive();
                // Directories are always accepted so that the user can navigate. Files are listed
                // only if an archive is open and the file has an entry in the database. This costs
                // one lookup per listed file.
                return f.isDirectory() || (((archive != null) &&
                        (clArchiveEntry.readFromDbLimited(f) != null)));
            }

            public String getDescription() {
                return MyApp.getInstance().getLabel("labAddOptionAudioAllKnownFiles");
            }

        };
        // The accept-all filter is kept, so unknown files can still be picked;
        // getSelectedRelations drops them.
        setAcceptAllFileFilterUsed(true);
        setFileFilter(filter);
        setMultiSelectionEnabled(true); // We favor selecting several files
        // The property name is the same as JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.
        addPropertyChangeListener("SelectedFileChangedProperty",
                new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent e) {    // If a file is selected after working with a group
                        rdbFile.setSelected(true);                                // interpret that as a file selection by the user
                    }                                                                // FIXME: it is not a real file selection by the user...
                });
        // The button group makes the file, group, none and any choices mutually exclusive.
        ButtonGroup bg = new ButtonGroup();
        ActionListener choiceListener = createChoiceListener();
        rdbFile = new JRadioButton();
        // The file choice is selected by default.
        rdbFile.setSelected(true);
        rdbFile.addActionListener(choiceListener);
        bg.add(rdbFile);
        labSelectFile = new JLabel(MyApp.getInstance().getLabel("labRelEntrySelectFile"));
        labSelectFile.setLabelFor(rdbFile);
        rdbGroup = new JRadioButton();
        rdbGroup.addActionListener(choiceListener);
        bg.add(rdbGroup);
        labSelectGroup = new JLabel(MyApp.getInstance().getLabel("labRelEntrySelectGroup"));
        labSelectGroup.setLabelFor(rdbGroup);
        lstGroups = new JComboBox<clArchiveEntry>();
        ActionListener ddlistener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // A null selection is ignored, so clearing the group list does not switch the
                // mode.
                if (lstGroups.getSelectedItem() != null) {
                    // The file is cleared before the group radio is selected. Clearing it fires
                    // the listener that selects the file radio, so this order leaves the group
                    // radio selected.
                    clRelatedEntriesFileChooser.this.setSelectedFile(null);
                    if (!rdbGroup.isSelected()) {
                        rdbGroup.setSelected(true);
                        // setSelected does not fire action events, so the choice listener is
                        // called by hand to rebuild the type list.
                        choiceListener.actionPerformed(e);
                    }
                }
            }
        };
        lstGroups.addActionListener(ddlistener);

        rdbNone = new JRadioButton();
        rdbNone.addActionListener(choiceListener);
        bg.add(rdbNone);
        labSelectNone = new JLabel(MyApp.getInstance().getLabel("labRelEntrySelectNone"));
        labSelectNone.setLabelFor(rdbNone);
        rdbAny = new JRadioButton();
        rdbAny.addActionListener(choiceListener);
        bg.add(rdbAny);
        labSelectAny = new JLabel(MyApp.getInstance().getLabel("labRelEntrySelectAny"));
        labSelectAny.setLabelFor(rdbAny);
        labOptions = new TitledSeparator(MyApp.getInstance().getLabel("labRelEntrySelectOptions"), SwingConstants.CENTER);
        labRelationType = new JLabel(MyApp.getInstance().getLabel("labRelationType"));
        // Insertion order is the order shown in the combo box: null, G, R, D, d.
        typeLabels = new LinkedHashMap<Relation.Type, JLabel>();
        lstType = new clComboBox();
        // Must run after rdbGroup, typeLabels and lstType exist, since initTypeList reads all
        // three.
        initTypeList();
        lstType.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // This may be null when the "all in list" entry is chosen.
                currentType = (Relation.Type) lstType.getSelectedItem();
            }
        });
    }

    private ActionListener createChoiceListener() {
        return new ActionListener() {
            // One instance is shared by all four radios and remembers whether the group mode was
            // active at its last call.
            private boolean isGroup = false;

            public void actionPerformed(ActionEvent e) {
                // The list only needs rebuilding when G can appear in it, which requires all three
                // flags.
                if (!allowRelationTypeSelection || !allowGroupRelationTypeSelection || !allowGroupSelection) {
                    return;
                }
                boolean previousIsGroup = isGroup;
                isGroup = rdbGroup.isSelected();
                // The list is rebuilt only when entering or leaving the group mode, so the chosen
                // type is kept otherwise.
                if (previousIsGroup != isGroup)
                    initTypeList();
            }
        };
    }

    /**
     * Rebuilds the relation type combo box list
     */
    private void initTypeList() throws IllegalArgumentException {
        // The selection is read before the model is replaced, because replacing it loses the
        // selection.
        Relation.Type previousType = (Relation.Type) lstType.getSelectedItem();
        boolean isGroup = rdbGroup.isSelected();
        typeLabels.clear();
        if (allowNullRelationTypeSelection)
            typeLabels.put(null, new JLabel(MyApp.getInstance().getLabel("labRelationAllInList")));
        // G is only offered while the group radio is selected and all the group-related flags are
        // set.
        if (allowGroupRelationTypeSelection && allowGroupSelection && rdbGroup.isSelected())
            typeLabels.put(Relation.Type.G, new JLabel(MyApp.getInstance().getLabel("labRelationg")));
        typeLabels.put(Relation.Type.R, new JLabel(MyApp.getInstance().getLabel("labRelationR")));
        typeLabels.put(Relation.Type.D, new JLabel(MyApp.getInstance().getLabel("labRelationD")));
        typeLabels.put(Relation.Type.d, new JLabel(MyApp.getInstance().getLabel("labRelationd")));
        lstType.setModel(new clComboBoxModel(typeLabels));
        Relation.Type toSelect = null;
        // In group mode G is preferred. Otherwise the previous type is kept if it is still
        // offered, which includes null through containsKey. If it is not, the default type is
        // used.
        if (isGroup)
            toSelect = Relation.Type.G;
        else if (typeLabels.containsKey(previousType))
            toSelect = previousType;
        else toSelect = defaultRelationType;
        lstType.setSelectedItem(toSelect);
    }

    /**
     * Pops up the file chooser dialog. An archive must be open.
     *
     * @param parent            The parent component for the dialog, can be null
     * @param approveButtonText the text of the approve button
     * @return the return state of the file chooser
     * @throws HeadlessException        if GraphicsEnvironment.isHeadless() returns true.
     * @throws IllegalArgumentException if no archive is open
     */
    public int showDialog(Component parent, String approveButtonText) throws HeadlessException {
        // Filtering and relation building both need an open archive.
        if (MyApp.getInstance().getArchive() == null)
            throw new IllegalArgumentException(MyApp.getInstance().getLabel("errNoArchiveForFindRelEntries"));
        // This selects G again in case a group was still selected from a previous use.
        if (rdbGroup.isSelected() && allowGroupRelationTypeSelection)
            lstType.setSelectedItem(Relation.Type.G);
        return super.showDialog(parent, approveButtonText);
    }

    /**
     * Creates and returns a new <code>JDialog</code> wrapping <code>this</code> centered on the <code>parent</code>
     * in the <code>parent</code>'s frame. This is typically called by the UI delegate. This method modifies the dialog by adding
     * the entry type selection subcomponents
     *
     * @param parent the component to place this component on
     * @return the new dialog containing this component
     * @throws HeadlessException if GraphicsEnvironment.isHeadless() returns true.
     */
    protected JDialog createDialog(Component parent) throws HeadlessException {
        String title = getUI().getDialogTitle(this);
        putClientProperty(AccessibleContext.ACCESSIBLE_DESCRIPTION_PROPERTY,
                title);
        // A Frame ancestor becomes a Frame owner; anything else is cast to Dialog. A null parent
        // gives a dialog with no owner. The dialog is modal.
        Window window = SwingUtilities.getWindowAncestor(parent);
        final JDialog dialog;
        if (window instanceof Frame) {
            dialog = new JDialog((Frame) window, title, true);
        }
        else {
            dialog = new JDialog((Dialog) window, title, true);
        }
        dialog.setComponentOrientation(this.getComponentOrientation());
        //Now modify the dialog
        if (JDialog.isDefaultLookAndFeelDecorated()) {
            boolean supportsWindowDecorations =
                    UIManager.getLookAndFeel().getSupportsWindowDecorations();
            if (supportsWindowDecorations) {
                dialog.getRootPane().setWindowDecorationStyle(JRootPane.FILE_CHOOSER_DIALOG);
            }
        }
        // The visibility of every optional row is recomputed each time a dialog is built, so
        // setter changes take effect on the next showDialog.
        if (allowNullEntrySelection) {
            rdbNone.setVisible(true);
            labSelectNone.setVisible(true);
        }
        else {
            rdbNone.setVisible(false);
            labSelectNone.setVisible(false);
        }
        if (allowAnyEntrySelection) {
            rdbAny.setVisible(true);
            labSelectAny.setVisible(true);
        }
        else {
            rdbAny.setVisible(false);
            labSelectAny.setVisible(false);
        }
        if (allowGroupSelection && MyApp.getInstance().doGroups()) {
            // The group list is reloaded from the archive each time.
            lstGroups.setModel(new DefaultComboBoxModel(MyApp.getInstance().getArchive().
                    getAllGroups().toArray(new clArchiveEntry[]{})));
            rdbGroup.setVisible(true);
            // No group is preselected; the group-list listener ignores the null selection.
            lstGroups.setSelectedItem(null);
            labSelectGroup.setVisible(true);
            lstGroups.setVisible(true);
        }
        else {
            rdbGroup.setVisible(false);
            labSelectGroup.setVisible(false);
            lstGroups.setVisible(false);
        }
        // When file selection is the only possible choice, its radio and label are hidden.
        if (!allowNullEntrySelection && !allowAnyEntrySelection && !(allowGroupSelection && MyApp.getInstance().doGroups())) {
            rdbFile.setVisible(false);
            labSelectFile.setVisible(false);
        }
        else {
            rdbFile.setVisible(true);
            labSelectFile.setVisible(true);
        }
        if (allowRelationTypeSelection) {
            labOptions.setVisible(true);
            labRelationType.setVisible(true);
            lstType.setVisible(true);
            // The default type is selected again each time a dialog is built, replacing any
            // earlier choice.
            lstType.setSelectedItem(defaultRelationType);
        }
        else {
            labOptions.setVisible(false);
            labRelationType.setVisible(false);
            lstType.setVisible(false);
        }
        Container content = dialog.getContentPane();
        // hidemode 3 makes hidden components take no space, so disabled options leave no empty
        // rows.
        content.setLayout(new MigLayout("hidemode 3", "[align label,min, shrink]0[grow,fill]", "[][grow,fill][][][][][][][fill]"));
        //Add a new file selector
        content.add(rdbFile, "gapafter 5px");
        content.add(labSelectFile);
        // The chooser itself sits in the growing second column under the file radio.
        content.add(this, "newline,skip,grow");
        //Add the new group selector
        content.add(rdbGroup, "gapafter 5px, newline");
        content.add(labSelectGroup);
        lstGroups.setSelectedItem(null);
        content.add(lstGroups, "skip, width 40:100:100%,newline");
        //Add a new none selector
        content.add(rdbNone, "gapafter 5px, newline");
        content.add(labSelectNone);
        //Add the new any selector
        content.add(rdbAny, "gapafter 5px, newline");
        content.add(labSelectAny);
        //Add the new options separator
        content.add(labOptions, "span 2, width 100%,wrap 5px, newline 15px");
        // Add new option to choose the relation type of the relations to be created
        content.add(labRelationType, "span 2, split 2");
        // Group mode with the group type allowed opens on G; otherwise the default type is used.
        lstType.setSelectedItem(rdbGroup.isSelected() && allowGroupRelationTypeSelection ? Relation.Type.G : defaultRelationType);
        content.add(lstType, "width 40:100:200");
        content.add(panel, "span 2, grow, newline 30px");
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        return dialog;
    }

    /**
     * Returns the files selected in the file chooser.
     *
     * @return the selected files
     */
    public File[] getSelectedFiles() {
        return super.getSelectedFiles();
    }

    /**
     * Returns the file selected in the file chooser.
     *
     * @return the selected file
     */
    public File getSelectedFile() {
        return super.getSelectedFile();
    }

    /**
     * Return the selected relations. These are either the archive entries of the selected files (files which are not found in
     * the database are ignored), the selected group, no entry, or any entry ({@link clArchiveEntry#DUMMY_ENTRY}), all with the
     * chosen relation type.
     *
     * @return a Set containing the selected relations
     */
    public Set<clEntryEntry> getSelectedRelations() {
        Set<clEntryEntry> entries = new HashSet<clEntryEntry>();
        // The type can be null when "all in list" is allowed and selected.
        Relation.Type type = allowRelationTypeSelection ? (Relation.Type) lstType.getSelectedItem() : defaultRelationType;
        if (rdbGroup.isSelected()) {
            if (lstGroups.getSelectedItem() != null) // no group chosen, no relation
                entries.add(new clEntryEntry((List) null, (clArchiveEntry) lstGroups.getSelectedItem(), type, 1, null));
        }
        else if (rdbFile.isSelected()) {
            // Directories and files without a database entry produce no relation, so the set can
            // be empty.
            for (File file : super.getSelectedFiles())
                if (!file.isDirectory()) {
                    clArchiveEntry entry = clArchiveEntry.readFromDbLimited(file);
                    if (entry != null)
                        entries.add(new clEntryEntry((List) null, entry, type, 1, null));
                }
        }
        else if (rdbNone.isSelected())
            entries.add(new clEntryEntry((List) null, null, type, 1, null));
        else if (rdbAny.isSelected())
            entries.add(new clEntryEntry((List) null, clArchiveEntry.DUMMY_ENTRY, type, 1, null));
        return entries;
    }

    /**
     * Determines whether or not group selection is allowed. If it is applicable, a group combo box gets displayed with the
     * radio button for the group selection. This is a dialog-wide switch.
     *
     * @param allowGroupSelection the allowGroupSelection to set
     */
    public void setAllowGroupSelection(boolean allowGroupSelection) {
        this.allowGroupSelection = allowGroupSelection;
    }

    /**
     * Determines whether or not relation types can be selected. If this is set to false, {@link #getSelectedRelations()}
     * uses the default relation type.
     *
     * @param allowRelationTypeSelection the allowRelationTypeSelection to set
     */
    public void setAllowRelationTypeSelection(boolean allowRelationTypeSelection) {
        this.allowRelationTypeSelection = allowRelationTypeSelection;
    }

    /**
     * Determines the default relation type. If {@link #setAllowRelationTypeSelection(boolean)} is set to false, this type is
     * used as the relation's type.
     *
     * @param defaultRelationType the defaultRelationType to set
     * @throws IllegalArgumentException if {@link #allowNullRelationTypeSelection} is false and defaultRelationType is null
     */
    public void setDefaultRelationType(Relation.Type defaultRelationType) {
        // Call setAllowNullRelationTypeSelection(true) before setting a null default, or this
        // throws.
        if ((defaultRelationType == null) && !allowNullRelationTypeSelection)
            throw new IllegalArgumentException("Cannot have a null defaut type while selection of null type is not allowed");
        this.defaultRelationType = defaultRelationType;
        // lstType must already exist, so initComponent has to have run before this is called.
        lstType.setSelectedItem(defaultRelationType);
    }

    /**
     * Determines whether or not the end user is allowed to select "No Entry".
     *
     * @param resetPossible the allowNullEntrySelection to set
     */
    public void setAllowNullEntrySelection(boolean resetPossible) {
        this.allowNullEntrySelection = resetPossible;
    }

    /**
     * Determines whether or not the end user is allowed to select "Any Entry".
     *
     * @param allowAnyEntrySelection the allowAnyEntrySelection to set
     */
    public void setAllowAnyEntrySelection(boolean allowAnyEntrySelection) {
        this.allowAnyEntrySelection = allowAnyEntrySelection;
    }

    /**
     * Determines whether or not the end user is allowed to select "all relations in list" (null) as relation type. The
     * relation type list is rebuilt when the value changes.
     *
     * @param allowNullRelationTypeSelection the allowNullRelationTypeSelection to set
     */
    public void setAllowNullRelationTypeSelection(boolean allowNullRelationTypeSelection) {
        // Skipping unchanged values avoids rebuilding the list and resetting the selection.
        if (this.allowNullRelationTypeSelection == allowNullRelationTypeSelection)
            return;
        this.allowNullRelationTypeSelection = allowNullRelationTypeSelection;
        initTypeList();
    }

    /**
     * Determines whether or not group selection is allowed. If it is applicable, a group combo box gets displayed with the
     * radio button for the group selection. This is a dialog-wide switch.
     *
     * @return the allowGroupSelection. The default value is true
     */
    public boolean isAllowGroupSelection() {
        return allowGroupSelection;
    }

    /**
     * Determines whether or not relation types can be selected.
     *
     * @return the allowRelationTypeSelection. The default value is true
     */
    public boolean isAllowRelationTypeSelection() {
        return allowRelationTypeSelection;
    }

    /**
     * Determines whether or not the end user is allowed to select "No Entry".
     *
     * @return the allowNullEntrySelection. The default value is false
     */
    public boolean isAllowNullEntrySelection() {
        return allowNullEntrySelection;
    }

    /**
     * Determines whether or not the end user is allowed to select "Any Entry".
     *
     * @return the allowAnyEntrySelection. The default value is false
     */
    public boolean isAllowAnyEntrySelection() {
        return allowAnyEntrySelection;
    }

    /**
     * Determines whether the end user is allowed to select "all relations in list" (null) as relation type.
     *
     * @return the allowNullRelationTypeSelection. The default value is false
     */
    public boolean isAllowNullRelationTypeSelection() {
        return allowNullRelationTypeSelection;
    }

    /**
     * Determines if a group relation type should also be allowed.
     *
     * @return the allowGroupRelationTypeSelection. The default value is false
     */
    public boolean isAllowGroupRelationTypeSelection() {
        return allowGroupRelationTypeSelection;
    }

    /**
     * Allow selection of the group relation type when a group is selected. The relation type list is rebuilt when the value
     * changes.
     *
     * @param allowGroupRelationTypeSelection the allowGroupRelationTypeSelection to set
     */
    public void setAllowGroupRelationTypeSelection(boolean allowGroupRelationTypeSelection) {
        if (this.allowGroupRelationTypeSelection == allowGroupRelationTypeSelection)
            return;
        this.allowGroupRelationTypeSelection = allowGroupRelationTypeSelection;
        initTypeList();
    }

    /**
     * Gets the relation type used by default when creating relations with this object.
     */
    public Relation.Type getDefaultRelationType() {
        return defaultRelationType;
    }

    /**
     * @return the currently selected relation type
     */
    public Relation.Type getRelationType() {
        // This returns the last type chosen through the combo box, which can differ from the one
        // reported by getSelectedRelations when the selection was set in code.
        return allowRelationTypeSelection ? currentType : defaultRelationType;
    }
}
