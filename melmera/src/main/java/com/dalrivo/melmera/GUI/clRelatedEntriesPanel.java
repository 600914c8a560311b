package com.dalrivo.melmera.GUI;

import com.dalrivo.melmera.Compute.MyApp;
import com.dalrivo.melmera.Compute.clEntryEntry;

import java.awt.event.ActionEvent;
import java.sql.SQLException;
import java.util.List;

import javax.swing.JMenuItem;

/**
 * The "Related" panel. Displays directly into a tab
 */

public class clRelatedEntriesPanel extends AbstractRelatedEntriesPanel {
    /**
     *
     * @param samplepanel the sample panel this panel belongs to
     */
    public clRelatedEntriesPanel(AbstractSamplePanel samplepanel) {
        super(samplepanel);
    }

    /**
     * Displays the relations. The group choice menu also gets one item per group of the first sample
     */
    protected void displayRelations() {
        super.displayRelations();
        // Only the first sample's groups are offered; a null or empty sample list skips this.
        if ((samples != null) && (samples.size() > 0) && MyApp.getInstance().doGroups()) {
            List<clEntryEntry> groups = null;
            try {
                groups = samples.get(0).getGroups();
            } catch (SQLException ex) {
                loggerGui.error("While getting groups of current entry", ex);
            }
            // After an SQLException groups stays null, so no group items are added while the base
            // relations stay shown.
            if (groups != null) {
                for (clEntryEntry group : groups) {
                    btnAddToGroupChoice.add(new JMenuItem(new AbstractRelationPanel.GroupAction(group.getRelated()) {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            // Plain this here is the action, passed as the argument; the qualifier
                            // reaches the enclosing panel's method.
                            clRelatedEntriesPanel.this.btnAddRelation_actionPerformed(this);
                        }
                    }));
                }
            }
        }
    }

}
