/*
 * Builds the search form for guitar-tab entries as rows of LabelledSearchEditor items, each made
 * by LabelledSearchEditorBuilder from a single field. Every row is left-side only and comes from
 * buildDeletable. From top to bottom the rows hold: rating and obsolete with capo and keys; sample
 * rate and channels; the seven HAS_ISTR computed fields; and then one row each for description,
 * related entries and file.
 */
package com.dalrivo.melmera.GUI;

import com.dalrivo.melmera.Compute.ColumnField;
import com.dalrivo.melmera.Compute.ComputedField;
import com.dalrivo.melmera.Compute.ModeGuitarTabs;
import com.dalrivo.melmera.GUI.utils.EntryPanelrowBuilder;
import com.dalrivo.melmera.GUI.utils.LabelledSearchEditorBuilder;

import java.util.ArrayList;
import java.util.List;

public class GuitarSearchPanel extends AbstractSearchPanel {
		
    /**
     * The returned list keeps the order in which rows are added below.
     */
    @Override
    protected List<EntryPanelRow<itMelmeraEditor>> getDefaultRows() {
		
	  	List<EntryPanelRow<itMelmeraEditor>> rows=new ArrayList<EntryPanelRow<itMelmeraEditor>>();
		
		//--------------------------
		//Row 0: rating, obsolete, capo, keys
		//--------------------------
		ArrayList<LabelledSearchEditor> r0left=new ArrayList<LabelledSearchEditor>();
		// Editors are built from the field alone, with no tooltip, font or layout constraint,
		// except in the last three rows.
		r0left.add(new LabelledSearchEditorBuilder(ColumnField.RATING).build());
		r0left.add(new LabelledSearchEditorBuilder(ColumnField.OBSOLETE).build());
		r0left.add(new LabelledSearchEditorBuilder(ModeGuitarTabs.EX_CAPO).build());
		r0left.add(new LabelledSearchEditorBuilder(ModeGuitarTabs.EX_KEYS).build());
		rows.add(new EntryPanelrowBuilder().setLeft(r0left).buildDeletable());
		
		//--------------------------
		//Row 1: sample rate, channels
		//--------------------------
		ArrayList<LabelledSearchEditor> r1left=new ArrayList<LabelledSearchEditor>();
		r1left.add(new LabelledSearchEditorBuilder(ColumnField.SAMPLERATE).build());
		r1left.add(new LabelledSearchEditorBuilder(ColumnField.CHANNELS).build());
		rows.add(new EntryPanelrowBuilder().setLeft(r1left).buildDeletable());
		
		//Row 2:
		ArrayList<LabelledSearchEditor> r2left=new ArrayList<LabelledSearchEditor>();
		// The seven computed fields HAS_ISTR1 to HAS_ISTR7 share a single row.
		r2left.add(new LabelledSearchEditorBuilder(ComputedField.HAS_ISTR1).build());
		r2left.add(new LabelledSearchEditorBuilder(ComputedField.HAS_ISTR2).build());
		r2left.add(new LabelledSearchEditorBuilder(ComputedField.HAS_ISTR3).build());
		r2left.add(new LabelledSearchEditorBuilder(ComputedField.HAS_ISTR4).build());
		r2left.add(new LabelledSearchEditorBuilder(ComputedField.HAS_ISTR5).build());
		r2left.add(new LabelledSearchEditorBuilder(ComputedField.HAS_ISTR6).build());
		r2left.add(new LabelledSearchEditorBuilder(ComputedField.HAS_ISTR7).build());
		rows.add(new EntryPanelrowBuilder().setLeft(r2left).buildDeletable());
			
		//Row 3: description field, expandable

		//Descriptions
		ArrayList<LabelledSearchEditor> r3left=new ArrayList<LabelledSearchEditor>();
		// growx 100 lets this lone editor take the row's spare width; the related-entries and file
		// rows below do the same.
		r3left.add(new LabelledSearchEditorBuilder(ColumnField.DESCRIPTION).setLayoutConstraints("growx 100").build());
		rows.add(new EntryPanelrowBuilder().setLeft(r3left).buildDeletable());
		
		//Complex relations
		r3left=new ArrayList<LabelledSearchEditor>();
		r3left.add(new LabelledSearchEditorBuilder(ColumnField.RELENTRIES).setLayoutConstraints("growx 100").build());
		rows.add(new EntryPanelrowBuilder().setLeft(r3left).buildDeletable());
		
		//File search
		r3left=new ArrayList<LabelledSearchEditor>();
		r3left.add(new LabelledSearchEditorBuilder(ColumnField.FILE).setLayoutConstraints("growx 100").build());
		rows.add(new EntryPanelrowBuilder().setLeft(r3left).buildDeletable());
		
		return rows;
	}	    
	
}
