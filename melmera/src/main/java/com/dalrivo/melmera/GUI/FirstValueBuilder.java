package com.dalrivo.melmera.GUI;

import com.dalrivo.melmera.Compute.DataField;
import com.dalrivo.melmera.Compute.clArchiveEntry;

import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Find first archive entry with a meaningful value for said field in provided list and return it.
 *
 * @param <T>
 */
public class FirstValueBuilder<T> extends AbstractValueBuilder<T> {

	  // Logger
	  protected static Logger logger = Logger.getLogger(ValueBuilder.class);	
	
	@Override
	public Collection<T> buildValue(DataField<T> dataField,List<clArchiveEntry> samples) {
	
		if ((samples==null) || samples.isEmpty()) return null;
		
		// Samples are scanned in list order and the first non-null value wins. The result is null
		// if the list is null or empty, or if no sample has a value.
		for(clArchiveEntry sample:samples) {
			Collection<T> value=getSampleValues(sample,dataField);
			if (value!=null) return value;
		}

		return null;
	}

}
