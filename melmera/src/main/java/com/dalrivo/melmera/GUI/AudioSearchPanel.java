/*
 * Supplies the default search form for audio samples: getDefaultRows returns five rows of
 * LabelledSearchEditor objects, each made by LabelledSearchEditorBuilder from a column or
 * audio-mode field. Every row comes from buildDeletable rather than build. List order is display
 * order: short criteria fill the first two rows, then description, related entries and file each
 * sit alone in a row that grows horizontally.
 */
package com.dalrivo.melmera.GUI;

import com.dalrivo.melmera.Compute.ColumnField;
import com.dalrivo.melmera.Compute.ModeAudio;
import com.dalrivo.melmera.GUI.utils.EntryPanelrowBuilder;
import com.dalrivo.melmera.GUI.utils.LabelledSearchEditorBuilder;

import java.util.ArrayList;
import java.util.List;

public class AudioSearchPanel extends AbstractSearchPanel {

    @Override
    protected List<EntryPanelRow<itMelmeraEditor>> getDefaultRows() {
        List<EntryPanelRow<itMelmeraEditor>> rows = new ArrayList<>();
        // ---------------- ROW 0
        ArrayList<LabelledSearchEditor> r0left = new ArrayList<>();
        r0left.add(new LabelledSearchEditorBuilder(ColumnField.RATING)
        		.setTooltipTitle("labSearchRating")
        		.build());
        r0left.add(new LabelledSearchEditorBuilder(ColumnField.OBSOLETE)
    		.setTooltipTitle("labSearchObsolete")
    		.build());
        // The audio-mode fields pass their own name as the tooltip title, where the other entries
        // pass a labSearch key.
        r0left.add(new LabelledSearchEditorBuilder(ModeAudio.EX_HASBUILDER)
        		.setTooltipTitle(ModeAudio.EX_HASBUILDER.name)
        		.build());
        r0left.add(new LabelledSearchEditorBuilder(ModeAudio.EX_TYPE)
        		.setTooltipTitle(ModeAudio.EX_TYPE.name)
        		.build());
        rows.add(new EntryPanelrowBuilder()
        		.setLeft(r0left).buildDeletable());
        // ---------------- ROW 1
        ArrayList<LabelledSearchEditor> r1left = new ArrayList<>();
        r1left.add(new LabelledSearchEditorBuilder(ColumnField.SAMPLERATE)
        		.setTooltipTitle("labSearchSampleRate")
        		.build());
        r1left.add(new LabelledSearchEditorBuilder(ColumnField.CHANNELS)
        		.setTooltipTitle("labSearchChannels")
        		.build());
        rows.add(new EntryPanelrowBuilder()
        				.setLeft(r1left)
        				.buildDeletable());
        // ---------------- ROW 2
        ArrayList<LabelledSearchEditor> r3left = new ArrayList<>();
        // Description, related entries and file set no tooltip title, only a horizontal-grow
        // constraint so they widen with the panel.
        r3left.add(new LabelledSearchEditorBuilder(ColumnField.DESCRIPTION)
        		.setLayoutConstraints("growx 100")
        		.build());
        rows.add(new EntryPanelrowBuilder()
        				.setLeft(r3left)
        				.buildDeletable());
        // ---------------- ROW others
        r3left = new ArrayList<>();
        // r3left gets a fresh list before each of the last two rows, so each row keeps only its
        // own single editor.
        r3left.add(new LabelledSearchEditorBuilder(ColumnField.RELENTRIES)
        		.setLayoutConstraints("growx 100")
        		.build());
        rows.add(new EntryPanelrowBuilder()
        				.setLeft(r3left)
        				.buildDeletable());
        r3left = new ArrayList<>();
        r3left.add(new LabelledSearchEditorBuilder(ColumnField.FILE)
        		.setLayoutConstraints("growx 100")
        		.build());
        rows.add(new EntryPanelrowBuilder()
        				.setLeft(r3left)
        				.buildDeletable());

        return rows;
    }
}
