/*
 * Panel editor that builds a file query from a folder text field, a browse button that opens a
 * folder-only chooser, and two check boxes for sub-folder and misplaced-file search. getValue
 * rebuilds the query from the widgets on each call, while currentValue keeps the last value
 * announced. Choosing a folder, leaving the text field and setValue each fire a "value" change
 * from that previous value to the new one. setSamples fills the editor from samples and enables it
 * only when there are none.
 */
package com.dalrivo.melmera.GUI.zrenderer;

import com.dalrivo.melmera.Compute.ColumnField;
import com.dalrivo.melmera.Compute.DataField;
import com.dalrivo.melmera.Compute.FileQuery;
import com.dalrivo.melmera.Compute.MyApp;
import com.dalrivo.melmera.Compute.clArchiveEntry;
import com.dalrivo.melmera.GUI.FirstValueBuilder;
import com.dalrivo.melmera.GUI.ValueBuilder;
import com.dalrivo.melmera.GUI.MelmeraFileChooser;
import com.dalrivo.melmera.GUI.itMelmeraEditor;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.File;
import java.util.Collection;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Editor component for file searches.
 * It consists of:
 * <ul>
 * <li>A JTextField containing the searched folder and a button to browse</li>
 * <li>A checkbox (search sub directories)</li>
 * <li>A checkbox (parse misplaced files)</li>
 * </ul>
 */
public class FileSearchEditor extends JPanel implements itMelmeraEditor<FileQuery> {
	private final JTextField txtFolder;
	private final JCheckBox chkParseSubdir;
	private final JCheckBox chkMisplaced;
	
	/**
	 * Defaults to the file column. setDataField replaces it, and setSamples passes it to the value
	 * builder.
	 */
	private DataField dataField = ColumnField.FILE;
	private final ValueBuilder<int[]> valueBuilder = new FirstValueBuilder<>();
	private FileQuery currentValue = null;

	public FileSearchEditor() {
		super();
		// No insets; the text column grows to fill the width, and the last three columns are
		// separated by 5-pixel gaps.
		setLayout(new MigLayout("ins 0", "[grow,fill][]5[]5[]"));

		txtFolder = new JTextField();
		// A preferred width of 300 keeps the field wide while its height stays at the minimum.
		txtFolder.setPreferredSize(new Dimension(300, txtFolder.getMinimumSize().height));
		add(txtFolder);
		
		final JButton btnBrowse = new JButton(MyApp.getInstance().getLabel("labSearchBrowse"));
		// File chooser restricted to folder selection
		final SearchFolderChooser folderChooser = new SearchFolderChooser();
		
		btnBrowse.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				int res = folderChooser.showOpenDialog(btnBrowse.getTopLevelAncestor());
				final File selection;
				// Cancelling the dialog, or getting no selection, leaves both the text and the
				// value untouched.
				if( res == JFileChooser.APPROVE_OPTION && (selection = folderChooser.getSelectedFile())!=null ) {
					txtFolder.setText(selection.toString());
					final FileQuery prev = currentValue;
					currentValue = getValue();
					// firePropertyChange sends nothing when the old and new values are equal and
					// not null.
					firePropertyChange("value", prev, currentValue);
				}
					
			}
		});
		txtFolder.addFocusListener(new FocusAdapter() {

			@Override
			public void focusLost(FocusEvent e) {
				final FileQuery prev = currentValue;
				currentValue = getValue();
				firePropertyChange("value", prev, currentValue);
			}
		});
		add(btnBrowse);
		chkParseSubdir = new JCheckBox(MyApp.getInstance().getLabel("labSearchSubdir"), true);
		add(chkParseSubdir);
		chkMisplaced = new JCheckBox(MyApp.getInstance().getLabel("labSearchMisplaced"), false);
		add(chkMisplaced);
	}
	
	@Override
	public FileQuery getValue() {
		String folder = txtFolder.getText();
		if( folder==null )
			return null;

		folder = folder.trim();
		// A blank or whitespace-only folder means no query, so null is returned rather than a
		// query on an empty path.
		if( folder.isEmpty() )
			return null;

		return new FileQuery(
						new File(folder),
						chkParseSubdir.isSelected(),
						chkMisplaced.isSelected()
					);
	}

	@Override
	public void setValue(FileQuery value) {
		final FileQuery prev = currentValue;
		currentValue = value;
		if( value!=null ) {
			// The field shows the query's toString, which getValue later reads back as the folder
			// path.
			txtFolder.setText(value.toString());
			chkMisplaced.setSelected(value.misplaced);
			chkParseSubdir.setSelected(value.parseSubDir);
		} else {
			// Null resets the widgets to the constructor's defaults: empty folder, sub-folders on,
			// misplaced off.
			txtFolder.setText(null);
			chkMisplaced.setSelected(false);
			chkParseSubdir.setSelected(true);
		}
		firePropertyChange("value", prev, currentValue);
	}

	@Override
	public void setDataField(DataField d) {
		assert d!=null;
		dataField = d;
	}

	@Override
	public DataField getDataField() {
		return dataField;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setSamples(List<clArchiveEntry> samples) {
		// The builder's int-array result type is cast away, and the values are passed to setValues
		// as file queries.
		setValues((Collection<FileQuery>)(Collection<?>)valueBuilder.buildValue(dataField, samples));
		setEnabled( samples==null || samples.isEmpty() );
	}

	/**
	 * Customization of {@code JFileChooser} allowing to select folders only
	 */
	private static class SearchFolderChooser extends MelmeraFileChooser {
		public SearchFolderChooser() {
			super();
			// Single folder selection only, so getSelectedFile holds the whole choice.
			setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			setMultiSelectionEnabled(false);
			setApproveButtonText(MyApp.getInstance().getLabel("btnSearchSelectFolder"));
			setDialogTitle(MyApp.getInstance().getLabel("labSearchSelectFolderDialogTitle"));
		}
	}
}
