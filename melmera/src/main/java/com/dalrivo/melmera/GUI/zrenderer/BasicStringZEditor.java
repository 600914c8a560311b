/*
 * Single-line text editor for string fields. A set of values shows as one text, built by the
 * helper with the plain string format. Blank text reads back as null, and a "value" property
 * change fires whenever the field loses focus. The data field, value builder and samples live in
 * the helper.
 */
package com.dalrivo.melmera.GUI.zrenderer;

import com.dalrivo.melmera.Compute.DataField;
import com.dalrivo.melmera.Compute.clArchiveEntry;
import com.dalrivo.melmera.GUI.ValueBuilder;
import com.dalrivo.melmera.GUI.itMelmeraEditor;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Collection;
import java.util.List;

import javax.swing.JTextField;

/**
 * Basic editor for strings 
 *
 */
public class BasicStringZEditor extends JTextField implements itMelmeraEditor<String> {

	public BasicStringZEditor() {
		super();
		setColumns(10);

		delegate  = new MelmeraRendererHelper<>(this);
		
		addFocusListener(new FocusAdapter(){
	           public void focusLost(FocusEvent e){
					// Fires on every focus loss with a null old value, even when the text did not
					// change.
					firePropertyChange("value", null, getText());
				};
	        });		
	}

	private final MelmeraRendererHelper delegate;

	@Override
	public void setValues(Collection<String> values) {
		setText(delegate.valuesToString(BasicStringFormat.getInstance(), values));
	}

	@Override
	public String getValue() {
		String text = getText();
		// Whitespace-only text counts as no value. Other text is returned untrimmed, so " a "
		// stays " a ".
		if ((text == null) || (text.trim().isEmpty()))
			return null;
		return text;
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
