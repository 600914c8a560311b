/*
 * Lays out the detail panel of the texts mode as a list of rows that getDefaultRows returns for
 * AbstractSamplePanel to place. Each row is built by EntryPanelrowBuilder from an optional left
 * list and an optional right list of labelled renderers. Most renderers come from
 * LabelledRendererBuilder, which takes a ColumnField and then a tooltip key, a font and MigLayout
 * constraints.
 */
package com.dalrivo.melmera.GUI;

import com.dalrivo.melmera.Compute.ColumnField;
import com.dalrivo.melmera.Compute.MyApp;
import com.dalrivo.melmera.GUI.utils.EntryPanelrowBuilder;
import com.dalrivo.melmera.GUI.utils.LabelledRendererBuilder;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;

/**
 * The detail panel of the texts mode (see {@link com.dalrivo.melmera.Compute.ModeText})
 */
public class TextEntryPanel extends AbstractSamplePanel {

	public TextEntryPanel(clResultsPanel parent) {
		super(parent);
	}

	@Override
	protected List<EntryPanelRow<itMelmeraRenderer>> getDefaultRows() {
		List<EntryPanelRow<itMelmeraRenderer>> rows = new ArrayList<>();

		//--------------------------
		//Row 0: header (its right side only is shown), number of lines; then the title
		//--------------------------
		ArrayList<LabelledRenderer> r0left = new ArrayList<>();
		ArrayList<LabelledRenderer> r0right = new ArrayList<>();
		// "growx 100" gives the title the spare width of its row.
		r0left.add(new LabelledRendererBuilder(ColumnField.ISTR1, this).setTooltipTitle("displaytitle").setFont(fontTitle).setLayoutConstraints("growx 100").build());
		r0right.add(new LabelledRendererBuilder(ColumnField.CHANNELS, this).setTooltip("labSampleDetailChannels").setFont(fontTitle).build());
		// The header row with the channels renderer is added before the title row, so it appears
		// above the title although both are built together.
		rows.add(new EntryPanelrowBuilder().setRight(r0right).build());
		rows.add(new EntryPanelrowBuilder().setLeft(r0left).build());

		//--------------------------
		//Row 1: feeling tags, rating, obsolete
		//--------------------------
		ArrayList<LabelledRenderer> r1left = new ArrayList<>();
		ArrayList<LabelledRenderer> r1right = new ArrayList<>();
		// The feeling tags renderer is built directly, not through the builder: its label text is
		// looked up by key and it has no layout constraints.
		r1left.add(new LabelledRenderer(ColumnField.TAGS_FEELING, new JLabel(MyApp.getInstance().getLabel("labSampleDetailTagsFeeling")), new clSamplePanelTagPanel(true), null));
		r1right.add(new LabelledRendererBuilder(ColumnField.RATING, this).setTooltipTitle("labSampleDetailRating").build());
		r1right.add(new LabelledRendererBuilder(ColumnField.OBSOLETE, this).setTooltipTitle("labSampleDetailObsolete").build());
		rows.add(new EntryPanelrowBuilder().setLeft(r1left).setRight(r1right).build());

		//--------------------------
		//Row 2: second information
		//--------------------------
		ArrayList<LabelledRenderer> r2left = new ArrayList<>();
		r2left.add(new LabelledRendererBuilder(ColumnField.ISTR2, this).setTooltipTitle(ColumnField.ISTR2.getName()).setLayoutConstraints("growx 100").build());
		rows.add(new EntryPanelrowBuilder().setLeft(r2left).build());

		//--------------------------
		//Row 3: description field, expandable
		//--------------------------
		ArrayList<LabelledRenderer> r3left = new ArrayList<>();
		r3left.add(new LabelledRendererBuilder(ColumnField.DESCRIPTION, this).setTooltipTitle("labSampleDetailDescription").setLayoutConstraints("growy 100, growx 100").build());
		// The "grow" row constraint lets this row take the extra height, which the renderer's
		// "growy 100" then fills.
		rows.add(new EntryPanelrowBuilder().setLeft(r3left).setRowConstraints("grow").build());

		return rows;
	}

}
