/*
 * Configures the guitar-tab application mode: the static build() factory creates the only instance
 * and registers, in sequence, the column fields, the computed fields and the mode's extra data
 * types, each described by a DataFieldFormatBuilder. Each builder pairs a field with how it is
 * shown (renderer, format), edited (editor), searched (search editor, comparators, search label)
 * and, for chords, validated before a search runs. Two mode options are added last, one of them a
 * tolerance whose key string also appears on the sample-rate comparator. The two panel factories
 * then build the GUI pieces for this mode, calling create() on each before handing it back.
 */
package com.dalrivo.melmera.Compute;

import com.dalrivo.melmera.Compute.ExtraData.IntArrayDataType;
import com.dalrivo.melmera.Compute.ExtraData.IntegerDataType;
import com.dalrivo.melmera.Compute.ExtraData.StringDataType;
import com.dalrivo.melmera.Compute.Guitar.Chord;
import com.dalrivo.melmera.Compute.Guitar.ChordBitSet;
import com.dalrivo.melmera.Compute.dataComparator.ChordCriteria;
import com.dalrivo.melmera.Compute.dataComparator.DataCriteria;
import com.dalrivo.melmera.Compute.dataComparator.MixedCriteria;
import com.dalrivo.melmera.Compute.dataComparator.ToleranceComparator;
import com.dalrivo.melmera.Compute.dataComparator.TuningComparator;
import com.dalrivo.melmera.GUI.AbstractSamplePanel;
import com.dalrivo.melmera.GUI.AbstractSearchPanel;
import com.dalrivo.melmera.GUI.ChordEditor;
import com.dalrivo.melmera.GUI.GuitarEntryPanel;
import com.dalrivo.melmera.GUI.GuitarSearchPanel;
import com.dalrivo.melmera.GUI.NullableChordEditor;
import com.dalrivo.melmera.GUI.NullableTuningEditor;
import com.dalrivo.melmera.GUI.clResultsPanel;
import com.dalrivo.melmera.GUI.utils.DataFieldFormatBuilder;
import com.dalrivo.melmera.GUI.zrenderer.BasicBooleanZRenderer;
import com.dalrivo.melmera.GUI.zrenderer.BasicIntegerFormat;
import com.dalrivo.melmera.GUI.zrenderer.BasicIntegerZEditor;
import com.dalrivo.melmera.GUI.zrenderer.BasicIntegerZRenderer;
import com.dalrivo.melmera.GUI.zrenderer.BasicStringFormat;
import com.dalrivo.melmera.GUI.zrenderer.BasicStringZEditor;
import com.dalrivo.melmera.GUI.zrenderer.BasicTriStateBooleanZEditor;
import com.dalrivo.melmera.GUI.zrenderer.BasicZEditor;
import com.dalrivo.melmera.GUI.zrenderer.ChordFormat;
import com.dalrivo.melmera.GUI.zrenderer.DurationFormat;
import com.dalrivo.melmera.GUI.zrenderer.DurationZEditor;
import com.dalrivo.melmera.GUI.zrenderer.DurationZRenderer;
import com.dalrivo.melmera.GUI.zrenderer.KeyFormat;
import com.dalrivo.melmera.GUI.zrenderer.KeyZEditor;
import com.dalrivo.melmera.GUI.zrenderer.KeyZRenderer;
import com.dalrivo.melmera.GUI.zrenderer.LongStringZEditor;
import com.dalrivo.melmera.GUI.zrenderer.LongStringZRenderer;
import com.dalrivo.melmera.GUI.zrenderer.TempoZEditor;
import com.dalrivo.melmera.GUI.zrenderer.TuningFormat;
import com.dalrivo.melmera.GUI.zrenderer.TuningZRenderer;
import com.dalrivo.melmera.GUI.zrenderer.YesNoShortFormat;

public class ModeGuitarTabs extends AbstractApplicationMode {
    
    /**
     * Private, so the only instances come from build(), which fills them in before returning them.
     */
    private ModeGuitarTabs() {
    }

    /**
     * Extra data types specific to this mode, identified by the key string given first. build()
     * registers all of them through dataTypeProvider rather than registerField.
     */
    public static final IntegerDataType EX_CAPO = new IntegerDataType("capo", true, false);
    public static final StringDataType EX_CHORD1 = new StringDataType("chord1", false, false);
    public static final StringDataType EX_EFFECTS = new StringDataType("effects", true, false);
    public static final IntegerDataType EX_KEYS = new IntegerDataType("keys", true, true);
    public static final StringDataType EX_SIG1 = new StringDataType("sig", false, false);
    public static final StringDataType EX_SIGS = new StringDataType("sigs", true, false);
    public static final IntArrayDataType EX_TUNING = new IntArrayDataType("tuning", true, false);
    public static final StringDataType EX_INSTRU = new StringDataType("instru", true, false);
    public static final StringDataType EX_LABELS = new StringDataType("labels", true, false);

    /**
     * Returns a fully configured mode; every registration and option must be in place before the
     * instance is returned, since nothing else in the class adds fields.
     */
    public static ApplicationMode build() {
        ModeGuitarTabs out = new ModeGuitarTabs();
        
        // Registered with the flag false and no renderer, editor, format or comparators.
        out.registerField(new DataFieldFormatBuilder(ColumnField.TAGS_SOURCE, false).build());
        // Chords can be searched either by exact equality or by the LIKE criterion; the validator
        // attached below rejects LIKE searches on chords that cannot be turned into a valid bit
        // set.
        out.registerField(new DataFieldFormatBuilder(ColumnField.CHORDS).setFormat(ChordFormat.getInstance()).setEditorClass(ChordEditor.class).setComparators(ChordCriteria.CHORD_EQUAL_CRITERIA, ChordCriteria.CHORD_LIKE_CRITERIA)
                .setSearchEditorClass(NullableChordEditor.class).setSearchLabel("labSearchChords")
                .addSearchValidator((criteria, value) -> {
                    // Only the LIKE criterion with a non-null chord is checked; an equality search
                    // or an empty value falls through to SUCCESS.
                    if (ChordCriteria.CHORD_LIKE_CRITERIA.equals(criteria) && value != null) {
                        Chord chord = (Chord) value;
                        ChordBitSet cbs = ChordBitSet.from(chord);
                        // ChordBitSet.from may give null, so both the null case and a chord judged
                        // invalid yield UNUSED with the message key for a chord too small for
                        // LIKE.
                        if (cbs == null || !cbs.isValideChord()) {
                            return new ValidationResult(ValidationResult.Criticity.UNUSED, "SearchValidation_ChordTooSmallForLike");
                        }
                    }
                    // Every other combination passes, with no message.
                    return new ValidationResult(ValidationResult.Criticity.SUCCESS, null);
                }).build());
        
        
        // Channels are numeric: equal, at most, or at least, with an integer renderer and search
        // editor but no edit editor.
        out.registerField(new DataFieldFormatBuilder(ColumnField.CHANNELS, true)
                .setRendererClass(BasicIntegerZRenderer.class).setSearchEditorClass(BasicIntegerZEditor.class).setFormat(BasicIntegerFormat.getInstance())
                .setComparators(MixedCriteria.NUMBER_EQUAL,MixedCriteria.NUMBER_LESSOREQUAL,MixedCriteria.NUMBER_GREATEROREQUAL).setSearchLabel("labSearchChannels").build());            
        out.registerField(new DataFieldFormatBuilder(ColumnField.BITRATE, true)
                .setRendererClass(BasicIntegerZRenderer.class).setSearchEditorClass(BasicIntegerZEditor.class).setFormat(BasicIntegerFormat.getInstance())
                .setComparators(MixedCriteria.NUMBER_EQUAL,MixedCriteria.NUMBER_LESSOREQUAL,MixedCriteria.NUMBER_GREATEROREQUAL).build());
        // Duration has a renderer, search editor and format but no comparators are set here.
        out.registerField(new DataFieldFormatBuilder(ColumnField.DURATION, true)
                .setRendererClass(DurationZRenderer.class).setSearchEditorClass(DurationZEditor.class).setFormat(DurationFormat.getInstance()).build());
        // Besides exact and range comparisons, the ToleranceComparator is built with the key
        // "tolerance.tempo", the same key as the PercentageOption added at the end of build() with
        // default 0.2f.
        out.registerField(new DataFieldFormatBuilder(ColumnField.SAMPLERATE, true)
                .setRendererClass(BasicIntegerZRenderer.class).setEditorClass(TempoZEditor.class).setSearchEditorClass(TempoZEditor.class).setFormat(BasicIntegerFormat.getInstance())
                .setComparators(MixedCriteria.NUMBER_EQUAL, new ToleranceComparator("tolerance.tempo"), MixedCriteria.NUMBER_LESSOREQUAL,MixedCriteria.NUMBER_GREATEROREQUAL).setSearchLabel("labSearchSampleRate").build());
        
        
        // Each hidden boolean computed field is searched with a tri-state editor and shown as a
        // short yes/no; it is registered just before the matching long-string column, in the order
        // 2, 1, 3, 6, 4, 5, 7.
        out.registerField(new DataFieldFormatBuilder(ComputedField.HAS_ISTR2, true)
            .setRendererClass(BasicBooleanZRenderer.class).setSearchEditorClass(BasicTriStateBooleanZEditor.class).setFormat(YesNoShortFormat.getInstance()).setHidden(true).setSearchLabel("labSearchHasIstr2")
            .setComparators(DataCriteria.BOOLEAN_TRISTATE_EQUAL).build());
        // The long-string columns share one setup: a long-string renderer and editor, a basic
        // search editor and the plain string format, with no comparators set here.
        out.registerField(new DataFieldFormatBuilder(ColumnField.ISTR2, true)
                .setRendererClass(LongStringZRenderer.class).setEditorClass(LongStringZEditor.class).setSearchEditorClass(BasicZEditor.class).setFormat(BasicStringFormat.getInstance()).build());
        
        out.registerField(new DataFieldFormatBuilder(ComputedField.HAS_ISTR1, true)
                .setRendererClass(BasicBooleanZRenderer.class).setSearchEditorClass(BasicTriStateBooleanZEditor.class).setFormat(YesNoShortFormat.getInstance()).setHidden(true).setSearchLabel("labSearchHasIstr1")
                .setComparators(DataCriteria.BOOLEAN_TRISTATE_EQUAL).build());
        out.registerField(new DataFieldFormatBuilder(ColumnField.ISTR1, true)
                .setRendererClass(LongStringZRenderer.class).setEditorClass(LongStringZEditor.class).setSearchEditorClass(BasicZEditor.class).setFormat(BasicStringFormat.getInstance()).build());
        
        
        out.registerField(new DataFieldFormatBuilder(ComputedField.HAS_ISTR3, true)
                .setRendererClass(BasicBooleanZRenderer.class).setSearchEditorClass(BasicTriStateBooleanZEditor.class).setFormat(YesNoShortFormat.getInstance()).setHidden(true).setSearchLabel("labSearchHasIstr3")
                .setComparators(DataCriteria.BOOLEAN_TRISTATE_EQUAL).build());
        out.registerField(new DataFieldFormatBuilder(ColumnField.ISTR3, true)
                .setRendererClass(LongStringZRenderer.class).setEditorClass(LongStringZEditor.class).setSearchEditorClass(BasicZEditor.class).setFormat(BasicStringFormat.getInstance()).build());
        
        out.registerField(new DataFieldFormatBuilder(ComputedField.HAS_ISTR6, true)
                .setRendererClass(BasicBooleanZRenderer.class).setSearchEditorClass(BasicTriStateBooleanZEditor.class).setFormat(YesNoShortFormat.getInstance()).setHidden(true).setSearchLabel("labSearchHasIstr6")
                .setComparators(DataCriteria.BOOLEAN_TRISTATE_EQUAL).build());
        out.registerField(new DataFieldFormatBuilder(ColumnField.ISTR6, true)
                .setRendererClass(LongStringZRenderer.class).setEditorClass(LongStringZEditor.class).setSearchEditorClass(BasicZEditor.class).setFormat(BasicStringFormat.getInstance()).build());
        
        out.registerField(new DataFieldFormatBuilder(ComputedField.HAS_ISTR4, true)
                .setRendererClass(BasicBooleanZRenderer.class).setSearchEditorClass(BasicTriStateBooleanZEditor.class).setFormat(YesNoShortFormat.getInstance()).setHidden(true).setSearchLabel("labSearchHasIstr4")
                .setComparators(DataCriteria.BOOLEAN_TRISTATE_EQUAL).build());
        out.registerField(new DataFieldFormatBuilder(ColumnField.ISTR4, true)
                .setRendererClass(LongStringZRenderer.class).setEditorClass(LongStringZEditor.class).setSearchEditorClass(BasicZEditor.class).setFormat(BasicStringFormat.getInstance()).build());
        
        out.registerField(new DataFieldFormatBuilder(ComputedField.HAS_ISTR5, true)
                .setRendererClass(BasicBooleanZRenderer.class).setSearchEditorClass(BasicTriStateBooleanZEditor.class).setFormat(YesNoShortFormat.getInstance()).setHidden(true).setSearchLabel("labSearchHasIstr5")
                .setComparators(DataCriteria.BOOLEAN_TRISTATE_EQUAL).build());
        out.registerField(new DataFieldFormatBuilder(ColumnField.ISTR5, true)
                .setRendererClass(LongStringZRenderer.class).setEditorClass(LongStringZEditor.class).setSearchEditorClass(BasicZEditor.class).setFormat(BasicStringFormat.getInstance()).build());
        
        out.registerField(new DataFieldFormatBuilder(ComputedField.HAS_ISTR7, true)
                .setRendererClass(BasicBooleanZRenderer.class).setSearchEditorClass(BasicTriStateBooleanZEditor.class).setFormat(YesNoShortFormat.getInstance()).setHidden(true).setSearchLabel("labSearchHasIstr7")
                .setComparators(DataCriteria.BOOLEAN_TRISTATE_EQUAL).build());
        out.registerField(new DataFieldFormatBuilder(ColumnField.ISTR7, true)
                .setRendererClass(LongStringZRenderer.class).setEditorClass(LongStringZEditor.class).setSearchEditorClass(BasicZEditor.class).setFormat(BasicStringFormat.getInstance()).build());

        // Extra data types go to dataTypeProvider instead of registerField. The capo value is an
        // integer searched by equal, at least or at most.
        out.dataTypeProvider.registerDataType(new DataFieldFormatBuilder(EX_CAPO, true).setRendererClass(BasicIntegerZRenderer.class).setEditorClass(BasicIntegerZEditor.class).setSearchEditorClass(BasicIntegerZEditor.class).setFormat(BasicIntegerFormat.getInstance())
                    .setComparators(DataCriteria.NUMBER_EQUAL,DataCriteria.NUMBER_GREATEROREQUAL,DataCriteria.NUMBER_LESSOREQUAL).build());
        // Registered with only the flag true; no renderer, editor, format or comparators are set,
        // and the same holds for EX_SIG1 below.
        out.dataTypeProvider.registerDataType(new DataFieldFormatBuilder(EX_CHORD1, true).build());
        out.dataTypeProvider.registerDataType(new DataFieldFormatBuilder(EX_EFFECTS, true).setEditorClass(BasicStringZEditor.class).build());
        // Keys use dedicated key renderer, editor and format, and only exact match or mismatch
        // comparisons.
        out.dataTypeProvider.registerDataType(new DataFieldFormatBuilder(EX_KEYS, true)
                    .setRendererClass(KeyZRenderer.class).setEditorClass(KeyZEditor.class).setSearchEditorClass(KeyZEditor.class).setFormat(KeyFormat.getInstance())
                    .setComparators(DataCriteria.NUMBER_EQUAL, DataCriteria.NUMBER_NOTEQUAL).build());
        out.dataTypeProvider.registerDataType(new DataFieldFormatBuilder(EX_SIG1, true).build());
        out.dataTypeProvider.registerDataType(new DataFieldFormatBuilder(EX_SIGS, true).setEditorClass(BasicStringZEditor.class).setComparators(DataCriteria.STRING_EQUAL).setSearchEditorClass(BasicStringZEditor.class).build());
        // Tuning uses the nullable tuning editor both for editing and for search, compared only as
        // equal or different.
        out.dataTypeProvider.registerDataType(new DataFieldFormatBuilder(EX_TUNING, true).setFormat(TuningFormat.getInstance())
            .setComparators(TuningComparator.EQUAL, TuningComparator.DIFFERENT).setRendererClass(TuningZRenderer.class).setEditorClass(NullableTuningEditor.class).setSearchLabel("labSearchTuning")
                .setSearchEditorClass(NullableTuningEditor.class).build());
        // Instrument and labels strings can be searched either exactly or by the similar
        // criterion.
        out.dataTypeProvider.registerDataType(new DataFieldFormatBuilder(EX_INSTRU, true).setEditorClass(BasicStringZEditor.class).setComparators(DataCriteria.STRING_EQUAL, DataCriteria.STRING_SIMILAR).setSearchEditorClass(BasicStringZEditor.class).build());        
        out.dataTypeProvider.registerDataType(new DataFieldFormatBuilder(EX_LABELS, true).setEditorClass(BasicStringZEditor.class).setComparators(DataCriteria.STRING_EQUAL, DataCriteria.STRING_SIMILAR).setSearchEditorClass(BasicStringZEditor.class).build());
        
        // Percentage option with default 0.2f under "tolerance.tempo", the key also passed to the
        // sample-rate ToleranceComparator.
        out.options.add(new PercentageOption("tolerance.tempo", "labSpecificOptionnsTempoSearch", false, 0.2f));
        out.options.add(new ExternalEditorOption(true));

        return out;
    }

    @Override
    public AbstractSamplePanel buildSamplePanel(clResultsPanel parent) {
        // The entry panel receives the results panel as parent and must have create() called
        // before it is returned.
        GuitarEntryPanel out = new GuitarEntryPanel(parent);
        out.create();
        return out;
    }
    
    @Override
    public AbstractSearchPanel buildSearchPanel(clResultsPanel parent) {
        // Unlike the sample panel, the search panel is built without the parent argument, then
        // created.
        GuitarSearchPanel out = new GuitarSearchPanel();
        out.create();
        return out;
    }
}
