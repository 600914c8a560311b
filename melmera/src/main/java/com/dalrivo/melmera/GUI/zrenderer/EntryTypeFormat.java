/*
 * Maps entry-type codes to display labels and back, using a label table rebuilt from the current
 * archive's type list whenever the application's "archive" property changes. Null, code 0 and any
 * code missing from the table render as "--". Parsing returns 0 for "--", null or unknown text.
 */
package com.dalrivo.melmera.GUI.zrenderer;

import com.dalrivo.melmera.Compute.MyApp;
import com.dalrivo.melmera.Compute.clArchive;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class EntryTypeFormat extends Format implements PropertyChangeListener {
	private static EntryTypeFormat instance = null;
	/**
	 * Empty until the constructor's first refresh, and replaced as a whole on each refresh rather
	 * than changed in place.
	 */
	Map<Integer, String> labels = Collections.emptyMap();

	public static final EntryTypeFormat getInstance() {
		if (instance == null) {
			instance = new EntryTypeFormat();
		}
		return instance;
	}

	private EntryTypeFormat() {
		MyApp.getInstance().addPropertyChangeListener("archive", this);
		refreshForArchive();
	}

	@Override
	public StringBuffer format(Object value, StringBuffer toAppendTo, FieldPosition pos){
		if (value == null || (Integer) value == 0)
			return toAppendTo.append("--");

		if (labels.containsKey(value)) {
			return toAppendTo.append(labels.get(value));
		} else {
			return toAppendTo.append("--");
		}
	}

	@Override
	public Object parseObject(String source, ParsePosition pos) {
		if ("--".equals(source) || source == null) {
			if (source != null)
				pos.setIndex(source.length());
			return 0;
		}
		// Linear search by label: if two codes share a label, the one the map's iteration reaches
		// first is returned.
		for (Integer key:labels.keySet()) {
			if (source.equals(labels.get(key))) {
				pos.setIndex(source.length());
				return key;
			}
		}
		return 0;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// archive property changed
		if( "archive".equals(evt.getPropertyName()) )
			refreshForArchive();
	}
	
	private void refreshForArchive() {
		final clArchive archive = MyApp.getInstance().getArchive();
		final Map<Integer, String> types;
		if( archive!=null )
			types = archive.getTypesList();
		else 
			types = Collections.emptyMap();
		labels = new HashMap<>(types.size());
		for(Integer key: types.keySet()) {
			// Example: type name X looks up the label key "refTYPEX". A null result, or one
			// starting with ">>>", falls back to the raw type name.
			String label = MyApp.getInstance().getLabel("refTYPE"+types.get(key));
			if (label == null || label.startsWith(">>>"))
				label = types.get(key);
			labels.put(key,label);
		}
	}
}
