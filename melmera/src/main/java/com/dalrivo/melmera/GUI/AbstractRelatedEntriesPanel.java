/*
 * Shows and edits the relations between the archive samples on display and other archive entries
 * by filling the hooks of AbstractRelationPanel. It builds the relation list, asks a file chooser
 * for entries to add, creates relations through clEntryEntry.create and turns SQL error codes into
 * localized warnings. Each relation gets a BasicRelatedEntryLabel, and the popup menu's items
 * rebuild the action event with the label as its source, because the play, edit and explore
 * handlers cast the source to RelationLabel. Editing and exploring go through the sample panel
 * given at construction, and playback uses its player box and the Player singleton.
 */
package com.dalrivo.melmera.GUI;

import com.dalrivo.melmera.Compute.ColumnField;
import com.dalrivo.melmera.Compute.DataField;
import com.dalrivo.melmera.Compute.ExtraSearchOption;
import com.dalrivo.melmera.Compute.MyApp;
import com.dalrivo.melmera.Compute.Player;
import com.dalrivo.melmera.Compute.Relation;
import com.dalrivo.melmera.Compute.SearchOptions;
import com.dalrivo.melmera.Compute.analyzers.FileAnalyserProvider;
import com.dalrivo.melmera.Compute.analyzers.PlayerEvent;
import com.dalrivo.melmera.Compute.analyzers.PlayerListener;
import com.dalrivo.melmera.Compute.clArchiveEntry;
import com.dalrivo.melmera.Compute.clEntryEntry;
import com.melmera.db.Constants;

import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.h2.api.ErrorCode;

public abstract class AbstractRelatedEntriesPanel extends AbstractRelationPanel<clArchiveEntry, clEntryEntry> {

    //  file selector
    protected clRelatedEntriesFileChooser filechooser;
    /**
     * Target of the edit and explore actions. When it is null at menu construction, the edit and
     * explore items are not created, and those handlers return early.
     */
    protected AbstractSamplePanel samplepanel = null;


    /**
     * Logs under the AbstractSamplePanel category, so GUI errors from this panel appear with that
     * class's log output.
     */
    protected static Logger loggerGUI = Logger.getLogger(AbstractSamplePanel.class);


    /**
     * The two flags go unchanged to AbstractRelationPanel; the sample panel is kept for the menu
     * and double-click actions.
     */
    public AbstractRelatedEntriesPanel(AbstractSamplePanel samplepanel) {
        super(false, true);
        this.samplepanel = samplepanel;
    }

    /*-------------------------------------------
     | Hooks on AbstractRelationPanel
     | ------------------------------------------*/

    @Override
    protected List<clEntryEntry> buildRelationList(List<clArchiveEntry> samples) {

        // Returns an empty list, never null, when there are no samples or when reading relations
        // throws an SQLException, which is logged.
        try {
            // build related entries list
            if (samples == null || samples.size() == 0)
                return new ArrayList<clEntryEntry>(0);

            // With one sample, a group lists its own relations and any other entry lists its
            // expanded relations.
            if (samples.size() == 1) {
                if (samples.get(0).isGroup())
                    return samples.get(0).getRelEntries();
                else
                    return samples.get(0).getRelEntriesExpanded();
            } else {

                // With several samples, the first sample's expanded relations are the template,
                // and each is rebuilt as a clEntryEntry bound to the whole sample list with the
                // same related entry, type and level. Relations held only by the other samples are
                // not listed. For example, three samples whose first has two expanded relations
                // give two entries, each naming all three samples.
                final List<clEntryEntry> rel = samples.get(0).getRelEntriesExpanded();
                final List<clEntryEntry> relentries = new ArrayList<clEntryEntry>(rel.size());
                for (clEntryEntry r : rel) {
                    // The real entry is reduced to its related archive entry, or null when the
                    // relation has none.
                    relentries.add(new clEntryEntry(samples, r.getRelated(), r.getType(), r.getLevel(), r.getRealentry() != null ? r.getRealentry().getRelated() : null));
                }
                return relentries;
            }
        } catch (SQLException ex) {
            loggerProcess.error("Building relation list", ex);
            return new ArrayList<clEntryEntry>(0);
        }
    }

    /**
     * Returns null only when the user cancels; any other dialog result hands back the chooser's
     * selected relations.
     */
    @Override
    protected Set<clEntryEntry> selectEntriesToAdd(String title) throws HeadlessException {

        // Show the file browser
        initFileChooser();
        // The caller's title is inserted into the labFileChooserRelEntryTitle label, and the
        // dialog is parented to the window holding this panel.
        filechooser.setDialogTitle(MyApp.getInstance().getFormattedLabel("labFileChooserRelEntryTitle", new Object[]{title}));
        int res = filechooser.showDialog(SwingUtilities.windowForComponent(this), MyApp.getInstance().getLabel("btnFileChooserRelEntrySelect"));

        // cancel
        if (res == JFileChooser.CANCEL_OPTION)
            return null;

        // set the result
        return filechooser.getSelectedRelations();
    }

    /**
     * This panel offers no managing of existing entries, so every title gets null.
     */
    @Override
    protected Set selectEntriesManage(String title) {
        // no manage
        return null;
    }

    @Override
    protected clEntryEntry createRelation(List<clArchiveEntry> entries1, clArchiveEntry entry2, Relation.Type type) throws SQLException {
        // An empty first list becomes null before clEntryEntry.create, so create sees null for
        // both a missing and an empty list.
        List<clArchiveEntry> checked = null;
        if (entries1 != null && !entries1.isEmpty())
            checked = entries1;
        return clEntryEntry.create(checked, entry2, type);
    }

    /**
     * Related entries are shown by file name, as formatted by the application's current mode.
     */
    @Override
    protected String formatRelated(clArchiveEntry pRelated) {
        return MyApp.getInstance().mode.formatFileName(pRelated);
    }

    /**
     * Maps SQL error codes to localized warnings. Each known code has a singular label and a label
     * ending in M, which is used when more than one sample is shown.
     */
    @Override
    protected void displayError(Exception sqlex) throws HeadlessException {

        if (sqlex instanceof SQLException) {
            // DUPLICATE_KEY_1 is H2's unique-constraint violation code, meaning the relation being
            // added already exists.
            if (((SQLException) sqlex).getErrorCode() == ErrorCode.DUPLICATE_KEY_1) {  // duplicate

                if (samples.size() == 1)
                    JOptionPane.showMessageDialog(null, MyApp.getInstance().getLabel("errRelEntriesDuplicatedKey"), MyApp.getInstance().getLabel("title"), JOptionPane.WARNING_MESSAGE);
                else
                    JOptionPane.showMessageDialog(null, MyApp.getInstance().getLabel("errRelEntriesDuplicatedKeyM"), MyApp.getInstance().getLabel("title"), JOptionPane.WARNING_MESSAGE);

            } else if (((SQLException) sqlex).getErrorCode() == Constants.ERROR_OPPOSITE_ALREADY_EXISTS) { // trying to add "Opposite" relation type

                if (samples.size() == 1)
                    JOptionPane.showMessageDialog(null, MyApp.getInstance().getLabel("errRelEntriesDuplicatedOppositeKey"), MyApp.getInstance().getLabel("title"), JOptionPane.WARNING_MESSAGE);
                else
                    JOptionPane.showMessageDialog(null, MyApp.getInstance().getLabel("errRelEntriesDuplicatedOppositeKeyM"), MyApp.getInstance().getLabel("title"), JOptionPane.WARNING_MESSAGE);

            } else if (((SQLException) sqlex).getErrorCode() == Constants.ERROR_INVALID_COMBINATION) { // trying to add entry to itself

                if (samples.size() == 1)
                    JOptionPane.showMessageDialog(null, MyApp.getInstance().getLabel("errRelEntriesToItself"), MyApp.getInstance().getLabel("title"), JOptionPane.WARNING_MESSAGE);
                else
                    JOptionPane.showMessageDialog(null, MyApp.getInstance().getLabel("errRelEntriesToItselfM"), MyApp.getInstance().getLabel("title"), JOptionPane.WARNING_MESSAGE);

            } else {   // any other error
                // Unrecognised SQL codes show the raw exception text and are logged. This dialog
                // is parented to this panel, while the known-code warnings use null.
                JOptionPane.showMessageDialog(this, sqlex.toString(), MyApp.getInstance().getLabel("title"), JOptionPane.WARNING_MESSAGE);
                loggerProcess.error("Unexpected SQL exception  while managing relations", sqlex);
            }
        } else {
            // Non-SQL exceptions get the same raw-text warning and logging as unrecognised SQL
            // codes.
            JOptionPane.showMessageDialog(this, sqlex.toString(), MyApp.getInstance().getLabel("title"), JOptionPane.WARNING_MESSAGE);
            loggerProcess.error("Unexpected exception while managing relations", sqlex);
        }
    }

    /*-------------------------------------------
     | The file chooser
     | ------------------------------------------*/

    protected void initFileChooser() {

        // The chooser is created once and kept, so its state carries over between dialogs.
        if (filechooser != null) return;
        filechooser = new clRelatedEntriesFileChooser();
    }

    /*-------------------------------------------
     | popup menu
     | ------------------------------------------*/

    public void btnPlayEntry_actionPerformed(ActionEvent e) {

        // The source must be a RelationLabel; the menu listeners swap it in before calling this,
        // and any other source makes the cast throw ClassCastException.
        RelationLabel entrylabel = (RelationLabel) e.getSource();
        if (entrylabel == null)
            return;

        clArchiveEntry e2 = entrylabel.getRelation().getRelated();
        // Nothing is played for a null related entry or for DUMMY_ENTRY.
        if (e2 == null || clArchiveEntry.DUMMY_ENTRY.equals(e2))
            return;

        // Playback goes through the sample panel's player box as a temporary-file play.
        samplepanel.getPlayerBox().playTempFile(e2.getFile());
    }

    private void btnStopEntry_actionPerformed(ActionEvent event) {
        // The cast holds because createRelationMenu always returns a BasicRelatedEntryMenu. The
        // menu is unregistered from the player before playback stops.
        Player.getInstance().removeLineListener((BasicRelatedEntryMenu) relationMenu);
        Player.getInstance().stop();
    }

    public void btnEditEntry_actionPerformed(ActionEvent e) {

        final RelationLabel entrylabel = (RelationLabel) e.getSource();
        if (entrylabel == null)
            return;
        if (samplepanel == null) // not supposed to happen
            return;

        // Loading the related entry into the sample panel is queued on the event thread, so it
        // runs after the current mouse or menu event finishes. Any Throwable is logged rather than
        // propagated.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    AbstractRelatedEntriesPanel.this.samplepanel.setSamples(entrylabel.getRelation().getRelated());
                } catch (Throwable ex) {
                    loggerGUI.error("when converting related entry from clArchiveEntry to clResultItem", ex);
                }
            }
        });
    }

    public void btnExploreGroup_actionPerformed(ActionEvent e) {

        RelationLabel entrylabel = (RelationLabel) e.getSource();
        if (entrylabel == null)
            return;
        if (samplepanel == null)
            return;

        // Builds a new query whose only option is a group relation (type G, level 1) to the
        // clicked entry, with no first-side entries, under the RELENTRIES column.
        SearchOptions instructions = SearchOptions.createEmptyQuery();
        clEntryEntry ee = new clEntryEntry((List<clArchiveEntry>) null, entrylabel.getRelation().getRelated(), Relation.Type.G, 1, null);
        ExtraSearchOption o = new ExtraSearchOption(ColumnField.RELENTRIES);
        o.setValue(ee);
        instructions.addSearchOption(o);

        // The sample panel receives a SEARCH event asking for the results in a new tab.
        PanelActionEvent pe = new PanelActionEvent(PanelActionEvent.PanelEventType.SEARCH, e, Behaviour.TONEWTAB, instructions);
        samplepanel.fireActionPerformed(pe);
    }


    /*--------------------------------------------------------------
     | builds the popup menu
     | -------------------------------------------------------------*/

    @Override
    protected AbstractRelationPanel<clArchiveEntry, clEntryEntry>.RelationMenu createRelationMenu() {
        // Factory hook that always yields a BasicRelatedEntryMenu, which the stop handler's cast
        // depends on.
        return new BasicRelatedEntryMenu();
    }

    /*-------------------------------------------
     | builds the labels
     | ------------------------------------------*/

    @Override
    protected AbstractRelationPanel<clArchiveEntry, clEntryEntry>.RelationLabel createRelationLabel(Relation<clArchiveEntry> entry) {
        // Factory hook giving each relation a label that reacts to double clicks.
        return new BasicRelatedEntryLabel(entry);
    }

    protected class BasicRelatedEntryLabel extends AbstractRelationPanel<clArchiveEntry, clEntryEntry>.RelationLabel {

        public BasicRelatedEntryLabel(Relation<clArchiveEntry> relation) {
            super(relation);
        }

        /**
         * A double click on a group opens a search for its members; on any other entry it loads
         * that entry for editing.
         */
        @Override
        public void mouseDoubleClicked(MouseEvent e) {

            RelationLabel entrylabel = (RelationLabel) e.getSource();
            if (entrylabel == null)
                return;

            // The mouse event is wrapped in an ActionEvent with id 0 and no command, keeping its
            // modifiers, so the menu handlers can be reused.
            ActionEvent ae = new ActionEvent(e.getSource(), 0, null, e.getModifiers());

            if (entrylabel.getRelation().getRelated().isGroup())
                btnExploreGroup_actionPerformed(ae);
            else
                btnEditEntry_actionPerformed(ae);
        }
    }

    @Override
    protected String createTooltip(Relation<clArchiveEntry> relation) {
        // Without a relation, no tooltip is shown.
        if(relation == null)
            return null;

        clArchiveEntry e = relation.getRelated();

        StringBuilder tip = new StringBuilder();
        // Types D and d get a localized prefix; other types start directly with the entry text.
        if (com.dalrivo.melmera.Compute.Relation.Type.D.equals(relation.getType())) {
            tip.append(MyApp.getInstance().getLabel("labRelationD")).append(" ");
        } else if (com.dalrivo.melmera.Compute.Relation.Type.d.equals(relation.getType())) {
            tip.append(MyApp.getInstance().getLabel("labRelationd")).append(" ");
        }

        // The related entry is appended through its toString, so a null entry appears as the text
        // null.
        tip.append(e);

        // Heritage details, when present, go on a second line after an HTML break. For example,
        // type D with no heritage gives <html>, the labRelationD label, a space, the entry, then
        // </html>.
        StringBuilder htip = buildHeritageTooltip(relation);
        if (htip.length() > 0) {
            tip.append("<br/>").append(htip);
        }

        // enclose in HTML tags
        return (tip.insert(0, "<html>").append("</html>")).toString();
    }

    /**
     * Popup menu for the relation labels. It also listens to the player so the play item can
     * toggle between play and stop.
     */
    class BasicRelatedEntryMenu
            extends AbstractRelationPanel<clArchiveEntry, clEntryEntry>.RelationMenu
            implements PlayerListener {

        JMenuItem mnuPlayEntry = null;
        JMenuItem mnuExploreGroup = null;
        /**
         * Set from player events in update, and read by the play item to choose between stopping
         * and playing.
         */
        boolean playing = false; // are we playing the sample

        public BasicRelatedEntryMenu() {
            super();

            // option to play/stop the entry
            if (FileAnalyserProvider.getInstance().areSupportedFilesPlayable()) {   // if playing supported
                mnuPlayEntry = new JMenuItem(MyApp.getInstance().getLabel("btnSamplePlay"), MyApp.getInstance().getIcon("play.png"));
                mnuPlayEntry.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Each listener replaces the menu item as event source with the label the
                        // menu was opened on, because the handlers cast the source to
                        // RelationLabel.
                        e = new ActionEvent(entrylabel, e.getID(), e.getActionCommand(), e.getWhen(), e.getModifiers());
                        if (playing)
                            btnStopEntry_actionPerformed(e);
                        else
                            btnPlayEntry_actionPerformed(e);
                    }
                });
                add(mnuPlayEntry);
            }
            if (samplepanel != null) {
                mnuExploreGroup = new JMenuItem(MyApp.getInstance().getLabel("btnRelEntryExplore"), null);
                mnuExploreGroup.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        e = new ActionEvent(entrylabel, e.getID(), e.getActionCommand(), e.getWhen(), e.getModifiers());
                        btnExploreGroup_actionPerformed(e);
                    }
                });
                add(mnuExploreGroup);
            }

            // options to edit samples
            if (samplepanel != null) {
                JMenuItem mnuEditEntry = new JMenuItem(MyApp.getInstance().getLabel("btnRelEntryEdit"), MyApp.getInstance().getIcon("edit.png"));
                mnuEditEntry.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        e = new ActionEvent(entrylabel, e.getID(), e.getActionCommand(), e.getWhen(), e.getModifiers());
                        btnEditEntry_actionPerformed(e);
                    }
                });
                add(mnuEditEntry);
            }
        }

        @Override
        public void show(AbstractRelationPanel<clArchiveEntry, clEntryEntry>.RelationLabel entrylabel) {
            // For a null or DUMMY_ENTRY entry, the play item is only disabled and keeps its
            // previous visibility. A group hides it. Otherwise it is shown and enabled when the
            // analyser for the entry's file can play it, and hidden if not.
            if (mnuPlayEntry != null) {
                clArchiveEntry entry = entrylabel.getRelation().getRelated();
                if (entry != null && !clArchiveEntry.DUMMY_ENTRY.equals(entry)) {
                    if (entry.isGroup()) {
                        mnuPlayEntry.setVisible(false);
                    } else if (FileAnalyserProvider.getInstance().getAnalyser(entry.getFile()).areFilesPlayable()) {
                        mnuPlayEntry.setVisible(true);
                        mnuPlayEntry.setEnabled(true);
                    } else {
                        mnuPlayEntry.setVisible(false);
                    }

                } else {
                    mnuPlayEntry.setEnabled(false);
                }
            }
            // Explore is offered only for group entries.
            if (mnuExploreGroup != null) {
                clArchiveEntry entry = entrylabel.getRelation().getRelated();
                mnuExploreGroup.setVisible(entry != null && entry.isGroup());
            }
            super.show(entrylabel);
        }

        @Override
        public void update(PlayerEvent event) {
            Runnable edt = null;
            switch (event.getType()) {

                // PLAY falls through to PROGRESS: both mark playback as active and turn the item
                // into a stop button. Every other event type marks it inactive and restores play.
                case PLAY:

                case PROGRESS:
                    // ui
                    playing = true;
                    edt = () -> {
                        mnuPlayEntry.setText(MyApp.getInstance().getLabel("btnSampleStop"));
                        mnuPlayEntry.setIcon(MyApp.getInstance().getIcon("stop.png"));
                    };
                    break;

                default:

                    // ui
                    playing = false;
                    edt = () -> {
                        mnuPlayEntry.setText(MyApp.getInstance().getLabel("btnSamplePlay"));
                        mnuPlayEntry.setIcon(MyApp.getInstance().getIcon("play.png"));
                    };
                    break;
            }
            if (edt == null)
                return;
            // The playing flag changes at once on the caller's thread, while the item's Swing
            // changes run on the event dispatch thread, directly if already there and queued
            // otherwise.
            if (SwingUtilities.isEventDispatchThread())
                edt.run();
            else
                SwingUtilities.invokeLater(edt);
        }
    }

    @Override
    public void setDataField(DataField d) {
        // This panel has no DataField, so both accessors throw UnsupportedOperationException.
        throw new UnsupportedOperationException("The GroupPanel is not supported by a DataField.");
    }

    @Override
    public DataField getDataField() {
        throw new UnsupportedOperationException("The GroupPanel is not supported by a DataField.");
    }
}
