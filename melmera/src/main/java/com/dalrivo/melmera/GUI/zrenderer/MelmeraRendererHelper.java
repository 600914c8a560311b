/*
 * Holds a renderer, the data field it is bound to and a value builder, turns a list of archive
 * entries into the renderer's values, and formats a collection of values as text. setDataField has
 * to be called before setSamples. Without it, setSamples clears and disables the renderer and logs
 * a warning. The value builder starts as an AllSameValueBuilder and can be replaced at any time.
 */
package com.dalrivo.melmera.GUI.zrenderer;

import com.dalrivo.melmera.Compute.DataField;
import com.dalrivo.melmera.Compute.clArchiveEntry;
import com.dalrivo.melmera.GUI.AllSameValueBuilder;
import com.dalrivo.melmera.GUI.ValueBuilder;
import com.dalrivo.melmera.GUI.itMelmeraEditor;
import com.dalrivo.melmera.GUI.itMelmeraRenderer;

import java.text.Format;
import java.util.Collection;
import java.util.List;
import java.util.StringJoiner;

import org.apache.log4j.Logger;

public class MelmeraRendererHelper<T>
{
    private final itMelmeraRenderer<T> renderer;
    private DataField dataField = null;
    private ValueBuilder valueBuilder = new AllSameValueBuilder<>();
    protected static Logger logger = Logger.getLogger(MelmeraRendererHelper.class);

    public MelmeraRendererHelper(itMelmeraRenderer<T> renderer)
    {
        this.renderer = renderer;
    }

    public void setDataField(DataField d)
    {
        assert d != null;
        this.dataField = d;
    }
    
    public DataField getDataField()
    {
        return dataField;
    }

    public ValueBuilder getValueBuilder()
    {
        return valueBuilder;
    }

    public void setValueBuilder(ValueBuilder valueBuilder)
    {
        assert valueBuilder != null;
        
        this.valueBuilder = valueBuilder;
    }

    /**
     * The builder is called even for a null or empty list, but the renderer is enabled only when
     * the list holds at least one entry.
     */
    public void setSamples(List<clArchiveEntry> samples)
    {
        if (dataField == null)
        {
            renderer.setValues(null);
            renderer.setEnabled(false);
            logger.warn("This renderer is not bound to any column");
        }
        else
        {
            renderer.setValues(valueBuilder.buildValue(dataField,samples));
            renderer.setEnabled(samples!=null && !samples.isEmpty());
        }
    }

    public String valuesToString(Format format, Collection<T> values)
    {
        String string;
        if (values !=null && !values.isEmpty())
        {
            StringJoiner all = new StringJoiner("; ");
            // Null elements are skipped, so [1, null, 2] with a plain number format gives "1; 2".
            // A non-empty collection of only nulls gives an empty string rather than the
            // placeholder.
            for (Object value:values)
            {
                if (value != null) 
                    all.add(format.format(value));
            }
            string = all.toString();
        }
        else
        {   //the placeholder depends on whether the renderer is an editor
            // Null or empty input yields "" for an editor and "--" for any other renderer.
            if (renderer instanceof itMelmeraEditor)
                string = "";
            else
                string = "--";
        }
        return string;
    }

}
