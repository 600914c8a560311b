/*
 * Specialises the related-entries panel for group membership. With one group selected it lists the
 * group's children and adds more through the inherited file chooser. Otherwise it lists the groups
 * of the selected entries and adds a group through a group chooser dialog. buildRelationList sets
 * modeGroup and selectEntriesToAdd reads it, so adding follows the mode chosen by the last list
 * build.
 */
package com.dalrivo.melmera.GUI;

import com.dalrivo.melmera.Compute.Relation;
import com.dalrivo.melmera.Compute.clArchiveEntry;
import com.dalrivo.melmera.Compute.clEntryEntry;

import java.awt.HeadlessException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class clGroupPanel extends AbstractRelatedEntriesPanel {
	
	/**
	 * If true, letting the user manage children of a group, otherwise manage groups of an entry.
	 */
	protected boolean modeGroup = false;

	public clGroupPanel(AbstractSamplePanel samplepanel) {
		super(samplepanel);
	}

	@Override
	protected List<clEntryEntry> buildRelationList(List<clArchiveEntry> samples) {
		try {
			// With no selection there is nothing to show, and entry mode is chosen.
			if(samples == null || samples.size() == 0) {
				
				modeGroup = false;
				
				return new ArrayList<clEntryEntry>(0);
				
			} else if(samples.size() == 1 && samples.get(0).isGroup()) {
				
				modeGroup = true;
				
				return samples.get(0).getGroupChildren();
				
			} else {
				
				modeGroup = false;
				
				// Only the first sample's groups are read. Each is rewrapped with the whole sample
				// list, keeping its type and level, and for levels above 1 the related entry of
				// the underlying relation is passed along. For example, two selected entries whose
				// first belongs to one group give a one-element list that refers to both entries.
				List<clEntryEntry> rel = samples.get(0).getGroups();
				List<clEntryEntry> relentries = new ArrayList<clEntryEntry>(rel.size());
				for (clEntryEntry r : rel) {
					relentries.add(new clEntryEntry(samples, r.getRelated(), r.getType(), r.getLevel(), r.getLevel() > 1 ? r.getRealentry().getRelated(): null));
				}
	
				return relentries;
			}
		} catch (SQLException ex) {
			// modeGroup was already set by the branch that failed, so the message names the right
			// list; an empty list is returned in place of the error.
			if(modeGroup)
				loggerProcess.error("Building group's elements list", ex);
			else 
				loggerProcess.error("Building entry's groups list", ex);
			return new ArrayList<clEntryEntry>(0);
		}
	}

	@Override
	protected void initFileChooser() {
		super.initFileChooser();
		// The file chooser serves only group mode, where it picks children, so groups cannot be
		// picked and every new relation gets type G.
		filechooser.setAllowGroupSelection(false);
		filechooser.setAllowRelationTypeSelection(false);
		filechooser.setDefaultRelationType(Relation.Type.G);
	}

	/**
	 * Created on first use in entry mode and reused for later additions.
	 */
	protected clGroupChooser groupchooser = null;

	@Override
	protected Set<clEntryEntry> selectEntriesToAdd(String title) throws HeadlessException {
		if(this.modeGroup) {
			return super.selectEntriesToAdd(title);
		} else {
			if (groupchooser == null) {
				groupchooser = new clGroupChooser();
			} 
			int res = groupchooser.showDialog(this);
			// Any result other than OK (cancel, close or error) returns null, meaning nothing to
			// add. Otherwise the single chosen group is wrapped as a level-1 relation of type g
			// with no sample list.
			if(res != clGroupChooser.OK_OPTION) {
				return null;
			} else {
				Set<clEntryEntry> groups = new HashSet<clEntryEntry>(1);
				groups.add(new clEntryEntry((List<clArchiveEntry>)null, groupchooser.getSelectedGroup(),Relation.Type.g,1,null));
				return groups;
			}
		}
	}
	
	@Override
	protected RelationMenu createRelationMenu(){
		BasicRelatedEntryMenu menu = (BasicRelatedEntryMenu) super.createRelationMenu();
		menu.setAllowRelationTypeSelection(false);
		return menu;
	}

}
