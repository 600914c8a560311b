/*
 * Defines the default criteria rows of the search panel for the texts mode. getDefaultRows fills a
 * list of six rows, each holding LabelledSearchEditor instances on its left side only. Every row
 * is built through EntryPanelrowBuilder.buildDeletable, so the user can delete each one.
 */
package com.dalrivo.melmera.GUI;

import com.dalrivo.melmera.Compute.ColumnField;
import com.dalrivo.melmera.Compute.ModeText;
import com.dalrivo.melmera.GUI.utils.EntryPanelrowBuilder;
import com.dalrivo.melmera.GUI.utils.LabelledSearchEditorBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * The search panel of the texts mode (see {@link ModeText})
 */
public class TextSearchPanel extends AbstractSearchPanel {

	/**
	 * New editors and rows are created on each call, so no two calls return the same row
	 * instances.
	 */
	@Override
	protected List<EntryPanelRow<itMelmeraEditor>> getDefaultRows() {
		List<EntryPanelRow<itMelmeraEditor>> rows = new ArrayList<>();

		//--------------------------
		//Row 0: rating, obsolete, small text, number of lines
		//--------------------------
		ArrayList<LabelledSearchEditor> r0left = new ArrayList<>();
		// Row 0 mixes ColumnField fields with ModeText.IS_SMALL_TEXT. Each editor here gets a
		// tooltip title key, which the editors of the rows below do not.
		r0left.add(new LabelledSearchEditorBuilder(ColumnField.RATING).setTooltipTitle("labSearchRating").build());
		r0left.add(new LabelledSearchEditorBuilder(ColumnField.OBSOLETE).setTooltipTitle("labSearchObsolete").build());
		r0left.add(new LabelledSearchEditorBuilder(ModeText.IS_SMALL_TEXT).setTooltipTitle("labSearchSmallText").build());
		r0left.add(new LabelledSearchEditorBuilder(ColumnField.CHANNELS).setTooltipTitle("labSearchChannels").build());
		// buildDeletable passes a null title, visible true and deletable true to EntryPanelRow.
		// setRight is never called, so the right side stays null.
		rows.add(new EntryPanelrowBuilder().setLeft(r0left).buildDeletable());

		//--------------------------
		//Row 1: title; then the second information, in a row of its own (the title's editor is wide)
		//--------------------------
		ArrayList<LabelledSearchEditor> r1left = new ArrayList<>();
		// The MigLayout constraint growx 100 lets the editor widen with its row, and the rows that
		// follow use the same constraint.
		r1left.add(new LabelledSearchEditorBuilder(ColumnField.ISTR1).setLayoutConstraints("growx 100").build());
		rows.add(new EntryPanelrowBuilder().setLeft(r1left).buildDeletable());
		// A new list is started so that the ISTR2 editor goes into a row of its own, not into the
		// list already handed to the previous row's builder.
		r1left = new ArrayList<>();
		r1left.add(new LabelledSearchEditorBuilder(ColumnField.ISTR2).setLayoutConstraints("growx 100").build());
		rows.add(new EntryPanelrowBuilder().setLeft(r1left).buildDeletable());

		//--------------------------
		//Row 2: description
		//--------------------------
		ArrayList<LabelledSearchEditor> r2left = new ArrayList<>();
		r2left.add(new LabelledSearchEditorBuilder(ColumnField.DESCRIPTION).setLayoutConstraints("growx 100").build());
		rows.add(new EntryPanelrowBuilder().setLeft(r2left).buildDeletable());

		//--------------------------
		//Row 3: related entries
		//--------------------------
		ArrayList<LabelledSearchEditor> r3left = new ArrayList<>();
		r3left.add(new LabelledSearchEditorBuilder(ColumnField.RELENTRIES).setLayoutConstraints("growx 100").build());
		rows.add(new EntryPanelrowBuilder().setLeft(r3left).buildDeletable());

		//--------------------------
		//Row 4: file search
		//--------------------------
		ArrayList<LabelledSearchEditor> r4left = new ArrayList<>();
		r4left.add(new LabelledSearchEditorBuilder(ColumnField.FILE).setLayoutConstraints("growx 100").build());
		rows.add(new EntryPanelrowBuilder().setLeft(r4left).buildDeletable());

		// Six rows in total: row 0, ISTR1, ISTR2, description, related entries and file.
		return rows;
	}

}
