/*
 * Fills a combo box with tags from the open archive, always starting with an empty entry. The mode
 * picks the content: only parent tags, parent tags and then tags without parent, or all tags. In
 * the parents-first mode the renderer draws a line under the last parent tag, using the index
 * stored while loading. propertyChange reloads the list when the "archive" property changes.
 */
package com.dalrivo.melmera.GUI;

import com.jidesoft.swing.PartialLineBorder;
import com.dalrivo.melmera.Compute.MyApp;
import com.dalrivo.melmera.Compute.clArchive;
import com.dalrivo.melmera.Compute.clTag;

import java.awt.Color;
import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

import org.apache.log4j.Logger;

public class clTagComboBox extends JComboBox implements PropertyChangeListener {

	public static final int ONLY_PARENTS = 1 ;
	public static final int PARENTS_FIRST = 2 ;
	public static final int ALL = 3 ;
	
	protected final int mode ;
	/**
	 * Index of the last parent tag in the list, or -1 when no separator is drawn.
	 */
	private int limitParentsEnfants = -1 ;
	
	Logger loggerGUI = Logger.getLogger(clTagComboBox.class);
	
	public clTagComboBox(int mode) {
		super() ;
		this.mode = mode ;
		setRenderer(new TagCellRenderer()) ;
		refreshForArchive();
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if (!"archive".equals(evt.getPropertyName())) return ;
		loggerGUI.debug("clTagComboBox: refresh for archive");
		refreshForArchive() ;
	}
	
	/**
	 * The null entry sits at index 0, and with no archive or after an SQLException it stays with
	 * whatever tags were added before.
	 */
	private void refreshForArchive() {
		clArchive archive = MyApp.getInstance().getArchive() ;
		List<clTag> tags = new ArrayList<>(1) ;
		tags.add(null) ;
		limitParentsEnfants = -1 ;
		if(archive != null) {
			try {
				if(mode == ONLY_PARENTS) tags.addAll(clTag.listOnlyParents()) ;
				else if(mode == PARENTS_FIRST) {
					tags.addAll(clTag.listOnlyParents()) ;
					// Counts the null entry, so one empty entry and three parents give 3, the
					// index of the last parent.
					limitParentsEnfants = tags.size() - 1 ;
					tags.addAll(clTag.listNoParent()) ;
				}
				else tags.addAll(clTag.listAll()) ;
			} catch(SQLException ex) {
				loggerGUI.error("While refreshing clTagComboBox from archive in mode "+(mode==ONLY_PARENTS?"ONLY_PARENTS":(mode==PARENTS_FIRST?"PARENTS_FIRST":"ALL")),ex) ;
			}
		}
		setModel(new DefaultComboBoxModel(tags.toArray())) ;
	}

	class TagCellRenderer extends DefaultListCellRenderer {
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,boolean cellHasFocus) {
			// The empty entry is drawn as a space so that it shows as a blank row rather than as
			// the text "null".
			Component c = super.getListCellRendererComponent(list,(value != null ? value : " "),index,isSelected,cellHasFocus) ;
			// separator line below the last parent tag
			if(limitParentsEnfants > 0 && index == limitParentsEnfants) setBorder(new PartialLineBorder(Color.gray,1,2)) ;
			return(c) ;
		}
	}			
}
