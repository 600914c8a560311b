/*
 * Sets up the audio application mode. build() registers display, edit and search settings for the
 * built-in audio columns. It also registers two extra data types, for the entry type and the
 * builder flag, and adds an external-editor option. Each field can get a renderer, editors, a
 * format object and the comparators offered in searches. The two panel factories supply the audio
 * sample and search panels for a results panel, which keeps the Swing classes out of the
 * registration code.
 */
package com.dalrivo.melmera.Compute;

import com.dalrivo.melmera.Compute.ExtraData.BooleanDataType;
import com.dalrivo.melmera.Compute.ExtraData.IntegerDataType;
import com.dalrivo.melmera.Compute.dataComparator.ColumnCriteria;
import com.dalrivo.melmera.Compute.dataComparator.DataCriteria;
import com.dalrivo.melmera.Compute.dataComparator.SearchCriteria;
import com.dalrivo.melmera.GUI.AbstractSamplePanel;
import com.dalrivo.melmera.GUI.AbstractSearchPanel;
import com.dalrivo.melmera.GUI.AudioEntryPanel;
import com.dalrivo.melmera.GUI.AudioSearchPanel;
import com.dalrivo.melmera.GUI.clResultsPanel;
import com.dalrivo.melmera.GUI.utils.DataFieldFormatBuilder;
import com.dalrivo.melmera.GUI.zrenderer.BasicBooleanZEditor;
import com.dalrivo.melmera.GUI.zrenderer.BasicBooleanZRenderer;
import com.dalrivo.melmera.GUI.zrenderer.BasicStringZRenderer;
import com.dalrivo.melmera.GUI.zrenderer.BasicTriStateBooleanZEditor;
import com.dalrivo.melmera.GUI.zrenderer.BitsSizeFormat;
import com.dalrivo.melmera.GUI.zrenderer.BitsSizeZEditor;
import com.dalrivo.melmera.GUI.zrenderer.BitsSizeZRenderer;
import com.dalrivo.melmera.GUI.zrenderer.BooleanFormat;
import com.dalrivo.melmera.GUI.zrenderer.ChannelsFormat;
import com.dalrivo.melmera.GUI.zrenderer.ChannelsZEditor;
import com.dalrivo.melmera.GUI.zrenderer.ChannelsZRenderer;
import com.dalrivo.melmera.GUI.zrenderer.DurationFormat;
import com.dalrivo.melmera.GUI.zrenderer.DurationZRenderer;
import com.dalrivo.melmera.GUI.zrenderer.EntryTypeEditor;
import com.dalrivo.melmera.GUI.zrenderer.EntryTypeFormat;
import com.dalrivo.melmera.GUI.zrenderer.SampleRateFormat;
import com.dalrivo.melmera.GUI.zrenderer.SampleRateZEditor;
import com.dalrivo.melmera.GUI.zrenderer.SampleRateZRenderer;

public class ModeAudio extends AbstractApplicationMode
{
	/**
	 * Public key of the builder-flag extra data; build() registers its boolean renderer, its
	 * editors and its tri-state search comparator.
	 */
	public static final BooleanDataType EX_HASBUILDER=
		new BooleanDataType("builder",true,false,false);
	/**
	 * Public key of the entry-type extra data; the value is an integer and is shown through
	 * EntryTypeFormat once build() registers it.
	 */
	public static final IntegerDataType EX_TYPE=
		new IntegerDataType("type",true,false);

	/**
	 * Private, so instances come only from build(), which adds the fields, data types and options
	 * that an unconfigured mode would lack.
	 */
	private ModeAudio()
	{
		// avoid external instanciation.
	}

	/**
	 * Each call creates and configures a new instance; nothing is cached between calls.
	 */
	public static ApplicationMode build()
	{
		ModeAudio instance=new ModeAudio();

		// Fields configuration

		instance.registerField(
			new DataFieldFormatBuilder(ColumnField.TAGS_SOURCE,true).build());
		// Channel count can be searched as equal to, at least or at most the entered value, using
		// its own renderer, search editor and format.
		instance.registerField(
			new DataFieldFormatBuilder(ColumnField.CHANNELS)
			.setRendererClass(ChannelsZRenderer.class)
			.setSearchEditorClass(ChannelsZEditor.class)
			.setFormat(ChannelsFormat.getInstance())
			.setComparators(new SearchCriteria[]
				{ ColumnCriteria.EQUAL, ColumnCriteria.GREATEROREQUAL, ColumnCriteria.LESSOREQUAL }).build());
		instance.registerField(
			new DataFieldFormatBuilder(ColumnField.SAMPLERATE)
			.setRendererClass(SampleRateZRenderer.class)
			.setSearchEditorClass(SampleRateZEditor.class)
			.setFormat(SampleRateFormat.getInstance())
			.setComparators(new SearchCriteria[]
				{ ColumnCriteria.EQUAL, ColumnCriteria.GREATEROREQUAL, ColumnCriteria.LESSOREQUAL }).build());
		// Bit rate offers only equality and inequality in searches, unlike channels and sample
		// rate, which also allow range comparisons.
		instance.registerField(
			new DataFieldFormatBuilder(ColumnField.BITRATE)
			.setRendererClass(BitsSizeZRenderer.class)
			.setSearchEditorClass(BitsSizeZEditor.class)
			.setFormat(BitsSizeFormat.getInstance())
			.setComparators(new SearchCriteria[]
				{ ColumnCriteria.EQUAL, ColumnCriteria.DIFFERENT }).build());
		// Duration sets only a renderer and a format, so its search editor and comparators are
		// left to the builder's defaults.
		instance.registerField(
			new DataFieldFormatBuilder(ColumnField.DURATION)
			.setRendererClass(DurationZRenderer.class)
			.setFormat(DurationFormat.getInstance()).build());
		// The eight ISTR columns pass false to the builder where TAGS_SOURCE passes true, and none
		// of them sets a renderer, editor, format or comparator.
		instance.registerField(
			new DataFieldFormatBuilder(ColumnField.ISTR1,false).build());
		instance.registerField(
			new DataFieldFormatBuilder(ColumnField.ISTR2,false).build());
		instance.registerField(
			new DataFieldFormatBuilder(ColumnField.ISTR3,false).build());
		instance.registerField(
			new DataFieldFormatBuilder(ColumnField.ISTR4,false).build());
		instance.registerField(
			new DataFieldFormatBuilder(ColumnField.ISTR5,false).build());
		instance.registerField(
			new DataFieldFormatBuilder(ColumnField.ISTR6,false).build());
		instance.registerField(
			new DataFieldFormatBuilder(ColumnField.ISTR7,false).build());
		instance.registerField(
			new DataFieldFormatBuilder(ColumnField.ISTR8,false).build());

		// Extra data (dynamic fields) configuration

		instance.dataTypeProvider.registerDataType(new DataFieldFormatBuilder(ModeAudio.EX_TYPE)
				.setRendererClass(BasicStringZRenderer.class)
				.setEditorClass(EntryTypeEditor.class)
				.setSearchEditorClass(EntryTypeEditor.class)
				.setFormat(EntryTypeFormat.getInstance())
				.setComparators(new SearchCriteria[]
					{ DataCriteria.NUMBER_EQUAL, DataCriteria.NUMBER_NOTEQUAL }).build());
		// The builder flag is edited with a two-state boolean editor but searched with a tri-state
		// editor and the single tri-state equality comparator.
		instance.dataTypeProvider.registerDataType(new DataFieldFormatBuilder(ModeAudio.EX_HASBUILDER)
				.setRendererClass(BasicBooleanZRenderer.class)
				.setEditorClass(BasicBooleanZEditor.class)
				.setSearchEditorClass(BasicTriStateBooleanZEditor.class)
				.setFormat(BooleanFormat.getInstance())
				.setComparators(new SearchCriteria[] {DataCriteria.BOOLEAN_TRISTATE_EQUAL}).build());

		// Options configuration

		instance.options.add(new ExternalEditorOption(true));

		return instance;
	}

	// Swing separation

	@Override
	public AbstractSamplePanel buildSamplePanel(clResultsPanel parent)
	{
		// create() runs before the return, so the caller receives a panel whose components are
		// already built.
		AudioEntryPanel panel = new AudioEntryPanel(parent);
		panel.create();
		return panel;
	}

	@Override
	public AbstractSearchPanel buildSearchPanel(clResultsPanel parent)
	{
		// Unlike the sample panel, the search panel is not given the parent results panel.
		AudioSearchPanel panel = new AudioSearchPanel();
		panel.create();
		return panel;
	}
}
