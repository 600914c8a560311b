/*
 * Defines the detail layout for an audio sample: getDefaultRows returns five rows, top to bottom,
 * which the AbstractSamplePanel base receives through this override. EntryPanelrowBuilder
 * assembles each row from a left list, a right list or both. Most entries in those lists are
 * LabelledRenderer objects that LabelledRendererBuilder makes from a column or audio-mode field,
 * with this panel passed in, a tooltip key and an optional font.
 */
package com.dalrivo.melmera.GUI;

import com.dalrivo.melmera.Compute.ColumnField;
import com.dalrivo.melmera.Compute.ModeAudio;
import com.dalrivo.melmera.Compute.MyApp;
import com.dalrivo.melmera.GUI.utils.EntryPanelrowBuilder;
import com.dalrivo.melmera.GUI.utils.LabelledRendererBuilder;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;

public class AudioEntryPanel extends AbstractSamplePanel {

    public AudioEntryPanel(clResultsPanel parent) {
		super(parent);
	}

	/**
	 * The returned list's order is the display order: technical properties on the right, two tag
	 * rows, type and rating details, then the growing description.
	 */
	@Override
	protected List<EntryPanelRow<itMelmeraRenderer>> getDefaultRows() {
        List<EntryPanelRow<itMelmeraRenderer>> rows = new ArrayList<>();
        // ---------------- ROW 0
        ArrayList<LabelledRenderer> r0right = new ArrayList<>();
        r0right.add(new LabelledRendererBuilder(ColumnField.SAMPLERATE, this)
        		.setTooltip("labSampleDetailSampleRate")
        		.setFont(fontTitle)
        		.build());
        r0right.add(new LabelledRendererBuilder(ColumnField.BITRATE, this)
        		.setTooltip("labSampleDetailBitrate")
        		.setFont(fontTitle)
        		.build());
        r0right.add(new LabelledRendererBuilder(ColumnField.CHANNELS, this)
        		.setTooltip("labSampleDetailChannels")
        		.setFont(fontTitle)
        		.build());
        rows.add(new EntryPanelrowBuilder()
        		.setRight(r0right).build());
        // ---------------- ROW 1
        ArrayList<LabelledRenderer> r1left = new ArrayList<>();
        // The two tag rows are built by hand rather than through the builder. Each pairs a JLabel,
        // whose text is looked up from a label key, with a clSamplePanelTagPanel. The rows differ
        // only in field, label key and the panel's boolean flag.
        r1left.add(new LabelledRenderer(
        		ColumnField.TAGS_SOURCE,
        		new JLabel(MyApp.getInstance().getLabel("labSampleDetailTagsSource")),
        		new clSamplePanelTagPanel(false), null));
        rows.add(new EntryPanelrowBuilder()
        		.setLeft(r1left).build());
        // ---------------- ROW 2
        r1left = new ArrayList<>();
        // r1left was given a new list just above, so this entry goes only into row 2, and row 1's
        // list still holds its single tags-source renderer.
        r1left.add(new LabelledRenderer(
        		ColumnField.TAGS_FEELING,
        		new JLabel(MyApp.getInstance().getLabel("labSampleDetailTagsFeeling")),
        		new clSamplePanelTagPanel(true), null));
        rows.add(new EntryPanelrowBuilder()
        		.setLeft(r1left).build());
        // ---------------- ROW 3
        ArrayList<LabelledRenderer> r2left = new ArrayList<>();
        ArrayList<LabelledRenderer> r2right = new ArrayList<>();
        r2left.add(new LabelledRendererBuilder(ModeAudio.EX_TYPE, this)
        		.setTooltipTitle(ModeAudio.EX_TYPE.name)
        		.setFont(fontTitle)
        		.build());
        r2left.add(new LabelledRendererBuilder(ModeAudio.EX_HASBUILDER, this)
        		.setTooltip(ModeAudio.EX_HASBUILDER.name)
        		.setFont(fontTitle)
        		.build());
        // Unlike the entries above, duration, rating and obsolete are given no fontTitle.
        r2left.add(new LabelledRendererBuilder(ColumnField.DURATION, this)
        		.setTooltipTitle("labSampleDetailDuration")
        		.build());
        r2right.add(new LabelledRendererBuilder(ColumnField.RATING, this)
        		.setTooltipTitle("labSampleDetailRating")
        		.build());
        r2right.add(new LabelledRendererBuilder(ColumnField.OBSOLETE, this)
        		.setTooltipTitle("labSampleDetailObsolete")
        		.build());
        rows.add(new EntryPanelrowBuilder()
        				.setLeft(r2left)
        				.setRight(r2right).build());
        // ---------------- ROW 4
        ArrayList<LabelledRenderer> r3left = new ArrayList<>();
        r3left.add(new LabelledRendererBuilder(ColumnField.DESCRIPTION, this)
        		.setTooltipTitle("labSampleDetailDescription")
        		.setLayoutConstraints("growy 100, growx 100")
        		.build());
        // The description's cell constraints and the "grow" row constraint let this last row take
        // up leftover space in both directions.
        rows.add(new EntryPanelrowBuilder()
        				.setLeft(r3left)
        				.setRowConstraints("grow")
        				.build());

        return rows;
    }
}
