/*
 * Builds the detail panel for a guitar-tab entry as an ordered list of rows. Each row is made by
 * EntryPanelrowBuilder from LabelledRenderer lists placed on its left or right side. From top to
 * bottom the rows hold: audio format plus one signature field on the right; feeling tags with
 * rating and obsolete flag; chords; a line of six tab fields; and a description that takes the
 * spare height. getDefaultRows returns the rows in the order they are built here.
 */
package com.dalrivo.melmera.GUI;

import com.dalrivo.melmera.Compute.ColumnField;
import com.dalrivo.melmera.Compute.ModeGuitarTabs;
import com.dalrivo.melmera.Compute.MyApp;
import com.dalrivo.melmera.GUI.utils.EntryPanelrowBuilder;
import com.dalrivo.melmera.GUI.utils.LabelledRendererBuilder;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;

public class GuitarEntryPanel extends AbstractSamplePanel {

	/**
	 * Hands the owning results panel to AbstractSamplePanel; the rows themselves come from
	 * getDefaultRows.
	 */
	public GuitarEntryPanel(clResultsPanel parent) {
		super(parent);
	}

	
	/**
	 * Get default Rows for the panel.
	 * 
	 * 
	 * @return
	 */
	@Override
	protected List<EntryPanelRow<itMelmeraRenderer>> getDefaultRows() {
		
	  	//Init
		List<EntryPanelRow<itMelmeraRenderer>> rows=new ArrayList<EntryPanelRow<itMelmeraRenderer>>();
		
		
		//--------------------------
		//Row 0: header
		//--------------------------
		ArrayList<LabelledRenderer> r0right=new ArrayList<LabelledRenderer>();
		// Header renderers use fontTitle, and their tooltip arguments here are label keys.
		r0right.add(new LabelledRendererBuilder(ColumnField.SAMPLERATE,this).setTooltip("labSampleDetailSampleRate").setFont(fontTitle).build());
		r0right.add(new LabelledRendererBuilder(ColumnField.BITRATE,this).setTooltip("labSampleDetailBitrate").setFont(fontTitle).build());
		r0right.add(new LabelledRendererBuilder(ColumnField.CHANNELS,this).setTooltip("labSampleDetailChannels").setFont(fontTitle).build());
		// Unlike the ColumnField items above, this one takes its tooltip from the field's own name
		// rather than from a label key.
		r0right.add(new LabelledRendererBuilder(ModeGuitarTabs.EX_SIG1,this).setTooltip(ModeGuitarTabs.EX_SIG1.name).setFont(fontTitle).build());
		// Only the right side is set, so the left of the header row stays empty.
		rows.add(new EntryPanelrowBuilder().setRight(r0right).build());
		
		
		//--------------------------
		//Row 1: feeling tags, rating, obsolete
		//--------------------------
		ArrayList<LabelledRenderer> r1left=new ArrayList<LabelledRenderer>();
		ArrayList<LabelledRenderer> r1right=new ArrayList<LabelledRenderer>();
		// Feeling tags are built directly rather than through the builder: a JLabel from a label
		// key, a clSamplePanelTagPanel constructed with true, and null as the last argument.
		r1left.add(new LabelledRenderer(ColumnField.TAGS_FEELING,new JLabel(MyApp.getInstance().getLabel("labSampleDetailTagsFeeling")),new clSamplePanelTagPanel(true),null));
		r1right.add(new LabelledRendererBuilder(ColumnField.RATING,this).setTooltip("labSampleDetailRating").build());
		// Uses setTooltipTitle where the other right-side item uses setTooltip.
		r1right.add(new LabelledRendererBuilder(ColumnField.OBSOLETE,this).setTooltipTitle("labSampleDetailObsolete").build());
		rows.add(new EntryPanelrowBuilder().setLeft(r1left).setRight(r1right).build());
		
		
		
		//--------------------------
		//Row 2: chords
		//--------------------------		
		ArrayList<LabelledRenderer> r2left=new ArrayList<LabelledRenderer>();
		r2left.add(new LabelledRendererBuilder(ColumnField.CHORDS,this).setTooltipTitle(ColumnField.CHORDS.getName()).build());
		// The pref row constraint holds this row at its preferred height.
		rows.add(new EntryPanelrowBuilder().setLeft(r2left).setRowConstraints("pref").build());
		
		
		//--------------------------
		//Row 3: keys, signatures, chord, duration, capo, instrument
		//--------------------------
		ArrayList<LabelledRenderer> r5left=new ArrayList<LabelledRenderer>();
		// All six items in this row carry wmin 50, a minimum width of 50, so none collapses when
		// the row is narrow.
		r5left.add(new LabelledRendererBuilder(ModeGuitarTabs.EX_KEYS,this).setTooltipTitle(ModeGuitarTabs.EX_KEYS.name).setLayoutConstraints("wmin 50").build());
		r5left.add(new LabelledRendererBuilder(ModeGuitarTabs.EX_SIGS,this).setTooltipTitle(ModeGuitarTabs.EX_SIGS.name).setLayoutConstraints("wmin 50").build());
		r5left.add(new LabelledRendererBuilder(ModeGuitarTabs.EX_CHORD1,this).setTooltipTitle(ModeGuitarTabs.EX_CHORD1.name).setLayoutConstraints("wmin 50").build());
		r5left.add(new LabelledRendererBuilder(ColumnField.DURATION,this).setTooltipTitle(ColumnField.DURATION.getName()).setLayoutConstraints("wmin 50").build());
		r5left.add(new LabelledRendererBuilder(ModeGuitarTabs.EX_CAPO,this).setTooltipTitle(ModeGuitarTabs.EX_CAPO.name).setLayoutConstraints("wmin 50").build());
		r5left.add(new LabelledRendererBuilder(ModeGuitarTabs.EX_INSTRU,this).setTooltipTitle(ModeGuitarTabs.EX_INSTRU.name).setLayoutConstraints("wmin 50").build());
		// No row constraint is given, unlike the chord and description rows.
		rows.add(new EntryPanelrowBuilder().setLeft(r5left).build());

	
		//Row N: description field, expandable
		r5left=new ArrayList<LabelledRenderer>();
		// growx and growy 100 let the description fill its cell in both directions.
		r5left.add(new LabelledRendererBuilder(ColumnField.DESCRIPTION,this).setTooltipTitle("labSampleDetailDescription").setLayoutConstraints("growy 100, growx 100").build());
		// The grow row constraint gives this last row the spare height, so the description expands
		// with the panel.
		rows.add(new EntryPanelrowBuilder().setLeft(r5left).setRowConstraints("grow").build());
		
		
		//All rows
		return rows;
	}	
	

}
