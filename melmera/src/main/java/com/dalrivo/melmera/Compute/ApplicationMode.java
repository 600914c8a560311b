/*
 * Contract for an application mode. Its field formats can be iterated, streamed and looked up by
 * name or by field, and new formats can be registered. It also exposes mode options and a data
 * type provider, and builds the sample and search panels around a results panel.
 */
package com.dalrivo.melmera.Compute;

import com.dalrivo.melmera.Compute.analyzers.DataTypeProvider;
import com.dalrivo.melmera.GUI.AbstractSamplePanel;
import com.dalrivo.melmera.GUI.AbstractSearchPanel;
import com.dalrivo.melmera.GUI.DataFieldFormat;
import com.dalrivo.melmera.GUI.clAddPanel;
import com.dalrivo.melmera.GUI.clResultsPanel;
import com.dalrivo.melmera.GUI.zrenderer.FileNameFormatter;

import java.util.Collection;
import java.util.stream.Stream;

public interface ApplicationMode 
                extends Iterable<DataFieldFormat> 
                                , FileNameFormatter
{
    Stream<DataFieldFormat> stream();

    DataFieldFormat getFieldFormat(String fieldName);

    DataField getField(String fieldName);

    DataFieldFormat getFieldFormat(DataField field);

    Collection<ApplicationOption> getSpecificOptions();

    DataTypeProvider getDataTypeProvider();

    void registerField(DataFieldFormat format);

    AbstractSamplePanel buildSamplePanel(clResultsPanel resultsPanel);

    AbstractSearchPanel buildSearchPanel(clResultsPanel resultsPanel);

    /**
     * Builds a fresh add panel on each call unless a mode overrides this method.
     */
    default clAddPanel buildAddPanel() {
        return new clAddPanel();
    }
    
    

}
