/*
 * Text-field editor for a set of durations in seconds. The text holds values separated by ";", and
 * each one is parsed into a Float by the duration format; setValues writes a collection back
 * through the helper's join. The data field, value builder and samples are kept by one helper
 * bound to this field.
 */
package com.dalrivo.melmera.GUI.zrenderer;

import com.dalrivo.melmera.Compute.DataField;
import com.dalrivo.melmera.Compute.clArchiveEntry;
import com.dalrivo.melmera.GUI.ValueBuilder;
import com.dalrivo.melmera.GUI.itMelmeraEditor;

import java.text.Format;
import java.text.ParseException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import javax.swing.JTextField;

import org.apache.log4j.Logger;

/**
 * Duration (float) editor.
 * Consists of a {@link JTextField} that parses the value using a {@link DurationFormat} 
 *
 */
public class DurationZEditor extends JTextField implements itMelmeraEditor<Float> {
	private final Format format = DurationFormat.getInstance(); // Format used for rendering / editing
	private final MelmeraRendererHelper<Float> delegate = new MelmeraRendererHelper<>(this);
	
	
	
	@Override
	public Collection<Float> getValues() {
		final String all = getText();
		if( all.trim().isEmpty() )
			return Collections.emptySet();
		// values are separated by ";"
		final String[] parts = all.split(";");
		// A set drops repeated durations, so "1:00; 60" yields a single 60.0: "1:00" goes through
		// the m:ss pattern and "60" through the seconds pattern, and both give 60000 ms.
		final Set<Float>values = new HashSet<>();
		Stream.of(parts)
			.map( String::trim )
			.forEach( p -> {
				try {
					// A part that fails to parse throws ParseException, including "--" or an empty
					// part between two ";", because the duration format leaves the index at 0 for
					// them. It is logged and skipped, so the remaining values are still returned.
					values.add((Float) format.parseObject(p));
				} catch( ParseException ex ) {
					Logger.getLogger(DurationZEditor.class).error("Parsing Duration value \""+p+"\"", ex);
				}
			});
		return values;
	}

	@Override
	public void setValues(Collection<Float> value) {
		setText(delegate.valuesToString(format, value));
	}

	@Override
	public void setDataField(DataField d) {
		delegate.setDataField(d);
	}

	@Override
	public DataField getDataField() {
		return delegate.getDataField();
	}

	public ValueBuilder getValueBuilder() {
		return delegate.getValueBuilder();
	}

	public void setValueBuilder(ValueBuilder valueBuilder) {
		delegate.setValueBuilder(valueBuilder);
	}

	@Override
	public void setSamples(List<clArchiveEntry> samples) {
		delegate.setSamples(samples);
	}

}
