/*
 * Configures the text application mode: build() registers the display, edit and search setup of
 * its column and computed fields and adds a small-text option. The option is kept in a static
 * field because the IS_SMALL_TEXT function reads its threshold, so build() must run before that
 * field is evaluated. DISPLAY_TITLE derives a title from each entry, and file names are formatted
 * by TextFileNameFormat.
 */
package com.dalrivo.melmera.Compute;

import com.dalrivo.melmera.Compute.dataComparator.ColumnCriteria;
import com.dalrivo.melmera.Compute.dataComparator.DataCriteria;
import com.dalrivo.melmera.Compute.dataComparator.LikeComparator;
import com.dalrivo.melmera.Compute.dataComparator.MixedCriteria;
import com.dalrivo.melmera.GUI.AbstractSamplePanel;
import com.dalrivo.melmera.GUI.AbstractSearchPanel;
import com.dalrivo.melmera.GUI.TextEntryPanel;
import com.dalrivo.melmera.GUI.TextSearchPanel;
import com.dalrivo.melmera.GUI.clResultsPanel;
import com.dalrivo.melmera.GUI.utils.DataFieldFormatBuilder;
import com.dalrivo.melmera.GUI.zrenderer.BasicBooleanZRenderer;
import com.dalrivo.melmera.GUI.zrenderer.BasicIntegerFormat;
import com.dalrivo.melmera.GUI.zrenderer.BasicIntegerZEditor;
import com.dalrivo.melmera.GUI.zrenderer.BasicIntegerZRenderer;
import com.dalrivo.melmera.GUI.zrenderer.BasicStringFormat;
import com.dalrivo.melmera.GUI.zrenderer.BasicStringZEditor;
import com.dalrivo.melmera.GUI.zrenderer.BasicStringZRenderer;
import com.dalrivo.melmera.GUI.zrenderer.BasicTriStateBooleanZEditor;
import com.dalrivo.melmera.GUI.zrenderer.TextFileNameFormat;
import com.dalrivo.melmera.GUI.zrenderer.TitleZEditor;
import com.dalrivo.melmera.GUI.zrenderer.TitleZRenderer;
import com.dalrivo.melmera.GUI.zrenderer.YesNoShortFormat;

import java.sql.SQLException;
import java.util.Collection;
import java.util.function.Function;

import javax.swing.SwingConstants;

public class ModeText extends AbstractApplicationMode {

    /**
     * Assigned only in build() and read by IS_SMALL_TEXT; it holds null until build() has run.
     */
    static SmallTextOption smallTextOption;

    private ModeText() {
    }

    public static ApplicationMode build() {
        ModeText mode = new ModeText();

        mode.registerField(new DataFieldFormatBuilder(ColumnField.TAGS_SOURCE, false).build());
        mode.registerField(new DataFieldFormatBuilder(ColumnField.CHANNELS, true)
                .setRendererClass(BasicIntegerZRenderer.class).setSearchEditorClass(BasicIntegerZEditor.class).setFormat(BasicIntegerFormat.getInstance())
                .setComparators(MixedCriteria.NUMBER_EQUAL,MixedCriteria.NUMBER_LESSOREQUAL,MixedCriteria.NUMBER_GREATEROREQUAL).setSearchLabel("labSearchChannels").build());            
        
        // ISTR1 is searched with the label "displaytitle", while the computed DISPLAY_TITLE field
        // below is hidden and has no search editor.
        mode.registerField(new DataFieldFormatBuilder(ColumnField.ISTR1, true)
                .setRendererClass(TitleZRenderer.class).setSearchEditorClass(TitleZEditor.class).setEditorClass(TitleZEditor.class)
                .setComparators(LikeComparator.LIKE, ColumnCriteria.EQUAL).setFormat(BasicStringFormat.getInstance()).setHorizontalAlignement(SwingConstants.LEFT).setSearchLabel("displaytitle").build());
        mode.registerField(new DataFieldFormatBuilder(ModeText.DISPLAY_TITLE, true)
                .setRendererClass(BasicStringZRenderer.class).setFormat(BasicStringFormat.getInstance()).setHorizontalAlignement(SwingConstants.LEFT).setHidden(true).build());

        mode.registerField(new DataFieldFormatBuilder(ColumnField.ISTR2, true)
                .setRendererClass(BasicStringZRenderer.class).setEditorClass(BasicStringZEditor.class).setSearchEditorClass(BasicStringZEditor.class).setComparators(LikeComparator.LIKE, ColumnCriteria.EQUAL).setFormat(BasicStringFormat.getInstance()).build());
        mode.registerField(new DataFieldFormatBuilder(ColumnField.ISTR3, true)
                .setRendererClass(BasicStringZRenderer.class).setSearchEditorClass(BasicStringZEditor.class).setComparators(LikeComparator.LIKE, ColumnCriteria.EQUAL).setFormat(BasicStringFormat.getInstance()).setHidden(true).build());
        // Hidden tri-state search on the computed small-text flag.
        mode.registerField(new DataFieldFormatBuilder(ModeText.IS_SMALL_TEXT, true)
                .setRendererClass(BasicBooleanZRenderer.class).setSearchEditorClass(BasicTriStateBooleanZEditor.class).setFormat(YesNoShortFormat.getInstance()).setHidden(true).setSearchLabel("labSearchSmallText")
                .setComparators(DataCriteria.BOOLEAN_TRISTATE_EQUAL).build());
        
        
        smallTextOption = new SmallTextOption(true);
        mode.options.add(smallTextOption);
        
        return mode;
    }
    
    /**
     * True when the CHANNELS value is at most the option's integer value; with a threshold of 100,
     * a value of 80 gives true and 120 gives false.
     */
    public static final ComputedField IS_SMALL_TEXT = new ComputedField(Boolean.class, "smalltext", ColumnField.CHANNELS, new Function<Integer, Boolean>() {
        @Override
        public Boolean apply(Integer nb) {
            return nb <= smallTextOption.getIntValue();
        }
    });
    
    /**
     * Null entry gives "". A group shows its filename in brackets, so a group named "Notes" reads
     * "[Notes]". Otherwise the first ISTR1 value is used, "" if there is none, and "??" if reading
     * it throws SQLException.
     */
    public static final ComplexComputedField DISPLAY_TITLE = new ComplexComputedField(String.class, "displaytitle", new Function<clArchiveEntry, String>() {
        @Override
        public String apply(clArchiveEntry entry) {
            if (entry == null) { return ""; }
            if (entry.isGroup()) {
                return "[" + entry.getFilename() + "]";
            } else {
                try {
                    Collection coll = entry.getValue(ColumnField.ISTR1);
                    if (coll == null || coll.isEmpty()) {
                        return "";
                    } else {
                        return (String) coll.iterator().next();
                    }
                } catch (SQLException ex) {
                    return "??";
                }
            }
        }
    }, true);
    


    @Override
    public AbstractSamplePanel buildSamplePanel(clResultsPanel parent) {
        TextEntryPanel out = new TextEntryPanel(parent);
        out.create();
        return out;
    }

    @Override
    public AbstractSearchPanel buildSearchPanel(clResultsPanel parent) {
        TextSearchPanel out = new TextSearchPanel();
        out.create();
        return out;
    }

    @Override
    public String formatFileName(clArchiveEntry pEntry) {
        // File names in this mode come from TextFileNameFormat rather than from the default
        // formatting.
        return TextFileNameFormat.getInstance().format(pEntry);
    }
    
}
