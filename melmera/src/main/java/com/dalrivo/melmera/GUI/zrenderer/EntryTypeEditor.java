/*
 * Non-editable combo box listing the entry-type codes of the current archive, preceded by an empty
 * choice, with each code shown through the entry-type format. It registers for the application's
 * "archive" property and rebuilds its model whenever that property changes, so the list follows
 * the loaded archive.
 */
package com.dalrivo.melmera.GUI.zrenderer;

import com.dalrivo.melmera.Compute.MyApp;
import com.dalrivo.melmera.Compute.clArchive;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.Format;
import java.util.Collections;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

public class EntryTypeEditor extends AbstractComboBoxZEditor<Integer> implements PropertyChangeListener {

	
	public EntryTypeEditor() {
		super(new Integer[0]);
		MyApp.getInstance().addPropertyChangeListener("archive", this);
		Format format = EntryTypeFormat.getInstance();
		setEditable(false);
		setRenderer(new BasicComboBoxRenderer() {
			@Override
			public Component getListCellRendererComponent(JList list,
														  Object value, int index, boolean isSelected,
														  boolean cellHasFocus) {
				JLabel c = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				c.setText(value!=null ? format.format(value) : "");
				return c;
			}
		});
		// The first build runs after the renderer is set and picks up an archive that was loaded
		// before this editor existed.
		refreshForArchive();
	}

	@Override
	public void setValue(Integer value) {
		setSelectedItem(value);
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
		
		// Keys are shifted one slot to the right so that index 0 holds null. With no archive, the
		// model holds only that null entry.
		final Integer[]keys = types.keySet().toArray(new Integer[0]);
		final Integer[] keys2 = new Integer[keys.length+1];
		System.arraycopy(keys, 0, keys2, 1, keys.length);
		keys2[0] = null;
		setModel(new DefaultComboBoxModel<>(keys2));
	}

}
